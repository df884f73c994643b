/*
 * Drives the payment application list through its operations. It checks which message keys each
 * operation raises, which child form it opens and what it writes to the store. Each test reloads
 * the payments seed first, so bills 701 and 702 start from the same state. On one list, keys(list)
 * keeps every message key raised so far, which is why later checks index into it.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class PaymentApplyListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    /**
     * Lists the operate keys the view has actually run, so a test can tell whether an operation
     * ran after a confirmation dialog.
     */
    private static List<String> operationKeys(Ui list) {
        return list.view().getOperations().stream().map(op -> op.getOperateKey()).toList();
    }

    @Test
    void traceOpensTheSourcePayItemsOfTheSelectedBills() {
        Ui list = Ui.openList("pmct_paymentapply");
        // With nothing selected, trace is refused and raises message _0.
        list.op("trackup");
        assertEquals(List.of("PaymentApplyListPlugin_0"), keys(list));
        // Bill 702 is refused with a different message, the second key raised on this list.
        list.select(702L).op("trackup");
        assertEquals("PaymentApplyListPlugin_1", keys(list).get(1));
        // Bill 701 traces to a child list that shows only pay item 841.
        list.select(701L).op("trackup");
        assertEquals(List.of(841L), Ui.of(lastChild(list)).rowPks());
    }

    @Test
    void submittingRefreshesTheRowTotalsAndNamesTheChangedContracts() {
        Ui list = Ui.openList("pmct_paymentapply").select(702L);
        // Submitting 702 raises _6 and rewrites the settled total including tax on its first row
        // to 1130. compareTo is used so that a value with a different scale, such as 1130.00,
        // still passes.
        list.op("submit");
        assertEquals(List.of("PaymentApplyListPlugin_6"), keys(list));
        assertEquals(0, new java.math.BigDecimal("1130").compareTo(Store.find("pmct_paymentapply", 702L)
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("totalsettleoftaxamount")));
    }

    @Test
    void payConfirmationAndInitialisationRunOnlyAfterYes() {
        Ui list = Ui.openList("pmct_paymentapply").select(701L);
        // The warn operation only asks. billpayconfirm runs and sets billpayoff on 701 only after
        // the dialog is answered yes.
        list.op("billpayconfirmwarn");
        assertEquals("PaymentApplyListPlugin_7", list.confirm().key());
        list.yes();
        assertTrue(operationKeys(list).contains("billpayconfirm"));
        assertTrue(Store.find("pmct_paymentapply", 701L).getBoolean("billpayoff"));
        list.select(702L).op("payinitwarn");
        assertEquals("PaymentApplyListPlugin_5", list.confirm().key());
        // Answering no leaves payinit unrun and 702 unchanged. Repeating the warning and answering
        // yes then sets the flag.
        list.no();
        assertFalse(operationKeys(list).contains("payinit"));
        assertFalse(Store.find("pmct_paymentapply", 702L).getBoolean("billpayoff"));
        list.op("payinitwarn");
        list.yes();
        assertTrue(Store.find("pmct_paymentapply", 702L).getBoolean("billpayoff"));
    }

    @Test
    void bankChangesAndPushesNeedOneSuitableBill() {
        Ui list = Ui.openList("pmct_paymentapply").select(701L, 702L);
        // Two selected bills fail the bank change with _8.
        assertFalse(list.op("bankinfolist").isSuccess());
        assertEquals(List.of("PaymentApplyListPlugin_8"), keys(list));
        list.select(702L);
        // Bill 702 alone is still refused for both bank change and pay registration, with _9 and
        // then _10.
        assertFalse(list.op("bankinfolist").isSuccess());
        assertEquals("PaymentApplyListPlugin_9", keys(list).get(1));
        assertFalse(list.op("payregister").isSuccess());
        assertEquals("PaymentApplyListPlugin_10", keys(list).get(2));
        // Bill 701 passes and opens a list of bank change bills.
        list.select(701L).op("bankinfolist");
        assertEquals("pmct_bankchange", ((ListShowParameter) lastChild(list).getFormShowParameter()).getBillFormId());

        // Locking 200 on the first row of 701 makes pay registration fail with _11. A fresh list
        // is opened so its keys start empty.
        DynamicObject locked = Store.find("pmct_paymentapply", 701L);
        locked.getDynamicObjectCollection("entryentity").get(0).set("entrylockamount", BigDecimal.valueOf(200));
        Store.save(locked);
        Ui full = Ui.openList("pmct_paymentapply").select(701L);
        assertFalse(full.op("payregister").isSuccess());
        assertEquals(List.of("PaymentApplyListPlugin_11"), keys(full));
    }
}
