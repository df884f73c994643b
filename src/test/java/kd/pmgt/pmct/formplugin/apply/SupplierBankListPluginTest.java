/*
 * Covers the bank account field on a payment application row. The button lists the bank rows of
 * that row's supplier, a pick fills the account and bank name, and a typed account is looked up.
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

class SupplierBankListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    @Test
    void theBankAccountButtonListsTheRowSuppliersBanksAndATypedAccountIsChecked() {
        Ui apply = Ui.open("pmct_paymentapply", 702L).row("entryentity", 0);
        apply.click("bankaccount");
        assertEquals(List.of(711L, 712L), Ui.of(lastChild(apply)).rowPks());
        apply.select(712L);
        assertEquals("6222-02", apply.value("bankaccount", 0));
        assertEquals("City Bank", apply.value("bankname", 0));
        // Typing a known account fills the account name from the matching bank row.
        apply.set("bankaccount", 0, "6222-01");
        assertEquals("BuildCo", apply.value("accountname", 0));
        // An unknown account raises exactly one message instead of filling anything.
        apply.set("bankaccount", 0, "9999");
        assertEquals(1, keys(apply).size());
    }
}
