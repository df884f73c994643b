/*
 * Tests the outgoing contract claim form pmct_outclaimbill by driving it through Ui. Each test
 * opens a claim, sets fields or runs operations, then checks field values, F7 pick lists,
 * must-input states and message keys. The claim() helper gives the usual starting point: a claim
 * that needs settlement, raised on contract 13. The tests cover new-claim defaults, what a
 * contract fills in, how percent and amount follow each other, pay-plan row rules, node
 * confirmation, and the related-record operations.
 */
package kd.pmgt.pmct.formplugin.contclaim;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class OutContractClaimBillPluginTest {

    @BeforeEach
    void seed() {
        // Runs before each test so that every id the assertions use, such as contract 13 or
        // project 52, resolves against the "changes" seed.
        Seeds.load("changes");
    }

    private static Ui claim() {
        // isneedsettle is set before contract. From this state the later tests expect budget item
        // 22 and three pay-plan rows.
        return Ui.openNew("pmct_outclaimbill").set("isneedsettle", true).set("contract", 13L);
    }

    @Test
    void aNewClaimIsDatedTodayInTheCurrentPeriodWithTheFixedPayItem() {
        Ui claim = Ui.openNew("pmct_outclaimbill");
        // A new claim gets period 1299 and the fixed pay item without any input, and the contract
        // pick list offers only contracts 13 and 23.
        assertEquals(1299L, id(claim.value("period")));
        assertEquals(849909148731577344L, id(claim.value("contpayitem")));
        assertEquals(List.of(13L, 23L), claim.f7("contract").rowPks());
    }

    @Test
    void aContractBringsCardsPlanAndTheBudgetMarkOfItsProject() {
        Ui claim = claim();
        assertEquals(22L, id(claim.value("budgetitem")));
        // Contract 13 brings its three payment-plan rows into claimpayplanentry.
        assertEquals(3, claim.model().getEntryRowCount("claimpayplanentry"));
        assertEquals(Boolean.TRUE, claim.view().getMustInputStates().get("listingbudgetitem"));
        assertEquals(Boolean.FALSE, claim.view().getMustInputStates().get("budgetitem"));
        // Switching to another project clears the chosen contract and drops the must-input mark on
        // listingbudgetitem again.
        claim.set("project", 52L);
        assertEquals(null, claim.value("contract"));
        assertEquals(Boolean.FALSE, claim.view().getMustInputStates().get("listingbudgetitem"));
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheTotalAfterTheClaim() {
        Ui claim = claim().set("afteroftaxamount", 2260);
        // With 2260 as the after-claim total, 10 percent on row 0 gives 2260 * 10 / 100 = 226.
        // Going the other way, 452 on row 1 gives 452 / 2260 * 100 = 20 percent.
        claim.set("paypercent", 0, 10);
        assertAmount("226", claim.value("payamountoftax", 0));
        claim.set("payamountoftax", 1, 452);
        assertAmount("20", claim.value("paypercent", 1));
        // calculateamount recomputes row 0 from its kept 10 percent against the new total 1130,
        // which gives 113.
        claim.set("afteroftaxamount", 1130).op("calculateamount");
        assertAmount("113", claim.value("payamountoftax", 0));
        // With a zero total the percent comes out as 0 rather than a division by zero.
        claim.set("afteroftaxamount", 0).set("payamountoftax", 1, 100);
        assertAmount("0", claim.value("paypercent", 1));
    }

    @Test
    void newPlanRowsGoToPartyBAndPaidOrTrackedItemsStay() {
        Ui claim = Ui.openNew("pmct_outclaimbill");
        // Adding a plan row before any contract is chosen fails and records key _15 first. That is
        // why the later keys are read at indexes 1 and 2.
        assertFalse(claim.op("addpayplan").isSuccess());
        assertEquals(List.of("OutContractClaimBillPlugin_15"), keys(claim));
        claim.set("isneedsettle", true).set("contract", 13L).op("addpayplan");
        // The new row lands at index 3, after the contract's three rows. It defaults supplier 85,
        // and its pick list offers suppliers 85 and 86.
        assertEquals(85L, id(claim.value("supplier", 3)));
        assertEquals(List.of(85L, 86L), claim.f7("supplier", 3).rowPks());
        // Rows 1 and 2 each refuse deletion, with separate keys _17 and _18.
        claim.row("claimpayplanentry", 1);
        assertFalse(claim.op("deletepayplan").isSuccess());
        assertEquals("OutContractClaimBillPlugin_17", keys(claim).get(1));
        claim.row("claimpayplanentry", 2);
        assertFalse(claim.op("deletepayplan").isSuccess());
        assertEquals("OutContractClaimBillPlugin_18", keys(claim).get(2));
    }

    @Test
    void nodeChangesOnALinkedRowAreConfirmed() {
        Ui claim = claim();
        assertEquals(List.of(403L, 404L), claim.f7("nodesetting", 0).rowPks());
        // Changing the node on row 0, which is linked, asks for confirmation with key _12.
        // Answering no puts node 403 back.
        claim.set("nodesetting", 0, 404L);
        assertEquals("OutContractClaimBillPlugin_12", claim.confirm().key());
        claim.no();
        assertEquals(403L, id(claim.value("nodesetting", 0)));
    }

    @Test
    void recordsCompareSubmitAndCloseWorkOnTheContractsClaims() {
        // Adds claim 572 with status C on contract 13, so the records list has one claim to show.
        Store.seed("{\"pmct_outclaimbill\": [{\"id\": 572, \"billno\": \"CL-8\", \"billstatus\": \"C\", \"contract\": 13}]}");
        Ui claim = claim();
        claim.op("showclaimrecords");
        // The child form opened by showclaimrecords lists only claim 572.
        assertEquals(List.of(572L), Ui.of(lastChild(claim)).rowPks());
        claim.op("viewcompare");
        // viewcompare opens a pmct_fundplanchange form as the last child.
        assertEquals("pmct_fundplanchange", lastChild(claim).getEntityId());
        claim.op("submit");
        // Looks up the submit operation among the view's operations. Its "visible" option must be
        // the string "true".
        FormOperate submit = claim.view().getOperations().stream().filter(op -> "submit".equals(op.getOperateKey())).findFirst().get();
        assertEquals("true", submit.getOption().getVariableValue("visible"));
        assertEquals("Advance", claim.value("payitemname", 0));
        claim.view().close();
        // Closing the view leaves the closing state flagged with skipNoField.
        assertTrue(claim.view().getClosing().isSkipNoField());
    }
}
