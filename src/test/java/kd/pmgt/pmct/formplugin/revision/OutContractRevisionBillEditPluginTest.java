/*
 * Checks the expense contract revision bill, opened new as pmct_outcontractrevision on contract
 * 13. The tests cover percent and amount against one total, new payment plan rows taking a
 * supplier, protected rows, node confirmation and the fund plan comparison.
 */
package kd.pmgt.pmct.formplugin.revision;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class OutContractRevisionBillEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    private static Ui change() {
        return Ui.openNew("pmct_outcontractrevision").set("contract", 13L);
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheLatestTotal() {
        Ui change = change();
        change.set("paypercent", 0, 10);
        // 10 percent giving 226 implies a total of 2260. Row 1 then gives 452 / 2260 = 20 percent.
        assertAmount("226", change.value("payamountoftax", 0));
        change.set("payamountoftax", 1, 452);
        assertAmount("20", change.value("paypercent", 1));
    }

    @Test
    void newPlanRowsGoToPartyBAndPaidItemsStay() {
        Ui change = change();
        change.op("addpayplan");
        // The added plan row is index 3. Its supplier defaults to 85, and the picker offers 85 and
        // 86.
        assertEquals(85L, id(change.value("supplier", 3)));
        assertEquals(List.of(85L, 86L), change.f7("supplier", 3).rowPks());
        change.row("changepayplanentry", 1);
        assertFalse(change.op("deletepayplan").isSuccess());
        assertEquals(List.of("OutContractRevisionBillEditPlugin_1"), keys(change));
    }

    @Test
    void nodeChangesAreConfirmedAndComparingOpensTheFundPlanChange() {
        Ui change = change();
        change.set("nodesetting", 0, 404L);
        assertEquals("OutContractRevisionBillEditPlugin_2", change.confirm().key());
        change.no();
        // Declining the confirmation restores 403, a value the test never set itself.
        assertEquals(403L, id(change.value("nodesetting", 0)));
        change.op("viewcompare");
        assertEquals("pmct_fundplanchange", lastChild(change).getEntityId());
    }
}
