/*
 * Checks the income contract revision bill. Each test opens a new pmct_incontractrevision form,
 * mostly on contract 11, after the "changes" seed is loaded. The tests cover four areas. Percent
 * and amount are worked out from each other against one total. Changing the node on a row asks for
 * confirmation, and declining puts the old node back. Plan rows can be added only once a contract
 * is set, and some can't be deleted. Comparing opens the income plan change in view mode, and
 * submitting sets a visible option.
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

import kd.bos.bill.OperationStatus;
import kd.bos.form.operate.FormOperate;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class InContractRevisionBillEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    private static Ui change() {
        return Ui.openNew("pmct_incontractrevision").set("contract", 11L);
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheLatestTotal() {
        Ui change = change();
        change.set("incomepercent", 0, 10);
        // 10 percent giving 113 means the total behind it is 1130.
        assertAmount("113", change.value("incomeamountoftax", 0));
        change.set("incomeamountoftax", 1, 271.2);
        // The reverse calculation uses the same total: 271.2 / 1130 = 24 percent.
        assertAmount("24", change.value("incomepercent", 1));
        // Row 0 is cleared first, so calculateamount works from the percent alone: 50 percent of
        // 1130 is 565.
        change.set("incomepercent", 0, 0).set("incomeamountoftax", 0, 0);
        change.set("incomepercent", 0, 50).op("calculateamount");
        assertAmount("565", change.value("incomeamountoftax", 0));
    }

    @Test
    void nodeChangesOnALinkedRowAreConfirmedAndCancelPutsTheOldOneBack() {
        Ui change = change();
        assertEquals(List.of(401L, 402L), change.f7("nodesetting", 0).rowPks());
        change.set("nodesetting", 0, 402L);
        // Picking 402 is not applied straight away. A confirmation with this key is raised, and
        // answering no restores 401.
        assertEquals("InContractRevisionBillEditPlugin_1", change.confirm().key());
        change.no();
        assertEquals(401L, id(change.value("nodesetting", 0)));
    }

    @Test
    void planRowsNeedAContractAndTrackedItemsCannotBeDeleted() {
        Ui change = Ui.openNew("pmct_incontractrevision");
        // With no contract set, the plan operation fails, and its message key is the only one
        // raised.
        assertFalse(change.op("newchanplan").isSuccess());
        assertEquals(List.of("InContractRevisionBillEditPlugin_5"), keys(change));
        // With contract 11 set, the plan entry ends up with three rows.
        change.set("contract", 11L).op("newchanplan");
        assertEquals(3, change.model().getEntryRowCount("incomeplanentry"));
        change.row("incomeplanentry", 1);
        assertFalse(change.op("deletecollect").isSuccess());
        // Index 1 is checked because message keys pile up across operations, and the
        // missing-contract key is still at index 0.
        assertEquals("InContractRevisionBillEditPlugin_6", keys(change).get(1));
    }

    @Test
    void comparingBudgetItemsAndSubmitFollowTheContract() {
        Ui change = change();
        change.op("viewcompare");
        assertEquals("pmct_incomeplanchange", lastChild(change).getEntityId());
        assertEquals(OperationStatus.VIEW, lastChild(change).getFormShowParameter().getStatus());
        // The budget item picker takes no row index and offers only 21.
        assertEquals(List.of(21L), change.f7("budgetitem").rowPks());
        change.op("submit");
        FormOperate submit = change.view().getOperations().stream().filter(op -> "submit".equals(op.getOperateKey())).findFirst().get();
        // The option value is compared as the text "true", not as a boolean.
        assertEquals("true", submit.getOption().getVariableValue("visible"));
        assertEquals("First collection", change.value("incomeitemname", 0));
    }
}
