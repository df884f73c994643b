/*
 * Checks the invoice-service address form, which keeps its address in a pmct_inoviceurl record
 * found by the fixed bill number invoiceurlbillno. Opening it with no such record creates one
 * named invoiceurlname and shows its url. dosave writes the edited url back to that record, keeps
 * its name, shows message 1 and closes the form.
 */
package kd.pmgt.pmct.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Store;
import standin.Ui;

class InvoiceInterfaceEditPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
    }

    /**
     * Loads the stored address record by its fixed bill number.
     */
    private static DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle("pmct_inoviceurl", "url",
                new QFilter[]{new QFilter("billno", "=", "invoiceurlbillno")});
    }

    @Test
    void firstOpenStoresTheDefaultAddress() {
        Ui form = Ui.openNew("pmct_invoiceinterface");
        assertEquals(stored().getString("url"), form.value("url"));
        assertEquals("invoiceurlname", stored().getString("name"));
    }

    @Test
    void saveWritesTheAddressBackAndCloses() {
        Store.seed("""
                {"pmct_inoviceurl": [{"id": 1, "billno": "invoiceurlbillno", "name": "invoiceurlname",
                                      "url": "http://127.0.0.1:1/old"}]}""");
        Ui form = Ui.openNew("pmct_invoiceinterface");
        // An existing record is read as it is, not replaced by the default.
        assertEquals("http://127.0.0.1:1/old", form.value("url"));

        form.set("url", "http://127.0.0.1:2/new").op("dosave");
        assertEquals("http://127.0.0.1:2/new", stored().getString("url"));
        assertEquals("invoiceurlname", stored().getString("name"));
        assertEquals("InvoiceInterfaceEditPlugin_1", form.notices().get(0).key());
        assertTrue(form.view().isClosed());
    }
}
