/*
 * Tests of the contract rich text bill: it is merged from the effective template and the contract
 * when opened, and edited text is written back on save. A new bill is built from billid,
 * billtypename and contracttypeid custom parameters. The saved-bill case repeats the parameters
 * the contract list passes, including billstatus. Store is changed between openings to switch the
 * template off or alter the stored text. Then each test checks what the editor shows and what was
 * persisted.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.RichTextEditor;
import standin.Store;
import standin.Ui;

class ContRichTextBillEditPluginTest {

    /**
     * Expected merge of template 601 with contract 11, whose bill number is IN-1 and whose project
     * is Bridge. Each field value stays wrapped in a span tagged with its field name.
     */
    private static final String MERGED_11 = "<p>No <span data-field=\"billno\">IN-1</span> for <span data-field=\"project\">Bridge</span></p>";

    @BeforeEach
    void seed() {
        Seeds.load("dashboards");
    }

    private static String editorText(Ui form) {
        return ((RichTextEditor) form.view().getControl("richtexteditor")).getText();
    }

    /**
     * Loads, changes and saves one record in Store, so a later open of a form sees the new value.
     */
    private static void change(String entity, long id, String field, Object value) {
        DynamicObject record = Store.find(entity, id);
        record.set(field, value);
        Store.save(record);
    }

    /**
     * Builds the parameters for opening saved text bill 621 of contract 11, with billstatus "A".
     */
    private static BillShowParameter savedBillAsTheContractListOpensIt() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pmct_contrichtextbill");
        parameter.setPkId(621L);
        parameter.setCustomParams(Map.of("billid", 11L, "billtypename", "pmct_incontract", "contracttypeid", 61L, "billstatus", "A"));
        return parameter;
    }

    @Test
    void aNewBillMergesTheEffectiveTemplateWithTheContractAndIsSavedAtOnce() {
        Ui text = Ui.openNew("pmct_contrichtextbill", Map.of("billid", 13L, "billtypename", "pmct_incontract", "contracttypeid", 61L));
        // No template is named, yet 601 is chosen, being the effective template for contract type
        // 61.
        assertEquals(601L, id(text.value("richtemplate")));
        String merged = "<p>No <span data-field=\"billno\">IN-3</span> for <span data-field=\"project\">Bridge</span></p>";
        assertEquals(merged, editorText(text));
        // The merged text is already in Store right after opening, with no save operation run.
        assertEquals(merged, Store.find("pmct_contrichtextbill", text.model().getDataEntity().getPkValue()).getString("richtext"));

        Ui twice = Ui.openNew("pmct_contrichtextbill", Map.of("billid", 11L, "billtypename", "pmct_incontract", "contracttypeid", 61L));
        // Contract 11 already has text bill 621, so a second new bill for it raises _3.
        assertEquals(List.of("ContRichTextBillEditPlugin_3"), keys(twice));
    }

    @Test
    void anOpenedBillIsRegeneratedFromTheEffectiveTemplateWhenSavedOnlyElseShowsItsStoredText() {
        Ui text = Ui.open(savedBillAsTheContractListOpensIt());
        assertEquals(MERGED_11, editorText(text));
        assertEquals(MERGED_11, Store.find("pmct_contrichtextbill", 621L).getString("richtext"));

        // With template 601 no longer effective, the opening cannot regenerate. It raises _0 and
        // shows the stored text instead.
        change("pmct_conttemplate", 601L, "effective", false);
        change("pmct_contrichtextbill", 621L, "richtext", "<p>kept</p>");
        Ui kept = Ui.open(savedBillAsTheContractListOpensIt());
        assertEquals(List.of("ContRichTextBillEditPlugin_0"), keys(kept));
        assertEquals("<p>kept</p>", editorText(kept));

        // When opened by pk alone, without the list's parameters, the editor shows MERGED_11 and
        // not the stored "<p>kept</p>".
        Ui audited = Ui.open("pmct_contrichtextbill", 621L);
        assertEquals(MERGED_11, editorText(audited));
    }

    @Test
    void saveCopiesTheEditorTextIntoTheBill() {
        Ui text = Ui.open("pmct_contrichtextbill", 621L);
        ((RichTextEditor) text.view().getControl("richtexteditor")).setText("<p>edited</p>");
        text.op("save");
        assertEquals("<p>edited</p>", Store.find("pmct_contrichtextbill", 621L).getString("richtext"));
        // A second text bill, 622, is seeded for the same contract 11. The next save is then
        // refused with the same _3 key used for a duplicate new bill.
        Store.seed("{\"pmct_contrichtextbill\": [{\"id\": 622, \"billno\": \"TX-2\", \"billid\": 11, \"richtemplate\": 601}]}");
        assertFalse(text.op("save").isSuccess());
        // Only one key is present, so the first, successful save raised no notice.
        assertEquals(List.of("ContRichTextBillEditPlugin_3"), keys(text));
    }
}
