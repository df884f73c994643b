/*
 * Tests the claim bill edit form on a settling income claim. It covers the defaults set when the
 * form binds, the tax split of the claim amount, and listing rows inside the first card with their
 * numbers, rates and amounts. It also covers picking a listing or a parent, and the guards on
 * system numbers and unaudit. Contract 11 from the changes seed offers listings 901 to 903 and
 * rate 91, and withRow builds the shared starting point for most tests.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ClaimTplEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /** A new settling income claim on contract 11 with a new row of the given kind in the first card. */
    static Ui withRow(String subClaimType) {
        Ui claim = Ui.openNew("pmct_inclaimbill").set("isneedsettle", true).set("contract", 11L).row("kapianentry", 0);
        // newentry adds the row to the inner grid of the first card, so the new row is index 0
        // there.
        claim.op("newentry");
        return claim.set("subclaimtype", 0, subClaimType);
    }

    @Test
    void bindingSetsTheFixedPayItemShowsTheListingAndStartsOnTheFirstCard() {
        Ui claim = Ui.openNew("pmct_inclaimbill");
        // The pay item is fixed on bind. The listing card shows only once the claim settles and
        // has a contract, and the page cache records the current card row, 0 and then 1 after
        // moving.
        assertEquals(849909148731577344L, id(claim.value("contpayitem")));
        assertFalse(claim.view().isVisible("kapianentry"));
        claim.set("isneedsettle", true).set("contract", 11L);
        assertTrue(claim.view().isVisible("kapianentry"));
        assertEquals("0", claim.view().getPageCache().get("curListRow"));
        claim.row("kapianentry", 1);
        assertEquals("1", claim.view().getPageCache().get("curListRow"));
    }

    @Test
    void aClaimAmountWithTaxGivesTheNetAmountAndTax() {
        // 113 including tax splits into 100 net and 13 tax, which is a 13% rate.
        Ui claim = Ui.openNew("pmct_inclaimbill").set("contract", 11L).set("claimoftaxamount", 113);
        assertAmount("100", claim.value("claimamount"));
        assertAmount("13", claim.value("taxamount"));
    }

    @Test
    void aNewListingRowGetsAnIdATopLevelNumberAndTheContractRate() {
        Ui claim = withRow("2");
        // A new row gets a positive listing id, the top-level number 003 and the contract's rate
        // 91.
        assertTrue((Long) claim.value("newlistingid", 0) > 0);
        assertEquals("003", claim.value("sysnum", 0));
        assertEquals(91L, id(claim.value("rateobj", 0)));
        // Quantity 2 at price 100 plus 13% tax gives 226, which becomes the row value, the row
        // total and the claim total.
        claim.set("materiel", 0, 95L).set("qty", 0, 2).set("price", 0, 100);
        assertAmount("226", claim.value("oftax", 0));
        assertAmount("226", claim.value("totaloftaxamount", 0));
        assertAmount("226", claim.value("claimoftaxamount"));
        // Switching the row to subclaimtype 3 clears its material.
        claim.set("subclaimtype", 0, "3");
        assertEquals(null, claim.value("materiel", 0));
    }

    @Test
    void aPickedListingFillsTheRowUnlessASettlementHoldsIt() {
        Ui claim = withRow("0");
        // The listing picker offers 901, 902 and 903. Picking 902 copies quantity 10 and 1130
        // including tax, which is 113 per unit.
        assertEquals(List.of(901L, 902L, 903L), claim.f7("listid", 0).rowPks());
        claim.set("listid", 0, 902L);
        assertAmount("10", claim.value("qty", 0));
        assertAmount("1130", claim.value("oftax", 0));
        // A change count of 2 gives 2 × 113 = 226 as the row total.
        claim.set("changecount", 0, 2);
        assertAmount("226", claim.value("totaloftaxamount", 0));
        // Listing 903 is held by a settlement, so the pick is refused with _4 and 902 stays.
        claim.set("listid", 0, 903L);
        assertEquals(List.of("ClaimTplEditPlugin_4"), keys(claim));
        assertEquals(902L, id(claim.value("listid", 0)));
    }

    @Test
    void listingRowsCannotBeEditedOnAClaimThatDoesNotSettle() {
        Ui claim = Ui.openNew("pmct_inclaimbill").set("contract", 11L).row("kapianentry", 0);
        claim.op("newentry");
        // On a claim that does not settle, a typed listing name is not stored and the model keeps
        // an empty string.
        claim.set("listname", 0, "Typed");
        assertEquals("", claim.model().getDataEntity().getDynamicObjectCollection("kapianentry").get(0)
                .getDynamicObjectCollection("entryentity").get(0).getString("listname"));
    }

    @Test
    void theParentPickerLinksTheRowAndNumbersItUnderTheParent() {
        // A type-2 row is added after a named type-3 row, and the parent picker is opened for it.
        Ui claim = withRow("3").set("listname", 0, "Walls");
        claim.op("newentry");
        claim.set("subclaimtype", 1, "2");
        claim.click("superlistingname");
        Ui picker = Ui.of(lastChild(claim));
        List<Object> rows = picker.model().getEntryEntity("treeentryentity").stream().map(DynamicObject::getPkValue).toList();
        // Returning tree row 901 links it as the parent and numbers the row 001.002 beneath it.
        picker.cell("treeentryentity", rows.indexOf(901L)).op("doreturndata");
        assertEquals(901L, id(claim.value("parentlisting", 1)));
        assertEquals("001.002", claim.value("sysnum", 1));
    }

    @Test
    void clearingTheParentNameMakesTheRowTopLevelWithoutAParent() {
        Ui claim = withRow("2");
        claim.click("superlistingname");
        Ui picker = Ui.of(lastChild(claim));
        List<Object> rows = picker.model().getEntryEntity("treeentryentity").stream().map(DynamicObject::getPkValue).toList();
        picker.cell("treeentryentity", rows.indexOf(901L)).op("doreturndata");
        assertEquals(901L, claim.value("superlistingid", 0));
        // Clearing the parent name makes the row top-level again, with number 003, superlistingid
        // 0 and no parent.
        claim.set("superlistingname", 0, "");
        assertEquals("003", claim.value("sysnum", 0));
        assertEquals(0L, claim.value("superlistingid", 0));
        assertEquals(null, claim.value("parentlisting", 0));
    }

    @Test
    void aTakenSystemNumberIsPutBackAndAClosedContractsClaimCannotBeUnaudited() {
        // Typing the taken number 001 raises _1 and puts 003 back.
        Ui claim = withRow("2").set("sysnum", 0, "001");
        assertEquals(List.of("ClaimTplEditPlugin_1"), keys(claim));
        assertEquals("003", claim.value("sysnum", 0));

        // An audited outgoing claim on contract 15 cannot be unaudited and raises _5.
        Store.seed("{\"pmct_outclaimbill\": [{\"id\": 571, \"billno\": \"CL-9\", \"billstatus\": \"C\", \"contract\": 15}]}");
        Ui closed = Ui.open("pmct_outclaimbill", 571L);
        assertFalse(closed.op("unaudit").isSuccess());
        assertEquals(List.of("ClaimTplEditPlugin_5"), keys(closed));
    }
}
