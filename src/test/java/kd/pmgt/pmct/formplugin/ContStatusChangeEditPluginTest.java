/*
 * Tests of the contract status change bill form: its defaults from the caller, its closing budget
 * panel, its checks on picked contracts, and unaudit. Every test starts from
 * ContStatusChangeTestData.seed(), which resets Store. New bills are opened for contract 11 with
 * old status 4. Field changes go through Ui.set, which fires the form's change handling, so
 * visibility, entry rows and notices are read straight after each set.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.Ui;

class ContStatusChangeEditPluginTest {

    @BeforeEach
    void seed() {
        ContStatusChangeTestData.seed();
    }

    private static Ui newBill() {
        return Ui.openNew("pmct_statuschange", Map.of("contractId", 11L, "contstatusId", 4L));
    }

    /**
     * Casts the pk to Long, so a null field value throws instead of comparing.
     */
    private static long id(Object basedata) {
        return (Long) ((DynamicObject) basedata).getPkValue();
    }

    @Test
    void newBillTakesTheContractFromTheCaller() {
        Ui bill = newBill();
        assertEquals(11L, id(bill.value("contract")));
        // Currency 1 is not passed in, so it comes from contract 11's own currency.
        assertEquals(1L, id(bill.value("currency")));
        assertEquals(4L, id(bill.value("oldstatus")));
        // The contract cell is disabled because the caller fixed the contract.
        assertFalse(bill.view().isEnabled("contract", 0));
        assertFalse(bill.view().isVisible("finlflexpanelap"));
    }

    @Test
    void closingShowsTheContractBudgetAndAnotherStatusClearsIt() {
        // New status 5 is the closing case, which shows the budget panel. Any other status hides
        // it.
        Ui bill = newBill().set("newstatus", 5L);
        assertTrue(bill.view().isVisible("finlflexpanelap"));
        assertEquals(1, bill.model().getEntryRowCount("entryentity"));
        // The single row comes from contract budget 31 of contract 11. It takes budget item 21,
        // settled amount 400 from settleauditamtex and occupied amount 900 from occupyamtex.
        assertEquals(21L, id(bill.value("budgetitem", 0)));
        assertEquals(0, new BigDecimal("400").compareTo((BigDecimal) bill.value("itemsettaomunt", 0)));
        assertEquals(0, new BigDecimal("900").compareTo((BigDecimal) bill.value("itemappamount", 0)));

        // Values typed for closing are set first. Switching to status 3 must then wipe the rows,
        // the amount and the description.
        bill.set("appamount", 50).set("description", "closing").set("newstatus", 3L);
        assertFalse(bill.view().isVisible("finlflexpanelap"));
        assertEquals(0, bill.model().getEntryRowCount("entryentity"));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.value("appamount")));
        assertEquals("", bill.value("description"));
    }

    @Test
    void contractWithAPendingChangeBillIsRefused() {
        // Contract 14 already has unaudited change bill 43, so the pick is refused with _1 and the
        // field reverts to 11.
        Ui bill = newBill().set("contract", 14L);
        assertEquals("ContStatusChangeEditPlugin_1", bill.notices().get(0).key());
        assertEquals(11L, id(bill.value("contract")));

        bill.set("contract", 12L);
        assertEquals(12L, id(bill.value("contract")));
        // Contract 12 has only audited change bills, so it is accepted without adding a second
        // notice.
        assertEquals(1, bill.notices().size());
    }

    @Test
    void pickListsLeaveOutTheOldStatusAndContractsThatCannotChange() {
        Ui bill = newBill();
        // The old status 4 is missing from the choices. Contracts 13 (not audited) and 14 (with
        // bill 43 pending) are also left out.
        assertEquals(List.of(1L, 2L, 3L, 5L), bill.f7("newstatus").rowPks());
        assertEquals(List.of(11L, 12L), bill.f7("contract").rowPks());
    }

    @Test
    void onlyTheNewestChangeBillIsUnaudited() {
        Ui older = Ui.open("pmct_statuschange", 41L);
        // Bill 41 was created before 42 for the same contract 12, so unauditing it is refused with
        // _2.
        assertFalse(older.op("unaudit").isSuccess());
        assertEquals("ContStatusChangeEditPlugin_2", older.notices().get(0).key());

        assertTrue(Ui.open("pmct_statuschange", 42L).op("unaudit").isSuccess());
        // Unaudit moves the newest bill back to billstatus B.
        assertEquals("B", Store.find("pmct_statuschange", 42L).getString("billstatus"));
    }

    @Test
    void reopenedClosingBillShowsThePanelButNoGridWithoutBudget() {
        Ui closing = Ui.open("pmct_statuschange", 41L);
        assertTrue(closing.view().isVisible("finlflexpanelap"));
        // Bill 41 closes contract 12, which has no contract budget record, so the panel shows
        // without its grid.
        assertFalse(closing.view().isVisible("entryentity"));
        assertFalse(Ui.open("pmct_statuschange", 42L).view().isVisible("finlflexpanelap"));
    }
}
