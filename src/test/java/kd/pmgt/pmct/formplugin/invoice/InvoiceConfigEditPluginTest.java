/*
 * Checks the invoice-settings form against the invoices seed, where an org may have one setting
 * only. The org picker leaves out orgs already set up, a second setting for such an org is refused
 * on save, and saveandnew stores the record and then starts a blank one.
 */
package kd.pmgt.pmct.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import standin.Store;
import kd.bos.orm.query.QFilter;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class InvoiceConfigEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("invoices");
    }

    @Test
    void aNewSettingHasNoOrgAndItsPickHidesOrgsSetUp() {
        Ui setting = Ui.openNew("pmct_invoiceconfig");
        assertNull(setting.value("org"));
        // Only orgs 2 and 4 are offered, so org 3 already has a setting in the seed, which the
        // next test relies on.
        assertEquals(List.of(2L, 4L), setting.f7("org").rowPks());
    }

    @Test
    void aSecondSettingOfAnOrgIsRefused() {
        Ui setting = Ui.openNew("pmct_invoiceconfig").set("org", 3L);
        assertFalse(setting.op("save").isSuccess());
        assertEquals(List.of("InvoiceConfigEditPlugin_0"), keys(setting));
    }

    @Test
    void saveAndNewStoresTheSettingAndStartsANewOne() {
        Ui setting = Ui.openNew("pmct_invoiceconfig").set("org", 2L);
        assertTrue(setting.op("saveandnew").isSuccess());
        assertEquals(1, Store.select("pmct_invoiceconfig", new QFilter[]{new QFilter("org", "=", 2L)}, null).size());
        // The org is null again because saveandnew began a new blank setting after storing the one
        // for org 2.
        assertNull(setting.value("org"));
    }
}
