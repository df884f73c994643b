/*
 * Tests cover the contract revision form, pmct_contractrevision. It opens with a contractId and a
 * pay direction, and it either reopens that contract's open revision or creates a new one that
 * copies the contract, its risks and attachments. Further tests check the colouring of changes in
 * audit view, recounting plan rows, protecting used pay rows, the comparison dialogs, refresh
 * after submit, and refusing unaudit on a closed contract. The changes fixture is loaded before
 * each test.
 */
package kd.pmgt.pmct.formplugin.revision;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractRevisionEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    private static Ui revise(long contractId, String direction) {
        return Ui.openNew("pmct_contractrevision", Map.of("contractId", contractId, "paydirection", direction));
    }

    @Test
    void aContractsOpenRevisionIsReopenedElseANewOneCopiesTheContract() {
        // Contract 23 already has open revision 213, so that revision is opened instead of a new
        // one.
        assertEquals(213L, revise(23L, "out").model().getDataEntity().getPkValue());

        // Contract 22 has no open revision. The new one gets a positive id and copies the
        // contract's name, risk rows and one attachment.
        Ui revision = revise(22L, "in");
        Object id = revision.model().getDataEntity().getPkValue();
        assertTrue((Long) id > 0);
        assertEquals("Changing", revision.value("contractname"));
        assertEquals("Flood", revision.value("riskname", 0));
        assertEquals(1, AttachmentServiceHelper.getAttachments("pmct_contractrevision", id, "attachmentpanel").size());

        Ui again = revise(11L, "in");
        assertEquals("Design", again.value("contractname"));
        assertEquals(1, AttachmentServiceHelper.getAttachments("pmct_contractrevision", again.model().getDataEntity().getPkValue(), "attachmentpanel").size());
    }

    @Test
    void openedForAuditTheChangesAgainstThePreviousVersionAreColoured() {
        // In audit view, fields that differ from the previous version get a red font. The risk
        // grid gives row 0's name cell one background colour and row 1 another.
        Ui revision = Ui.open("pmct_contractrevision", 212L, Map.of("contractId", 11L, "paydirection", "in"), BillOperationStatus.AUDIT);
        List<String> updates = revision.view().getControlUpdates();
        assertTrue(updates.contains("contractname {fc=#FF0000}"));
        assertTrue(updates.contains("payrate {fc=#FF0000}"));
        EntryGrid risks = revision.view().getControl("riskentry");
        assertEquals(Map.of("riskname#0", "#dee5f7"), risks.getCellBackColors());
        assertEquals(Map.of(1, "#e5f1e9"), risks.getRowBackColors());
    }

    @Test
    void planRowsAreRecountedAndUsedItemsStay() {
        Ui revision = revise(22L, "in");
        // With a single new income row, adjust gives it 100%, which is the full 1000.
        revision.op("newincomeentry");
        revision.op("adjust");
        assertAmount("100", revision.value("incomepercent", 0));
        assertAmount("1000", revision.value("incomeamount", 0));

        Ui out = revise(23L, "out");
        // Deleting pay-plan row 1 is refused with _15.
        out.row("outcontpayplanentry", 1);
        assertFalse(out.op("deletepayentry").isSuccess());
        assertEquals(List.of("ContractRevisionEditPlugin_15"), keys(out));
    }

    @Test
    void comparisonsOpenThePlanChangesAndAClosedContractsRevisionCannotBeUnaudited() {
        Ui out = revise(23L, "out");
        // Both comparisons open modally: showcompare opens the fund plan change and
        // showincomecompare opens the income plan change.
        out.op("showcompare");
        assertEquals("pmct_fundplanchange", lastChild(out).getEntityId());
        assertEquals(ShowType.Modal, lastChild(out).getFormShowParameter().getOpenStyle().getShowType());
        Ui in = revise(22L, "in");
        in.op("showincomecompare");
        assertEquals("pmct_incomeplanchange", lastChild(in).getEntityId());
        // Submit ends with a refresh operation.
        in.op("submit");
        assertEquals("refresh", in.view().getOperations().get(in.view().getOperations().size() - 1).getOperateKey());

        // The revision is audited (C) on contract 15, and unaudit is refused with _13.
        Store.seed("{\"pmct_contractrevision\": [{\"id\": 214, \"billno\": \"RV-14\", \"billstatus\": \"C\", \"contract\": 15, \"versionnumber\": 1}]}");
        Ui closed = Ui.open("pmct_contractrevision", 214L);
        assertFalse(closed.op("unaudit").isSuccess());
        assertEquals(List.of("ContractRevisionEditPlugin_13"), keys(closed));
    }

    @Test
    void aNewRevisionKeepsItsTypedPlanWhenSubmitRefreshesIt() {
        Ui revision = revise(22L, "in");
        revision.op("newincomeentry");
        // The 300 typed into the new revision is still there after the refresh that follows
        // submit.
        revision.set("incomeamount", 0, 300);
        assertTrue(revision.op("submit").isSuccess());
        assertAmount("300", revision.value("incomeamount", 0));
    }
}
