/*
 * Drives the incoming settlement form through the Ui helper, covering date and project rules, pay
 * row arithmetic, picking pay items and list rows, cascading deletes, budget moves and row
 * highlighting. Most tests open a fresh bill through settlement(), so no bill state is shared
 * between tests. A question is answered with yes() or no() right after the step that raised it,
 * and message keys are read with keys() or confirm().key().
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import standin.Ui;

/** The settlement jobs both settlement forms share, run on the incoming settlement. */
class AbstractContractSettleEditUITest {

    /**
     * Runs before every test, so each one starts from the same seeded data.
     */
    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    /** A new incoming settlement of contract IN-1 for November: pay rows of the contract's items, one perform detail. */
    static Ui settlement() {
        return Ui.openNew("pmct_incontract_settle").set("contract", 11L).set("period", 1101L);
    }

    /**
     * Gives the pay item id of each itementry row, in row order; tests use lastIndexOf to find the
     * most recently added row for an item.
     */
    static List<Object> payItems(Ui bill) {
        return bill.model().getEntryEntity("itementry").stream().map(row -> id(row.get("payitem"))).toList();
    }

    /** Adds listing Dig of the first card as a list row of this settlement. */
    static Ui withListRow(Ui bill) {
        // The card row must be selected before newlistentry runs, or the op only shows a message
        // and opens no picker; select then picks listing 902 in that picker.
        bill.row("listmodelentry", 0).op("newlistentry");
        return bill.select(902L);
    }

    @Test
    void endBeforeBeginIsCleared() {
        // Begin date is set last, so the check runs on the later change: an end of 5 Nov before a
        // begin of 10 Nov clears the end date and shows exactly one message.
        Ui bill = settlement().set("enddate", "2026-11-05").set("begindate", "2026-11-10");
        assertNull(bill.value("enddate"));
        assertEquals(List.of("AbstractContractSettleEditUI_0"), keys(bill));
    }

    @Test
    void anotherProjectDropsTheContractOfAMultiContractBill() {
        // Switching on ismulticontract raises a question, and it is answered yes before the later
        // edits.
        Ui bill = settlement().set("ismulticontract", true);
        bill.yes();
        bill.set("contract", 11L).set("project", 52L);
        assertNull(bill.value("contract"));
    }

    @Test
    void payRowAmountsFollowEachOtherAndTheTotals() {
        // Rate 91 with a tax-included 1130 must give 1000 net and 130 tax, so 91 acts as a 13 %
        // rate here; the header caloftaxamt shows 1130 as well.
        Ui bill = settlement().set("itemrate", 0, 91L).set("oftaxamount", 0, 1130);
        assertAmount("1000", bill.value("amount", 0));
        assertAmount("130", bill.value("taxamt", 0));
        assertAmount("1130", bill.value("caloftaxamt"));
        // 2000 x 1.13 = 2260, so a changed net amount drives the tax-included one.
        bill.set("amount", 0, 2000);
        assertAmount("2260", bill.value("oftaxamount", 0));
        // A changed tax keeps the tax-included 2260 and takes the net from it: 2260 - 200 = 2060.
        bill.set("taxamt", 0, 200);
        assertAmount("2060", bill.value("amount", 0));
        // Rate 92 recomputes the net from the kept 2260: 2260 / 1.09 = 2073.3944954128, so 92 acts
        // as a 9 % rate here.
        bill.set("itemrate", 0, 92L);
        assertAmount("2073.3944954128", bill.value("amount", 0));
    }

    @Test
    void payItemsArePickedFromTheContractTypesEnabledItems() {
        Ui blank = Ui.openNew("pmct_incontract_settle");
        // With no contract the addentry op fails, and its first message key is _15.
        assertFalse(blank.op("addentry").isSuccess());
        assertEquals("AbstractContractSettleEditUI_15", keys(blank).get(0));

        Ui bill = settlement();
        bill.op("addentry");
        ListShowParameter picker = (ListShowParameter) lastChild(bill).getFormShowParameter();
        assertTrue(picker.isMultiSelect());
        // The picker must list exactly these item pks, in this order.
        assertEquals(List.of(850444247600913408L, 849909148731577344L, 861L, 862L, 863L), Ui.of(lastChild(bill)).rowPks());
        // The row count is read before select, so it is the index of the appended row that gets
        // item 863 and its remark.
        int rows = bill.model().getEntryRowCount("itementry");
        bill.select(863L);
        assertEquals(863L, payItems(bill).get(rows));
        assertEquals("Extra work", bill.value("remark", rows));
    }

