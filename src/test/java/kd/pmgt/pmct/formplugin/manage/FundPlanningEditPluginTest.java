/*
 * Tests drive the fund-planning dialog, pmct_fundplanning, through Ui and check the plan rows, the
 * running total and the pie chart it draws. Each test opens the form with a pay direction and a
 * JSON array of preselected contract rows, or with an empty array followed by the contract picker.
 * It then edits amounts, runs operations such as autoplanning, deleteentry or confirm, and reads
 * back field values, message keys and chart items. The fundplanning fixture is loaded before every
 * test, and the contract names, partners and amounts in the asserts come from it.
 */
package kd.pmgt.pmct.formplugin.manage;

import static java.util.stream.Collectors.joining;
import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.chartItems;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.chart.Chart;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class FundPlanningEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("fundplanning");
    }

    private static Ui open(String direction, String rows) {
        // The org and project go in as JSON objects that carry only an id, and the plan currency
        // goes in as the string "1". The selectedcontract value is a JSON array string of plan
        // rows, which the form turns into entry rows as it opens.
        Map<String, Object> params = new HashMap<>(Map.of("stdcurrency", "1", "paydirection", direction, "selectedcontract", rows,
                "org", new JSONObject(Map.of("id", 3L)), "project", new JSONObject(Map.of("id", 51L))));
        return Ui.openNew("pmct_fundplanning", params);
    }

    /** A planning form holding a row per picked contract. */
    private static Ui picked(String direction, Object... contracts) {
        // The form starts with no rows ("[]"). Running inselectcontract opens the contract picker,
        // and select then picks the given contract ids in that order.
        Ui form = open(direction, "[]");
        form.op("inselectcontract");
        return form.select(contracts);
    }

    private static Chart chart(Ui form) {
        return form.view().getControl("piechartap");
    }

    @Test
    void openingTakesTheRowsOrgAndProjectAndDrawsTheTotal() {
        // Rows of 100 and 300 add up to a total of 400. The chart lists items largest first, so
        // contract 12 (Survey, 300) comes before contract 11 (Design, 100). The in direction shows
        // the income-item radio and hides the pay-side entry.
        Ui form = open("in", "[{\"incontract\":11,\"incurrency\":1,\"inperiodplanamtstd\":100},{\"incontract\":12,\"incurrency\":1,\"inperiodplanamtstd\":300}]");
        assertEquals(1L, id(form.value("plancurrency")));
        assertEquals("incontract", form.value("dimension"));
        assertEquals(3L, id(form.value("org")));
        assertEquals(51L, id(form.value("project")));
        assertTrue(form.view().isVisible("incomeitemradio"));
        assertFalse(form.view().isVisible("outcontractplanentity"));
        assertAmount("400", form.value("periodplanamt"));
        assertEquals(List.of("Survey=300", "Design=100"), chartItems(form, "piechartap"));
        assertEquals("本期计划金额（本位币）", chart(form).getSeries().get(0).getName());
        assertEquals("¥400", chart(form).getTitleData().get("text"));
    }

    @Test
    void autoPlanningNeedsATargetAndSelectedRowsOfThePlanCurrency() {
        Ui form = picked("in", 11L, 12L, 17L);
        // Four attempts, one after another. With no target amount the message is _15. With a
        // target of 60 but no rows selected it is _1. With only row 2 (contract 17) selected it is
        // _16. The fourth attempt selects rows 0 and 1 under radiofield and succeeds.
        form.op("autoplanning");
        form.set("distributedamt", 60).op("autoplanning");
        form.cell("incontractplanentity", 2).op("autoplanning");
        form.set("radiofield", true).row("incontractplanentity", 0).cell("incontractplanentity", 1).op("autoplanning");
        assertEquals(List.of("FundPlanningEditPlugin_15", "FundPlanningEditPlugin_1", "FundPlanningEditPlugin_16"), keys(form));
        // Under the radiofield basis, 60 is split 40 to contract 11 and 20 to contract 12, filling
        // both the plan-currency and the standard-currency columns. Contract 17 (Export) stays at
        // 0 in the chart.
        assertAmount("40", form.value("inperiodplanamt", 0));
        assertAmount("20", form.value("inperiodplanamtstd", 1));
        assertAmount("60", form.value("periodplanamt"));
        assertEquals(List.of("Design=40", "Survey=20", "Export=0"), chartItems(form, "piechartap"));
    }

    @Test
    void pickedContractsAreAddedOnceWithTheirAmountsAndTheSelectionKept() {
        // The form opens with contract 11 already as a row, and that row's cell is selected.
        Ui form = open("in", "[{\"incontract\":11,\"incurrency\":1,\"inperiodplanamtstd\":100}]").cell("incontractplanentity", 0);
        form.op("inselectcontract");
        // The picker lists contracts 11, 12 and 17. Picking 12 and 11 afterwards adds only 12, so
        // the row count becomes 2 and contract 11 is not added twice.
        assertEquals(List.of(11L, 12L, 17L), Ui.of(lastChild(form)).rowPks());
        form.select(12L, 11L);
        assertEquals(2, form.model().getEntryRowCount("incontractplanentity"));
        // The new row takes its contract type, partner, currency and contract, invoice, settle and
        // real amounts from the stored contract 12.
        assertEquals(62L, id(form.value("incontracttype", 1)));
        assertEquals(82L, id(form.value("inpartner", 1)));
        assertEquals(1L, id(form.value("incurrency", 1)));
        assertAmount("700", form.value("incontractamt", 1));
        assertAmount("300", form.value("ininvoiceamt", 1));
        assertAmount("400", form.value("insettleamt", 1));
        assertAmount("100", form.value("inrealamt", 1));
        // Adding rows keeps the grid selection on row 0.
        assertArrayEquals(new int[]{0}, ((EntryGrid) form.view().getControl("incontractplanentity")).getSelectRows());
        assertEquals(List.of("Design=100", "Survey=0"), chartItems(form, "piechartap"));
    }

    @Test
    void aDimensionSomeRowLacksIsRefusedAndTheOldOneComesBack() {
        // Rows 0 (contract 11) and 2 (contract 17) get 50 and 30. Both contracts have the Build
        // type, so grouping by contract type gives Build=80, and Study (contract 12) shows 0.
        Ui form = picked("in", 11L, 12L, 17L).set("inperiodplanamtstd", 0, 50).set("inperiodplanamtstd", 2, 30);
        form.set("dimension", "incontracttype");
        assertEquals(List.of("Build=80", "Study=0"), chartItems(form, "piechartap"));
        // Some row has no partner, so switching to the partner dimension is refused with _5. The
        // dimension goes back to incontracttype and the chart stays as it was.
        form.set("dimension", "inpartner");
        assertEquals(List.of("FundPlanningEditPlugin_5"), keys(form));
        assertEquals("incontracttype", form.value("dimension"));
        assertEquals(List.of("Build=80", "Study=0"), chartItems(form, "piechartap"));
    }

    @Test
    void editingOrDeletingPlanRowsRecomputesTheTotalAndTheChart() {
        // 2500000 + 100 makes a total of 2500100.
        Ui form = picked("in", 11L, 12L).set("inperiodplanamtstd", 0, 2500000).set("inperiodplanamtstd", 1, 100);
        assertAmount("2500100", form.value("periodplanamt"));
        // The chart title shows this total in units of 10,000 (万): 2500100 / 10000 = 250.01.
        assertEquals("¥250.01万", chart(form).getTitleData().get("text"));
        // Deleting row 0 (contract 11) leaves only 100 in the total and one chart item.
        form.row("incontractplanentity", 0).op("deleteentry");
        assertAmount("100", form.value("periodplanamt"));
        assertEquals(List.of("Survey=100"), chartItems(form, "piechartap"));
    }

    @Test
    void clickingAContractRowShowsItsIncomeItemsByDate() {
        // Clicking the contract 11 row fills the income-item entry with that contract's items in
        // date order, Advance then Final, the first with 300 planned and 200 received.
        Ui form = picked("in", 11L, 12L).row("incontractplanentity", 0);
        assertEquals(List.of("Advance", "Final"), form.model().getEntryEntity("subincomeitementity").stream()
                .map(item -> item.getString("incomeitem")).toList());
        assertAmount("300", form.value("incomeamt", 0));
        assertAmount("200", form.value("incomerealamt", 0));
        // Contract 12 has no income items, so clicking it leaves the sub-entry empty and none of
        // contract 11's items remain.
        form.row("incontractplanentity", 1);
        assertEquals(0, form.model().getEntryRowCount("subincomeitementity"));
    }

    @Test
    void confirmingReturnsThePlanRowsAndCloses() {
        Ui form = picked("in", 11L).set("inperiodplanamtstd", 0, 70);
        // Confirm returns the plan rows to the caller as a JSON array string and closes the
        // dialog.
        form.op("confirm");
        JSONObject row = JSON.parseArray((String) form.view().getReturnData()).getJSONObject(0);
        assertEquals(11L, row.getLongValue("incontract"));
        assertAmount("70", row.getBigDecimal("inperiodplanamtstd"));
        assertTrue(form.view().isClosed());
    }

    @Test
    void thePaySideHasItsOwnLayoutTipAndPayItems() {
        // The out direction shows radiofield2, hides the income entry and changes the radiofield
        // caption. Clicking the contract 13 row fills the paid amount and the pay item.
        Ui form = picked("out", 13L).row("outcontractplanentity", 0);
        assertTrue(form.view().isVisible("radiofield2"));
        assertFalse(form.view().isVisible("incontractplanentity"));
        assertEquals("按收票未付", ((FieldEdit) form.view().getControl("radiofield")).getCaption().getLocaleValue());
        assertEquals(85L, id(form.value("outpartner", 0)));
        assertAmount("100", form.value("paidamt", 0));
        assertEquals("Progress", form.value("payitem", 0));
        // On the pay side, autoplanning with no target reports _0 instead of the income side's
        // _15.
        form.op("autoplanning");
        assertEquals(List.of("FundPlanningEditPlugin_0"), keys(form));
    }

    @Test
    void theBasisFollowsTheRadioFieldsAndTheLastRowTakesTheRoundingRemainder() {
        // Rows 0 and 1 are both selected. Under the default basis, 70 splits 40 to contract 11 and
        // 30 to contract 12.
        Ui form = picked("in", 11L, 12L).row("incontractplanentity", 0).cell("incontractplanentity", 1).set("distributedamt", 70);
        form.op("autoplanning");
        assertAmount("40", form.value("inperiodplanamt", 0));
        assertAmount("30", form.value("inperiodplanamt", 1));
        // Under radiofield1 each row's share of 100.01 is 50.005. Row 0 is rounded half up to
        // 50.01, and the last row gets the remainder, 100.01 − 50.01 = 50.00.
        form.set("radiofield1", true).set("distributedamt", 100.01).op("autoplanning");
        assertAmount("50.01", form.value("inperiodplanamtstd", 0));
        assertAmount("50.00", form.value("inperiodplanamtstd", 1));
    }

    @Test
    void beyondNineValuesTheSmallestAreFoldedIntoOther() {
        // Eleven contracts, C1 to C11 with ids 101 to 111, are added to the store, and each is
        // given a plan amount equal to its index.
        Store.seed("{\"pmct_incontract\": [" + IntStream.rangeClosed(1, 11)
                .mapToObj(i -> "{\"id\": " + (100 + i) + ", \"billname\": \"C" + i + "\"}").collect(joining(",")) + "]}");
        Ui form = open("in", "[" + IntStream.rangeClosed(1, 11)
                .mapToObj(i -> "{\"incontract\": " + (100 + i) + ", \"inperiodplanamtstd\": " + i + "}").collect(joining(",")) + "]");
        List<String> items = chartItems(form, "piechartap");
        // The chart keeps the nine largest items, C11 down to C3, and folds C1 and C2 into one
        // last item of 1 + 2 = 3.0, which makes ten items.
        assertEquals(10, items.size());
        assertEquals("C11=11", items.get(0));
        assertEquals("其他=3.0", items.get(9));
    }
}
