/*
 * These tests drive the payment application form, pmct_applymentpay, on the "payments" seed
 * records. The apply() helper opens saved bill 901 and sets contract 13, which fills the project,
 * the contract totals, the fund plan amount and the budget split rows. The tests check supplier
 * bank defaults, tax worked out on pay rows, and invoice claiming, read back from Store as the
 * isclaimed flag. They also check loan offsets arriving through a form callback and being saved,
 * and budget amounts for new split rows.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ApplyPaymentEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    /**
     * The bill is opened from the store, so saving writes back to record 901.
     */
    private static Ui apply() {
        return Ui.open("pmct_applymentpay", 901L).set("contract", 13L);
    }

    @Test
    void aContractBringsProjectTotalsSplitRowsAndFundPlan() {
        Ui apply = apply();
        // Contract 13 brings project 51, a settled total of 1130, a paid total of 339, a period
        // plan of 600, and split row 0 on budget item 25 with 900.
        assertEquals(51L, id(apply.value("project")));
        assertAmount("1130", apply.value("totalsettleamt"));
        assertAmount("339", apply.value("totalpayamount"));
        assertAmount("600", apply.value("periodplanamt"));
        assertEquals(25L, id(apply.value("bugdetitem", 0)));
        assertAmount("900", apply.value("cursplitamt", 0));
        assertTrue(apply.view().isVisible("playsplitpanel"));
        // Moving to another project clears the contract that belonged to the old one.
        apply.set("project", 52L);
        assertNull(apply.value("contract"));
    }

    @Test
    void theSupplierBringsItsDefaultBankAccount() {
        // The supplier is set twice, and the bank account and bank follow the last value, 85.
        Ui apply = apply().set("supplier", 86L).set("supplier", 85L);
        assertEquals("6222-01", apply.value("account"));
        assertEquals("City Bank", apply.value("bank"));
    }

    @Test
    void payRowsTakeTheRateAndGiveTaxAndTotals() {
        Ui apply = apply();
        // A new pay row takes rate record 91.
        apply.op("newpayentry");
        assertEquals(91L, id(apply.value("rate", 0)));
        // 113 including tax splits into 100 net and 13 tax, which fits a 13 percent rate. The
        // header then totals 113 with tax and 100 without.
        apply.set("curpayamtoftax", 0, 113);
        assertAmount("13", apply.value("tax", 0));
        assertAmount("100", apply.value("curpayamt", 0));
        assertAmount("113", apply.value("curpaytotal"));
        assertAmount("100", apply.value("applypaytotal"));
        // 10000 / 1.13 gives 8849.56 net, leaving 1150.44 as tax.
        apply.set("curpayamtoftax", 0, 10000);
        assertAmount("1150.44", apply.value("tax", 0));
    }

    @Test
    void pickedInvoicesAreClaimedAndReleased() {
        Ui apply = apply();
        // The invoice list offers 521 and 522. Picking 522 marks it claimed in the store and shows
        // _10.
        apply.op("newinvoiceentry");
        assertEquals(List.of(521L, 522L), Ui.of(lastChild(apply)).rowPks());
        apply.select(522L);
        assertTrue(Store.find("pmct_ininvoice", 522L).getBoolean("isclaimed"));
        assertEquals(List.of("ApplyPaymentEditPlugin_10"), keys(apply));
        // With no invoice row selected, the delete is refused. Deleting row 0 releases the claim
        // on 522.
        assertFalse(apply.op("deleteinvoiceentry").isSuccess());
        apply.row("invoiceentry", 0).op("deleteinvoiceentry");
        assertFalse(Store.find("pmct_ininvoice", 522L).getBoolean("isclaimed"));
    }

    @Test
    void traceSaveAndLoanOffsetsWorkOnTheBill() {
        // This seeds loan bill 961 with two entries, one with a balance of 50 and one with 0.
        Store.seed("{\"er_dailyloanbill\": [{\"id\": 961, \"billno\": \"LN-1\", \"description\": \"Travel\", \"applier\": 1, \"bizdate\": \"2026-10-01\","
                + " \"expenseentryentity\": [{\"id\": 9611, \"entrycurrency\": 1, \"orgiexpebalanceamount\": 50}, {\"id\": 9612, \"entrycurrency\": 1, \"orgiexpebalanceamount\": 0}]}]}");
        Ui apply = apply();
        // trackup only shows message _4.
        apply.op("trackup");
        assertEquals(List.of("ApplyPaymentEditPlugin_4"), keys(apply));
        ListSelectedRowCollection loans = new ListSelectedRowCollection();
        // Both loan entries are passed back as picked rows, each keyed by bill 961 and its entry
        // id.
        for (long entry : new long[]{9611L, 9612L}) {
            ListSelectedRow row = new ListSelectedRow(961L, "LN-1");
            row.setEntryPrimaryKeyValue(entry);
            loans.add(row);
        }
        apply.callBack("selecebillback", Map.of("er_dailyloanbill", loans));
        // Only one of the two picked entries becomes a loan row.
        assertEquals(1, apply.model().getEntryRowCount("loanentry"));
        assertEquals("LN-1", apply.value("loanno", 0));
        // Saving stores that single loan row on bill 901.
        apply.op("save");
        assertEquals(1, Store.find("pmct_applymentpay", 901L).getDynamicObjectCollection("loanentry").size());
    }

    @Test
    void aBudgetItemPickedForASplitRowBringsItsContractBudget() {
        Ui apply = apply();
        // newsplitentry adds split row 1. Picking budget item 25 for it brings that item's 900.
        apply.op("newsplitentry");
        apply.f7("bugdetitem", 1).select(25L);
        assertEquals(25L, id(apply.value("bugdetitem", 1)));
        assertAmount("900", apply.value("cursplitamt", 1));
    }
}
