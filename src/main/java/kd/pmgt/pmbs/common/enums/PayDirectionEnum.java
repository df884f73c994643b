/*
 * Maps the stored pay-direction codes "in" and "out" to constants, each with a display name
 * localised through the pmgt-pmbs-common resources.
 */
package kd.pmgt.pmbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Pay direction of a contract and of the bills on it: income (in) or expense (out).
 */
public enum PayDirectionEnum {
    IN("in", "收入", "PayDirectionEnum_0"),
    OUT("out", "支出", "PayDirectionEnum_1");

    private final String value;
    private final String name;
    private final String resourceKey;

    PayDirectionEnum(String value, String name, String resourceKey) {
        this.value = value;
        this.name = name;
        this.resourceKey = resourceKey;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Loads the text under resourceKey, with the Chinese text in name as its default.
     */
    public String getName() {
        return ResManager.loadKDString(this.name, this.resourceKey, "pmgt-pmbs-common", new Object[0]);
    }

    /**
     * Matches ignoring case, so "IN" gives IN; a null or unknown code gives null.
     */
    public static PayDirectionEnum getEnumByValue(String value) {
        for (PayDirectionEnum direction : values()) {
            if (direction.value.equalsIgnoreCase(value)) {
                return direction;
            }
        }
        return null;
    }
}
