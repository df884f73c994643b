/*
 * Tests the outgoing final settlement form pmct_outfinalsettle against the "contracts" seed.
 * settleContract13 opens a new bill, checks that contracts 13, 16 and 17 are offered, and selects
 * 13. From there the tests check an added card and a deducted card with a parent-child tree, and
 * how a leaf edit rolls up to its parent, its card and the header. Other tests show contract 17
 * refused, contract 16 dropped, and opening saved bills 42 and 46 with and without a rate update.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import static kd.pmgt.pmct.formplugin.contsettle.InFinalSettleBillPluginTest.assertAmount;
import static kd.pmgt.pmct.formplugin.contsettle.InFinalSettleBillPluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class OutFinalSettleBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contracts");
    }

    private static Ui settleContract13() {
        Ui bill = Ui.openNew("pmct_outfinalsettle");
        // The pick list must hold exactly 13, 16 and 17 before selecting, so this helper fails
        // early if the seed changes.
        assertEquals(List.of(13L, 16L, 17L), bill.f7("contract").rowPks());
        bill.select(13L);
        return bill;
    }

    @Test
    void contractBuildsAddedAndDeductedCardsWithTheirTrees() {
        Ui bill = settleContract13();
        assertAmount("1100", bill.value("amount"));
        assertAmount("143", bill.value("tax"));
        assertEquals(22L, id(bill.value("cbudgetitem")));
        assertEquals(2, bill.model().getEntryRowCount("cardentry"));
        // Row 0 is the added card and row 1 is the deducted card, marked "(-)".
        assertEquals("(-)", bill.value("cmptype", 1));

        DynamicObject parent = bill.model().getEntryRowEntity("treesubentryentity", 0);
        DynamicObject leaf = bill.model().getEntryRowEntity("treesubentryentity", 1);
        // The leaf points to its parent through pid, which holds the parent row's primary key.
        assertEquals(parent.getPkValue(), leaf.get("pid"));
        assertAmount("1130", parent.get("listfinalsettle"));
        assertAmount("130", leaf.get("listfinalsettletax"));
        assertAmount("1000", leaf.get("sublistfinalsettle"));
        // The header stays 100 below the added card's figures: 1130 gives 1030 with tax, and 1000
        // gives 900 without. The same 100 gap shows in treeEditRollsUpToParentCardAndHeader, where
        // 565 gives 465.
        assertAmount("1030", bill.value("apptaxamount"));
        assertAmount("900", bill.value("appamount"));
        assertEquals("pmct_outcontract", bill.detail("contract", 0).child().view().getEntityId());
        assertEquals("bd_project", bill.detail("project", 0).child().view().getEntityId());
        bill.set("project", 52L);
        assertNull(bill.value("contract"));
    }

    @Test
    void treeEditRollsUpToParentCardAndHeader() {
        // Selects card row 0 first so the tree rows belong to the added card, then sets leaf row 1
        // to 565.
        Ui bill = settleContract13().row("cardentry", 0).set("listfinalsettle", 1, 565);
        // The parent at tree row 0 takes the leaf's 565, and so does the card's totaloftaxamount.
        assertAmount("565", bill.value("listfinalsettle", 0));
        assertAmount("565", bill.value("totaloftaxamount", 0));
        assertAmount("465", bill.value("apptaxamount"));
    }

    @Test
    void contractWithAFinalSettlementIsRefused() {
        Ui bill = Ui.openNew("pmct_outfinalsettle");
        bill.f7("contract").select(17L);
        // Contract 17 is refused with notice _19.
        assertEquals("OutFinalSettleBillPlugin_19", bill.notices().get(0).key());
    }

    @Test
    void contractWithAnUnauditedClaimIsDropped() {
        Ui bill = Ui.openNew("pmct_outfinalsettle");
        bill.f7("contract").select(16L);
        // Contract 16 raises notice _15 and is also removed from the field.
        assertEquals("OutFinalSettleBillPlugin_15", bill.notices().get(0).key());
        assertNull(bill.value("contract"));
    }

    @Test
    void openingTakesTheContractsLatestRateAndSaysSo() {
        // Opening bill 42 applies rate 92 and shows confirmation _18, while entryentity stays
        // hidden.
        Ui bill = Ui.open("pmct_outfinalsettle", 42L);
        assertEquals(92L, id(bill.value("taxrate")));
        assertEquals("OutFinalSettleBillPlugin_18", bill.confirm().key());
        assertFalse(bill.view().isVisible("entryentity"));

        // Bill 46 has status C, so it keeps its stored rate 91 and shows no confirmation.
        Store.seed("{\"pmct_outfinalsettle\": [{\"id\": 46, \"billno\": \"FS-5\", \"billstatus\": \"C\", \"paydirection\": \"out\", \"contract\": 17, \"taxrate\": 91}]}");
        Ui audited = Ui.open("pmct_outfinalsettle", 46L);
        assertEquals(91L, Store.find("pmct_outfinalsettle", 46L).getReferenceId("taxrate"));
        assertNull(audited.confirm());
    }
}
