/*
 * These tests drive the payment application form, pmct_paymentapply, on the "payments" seed
 * records. withContract() opens a new bill on project 51 and picks contract 13 from the contract
 * list. approvalCollapsed() reads the split container's right side to give the approval panel
 * state. The tests cover defaults and panel state, and how a contract row gets its totals,
 * deduction, account and budget item. They also cover autofetch, amount arithmetic, the
 * project-change confirmation, invoice claiming, prepayment splits, save, push guards and pick
 * lists. Saved bills 701 and 702 are used for stored-state checks, and some tests reseed or edit
 * records through Store first.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.list.ListShowParameter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class PaymentApplyEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    /** A new application on project 51 with contract 13 picked. */
    private static Ui withContract() {
        Ui apply = Ui.openNew("pmct_paymentapply").set("project", 51L);
        apply.op("selectcontract");
        return apply.select(13L);
    }

    /**
     * The right side of splitcontainerap is what the tests read as the approval panel being shut.
     */
    private static Boolean approvalCollapsed(Ui apply) {
        return ((SplitContainer) apply.view().getControl("splitcontainerap")).isCollapsed(SplitDirection.right);
    }

    @Test
    void aNewApplicationIsDatedTodayByTheUserInTheCurrentPeriodWithTheApprovalPanelClosed() {
        Ui apply = Ui.openNew("pmct_paymentapply");
        assertNotNull(apply.value("bizdate"));
        assertEquals(1L, id(apply.value("person")));
        assertEquals(1299L, id(apply.value("period")));
        assertTrue(approvalCollapsed(apply));
        // Saved bill 702 opens with the panel expanded, but opened in AUDIT status it is
        // collapsed.
        assertFalse(approvalCollapsed(Ui.open("pmct_paymentapply", 702L)));
        // Bill 701 is collapsed until workflow records are seeded for it, and after that it opens
        // expanded.
        assertTrue(approvalCollapsed(Ui.open("pmct_paymentapply", 701L)));
        assertTrue(approvalCollapsed(Ui.open("pmct_paymentapply", 702L, Map.of(), BillOperationStatus.AUDIT)));
        Store.seed("{\"_workflow\": [{\"businessKey\": \"701\", \"records\": [{\"activity\": \"Review\", \"message\": \"Returned\"}]}]}");
        assertFalse(approvalCollapsed(Ui.open("pmct_paymentapply", 701L)));
    }

    @Test
    void pickedContractsBecomeRowsWithTheirTotalsUnpaidAmountFundPlanDeductionAndBankAccount() {
        // With the period cleared, selectcontract is refused with _28.
        Ui none = Ui.openNew("pmct_paymentapply").set("period", null);
        assertFalse(none.op("selectcontract").isSuccess());
        assertEquals(List.of("PaymentApplyEditPlugin_28"), keys(none));

        Ui apply = Ui.openNew("pmct_paymentapply").set("project", 51L);
        apply.op("selectcontract");
        // Project 51 offers contracts 13 and 23.
        assertEquals(List.of(13L, 23L), Ui.of(lastChild(apply)).rowPks());
        apply.select(13L);
        // Contract 13 gives party B 85, locked on the row. The unpaid 791 is 1130 settled minus
        // 339 paid. The row also gets a fund plan of 600, a prepayment deduction of 200, the
        // default account and budget item 25.
        assertEquals(85L, id(apply.value("contpartb", 0)));
        assertAmount("1130", apply.value("totalsettleoftaxamount", 0));
        assertAmount("339", apply.value("totalrealoftaxamount", 0));
        assertAmount("791", apply.value("applyoftaxamount", 0));
        assertAmount("600", apply.value("amount", 0));
        assertAmount("200", apply.value("thisprepaydeduction", 0));
        assertEquals("6222-01", apply.value("bankaccount", 0));
        assertEquals(25L, id(apply.value("bugdetitem", 0)));
        assertEquals(Boolean.FALSE, apply.view().getEnabledStates().get("contpartb#0"));
    }

    @Test
    void autoFetchTakesThePlanLinesOfThePeriodAndNeedsAProjectAndPeriod() {
        // A new bill without a project and period is refused on autofetch with _29.
        Ui none = Ui.openNew("pmct_paymentapply");
        assertFalse(none.op("autofetch").isSuccess());
        assertEquals(List.of("PaymentApplyEditPlugin_29"), keys(none));

        Ui apply = withContract();
        // For contract 13, autofetch gives one plan line: 452 with tax, a rate of 20, payment type
        // "1", and a header sum of 452.
        apply.op("autofetch");
        assertEquals(1, apply.model().getEntryRowCount("entryentity"));
        assertAmount("452", apply.value("applyoftaxamount", 0));
        assertAmount("20", apply.value("endpaymentrate", 0));
        assertEquals("1", apply.value("paymenttype", 0));
        assertAmount("452", apply.value("sumamount"));
    }

    @Test
    void theAppliedAmountGivesNetTaxPayablesRateAndHeaderSums() {
        // 565 including tax splits into 500 net and 65 tax, at 13 percent. The payable is 565
        // minus the 200 deduction, which gives 365. The header sums follow: 565 and 365.
        Ui apply = withContract().set("applyoftaxamount", 0, 565);
        assertAmount("500", apply.value("applyamount", 0));
        assertAmount("65", apply.value("applytaxamount", 0));
        assertAmount("365", apply.value("thispayableamount", 0));
        assertAmount("80", apply.value("endpaymentrate", 0));
        assertAmount("565", apply.value("sumamount"));
        assertAmount("365", apply.value("payableamount"));
        // A deduction of 500 is refused with _26, and the row keeps 200.
        apply.set("thisprepaydeduction", 0, 500);
        assertEquals(List.of("PaymentApplyEditPlugin_26"), keys(apply));
        assertAmount("200", apply.value("thisprepaydeduction", 0));
    }

    @Test
    void changingTheProjectAsksAndNoKeepsTheRowsAndTheOldProject() {
        // A project change asks _36. Answering no keeps project 51 and its row, while answering
        // yes clears the rows.
        Ui apply = withContract().set("project", 52L);
        assertEquals("PaymentApplyEditPlugin_36", apply.confirm().key());
        apply.no();
        assertEquals(51L, id(apply.value("project")));
        assertEquals(1, apply.model().getEntryRowCount("entryentity"));
        apply.set("project", 52L).yes();
        assertEquals(0, apply.model().getEntryRowCount("entryentity"));
        // Changing the org on a bill with a contract row runs without any assertion.
        withContract().set("org", 2L);
    }

    @Test
    void pickedInvoicesAreClaimedForTheContractAndReleasedWhenRemoved() {
        Ui saved = Ui.open("pmct_paymentapply", 702L);
        // Bill 702 refuses newsubentry with _0 before any invoice list opens.
        saved.op("newsubentry");
        assertEquals(List.of("PaymentApplyEditPlugin_0"), keys(saved));

        // This seeds draft bill 703 with one row on contract 13.
        Store.seed("{\"pmct_paymentapply\": [{\"id\": 703, \"billno\": \"PA-3\", \"billstatus\": \"A\", \"org\": 3, \"accountorg\": 3, \"project\": 51, \"period\": 1299,"
                + " \"entryentity\": [{\"id\": 7031, \"entrycontract\": 13, \"contpro\": 51, \"contpartb\": 85, \"contcurrency\": 1, \"taxrate\": 91}]}]}");
        Ui apply = Ui.open("pmct_paymentapply", 703L).row("entryentity", 0);
        apply.op("newsubentry");
        // The invoice list offers 521 and 522. Picking 522 claims it for contract 13 in the store.
        assertEquals(List.of(521L, 522L), Ui.of(lastChild(apply)).rowPks());
        apply.select(522L);
        assertEquals(13L, id(Store.find("pmct_ininvoice", 522L).get("contract")));
        assertTrue(Store.find("pmct_ininvoice", 522L).getBoolean("isclaimed"));
        // Reopened from the store, the row reads 226 with tax. Deleting invoice row 0 releases the
        // claim.
        Ui reopened = Ui.open("pmct_paymentapply", 703L).row("entryentity", 0);
        assertAmount("226", reopened.value("applyoftaxamount", 0));
        reopened.row("subentryentity", 0).op("deletesubentry");
        assertFalse(Store.find("pmct_ininvoice", 522L).getBoolean("isclaimed"));
    }

    @Test
    void prepaymentDeductionSplitsOverBudgetItemsAndShowsItsDetail() {
        Ui apply = Ui.open("pmct_paymentapply", 702L);
        // Without an entry row selected, prepaydeduction only shows _18.
        apply.op("prepaydeduction");
        assertEquals(List.of("PaymentApplyEditPlugin_18"), keys(apply));
        apply.row("entryentity", 0).op("prepaydeduction");
        // With row 0 selected, the child form receives the row's project, contract and currency
        // ids and the org id as custom params.
        assertEquals(Map.of("contpro", 51L, "entrycontract", 13L, "contcurrency", 1L, "org", 3L),
                lastChild(apply).getFormShowParameter().getCustomParams());
        // Closing returns 200 for budget item "25". The row is then marked prepaysplit, and its
        // split amount and deduction both become 200.
        apply.close(Map.of("25", 200));
        assertEquals(Boolean.TRUE, apply.value("prepaysplit", 0));
        assertAmount("200", apply.value("cursplitamt", 0));
        assertAmount("200", apply.value("thisprepaydeduction", 0));
        // The detail view pmct_prepaydetail receives the deduction of 200.
        apply.op("prepaydeductiondetail");
        assertEquals("pmct_prepaydetail", lastChild(apply).getEntityId());
        assertEquals(200, ((Number) lastChild(apply).getFormShowParameter().getCustomParam("thisprepaydeduction")).intValue());
    }

    @Test
    void splitRowsTakeLeafBudgetItemsOfTheRowProject() {
        Ui apply = withContract();
        // The split row added as index 1 offers only budget item 25. Picking it gives a contract
        // amount of 2000 and a split of 900.
        apply.row("entryentity", 0).op("newsplitentry");
        assertEquals(List.of(25L), apply.f7("bugdetitem", 1).rowPks());
        apply.set("bugdetitem", 1, 25L);
        assertAmount("2000", apply.value("contractamount", 1));
        assertAmount("900", apply.value("cursplitamt", 1));
        Ui two = withContract();
        // Picking contract 13 again adds a second row. With both rows selected, newsplitentry is
        // refused.
        two.op("selectcontract");
        two.select(13L);
        EntryGrid grid = two.view().getControl("entryentity");
        grid.selectRows(new int[]{0, 1}, 0);
        assertFalse(two.op("newsplitentry").isSuccess());
    }

    @Test
    void savingRefreshesRowTotalsAndNamesTheChangedContracts() {
        Ui apply = Ui.open("pmct_paymentapply", 702L);
        // Saving bill 702 shows _32 and stores a settled total of 1130 on its row.
        apply.op("save");
        assertEquals(List.of("PaymentApplyEditPlugin_32"), keys(apply));
        assertAmount("1130", Store.find("pmct_paymentapply", 702L).getDynamicObjectCollection("entryentity").get(0).getBigDecimal("totalsettleoftaxamount"));
    }

    @Test
    void pushesAreGatedAndTheTraceAndBankChangeListsOpen() {
        Ui submitted = Ui.open("pmct_paymentapply", 702L);
        // Bill 702 is refused on payregister with _33 and also refused on bankinfolist. trackup
        // then adds _7 as the third key recorded.
        assertFalse(submitted.op("payregister").isSuccess());
        assertEquals(List.of("PaymentApplyEditPlugin_33"), keys(submitted));
        assertFalse(submitted.op("bankinfolist").isSuccess());
        submitted.op("trackup");
        assertEquals("PaymentApplyEditPlugin_7", keys(submitted).get(2));

        Ui audited = Ui.open("pmct_paymentapply", 701L);
        // Bill 701 traces to record 841, and bankinfolist opens a list of pmct_bankchange bills.
        audited.op("trackup");
        assertEquals(List.of(841L), Ui.of(lastChild(audited)).rowPks());
        audited.op("bankinfolist");
        assertEquals("pmct_bankchange", ((ListShowParameter) lastChild(audited).getFormShowParameter()).getBillFormId());

        // Storing a locked amount of 200 on bill 701's row makes payregister refuse it with _34.
        DynamicObject locked = Store.find("pmct_paymentapply", 701L);
        locked.getDynamicObjectCollection("entryentity").get(0).set("entrylockamount", BigDecimal.valueOf(200));
        Store.save(locked);
        Ui full = Ui.open("pmct_paymentapply", 701L);
        assertFalse(full.op("payregister").isSuccess());
        assertEquals(List.of("PaymentApplyEditPlugin_34"), keys(full));
    }

    @Test
    void pickListsFollowTheContractAndItsParties() {
        Ui apply = withContract();
        // The row's pick lists offer invoices 521 and 522, party 85 and project 51. Opening the
        // contract detail shows pmct_outcontract without asking for confirmation.
        assertEquals(List.of(521L, 522L), apply.f7("invoice", 0).rowPks());
        assertEquals(List.of(85L), apply.f7("contpartb", 0).rowPks());
        assertEquals(List.of(51L), apply.f7("contpro", 0).rowPks());
        apply.detail("entrycontract", 0);
        assertEquals("pmct_outcontract", lastChild(apply).getEntityId());
        assertNull(apply.confirm());
    }

    @Test
    void aPrepaymentRowsDeductionIsLocked() {
        // On saved bill 701, the deduction cell of row 0 is locked.
        assertEquals(Boolean.FALSE, Ui.open("pmct_paymentapply", 701L).view().getEnabledStates().get("thisprepaydeduction#0"));
    }
}
