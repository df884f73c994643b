/*
 * Tests run the monthly fund plan bill, pmct_monthlyfundplan, end to end. They cover picking
 * contracts into plan rows, filling those rows from the planning dialog, the period check and
 * confirmations on save, clearing rows when the period changes, and rate conversion of
 * non-contract rows. The fundplans fixture is loaded before each test, and it supplies the
 * periods, contracts and rate table used in the asserts.
 */
package kd.pmgt.pmct.formplugin.manage;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class MonthlyFundPlanEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("fundplans");
    }

    private static Ui plan() {
        // Currency 1 is set on the header. The new-bill test skips this helper so that it sees
        // only the defaults.
        return Ui.openNew("pmct_monthlyfundplan").set("currency", 1L);
    }

    private static Ui withOutContract() {
        Ui plan = plan();
        // Picks pay-side contract 13, so the bill starts with one outgoing plan row.
        plan.op("outselectcontract");
        plan.select(13L);
        return plan;
    }

    @Test
    void aNewPlanIsForTheCurrentPeriodAndUnchanged() {
        Ui plan = Ui.openNew("pmct_monthlyfundplan");
        // The current period from the fixture is 72. Filling in defaults does not count as a
        // change, so the new bill is not marked dirty.
        assertEquals(72L, id(plan.value("period")));
        assertFalse(plan.model().isDataChanged());
    }

    @Test
    void pickedContractsBecomeRowsWhosePlanAmountsMakeTheTotals() {
        Ui plan = withOutContract();
        assertEquals(13L, id(plan.value("outcontract", 0)));
        assertAmount("900", plan.value("outcontractamt", 0));
        // A planned outgoing 300 makes the period outcome 300. With no income rows, the fund cost
        // is 0 − 300 = −300.
        plan.set("outperiodplanamtstd", 0, 300);
        assertAmount("300", plan.value("periodplanoutcome"));
        assertAmount("-300", plan.value("periodfundcost"));
        // Clicking the row loads that contract's pay items, and the first is Progress.
        plan.row("outcontractplanentity", 0);
        assertEquals("Progress", plan.value("payitem", 0));
        plan.op("outcontractdeleteentry");
        assertAmount("0", plan.value("periodplanoutcome"));
    }

    @Test
    void thePlanningDialogsRowsReplaceThePlanRows() {
        Ui plan = plan();
        plan.op("inselectcontract");
        plan.select(11L);
        // infundplaning opens the planning dialog as a child of the bill. When the dialog is
        // confirmed, its rows replace the bill's plan rows, and the period income is recomputed
        // from them.
        plan.op("infundplaning");
        Ui planning = plan.child();
        planning.set("inperiodplanamtstd", 0, 150);
        planning.op("confirm");
        assertAmount("150", plan.value("inperiodplanamtstd", 0));
        assertAmount("150", plan.value("periodplanincome"));
    }

    @Test
    void aPlanNeedsAPeriodAndConfirmsReplacingThePeriodsPlan() {
        Ui withoutPeriod = plan().set("period", null);
        // With no period, save fails with _11.
        assertFalse(withoutPeriod.op("save").isSuccess());
        assertEquals(List.of("MonthlyFundPlanEditPlugin_11"), keys(withoutPeriod));

        Ui plan = plan();
        // With a period set, save stops and asks _12 first. Saving goes ahead only after yes, and
        // the stored bill then holds period 72.
        assertFalse(plan.op("save").isSuccess());
        assertEquals("MonthlyFundPlanEditPlugin_12", plan.confirm().key());
        plan.yes();
        Object saved = plan.model().getDataEntity().getPkValue();
        assertEquals(72L, id(Store.find("pmct_monthlyfundplan", saved).get("period")));
        plan.op("unsubmit");
        assertFalse(plan.op("submit").isSuccess());
    }

    @Test
    void changingThePeriodOfAPlannedBillClearsItOnYes() {
        // Changing the period of a bill that already has planned amounts asks _13. Answering yes
        // removes every outgoing row and sets the outcome total back to 0.
        Ui plan = withOutContract().set("outperiodplanamtstd", 0, 300).set("period", 71L);
        assertEquals("MonthlyFundPlanEditPlugin_13", plan.confirm().key());
        plan.yes();
        assertEquals(0, plan.model().getEntryRowCount("outcontractplanentity"));
        assertAmount("0", plan.value("periodplanoutcome"));
    }

    @Test
    void nonContractRowsConvertAtTheirRateTable() {
        Ui plan = plan();
        // A new non-contract income row takes rate table 81 by default.
        plan.op("innonnewentry");
        assertEquals(81L, id(plan.value("noninexratetable", 0)));
        // Currency 2 at 100 converts to 712.34 in the base currency, which is an effective rate of
        // 7.1234. That amount is also the period income.
        plan.set("innoncurrency", 0, 2L).set("noninperiodplanamt", 0, 100);
        assertAmount("712.34", plan.value("noninperiodplanamtstd", 0));
        assertAmount("712.34", plan.value("periodplanincome"));
        // Clearing the rate table is refused with _10, and table 81 is put back.
        plan.set("noninexratetable", 0, null);
        assertEquals(81L, id(plan.value("noninexratetable", 0)));
        assertEquals(List.of("MonthlyFundPlanEditPlugin_10"), keys(plan));
    }
}
