/*
 * Exercises the pmct_outcontract form: its list view, loading a running contract with revision
 * attachments and a draft from its first revision, the pay plan and its supplier column, budget
 * balance, bid results, strategic agreements, pick lists and contract type flags. It also holds
 * budgetItemOnFirstOfTwoListingTrees, which InContractEditPluginTest calls as well, so a change to
 * that builder affects the tests of both forms.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import standin.Store;
import standin.Ui;

class OutContractEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    /**
     * Maps each outcontpayplanentry row, in row order, through id on its supplier, giving a list
     * that the tests compare by position.
     */
    private static List<Object> suppliers(Ui bill) {
        return bill.model().getEntryEntity("outcontpayplanentry").stream().map(row -> id(row.get("supplier"))).toList();
    }

    @Test
    void theOutgoingListShowsOnlyOutgoingContracts() {
        // Only 13 and 15 may appear, so any incoming contract in the seed has to be filtered out.
        assertEquals(List.of(13L, 15L), Ui.openList("pmct_outcontract").rowPks());
    }

    @Test
    void runningContractShowsItsPayItemsAndRevisionAttachmentsDraftItsFirstVersion() {
        // Seeds revision 651 of contract 13 with one attachment linked through finterid, and
        // version 1 of contract 15 with a single pay plan row for supplier 86.
        Store.seed("{\"pmct_outcontractrevision\": [{\"id\": 651, \"contract\": 13, \"billstatus\": \"C\"}],"
                + " \"bos_attachment\": [{\"id\": 652, \"fattachmentname\": \"change.pdf\", \"fbilltype\": \"pmct_outcontractrevision\","
                + " \"finterid\": \"651\", \"fattachmentpanel\": \"attachmentpanel\", \"ffileid\": \"/att/change.pdf\"}],"
                + " \"pmct_contractrevision\": [{\"id\": 204, \"contract\": 15, \"versionnumber\": 1, \"contractname\": \"Supply v1\","
                + " \"payrate\": 30, \"outpercentmodel\": true, \"outcontpayplanentry\": [{\"id\": 2041, \"supplier\": 86, \"paypercent\": 100}]}]}");
        Ui running = Ui.open("pmct_outcontract", 13L);
        // The running contract keeps its own plan supplier 85, while its last attachment panel
        // shows change.pdf from revision 651.
        assertEquals(List.of(85L), suppliers(running));
        assertEquals("Advance", running.value("payitemname", 0));
        assertEquals("COMPLETE", running.value("taskcompletestate", 0));
        AttachmentPanel last = running.view().getControl("lastattachmentpanel");
        assertEquals("change.pdf", last.getAttachmentData().get(0).get("name"));

        // The draft must show revision 204's name, payrate 30, percent flag and supplier 86.
        Ui draft = Ui.open("pmct_outcontract", 15L);
        assertEquals("Supply v1", draft.value("billname"));
        assertAmount("30", draft.value("payrate"));
        assertEquals(true, draft.value("percentmodel"));
        assertEquals(List.of(86L), suppliers(draft));
    }

    @Test
    void payPlanFollowsTheTotalAndItsSuppliersFollowThePartiesB() {
        // With a total of 2000, row 0's payamount is 1000, half of the total.
        Ui bill = Ui.open("pmct_outcontract", 15L).set("originaloftaxamount", 2000);
        assertAmount("1000", bill.value("payamount", 0));
        // The new row has index 4, so four rows exist before it; it defaults to supplier 85 with
        // ctrlstrategy disabled.
        bill.op("newentry");
        assertEquals(85L, id(bill.value("supplier", 4)));
        assertFalse(bill.view().isEnabled("ctrlstrategy", 4));

        // With partb set to 87, every row except row 1 takes 87; row 1 keeps 86 until otherpart is
        // emptied, and then all five rows are 87.
        bill.set("partb", 87L);
        assertEquals(Arrays.asList(87L, 86L, 87L, 87L, 87L), suppliers(bill));
        bill.set("otherpart", List.of());
        assertEquals(Arrays.asList(87L, 87L, 87L, 87L, 87L), suppliers(bill));
    }

    @Test
    void budgetBalanceOpensForAContractWithABudgetItem() {
        // Contract 13 holds budget item 22, which must reach pmct_checkbudgetbalance as the budget
        // custom param.
        Ui bill = Ui.open("pmct_outcontract", 13L);
        bill.op("showbudget");
        assertEquals("pmct_checkbudgetbalance", lastChild(bill).getEntityId());
        assertEquals(22L, lastChild(bill).getFormShowParameter().getCustomParams().get("budget"));

        Ui unbudgeted = Ui.open("pmct_outcontract", 15L);
        // Contract 15 has no budget item, so showbudget fails and the first notice must contain
        // the expected text.
        assertFalse(unbudgeted.op("showbudget").isSuccess());
        assertTrue(unbudgeted.notices().get(0).text().contains("\u5f53\u524d\u5408\u540c\u672a\u5173\u8054\u5bf9\u5e94\u7684\u9884\u7b97\u9879"));
    }

    @Test
    void bidResultSetsPartyBAfterConfirmingAndSavingReleasesTheOldOne() {
        // Bid result 801 chosen while partb is 86 asks OutContractEditPlugin_5; declined, the bid
        // result list is emptied and partb stays 86, and accepted, partb becomes 85.
        Ui bill = Ui.open("pmct_outcontract", 15L).set("partb", 86L).set("bidresult", List.of(801L));
        assertEquals("OutContractEditPlugin_5", bill.confirm().key());
        bill.no();
        assertTrue(bill.model().getEntryEntity("bidresult").isEmpty());
        assertEquals(86L, id(bill.value("partb")));
        bill.set("bidresult", List.of(801L)).yes();
        assertEquals(85L, id(bill.value("partb")));

        // Two bid results at once clear partb and raise OutContractEditPlugin_6.
        bill.set("bidresult", List.of(801L, 802L));
        assertEquals("OutContractEditPlugin_6", keys(bill).get(0));
        assertNull(bill.value("partb"));

        // Replacing 801 by 803 on contract 13 keeps partb at 85, and saving leaves bid message 801
        // with an empty contractcode.
        Ui running = Ui.open("pmct_outcontract", 13L).set("bidresult", List.of(801L)).set("bidresult", List.of(803L));
        assertEquals(85L, id(running.value("partb")));
        running.op("save");
        assertTrue(Store.find("pmbs_bidmessage", 801L).getDynamicObjectCollection("contractcode").isEmpty());
    }

    @Test
    void strategicAgreementNarrowsPartyBAndMaterials() {
        Ui bill = Ui.open("pmct_outcontract", 15L);
        // The agreement list must open with openstyle F7 and a defaultFilter param, and it lists
        // 831 and 832.
        Ui agreements = bill.f7("strategicagreement");
        assertEquals(List.of(831L, 832L), agreements.rowPks());
        assertEquals("F7", agreements.view().getFormShowParameter().getCustomParams().get("openstyle"));
        assertNotNull(agreements.view().getFormShowParameter().getCustomParams().get("defaultFilter"));

        // Picking agreement 831 clears partb and narrows partb to 85 and 86 and materials to 95;
        // agreement 832 narrows partb to 87.
        agreements.select(831L);
        assertNull(bill.value("partb"));
        assertEquals(List.of(85L, 86L), bill.f7("partb").rowPks());
        assertEquals(List.of(95L), bill.f7("treematerial").rowPks());
        bill.set("strategicagreement", 832L);
        assertEquals(List.of(87L), bill.f7("partb").rowPks());

        // On a new contract the agreement lookup gives null and the last notice must be an error.
        Ui untyped = Ui.openNew("pmct_outcontract");
        assertNull(untyped.f7("strategicagreement"));
        assertEquals("error", untyped.notices().get(untyped.notices().size() - 1).kind());
    }

    @Test
    void aListingBudgetItemGoesToTheBlankRowsBelowItsRowOnly() {
        Ui bill = budgetItemOnFirstOfTwoListingTrees("pmct_outcontract");
        assertEquals(21L, id(bill.value("treelistingbudgetitem", 2)));
        assertNull(bill.value("treelistingbudgetitem", 4));
    }

    /** A new contract with two listing trees (rows 0-2 and 3-4) of blank budget items, then budget item 21 on row 0. */
    static Ui budgetItemOnFirstOfTwoListingTrees(String formId) {
        // Tax rate and contract type are set first, then listing model row 0 is selected, before
        // the tree rows are added.
        Ui bill = Ui.openNew(formId).set("taxrate", 91L).set("contracttype", 61L).row("listmodelentry", 0);
        // Builds tree one from row 0, with row 1 under it and row 2 under row 1, then tree two
        // from row 3 with row 4 under it.
        bill.op("newtreeentry");
        bill.row("treelistentry", 0).op("addsubordinate");
        bill.row("treelistentry", 1).op("addsubordinate");
        bill.op("newtreeentry");
        bill.row("treelistentry", 3).op("addsubordinate");
        // Every row's budget item is cleared first, so a value on any row below can only come from
        // the value set on row 0.
        for (int i = 0; i < 5; i++) {
            bill.set("treelistingbudgetitem", i, null);
        }
        // Returns just after 21 is set on row 0; callers expect row 2 filled and row 4 still null.
        return bill.set("treelistingbudgetitem", 0, 21L);
    }

    @Test
    void wbsBidResultAndSupplierPickListsFollowTheProjectAndParties() {
        Ui bill = Ui.open("pmct_outcontract", 15L);
        // Contract 15 must list WBS 821, bid results 801 and 803, and suppliers 85 and 86.
        assertEquals(List.of(821L), bill.f7("wbsname").rowPks());
        assertEquals(List.of(801L, 803L), bill.f7("bidresult").rowPks());
        assertEquals(List.of(85L, 86L), bill.f7("supplier", 0).rowPks());

        // Without partb the supplier lookup gives null and OutContractEditPlugin_9 is the first
        // message key.
        bill.set("partb", null);
        assertNull(bill.f7("supplier", 0));
        assertEquals("OutContractEditPlugin_9", keys(bill).get(0));
    }

    @Test
    void contractTypeGivesTheCostFlagsAndProjectClearsBidAndBudget() {
        // Type 62 sets isincost false and disables it; type 61 sets it true and contractpaycontrol
        // to 02.
        Ui bill = Ui.open("pmct_outcontract", 13L).set("contracttype", 62L);
        assertEquals(false, bill.value("isincost"));
        assertFalse(bill.view().isEnabled("isincost", 0));
        bill.set("contracttype", 61L);
        assertEquals(true, bill.value("isincost"));
        assertEquals("02", bill.value("contractpaycontrol"));

        // Changing the project to 52 empties the bid results and the budget item on the form only;
        // nothing is saved, so the stored record still holds budget item 22.
        bill.set("bidresult", List.of(803L)).set("project", 52L);
        assertTrue(bill.model().getEntryEntity("bidresult").isEmpty());
        assertNull(bill.value("budgetitem"));
        DynamicObject stored = Store.find("pmct_outcontract", 13L);
        assertEquals(22L, stored.getReferenceId("budgetitem"));
    }
}
