/*
 * Tests of the contract kanban board: it opens on one contract from the contractId parameter and
 * fills labels, ten summary rows, two charts and bill tabs. Tab operations fill and show one entry
 * grid each. The listing tabs and period fields recompute quantities, and links open read-only
 * bills in new tabs. Opening without contractId shows a blank panel instead. Contract 11 and
 * contract 21 are used because they show opposite contract directions.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.chartItems;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import standin.Ui;

class ContractKanBanFormPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("dashboards");
    }

    private static Ui kanban(long contractId) {
        // Passes the contract through the contractId custom parameter, which the board reads on
        // opening.
        return Ui.openNew("pmct_contractkanban", Map.of("contractId", contractId));
    }

    /**
     * Collects the pk of each row of an entry grid in order, so whole tabs can be compared as
     * lists.
     */
    private static List<Object> rowIds(Ui form, String entry) {
        List<Object> ids = new ArrayList<>();
        form.model().getEntryEntity(entry).forEach(row -> ids.add(row.getPkValue()));
        return ids;
    }

    private static String text(Ui form, String label) {
        return ((Label) form.view().getControl(label)).getText();
    }

    @Test
    void opensAContractWithItsLabelsTenSummaryRowsChartsAndSettlementTab() {
        Ui kanban = kanban(11L);
        assertEquals("Design", text(kanban, "contnamelable"));
        assertEquals("Bridge", text(kanban, "pronamelabel"));
        // amtoftax holds formatted text, so it is compared as a string.
        assertEquals("\u00a50.12", kanban.value("amtoftax"));
        assertEquals(10, kanban.model().getEntryRowCount("dataentry"));
        // Row 4's 1243 matches 1130 + 113 + 0 + 0, the sum of rows 0 to 3.
        String[] taxed = {"1130", "113", "0", "0", "1243", "565", "226", "113", "452", "0"};
        for (int i = 0; i < taxed.length; i++) {
            assertAmount(taxed[i], kanban.value("oftaxamount", i));
        }
        // Row 6 holds 200 before tax against 226 with tax. Row 7 holds tax 13 against 113 with
        // tax.
        assertAmount("200", kanban.value("amount", 6));
        assertAmount("13", kanban.value("tax", 7));
        // The pie shows rows 0 to 3 in order. Only the value after "=" is compared, not the item
        // names.
        assertEquals(List.of("1130", "113", "0", "0"), chartItems(kanban, "piechartap").stream().map(item -> item.split("=")[1]).toList());
        assertEquals("1243", chartItems(kanban, "histogramchartap").get(0).split("=")[1]);
        // The settlement tab is the one open at start, so only its grid is visible.
        assertEquals(List.of(401L), rowIds(kanban, "settleentry"));
        assertTrue(kanban.view().isVisible("settleentryap") && kanban.view().isVisible("listingpanel"));
        assertFalse(kanban.view().isVisible("inventryap"));

        // Without contractId the board shows the blank panel and hides the data panel.
        Ui blank = Ui.openNew("pmct_contractkanban");
        assertTrue(blank.view().isVisible("blankpanel"));
        assertFalse(blank.view().isVisible("datapanel"));
    }

    @Test
    void switchingContractRebuildsTheBoardForThePickedOne() {
        Ui kanban = kanban(11L);
        kanban.op("switchcontract");
        // The switch opens a picker listing both contracts, 11 and 21.
        assertEquals(List.of(11L, 21L), Ui.of(lastChild(kanban)).rowPks());
        // Selecting 21 on the board rebuilds every part for that contract: the labels, the
        // summary, the settlement grid and the chart.
        kanban.select(21L);
        assertEquals("Steel", text(kanban, "contnamelable"));
        assertAmount("2260", kanban.value("oftaxamount", 4));
        assertAmount("452", kanban.value("oftaxamount", 6));
        assertAmount("1130", kanban.value("oftaxamount", 8));
        assertEquals(List.of(411L), rowIds(kanban, "settleentry"));
        assertEquals("2260", chartItems(kanban, "histogramchartap").get(0).split("=")[1]);
    }

    @Test
    void eachTabListsTheContractsAuditedBillsOfItsKind() {
        Ui kanban = kanban(11L);
        Map<String, String> tabs = Map.of("viewinvoice", "inventry", "viewreceive", "receiveentry", "viewapply", "applyentry",
                "viewrevision", "revisionentry", "viewclaim", "claimentry", "viewaddition", "additionentry");
        Map<String, List<Long>> bills = Map.of("inventry", List.of(501L, 502L), "receiveentry", List.of(531L),
                "applyentry", List.of(521L), "revisionentry", List.of(541L), "claimentry", List.of(551L), "additionentry", List.of(561L));
        // The map is iterated in no fixed order. Each operation is checked on its own, and the
        // operation name is the failure message.
        tabs.forEach((op, entry) -> {
            kanban.op(op);
            assertEquals(bills.get(entry), rowIds(kanban, entry), op);
            assertTrue(kanban.view().isVisible(entry + "ap"), op);
            // Each tab hides the settlement grid while showing its own grid.
            assertFalse(kanban.view().isVisible("settleentryap"), op);
        });
        assertAmount("226", kanban.value("applyoftaxamount", 0));
        // The isclaimed column stays hidden on contract 11 but is shown for contract 21's invoice
        // 511.
        assertFalse(kanban.view().isVisible("isclaimed"));

        Ui out = kanban(21L);
        out.op("viewapply");
        // Contract 21 has two applications, 571 and 581. The tax of the second is 13.
        assertEquals(List.of(571L, 581L), rowIds(out, "applyentry"));
        assertAmount("13", out.value("applytaxamount", 1));
        out.op("viewinvoice");
        assertEquals(List.of(511L), rowIds(out, "inventry"));
        assertTrue(out.value("isclaimed", 0) == Boolean.TRUE && out.view().isVisible("isclaimed"));
    }

    @Test
    void listingTabsShowModelCardsAndTheTreeOfTheFirstModel() {
        Ui kanban = kanban(11L);
        kanban.op("viewdynamiclisting");
        assertEquals("Main", kanban.value("modelname", 0));
        assertAmount("1130", kanban.value("rowoftax", 0));
        assertEquals(List.of(901L, 902L), rowIds(kanban, "treelistentry"));
        // Tree row 902 is a child of 901 through its pid.
        assertEquals(901L, kanban.model().getEntryRowEntity("treelistentry", 1).get("pid"));
        // The child row at index 1 gets its own background colour.
        assertEquals("#6093e5", ((EntryGrid) kanban.view().getControl("treelistentry")).getRowBackColors().get(1));
        kanban.op("viewlistingsummary");
        assertEquals(List.of(901L, 902L), rowIds(kanban, "treelistentry1"));
        assertTrue(kanban.view().isVisible("summaryentryap"));
    }

    @Test
    void periodRangeComputesPreviousAndCurrentSettledQuantitiesInTheContractsDirection() {
        Ui kanban = kanban(11L);
        kanban.op("viewlistingsummary");
        // For the period from 1001 to 1101, row 1 holds quantity 4 and amount 452 in the current
        // period.
        kanban.set("beginperiod", 1001L).set("endperiod", 1101L);
        assertAmount("4", kanban.value("curqty", 1));
        assertAmount("452", kanban.value("lstamount", 1));
        kanban.set("beginperiod", 1101L);
        // Once begin and end are both 1101, the same quantity 4 counts as previous, and the
        // current quantity drops to 0.
        assertAmount("4", kanban.value("preqty", 1));
        assertAmount("0", kanban.value("curqty", 1));
        // An end before the begin raises _21, and the previous quantity falls to 0.
        kanban.set("endperiod", 1001L);
        assertEquals(List.of("ContractKanBanFormPlugin_21"), keys(kanban));
        assertAmount("0", kanban.value("preqty", 1));

        Ui out = kanban(21L);
        out.op("viewlistingsummary");
        out.set("beginperiod", 1001L).set("endperiod", 1101L);
        // Contract 21 fills row 0 rather than row 1, with 2 and 226 for the same range.
        assertAmount("2", out.value("curqty", 0));
        assertAmount("226", out.value("curamount", 0));
    }

    @Test
    void billNumbersAndTheContractOpenReadOnlyInANewTab() {
        Ui kanban = kanban(11L);
        kanban.link("settlenum", 0);
        BillShowParameter settle = (BillShowParameter) lastChild(kanban).getFormShowParameter();
        assertEquals("pmct_incontract_settle", settle.getFormId());
        // String.valueOf compares the pk whatever its boxed type.
        assertEquals("401", String.valueOf(settle.getPkId()));
        assertEquals(OperationStatus.VIEW, settle.getStatus());
        kanban.op("viewcontract");
        assertEquals("pmct_incontract", lastChild(kanban).getEntityId());
        assertEquals(OperationStatus.VIEW, lastChild(kanban).getFormShowParameter().getStatus());
        // Refreshing reloads the same contract, so its label is unchanged.
        assertTrue(kanban.op("refreshdata").isSuccess());
        assertEquals("Design", text(kanban, "contnamelable"));

        Ui blank = Ui.openNew("pmct_contractkanban");
        // With no contract on the board there is nothing to open, so _39 is raised.
        blank.op("viewcontract");
        assertEquals(List.of("ContractKanBanFormPlugin_39"), keys(blank));
    }
}