    @Test
    void deletingPayRowsWithLinkedRowsAsksAndThenRemovesThemToo() {
        Ui bill = withListRow(settlement());
        // Row indexes are read before any delete. Deleting the pay row linked to the list row asks
        // first, and yes also removes every listentry row.
        int listed = payItems(bill).lastIndexOf(850444247600913408L);
        int detailed = payItems(bill).lastIndexOf(861L);
        bill.row("itementry", listed).op("deleteitementry");
        assertEquals("AbstractContractSettleEditUI_13", bill.confirm().key());
        bill.yes();
        assertEquals(0, bill.model().getEntryRowCount("listentry"));

        // This count is taken after the first delete. A pay row with a perform detail asks under
        // another key, and removing it also removes that detail, which leaves one detail row.
        int rows = bill.model().getEntryRowCount("itementry");
        bill.row("itementry", payItems(bill).lastIndexOf(861L)).op("deleteitementry");
        assertEquals("AbstractContractSettleEditUI_14", bill.confirm().key());
        bill.yes();
        assertEquals(1, bill.model().getEntryRowCount("payitemdetailentry"));
        assertEquals(rows - 1, bill.model().getEntryRowCount("itementry"));
        assertTrue(detailed >= 0);

        // Row 0 has no linked rows, so it is deleted without a question.
        bill.row("itementry", 0).op("deleteitementry");
        assertNull(bill.confirm());
        assertEquals(rows - 2, bill.model().getEntryRowCount("itementry"));
    }

    @Test
    void addingListRowsWithoutACardOpensNoPicker() {
        Ui blank = Ui.openNew("pmct_incontract_settle");
        // Without a card row, newlistentry only shows a message and opens no child form.
        blank.op("newlistentry");
        assertEquals(List.of("AbstractContractSettleEditUI_16"), keys(blank));
        assertTrue(blank.view().getChildren().isEmpty());
    }

    @Test
    void listRowsArePickedForTheSelectedCardAndLinkedToASettlementChangeRow() {
        Ui blank = Ui.openNew("pmct_incontract_settle");
        assertFalse(blank.op("newlistentry").isSuccess());
        assertEquals("AbstractContractSettleEditUI_16", keys(blank).get(0));

        Ui bill = withListRow(settlement());
        DynamicObject row = bill.model().getEntryRowEntity("listentry", 0);
        assertEquals(902L, id(row.get("listing")));
        assertEquals("Dig", row.getString("listingname"));
        assertAmount("113", row.get("curtaxprice"));
        assertEquals(21L, id(row.get("outbudget")));
        // The list row stores the pk of the pay row made for it, and that pay row takes the list
        // row's budget 21.
        int payRow = payItems(bill).lastIndexOf(850444247600913408L);
        assertEquals(bill.model().getEntryRowEntity("itementry", payRow).getPkValue(), row.get("payitemid"));
        assertEquals(21L, id(bill.value("paybudgetitem", payRow)));
    }

    @Test
    void deletingListRowsDropsPayRowsLeftWithoutOne() {
        Ui bill = withListRow(settlement());
        int rows = bill.model().getEntryRowCount("itementry");
        // A quantity is set first, so the deleted list row carried an amount; after the delete,
        // its pay row is gone and the total reads 0.
        bill.set("thisqty", 0, 2);
        bill.row("listentry", 0).op("deletelistentry");
        assertEquals(0, bill.model().getEntryRowCount("listentry"));
        assertEquals(rows - 1, bill.model().getEntryRowCount("itementry"));
        assertAmount("0", bill.value("totaloftaxamount", 0));
    }

    @Test
    void aBudgetOtherThanTheSourcesIsConfirmedOrPutBack() {
        Ui bill = withListRow(settlement());
        bill.set("outbudget", 0, 24L);
        assertEquals("AbstractContractSettleEditUI_11", bill.confirm().key());
        // No puts the source budget 21 back; yes keeps 24 and also writes it to the pay row linked
        // by payitemid.
        bill.no();
        assertEquals(21L, id(bill.value("outbudget", 0)));

        bill.set("outbudget", 0, 24L).yes();
        Object payItemId = bill.value("payitemid", 0);
        // The pay row is found by pk, not by index, because the link is stored as that row's pk.
        DynamicObject payRow = bill.model().getEntryEntity("itementry").stream()
                .filter(item -> item.getPkValue().equals(payItemId)).findFirst().orElseThrow();
        assertEquals(24L, id(payRow.get("paybudgetitem")));
    }

    @Test
    void aDetailMovedToAnotherBudgetGetsItsOwnPayRowAndLaterEditsStillRecalculate() {
        // Moving the detail to budget 24 and answering yes gives it its own pay row for item 861,
        // and the detail stores that row's pk in itemid.
        Ui bill = settlement().set("detailbudgetitem", 0, 24L).yes();
        int payRow = payItems(bill).lastIndexOf(861L);
        assertEquals(24L, id(bill.value("paybudgetitem", payRow)));
        assertEquals(bill.model().getEntryRowEntity("itementry", payRow).getPkValue(), bill.value("itemid", 0));
        bill.set("itemrate", 0, 91L).set("oftaxamount", 0, 1130);
        assertAmount("1000", bill.value("amount", 0));
    }

    @Test
    void clickingAPayRowHighlightsItsListAndDetailRows() {
        Ui bill = withListRow(settlement());
        // Selecting a pay row highlights the detail rows linked to it.
        bill.row("itementry", payItems(bill).lastIndexOf(861L));
        EntryGrid details = bill.view().getControl("payitemdetailentry");
        assertEquals("#D2E9FF", details.getRowBackColors().get(0));
        // List rows are highlighted only once both the linked pay row and the card row are
        // selected.
        bill.row("itementry", payItems(bill).lastIndexOf(850444247600913408L)).row("listmodelentry", 0);
        EntryGrid list = bill.view().getControl("listentry");
        assertEquals("#D2E9FF", list.getRowBackColors().get(0));
    }
}
