/*
 * Pushes incoming contracts into sim_original_bill invoices and reads each result from the store
 * by the ids in the operation result. It checks that each new invoice's number continues after the
 * highest existing one, and that the buyer, seller and bill date fields are filled.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;
import standin.Ui;

class InContractBotpConvertPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    private static DynamicObject invoice(OperationResult result, int index) {
        // Fetches the index-th successfully pushed invoice by its primary key, so index follows
        // the order of getSuccessPkIds.
        return Store.find("sim_original_bill", result.getSuccessPkIds().get(index));
    }

    @Test
    void pushedInvoicesAreNumberedPerOrgAndCompletedByTheInvoiceService() {
        Store.seed("{\"sim_original_bill\": [{\"id\": 661, \"billno\": \"INV_1\", \"orgid\": 3}]}");
        OperationResult result = Ui.openList("pmct_incontract").select(11L, 12L).op("push");
        DynamicObject first = invoice(result, 0);
        // INV_1 already exists for org 3, so the invoices pushed from contracts 11 and 12 are
        // expected to take INV_2 and INV_3 in turn.
        assertEquals(List.of("INV_2", "INV_3"), List.of(first.getString("billno"), invoice(result, 1).getString("billno")));
        assertEquals("ACME", first.getString("buyername"));
        assertEquals("B-TAX", first.getString("buyertaxno"));
        assertEquals("S-TAX", first.getString("salertaxno"));
        // The second invoice's buyer tax number is expected to be an empty string, not null.
        assertEquals("", invoice(result, 1).getString("buyertaxno"));
        assertNotNull(first.getDate("billdate"));
    }

    @Test
    void aCodeRuleForEveryOrgNumbersThePushedInvoiceAfterTheHighestNumberGiven() {
        // Seeds a code rule numbered "XS" for the invoice object and an existing bill "XS-2", so
        // the single pushed invoice is expected to become "XS-3".
        Store.seed("{\"bos_coderule\": [{\"id\": 671, \"bizobject\": \"sim_original_bill\", \"number\": \"XS\"}],"
                + " \"sim_original_bill\": [{\"id\": 672, \"billno\": \"XS-2\"}]}");
        OperationResult result = Ui.open("pmct_incontract", 11L).op("push");
        assertEquals("XS-3", invoice(result, 0).getString("billno"));
    }
}
