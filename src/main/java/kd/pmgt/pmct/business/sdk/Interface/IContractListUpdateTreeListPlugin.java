package kd.pmgt.pmct.business.sdk.Interface;

import java.util.List;

/**
 * Extension point of the contract listing: which fields of the listing tree are copied into the listing rows that
 * are saved.
 */
public interface IContractListUpdateTreeListPlugin {

    /**
     * The keys of the tree fields (treelistentry) whose changes are copied into the same row of the current card's
     * listing (sublistentry), under the key without its "tree" prefix.
     */
    List<String> updateListToTreeListSet();
}
