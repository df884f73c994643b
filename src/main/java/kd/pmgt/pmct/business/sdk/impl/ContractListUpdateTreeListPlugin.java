package kd.pmgt.pmct.business.sdk.impl;

import java.util.List;

import kd.pmgt.pmct.business.sdk.Interface.IContractListUpdateTreeListPlugin;

/**
 * The default of the listing extension point: every tree field that has a listing field of the same name without
 * its "tree" prefix is copied.
 */
public class ContractListUpdateTreeListPlugin implements IContractListUpdateTreeListPlugin {

    /**
     * The list cannot be modified and is shared by every caller. Each key needs a listing field
     * named without "tree", so treeqty copies to qty.
     */
    private static final List<String> TREE_FIELDS = List.of("treesysnumber", "treelistnumber", "treelistname",
            "treematerial", "treemeasureunit", "treeqty", "treetaxprice", "treerate", "treerateobj", "treeprice",
            "treeamount", "treetax", "treeoftax", "treedesc", "treeisleaf", "treelistingbudgetitem");

    @Override
    public List<String> updateListToTreeListSet() {
        return TREE_FIELDS;
    }
}
