/*
 * Drives the outgoing contract performance bill form through Ui, with the "contracts" seed
 * reloaded before every test. The tests check that picking a contract fills the project and
 * narrows the pay-item and budget-item pick lists to that contract. They check how entry rows
 * react to the settlement flag and to the amount. They check which notices a submit raises for
 * rows that are still incomplete. A new bill has no contract, so its pay-item list does not open
 * and a row cannot be inserted; most steps therefore start from stored bill 82.
 */
package kd.pmgt.pmct.formplugin.contpref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class OutContractPerformBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contracts");
    }

    @Test
    void contractSetsTheProject() {
        Ui bill = Ui.openNew("pmct_outperformrecords");
        assertTrue(bill.value("bizdate") != null);
        // Contract 16 brings project 51. Setting a different project (52) afterwards clears the
        // contract, so the two fields cannot point at unrelated records.
        bill.f7("contract").select(16L);
        assertEquals(51L, ((DynamicObject) bill.value("project")).getPkValue());
        assertEquals("bd_project", bill.detail("project", 0).child().view().getEntityId());
        bill.set("project", 52L);
        assertNull(bill.value("contract"));
    }

    @Test
    void rowWithoutSettlementLocksThePayItemAndClearsBothItems() {
        // The budget item is filled before the settlement flag is turned off, so the clearing is
        // shown on a row that held a value. Turning off isneedsettle empties both the pay item and
        // the budget item on row 0 and disables the pay item.
        Ui bill = Ui.open("pmct_outperformrecords", 82L).set("budgetitem", 0, 22L).set("isneedsettle", 0, false);
        assertNull(bill.value("contpayitem", 0));
        assertNull(bill.value("budgetitem", 0));
        assertFalse(bill.view().isEnabled("contpayitem", 0));
    }

    @Test
    void amountTakesTheContractBudgetItem() {
        // Row 1 gets amount 0 and row 0 gets 50. Only row 0, with a nonzero amount, takes the
        // contract's budget item 22; row 1 stays empty.
        Ui bill = Ui.open("pmct_outperformrecords", 82L).set("amount", 1, 0).set("amount", 0, 50);
        assertEquals(22L, ((DynamicObject) bill.value("budgetitem", 0)).getPkValue());
        assertNull(bill.value("budgetitem", 1));
    }

    @Test
    void pickListsFollowTheContract() {
        Ui bill = Ui.openNew("pmct_outperformrecords");
        // With no contract picked, the pay-item pick list is not shown and notice _5 is raised
        // instead.
        assertNull(bill.f7("contpayitem"));
        assertEquals("OutContractPerformBillPlugin_5", bill.notices().get(0).key());
        assertEquals(List.of(13L, 16L, 17L), bill.f7("contract").rowPks());

        // After contract 13 is picked, the pay-item and budget-item lists show only that
        // contract's rows (71 and 72, and 22).
        bill.f7("contract").select(13L);
        assertEquals(List.of(71L, 72L), bill.f7("contpayitem").rowPks());
        assertEquals(List.of(22L), bill.f7("budgetitem").rowPks());
        assertEquals("pmct_outcontract", bill.detail("contract", 0).child().view().getEntityId());
    }

    @Test
    void rowsInsertedAndDeletedByTheUserAreCheckedOnSubmit() {
        // Row 1 is focused first, so the inserted row lands at index 1 and the stored rows 821 and
        // 822 move to indexes 0 and 2.
        Ui bill = Ui.open("pmct_outperformrecords", 82L).row("entryentity", 1);
        assertTrue(bill.op("insertentry").isSuccess());
        List<Object> ids = bill.model().getEntryEntity("entryentity").stream().map(DynamicObject::getPkValue).toList();
        assertEquals(List.of(821L, 822L), List.of(ids.get(0), ids.get(2)));
        assertTrue(bill.row("entryentity", 2).op("deleteentry").isSuccess());
        assertEquals(2, bill.model().getEntryRowCount("entryentity"));

        // After the insert and delete, submit still fails and raises only _7. Giving row 0 an
        // amount of 50 is then enough for the submit to pass.
        assertFalse(bill.op("submit").isSuccess());
        assertEquals(List.of("OutContractPerformBillPlugin_7"), bill.notices().stream().map(notice -> notice.key()).toList());
        assertTrue(bill.set("amount", 0, 50).op("submit").isSuccess());
    }

    @Test
    void submitNamesRowsWithoutPayItemOrBudgetItemUnderCostControl() {
        Ui bill = Ui.open("pmct_outperformrecords", 82L);
        // Unchanged bill 82 fails with _6 and _7. The follow-up clears both: row 1 stops needing
        // settlement and row 0 gains budget item 22.
        assertFalse(bill.op("submit").isSuccess());
        assertEquals(List.of("OutContractPerformBillPlugin_6", "OutContractPerformBillPlugin_7"),
                bill.notices().stream().map(notice -> notice.key()).toList());

        // On a new bill with no contract, insertentry is refused.
        assertFalse(Ui.openNew("pmct_outperformrecords").op("insertentry").isSuccess());
        assertTrue(bill.set("isneedsettle", 1, false).set("budgetitem", 0, 22L).op("submit").isSuccess());
    }
}
