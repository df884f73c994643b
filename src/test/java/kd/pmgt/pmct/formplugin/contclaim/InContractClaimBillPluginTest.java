/*
 * Exercises the pmct_inclaimbill form over the changes seed: defaults on a new claim, the contract
 * pick list and detail, refusal of contracts with open bills, data brought from contract 11,
 * percent and amount arithmetic on the income plan, plan row rules, node change confirmations,
 * claim records and the plan comparison. Most tests start from claim(), a new bill with
 * isneedsettle on and contract 11 set.
 */
package kd.pmgt.pmct.formplugin.contclaim;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class InContractClaimBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /**
     * isneedsettle is set before the contract; turning it off later empties claimincomeplanentry,
     * as one test below checks.
     */
    private static Ui claim() {
        return Ui.openNew("pmct_inclaimbill").set("isneedsettle", true).set("contract", 11L);
    }

    @Test
    void aNewClaimIsDatedTodayInTheCurrentPeriod() {
        Ui claim = Ui.openNew("pmct_inclaimbill");
        assertNotNull(claim.value("reqdate"));
        assertNotNull(claim.value("replydate"));
        // A new claim must default to period 1299 and pay item 849909148731577344.
        assertEquals(1299L, id(claim.value("period")));
        assertEquals(849909148731577344L, id(claim.value("contpayitem")));
    }

    @Test
    void contractPickListAndDetailFollowTheIncomeDirection() {
        Ui claim = Ui.openNew("pmct_inclaimbill");
        // The order 11, 16, 17, 20, 22, 19 is checked exactly.
        assertEquals(List.of(11L, 16L, 17L, 20L, 22L, 19L), claim.f7("contract").rowPks());
        claim.set("contract", 11L).detail("contract", 0);
        assertEquals("pmct_incontract", lastChild(claim).getEntityId());
        assertEquals(OperationStatus.VIEW, lastChild(claim).getFormShowParameter().getStatus());
    }

    @Test
    void aContractWithOpenBillsIsRefusedOrLeadsToTheOpenClaim() {
        // Contract 16 asks InContractClaimBillPlugin_13 and is cleared, and accepting opens bill
        // 531.
        Ui claim = Ui.openNew("pmct_inclaimbill").set("contract", 16L);
        assertEquals("InContractClaimBillPlugin_13", claim.confirm().key());
        assertNull(claim.value("contract"));
        claim.yes();
        assertEquals("531", String.valueOf(((BillShowParameter) lastChild(claim).getFormShowParameter()).getPkId()));
        // Contract 17 raises only InContractClaimBillPlugin_4, while contract 20 raises
        // InContractClaimBillPlugin_2 as the second message key and is cleared.
        claim.set("contract", 17L);
        assertEquals(List.of("InContractClaimBillPlugin_4"), keys(claim));
        claim.set("contract", 20L);
        assertEquals("InContractClaimBillPlugin_2", keys(claim).get(1));
        assertNull(claim.value("contract"));
    }

    @Test
    void aContractBringsCardsPlanOrgProjectBudgetItemAndRate() {
        Ui claim = claim();
        // Contract 11 brings two cards with their income item names, org 3, project 51, budget
        // item 21 and tax rate 91.
        assertEquals(2, claim.model().getEntryRowCount("kapianentry"));
        assertEquals(List.of("First collection", "Second collection"),
                List.of(claim.value("incomeitemname", 0), claim.value("incomeitemname", 1)));
        assertEquals(3L, id(claim.value("org")));
        assertEquals(51L, id(claim.value("project")));
        assertEquals(21L, id(claim.value("budgetitem")));
        assertEquals(91L, id(claim.value("taxrate")));
        // The enabled state map is read with the key field#row, so plan row 1's ctrlstrategy must
        // be disabled.
        assertEquals(Boolean.FALSE, claim.view().getEnabledStates().get("ctrlstrategy#1"));
        claim.set("isneedsettle", false);
        assertEquals(0, claim.model().getEntryRowCount("claimincomeplanentry"));
        assertFalse(claim.view().isVisible("claimincomeplan"));
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheTotalAfterTheClaim() {
        // Trace against 1130: 10% gives 113, and 226 gives 20%.
        Ui claim = claim().set("afteroftaxamount", 1130);
        claim.set("incomepercent", 0, 10);
        assertAmount("113", claim.value("incomeamountoftax", 0));
        claim.set("incomeamountoftax", 1, 226);
        assertAmount("20", claim.value("incomepercent", 1));
        // A total of 2260 with calculateamount keeps row 0's 10% and gives 226; back to 1130,
        // calculateratio keeps 226 and gives 20%.
        claim.set("afteroftaxamount", 2260).op("calculateamount");
        assertAmount("226", claim.value("incomeamountoftax", 0));
        claim.set("afteroftaxamount", 1130).op("calculateratio");
        assertAmount("20", claim.value("incomepercent", 0));
        // A zero total yields a percent of 0 rather than a division error.
        claim.set("afteroftaxamount", 0).set("incomeamountoftax", 1, 100);
        assertAmount("0", claim.value("incomepercent", 1));
    }

    @Test
    void planRowsNeedAContractAndTrackedItemsCannotBeDeleted() {
        Ui claim = Ui.openNew("pmct_inclaimbill");
        // Without a contract addincomeplan fails with InContractClaimBillPlugin_14 as the only
        // message key.
        assertFalse(claim.op("addincomeplan").isSuccess());
        assertEquals(List.of("InContractClaimBillPlugin_14"), keys(claim));
        // The added row has index 2 and a disabled ctrlstrategy; deleting row 1 fails with
        // InContractClaimBillPlugin_15.
        claim.set("isneedsettle", true).set("contract", 11L).op("addincomeplan");
        assertEquals(Boolean.FALSE, claim.view().getEnabledStates().get("ctrlstrategy#2"));
        claim.row("claimincomeplanentry", 1);
        assertFalse(claim.op("deleteincomeplan").isSuccess());
        assertEquals("InContractClaimBillPlugin_15", keys(claim).get(1));
    }

    @Test
    void nodeChangesOnALinkedRowAreConfirmedAndCancelPutsTheOldOneBack() {
        Ui claim = claim();
        // Row 0 lists nodes 401 and 402; changing to 402 asks InContractClaimBillPlugin_11, and
        // declining puts 401 back.
        assertEquals(List.of(401L, 402L), claim.f7("nodesetting", 0).rowPks());
        claim.set("nodesetting", 0, 402L);
        assertEquals("InContractClaimBillPlugin_11", claim.confirm().key());
        claim.no();
        assertEquals(401L, id(claim.value("nodesetting", 0)));
        // Changing ctrlstrategy on the same row asks InContractClaimBillPlugin_12.
        claim.set("ctrlstrategy", 0, "2");
        assertEquals("InContractClaimBillPlugin_12", claim.confirm().key());
    }

    @Test
    void claimRecordsListTheContractsAuditedClaims() {
        Ui claim = Ui.openNew("pmct_inclaimbill");
        // Without a contract, showclaimrecords only raises InContractClaimBillPlugin_14; with
        // contract 11 it opens a modal list that holds claim 532 alone.
        claim.op("showclaimrecords");
        assertEquals(List.of("InContractClaimBillPlugin_14"), keys(claim));
        claim.set("contract", 11L).op("showclaimrecords");
        Ui records = Ui.of(lastChild(claim));
        assertEquals(List.of(532L), records.rowPks());
        assertEquals(ShowType.Modal, records.view().getFormShowParameter().getOpenStyle().getShowType());
    }

    @Test
    void comparingOpensThePlanChangeAndSubmitCarriesThePlanPanelState() {
        Ui claim = claim();
        // viewcompare opens pmct_incomeplanchange read-only with changetype CLAIM.
        claim.op("viewcompare");
        assertEquals("pmct_incomeplanchange", lastChild(claim).getEntityId());
        assertEquals("CLAIM", lastChild(claim).getFormShowParameter().getCustomParam("changetype"));
        assertEquals(OperationStatus.VIEW, lastChild(claim).getFormShowParameter().getStatus());
        // A new card row with subclaimtype 2 takes budget item 21, the only one listed for it.
        claim.row("kapianentry", 0).op("newentry");
        claim.set("subclaimtype", 0, "2");
        assertEquals(21L, id(claim.value("listingbudgetitem", 0)));
        assertEquals(List.of(21L), claim.f7("listingbudgetitem", 0).rowPks());
        // After submit, the submit operation's option must carry visible as the string true.
        claim.op("submit");
        FormOperate submit = claim.view().getOperations().stream().filter(op -> "submit".equals(op.getOperateKey())).findFirst().get();
        assertEquals("true", submit.getOption().getVariableValue("visible"));
    }
}
