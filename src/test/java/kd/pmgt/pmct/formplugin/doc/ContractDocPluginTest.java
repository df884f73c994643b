/*
 * Tests the contract-side body plugin on outgoing and incoming contracts, agreements and
 * templates, with the "documents" seed. It covers when bar_contdoc is enabled and where
 * editcontdoc leads: the body record form, the view-only designer, or a notice. textedit either
 * creates a body record and opens the designer or first asks for a template. Template edit and
 * view, saving a copied template, and removing body attachments from the contract are also
 * checked. docBillOf and params read back the stored body record and the parameters of the last
 * opened child form.
 */
package kd.pmgt.pmct.formplugin.doc;

import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractDocPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("documents");
    }

    private static DynamicObject docBillOf(long contract) {
        // Returns the first body record of the contract, or null when none exists; tests use null
        // to show that no record was created.
        List<DynamicObject> bills = Store.select("pmct_contdocbill", new QFilter[]{new QFilter("contract", "=", contract)}, null);
        return bills.isEmpty() ? null : bills.get(0);
    }

    private static Map<String, Object> params(Ui form) {
        return lastChild(form).getFormShowParameter().getCustomParams();
    }

    @Test
    void theBodyButtonIsEnabledWhileTemporarilySavedOrWithABody() {
        // Contracts 13 and 14 have the button enabled and contract 15 has it disabled.
        assertEquals(Boolean.TRUE, Ui.open("pmct_outcontract", 13L).view().getEnabledStates().get("bar_contdoc"));
        assertEquals(Boolean.TRUE, Ui.open("pmct_outcontract", 14L).view().getEnabledStates().get("bar_contdoc"));
        assertEquals(Boolean.FALSE, Ui.open("pmct_incontract", 15L).view().getEnabledStates().get("bar_contdoc"));
    }

    @Test
    void editingTheBodyOpensTheDocBillOrTheLockedDesigner() {
        // Draft contract 13 opens its body record with the contract kind and the contract filled
        // in. Contract 14 opens the designer with onlyView "1". Contract 15, with no body, only
        // gets notice _13.
        Ui draft = Ui.open("pmct_outcontract", 13L);
        draft.op("editcontdoc");
        Ui docBill = Ui.of(lastChild(draft));
        assertEquals("pmct_contdocbill", docBill.view().getEntityId());
        assertEquals("pmct_contractf7", docBill.value("basetype"));
        assertEquals(13L, id(docBill.value("contract")));

        Ui audited = Ui.open("pmct_outcontract", 14L);
        audited.op("editcontdoc");
        assertEquals("pmct_contbilldesign", lastChild(audited).getEntityId());
        assertEquals("1", params(audited).get("onlyView"));

        Ui auditedWithoutBody = Ui.open("pmct_incontract", 15L);
        auditedWithoutBody.op("editcontdoc");
        assertEquals(List.of("ContractDocPlugin_13"), keys(auditedWithoutBody));
    }

    @Test
    void textEditWithOneTemplateCreatesTheDocBillAndOpensTheDesigner() {
        Ui agreement = Ui.open("pmct_outaddagreement", 16L);
        // Agreement 16 has one template, so textedit creates the body record at once. The record
        // takes the agreement's name as its number, the agreement kind and template 706. The
        // designer gets that record id and version 1; the id is compared as a string so the test
        // does not depend on its numeric type.
        agreement.op("textedit");
        DynamicObject docBill = docBillOf(16L);
        assertEquals("Extra works", docBill.getString("billno"));
        assertEquals("pmct_addagreementf7", docBill.getString("basetype"));
        assertEquals(706L, id(docBill.get("conttemp")));
        assertEquals(docBill.getPkValue().toString(), params(agreement).get("contdocbillid").toString());
        assertEquals(1, params(agreement).get("version"));
    }

    @Test
    void textEditWithSeveralTemplatesAsksForOneOrReopensTheNextVersion() {
        Ui contract = Ui.open("pmct_incontract", 15L);
        // Contract 15 has several templates, so a picker opens with kind IN. Choosing 703 stores
        // it on the new record and then opens the designer.
        contract.op("textedit");
        Ui picker = contract.child();
        assertEquals("IN", picker.view().getFormShowParameter().getCustomParam("conttemplatetype"));
        picker.f7("bodytpl").select(703L);
        picker.op("confirm");
        assertEquals(703L, id(docBillOf(15L).get("conttemp")));
        assertEquals("pmct_contbilldesign", lastChild(contract).getEntityId());

        Ui withBody = Ui.open("pmct_outcontract", 14L);
        // Contract 14 already has a body, so textedit goes straight to the designer with its
        // template 701 and the next version, 2.
        withBody.op("textedit");
        assertEquals("701", params(withBody).get("conttempid").toString());
        assertEquals(2, params(withBody).get("version"));
    }

    @Test
    void textEditNeedsASavedBillItsTypeAndTemplates() {
        Ui unsaved = Ui.openNew("pmct_outcontract");
        // The three refusals are an unsaved bill (_8), a bill with no type (_9), and a type with
        // no templates (_12). The last creates no body record.
        unsaved.op("textedit");
        assertTrue(keys(unsaved).contains("ContractDocPlugin_8"));

        Ui untyped = Ui.open("pmct_outcontract", 18L);
        untyped.op("textedit");
        assertTrue(keys(untyped).contains("ContractDocPlugin_9"));

        Ui withoutTemplates = Ui.open("pmct_outcontract", 13L).set("contracttype", 62L);
        withoutTemplates.op("textedit");
        assertTrue(keys(withoutTemplates).contains("ContractDocPlugin_12"));
        assertNull(docBillOf(13L));
    }

    @Test
    void templatesOpenInTheDesignerEditableOrForViewing() {
        Ui template = Ui.open("pmct_conttemplate", 701L);
        // edittemp opens the designer with effective "true" and viewtemp with onlyView "1". An
        // unsaved template is refused with _5.
        template.op("edittemp");
        assertEquals("true", params(template).get("effective"));
        template.op("viewtemp");
        assertEquals("1", params(template).get("onlyView"));

        Ui unsaved = Ui.openNew("pmct_conttemplate");
        unsaved.op("edittemp");
        assertEquals(List.of("ContractDocPlugin_5"), keys(unsaved));
    }

    @Test
    void savingACopiedTemplateCopiesItsFile() {
        FormShowParameter copy = new FormShowParameter();
        copy.setFormId("pmct_conttemplate");
        // The source custom parameter marks the form as a copy of template 701. Saving gives the
        // copy a new URL whose bytes match the source file.
        copy.setCustomParam("source", 701L);
        Ui template = Ui.open(copy).set("number", "TPL-COPY").set("name", "Copy")
                .set("tempdocurl", "files/tpl-out.doc").set("tempdocname", "TPL-OUT.doc");
        template.op("save");
        String url = (String) template.value("tempdocurl");
        assertNotEquals("files/tpl-out.doc", url);
        assertArrayEquals(FileService.download("files/tpl-out.doc"), FileService.download(url));
    }

    @Test
    void removingTheBodyFromTheContractClearsItsBodyFlag() {
        Ui contract = Ui.open("pmct_outcontract", 14L);
        // Removing the body from contract 14 also deletes all attachment rows of body record 901
        // and sets hasconttext to "0".
        contract.removeAttachment("attachmentpanel", "files/body-14.doc");
        assertTrue(Store.select("bos_attachment", new QFilter[]{new QFilter("finterid", "=", "901")}, null).isEmpty());
        assertEquals("0", Store.find("pmct_contracttpl", 14L).getString("hasconttext"));
    }

    @Test
    void removingAGeneratedBodyDeletesTheDocBill() {
        Ui contract = Ui.open("pmct_outcontract", 14L);
        // Removing the generated file from textattachmentpanel deletes contract 14's body record
        // entirely and also clears hasconttext.
        contract.removeAttachment("textattachmentpanel", "files/gen-14.pdf");
        assertNull(docBillOf(14L));
        assertEquals("0", Store.find("pmct_contracttpl", 14L).getString("hasconttext"));
    }
}
