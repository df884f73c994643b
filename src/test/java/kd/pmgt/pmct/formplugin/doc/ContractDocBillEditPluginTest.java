/*
 * Tests the body record form pmct_contdocbill with the "documents" seed. A new record opened with
 * contractid and basetype custom parameters takes that contract and captions its contract field by
 * the kind. Its template pick list is narrowed by the contract type and kind. Further tests cover
 * when the designer may be opened from the record and what saving with a changed template does to
 * the stored body. Removing the body attachment from the record is checked against the contract's
 * attachments and body flag.
 */
package kd.pmgt.pmct.formplugin.doc;

import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.field.ItemClassEdit;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractDocBillEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("documents");
    }

    private static Ui newDocBill(long contract, String basetype) {
        // Passes contractid and basetype as custom parameters, the way the contract form does when
        // it opens a new body record.
        return Ui.openNew("pmct_contdocbill", Map.of("contractid", contract, "basetype", basetype));
    }

    @Test
    void aNewDocBillTakesTheCallersBillAndNamesItsKind() {
        Ui docBill = newDocBill(16L, "pmct_addagreementf7");
        assertEquals(16L, id(docBill.value("contract")));
        ItemClassEdit contract = docBill.view().getControl("contract");
        // Only the pmct_addagreementf7 kind is checked; the caption is the kind's name.
        assertEquals("补充协议", contract.getCaption().toString());
    }

    @Test
    void theTemplatePickOffersEffectiveTemplatesOfTheTypeAndKind() {
        // Contracts 15 and 13 share the contract kind but get different lists, so the list also
        // follows the contract type. The agreement kinds each get their own single template.
        // Contract 18, with no type, gets no list and an error notice.
        assertEquals(List.of(702L, 703L), newDocBill(15L, "pmct_contractf7").f7("conttemp").rowPks());
        assertEquals(List.of(701L, 704L), newDocBill(13L, "pmct_contractf7").f7("conttemp").rowPks());
        assertEquals(List.of(706L), newDocBill(16L, "pmct_addagreementf7").f7("conttemp").rowPks());
        assertEquals(List.of(707L), newDocBill(17L, "pmct_strategicagreementf7").f7("conttemp").rowPks());
        Ui untyped = newDocBill(18L, "pmct_contractf7");
        assertNull(untyped.f7("conttemp"));
        assertEquals("error", untyped.notices().get(0).kind());
    }

    @Test
    void theDesignerOpensOnlyForASavedCompleteBillWithItsStoredTemplate() {
        Ui docBill = newDocBill(16L, "pmct_addagreementf7").set("billno", "B-1");
        // An unsaved record is refused with _3. A saved record without a template raises _4. Once
        // template 706 is set, the designer opens and receives the template id, compared here in
        // its string form.
        docBill.op("contbilldoc");
        assertEquals(List.of("ContractDocBillEditPlugin_3"), keys(docBill));
        docBill.op("save");
        docBill.op("contbilldoc");
        assertTrue(keys(docBill).contains("ContractDocBillEditPlugin_4"));
        docBill.set("conttemp", 706L).op("contbilldoc");
        assertEquals("pmct_contbilldesign", lastChild(docBill).getEntityId());
        assertEquals("706", lastChild(docBill).getFormShowParameter().getCustomParam("conttempid").toString());

        // On stored record 901, changing the template to 704 without saving is refused with _9.
        Ui stored = Ui.open("pmct_contdocbill", 901L).set("conttemp", 704L);
        stored.op("contbilldoc");
        assertEquals(List.of("ContractDocBillEditPlugin_9"), keys(stored));
    }

    @Test
    void savingAnotherTemplateClearsTheBodyUnlessItDoesNotFit() {
        Ui docBill = Ui.open("pmct_contdocbill", 901L).set("conttemp", 705L);
        // Saving with template 705 is refused with _5 and nothing is stored. Saving with 704
        // succeeds and empties the stored billdocurl.
        assertFalse(docBill.op("save").isSuccess());
        assertEquals(List.of("ContractDocBillEditPlugin_5"), keys(docBill));
        docBill.set("conttemp", 704L).op("save");
        assertEquals("", Store.find("pmct_contdocbill", 901L).getString("billdocurl"));
    }

    @Test
    void removingTheBodyRemovesItFromTheContract() {
        Ui docBill = Ui.open("pmct_contdocbill", 901L);
        // Removing the body file from record 901 also removes the attachment with the same file id
        // from contract 14. It sets hasconttext to "0" on the pmct_contracttpl row 14.
        docBill.removeAttachment("attachmentpanel", "files/body-14.doc");
        assertTrue(Store.select("bos_attachment", new QFilter[]{new QFilter("finterid", "=", "14")}, null).stream()
                .noneMatch(attachment -> "files/body-14.doc".equals(attachment.getString("ffileid"))));
        assertEquals("0", Store.find("pmct_contracttpl", 14L).getString("hasconttext"));
    }
}
