/*
 * Exercises the listing tree on the contract edit form. The contract type supplies the listing
 * cards (listmodelentry), and clicking a card fills the visible tree (treelistentry), which is
 * mirrored row for row, under the same primary keys, into the stored listing entry (sublistentry).
 * Tree edits drive numbering, rates and amounts, which roll up to the parent row, the card, the
 * head and the pay plan. Saving writes the rows to pmct_contractlist. newListedContract gives each
 * test a typed, rated contract with its first card clicked, and sysNumbers reads the tree's system
 * numbers in row order.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import standin.Store;
import standin.Ui;

class ContractTreeListingPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    /** A new incoming contract of type CT-1 at 13%, its first card clicked. */
    private static Ui newListedContract() {
        return Ui.openNew("pmct_incontract").set("taxrate", 91L).set("budgetitem", 21L).set("contracttype", 61L)
                .row("listmodelentry", 0);
    }

    private static List<Object> sysNumbers(Ui bill) {
        return bill.model().getEntryEntity("treelistentry").stream().map(row -> row.get("treesysnumber")).toList();
    }

    @Test
    void openingShowsTheListingPanelAndTheSingleCardsTree() {
        // Contract 11 has one card, so the card grid hides and only the panel shows. Its tree has
        // two rows, the root carrying 1000 and 130 tax.
        Ui bill = Ui.open("pmct_incontract", 11L);
        assertTrue(bill.view().isVisible("contractlistingpanel"));
        assertFalse(bill.view().isVisible("listmodelentry"));
        assertTrue(bill.view().isEnabled("isonlist", 0));
        assertEquals(2, bill.model().getEntryRowCount("treelistentry"));
        assertAmount("1000", bill.value("treeamount", 0));
        assertAmount("130", bill.value("treetax", 0));
    }

    @Test
    void cardClickTakesTheRatesOfAuditedTaxRateChanges() {
        // Audited tax rate change TR-1 sets listing 902 to rate object 92 at rate 9.
        Store.seed("{\"pmct_revisiontpl\": [{\"id\": 691, \"billno\": \"TR-1\", \"billstatus\": \"C\", \"paydirection\": \"in\","
                + " \"taxratechange\": true, \"contract\": 11, \"taxrate\": 92, \"kapianentry\": [{\"id\": 692, \"listmodelid\": \"701\","
                + " \"entryentity\": [{\"id\": 693, \"listid\": 902, \"rateobj\": 92, \"taxrate1\": 9}]}]}]}");
        // With multi-rate on, clicking the card gives tree row 1 (902) the changed rate, while the
        // root keeps 13.
        Ui bill = Ui.open("pmct_incontract", 11L).set("ismultirate", true).row("listmodelentry", 0);
        assertAmount("9", bill.value("treerate", 1));
        assertEquals(92L, id(bill.value("treerateobj", 1)));
        assertAmount("13", bill.value("treerate", 0));
    }

    @Test
    void contractTypeGivesTheCardsAskingBeforeAnotherTypeAndCannotBeCleared() {
        Ui bill = newListedContract();
        // Type 61 brings the cards (+) and (-), switches isonlist on and shows the panel.
        assertEquals(List.of("(+)", "(-)"), List.of(bill.value("cmptype", 0), bill.value("cmptype", 1)));
        assertEquals(true, bill.value("isonlist"));
        assertTrue(bill.view().isVisible("contractlistingpanel"));

        // Another type first asks under key _11. Answering no keeps 61, while answering yes
        // empties the cards and hides the panel.
        bill.set("contracttype", 62L);
        assertEquals("ContractTreeListingPlugin_11", bill.confirm().key());
        bill.no();
        assertEquals(61L, id(bill.value("contracttype")));
        bill.set("contracttype", 62L).yes();
        assertEquals(0, bill.model().getEntryRowCount("listmodelentry"));
        assertFalse(bill.view().isVisible("contractlistingpanel"));
        // Clearing the type is refused with an error notice.
        assertEquals("error", bill.set("contracttype", null).notices().get(bill.notices().size() - 1).kind());
    }

    @Test
    void listingOffHidesThePanelAndClearsTheRows() {
        // Turning isonlist off hides the panel and empties both the stored and the visible rows.
        Ui bill = Ui.open("pmct_incontract", 11L).set("isonlist", false);
        assertFalse(bill.view().isVisible("contractlistingpanel"));
        assertEquals(0, bill.model().getEntryRowCount("sublistentry"));
        assertEquals(0, bill.model().getEntryRowCount("treelistentry"));
    }

    @Test
    void rootAndChildRowsAreNumberedRatedAndBudgetedThenDeleted() {
        Ui bill = newListedContract();
        // A new root is numbered "001" and takes head rate 91 and budget item 21. Its tree row and
        // its stored row share one primary key.
        bill.op("newtreeentry");
        assertEquals("001", bill.value("treesysnumber", 0));
        assertEquals(91L, id(bill.value("treerateobj", 0)));
        assertEquals(21L, id(bill.value("treelistingbudgetitem", 0)));
        assertEquals(bill.model().getEntryRowEntity("sublistentry", 0).getPkValue(), bill.model().getEntryRowEntity("treelistentry", 0).getPkValue());

        // With no tree row selected, addsubordinate fails under _9, at index 1 after the key
        // recorded on opening.
        assertFalse(bill.op("addsubordinate").isSuccess());
        assertEquals("ContractTreeListingPlugin_9", keys(bill).get(1));
        // The child gets "001.001" and pid set to the root's key. The root stops being a leaf, and
        // the child's stored listparentid is the root key as a string.
        bill.row("treelistentry", 0).op("addsubordinate");
        assertEquals(List.of("001", "001.001"), sysNumbers(bill));
        assertEquals(bill.model().getEntryRowEntity("treelistentry", 0).getPkValue(), bill.model().getEntryRowEntity("treelistentry", 1).get("pid"));
        assertEquals(false, bill.value("treeisleaf", 0));
        assertEquals(bill.model().getEntryRowEntity("sublistentry", 0).getPkValue().toString(),
                bill.model().getEntryRowEntity("sublistentry", 1).getString("listparentid"));
        // A second root gets the next top-level number, "002".
        bill.op("newtreeentry");
        assertEquals(List.of("001", "001.001", "002"), sysNumbers(bill));

        // Deleting the child renumbers nothing, removes its stored row and makes the root a leaf
        // again.
        bill.row("treelistentry", 1).op("deletetreeentry");
        assertEquals(List.of("001", "002"), sysNumbers(bill));
        assertEquals(2, bill.model().getEntryRowCount("sublistentry"));
        assertEquals(true, bill.model().getEntryRowEntity("sublistentry", 0).getBoolean("isleaf"));
        assertEquals(true, bill.value("treeisleaf", 0));
    }

    @Test
    void amountsRollUpToTheParentCardHeadAndPayPlan() {
        // Pay row 0 is set to 50% in percent mode.
        Ui bill = newListedContract().set("percentmodel", true);
        bill.op("newentry");
        bill.set("paypercent", 0, 50);
        bill.op("newtreeentry");
        bill.row("treelistentry", 0).op("addsubordinate");
        bill.set("treelistname", 1, "Dig").set("treeqty", 1, 10).set("treeoftax", 1, 1130).set("treeamount", 1, 1000);
        // The child's 1130 with tax and 1000 without tax roll up to the root, to the card (tax
        // 1130 − 1000 = 130) and to the head. The pay row becomes 50% of 1130 = 565.
        assertAmount("1130", bill.value("treeoftax", 0));
        assertAmount("1000", bill.value("treeamount", 0));
        assertAmount("1130", bill.value("rowoftax", 0));
        assertAmount("130", bill.value("rowtax", 0));
        assertAmount("1130", bill.value("originaloftaxamount"));
        assertAmount("565", bill.value("payamount", 0));
        // The stored row takes the tree row's name and quantity.
        DynamicObject listing = bill.model().getEntryRowEntity("sublistentry", 1);
        assertEquals("Dig", listing.getString("listname"));
        assertAmount("10", listing.get("qty"));
    }

    @Test
    void aPayAmountBecomesAPercentOutOfAHundredThatTheNextListingChangeKeeps() {
        Ui bill = newListedContract();
        bill.op("newentry");
        // 500 is typed before any listing exists. Once the listing total becomes 1000, the pay
        // row's percent becomes 500 / 1000 × 100 = 50.
        bill.set("payamount", 0, 500);
        bill.op("newtreeentry");
        bill.row("treelistentry", 0).op("addsubordinate");
        bill.set("treeqty", 1, 1).set("treeoftax", 1, 1000);
        assertAmount("50", bill.value("paypercent", 0));
        // At 2000 the kept 50% gives a pay amount of 1000.
        bill.set("treeoftax", 1, 2000);
        assertAmount("1000", bill.value("payamount", 0));
    }

    @Test
    void quantityZeroClearsPricesOrTaxAndAnAdjustedAmountStaysNearPriceTimesQuantity() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        // Quantity 0 clears treetax, and with isenteramount on it clears treetaxprice instead.
        bill.set("treetax", 0, 13).set("treeqty", 0, 5).set("treeqty", 0, 0);
        assertAmount("0", bill.value("treetax", 0));
        bill.set("isenteramount", true).set("treetaxprice", 0, 113).set("treeqty", 0, 2).set("treeqty", 0, 0);
        assertAmount("0", bill.value("treetaxprice", 0));

        // With adjustment on, quantity 10 and price 100, typing 1500 is refused under
        // ContractEditHelper_0 and 1000 comes back. 1000.5 is accepted.
        bill.set("isadjustamount", true).set("treeqty", 0, 10).set("treeprice", 0, 100).set("treeamount", 0, 1000);
        bill.set("treeamount", 0, 1500);
        assertAmount("1000", bill.value("treeamount", 0));
        assertEquals("ContractEditHelper_0", keys(bill).get(keys(bill).size() - 1));
        bill.set("treeamount", 0, 1000.5);
        assertAmount("1000.5", bill.value("treeamount", 0));
    }

    @Test
    void aRefusedAmountRestoredOnTheTreeRowReachesTheCardAndTheHead() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        bill.set("isadjustamount", true).set("treeqty", 0, 10).set("treeprice", 0, 100).set("treetaxprice", 0, 113);
        // 1500 with tax is refused against 10 × 113 = 1130, and the restored 1130 reaches the card
        // (tax 1130 − 1000 = 130) and the head.
        bill.set("treeamount", 0, 1000).set("treeoftax", 0, 1500);
        assertAmount("1130", bill.value("treeoftax", 0));
        assertAmount("1130", bill.value("rowoftax", 0));
        assertAmount("130", bill.value("rowtax", 0));
        assertAmount("1130", bill.value("originaloftaxamount"));
    }

    @Test
    void headRateGoesToEveryListingRowAndSingleRateClearsRates() {
        // Head rate 92 sets rate 9 on stored row 1 and rate object 92 on tree row 1.
        Ui bill = Ui.open("pmct_incontract", 11L).set("taxrate", 92L);
        assertAmount("9", bill.model().getEntryRowEntity("sublistentry", 1).get("rate"));
        assertEquals(92L, id(bill.value("treerateobj", 1)));
        assertAmount("9", bill.value("treerate", 1));

        // Switching multi-rate on and then off clears the rate object on both the stored and the
        // visible row.
        bill.set("ismultirate", true).set("ismultirate", false);
        assertNull(bill.model().getEntryRowEntity("sublistentry", 1).get("rateobj"));
        assertNull(bill.value("treerateobj", 1));
    }

    @Test
    void aHeadRateChangeSumsEveryLevelOfTheListingUpToTheTop() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        bill.row("treelistentry", 0).op("addsubordinate");
        bill.row("treelistentry", 1).op("addsubordinate");
        // A grandchild's 1130 and 1000 reach the root's stored row after the head rate change,
        // passing through the middle level.
        bill.set("treeoftax", 2, 1130).set("treeamount", 2, 1000).set("taxrate", 92L);
        assertAmount("1130", bill.model().getEntryRowEntity("sublistentry", 0).get("oftax"));
        assertAmount("1000", bill.model().getEntryRowEntity("sublistentry", 0).get("amount"));
    }

    @Test
    void materialFillsTheRowAndAnAgreementGivesPricesAndTheRateMode() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        // Material 96 fills the number M-2, the name and rate object 91.
        bill.set("treematerial", 0, 96L);
        assertEquals("M-2", bill.value("treelistnumber", 0));
        assertEquals("Steel", bill.value("treelistname", 0));
        assertEquals(91L, id(bill.value("treerateobj", 0)));

        // Agreement 834 is effective and latest for type 61 and party 85, and prices material 97
        // at tax 92 with 109 with tax.
        Store.seed("{\"bd_material\": [{\"id\": 97, \"number\": \"M-3\", \"name\": \"Sand\", \"baseunit\": 99}],"
                + " \"bd_measureunits\": [{\"id\": 99, \"number\": \"t\"}],"
                + " \"pmct_strategicagreement\": [{\"id\": 834, \"billno\": \"SA-4\", \"billstatus\": \"C\", \"agreementstate\": \"EFFECTING\","
                + " \"islatest\": true, \"agreementtype\": 61, \"partb\": 85, \"pricedetailentry\": [{\"id\": 8341, \"listnumber\": \"\","
                + " \"materiel\": 97, \"tax\": 92, \"pricewithtax\": 109, \"pricewithouttax\": 100}]}]}");
        Ui out = Ui.openNew("pmct_outcontract").set("contracttype", 61L).set("strategicagreement", 834L).row("listmodelentry", 0);
        out.op("newtreeentry");
        // Picking material 97 takes unit 99 from the material's base unit and price 109 and rate
        // 92 from the agreement. It also sets the head rate to 92 and switches multi-rate off.
        out.f7("treematerial", 0).select(97L);
        assertEquals(99L, id(out.value("treemeasureunit", 0)));
        assertAmount("109", out.value("treetaxprice", 0));
        assertEquals(92L, id(out.value("treerateobj", 0)));
        assertEquals(92L, id(out.value("taxrate")));
        assertEquals(false, out.value("ismultirate"));
    }

    @Test
    void duplicateSystemNumberIsRefused() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        bill.op("newtreeentry");
        // Renumbering the second root to "001" is refused under key _16 and "002" comes back.
        bill.set("treesysnumber", 1, "001");
        assertEquals("ContractTreeListingPlugin_16", keys(bill).get(keys(bill).size() - 1));
        assertEquals("002", bill.value("treesysnumber", 1));
    }

    @Test
    void listingIsExportedAsAWorkbook() {
        Ui bill = Ui.open("pmct_incontract", 11L);
        bill.op("exportmodel");
        // The export produces a non-empty download.
        assertTrue(FileService.download(bill.view().getDownloads().get(0)).length > 0);
    }

    @Test
    void importIsRefusedWithoutACardOrARateAndAsksBeforeReplacingRows() {
        // Import with no card is refused under _13. With a card but no tax rate it is refused
        // under _14. Both are at index 1 after the key recorded on opening.
        Ui bare = Ui.openNew("pmct_incontract");
        bare.op("importcontlisting");
        assertEquals("ContractTreeListingPlugin_13", keys(bare).get(1));
        Ui noRate = Ui.openNew("pmct_incontract").set("contracttype", 61L).row("listmodelentry", 0);
        noRate.op("importcontlisting");
        assertEquals("ContractTreeListingPlugin_14", keys(noRate).get(1));

        // With rows present, import asks under _3 before replacing them, then opens
        // pmct_importcontractexcel.
        Ui bill = Ui.open("pmct_incontract", 11L);
        bill.op("importcontlisting");
        assertEquals("ContractTreeListingPlugin_3", bill.confirm().key());
        bill.yes();
        assertEquals("pmct_importcontractexcel", bill.child().view().getEntityId());
    }

    @Test
    void savingStoresTheListingRowsOrClearsAListingThatIsOff() {
        Ui bill = newListedContract();
        bill.op("newtreeentry");
        bill.set("treeqty", 0, 4).set("treetaxprice", 0, 113).set("treeoftax", 0, 452).set("treeamount", 0, 400);
        // Saving writes the stored row to pmct_contractlist under the same key. contractid holds
        // the contract key as a string, along with quantity 4, 4 × 113 = 452 with tax, 400 without
        // tax, price 113 and direction "in".
        bill.op("save");
        DynamicObject listing = Store.find("pmct_contractlist", bill.model().getEntryRowEntity("sublistentry", 0).getPkValue());
        assertEquals(bill.model().getDataEntity().getPkValue().toString(), listing.getString("contractid"));
        assertAmount("4", listing.get("totalqty"));
        assertAmount("452", listing.get("lstoftaxamount"));
        assertAmount("400", listing.get("latestamount"));
        assertAmount("113", listing.get("curtaxprice"));
        assertEquals("in", listing.getString("paydirection"));

        // Saving with the listing off leaves no tree rows and a card total of 0.
        Ui off = newListedContract().set("isonlist", false);
        off.op("newtreeentry");
        off.op("save");
        assertEquals(0, off.model().getEntryRowCount("treelistentry"));
        assertAmount("0", off.value("rowoftax", 0));
    }

    @Test
    void outgoingListingNumbersComeFromTheReferencedContract() {
        Ui bill = Ui.open("pmct_outcontract", 13L);
        // Contract 13 has no reference contract, so the listing number F7 does not open and _15 is
        // shown. With reference contract 11 set, it offers listings 901 and 902.
        assertNull(bill.f7("treecontlistnumber", 0));
        assertEquals("ContractTreeListingPlugin_15", keys(bill).get(0));
        bill.set("refcontract", 11L);
        assertEquals(List.of(901L, 902L), bill.f7("treecontlistnumber", 0).rowPks());
    }
}
