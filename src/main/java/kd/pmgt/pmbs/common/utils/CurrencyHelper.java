package kd.pmgt.pmbs.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Currency helpers.
 */
public class CurrencyHelper {

    /** The precision used when no currency is given. */
    private static final int DEFAULT_PRECISION = 2;

    /**
     * The base currency (bd_currency) of the org's accounting org: the currency set on the org itself or on its
     * nearest ancestor (bos_org.parent) that has one; null when none has.
     */
    public static DynamicObject getCurrency(Long orgId) {
        Set<Object> visited = new HashSet<>();
        DynamicObject org = orgId == null ? null : BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        // visited ends the walk with null if the parent chain loops back on itself.
        while (org != null && visited.add(org.getPkValue())) {
            DynamicObject currency = org.getDynamicObject("currency");
            if (currency != null) {
                return BusinessDataServiceHelper.loadSingle(currency.getPkValue(), "bd_currency");
            }
            DynamicObject parent = org.getDynamicObject("parent");
            // One load per level: a deep tree costs one query per ancestor until a currency is
            // found.
            org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bos_org");
        }
        return null;
    }

    /**
     * The price precision of the currency (bd_currency.priceprecision); 2 when no currency is given.
     */
    public static int getPriceAccuracy(DynamicObject currency) {
        // A given currency's value is used as stored, even 0; only a null currency falls back to
        // 2.
        return currency == null ? DEFAULT_PRECISION : currency.getInt("priceprecision");
    }

    /**
     * The amount precision of the currency (bd_currency.amtprecision); 2 when no currency is given.
     */
    public static int getAmountAccuracy(DynamicObject currency) {
        // As for the price precision: only a null currency falls back to 2.
        return currency == null ? DEFAULT_PRECISION : currency.getInt("amtprecision");
    }
}
