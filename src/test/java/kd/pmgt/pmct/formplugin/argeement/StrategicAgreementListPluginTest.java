/*
 * Drives the strategic agreement list: which rows it shows and the checks each list operation
 * makes before it opens a form or changes a state. The custom params of each child form show what
 * the list passes on. Within one test, keys(list) keeps every message key raised so far.
 */
package kd.pmgt.pmct.formplugin.argeement;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class StrategicAgreementListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("agreements");
    }

    private static Ui list() {
        return Ui.openList("pmct_strategicagreement");
    }

    @Test
    void theListShowsLatestAuditedAgreementsInListedStatesAndDrafts() {
        // Only 841, 842, 843 and 845 of the seeded agreements are listed, in this order.
        assertEquals(List.of(841L, 842L, 843L, 845L), list().rowPks());
    }

    @Test
    void changingAndVoidingOpenACopyMarkedWithItsSourceAfterTheirChecks() {
        Ui list = list().select(842L);
        // Draft 842 cannot be changed and raises _4. Changing 841 opens a copy that carries
        // previousbill 841 and source CHANGED.
        assertFalse(list.op("changeagreement").isSuccess());
        assertEquals(List.of("StrategicAgreementListPlugin_4"), keys(list));
        list.select(841L).op("changeagreement");
        Map<String, Object> params = lastChild(list).getFormShowParameter().getCustomParams();
        assertEquals(841L, params.get("previousbill"));
        assertEquals("CHANGED", params.get("agreementbillfrom"));

        // Voiding 845 is refused with _32, while 843 opens a cancel copy marked CANCEL.
        list.select(845L);
        assertFalse(list.op("cancelagreement").isSuccess());
        assertEquals("StrategicAgreementListPlugin_32", keys(list).get(1));
        list.select(843L).op("cancelagreement");
        assertEquals("CANCEL", lastChild(list).getFormShowParameter().getCustomParams().get("agreementbillfrom"));
    }

    @Test
    void aRefusedOrDoneChangeLeavesTheNextCopyAPlainCopy() {
        Ui list = list().select(842L);
        // A refused change must not pass its params on to the next copy, so copying 841 carries no
        // previousbill.
        assertFalse(list.op("changeagreement").isSuccess());
        list.select(841L).op("copy");
        assertEquals(null, lastChild(list).getFormShowParameter().getCustomParams().get("previousbill"));
        // After a completed change, copying 843 passes only iscopy true, so the change params are
        // cleared once they have been used.
        list.select(841L).op("changeagreement");
        list.select(843L).op("copy");
        assertEquals(Map.of("iscopy", true), lastChild(list).getFormShowParameter().getCustomParams());
    }

    @Test
    void historyVoidedVersionAndKanbanOpenTheirForms() {
        Ui list = list().select(841L);
        // Agreement 841 has no history and raises _26. The history of 845 lists 841 and 845,
        // passed as a comma-joined id string.
        assertFalse(list.op("agreementhistory").isSuccess());
        assertEquals(List.of("StrategicAgreementListPlugin_26"), keys(list));
        list.select(845L).op("agreementhistory");
        assertEquals("841,845", lastChild(list).getFormShowParameter().getCustomParams().get("agreementhistory"));
        assertEquals(List.of(841L, 845L), Ui.of(lastChild(list)).rowPks());
        // Voided history for 845 is refused with _1.
        assertFalse(list.op("cancelhistory").isSuccess());
        assertEquals("StrategicAgreementListPlugin_1", keys(list).get(1));
        // Kanban opens 845 as a bill in view status.
        list.op("agreementkanban");
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());
        assertEquals("845", String.valueOf(((kd.bos.bill.BillShowParameter) lastChild(list).getFormShowParameter()).getPkId()));
    }

    @Test
    void onlyAnApprovedAgreementIsSignedAndSignRecordsOpenInView() {
        Ui list = list().select(841L);
        // Agreement 841 cannot be signed again (_34). Agreement 843 opens the sign form, and
        // closing that form with signed true raises _16.
        assertFalse(list.op("signup").isSuccess());
        assertEquals(List.of("StrategicAgreementListPlugin_34"), keys(list));
        list.select(843L).op("signup");
        assertEquals("pmct_agreementsign", lastChild(list).getEntityId());
        list.close(Map.of("signed", true));
        assertEquals("StrategicAgreementListPlugin_16", keys(list).get(1));
        // The sign records of 841 open in view status.
        list.select(841L).op("viewsignmessage");
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());
        list.select(842L);
        // Unsigning draft 842 is refused with _22, and suspending two selected bills is refused
        // with _11.
        assertFalse(list.op("unsignup").isSuccess());
        assertEquals("StrategicAgreementListPlugin_22", keys(list).get(2));
        list.select(841L, 842L);
        assertFalse(list.op("suspendagreement").isSuccess());
        assertEquals("StrategicAgreementListPlugin_11", keys(list).get(3));
    }

    @Test
    void unsigningPutsASignedAgreementBackInTheApprovalState() {
        Ui list = list().select(841L);
        // Unsigning 841 writes APPROVAL back to its agreement state and raises _17.
        list.op("unsignup");
        assertEquals("APPROVAL", Store.find("pmct_strategicagreement", 841L).getString("agreementstate"));
        assertEquals(List.of("StrategicAgreementListPlugin_17"), keys(list));
    }
}
