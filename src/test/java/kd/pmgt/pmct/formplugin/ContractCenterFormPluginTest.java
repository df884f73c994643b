/*
 * Tests of the contract centre dashboard. It shows three charts: an amount pie per organisation, a
 * pie of counts per amount grade, and monthly bars. Each chart has its own org, direction and year
 * fields, with suffix "", "1" or "2", and its own refresh operation. Tests fix the fields, run a
 * refresh, and read the series through chartItems. Clicking a slice or bar then opens a list of
 * the contracts behind it.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.chartItems;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.chart.Chart;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.Store;
import standin.Ui;

class ContractCenterFormPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("dashboards");
    }

    private static Ui centre() {
        // All three years are pinned to 2026 so the results do not depend on the clock.
        return Ui.openNew("pmct_contractcenter").set("yearfield", 2026).set("yearfield1", 2026).set("yearfield2", 2026);
    }

    @Test
    void opensOnTheCurrentOrgIncomingContractsAndThisYearWithTheThreeChartsDrawn() {
        Ui centre = Ui.openNew("pmct_contractcenter");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (String suffix : List.of("", "1", "2")) {
            // Each of the three field sets opens on org 3, direction "1" and the current year.
            assertEquals(3L, id(centre.value("orgfield" + suffix)));
            assertEquals("1", centre.value("radiogroupfield" + suffix));
            assertEquals(year, centre.value("yearfield" + suffix));
        }
        for (String chart : List.of("piecontractamount", "piecontractamount1", "customchartap")) {
            // Each chart was bound exactly once while opening.
            assertEquals(1, ((Chart) centre.view().getControl(chart)).getBinds());
        }
    }

    @Test
    void amountPieSumsAuditedContractsOfTheYearPerOrgBelowTheChosenOne() {
        Ui centre = centre();
        centre.op("refershonechart");
        // 51243 + 2000 = 53243, which equals 3243 + 50000, the two non-empty bars of the same
        // year.
        assertEquals(List.of("Dept=51243", "Branch=2000"), chartItems(centre, "piecontractamount"));
        centre.set("yearfield", 2025).op("refershonechart");
        assertEquals(List.of("Dept=900"), chartItems(centre, "piecontractamount"));
        // Org 5 gives no data to chart, so refreshing fails with _38.
        assertFalse(centre.set("orgfield", 5L).op("refershonechart").isSuccess());
        assertEquals(List.of("ContractCenterFormPlugin_38"), keys(centre));
    }

    @Test
    void gradePieCountsContractsByTheFirstGradeAboveTheirAmount() {
        Ui centre = centre();
        centre.op("refershtwochart");
        // The items are sorted because the test does not rely on the order of the grades.
        assertEquals(List.of("Large=2", "Small=1"), chartItems(centre, "piecontractamount1").stream().sorted().toList());
        centre.set("orgfield1", 5L).op("refershtwochart");
        assertEquals(1, chartItems(centre, "piecontractamount1").size());
        // For org 5 the pie still has one item, but its value is 0.
        assertTrue(chartItems(centre, "piecontractamount1").get(0).endsWith("=0"));
        // Removing grades 81 and 82 leaves too few grades to classify by, so refreshing fails with
        // _36.
        DeleteServiceHelper.delete("pmct_contractamtgrade", new QFilter[]{new QFilter("id", "in", List.of(81L, 82L))});
        assertFalse(centre.op("refershtwochart").isSuccess());
        assertEquals(List.of("ContractCenterFormPlugin_36"), keys(centre));
    }

    @Test
    void monthBarsFollowTheDirection() {
        Ui centre = centre();
        centre.op("refershthreechart");
        // There are twelve monthly values. A month without contracts is "null" rather than 0, so
        // only indexes 2 and 6 carry amounts.
        assertEquals(List.of("null", "null", "3243", "null", "null", "null", "50000", "null", "null", "null", "null", "null"),
                chartItems(centre, "customchartap"));
        centre.set("radiogroupfield2", "0").op("refershthreechart");
        // Direction "0" switches to the other kind of contract, giving 2260 at index 4.
        assertEquals("2260", chartItems(centre, "customchartap").get(4));
    }

    @Test
    void clickingASliceOrBarListsItsContractsInANewTab() {
        Ui centre = centre();
        centre.op("refershonechart");
        centre.chart("piecontractamount", "Dept");
        assertEquals(List.of(11L, 13L), Ui.of(lastChild(centre)).rowPks());
        assertEquals(ShowType.MainNewTabPage, lastChild(centre).getFormShowParameter().getOpenStyle().getShowType());
        int opened = centre.view().getChildren().size();
        // A click with no name opens no new child, so the count stays the same.
        centre.chart("piecontractamount", null);
        assertEquals(opened, centre.view().getChildren().size());

        centre.op("refershtwochart");
        centre.chart("piecontractamount1", "Large");
        assertEquals(List.of(12L, 13L), Ui.of(lastChild(centre)).rowPks());
        centre.op("refershthreechart");
        centre.chart("customchartap", "3\u6708");
        // The bar label is passed exactly as the chart shows it. The list opens on pmct_incontract
        // because direction "1" is in use.
        assertEquals("pmct_incontract", ((ListShowParameter) lastChild(centre).getFormShowParameter()).getBillFormId());
        assertEquals(List.of(11L, 12L), Ui.of(lastChild(centre)).rowPks());
    }

    @Test
    void gradeSettingOpensTheGradeListAsAModal() {
        Ui centre = centre();
        centre.op("setgrade");
        assertEquals("pmct_contractamtgrade", ((ListShowParameter) lastChild(centre).getFormShowParameter()).getBillFormId());
        assertEquals(ShowType.Modal, lastChild(centre).getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void orgPickListOffersPermittedOrgsAndTheirSubordinatesExceptToASuperUser() {
        assertEquals(List.of(2L, 3L, 4L), centre().f7("orgfield").rowPks());
        // The context is switched to user 7 in org 3. With that user, orgfield3 offers all five
        // orgs instead of 2, 3 and 4.
        Store.seed("{\"_context\": {\"userId\": 7, \"orgId\": 3}}");
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L), centre().f7("orgfield3").rowPks());
    }

    @Test
    void withoutAmountGradesTheCentreOpensAskingForThem() {
        // Every amount grade is deleted one by one, so the centre opens with none.
        Store.select("pmct_contractamtgrade", null, null).forEach(grade -> Store.delete("pmct_contractamtgrade", grade.getPkValue()));
        Ui centre = Ui.openNew("pmct_contractcenter");
        assertEquals(List.of("ContractCenterFormPlugin_36"), keys(centre));
        // The notice is of kind "error", not just any message.
        assertEquals("error", centre.notices().get(0).kind());
    }
}
