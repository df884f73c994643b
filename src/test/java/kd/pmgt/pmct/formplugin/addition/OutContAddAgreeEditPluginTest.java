/*
 * These tests drive the pay-side addition agreement form, pmct_outaddagreement, on the "changes"
 * seed records. The agreement() helper opens a new form with contract 13 set, and most tests work
 * on the pay plan rows that this fills. The tests cover budget items on the header and listing
 * rows, percent and amount recomputation against one base, and confirmation of node and strategy
 * changes. They also cover how new plan rows get their party, which plan rows may be deleted, and
 * what compare and submit leave behind. Saved agreements 552 and 553 are opened directly to check
 * stored states.
 */
package kd.pmgt.pmct.formplugin.addition;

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

import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class OutContAddAgreeEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /**
     * Setting contract 13 gives three pay plan rows, indexes 0 to 2, which the deletion and
     * new-row tests rely on.
     */
    private static Ui agreement() {
        return Ui.openNew("pmct_outaddagreement").set("contract", 13L);
    }

    @Test
    void budgetItemsComeFromTheContractsProjectAndNewListingsTakeTheHeaderOne() {
        // The header budget pick list offers only item 22.
        Ui agreement = agreement().set("budgetitem", 22L);
        assertEquals(List.of(22L), agreement.f7("budgetitem").rowPks());
        agreement.row("cardentry", 0).op("newentry");
        // subaddtype "2" copies the header item 22 onto the listing row. Switching the row to "0"
        // clears it.
        agreement.set("subaddtype", 0, "2");
        assertEquals(22L, id(agreement.value("listingbudgetitem", 0)));
        agreement.set("subaddtype", 0, "0");
        assertNull(agreement.value("listingbudgetitem", 0));
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheLatestTotal() {
        Ui agreement = agreement();
        // With addamountoftax unset, the base is 2260: 10 percent on row 0 gives 226, and 452 on
        // row 1 gives 20 percent.
        agreement.set("paypercent", 0, 10);
        assertAmount("226", agreement.value("payamountoftax", 0));
        agreement.set("payamountoftax", 1, 452);
        assertAmount("20", agreement.value("paypercent", 1));
        // An added 2260 makes the base 4520. calculateamount keeps row 0 at 10 percent, so its
        // amount becomes 452.
        agreement.set("addamountoftax", 2260).op("calculateamount");
        assertAmount("452", agreement.value("payamountoftax", 0));
        // With the addition back at 0, the base is 2260. calculateratio keeps 452 and gives 20
        // percent.
        agreement.set("addamountoftax", 0).op("calculateratio");
        assertAmount("20", agreement.value("paypercent", 0));
    }

    @Test
    void nodeChangesOnALinkedRowAreConfirmed() {
        Ui agreement = agreement();
        // The linked row offers nodes 403 and 404. A node change asks _13 and a strategy change
        // asks _14, and answering no to the node change puts back 403.
        assertEquals(List.of(403L, 404L), agreement.f7("nodesetting", 0).rowPks());
        agreement.set("nodesetting", 0, 404L);
        assertEquals("OutContAddAgreeEditPlugin_13", agreement.confirm().key());
        agreement.no();
        assertEquals(403L, id(agreement.value("nodesetting", 0)));
        agreement.set("ctrlstrategy", 0, "2");
        assertEquals("OutContAddAgreeEditPlugin_14", agreement.confirm().key());
    }

    @Test
    void newPlanRowsGoToPartyBAndOfferOnlyTheContractsParties() {
        Ui agreement = Ui.openNew("pmct_outaddagreement");
        // Without a contract, newpayplan is refused and _8 is the only message key.
        assertFalse(agreement.op("newpayplan").isSuccess());
        assertEquals(List.of("OutContAddAgreeEditPlugin_8"), keys(agreement));
        agreement.set("contract", 13L).op("newpayplan");
        // The new row lands at index 3. It gets party 85 and a locked control strategy, and its
        // party pick list offers only 85 and 86.
        assertEquals(85L, id(agreement.value("supplier", 3)));
        assertEquals(Boolean.FALSE, agreement.view().getEnabledStates().get("ctrlstrategy#3"));
        assertEquals(List.of(85L, 86L), agreement.f7("supplier", 3).rowPks());
        // Saved agreement 552 opens with its header supplier field locked.
        assertEquals(Boolean.FALSE, Ui.open("pmct_outaddagreement", 552L).view().getEnabledStates().get("supplier"));
    }

    @Test
    void paidOrTrackedPlanItemsCannotBeDeleted() {
        Ui agreement = agreement();
        // Row 1 is refused with _10, and row 2 is refused with _11, recorded as the second key.
        // Row 0 can be deleted, taking the three rows down to 2.
        agreement.row("payplanentry", 1);
        assertFalse(agreement.op("deletepayplan").isSuccess());
        assertEquals(List.of("OutContAddAgreeEditPlugin_10"), keys(agreement));
        agreement.row("payplanentry", 2);
        assertFalse(agreement.op("deletepayplan").isSuccess());
        assertEquals("OutContAddAgreeEditPlugin_11", keys(agreement).get(1));
        agreement.row("payplanentry", 0).op("deletepayplan");
        assertEquals(2, agreement.model().getEntryRowCount("payplanentry"));
    }

    @Test
    void comparingOpensTheFundPlanChangeAndSubmitCarriesThePlanPanelState() {
        Ui agreement = agreement();
        // viewcompare opens pmct_fundplanchange as a modal.
        agreement.op("viewcompare");
        assertEquals("pmct_fundplanchange", lastChild(agreement).getEntityId());
        assertEquals(ShowType.Modal, lastChild(agreement).getFormShowParameter().getOpenStyle().getShowType());
        // After submit, the submit option carries visible set to "true" and row 0's pay item name
        // reads "Advance". Saved agreement 553 has its first row marked COMPLETE.
        agreement.op("submit");
        FormOperate submit = agreement.view().getOperations().stream().filter(op -> "submit".equals(op.getOperateKey())).findFirst().get();
        assertEquals("true", submit.getOption().getVariableValue("visible"));
        assertEquals("Advance", agreement.value("payitemname", 0));
        assertEquals("COMPLETE", Ui.open("pmct_outaddagreement", 553L).value("taskcompletestate", 0));
    }
}
