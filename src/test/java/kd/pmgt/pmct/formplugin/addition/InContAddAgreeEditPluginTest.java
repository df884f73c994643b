/*
 * These tests drive the income-side addition agreement form, pmct_inaddagreement, through the Ui
 * helper, using the "changes" seed records. Each test opens a new agreement and usually picks
 * contract 11, which fills the header and the plan rows that later steps index into. The tests
 * cover how budget items reach the header and listing rows, how plan percentages and amounts
 * recompute from one shared base, and how node and strategy changes on linked rows ask for
 * confirmation. They also cover which plan rows may be added or deleted, and the child views
 * opened by compare and submit. Assertions read values and enabled states back from the same Ui
 * after each action.
 */
package kd.pmgt.pmct.formplugin.addition;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static kd.pmgt.pmct.formplugin.addition.ContAddAgreementEditPluginTest.withRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class InContAddAgreeEditPluginTest {

    @BeforeEach
    void seed() {
        // The seeds are reloaded before every test, so each test starts from the same records
        // whatever ran before it.
        Seeds.load("changes");
    }

    @Test
    void theContractsBudgetItemIsCopiedAndRowBudgetItemsComeFromItsProject() {
        Ui agreement = Ui.openNew("pmct_inaddagreement");
        // The header budget item stays hidden until a contract is set. Picking contract 11 copies
        // that contract's budget item, 21, into the header and locks the field.
        assertFalse(agreement.view().isVisible("budgetitem"));
        agreement.set("contract", 11L);
        assertEquals(21L, id(agreement.value("budgetitem")));
        assertEquals(Boolean.FALSE, agreement.view().getEnabledStates().get("budgetitem"));
        // newentry adds listing row 0. With subaddtype "2", the row's budget pick list offers only
        // item 21.
        agreement.row("cardentry", 0).op("newentry");
        agreement.set("subaddtype", 0, "2");
        assertEquals(List.of(21L), agreement.f7("listingbudgetitem", 0).rowPks());
        // With subaddtype "0" and listing 902 chosen, the row takes item 21 from the listing. The
        // row's cell is then locked, which the key "listingbudgetitem#0" (field name plus row
        // index) shows.
        agreement.set("subaddtype", 0, "0").set("listid", 0, 902L);
        assertEquals(21L, id(agreement.value("listingbudgetitem", 0)));
        assertEquals(Boolean.FALSE, agreement.view().getEnabledStates().get("listingbudgetitem#0"));

        // Contract 19 leads to no row budget pick list, and _12 is the only message key shown.
        Ui noProject = Ui.openNew("pmct_inaddagreement").set("contract", 19L);
        // The card row is created in the model first, so row 0 exists when newentry runs on it.
        noProject.model().createNewEntryRow("cardentry");
        noProject.row("cardentry", 0).op("newentry");
        assertNull(noProject.f7("listingbudgetitem", 0));
        assertEquals(List.of("InContAddAgreeEditPlugin_12"), keys(noProject));
    }

    @Test
    void percentAndAmountFollowEachOtherAgainstTheLatestTotal() {
        // The asserted numbers fit a base of 1130 plus addamountoftax. With 113 added, the base is
        // 1243, so 124.3 on row 1 gives 10 percent.
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 11L).set("addamountoftax", 113);
        agreement.set("incomeamountoftax", 1, 124.3);
        assertAmount("10", agreement.value("incomepercent", 1));
        // Against the same 1243 base, 20 percent on row 0 gives 248.6.
        agreement.set("incomepercent", 0, 20);
        assertAmount("248.6", agreement.value("incomeamountoftax", 0));
        // Raising addamountoftax to 1130 makes the base 2260. calculateamount keeps row 0 at 20
        // percent and recomputes its amount as 452.
        agreement.set("addamountoftax", 1130).op("calculateamount");
        assertAmount("452", agreement.value("incomeamountoftax", 0));
        // Dropping back to 113 makes the base 1243 again. calculateratio keeps the amount of 452
        // and recomputes the percent: 452 / 1243 = 36.36 at two places.
        agreement.set("addamountoftax", 113).op("calculateratio");
        assertAmount("36.36", agreement.value("incomepercent", 0));
    }

    @Test
    void nodeChangesOnALinkedRowAreConfirmedAndCancelPutsTheOldOneBack() {
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 11L);
        // Plan row 0 is linked to a node, and the node pick list offers 401 and 402.
        assertEquals(List.of(401L, 402L), agreement.f7("nodesetting", 0).rowPks());
        agreement.set("nodesetting", 0, 402L);
        // Changing the node asks for confirmation _17. Answering no puts back 401.
        assertEquals("InContAddAgreeEditPlugin_17", agreement.confirm().key());
        agreement.no();
        assertEquals(401L, id(agreement.value("nodesetting", 0)));
        // Changing the control strategy asks for confirmation _18. Answering no puts back "1".
        agreement.set("ctrlstrategy", 0, "2");
        assertEquals("InContAddAgreeEditPlugin_18", agreement.confirm().key());
        agreement.no();
        assertEquals("1", agreement.value("ctrlstrategy", 0));
        // Accepting the node change keeps 402 and sets the row's task completion state to
        // INCOMPLETE.
        agreement.set("nodesetting", 0, 402L).yes();
        assertEquals("INCOMPLETE", agreement.value("taskcompletestate", 0));
        agreement.set("ctrlstrategy", 0, "2");
        assertEquals("InContAddAgreeEditPlugin_18", agreement.confirm().key());
        agreement.yes();
        // Opening the detail of the node shows pmpt_reporttaskview as the latest child view.
        agreement.detail("nodesetting", 0);
        assertEquals("pmpt_reporttaskview", lastChild(agreement).getEntityId());
    }

    @Test
    void planRowsNeedAContractAndTrackedItemsCannotBeDeleted() {
        Ui agreement = Ui.openNew("pmct_inaddagreement");
        // Without a contract, newincomeentry is refused and _13 is the only message key.
        assertFalse(agreement.op("newincomeentry").isSuccess());
        assertEquals(List.of("InContAddAgreeEditPlugin_13"), keys(agreement));
        agreement.set("contract", 11L).op("newincomeentry");
        // The new plan row lands at index 2, and its control strategy cell is locked.
        assertEquals(Boolean.FALSE, agreement.view().getEnabledStates().get("ctrlstrategy#2"));
        // Deleting row 1 is refused. Its message _15 is the second key recorded, after the earlier
        // _13.
        agreement.row("incomeplanentry", 1);
        assertFalse(agreement.op("deleteincomeentry").isSuccess());
        assertEquals("InContAddAgreeEditPlugin_15", keys(agreement).get(1));
        // Row 2, the one just added, can be deleted, which brings the count back to 2.
        agreement.row("incomeplanentry", 2).op("deleteincomeentry");
        assertEquals(2, agreement.model().getEntryRowCount("incomeplanentry"));
    }

    @Test
    void comparingOpensThePlanChangeAndSubmitCarriesThePlanPanelState() {
        Ui agreement = Ui.openNew("pmct_inaddagreement").set("contract", 11L);
        // viewcompare opens pmct_incomeplanchange as a modal in view status. It passes changetype
        // ADDITION and the plan rows as JSON text in entrydata, where the plan item id 301 appears
        // as a quoted string.
        agreement.op("viewcompare");
        FormView compare = lastChild(agreement);
        assertEquals("pmct_incomeplanchange", compare.getEntityId());
        assertEquals(ShowType.Modal, compare.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, compare.getFormShowParameter().getStatus());
        assertEquals("ADDITION", compare.getFormShowParameter().getCustomParam("changetype"));
        assertTrue(compare.getFormShowParameter().getCustomParam("entrydata").toString().contains("\"conplanitemid\":\"301\""));

        // After submit, the submit operation carries the option variable visible set to "true",
        // and refresh is the last operation run.
        agreement.op("submit");
        List<FormOperate> operations = agreement.view().getOperations();
        assertEquals("true", operations.stream().filter(op -> "submit".equals(op.getOperateKey())).findFirst().get()
                .getOption().getVariableValue("visible"));
        assertEquals("refresh", operations.get(operations.size() - 1).getOperateKey());
        // The changed flag is set by hand just before closing, and closing leaves it cleared.
        agreement.model().setDataChanged(true);
        agreement.view().close();
        assertFalse(agreement.model().isDataChanged());
    }
}
