/*
 * Checks the outgoing-invoice edit form against the invoices seed: choosing a contract, entry
 * amount arithmetic, header totals, the pickers' lists, detail links and a length limit on picture
 * names. withRow adds one row with tax rate 91, quantity 2 and price 100. The assertions show this
 * gives a tax of 13 per unit, so with that row the tax-inclusive total is 2 × 113 = 226.
 */
package kd.pmgt.pmct.formplugin.invoice;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class OutInvoiceEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("invoices");
    }

    private static Ui withRow(Ui invoice) {
        invoice.op("newentry");
        return invoice.set("taxrate", 0, 91L).set("qty", 0, 2).set("price", 0, 100);
    }

    @Test
    void aContractClaimsTheInvoiceAndBringsItsProject() {
        Ui invoice = Ui.openNew("pmct_outinvoice").set("contract", 11L);
        assertEquals(Boolean.TRUE, invoice.value("isclaimed"));
        assertEquals(51L, id(invoice.value("project")));
        // Contract 12 brings no project, so switching to it clears the project brought by contract
        // 11.
        invoice.set("contract", 12L);
        assertNull(invoice.value("project"));
        withRow(invoice);
        assertAmount("226", invoice.value("totaloftaxamount"));
    }

    @Test
    void rowAmountsFollowRateQuantityAndPriceAndAddUp() {
        Ui invoice = withRow(Ui.openNew("pmct_outinvoice"));
        assertAmount("13", invoice.value("taxvalue", 0));
        assertAmount("113", invoice.value("oftaxprice", 0));
        assertAmount("26", invoice.value("tax", 0));
        assertAmount("200", invoice.value("totalamount"));
        // Editing the tax-inclusive amount to 339 derives the net amount backwards: 339 / 1.13 =
        // 300, and the header total follows the row.
        invoice.set("oftaxamount", 0, 339);
        assertAmount("300", invoice.value("amount", 0));
        assertAmount("339", invoice.value("totaloftaxamount"));
    }

    @Test
    void headerTotalsDeriveTheMissingPart() {
        Ui invoice = Ui.openNew("pmct_outinvoice").set("totalamount", 100).set("totaltax", 13);
        assertAmount("113", invoice.value("totaloftaxamount"));
        // With totaltax 13 set, a tax-inclusive total of 120 keeps the net total at 100; once a
        // row exists the total comes from it, 226.
        invoice.set("totaloftaxamount", 120);
        assertAmount("100", invoice.value("totalamount"));
        withRow(invoice);
        assertAmount("226", invoice.value("totaloftaxamount"));

        Ui amountOnly = Ui.openNew("pmct_outinvoice").set("totaltax", 13).set("totaloftaxamount", 113);
        // Tax 13 and tax-inclusive 113 leave a net total of 113 - 13 = 100.
        assertAmount("100", amountOnly.value("totalamount"));
    }

    @Test
    void picksOfferIncomingContractsUnreversedInvoicesAndPermittedSellers() {
        Ui invoice = Ui.openNew("pmct_outinvoice");
        assertEquals(List.of(11L), invoice.f7("contract").rowPks());
        assertEquals(List.of(802L, 803L, 805L), invoice.f7("reverseinvoice").rowPks());
        assertEquals(List.of(3L), invoice.f7("seller").rowPks());
    }

    @Test
    void detailsOpenTheIncomingContractAndTheProject() {
        Ui invoice = Ui.openNew("pmct_outinvoice").set("contract", 11L);
        invoice.detail("contract", 0);
        assertEquals("pmct_incontract", lastChild(invoice).getEntityId());
        invoice.detail("project", 0);
        assertEquals("bd_project", lastChild(invoice).getEntityId());
    }

    @Test
    void anImageNameOver200CharactersStopsTheSave() {
        Ui invoice = Ui.openNew("pmct_outinvoice");
        invoice.model().createNewEntryRow("pictureentry");
        // 201 characters is one past the 200 limit, so the save fails with message 3.
        invoice.set("filename", 0, "x".repeat(201));
        assertFalse(invoice.op("save").isSuccess());
        assertEquals(List.of("OutInvoiceEditPlugin_3"), keys(invoice));
    }
}
