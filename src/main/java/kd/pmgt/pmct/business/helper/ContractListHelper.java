package kd.pmgt.pmct.business.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Helpers of a contract's listing (pmct_contractlist).
 */
public class ContractListHelper {

    /**
     * The next free top-level system number ("001", "002", ...): one past the highest of the listings' sysnumber and
     * the excluded numbers (those a bill already gave out).
     */
    public static String genSysNumberRule(DynamicObject[] listings, List<String> excludeSysNum) {
        Set<String> taken = new HashSet<>();
        if (listings != null) {
            for (DynamicObject listing : listings) {
                taken.add(listing.getString("sysnumber"));
            }
        }
        if (excludeSysNum != null) {
            taken.addAll(excludeSysNum);
        }
        int highest = 0;
        for (String number : taken) {
            // Numbers with any non-digit are skipped. One too long for an int throws
            // NumberFormatException.
            if (number != null && number.matches("\\d+")) {
                highest = Math.max(highest, Integer.parseInt(number));
            }
        }
        // With "001" and "003" taken this gives "004": gaps are never refilled, and after "999"
        // comes "1000".
        return String.format("%03d", highest + 1);
    }
}
