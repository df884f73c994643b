/*
 * Tests the incoming perform record form. It covers the bizdate default and how choosing a
 * contract or project resets the bill and its rows. It also covers per-row settlement locking, tax
 * and currency amounts with their totals, pick lists and detail links that follow the contract,
 * and the submit check for settled rows. Bill 81 from the contracts seed has at least two rows,
 * and its second row settles without a pay item.
 */
package kd.pmgt.pmct.formplugin.contpref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class InContractPerformBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contracts");
    }

    /**
     * Compares by numeric value so that scale differences such as 213 and 213.00 still match, and
     * names both values when the check fails.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    @Test
    void newBillIsDatedToday() {
        // Only presence is checked because the day changes from run to run.
        assertNotNull(Ui.openNew("pmct_inperformrecords").value("bizdate"));
    }

    @Test
    void contractSetsTheProjectClearsTheRowsAndShowsBudgetItemsOnlyWithAProject() {
        Ui bill = Ui.open("pmct_inperformrecords", 81L);
        assertTrue(bill.view().isVisible("budgetitem"));
        // Contract 12 clears the rows and the project, and without a project the budget item
        // column hides. Contract 11 brings back project 51 and the column.
        bill.set("contract", 12L);
        assertEquals(0, bill.model().getEntryRowCount("entryentity"));
        assertNull(bill.value("project"));
        assertFalse(bill.view().isVisible("budgetitem"));

        bill.set("contract", 11L);
        assertEquals(51L, ((DynamicObject) bill.value("project")).getPkValue());
        assertTrue(bill.view().isVisible("budgetitem"));
    }

    @Test
    void rowWithoutSettlementLocksAndClearsItsItems() {
        Ui bill = Ui.open("pmct_inperformrecords", 81L).set("contpayitem", 1, 71L).set("budgetitem", 1, 21L);
        // Turning settlement off on row 1 clears and locks its pay item and budget item, and
        // turning it back on unlocks them.
        bill.set("isneedsettle", 1, false);
        assertNull(bill.value("contpayitem", 1));
        assertNull(bill.value("budgetitem", 1));
        assertFalse(bill.view().isEnabled("contpayitem", 1));
        assertFalse(bill.view().isEnabled("budgetitem", 1));

        bill.set("isneedsettle", 1, true);
        assertTrue(bill.view().isEnabled("contpayitem", 1));
        assertTrue(bill.view().isEnabled("budgetitem", 1));
    }

    @Test
    void amountsStayBalancedInBothCurrenciesAndTotalled() {
        // With tax 13, an amount of 226 leaves 213 net. The standard-currency values are seven
        // times these, 1582 and 91.
        Ui bill = Ui.open("pmct_inperformrecords", 81L).set("tax", 0, 13).set("amount", 0, 226);
        assertAmount("213", bill.value("notaxamount", 0));
        assertAmount("13", bill.value("tax", 0));
        assertAmount("1582", bill.value("stdamount", 0));
        assertAmount("91", bill.value("stdtax", 0));

        // A net 100 on row 1 adds 100 to each total: 226 + 100 = 326 and 213 + 100 = 313. In
        // standard currency it adds 700, giving 1582 + 700 = 2282.
        bill.set("notaxamount", 1, 100);
        assertAmount("326", bill.value("totalamount"));
        assertAmount("313", bill.value("totalnotaxamount"));
        assertAmount("2282", bill.value("totalstdamount"));
    }

    @Test
    void anotherProjectDropsTheContract() {
        // Choosing another project drops the contract and every row.
        Ui bill = Ui.open("pmct_inperformrecords", 81L).set("project", 52L);
        assertNull(bill.value("contract"));
        assertEquals(0, bill.model().getEntryRowCount("entryentity"));
    }

    @Test
    void pickListsFollowTheContract() {
        Ui bill = Ui.openNew("pmct_inperformrecords");
        // Without a contract the pay item picker does not open and _3 is raised. The contract
        // picker offers 11 and 12, and the budget item picker offers 21 to 23.
        assertNull(bill.f7("contpayitem"));
        assertEquals("InContractPerformBillPlugin_3", bill.notices().get(0).key());
        assertEquals(List.of(11L, 12L), bill.f7("contract").rowPks());
        assertEquals(List.of(21L, 22L, 23L), bill.f7("budgetitem").rowPks());

        // Once contract 11 is chosen, pay items narrow to 71 and 72 and budget items to 21.
        bill.f7("contract").select(11L);
        assertEquals(List.of(71L, 72L), bill.f7("contpayitem").rowPks());
        assertEquals(List.of(21L), bill.f7("budgetitem").rowPks());
    }

    @Test
    void detailsOpenTheProjectContractAndBudgetForms() {
        Ui bill = Ui.open("pmct_inperformrecords", 81L).set("budgetitem", 0, 21L);
        // Each detail link opens the form of its field's entity.
        assertEquals("bd_project", bill.detail("project", 0).child().view().getEntityId());
        assertEquals("pmct_incontract", bill.detail("contract", 0).child().view().getEntityId());
        assertEquals("pmas_projectbudget", bill.detail("budgetitem", 0).child().view().getEntityId());
    }

    @Test
    void rowsNeedAContract() {
        Ui bill = Ui.openNew("pmct_inperformrecords");
        // Rows cannot be added before a contract is set.
        assertFalse(bill.op("newentry").isSuccess());
        assertEquals("InContractPerformBillPlugin_3", bill.notices().get(0).key());
    }

    @Test
    void rowsAddedByTheUserAreTotalledAndCheckedOnSubmit() {
        Ui bill = Ui.openNew("pmct_inperformrecords").set("contract", 11L);
        // After two rows are added, the current row is the second one, index 1.
        assertTrue(bill.op("newentry").isSuccess());
        assertTrue(bill.op("newentry").isSuccess());
        assertEquals(2, bill.model().getEntryRowCount("entryentity"));
        assertEquals(1, bill.model().getEntryCurrentRowIndex("entryentity"));

        // The amounts add up to 113 + 20 = 133. Settling row 1 has no pay item, so submit fails
        // with _4 until 71 is set.
        bill.set("amount", 0, 113).set("isneedsettle", 1, true).set("amount", 1, 20);
        assertAmount("133", bill.value("totalamount"));
        assertFalse(bill.op("submit").isSuccess());
        assertEquals("InContractPerformBillPlugin_4", bill.notices().get(0).key());
        assertTrue(bill.set("contpayitem", 1, 71L).op("submit").isSuccess());
    }

    @Test
    void submitNamesTheFirstSettledRowWithoutPayItem() {
        Ui bill = Ui.open("pmct_inperformrecords", 81L);
        assertFalse(bill.op("submit").isSuccess());
        assertEquals("InContractPerformBillPlugin_4", bill.notices().get(0).key());
        // The message names row 2, the 1-based number of index 1. Setting pay item 72 there lets
        // submit pass.
        assertTrue(bill.notices().get(0).text().contains("2"));

        assertTrue(bill.set("contpayitem", 1, 72L).op("submit").isSuccess());
    }
}
