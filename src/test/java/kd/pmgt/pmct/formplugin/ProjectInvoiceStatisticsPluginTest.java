/*
 * Tests the project invoice statistics dashboard. It opens on an initial panel and offers only
 * project 51 in the project picker. For the chosen project, viewchart switches to a detail panel
 * with incoming and outgoing invoice entries, tax totals, a chart and a balance label. The period
 * fields and the thisyear and total options clear each other, and an end period before the start
 * period is rejected. Links from invoice numbers and contracts open the invoice bill and the
 * contract kanban.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.chartItems;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import standin.Store;
import standin.Ui;

class ProjectInvoiceStatisticsPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("dashboards");
    }

    @Test
    void opensOnTheStartPanelAndOffersOnlyProjectsOfPermittedOrgs() {
        Ui stats = Ui.openNew("pmct_projinvoicestat");
        assertTrue(stats.view().isVisible("initflex"));
        assertFalse(stats.view().isVisible("invoicedetailap"));
        assertEquals(List.of(51L), stats.f7("project").rowPks());
    }

    @Test
    void viewChartNeedsAProjectThenTotalsItsAuditedInvoicesLeavingCancelledOnesOut() {
        Ui stats = Ui.openNew("pmct_projinvoicestat");
        stats.op("viewchart");
        // Viewchart without a project raises one message.
        assertEquals(List.of("ProjectInvoiceStatisticsPlugin_10"), keys(stats));
        stats.set("project", 51L).op("viewchart");
        assertTrue(stats.view().isVisible("invoicedetailap") && !stats.view().isVisible("initflex"));
        assertEquals("Bridge", ((Label) stats.view().getControl("projectlabelap")).getText());
        assertEquals(511L, id(stats.value("ininvoice", 0)));
        assertEquals(2, stats.model().getEntryRowCount("outentryentity"));
        assertAmount("130", stats.value("intotaltax"));
        assertAmount("52", stats.value("outtotaltax"));
        // 452 is outgoing tax 52 plus 400, matching the chart items "=52", "=400" and "=452"
        // checked next.
        assertAmount("452", stats.value("outtotaltaxamount"));
        assertEquals(List.of("=52", "=400", "=452"), chartItems(stats, "chartap"));
        // The balance -78 is outgoing tax 52 minus incoming tax 130.
        assertEquals("-78", ((Label) stats.view().getControl("balancetax")).getText());
        // A negative balance is expected to colour the negativelabel control red, for both
        // background and font.
        assertTrue(stats.view().getControlUpdates().contains("negativelabel {bc=#FF0000, fc=#FF0000}"));
    }

    @Test
    void aCancelledIncomingInvoiceAfterACountedOneIsLeftOutOfTheTotals() {
        // Adds invoice II-2 for project 51 in bill status C. The incoming entry rises to 2 rows,
        // but the totals stay at 130 tax and 1130 with tax, so its 13 and 113 are not counted.
        Store.seed("{\"pmct_ininvoice\": [{\"id\": 512, \"billno\": \"II-2\", \"billstatus\": \"C\", \"project\": 51,"
                + " \"invoicestatus\": \"2\", \"invoicedate\": \"2026-10-13\", \"totalamount\": 100, \"totaltax\": 13, \"totaloftaxamount\": 113}]}");
        Ui stats = Ui.openNew("pmct_projinvoicestat").set("project", 51L);
        stats.op("viewchart");
        assertEquals(2, stats.model().getEntryRowCount("inentryentity"));
        assertAmount("130", stats.value("intotaltax"));
        assertAmount("1130", stats.value("intotaltaxamount"));
    }

    @Test
    void periodsAndQuickOptionsExcludeEachOther() {
        Ui stats = Ui.openNew("pmct_projinvoicestat");
        // With start and end period both 1101, the project shows no incoming rows.
        stats.set("startperiod", 1101L).set("endperiod", 1101L).set("project", 51L);
        assertEquals(0, stats.model().getEntryRowCount("inentryentity"));
        // An end period of 1001, earlier than start 1101, raises a message and clears the end
        // period.
        stats.set("endperiod", 1001L);
        assertEquals(List.of("ProjectInvoiceStatisticsPlugin_9"), keys(stats));
        assertNull(stats.value("endperiod"));
        // Widening the range to 1001..1101 and refreshing brings in one incoming row.
        stats.set("endperiod", 1101L).set("startperiod", 1001L).op("refresh");
        assertEquals(1, stats.model().getEntryRowCount("inentryentity"));

        // Ticking thisyear clears both periods, ticking total unticks thisyear, and setting a
        // start period unticks total again.
        stats.set("thisyear", true);
        assertNull(stats.value("startperiod"));
        assertNull(stats.value("endperiod"));
        stats.set("total", true);
        assertEquals(Boolean.FALSE, stats.value("thisyear"));
        stats.set("startperiod", 1001L);
        assertEquals(Boolean.FALSE, stats.value("total"));
    }

    @Test
    void invoiceNumbersOpenTheInvoiceAndContractsOpenTheirKanbanInTheOppositeDirection() {
        Ui stats = Ui.openNew("pmct_projinvoicestat");
        stats.set("project", 51L).op("viewchart");
        stats.link("ininvoiceno", 0);
        assertEquals("pmct_ininvoice", lastChild(stats).getEntityId());
        // The invoice opens in a new main tab page.
        assertEquals(ShowType.MainNewTabPage, lastChild(stats).getFormShowParameter().getOpenStyle().getShowType());
        stats.link("outcontract", 0);
        Ui kanban = Ui.of(lastChild(stats));
        assertEquals("pmct_contractkanban", kanban.view().getEntityId());
        // A contract row from the outgoing side opens the kanban with payDirection "in", and the
        // kanban's viewinvoice then lists two incoming invoice rows.
        assertEquals("in", kanban.view().getFormShowParameter().getCustomParam("payDirection"));
        kanban.op("viewinvoice");
        assertEquals(2, kanban.model().getEntryRowCount("inventry"));
    }
}
