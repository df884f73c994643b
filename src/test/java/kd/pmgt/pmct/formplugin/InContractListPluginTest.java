/*
 * Runs the incoming-contract list's operations against the reset seed data: revise, revise
 * history, sign, sign info, unsign and view-old-contract. Each is checked on selected rows and on
 * related bills seeded mid-test. Forms that an operation opens are inspected through lastChild.
 * Messages are checked by resource key, and later steps index keys(list) by position, so each
 * step's key is expected after the keys of the steps before it.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import standin.Store;
import standin.Ui;

class InContractListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void listShowsIncomingContractsOnly() {
        // Only these four contracts, in this order, are expected as list rows.
        assertEquals(List.of(11L, 12L, 14L, 18L), Ui.openList("pmct_incontract").rowPks());
    }

    @Test
    void reviseIsRefusedOpensThePendingRevisionOrStartsOne() {
        Ui list = Ui.openList("pmct_incontract");
        list.op("revise");
        // Revise with no row selected raises the first message.
        assertEquals(List.of("InContractListPlugin_3"), keys(list));
        // Contract 14 is refused for revision and adds a second message.
        assertFalse(list.select(14L).op("revise").isSuccess());
        assertEquals("InContractListPlugin_4", keys(list).get(1));

        list.select(11L).op("revise");
        BillShowParameter revision = (BillShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("pmct_contractrevision", revision.getFormId());
        assertEquals(OperationStatus.ADDNEW, revision.getStatus());
        // Contract 11 gets a new revision form in add-new mode, carrying the contract id and pay
        // direction "in" as custom parameters.
        assertEquals(Map.of("contractId", 11L, "paydirection", "in"), revision.getCustomParams());

        // Once a revision in bill status A exists for contract 11, revise opens that revision, pk
        // 203, instead of a new one.
        Store.seed("{\"pmct_contractrevision\": [{\"id\": 203, \"contract\": 11, \"billstatus\": \"A\"}]}");
        list.op("revise");
        assertEquals(203L, ((BillShowParameter) lastChild(list).getFormShowParameter()).getPkId());

        // A claim bill in status B that needs settlement on contract 11 makes revise refuse with a
        // third message, even though revision 203 exists.
        Store.seed("{\"pmct_inclaimbill\": [{\"id\": 641, \"contract\": 11, \"billstatus\": \"B\", \"isneedsettle\": true}]}");
        list.op("revise");
        assertEquals("InContractListPlugin_10", keys(list).get(2));
    }

    @Test
    void reviseHistoryListsTheContractsRevisions() {
        Ui list = Ui.openList("pmct_incontract").select(11L);
        list.op("revisehistory");
        ListShowParameter history = (ListShowParameter) lastChild(list).getFormShowParameter();
        assertEquals("pmct_contractrevision", history.getBillFormId());
        assertEquals(11L, history.getCustomParams().get("contractId"));
        // The history list for contract 11 is expected to hold only revision 202 from the seed.
        assertEquals(List.of(202L), Ui.of(lastChild(list)).rowPks());
    }

    @Test
    void signAndSignInfoFollowTheContractStatus() {
        Ui list = Ui.openList("pmct_incontract").select(11L);
        // Contract 11 cannot be signed, but its sign info still opens in view mode.
        list.op("dosign");
        assertEquals(List.of("InContractListPlugin_8"), keys(list));
        list.op("dosigninfo");
        assertEquals(OperationStatus.VIEW, lastChild(list).getFormShowParameter().getStatus());

        // Contract 14 is the reverse: sign info is refused and sign opens an add-new form.
        list.select(14L).op("dosigninfo");
        assertEquals("InContractListPlugin_6", keys(list).get(1));
        list.op("dosign");
        FormShowParameter sign = lastChild(list).getFormShowParameter();
        assertEquals(OperationStatus.ADDNEW, sign.getStatus());
        // Closing the sign form with signed=true is expected to raise a further message.
        list.close(Map.of("signed", true));
        assertEquals("InContractListPlugin_7", keys(list).get(2));

        // Unsigning contracts 11 and 14 together fails.
        assertFalse(list.select(11L, 14L).op("dounsign").isSuccess());
        assertEquals("InContractListPlugin_1", keys(list).get(3));
    }

    @Test
    void oldContractOpensReadOnlyInItsOriginalVersion() {
        Ui list = Ui.openList("pmct_incontract");
        assertFalse(list.op("doviewoldcontract").isSuccess());
        assertEquals(List.of("InContractListPlugin_15"), keys(list));

        list.select(11L).op("doviewoldcontract");
        FormShowParameter old = lastChild(list).getFormShowParameter();
        assertEquals(OperationStatus.VIEW, old.getStatus());
        // The viewStyle value "oldContrct" is matched exactly as spelled.
        assertEquals("oldContrct", old.getCustomParams().get("viewStyle"));
        // The old-version form hides its own view-old-contract button.
        assertFalse(lastChild(list).isVisible("tbviewoldcontract"));
    }
}
