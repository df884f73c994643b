/*
 * Exercises the strategic agreement edit form. It covers defaults for a new bill, change bills
 * built from a previous version, voiding and saving rules, the tree of price rows, the party and
 * scope grids, and date checks. Each test reloads the agreements seed, so a test that changes 841
 * (effecting), 842 (draft) or 845 leaves the others unaffected.
 */
package kd.pmgt.pmct.formplugin.argeement;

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

import kd.bos.bill.OperationStatus;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class StrategicAgreementEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("agreements");
    }

    @Test
    void aNewAgreementIsTheCurrentOrgsWithTheNormalLayout() {
        Ui agreement = Ui.openNew("pmct_strategicagreement");
        // A new bill takes party A 3 and hides both the previous-price column and the scope panel.
        assertEquals(3L, id(agreement.value("parta")));
        assertFalse(agreement.view().isVisible("prepricewithtax"));
        assertFalse(agreement.view().isVisible("flexpanelap"));
    }

    @Test
    void aNewAgreementIsVersionOne() {
        // The version is compared by numeric value, so 1 and 1.0 both pass.
        assertAmount("1", Ui.openNew("pmct_strategicagreement").value("version"));
    }

    @Test
    void aChangeBillTakesTheNextVersionAndThePreviousPrices() {
        Ui list = Ui.openList("pmct_strategicagreement").select(841L);
        // Changing 841 from the list opens a change bill whose previous and source bill are both
        // 841. It keeps number SA-1 but locks it, is at version 2, and carries the previous row
        // price 113.
        list.op("changeagreement");
        Ui change = Ui.of(lastChild(list));
        assertEquals(841L, id(change.value("previousbill")));
        assertEquals(841L, id(change.value("sourcebill")));
        assertEquals("SA-1", change.value("billno"));
        assertAmount("2", change.value("version"));
        assertAmount("113", change.value("prepricewithtax", 0));
        assertEquals(Boolean.FALSE, change.view().getEnabledStates().get("billno"));

        // Submitting with a new price of 226 keeps version 2 and the recorded previous price 113,
        // so submit recomputes neither.
        change.set("pricewithtax", 0, 226).op("submit");
        assertAmount("2", change.value("version"));
        assertAmount("113", change.value("prepricewithtax", 0));
    }

    @Test
    void onlyAnEffectingOrUneffectiveAgreementIsVoided() {
        Ui draft = Ui.open("pmct_strategicagreement", 842L);
        // Draft 842 cannot be voided and raises _15.
        assertFalse(draft.op("invalid").isSuccess());
        assertEquals(List.of("StrategicAgreementEditPlugin_15"), keys(draft));
        Ui effecting = Ui.open("pmct_strategicagreement", 841L);
        // Voiding 841 sets billstatus D and agreement state CANCEL.
        effecting.op("invalid");
        assertEquals("D", effecting.value("billstatus"));
        assertEquals("CANCEL", effecting.value("agreementstate"));
    }

    @Test
    void savingRefusesATakenNumberAndSubmittingNeedsTheScopes() {
        // An audited, non-latest bill already holds SA-6 at version 1, so a new bill with the same
        // number and version is refused on save with _22.
        Store.seed("{\"pmct_strategicagreement\": [{\"id\": 846, \"billno\": \"SA-6\", \"billstatus\": \"C\", \"agreementbillfrom\": \"NORMAL\", \"version\": 1, \"islatest\": false}]}");
        Ui agreement = Ui.openNew("pmct_strategicagreement").set("billno", "SA-6").set("version", 1);
        assertFalse(agreement.op("save").isSuccess());
        assertEquals(List.of("StrategicAgreementEditPlugin_22"), keys(agreement));
        // With a free number but a specified scope and no scope rows, submit fails and raises _3
        // as the second message.
        agreement.set("billno", "SA-9").set("adaptescope", "SPECIFY");
        assertFalse(agreement.op("submit").isSuccess());
        assertEquals("StrategicAgreementEditPlugin_3", keys(agreement).get(1));
    }

    @Test
    void theTaxRateIsSetOnLeafPriceRowsAndThePriceListCanBeImported() {
        Ui agreement = Ui.open("pmct_strategicagreement", 841L);
        // Batch tax rate setting opens a picker of rates 91 and 92, and the picked rate is written
        // to the tax of row 0.
        agreement.op("batchtaxratesetting");
        assertEquals(List.of(91L, 92L), Ui.of(lastChild(agreement)).rowPks());
        agreement.select(92L);
        assertEquals(92L, id(agreement.value("tax", 0)));
        // The import operation opens the price list import form.
        agreement.op("importlistdata");
        assertEquals("pmct_importlistdataform", lastChild(agreement).getEntityId());
    }

    @Test
    void thePriceTreeKeepsLevelsLeavesUnitsAndRolledUpAmounts() {
        Ui agreement = Ui.open("pmct_strategicagreement", 841L).row("pricedetailentry", 0);
        // Inserting under row 0 adds a child row at level 2 that is a leaf, and row 0 stops being
        // a leaf.
        agreement.op("inserttaskentry");
        assertEquals(2, agreement.value("level", 1));
        assertEquals(Boolean.TRUE, agreement.value("isleaf", 1));
        assertEquals(Boolean.FALSE, agreement.value("isleaf", 0));
        // Material 96 brings in unit 97 and list number M-2.
        agreement.set("materiel", 1, 96L);
        assertEquals(97L, id(agreement.value("measureunit", 1)));
        assertEquals("M-2", agreement.value("listnumber", 1));
        // A child amount of 226 rolls up, so its parent, which has only this child, shows 226 too.
        agreement.set("amountwithtax", 1, 226);
        assertAmount("226", agreement.value("amountwithtax", 0));
    }

    @Test
    void deletingTheLastChildPriceRowMarksItsParentALeafAgain() {
        Ui agreement = Ui.open("pmct_strategicagreement", 841L).row("pricedetailentry", 0);
        agreement.op("inserttaskentry");
        // Deleting the only child leaves one row and sets isleaf on the parent again.
        agreement.row("pricedetailentry", 1).op("deletecontractentry");
        assertEquals(1, agreement.model().getEntryRowCount("pricedetailentry"));
        assertEquals(Boolean.TRUE, agreement.value("isleaf", 0));
    }

    @Test
    void scopesAndPartiesShowTheirGridsAndKeepTheFirstSupplier() {
        // Party B 85 with scope B shows the supplier grid and copies 85 into its first row.
        // Changing party B to 86 replaces that row instead of adding another.
        Ui agreement = Ui.openNew("pmct_strategicagreement").set("partb", 85L).set("partbscope", "B");
        assertTrue(agreement.view().isVisible("advconap2"));
        assertEquals(85L, id(agreement.value("supplier", 0)));
        agreement.set("partb", 86L);
        assertEquals(86L, id(agreement.value("supplier", 0)));
        agreement.row("partbscopeentry", 0);
        // The first supplier row, which mirrors party B, cannot be deleted and raises _19.
        assertFalse(agreement.op("deletesupplierentry").isSuccess());
        assertEquals(List.of("StrategicAgreementEditPlugin_19"), keys(agreement));
        // SPECIFY makes scopeorg required, and WHOLE hides the scope panel again.
        agreement.set("adaptescope", "SPECIFY");
        assertEquals(Boolean.TRUE, agreement.view().getMustInputStates().get("scopeorg"));
        agreement.set("adaptescope", "WHOLE");
        assertFalse(agreement.view().isVisible("flexpanelap"));
    }

    @Test
    void datesAreCheckedAndRequiredWhenValidityIsVerified() {
        // An expiry date earlier than the validity start raises _11 and clears the expiry.
        Ui agreement = Ui.openNew("pmct_strategicagreement").set("agreementvaliddate", "2027-01-01").set("agreementexpiredate", "2026-01-01");
        assertEquals(List.of("StrategicAgreementEditPlugin_11"), keys(agreement));
        assertNull(agreement.value("agreementexpiredate"));
        // Verifying validity makes the start date required, and the amount flag shows the amount
        // field.
        agreement.set("verifyvalid", true);
        assertEquals(Boolean.TRUE, agreement.view().getMustInputStates().get("agreementvaliddate"));
        agreement.set("isagreementamount", true);
        assertTrue(agreement.view().isVisible("agreementamount"));
    }

    @Test
    void renewingBeforeSigningIsRefusedAndChangeFlagsShowTheirPanels() {
        // Renewing draft 842 is refused with _14 and the flag is switched back off.
        Ui draft = Ui.open("pmct_strategicagreement", 842L).set("renew", true);
        assertEquals(List.of("StrategicAgreementEditPlugin_14"), keys(draft));
        assertEquals(Boolean.FALSE, draft.value("renew"));
        // On 841, renewing the price scope makes the price statement required.
        Ui effecting = Ui.open("pmct_strategicagreement", 841L).set("renewpricescope", true);
        assertEquals(Boolean.TRUE, effecting.view().getMustInputStates().get("detailpricestatement"));
    }

    @Test
    void newOpensAFreshTabAndACopyOfAChangedVersionIsRefused() {
        Ui agreement = Ui.open("pmct_strategicagreement", 841L);
        // New opens a separate form in add-new status instead of clearing this one.
        agreement.op("new");
        assertEquals(OperationStatus.ADDNEW, lastChild(agreement).getFormShowParameter().getStatus());
        // Copying 845 is refused.
        assertFalse(Ui.open("pmct_strategicagreement", 845L).op("copy").isSuccess());
        // With 85 already in the first supplier row, the picker for the second row offers only 86.
        assertEquals(List.of(86L), Ui.openNew("pmct_strategicagreement").set("partb", 85L).set("partbscope", "B").f7("supplier", 1).rowPks());
    }

    @Test
    void aChildPriceRowOfANewAgreementRollsUpIntoItsParent() {
        Ui agreement = Ui.openNew("pmct_strategicagreement");
        // A brand-new agreement can also build a parent and a child row, and the child's 100 rolls
        // up into the parent.
        agreement.op("newentry");
        agreement.op("inserttaskentry");
        agreement.set("amountwithtax", 1, 100);
        assertAmount("100", agreement.value("amountwithtax", 0));
    }
}
