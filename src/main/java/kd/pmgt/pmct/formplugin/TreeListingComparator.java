package kd.pmgt.pmct.formplugin;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders sibling contract listings (pmct_contractlist rows) as the listing query does: by sequence, then number;
 * rows alike in both are told apart by id, so a sorted set of siblings never drops one.
 */
public class TreeListingComparator implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject left, DynamicObject right) {
        int bySequence = Integer.compare(left.getInt("sequence"), right.getInt("sequence"));
        if (bySequence != 0) {
            return bySequence;
        }
        // String.valueOf turns a missing number into the text "null", which then sorts as that
        // text instead of throwing.
        int byNumber = String.valueOf(left.getString("number")).compareTo(String.valueOf(right.getString("number")));
        // Id is the last tie-break.
        return byNumber != 0 ? byNumber : Long.compare(left.getLong("id"), right.getLong("id"));
    }
}
