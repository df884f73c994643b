/*
 * Exercises the pmct_incontract_settle form: the default period on a new bill, budget item and
 * contract pick lists, detail links, values carried over from the chosen contract and period,
 * listing row arithmetic and reopening a saved bill. The shared builders settlement, payItems and
 * withListRow come from AbstractContractSettleEditUITest, and the contractforms seed is reloaded
 * before each test.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.payItems;
import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.settlement;
import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.withListRow;
import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import standin.Store;
import standin.Ui;

class InContractSettleEditUITest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void newBillTakesTheCurrentPeriodAndItsDates() {
        // The period is seeded from today's month so the check holds on any run date; begindate
        // printed with %tF, which gives yyyy-MM-dd, must be the first of the current month.
        LocalDate today = LocalDate.now();
        Store.seed("{\"pmbs_period\": [{\"id\": 1299, \"number\": \"now\", \"begindate\": \"" + today.withDayOfMonth(1)
                + "\", \"enddate\": \"" + today.withDayOfMonth(today.lengthOfMonth()) + "\"}]}");
        Ui bill = Ui.openNew("pmct_incontract_settle");
        assertEquals(1299L, id(bill.value("period")));
        assertEquals(today.withDayOfMonth(1).toString(), String.format("%tF", bill.value("begindate")));
    }

    @Test
    void budgetPickersNeedTheProjectAndOfferItsIncomeItems() {
        // On a blank bill the paybudgetitem lookup gives null with InContractSettleEditUI_3 as the
        // first message key, while a bill from settlement() lists 21 and 24.
        Ui blank = Ui.openNew("pmct_incontract_settle");
        assertNull(blank.f7("paybudgetitem", 0));
        Ui bill = settlement();
        assertEquals("InContractSettleEditUI_3", keys(blank).get(0));
        assertEquals(List.of(21L, 24L), bill.f7("paybudgetitem", 0).rowPks());
    }

    @Test
    void contractPickerOffersAuditedIncomingContractsOfASettlingStatus() {
        // Only 11 and 14 qualify among the seeded contracts, in that order.
        assertEquals(List.of(11L, 14L), Ui.openNew("pmct_incontract_settle").f7("contract").rowPks());
    }

    @Test
    void detailsOpenTheProjectAndTheContract() {
        Ui bill = settlement();
        bill.detail("project", 0);
        assertEquals("bd_project", lastChild(bill).getEntityId());
        bill.detail("contract", 0);
        assertEquals("pmct_incontract", lastChild(bill).getEntityId());
        assertEquals(OperationStatus.VIEW, lastChild(bill).getFormShowParameter().getStatus());
    }

    @Test
    void contractGivesThePayRowsFlagsRateAndCards() {
        Ui bill = settlement();
        // Only the first four pay rows are compared, and subList compares them by position, so
        // their order matters.
        assertEquals(List.of(850444247600913408L, 849909148731577344L, 861L, 862L), payItems(bill).subList(0, 4));
        assertEquals("Penalty", bill.value("remark", 2));
        assertEquals(true, bill.value("isonlist"));
        assertEquals(91L, id(bill.value("taxrate")));
        assertEquals(51L, id(bill.value("project")));
        assertAmount("1130", bill.value("conttotaloftaxamount"));
        // The first two cards carry the signs (+) and (-).
        assertEquals(List.of("(+)", "(-)"), List.of(bill.value("cmptype", 0), bill.value("cmptype", 1)));
        assertTrue(bill.view().isVisible("listingpanelap"));

        // Contract 19 is seeded without a contracttype, and switching to it must raise
        // InContractSettleEditUI_4 first.
        Ui untyped = Ui.openNew("pmct_incontract_settle").set("contract", 14L);
        Store.seed("{\"pmct_incontract\": [{\"id\": 19, \"billno\": \"IN-5\", \"billstatus\": \"C\", \"org\": 3, \"contractstatus\": 4, \"project\": 51}]}");
        untyped.set("contract", 19L);
        assertEquals("InContractSettleEditUI_4", keys(untyped).get(0));
    }

    @Test
    void periodGivesTheDatesAndTheClaimRowsAmounts() {
        Ui bill = settlement();
        // The claim row is found by its pay item rather than by a fixed index: 226 with tax splits
        // into 200 plus 26 of tax.
        int claim = payItems(bill).indexOf(849909148731577344L);
        assertAmount("226", bill.value("oftaxamount", claim));
        assertAmount("200", bill.value("amount", claim));
        assertAmount("26", bill.value("taxamt", claim));
        assertAmount("11.3", bill.value("oftaxamount", payItems(bill).indexOf(862L)));

        // Switching to period 1001 moves enddate to that period's end, and the claim row's amount
        // falls to 0.
        bill.set("period", 1001L);
        assertEquals("2026-10-31", String.format("%tF", bill.value("enddate")));
        assertAmount("0", bill.value("oftaxamount", claim));
    }

    @Test
    void listRowAmountsFollowEachOtherAndAnExcessQuantityIsRefused() {
        // Trace: 226 with tax for quantity 2 is 113 each, or 200 before tax; lstqty and
        // totaloftaxamount follow, and the matching pay row takes the same 226.
        Ui bill = withListRow(settlement()).set("thisqty", 0, 2);
        assertAmount("226", bill.value("thisoftaxmount", 0));
        assertAmount("200", bill.value("thisamount", 0));
        assertAmount("2", bill.value("lstqty", 0));
        assertAmount("226", bill.value("totaloftaxamount", 0));
        int payRow = payItems(bill).lastIndexOf(850444247600913408L);
        assertAmount("226", bill.value("oftaxamount", payRow));

        // Entering 339 with tax gives 300 net, the same 113 to 100 ratio.
        bill.set("thisoftaxmount", 0, 339);
        assertAmount("300", bill.value("thisamount", 0));
        // Quantity 11 is refused with InContractSettleEditUI_2 and the quantity is reset to 0.
        bill.set("thisqty", 0, 11);
        assertEquals("InContractSettleEditUI_2", keys(bill).get(0));
        assertAmount("0", bill.value("thisqty", 0));

        // Contract 19, now with contracttype 62, must leave no listing model rows.
        Store.seed("{\"pmct_incontract\": [{\"id\": 19, \"billno\": \"IN-5\", \"billstatus\": \"C\", \"org\": 3, \"contractstatus\": 4, \"project\": 51, \"contracttype\": 62}]}");
        bill.set("contract", 19L);
        assertEquals(0, bill.model().getEntryRowCount("listmodelentry"));
    }

    @Test
    void openingShowsTheListingAndClicksTheFirstCard() {
        Ui bill = withListRow(settlement());
        // Saving and then reopening by primary key tests the load path: the listing panel shows,
        // the first card is current, and the listing pay row's amount is locked.
        bill.op("save");
        Ui opened = Ui.open("pmct_incontract_settle", bill.model().getDataEntity().getPkValue());
        assertTrue(opened.view().isVisible("listingpanelap"));
        assertEquals(0, opened.model().getEntryCurrentRowIndex("listmodelentry"));
        assertEquals(1, opened.model().getEntryRowCount("listentry"));
        assertFalse(opened.view().isEnabled("oftaxamount", payItems(opened).lastIndexOf(850444247600913408L)));
    }
}
