/*
 * Pushes payment apply 701 from the "payments" seed into a payment register. The first entry row
 * is checked for its contract, this payment's amount, the applied total and the start payment
 * rate. The pushed register is then reopened and saved, and the test checks the status it keeps in
 * Store.
 */
package kd.pmgt.pmct.formplugin.convert;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class PaymentApplyToPaymentRegisterConvertPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    @Test
    void pushedRegisterRowsCarryTheAppliedTotalAndPaymentRates() {
        OperationResult result = Ui.open("pmct_paymentapply", 701L).op("payregister");
        DynamicObject register = Store.find("pmct_paymentregister", result.getSuccessPkIds().get(0));
        DynamicObject row = register.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(13L, id(row.get("entrycontract")));
        assertAmount("200", row.get("thispaymentoftaxamount"));
        // This payment's amount and the applied total are both 200.
        assertAmount("200", row.get("preapplyoftaxamtsum"));
        assertAmount("30", row.get("startpaymentrate"));
        assertEquals(1, row.getInt("seq"));
        // Saving the reopened register leaves its stored billstatus at "C", the status it had when
        // pushed.
        Ui pushed = Ui.open("pmct_paymentregister", register.getPkValue());
        pushed.op("save");
        assertEquals("C", Store.find("pmct_paymentregister", register.getPkValue()).getString("billstatus"));
    }
}
