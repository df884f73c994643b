// Stand-in of the platform: the tracker of bills converted from other bills, over the links conversion leaves.
package kd.bos.servicehelper.botp;

import java.util.HashSet;
import java.util.Map;

import standin.Context;

public class BFTrackerServiceHelper {

    /** The bills the entity's bills of those ids were converted from, by source entity; empty when none. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
        return Context.getSources(entityNumber, billIds);
    }

    /** The bills converted from the entity's bills of those ids, by target entity; empty when none. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        return Context.getTargets(entityNumber, billIds);
    }
}
