/*
 * Drives the contract-template designer form through Ui and checks three things: its
 * word-processor control, its field and bookmark entries, and what saving writes to Store and
 * FileService. Before each test the designer seed is loaded. A designer opens either from a
 * template form's edittemp or viewtemp operation, where it is read back as the template's last
 * child, or directly by template id. The helpers read the webofficeap control and single entry
 * columns, so bookmark keys can be compared in entry order against the bookmarks the control
 * itself holds.
 */
package kd.pmgt.pmct.formplugin.doc;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractTemplateDesignPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("docdesigners");
    }

    private static WebOffice office(Ui designer) {
        return designer.view().getControl("webofficeap");
    }

    /**
     * Opens a fresh designer with the template id passed as the conttempid parameter.
     */
    private static Ui designer(long template) {
        return Ui.openNew("pmct_conttemplatedesign", Map.of("conttempid", template));
    }

    /**
     * Reads one field from every row of the named entry, in row order, so a test can compare a
     * whole column with one list.
     */
    private static List<String> column(Ui designer, String entry, String field) {
        return designer.model().getEntryEntity(entry).stream().map(row -> row.getString(field)).toList();
    }

    @Test
    void anEffectiveTemplateOpensWithItsBookmarksAndTheContractFieldsButNoSave() {
        Ui template = Ui.open("pmct_conttemplate", 701L);
        template.op("edittemp");
        Ui designer = Ui.of(lastChild(template));
        assertEquals("TPL-OUT.doc", designer.value("tempdocname"));
        assertEquals(List.of("billname", "billno", "mark1"), column(designer, "bookmarkentry", "bookmarkkey"));
        assertTrue(column(designer, "fieldentry", "fieldkey").containsAll(List.of("billname", "partb", "signdate")));
        assertEquals("files/tpl-out.doc", office(designer).getOpenedUrl());
        // Opened through edittemp, the save button is reported disabled; a designer opened
        // directly records no state for it, hence the null in the next test.
        assertEquals(Boolean.FALSE, designer.view().getEnabledStates().get("bar_save"));
        assertFalse(office(designer).isLimited());
    }

    @Test
    void aTemplateWithoutFileOpensBlankWithTheFieldsOfItsKind() {
        Ui designer = designer(703L);
        assertEquals("", office(designer).getText());
        assertTrue(column(designer, "fieldentry", "fieldkey").contains("parta"));
        assertNull(designer.view().getEnabledStates().get("bar_save"));
    }

    @Test
    void aViewedTemplateIsLockedAndWithoutAPasswordRefused() {
        Ui template = Ui.open("pmct_conttemplate", 701L);
        template.op("viewtemp");
        assertTrue(office(Ui.of(lastChild(template))).isLimited());
        // Once a textpassword parameter is seeded for org 2, the same viewtemp operation is
        // refused with message 4.
        Store.seed("{\"_parameters\": [{\"app\": \"pmct\", \"org\": 2, \"key\": \"textpassword\", \"value\": \"\"}]}");
        assertFalse(template.op("viewtemp").isSuccess());
        assertEquals(List.of("ContractTemplateDesignPlugin_4"), keys(template));
    }

    @Test
    void aPickedFieldAndASelectionAreBookmarked() {
        // Picking field row 0 and then selecting text adds bookmarks; a second billname bookmark
        // gets the suffix _1, and mark1 holds the selected text, in the entry and the control
        // alike.
        Ui designer = designer(702L).row("fieldentry", 0);
        designer.op("selectfield");
        office(designer).select("the price");
        designer.op("setbookmark");
        assertEquals(List.of("billname", "billname_1", "mark1"), column(designer, "bookmarkentry", "bookmarkkey"));
        assertEquals(List.of("billname", "billname_1", "mark1"), List.copyOf(office(designer).getBookmarks().keySet()));
        assertEquals("the price", office(designer).getBookmarks().get("mark1"));
    }

    @Test
    void aClickedBookmarkIsLocatedAndThenDeleted() {
        // Clicking row 1 of the bookmark entry locates billno in the control; deletebookmark then
        // removes it from both the entry and the control.
        Ui designer = designer(701L).row("bookmarkentry", 1);
        assertEquals("billno", office(designer).getLocatedMark());
        designer.op("deletebookmark");
        assertEquals(List.of("billname", "mark1"), column(designer, "bookmarkentry", "bookmarkkey"));
        assertFalse(office(designer).getBookmarks().containsKey("billno"));
    }

    @Test
    void savingWritesTheFileTheBookmarksLeftInItAndOneAttachment() {
        // One older attachment already points at template 701; after the save only one attachment
        // for 701 is left, named after the template document.
        Store.seed("{\"bos_attachment\": [{\"id\": 953, \"fattachmentpanel\": \"attachmentpanel\", \"finterid\": \"701\", \"fattachmentname\": \"old.doc\"}]}");
        Ui designer = designer(701L);
        // The bookmark is removed in the control, not through the entry, and must still be gone
        // from the saved bookmark entry.
        office(designer).deleteBookmark("billno");
        office(designer).type(" Signed.");
        designer.op("savedoc");
        assertEquals(List.of("ContractTemplateDesignPlugin_0"), keys(designer));
        assertEquals(WebOfficeTrackingType.TRACKING_EDIT, office(designer).getTrackingMode());
        assertTrue(new String(FileService.download("files/tpl-out.doc"), StandardCharsets.UTF_8).endsWith(" Signed."));
        DynamicObject template = Store.find("pmct_conttemplate", 701L);
        assertEquals("files/tpl-out.doc", template.getString("tempdocurl"));
        assertEquals(List.of("billname", "mark1"), template.getDynamicObjectCollection("bookmarkentry").stream().map(row -> row.getString("bookmarkkey")).toList());
        List<DynamicObject> attachments = Store.select("bos_attachment", new QFilter[]{new QFilter("finterid", "=", "701")}, null);
        assertEquals(List.of("TPL-OUT.doc"), attachments.stream().map(row -> row.getString("FAttachmentName")).toList());
    }

    @Test
    void aTemplateWithoutFileIsSavedToANewPath() {
        Ui designer = designer(703L);
        office(designer).type("Body");
        designer.op("savedoc");
        DynamicObject template = Store.find("pmct_conttemplate", 703L);
        assertEquals("TPL-IN.doc", template.getString("tempdocname"));
        // Without a stored file, the save writes under pmgt_conttemplatedoc/ and puts the same
        // path in both the record and the open form.
        assertTrue(template.getString("tempdocurl").startsWith("pmgt_conttemplatedoc/"));
        assertEquals(template.getString("tempdocurl"), designer.value("tempdocurl"));
    }

    @Test
    void anUploadedFileIsStoredAndOpened() {
        Ui designer = designer(703L).upload("bar_uploaddoc", "new.doc", "Uploaded".getBytes(StandardCharsets.UTF_8));
        assertEquals("Uploaded", office(designer).getText());
        assertTrue(office(designer).getOpenedUrl().startsWith("pmgt_conttemplatedoc/"));
    }

    @Test
    void closingAsksOnlyAfterChangesNotSaved() {
        Ui unchanged = designer(701L);
        unchanged.op("doclose");
        assertTrue(unchanged.view().isClosed());
        // Setting canedit on row 0 counts as an unsaved change: closing asks message 1, answering
        // no keeps the form open, and a save lets the next close go through without asking.
        Ui flagged = designer(701L).set("canedit", 0, true);
        flagged.op("doclose");
        assertEquals("ContractTemplateDesignPlugin_1", flagged.confirm().key());
        flagged.no();
        assertFalse(flagged.view().isClosed());
        flagged.op("savedoc");
        flagged.op("doclose");
        assertTrue(flagged.view().isClosed());
        // Typing in the control counts as a change too; answering yes closes.
        Ui typed = designer(701L);
        office(typed).type(" More.");
        typed.op("doclose");
        typed.yes();
        assertTrue(typed.view().isClosed());
    }
}
