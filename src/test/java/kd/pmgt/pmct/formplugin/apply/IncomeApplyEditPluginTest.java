/*
 * These tests drive the receipt application form, pmct_incomeapply, on the "payments" seed
 * records. The withContract() helper opens a new bill on project 51, runs selectcontract and picks
 * contract 11 from the list that opens, leaving one entry row. The tests check new-bill defaults,
 * the amounts a picked contract brings, and autofetch rows. They also check the project guard,
 * invoice claiming read back from Store, the bank account picker, and save messages. Copying a
 * saved bill and the trace list are checked against saved bills 751 and 752.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.workflow.component.ApprovalRecord;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class IncomeApplyEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    /**
     * select acts on the contract list that selectcontract left as the latest child view.
     */
    private static Ui withContract() {
        Ui apply = Ui.openNew("pmct_incomeapply").set("project", 51L);
        apply.op("selectcontract");
        return apply.select(11L);
    }

    @Test
    void aNewApplicationIsDatedTodayByTheUserInTheCurrentPeriod() {
        Ui apply = Ui.openNew("pmct_incomeapply");
        // A new bill gets a business date, person 1 and period 1299, and its split container is
        // collapsed on the right.
        assertNotNull(apply.value("bizdate"));
        assertEquals(1L, id(apply.value("person")));
        assertEquals(1299L, id(apply.value("period")));
        assertTrue(((SplitContainer) apply.view().getControl("splitcontainerap")).isCollapsed(SplitDirection.right));
    }

    @Test
    void pickedContractsBecomeRowsWithTheirTotalsUnreceivedAmountAndFundPlan() {
        Ui apply = Ui.openNew("pmct_incomeapply").set("project", 51L);
        apply.op("selectcontract");
        // For project 51 the contract list offers only contract 11.
        assertEquals(List.of(11L), Ui.of(lastChild(apply)).rowPks());
        apply.select(11L);
        // The unreceived 791 is the settled 1130 minus the received 339. The fund plan gives 700,
        // and the customer's bank account fills the row.
        assertAmount("1130", apply.value("totalsettleoftaxamount", 0));
        assertAmount("339", apply.value("totalrealoftaxamount", 0));
        assertAmount("791", apply.value("applyoftaxamount", 0));
        assertAmount("700", apply.value("amount", 0));
        assertEquals("8888-01", apply.value("bankaccount", 0));
    }

    @Test
    void autoFetchTakesAPlanLineOfContractsOfTheProjectAndAmountsGiveTaxAndRate() {
        Ui fetched = withContract();
        // With the seeded data, autofetch leaves one row of pay type "1".
        fetched.op("autofetch");
        assertEquals(1, fetched.model().getEntryRowCount("entryentity"));
        assertEquals("1", fetched.value("paytype", 0));
        // 2260 including tax splits into 2000 net and 260 tax, a 13 percent rate, and the header
        // sum follows. The end receipt rate cell on row 0 gets a fore colour, keyed as field#row.
        Ui apply = withContract().set("applyoftaxamount", 0, 2260);
        assertAmount("2000", apply.value("applyamount", 0));
        assertAmount("260", apply.value("applytaxamount", 0));
        assertAmount("2260", apply.value("sumamount"));
        assertEquals("#DC143C", ((EntryGrid) apply.view().getControl("entryentity")).getCellForeColors().get("endreceiptrate#0"));
    }

    @Test
    void autoFetchGivesEachRowItsOwnAccountName() {
        // Contract 11 is reseeded with two plan lines, of pay types "1" and "2". autofetch then
        // gives two rows, and both carry the same account name.
        Store.seed("{\"pmct_incontract\": [{\"id\": 11, \"billno\": \"IN-1\", \"billname\": \"Design\", \"billstatus\": \"C\", \"org\": 3,"
                + " \"paydirection\": \"in\", \"contractstatus\": 4, \"project\": 51, \"currency\": 1, \"parta\": 81, \"taxrate\": 91,"
                + " \"lsttaxrate\": 91, \"signdate\": \"2026-06-01\", \"totaloftaxamount\": 2260, \"incontpayplanentry\": ["
                + "{\"id\": 1101, \"paytype\": \"1\", \"payamount\": 678}, {\"id\": 1102, \"paytype\": \"2\", \"payamount\": 500}]}]}");
        Ui fetched = withContract();
        fetched.op("autofetch");
        assertEquals(2, fetched.model().getEntryRowCount("entryentity"));
        assertEquals("ACME", fetched.value("accountname", 0));
        assertEquals("ACME", fetched.value("accountname", 1));
    }

    @Test
    void aClosedProjectIsRefusedAndChangingTheProjectClearsTheRows() {
        // Project 53 is refused with _15, and the project stays 51 with its row kept. Moving to
        // project 52 clears the rows without asking.
        Ui apply = withContract().set("project", 53L);
        assertEquals(List.of("IncomeApplyEditPlugin_15"), keys(apply));
        assertEquals(51L, id(apply.value("project")));
        assertEquals(1, apply.model().getEntryRowCount("entryentity"));
        apply.set("project", 52L);
        assertEquals(0, apply.model().getEntryRowCount("entryentity"));
    }

    @Test
    void pickedInvoicesAreClaimedAndReleasedWhenRemoved() {
        // Bill 752 with entry row 0 selected lists invoices 531 and 532. Picking 532 marks it
        // claimed and ties it to contract 11 in the store.
        Ui apply = Ui.open("pmct_incomeapply", 752L).row("entryentity", 0);
        apply.op("newsubentry");
        assertEquals(List.of(531L, 532L), Ui.of(lastChild(apply)).rowPks());
        apply.select(532L);
        assertTrue(Store.find("pmct_outinvoice", 532L).getBoolean("isclaimed"));
        assertEquals(11L, id(Store.find("pmct_outinvoice", 532L).get("contract")));
        // The bill is reopened from the store with invoice row 0 selected, and deletesubentry
        // releases the claim on 532.
        Ui reopened = Ui.open("pmct_incomeapply", 752L).row("entryentity", 0).row("subentryentity", 0);
        reopened.op("deletesubentry");
        assertFalse(Store.find("pmct_outinvoice", 532L).getBoolean("isclaimed"));
    }

    @Test
    void theBankButtonListsTheCustomersAccountsAndSavingNamesChangedContracts() {
        Ui apply = Ui.open("pmct_incomeapply", 751L).row("entryentity", 0);
        // With the account blanked, clicking the field lists only account 721, and picking it
        // fills the account back in.
        apply.set("bankaccount", 0, "").click("bankaccount");
        assertEquals(List.of(721L), Ui.of(lastChild(apply)).rowPks());
        apply.select(721L);
        assertEquals("8888-01", apply.value("bankaccount", 0));
        Ui saved = Ui.open("pmct_incomeapply", 752L);
        // Saving bill 752 shows _25 as its only message key.
        saved.op("save");
        assertEquals(List.of("IncomeApplyEditPlugin_25"), keys(saved));
    }

    @Test
    void copyShowsANewBillWithTheRowsAndWithoutApprovalRecordsThatSavesBesideTheSource() {
        // Approval records are seeded for bill 751, and with them the split container opens
        // expanded.
        Store.seed("{\"_workflow\": [{\"businessKey\": \"751\", \"records\": [{\"activity\": \"Review\", \"message\": \"Agreed\"}]}]}");
        Ui apply = Ui.open("pmct_incomeapply", 751L);
        SplitContainer panel = apply.view().getControl("splitcontainerap");
        assertFalse(panel.isCollapsed(SplitDirection.right));
        // The copy gets primary key 0 and status A. It keeps the row amount of 226 but has no
        // approval records, and its panel collapses.
        assertTrue(apply.op("copy").isSuccess());
        assertEquals(0L, apply.model().getDataEntity().getPkValue());
        assertEquals("A", apply.value("billstatus"));
        assertAmount("226", apply.value("applyoftaxamount", 0));
        assertEquals(List.of(), ((ApprovalRecord) apply.view().getControl("approvalrecordap")).getArData());
        assertTrue(panel.isCollapsed(SplitDirection.right));
        // Saving the copy gives it a new key. The stored copy keeps 226, and source bill 751 stays
        // in status C.
        apply.op("save");
        Object copy = apply.model().getDataEntity().getPkValue();
        assertNotEquals(751L, copy);
        assertAmount("226", Store.find("pmct_incomeapply", copy).getDynamicObjectCollection("entryentity").get(0).get("applyoftaxamount"));
        assertEquals("C", Store.find("pmct_incomeapply", 751L).getString("billstatus"));
    }

    @Test
    void traceOpensTheCollectionItemsAndSplitRowsTakeIncomeBudgetItems() {
        Ui apply = Ui.open("pmct_incomeapply", 751L);
        // trackup lists collection item 301. A new split row offers only income budget item 21.
        apply.op("trackup");
        assertEquals(List.of(301L), Ui.of(lastChild(apply)).rowPks());
        apply.row("entryentity", 0).op("newsplitentry");
        assertEquals(List.of(21L), apply.f7("budgetitem", 0).rowPks());
    }
}
