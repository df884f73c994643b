/*
 * Tests the incoming final settlement form pmct_infinalsettle against the "contracts" seed.
 * Choosing a contract fills the header amounts, a card row and a listing tree. Editing a tree leaf
 * re-sums the card and header totals. Opening saved bill 44 takes the contract's latest tax rate
 * and tells the user, and changing the project clears the contract and its figures. assertAmount
 * and id are package-level statics that OutFinalSettleBillPluginTest imports as well.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class InFinalSettleBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contracts");
    }

    /**
     * Uses compareTo instead of equals so that scale is ignored: "565" matches 565.00. A
     * non-BigDecimal actual throws ClassCastException, and null throws NullPointerException.
     */
    static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }

    /**
     * The value must be a DynamicObject whose primary key is a Long, or the casts fail.
     */
    static long id(Object basedata) {
        return (Long) ((DynamicObject) basedata).getPkValue();
    }

    @Test
    void contractFillsAmountsCardsAndListingTree() {
        Ui bill = Ui.openNew("pmct_infinalsettle");
        assertNotNull(bill.value("bizdate"));
        // A new bill keeps entryentity hidden and offers contracts 11 and 12 to choose from.
        assertFalse(bill.view().isVisible("entryentity"));
        assertEquals(List.of(11L, 12L), bill.f7("contract").rowPks());

        bill.f7("contract").select(11L);
        assertEquals(11L, id(bill.value("contract")));
        assertEquals(51L, id(bill.value("project")));
        assertEquals(91L, id(bill.value("taxrate")));
        assertAmount("1100", bill.value("amount"));
        // These header figures all come from contract 11's seeded data at the moment it is
        // selected.
        assertAmount("113", bill.value("changetaxamount"));
        assertAmount("143", bill.value("tax"));
        assertAmount("65", bill.value("settletax"));
        assertAmount("678", bill.value("remaintaxamount"));

        assertEquals(1, bill.model().getEntryRowCount("cardentry"));
        assertEquals("(+)", bill.value("cmptype", 0));
        DynamicObject leaf = bill.model().getEntryRowEntity("treesubentryentity", 0);
        // The leaf is a freshly built tree row, not seeded row 904.
        assertNotEquals(904L, leaf.getPkValue());
        assertAmount("565", leaf.get("listfinalsettle"));
        assertAmount("65", leaf.get("listfinalsettletax"));
        // The leaf's 565 with 65 tax leaves 565 - 65 = 500 without tax. The header's apptaxamount
        // and appamount repeat 565 and 500 from the single leaf.
        assertAmount("500", leaf.get("sublistfinalsettle"));
        assertAmount("-35", leaf.get("listfinalsettlesub"));
        assertAmount("565", bill.value("apptaxamount"));
        assertAmount("500", bill.value("appamount"));
    }

    @Test
    void treeEditResumsTheCardAndHeader() {
        Ui bill = Ui.openNew("pmct_infinalsettle");
        bill.f7("contract").select(11L);
        // Setting leaf row 0 to 113 flows up to card row 0's totaloftaxamount and then to the
        // header's apptaxamount.
        bill.set("listfinalsettle", 0, 113);
        assertAmount("113", bill.value("totaloftaxamount", 0));
        assertAmount("113", bill.value("apptaxamount"));
        // The contract link opens the incoming contract form pmct_incontract.
        assertEquals("pmct_incontract", bill.detail("contract", 0).child().view().getEntityId());
    }

    @Test
    void openingTakesTheContractsLatestRateAndSaysSo() {
        // Opening saved bill 44 replaces its rate with rate 91, both on the form and in the stored
        // record. It then shows confirmation _0 with only an OK button.
        Ui bill = Ui.open("pmct_infinalsettle", 44L);
        assertEquals(91L, id(bill.value("taxrate")));
        assertEquals(91L, Store.find("pmct_infinalsettle", 44L).getReferenceId("taxrate"));
        assertEquals("InFinalSettleBillPlugin_0", bill.confirm().key());
        assertEquals(MessageBoxOptions.OK, bill.confirm().options());

        // A bill with status C keeps its stored rate 92, and no confirmation appears.
        Store.seed("{\"pmct_infinalsettle\": [{\"id\": 45, \"billno\": \"FS-4\", \"billstatus\": \"C\", \"paydirection\": \"in\", \"contract\": 12, \"taxrate\": 92}]}");
        Ui audited = Ui.open("pmct_infinalsettle", 45L);
        assertEquals(92L, Store.find("pmct_infinalsettle", 45L).getReferenceId("taxrate"));
        assertNull(audited.confirm());
    }

    @Test
    void pickListLeavesOutTheCurrentContract() {
        // With bill 44 open, the pick list drops the contract that bill already uses and leaves
        // only 11.
        assertEquals(List.of(11L), Ui.open("pmct_infinalsettle", 44L).f7("contract").rowPks());
    }

    @Test
    void anotherProjectDropsTheContractAndItsFigures() {
        Ui bill = Ui.openNew("pmct_infinalsettle");
        bill.f7("contract").select(11L);
        // A new project clears the contract, removes the card rows and resets amount to zero. The
        // project link still opens bd_project.
        bill.set("project", 52L);
        assertNull(bill.value("contract"));
        assertEquals(0, bill.model().getEntryRowCount("cardentry"));
        assertAmount("0", bill.value("amount"));
        assertTrue(bill.detail("project", 0).child().view().getEntityId().equals("bd_project"));
    }
}
