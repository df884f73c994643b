/*
 * Tests cover the contract change bill, pmct_incontractrevision, with one pay-side case. They
 * check the default period, which change types are offered, refusals for contracts that already
 * have open bills, what a picked contract fills in, listing rows priced at a changed tax rate,
 * running totals from edited rows, system-number clashes, and blocking unaudit on a closed
 * contract. The changes fixture is loaded before each test, and withRow is shared by the listing
 * tests.
 */
package kd.pmgt.pmct.formplugin.revision;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractRevisionBillEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /** A new income change bill on contract 11 with a new row of the given kind in the first card. */
    static Ui withRow(String subChangeType) {
        // The first card row is selected before newentry because the new listing row belongs to a
        // card. A bill with no cards refuses newentry.
        Ui change = Ui.openNew("pmct_incontractrevision").set("contract", 11L).row("kapianentry", 0);
        change.op("newentry");
        return change.set("subchangetype", 0, subChangeType);
    }

    private static List<String> offered(Ui change) {
        // Reads back the values of the change types currently offered in the combo.
        return ((ComboEdit) change.view().getControl("subchangetype")).getComboItems().stream().map(ComboItem::getValue).toList();
    }

    @Test
    void aNewBillTakesTheCurrentPeriodAndOffersChangeTypesByTheTaxRateFlag() {
        Ui change = Ui.openNew("pmct_incontractrevision");
        assertEquals(1299L, id(change.value("period")));
        // Without the tax-rate-change flag, types 0 to 3 are offered. With the flag, only type 4
        // is offered.
        assertEquals(List.of("0", "1", "2", "3"), offered(change));
        change.set("contract", 11L).set("taxratechange", true);
        assertEquals(List.of("4"), offered(change));
    }

    @Test
    void aContractWithOpenBillsIsRefusedOrLeadsToTheOpenChangeBill() {
        // Contract 22 already has an open change bill. The form asks _19, and yes opens that bill,
        // 581.
        Ui change = Ui.openNew("pmct_incontractrevision").set("contract", 22L);
        assertEquals("ContractRevisionBillEditPlugin_19", change.confirm().key());
        change.yes();
        assertEquals("581", String.valueOf(((BillShowParameter) lastChild(change).getFormShowParameter()).getPkId()));
        // Contract 16 is refused with _9.
        change.set("contract", 16L);
        assertEquals(List.of("ContractRevisionBillEditPlugin_9"), keys(change));
        // Contract 20 is refused with _8, which comes second after the earlier _9, and the
        // contract field is cleared.
        change.set("contract", 20L);
        assertEquals("ContractRevisionBillEditPlugin_8", keys(change).get(1));
        assertNull(change.value("contract"));
    }

    @Test
    void aContractBringsRatesTotalsCardsPlanAndWhichAmountsMayBeTyped() {
        Ui change = Ui.openNew("pmct_incontractrevision");
        // The contract picker offers exactly these six contracts, in this order.
        assertEquals(List.of(11L, 16L, 17L, 20L, 22L, 19L), change.f7("contract").rowPks());
        change.set("contract", 11L);
        // Contract 11 brings tax rate 91, an original amount of 1130 including tax, two cards and
        // two income plan rows. Its revision amount cannot be typed.
        assertEquals(91L, id(change.value("taxrate")));
        assertAmount("1130", change.value("srcamountoftax"));
        assertEquals(2, change.model().getEntryRowCount("kapianentry"));
        assertEquals(2, change.model().getEntryRowCount("incomeplanentry"));
        assertEquals(Boolean.FALSE, change.view().getEnabledStates().get("revisionoftaxamount"));
        change = Ui.openNew("pmct_incontractrevision").set("contract", 19L);
        // Contract 19 allows a revision amount to be typed. 113 including tax gives 100 net and a
        // latest amount of 113.
        assertEquals(Boolean.TRUE, change.view().getEnabledStates().get("revisionoftaxamount"));
        change.set("revisionoftaxamount", 113);
        assertAmount("100", change.value("revisionamount"));
        assertAmount("113", change.value("latestamountoftax"));
    }

    @Test
    void aTaxRateChangeAddsARowPerLeafListingPricedAtTheNewRate() {
        // Changing to tax rate 92 adds a type 4 row for leaf listing 902. The listing's new total
        // is 1090, so the change is 1090 − 1130 = −40, and the header revision becomes that
        // amount.
        Ui change = Ui.openNew("pmct_incontractrevision").set("contract", 11L).set("taxratechange", true).set("changedtaxrate", 92L);
        assertEquals(902L, id(change.value("listid", 0)));
        assertEquals("4", change.value("subchangetype", 0));
        assertAmount("1090", change.value("bghhszje", 0));
        assertAmount("-40", change.value("hsbgje", 0));
        assertAmount("-40", change.value("revisionoftaxamount"));
    }

    @Test
    void listingRowEditsAddUpAndNewRowsNeedACard() {
        // Listing 902 at a quantity of 2 changes the amount by 226 (113 each). The new total is
        // 1130 + 226 = 1356, and the card total and the header revision are both 226.
        Ui change = withRow("0").set("listid", 0, 902L).set("biangengsl", 0, 2);
        assertAmount("226", change.value("hsbgje", 0));
        assertAmount("1356", change.value("bghhszje", 0));
        assertAmount("226", change.value("totaloftaxamount", 0));
        assertAmount("226", change.value("revisionoftaxamount"));
        // Switching the row to type 2 clears its listing.
        change.set("subchangetype", 0, "2");
        assertNull(change.value("listid", 0));

        // Contract 19 has no cards, so adding a row fails with _0.
        Ui none = Ui.openNew("pmct_incontractrevision").set("contract", 19L);
        assertFalse(none.op("newentry").isSuccess());
        assertEquals(List.of("ContractRevisionBillEditPlugin_0"), keys(none));
    }

    @Test
    void aTakenSystemNumberIsPutBackAndAClosedContractsChangeCannotBeUnaudited() {
        // System number 001 is already used on the contract. The form shows _14 and puts back the
        // row's number, 003.
        Ui change = withRow("2").set("sysnum", 0, "001");
        assertEquals(List.of("ContractRevisionBillEditPlugin_14"), keys(change));
        assertEquals("003", change.value("sysnum", 0));

        // The change bill is audited (C) on contract 15, and unaudit is refused with _17.
        Store.seed("{\"pmct_outcontractrevision\": [{\"id\": 582, \"billno\": \"CR-2\", \"billstatus\": \"C\", \"contract\": 15}]}");
        Ui closed = Ui.open("pmct_outcontractrevision", 582L);
        assertFalse(closed.op("unaudit").isSuccess());
        assertEquals(List.of("ContractRevisionBillEditPlugin_17"), keys(closed));
    }
}
