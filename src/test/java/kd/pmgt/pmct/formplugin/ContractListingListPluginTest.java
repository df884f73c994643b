/*
 * Drives the contract listing picker list form the way a settlement or change form opens it, and
 * checks its tree rows, search, selection rules and returned data. The picker helper builds the
 * list parameter, and treeIds reads the tree back as primary keys in row order. Tests turn a
 * primary key into the row index that cell and getEntryRowEntity expect with treeIds(...).indexOf.
 * The selection test adds a revision holding listing 902 with Store.seed, on top of the
 * contractforms seed loaded before each test.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import standin.Store;
import standin.Ui;

class ContractListingListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    /** The listing picker as a settlement or change form opens it: the contract's listing of one model. */
    private static Ui picker(boolean multiSelect, String parentFormId) {
        // Only multiSelect and parentFormId vary between tests; the multi-select test shows the
        // parent form id choosing which refusal key a held listing gets.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pmct_contractlist");
        parameter.setMultiSelect(multiSelect);
        parameter.setParentFormId(parentFormId);
        // The filter compares contractid with the string "11", which matches the string form
        // seeded for listing rows (see "contractid": "11" further down).
        parameter.getListFilterParameter().getQFilters().add(new QFilter("contractid", "=", "11"));
        // Row 950 is never stored; it reaches the list only as the serialized "addlisting" custom
        // parameter, and the first test expects it appended after the stored rows 901 and 902.
        DynamicObject extra = new DynamicObject(EntityMetadataCache.getDataEntityType("pmct_contractlist"));
        extra.set("id", 950L);
        extra.set("number", "9");
        extra.set("name", "Extra");
        extra.set("isleaf", true);
        parameter.setCustomParam("addlisting", DynamicObjectSerializeUtil.serialize(new Object[]{extra}, extra.getDynamicObjectType()));
        return Ui.open(parameter);
    }

    /**
     * Keys come back in grid order, so a key's position is its row index.
     */
    private static List<Object> treeIds(Ui list) {
        return list.model().getEntryEntity("treeentryentity").stream().map(DynamicObject::getPkValue).toList();
    }

    @Test
    void treeShowsTheListingTheAddedRowsAndTheAncestorsOfWhatIsFound() {
        Ui list = picker(false, "pmct_incontractrevision");
        // 901 is the parent, 902 its leaf, and 950 the added row, in that order.
        assertEquals(List.of(901L, 902L, 950L), treeIds(list));
        DynamicObject leaf = list.model().getEntryRowEntity("treeentryentity", treeIds(list).indexOf(902L));
        // The leaf's pid points at 901, and its price and taxamt columns carry the seeded 100 and
        // 130.
        assertEquals(901L, leaf.getLong("pid"));
        assertAmount("100", leaf.get("price"));
        assertAmount("130", leaf.get("taxamt"));

        // Searching "Dig" finds leaf 902 and keeps its ancestor 901. "Extra" finds only 950, which
        // has no parent. Refresh brings all three rows back.
        list.search("Dig");
        assertEquals(List.of(901L, 902L), treeIds(list));
        list.search("Extra");
        assertEquals(List.of(950L), treeIds(list));
        list.op("refresh");
        assertEquals(3, treeIds(list).size());
    }

    @Test
    void singleSelectKeepsOnlyTheClickedRow() {
        // In single-select mode, clicking row 0 and then row 2 leaves only row 2 selected.
        Ui list = picker(false, "pmct_incontractrevision").cell("treeentryentity", 0).cell("treeentryentity", 2);
        assertArrayEquals(new int[]{2}, ((EntryGrid) list.view().getControl("treeentryentity")).getSelectRows());
    }

    @Test
    void multiSelectKeepsFreeLeavesAndNamesListingsHeldByAnotherBill() {
        // Revision CR-1 has status B and holds listing 902 under model 701 for contract 11.
        Store.seed("{\"pmct_outcontractrevision\": [{\"id\": 681, \"billno\": \"CR-1\", \"billstatus\": \"B\", \"contract\": 11,"
                + " \"kapianentry\": [{\"id\": 682, \"listmodelid\": \"701\", \"entryentity\": [{\"id\": 683, \"listid\": 902}]}]}]}");
        Ui settle = picker(true, "pmct_outcontract_settle");
        int dig = treeIds(settle).indexOf(902L);
        // Row 0 is parent 901 and is not kept. 902 is held by CR-1, so both clicks end with
        // nothing selected and one notice under key _3.
        settle.cell("treeentryentity", 0).cell("treeentryentity", dig);
        EntryGrid grid = settle.view().getControl("treeentryentity");
        assertEquals(0, grid.getSelectRows().length);
        assertEquals(List.of("ContractListingListPlugin_3"), keys(settle));
        assertTrue(settle.notices().get(0).text().startsWith("Dig"));

        // Settlement ST-1 now holds 902, and leaf 905 is added under 901, so a free leaf exists
        // for the change picker.
        Store.seed("{\"pmct_incontract_settle\": [{\"id\": 684, \"billno\": \"ST-1\", \"billstatus\": \"A\", \"contract\": 11,"
                + " \"listmodelentry\": [{\"id\": 685, \"listmodelid\": \"701\", \"listentry\": [{\"id\": 686, \"listing\": 902}]}]}],"
                + " \"pmct_contractlist\": [{\"id\": 905, \"contractid\": \"11\", \"listingmodel\": 701, \"number\": \"1.2\","
                + " \"name\": \"Fill\", \"isleaf\": true, \"parent\": 901, \"taxrate\": 13, \"lstoftaxamount\": 0}]}");
        Ui change = picker(true, "pmct_incontractrevision");
        int fill = treeIds(change).indexOf(905L);
        // 905 stays selected. 902 is dropped under key _4 rather than _3 because the parent form
        // is the incontract revision.
        change.cell("treeentryentity", fill).cell("treeentryentity", treeIds(change).indexOf(902L));
        assertArrayEquals(new int[]{fill}, ((EntryGrid) change.view().getControl("treeentryentity")).getSelectRows());
        assertEquals(List.of("ContractListingListPlugin_4"), keys(change));
    }

    @Test
    void returnGivesThePicksToTheCallerAndCloses() {
        Ui list = picker(true, "pmct_incontractrevision");
        // Returning with nothing picked gives key _0 and, unlike the next step, does not close the
        // view.
        list.op("doreturndata");
        assertEquals(List.of("ContractListingListPlugin_0"), keys(list));

        // With 902 picked, doreturndata closes the view and hands back a collection whose only
        // primary key is 902.
        list.cell("treeentryentity", treeIds(list).indexOf(902L)).op("doreturndata");
        assertTrue(list.view().isClosed());
        assertEquals(List.of(902L), List.of(((ListSelectedRowCollection) list.view().getReturnData()).getPrimaryKeyValues()));
    }
}
