/*
 * Pushes income apply 751 from the "payments" seed into an income register. It then reads the
 * first entry row of the created register directly from Store. The checks cover the row's
 * contract, its settled, received and applied totals, its sequence number and its start receipt
 * rate. The test also confirms that the pushed register cannot be submitted from its list.
 */
package kd.pmgt.pmct.formplugin.convert;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class IncomeApplyToIncomeRegisterConvertPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    @Test
    void pushedRegisterRowsCarryTheContractsSettledReceivedAndAppliedTotals() {
        OperationResult result = Ui.open("pmct_incomeapply", 751L).op("incomeregisterpush");
        // Takes the first successful pk, so the push is expected to create exactly the register
        // under test.
        DynamicObject register = Store.find("pmct_incomeregister", result.getSuccessPkIds().get(0));
        DynamicObject row = register.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(11L, id(row.get("entrycontract")));
        assertAmount("226", row.get("receiptoftaxamount"));
        assertAmount("1130", row.get("totalsettleoftaxamount"));
        assertAmount("339", row.get("totalrealoftaxamount"));
        // The unreceived total is the settled total less the received total: 1130 - 339 = 791.
        assertAmount("791", row.get("totalunreceiptamount"));
        assertEquals(1, row.getInt("seq"));
        Ui list = Ui.openList("pmct_incomeregister").select(register.getPkValue());
        // Submitting the register from its list is refused with IncomeRegisterListPlugin_3. The
        // amounts checked afterwards are read from the row object fetched before this submit.
        assertFalse(list.op("submit").isSuccess());
        assertEquals(List.of("IncomeRegisterListPlugin_3"), keys(list));
        assertAmount("226", row.get("preapplyoftaxamtsum"));
        assertAmount("30", row.get("startreceiptrate"));
    }
}
