/*
 * Tests cover the payment register bill, pmct_paymentregister. They check autofetch by period,
 * what a picked contract brings with it, net and tax splitting and rates, budget and pay-item
 * effects, and the save and confirm paths for pushed and plain bills. The payments fixture is
 * loaded before each test, and one test adds two more bills to the store.
 */
package kd.pmgt.pmct.formplugin.register;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class PaymentRegisterEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    private static Ui picked() {
        Ui register = Ui.openNew("pmct_paymentregister").set("project", 51L);
        register.op("selectcontract");
        return register.select(13L);
    }

    @Test
    void autoFetchTakesThePeriodsAuditedApplicationsWithoutAskingAboutTheRowProject() {
        // With a project but the default period, autofetch adds nothing and shows _14.
        Ui register = Ui.openNew("pmct_paymentregister").set("project", 51L);
        register.op("autofetch");
        assertEquals(List.of("PaymentRegisterEditPlugin_14"), keys(register));
        // Period 1001 fetches contract 13 from its audited application, with no row-project
        // confirmation. The prefilled values are a 200 applied total, an 80% control rate and a
        // 30% starting rate.
        register.set("period", 1001L).op("autofetch");
        assertNull(register.confirm());
        assertEquals(13L, id(register.value("entrycontract", 0)));
        assertAmount("200", register.value("preapplyoftaxamtsum", 0));
        assertAmount("80", register.value("controlrate", 0));
        assertAmount("30", register.value("startpaymentrate", 0));
    }

    @Test
    void aPickedContractBringsItsPartyBankAndCumulatives() {
        Ui register = picked();
        // A picked contract brings its party B (85), that party's bank account, and a cumulative
        // unpaid amount of 791.
        assertEquals(85L, id(register.value("contpartb", 0)));
        assertEquals("6222-01", register.value("bankaccount", 0));
        assertAmount("791", register.value("totalunpaidoftaxamount", 0));
        // Clearing the party is refused with _9, and 85 is put back.
        register.set("contpartb", 0, null);
        assertEquals(List.of("PaymentRegisterEditPlugin_9"), keys(register));
        assertEquals(85L, id(register.value("contpartb", 0)));
        // A blank bank account also blanks the bank name.
        register.set("bankaccount", 0, "");
        assertEquals("", register.value("bankname", 0));
    }

    @Test
    void paymentsKeepTheirSplitAndRatesAndSplitRowsTakeBudgetAmounts() {
        // A payment of 565 including tax gives 500 net (565 / 1.13). The end payment rate is then
        // 80.
        Ui register = picked().set("thispaymentoftaxamount", 0, 565);
        assertAmount("500", register.value("thispaymentamount", 0));
        assertAmount("80", register.value("endpaymentrate", 0));
        // Choosing budget item 25 fills that row's contract amount with 2000.
        register.set("budgetitem", 0, 25L);
        assertAmount("2000", register.value("contractamount", 0));
        // Changing the pay item clears the linked pay application number.
        register.set("payitem", 0, 841L);
        assertNull(register.value("payapplyno", 0));
    }

    @Test
    void savingNamesChangedContractsAndAPushedRegisterIsAuditedOnSave() {
        // Bill 412 is marked pushed and already has a payment of 113. Bill 413 is a plain bill on
        // the same contract, with no amount.
        Store.seed("{\"pmct_paymentregister\": [{\"id\": 412, \"billno\": \"PR-2\", \"billstatus\": \"A\", \"org\": 3, \"project\": 51, \"period\": 1299, \"pushed\": true,"
                + " \"entryentity\": [{\"id\": 4121, \"entrycontract\": 13, \"contpartb\": 85, \"contpro\": 51, \"thispaymentoftaxamount\": 113}]},"
                + " {\"id\": 413, \"billno\": \"PR-3\", \"billstatus\": \"A\", \"org\": 3, \"project\": 51, \"period\": 1299,"
                + " \"entryentity\": [{\"id\": 4131, \"entrycontract\": 13, \"contpartb\": 85, \"contpro\": 51}]}]}");
        Ui pushed = Ui.open("pmct_paymentregister", 412L);
        // Saving the pushed bill shows _17 and stores it as audited (C).
        pushed.op("save");
        assertEquals(List.of("PaymentRegisterEditPlugin_17"), keys(pushed));
        assertEquals("C", Store.find("pmct_paymentregister", 412L).getString("billstatus"));
        // On the pushed bill, payconfirm is followed by save and then audit.
        pushed.op("payconfirm");
        List<String> operations = pushed.view().getOperations().stream().map(op -> op.getOperateKey()).toList();
        assertEquals(List.of("payconfirm", "save", "audit"), operations.subList(operations.size() - 3, operations.size()));
        Ui plain = Ui.open("pmct_paymentregister", 413L);
        plain.op("save");
        // Saving the plain bill shows _16.
        assertEquals(List.of("PaymentRegisterEditPlugin_16"), keys(plain));
    }

    @Test
    void aRowsPartyPickFollowsThatRowsContract() {
        Ui register = picked();
        // The new row 1 has no contract. Its party picker therefore offers nothing, even though
        // row 0 has contract 13.
        register.op("newentry");
        register.row("entryentity", 0);
        assertEquals(List.of(), register.f7("contpartb", 1).rowPks());
    }
}
