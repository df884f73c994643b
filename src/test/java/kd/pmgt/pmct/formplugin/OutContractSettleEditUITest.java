/*
 * Exercises the pmct_outcontract_settle form over the contractforms seed plus claim bill 881 and
 * listing row 906 for contract 13. It covers hidden summary fields, party B and claim amounts
 * taken from the contract and period, party B picked among the parties of a multi-party contract,
 * refusal of a contract with another unaudited settlement, and listing row arithmetic.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.AbstractContractSettleEditUITest.payItems;
import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Notice;
import standin.Store;
import standin.Ui;

class OutContractSettleEditUITest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
        // Claim 881 holds 113 with tax (100 plus 13 of tax) on pay item 849909148731577344 in
        // period 1101; listing row 906 has a total quantity of 5 at 113 each, 565 in all.
        Store.seed("{\"pmct_outclaimbill\": [{\"id\": 881, \"billno\": \"CL-OUT-1\", \"billstatus\": \"C\", \"contract\": 13, \"period\": 1101,"
                + " \"contpayitem\": 849909148731577344, \"claimoftaxamount\": 113, \"claimamount\": 100, \"taxamount\": 13,"
                + " \"isneedsettle\": true, \"auditdate\": \"2026-11-12\"}],"
                + " \"pmct_contractlist\": [{\"id\": 906, \"contractid\": \"13\", \"listingmodel\": 701, \"number\": \"1\", \"name\": \"Pour\","
                + " \"isleaf\": true, \"totalqty\": 5, \"curtaxprice\": 113, \"rateobj\": 91, \"listingbudgetitem\": 22, \"lstoftaxamount\": 565}]}");
    }

    @Test
    void newBillHidesTheSummaryFields() {
        Ui bill = Ui.openNew("pmct_outcontract_settle");
        assertFalse(bill.view().isVisible("sumamountfield_org_pro"));
        assertFalse(bill.view().isVisible("sumsettletaxamt"));
    }

    @Test
    void contractGivesPartyBAndTheClaimOfThePeriod() {
        // Contract 13 fills contpartb with 85 and disables it, and claim 881's 113 lands on the
        // matching pay row.
        Ui bill = Ui.openNew("pmct_outcontract_settle").set("contract", 13L).set("period", 1101L);
        assertEquals(85L, id(bill.value("contpartb")));
        assertFalse(bill.view().isEnabled("contpartb", 0));
        assertAmount("113", bill.value("oftaxamount", payItems(bill).indexOf(849909148731577344L)));
    }

    @Test
    void partyBOfAMultiPartyContractIsPickedAmongItsParties() {
        // Contract 15 leaves contpartb enabled and lists 85 and 86 for it.
        Ui bill = Ui.openNew("pmct_outcontract_settle").set("contract", 15L);
        assertTrue(bill.view().isEnabled("contpartb", 0));
        assertEquals(List.of(85L, 86L), bill.f7("contpartb").rowPks());
    }

    @Test
    void contractWithAnotherUnauditedSettlementIsRefused() {
        // Settlement 891 for contract 13 is seeded with billstatus A; the error must name its bill
        // number, ST-OUT-1.
        Store.seed("{\"pmct_outcontract_settle\": [{\"id\": 891, \"billno\": \"ST-OUT-1\", \"billstatus\": \"A\", \"contract\": 13}]}");
        Notice error = Ui.openNew("pmct_outcontract_settle").set("contract", 13L).notices().get(0);
        assertEquals("error", error.kind());
        assertTrue(error.text().contains("ST-OUT-1"));
    }

    @Test
    void listRowsOfTheCardAreRecomputedAndAnExcessQuantityRefused() {
        Ui bill = Ui.openNew("pmct_outcontract_settle").set("contract", 13L).set("period", 1101L).row("listmodelentry", 0);
        bill.op("newlistentry");
        // Row 906 at 113 each: quantity 2 gives 226 with tax, or 200 before tax.
        bill.select(906L).set("thisqty", 0, 2);
        assertAmount("226", bill.value("thisoftaxmount", 0));
        assertAmount("200", bill.value("thisamount", 0));
        assertAmount("2", bill.value("lstqty", 0));
        // Quantity 9 is over the row's total of 5, so OutContractSettleEditUI_2 is raised and the
        // quantity reset to 0.
        bill.set("thisqty", 0, 9);
        assertEquals("OutContractSettleEditUI_2", keys(bill).get(0));
        assertAmount("0", bill.value("thisqty", 0));

        // Contract 16 with contracttype 62 must leave no listing model rows.
        Store.seed("{\"pmct_outcontract\": [{\"id\": 16, \"billno\": \"OUT-3\", \"billstatus\": \"C\", \"org\": 3, \"project\": 51, \"contracttype\": 62}]}");
        bill.set("contract", 16L);
        assertEquals(0, bill.model().getEntryRowCount("listmodelentry"));
    }
}
