/*
 * Exercises the settlement form's detail entry (payitemdetailentry) and the pay rows in itementry
 * that the details feed. It covers details loaded from perform records and claims, their removal
 * on a period change, and amounts cleared with party B. It also covers the multi-contract switch,
 * the project check, the detail picker and detail deletion, and opening a detail's source bill.
 * settlement() opens the seeded bill for contract 11, and payItems lists each pay row's item id so
 * lastIndexOf finds the row fed by pay item 861. Amounts are compared through assertAmount.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.payItems;
import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.settlement;
import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import standin.Store;
import standin.Ui;

class ContractSettleDetailEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void periodDetailsComeFromPerformRecordsAndFeedPayRows() {
        Ui bill = settlement();
        // The seeded settlement starts with two details: row 0 comes from a perform record and row
        // 1 from a claim.
        assertEquals(2, bill.model().getEntryRowCount("payitemdetailentry"));
        assertEquals("Overtime", bill.value("detailitem", 0));
        assertEquals("PERFORM", bill.value("referbilltype", 0));
        assertEquals("CLAIM", bill.value("referbilltype", 1));
        int payRow = payItems(bill).lastIndexOf(861L);
        // A detail's itemid holds the primary key of the pay row it feeds, so the detail and the
        // 861 pay row stay linked.
        assertEquals(bill.model().getEntryRowEntity("itementry", payRow).getPkValue(), bill.value("itemid", 0));
        // The 861 pay row carries 113, the tax-inclusive total of its details. The head total
        // settleoftaxamount is 350.3.
        assertAmount("113", bill.value("oftaxamount", payRow));
        assertEquals(21L, id(bill.value("paybudgetitem", payRow)));
        assertAmount("350.3", bill.value("settleoftaxamount"));

        // Period 1001 clears both details and deletes the two pay rows they created, so itementry
        // shrinks by exactly 2.
        int rows = bill.model().getEntryRowCount("itementry");
        bill.set("period", 1001L);
        assertEquals(0, bill.model().getEntryRowCount("payitemdetailentry"));
        assertEquals(rows - 2, bill.model().getEntryRowCount("itementry"));
    }

    @Test
    void partyBClearedZeroesTheAmounts() {
        // New outgoing settlement: with party B 86 set, suptotalcaloftaxamt follows the 565 typed
        // into pay row 0.
        Ui bill = Ui.openNew("pmct_outcontract_settle").set("contract", 13L).set("period", 1101L).set("oftaxamount", 0, 565)
                .set("contpartb", 86L);
        assertAmount("565", bill.value("suptotalcaloftaxamt"));
        // Clearing party B zeroes caloftaxamt and totalsettleoftaxamount.
        bill.set("contpartb", null);
        assertAmount("0", bill.value("caloftaxamt"));
        assertAmount("0", bill.value("totalsettleoftaxamount"));
    }

    @Test
    void switchingToMultiContractAsksAndClearsTheContract() {
        // Ticking ismulticontract first asks under key _7. Answering no puts the flag back to
        // false and keeps contract 11.
        Ui bill = settlement().set("ismulticontract", true);
        assertEquals("ContractSettleDetailEditPlugin_7", bill.confirm().key());
        bill.no();
        assertEquals(false, bill.value("ismulticontract"));
        assertEquals(11L, id(bill.value("contract")));

        // Answering yes clears the contract and swaps totalsettleoftaxamount for the org and
        // project sum field.
        bill.set("ismulticontract", true).yes();
        assertNull(bill.value("contract"));
        assertFalse(bill.view().isVisible("totalsettleoftaxamount"));
        assertTrue(bill.view().isVisible("sumsettleoftaxamt_org_pro"));
    }

    @Test
    void projectOtherThanTheContractsDropsIt() {
        // Project 51 is contract 11's own, so the contract stays. Project 52 clears it.
        Ui bill = settlement().set("project", 51L);
        assertEquals(11L, id(bill.value("contract")));
        bill.set("project", 52L);
        assertNull(bill.value("contract"));
    }

    @Test
    void detailPickerNeedsContractAndDatesAndItsRowsFeedPayRows() {
        // The picker is refused on a blank bill with key _4. On a settlement whose end date is
        // cleared it is refused with key _3.
        Ui blank = Ui.openNew("pmct_incontract_settle");
        assertFalse(blank.op("adddetailentry").isSuccess());
        assertEquals("ContractSettleDetailEditPlugin_4", keys(blank).get(0));
        Ui undated = settlement().set("enddate", null);
        assertFalse(undated.op("adddetailentry").isSuccess());
        assertEquals("ContractSettleDetailEditPlugin_3", keys(undated).get(0));

        Ui bill = settlement();
        // On a complete bill the picker opens pmct_itemdetail_f7 as a modal. Closing it with one
        // map adds a third detail whose billnumber becomes referbillnumber.
        bill.op("adddetailentry");
        assertEquals("pmct_itemdetail_f7", lastChild(bill).getEntityId());
        assertEquals(ShowType.Modal, lastChild(bill).getFormShowParameter().getOpenStyle().getShowType());
        bill.close(List.of(Map.of("detailitem", "Rework", "detailpayitem", 861, "detailoftaxamt", 226, "detailamt", 200,
                "detailtaxamt", 26, "billnumber", "PR-IN-2", "referbilltype", "PERFORM", "referbillid", 872, "detailbudgetitem", 21)));
        assertEquals(3, bill.model().getEntryRowCount("payitemdetailentry"));
        assertEquals("PR-IN-2", bill.value("referbillnumber", 2));
        // The 861 pay row grows from 113 to 339 by adding the new detail's 226.
        assertAmount("339", bill.value("oftaxamount", payItems(bill).lastIndexOf(861L)));
    }

    @Test
    void deletingDetailsReducesOrRemovesTheirPayRows() {
        Ui bill = settlement();
        bill.op("adddetailentry");
        bill.close(List.of(Map.of("detailitem", "Rework", "detailpayitem", 861, "detailoftaxamt", 226, "detailamt", 200,
                "detailtaxamt", 26, "billnumber", "PR-IN-2", "referbilltype", "PERFORM", "referbillid", 872, "detailbudgetitem", 21)));
        int payRow = payItems(bill).lastIndexOf(861L);
        int rows = bill.model().getEntryRowCount("itementry");
        // Deleting detail 0 takes its 113 off, leaving 226 from the Rework detail.
        bill.row("payitemdetailentry", 0).op("deleteitemdetail");
        assertAmount("226", bill.value("oftaxamount", payRow));
        // After the first delete, row 1 is the Rework detail. Deleting it leaves pay row 861 with
        // no details, so that pay row goes and only the claim detail remains.
        bill.row("payitemdetailentry", 1).op("deleteitemdetail");
        assertEquals(rows - 1, bill.model().getEntryRowCount("itementry"));
        assertEquals(1, bill.model().getEntryRowCount("payitemdetailentry"));
    }

    @Test
    void sourceBillOfADetailOpensFromItsNumber() {
        // Clicking the first detail's referbillnumber opens perform record 872 through a
        // BillShowParameter.
        Ui bill = settlement().link("referbillnumber", 0);
        assertEquals("pmct_inperformrecords", lastChild(bill).getEntityId());
        assertEquals("872", String.valueOf(((BillShowParameter) lastChild(bill).getFormShowParameter()).getPkId()));
    }

    @Test
    void summaryFieldsFollowTheContractsMultiPartPayment() {
        // Contract 20 uses multi-part settlement with separate pay. A multi-contract settlement on
        // it shows both the org/project sum and the planned pay total.
        Store.seed("{\"pmct_incontract\": [{\"id\": 20, \"billno\": \"IN-6\", \"billstatus\": \"C\", \"org\": 3, \"contractstatus\": 4,"
                + " \"project\": 51, \"contracttype\": 62, \"multipartsettlement\": true, \"multipaytype\": \"separatepay\"}]}");
        Ui bill = Ui.openNew("pmct_incontract_settle").set("ismulticontract", true).set("contract", 20L).set("period", 1101L);
        assertTrue(bill.view().isVisible("sumsettleoftaxamt_org_pro"));
        assertTrue(bill.view().isVisible("totalplanpayoftaxamt"));

        // Two audited settlements for contract 20 in org 3 and project 51 carry caloftaxamt 10 and
        // 20; the next new settlement's sumamountfield_org_pro is expected to be 30.
        Store.seed("{\"pmct_incontract_settle\": [{\"id\": 1201, \"billstatus\": \"C\", \"org\": 3, \"project\": 51, \"contract\": 20,"
                + " \"caloftaxamt\": 10, \"calofamt\": 10, \"sumamountfield_org_pro\": 10, \"sumcalofamt\": 10},"
                + " {\"id\": 1202, \"billstatus\": \"C\", \"org\": 3, \"project\": 51, \"contract\": 20,"
                + " \"caloftaxamt\": 20, \"calofamt\": 20, \"sumamountfield_org_pro\": 30, \"sumcalofamt\": 30}]}");
        Ui next = Ui.openNew("pmct_incontract_settle").set("contract", 20L).set("period", 1101L);
        assertAmount("30", next.value("sumamountfield_org_pro"));
    }
}
