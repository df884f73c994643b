/*
 * Exercises the pmct_incontract bill form against the contractforms seed: opening contract 11 and
 * draft 12, creating new contracts, keeping the income plan's percents and amounts in step,
 * copying budget items into listing rows, pick lists and detail links, and save and refresh. Each
 * test opens its forms afresh and checks model values, entry row counts, control visibility and
 * enabled state, message keys and the child forms opened. Some tests seed or delete Store records
 * partway through so that a later step takes a different branch.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.DataModel;
import standin.Store;
import standin.Ui;

class InContractEditPluginTest {

    /**
     * Reloads the contractforms seed before every test; the checks below depend on its records,
     * such as contracts 11 and 12, projects 51 and 52, budget items 21 and 24 and nodes 401 to
     * 405.
     */
    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void runningContractShowsItsLatestListingPlanRisksAndAttachments() {
        Ui bill = Ui.open("pmct_incontract", 11L);
        // The three expected figures agree: 1130 with tax less 130 of tax leaves 1000 before tax,
        // so the tax is 13% of the net amount.
        assertEquals(91L, id(bill.value("taxrate")));
        assertAmount("1130", bill.value("originaloftaxamount"));
        assertAmount("130", bill.value("taxamount"));
        assertEquals(1, bill.model().getEntryRowCount("listmodelentry"));
        assertAmount("1130", bill.value("rowoftax", 0));
        // Two tree listing rows are expected, and row 1 must carry pid 901 from the seed.
        assertEquals(2, bill.model().getEntryRowCount("treelistentry"));
        assertEquals(901L, bill.model().getEntryRowEntity("treelistentry", 1).getLong("pid"));
        assertFalse(bill.view().isVisible("listmodelentry"));

        assertEquals(1, bill.model().getEntryRowCount("incontpayplanentry"));
        assertEquals("First payment", bill.value("incomeitemname", 0));
        assertEquals("COMPLETE", bill.value("taskcompletestate", 0));
        assertEquals("Rework", bill.value("riskname", 0));

        AttachmentPanel last = bill.view().getControl("lastattachmentpanel");
        // Attachment order is part of the check, with revision.pdf before sign.pdf, and the first
        // entry's url must name the same file.
        assertEquals(List.of("revision.pdf", "sign.pdf"), last.getAttachmentData().stream().map(a -> a.get("name")).toList());
        assertTrue(last.getAttachmentData().get(0).get("url").toString().contains("revision.pdf"));
        // For this contract the view-old-contract button shows and fileflex is hidden, the reverse
        // of what the draft test expects for the button.
        assertTrue(bill.view().isVisible("tbviewoldcontract"));
        assertFalse(bill.view().isVisible("fileflex"));
    }

    @Test
    void draftContractShowsItsFirstVersion() {
        Ui bill = Ui.open("pmct_incontract", 12L);
        assertEquals("Survey v1", bill.value("billname"));
        // The draft's name, percent flag, both risk rows and plan item name are all checked
        // against its first version.
        assertEquals(true, bill.value("percentmodel"));
        assertEquals(List.of("Weather", "Cost"), List.of(bill.value("riskname", 0), bill.value("riskname", 1)));
        assertEquals("Survey payment", bill.value("incomeitemname", 0));
        // Unlike contract 11, neither the last-file panel nor the old-contract button may show
        // here.
        assertFalse(bill.view().isVisible("lastfileflex"));
        assertFalse(bill.view().isVisible("tbviewoldcontract"));
    }

    @Test
    void newContractTakesTheCompanyOfItsOrg() {
        Ui bill = Ui.openNew("pmct_incontract");
        // fiaccountorg is filled with 2 on opening, and filling it must not leave the new bill
        // marked as changed.
        assertEquals(2L, id(bill.value("fiaccountorg")));
        assertFalse(((DataModel) bill.model()).isDataChanged());

        // With the context org switched to 4, a fresh bill raises InContractEditPlugin_1 as its
        // second message key.
        Store.seed("{\"_context\": {\"orgId\": 4}}");
        assertEquals("InContractEditPlugin_1", keys(Ui.openNew("pmct_incontract")).get(1));
    }

    @Test
    void oldContractOpensInANewTab() {
        Ui bill = Ui.open("pmct_incontract", 11L);
        bill.op("doviewoldcontract");
        // The old contract must open read-only in a new main tab, and its own old-contract button
        // must be hidden.
        FormView old = lastChild(bill);
        assertEquals(OperationStatus.VIEW, old.getFormShowParameter().getStatus());
        assertEquals(ShowType.MainNewTabPage, old.getFormShowParameter().getOpenStyle().getShowType());
        assertFalse(old.isVisible("tbviewoldcontract"));
    }

    @Test
    void incomePlanKeepsPercentsAndAmountsInStep() {
        // Trace: with percentmodel off and a total of 2000, row 0's payamount is 1200, which is
        // 60%; setting it to 500 gives 500 / 2000 = 25%.
        Ui bill = Ui.open("pmct_incontract", 12L).set("percentmodel", false).set("originaloftaxamount", 2000);
        assertAmount("1200", bill.value("payamount", 0));
        bill.set("payamount", 0, 500);
        assertAmount("25", bill.value("paypercent", 0));

        // A new plan row starts with ctrlstrategy disabled; the nodesetting steps below show it is
        // unlocked only while a node is set.
        bill.op("newentry");
        assertEquals(2, bill.model().getEntryRowCount("incontpayplanentry"));
        assertFalse(bill.view().isEnabled("ctrlstrategy", 1));
        // adjust puts the remainder on the new row: 2000 - 500 = 1500, which is 75% of the total.
        bill.op("adjust");
        assertAmount("1500", bill.value("payamount", 1));
        assertAmount("75", bill.value("paypercent", 1));

        // Node 402 makes the row's task state INCOMPLETE and enables ctrlstrategy, and clearing
        // the node disables it again.
        bill.set("nodesetting", 1, 402L);
        assertEquals("INCOMPLETE", bill.value("taskcompletestate", 1));
        assertTrue(bill.view().isEnabled("ctrlstrategy", 1));
        bill.set("nodesetting", 1, null);
        assertFalse(bill.view().isEnabled("ctrlstrategy", 1));

        // Deleting row 0 leaves one row; deleteplanentrycomp removes the last one only after the
        // confirmation is accepted.
        bill.row("incontpayplanentry", 0).op("deleteentry");
        assertEquals(1, bill.model().getEntryRowCount("incontpayplanentry"));
        bill.op("deleteplanentrycomp");
        bill.yes();
        assertEquals(0, bill.model().getEntryRowCount("incontpayplanentry"));
    }

    @Test
    void budgetItemIsCopiedToBlankListingRowsAndPickedAmongLeafIncomeItems() {
        // Budget item 24 on the header reaches blank listing rows only: sublist row 0 takes 24
        // while row 1 keeps its own 21.
        Ui bill = Ui.open("pmct_incontract", 11L).set("budgetitem", 24L);
        assertEquals(24L, id(bill.model().getEntryEntity("sublistentry").get(0).get("listingbudgetitem")));
        assertEquals(21L, id(bill.model().getEntryEntity("sublistentry").get(1).get("listingbudgetitem")));
        assertEquals(24L, id(bill.value("treelistingbudgetitem", 0)));
        // The budgetitem list must hold 24 alone.
        assertEquals(List.of(24L), bill.f7("budgetitem").rowPks());

        // Changing the project to 52 clears both the header budget item and tree row 1's budget
        // item.
        bill.set("project", 52L);
        assertNull(bill.value("budgetitem"));
        assertNull(bill.value("treelistingbudgetitem", 1));
        // With no project, the tree budget item lookup on row 0 gives null and
        // InContractEditPlugin_4 is the first message key.
        bill.set("project", null);
        assertNull(bill.f7("treelistingbudgetitem", 0));
        assertEquals("InContractEditPlugin_4", keys(bill).get(0));
    }

    @Test
    void aListingBudgetItemGoesToTheBlankRowsBelowItsRowOnly() {
        // Uses the shared builder from OutContractEditPluginTest so both contract forms meet the
        // same rule: 21 set on row 0 reaches row 2 of its tree but not row 4 of the second tree.
        Ui bill = OutContractEditPluginTest.budgetItemOnFirstOfTwoListingTrees("pmct_incontract");
        assertEquals(21L, id(bill.value("treelistingbudgetitem", 2)));
        assertNull(bill.value("treelistingbudgetitem", 4));
    }

    @Test
    void otherPickListsDetailsAndQuickAdd() {
        Ui bill = Ui.open("pmct_incontract", 11L);
        // refcontract must list 11, 14, 13 in exactly that order.
        assertEquals(List.of(11L, 14L, 13L), bill.f7("refcontract").rowPks());
        assertEquals(List.of(401L, 402L, 405L), bill.f7("nodesetting", 0).rowPks());
        // Tree row 1's material list allows multi-select while row 0's does not, so selecting
        // every row on row 0 must throw IllegalArgumentException.
        assertTrue(((ListShowParameter) bill.f7("treematerial", 1).view().getFormShowParameter()).isMultiSelect());
        Ui material = bill.f7("treematerial", 0);
        assertFalse(((ListShowParameter) material.view().getFormShowParameter()).isMultiSelect());
        assertThrows(IllegalArgumentException.class, () -> material.select(material.rowPks().toArray()));

        // Node 404's detail opens pmpt_reporttaskview on bill 405, a different record from the
        // node picked.
        bill.set("nodesetting", 0, 404L).detail("nodesetting", 0);
        assertEquals("pmpt_reporttaskview", lastChild(bill).getEntityId());
        assertEquals(405L, ((BillShowParameter) lastChild(bill).getFormShowParameter()).getPkId());
        bill.detail("project", 0);
        assertEquals(OperationStatus.VIEW, lastChild(bill).getFormShowParameter().getStatus());
        assertEquals("bd_project", lastChild(bill).getEntityId());

        // Quick add opens modally, and Map.of equality means quickAddNew=true must be the only
        // custom param.
        bill.quickAdd("project");
        assertEquals(ShowType.Modal, lastChild(bill).getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(Map.of("quickAddNew", true), lastChild(bill).getFormShowParameter().getCustomParams());
    }

    @Test
    void saveMakesADraftAndRefreshKeepsTheAttachmentsShown() {
        Ui bill = Ui.open("pmct_incontract", 11L);
        // After attachment 612 is deleted, a freshly opened form shows one attachment, while
        // refreshing the form opened earlier still gives two.
        Store.delete("bos_attachment", 612L);
        assertEquals(1, ((AttachmentPanel) Ui.open("pmct_incontract", 11L).view().getControl("lastattachmentpanel")).getAttachmentData().size());
        assertTrue(bill.op("refresh").isSuccess());
        assertEquals(2, ((AttachmentPanel) bill.view().getControl("lastattachmentpanel")).getAttachmentData().size());

        // Saving must leave the stored contract with status number 01.
        bill.op("save");
        assertEquals("01", Store.find("pmct_incontract", 11L).getDynamicObject("contractstatus").getString("number"));
    }
}
