/*
 * Tests cover the income register bill, pmct_incomeregister. They check the defaults of a new
 * bill, fetching rows from audited applications, picking contracts, splitting receipts into net
 * and tax, share rows and budget items, project-change confirmations, and the save and confirm
 * paths of a pushed bill compared with a plain one. The payments fixture is loaded before each
 * test.
 */
package kd.pmgt.pmct.formplugin.register;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class IncomeRegisterEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    private static Ui picked() {
        // The project is set before picking because autofetch refuses to run without one, and the
        // contract rows carry it.
        Ui register = Ui.openNew("pmct_incomeregister").set("project", 51L);
        register.op("selectcontract");
        return register.select(11L);
    }

    @Test
    void aNewRegisterIsDatedTodayInTheCurrentPeriodWithTheApprovalPanelClosed() {
        Ui register = Ui.openNew("pmct_incomeregister");
        assertNotNull(register.value("bizdate"));
        // A new register is dated and takes 1299 as its current period, with the right-hand
        // approval panel collapsed.
        assertEquals(1299L, id(register.value("period")));
        assertTrue(((SplitContainer) register.view().getControl("splitcontainerap")).isCollapsed(SplitDirection.right));
    }

    @Test
    void autoFetchNeedsAProjectAndTakesTheContractsOfThePeriodsAuditedApplications() {
        Ui register = Ui.openNew("pmct_incomeregister");
        // Without a project, autofetch fails with _14.
        assertFalse(register.op("autofetch").isSuccess());
        assertEquals(List.of("IncomeRegisterEditPlugin_14"), keys(register));
        register.set("project", 51L).op("autofetch");
        assertEquals(11L, id(register.value("entrycontract", 0)));
        // Contract 11 has 1130 settled and 339 received, so the starting receipt rate is 339 /
        // 1130 = 30%. The receipt is prefilled with the 226 applied for.
        assertAmount("1130", register.value("totalsettleoftaxamount", 0));
        assertAmount("339", register.value("totalrealoftaxamount", 0));
        assertAmount("226", register.value("preapplyoftaxamtsum", 0));
        assertAmount("30", register.value("startreceiptrate", 0));
        assertEquals(21L, id(register.value("budgetitem", 0)));
        assertAmount("226", register.value("receiptoftaxamount", 0));
    }

    @Test
    void pickedContractsAddRowsAndReceiptsKeepTheirSplitAndEndRate() {
        Ui register = picked();
        assertEquals(91L, id(register.value("taxrate", 0)));
        // A receipt of 1130 including tax splits into 1000 net and 130 tax, which gives the same
        // 13% as 1130 / 1.13.
        register.set("receiptoftaxamount", 0, 1130);
        assertAmount("1000", register.value("receiptamount", 0));
        assertAmount("130", register.value("receipttaxamount", 0));
        // The end rate is (339 already received + 1130) / 1130 = 130%. That is above 100, and the
        // grid paints the cell in #DC143C.
        assertAmount("130", register.value("endreceiptrate", 0));
        assertEquals("#DC143C", ((EntryGrid) register.view().getControl("entryentity")).getCellForeColors().get("endreceiptrate#0"));
    }

    @Test
    void shareRowsNeedOneRowAndTakeTheirBudgetAmounts() {
        Ui register = picked();
        // Row total: 100 received plus 50 shared gives 150.
        register.set("receiptamt", 0, 100).set("receiptshareamount", 0, 50);
        assertAmount("150", register.value("tatolreceiptamount", 0));
        EntryGrid grid = register.view().getControl("entryentity");
        // The grid selection is emptied, with no focus row. Adding a share row then fails with
        // _16, because it needs a selected contract row.
        grid.selectRows(new int[0], -1);
        assertFalse(register.op("sharenewentry").isSuccess());
        assertEquals(List.of("IncomeRegisterEditPlugin_16"), keys(register));
        // On the row 0 share row, the budget item picker offers only item 21.
        assertEquals(List.of(21L), register.row("entryentity", 0).f7("budgetitem", 0).rowPks());
    }

    @Test
    void clearingAShareRowsBudgetItemStopsAtTheEmptyItem() {
        Ui register = picked().row("entryentity", 0);
        assertEquals(21L, id(register.value("budgetitem", 0)));
        // Clearing the share row's budget item leaves it empty.
        register.set("budgetitem", 0, null);
        assertEquals(null, register.value("budgetitem", 0));
    }

    @Test
    void changingTheRowProjectAsksAndNoPutsItBackWhileTheHeaderProjectClearsRows() {
        // Changing a row's project to 52 asks _13. Answering no restores 51.
        Ui register = picked().set("contpro", 0, 52L);
        assertEquals("IncomeRegisterEditPlugin_13", register.confirm().key());
        register.no();
        assertEquals(51L, id(register.value("contpro", 0)));
        // A change to the header project removes every contract row.
        register.set("project", 52L);
        assertEquals(0, register.model().getEntryRowCount("entryentity"));
    }

    @Test
    void aPushedRegisterIsAuditedOnSaveAndAConfirmedReceiptIsSavedAgain() {
        // Bill 442 was pushed. Saving it shows _18 and stores it as audited (C).
        Ui pushed = Ui.open("pmct_incomeregister", 442L);
        pushed.op("save");
        assertEquals(List.of("IncomeRegisterEditPlugin_18"), keys(pushed));
        assertEquals("C", Store.find("pmct_incomeregister", 442L).getString("billstatus"));
        Ui plain = Ui.open("pmct_incomeregister", 443L);
        plain.op("save");
        // Bill 443 is a plain bill. Saving it shows _12, and recconfirm leaves it at status A.
        assertEquals(List.of("IncomeRegisterEditPlugin_12"), keys(plain));
        plain.op("recconfirm");
        assertEquals("A", plain.value("billstatus"));
        // On the pushed bill, recconfirm is followed by save and then audit, in that order.
        pushed.op("recconfirm");
        List<String> operations = pushed.view().getOperations().stream().map(op -> op.getOperateKey()).toList();
        assertEquals(List.of("recconfirm", "save", "audit"), operations.subList(operations.size() - 3, operations.size()));
        // The contract link on row 0 opens the income contract bill.
        pushed.detail("entrycontract", 0);
        assertEquals("pmct_incontract", lastChild(pushed).getEntityId());
    }
}
