/*
 * Checks that the account button on an application lists the supplier's bank rows and that picking
 * one fills both bank and account. A supplier without bank rows gets a message instead.
 */
package kd.pmgt.pmct.formplugin.apply;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class SupplierBankInfoClickBillPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    @Test
    void theAccountButtonListsTheSuppliersBankRowsAndThePickFillsBankAndAccount() {
        Ui apply = Ui.open("pmct_applymentpay", 901L);
        apply.click("account");
        // The supplier of application 901 has bank rows 711 and 712, and picking 712 copies that
        // row's account and bank name into the form.
        assertEquals(List.of(711L, 712L), Ui.of(lastChild(apply)).rowPks());
        apply.select(712L);
        assertEquals("6222-02", apply.value("account"));
        assertEquals("City Bank", apply.value("bank"));

        // Switching to supplier 86 makes the same button raise message _0.
        apply.set("supplier", 86L).click("account");
        assertEquals(List.of("SupplierBankInfoClickBillPlugin_0"), keys(apply));
    }
}
