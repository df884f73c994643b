/*
 * Tests the supplementary agreement edit form in both the in and out directions. The shared
 * withRow helper opens a new income agreement on contract 11, selects its first card and adds one
 * listing row of a given kind; the listing tests reuse it. Tests cover card caching and
 * visibility, contract pick lists per direction, refusal of contracts with open bills, values
 * brought in from a chosen contract, tax arithmetic on header and rows, system-number clashes and
 * operation guards.
 */
package kd.pmgt.pmct.formplugin.addition;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class ContAddAgreementEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /** A new income agreement on contract 11 with a new row of the given kind in the first card. */
    static Ui withRow(String subAddType) {
        // Card row 0 is selected before newentry, so the new listing row belongs to that card.
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 11L).row("cardentry", 0);
        agreement.op("newentry");
        return agreement.set("subaddtype", 0, subAddType);
    }

    @Test
    void opensOnItsFirstCardHidingASingleOneAndNamesThePlanRows() {
        Ui agreement = Ui.open("pmct_outaddagreement", 553L);
        // An agreement with a single card hides the card entry and caches row 0 as curModelRow.
        assertFalse(agreement.view().isVisible("cardentry"));
        assertEquals("0", agreement.view().getPageCache().get("curModelRow"));
        assertEquals("Advance", agreement.value("payitemname", 0));

        Ui dynamic = Ui.openNew("pmct_dynamiccontract");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmct_outaddagreement");
        parameter.setPkId(553L);
        // Shown from a dynamic contract form, the agreement is expected to hide its modify button.
        dynamic.view().showForm(parameter);
        assertFalse(lastChild(dynamic).isVisible("bar_modify"));
    }

    @Test
    void clickingACardCachesItAndLocksTheKindOfParentRowsWithChildren() {
        Ui agreement = withRow("3").set("listname", 0, "Walls");
        agreement.op("newentry");
        // Row 1 becomes a child of row 0 by taking row 0's generated newlistingid as its parent
        // id.
        agreement.set("subaddtype", 1, "2").set("superlistingid", 1, agreement.value("newlistingid", 0));
        agreement.row("cardentry", 1);
        assertEquals("1", agreement.view().getPageCache().get("curModelRow"));
        agreement.row("cardentry", 0);
        assertEquals("0", agreement.view().getPageCache().get("curModelRow"));
        // Returning to card 0 disables subaddtype on row 0, which now has a child.
        assertEquals(Boolean.FALSE, agreement.view().getEnabledStates().get("subaddtype#0"));
    }

    @Test
    void contractPickListAndDetailFollowTheDirection() {
        Ui agreement = Ui.openNew("pmct_inaddagreement");
        // The contract pick lists differ by direction and are compared in the order they are
        // returned.
        assertEquals(List.of(11L, 16L, 17L, 20L, 22L, 19L), agreement.f7("contract").rowPks());
        Ui out = Ui.openNew("pmct_outaddagreement");
        assertEquals(List.of(13L, 23L), out.f7("contract").rowPks());
        out.set("contract", 13L).detail("contract", 0);
        assertEquals("pmct_outcontract", lastChild(out).getEntityId());
        assertEquals(OperationStatus.VIEW, lastChild(out).getFormShowParameter().getStatus());
        out.detail("project", 0);
        assertEquals("bd_project", lastChild(out).getEntityId());
    }

    @Test
    void aContractWithAnOpenClaimOrAgreementIsRefused() {
        // Contract 16 raises message _7 and is cleared. Contract 17 asks for confirmation and is
        // cleared too, and answering yes opens bill 541.
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 16L);
        assertEquals(List.of("ContAddAgreementEditPlugin_7"), keys(agreement));
        assertNull(agreement.value("contract"));
        agreement.set("contract", 17L);
        assertEquals("ContAddAgreementEditPlugin_15", agreement.confirm().key());
        assertNull(agreement.value("contract"));
        agreement.yes();
        assertEquals("541", String.valueOf(((BillShowParameter) lastChild(agreement).getFormShowParameter()).getPkId()));
    }

    @Test
    void aContractBringsProjectRatesTotalsCardsAndPlan() {
        Ui out = Ui.openNew("pmct_outaddagreement").set("contract", 13L);
        assertEquals(51L, id(out.value("project")));
        assertEquals(91L, id(out.value("taxrate")));
        assertAmount("260", out.value("srctaxamount"));
        assertAmount("2260", out.value("latestamountoftax"));
        // The contract's cards come in with compare types "(+)" and "(-)". Clearing the contract
        // empties the cards and hides the pay plan.
        assertEquals(List.of("(+)", "(-)"), List.of(out.value("cmptype", 0), out.value("cmptype", 1)));
        assertEquals(3, out.model().getEntryRowCount("payplanentry"));
        assertEquals("COMPLETE", out.value("taskcompletestate", 0));
        assertTrue(out.view().isVisible("additionpayplan"));
        out.set("contract", null);
        assertEquals(0, out.model().getEntryRowCount("cardentry"));
        assertFalse(out.view().isVisible("additionpayplan"));

        Ui in = Ui.openNew("pmct_inaddagreement").set("contract", 11L);
        assertEquals(List.of("First collection", "Second collection"), List.of(in.value("incomeitemname", 0), in.value("incomeitemname", 1)));
    }

    @Test
    void theAddedAmountGivesTaxAndLatestTotals() {
        // 113 with tax splits into 100 and 13 tax, a 1.13 factor. The latest total 1243 is 113
        // above 1130, and addamount 200 gives 226 back by the same factor.
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 11L).set("addamountoftax", 113);
        assertAmount("100", agreement.value("addamount"));
        assertAmount("13", agreement.value("taxamount"));
        assertAmount("1243", agreement.value("latestamountoftax"));
        agreement.set("addamount", 200);
        assertAmount("226", agreement.value("addamountoftax"));
    }

    @Test
    void listingRowChangesAddUpToTheCardAndHeaderWithinTheirLimits() {
        // Listing 902 holds 10 at 1130 with tax, which is 113 each, so a change of 2 is 226. The
        // new total is 1130 + 226 = 1356, and the card and header sums also show 226.
        Ui agreement = withRow("0").set("listid", 0, 902L).set("changeqty", 0, 2);
        assertAmount("226", agreement.value("changeamountoftax", 0));
        assertAmount("1356", agreement.value("totalchangedamtoftax", 0));
        assertAmount("226", agreement.value("totaloftaxamount", 0));
        assertAmount("226", agreement.value("addamountoftax"));
        // A change of -20 would leave 10 - 20 = -10 and is refused with message _6.
        agreement.set("changeqty", 0, -20);
        assertEquals(List.of("ContAddAgreementEditPlugin_6"), keys(agreement));

        // An affected quantity of 20, above the 10 held, is refused and reset to 0.
        Ui priced = withRow("1").set("listid", 0, 902L).set("affectedqty", 0, 20);
        assertEquals(List.of("ContAddAgreementEditPlugin_16"), keys(priced));
        assertAmount("0", priced.value("affectedqty", 0));

        // 3 × 113 gives 339 with tax and 300 without.
        Ui added = withRow("2").set("materiel", 0, 95L).set("qty", 0, 3).set("priceoftax", 0, 113);
        assertAmount("339", added.value("oftax", 0));
        assertAmount("300", added.value("amount", 0));
        // A 17-digit quantity is refused with message _5.
        added.set("qty", 0, new BigDecimal("99999999999999999"));
        assertEquals(List.of("ContAddAgreementEditPlugin_5"), keys(added));
    }

    @Test
    void aSystemNumberTakenInTheListingIsPutBack() {
        // A new kind "2" row is numbered "003". Typing "001", which is already in use, is refused
        // and "003" is put back.
        Ui agreement = withRow("2");
        assertEquals("003", agreement.value("sysnum", 0));
        agreement.set("sysnum", 0, "001");
        assertEquals(List.of("ContAddAgreementEditPlugin_12"), keys(agreement));
        assertEquals("003", agreement.value("sysnum", 0));
    }

    @Test
    void newRowsNeedACardAndAClosedContractsAgreementCannotBeUnaudited() {
        // With contract 19, newentry fails with message _0.
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 19L);
        assertFalse(agreement.op("newentry").isSuccess());
        assertEquals(List.of("ContAddAgreementEditPlugin_0"), keys(agreement));

        // Agreement 552 cannot be unaudited and raises message _14.
        Ui closed = Ui.open("pmct_outaddagreement", 552L);
        assertFalse(closed.op("unaudit").isSuccess());
        assertEquals(List.of("ContAddAgreementEditPlugin_14"), keys(closed));
    }
}
