/*
 * Drives the contract-body designer form pmct_contbilldesign with the "docdesigners" seed. The
 * tests check which content its WebOffice control opens: the stored body URL, the last body saved
 * under the template, the template text filled from the bill, or a blank document. They also check
 * the tracking and limited-edit modes. Other tests cover what saving, version numbering, PDF or
 * Word generation and template switching write to the body record, its contract and
 * bos_attachment. newVersion and body open the designer the two ways callers do, while office,
 * attachments and text read back the control, attachment rows and stored file content.
 */
package kd.pmgt.pmct.formplugin.doc;

import static kd.pmgt.pmct.formplugin.Checks.id;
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
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class ContractDocBillDesignPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("docdesigners");
    }

    private static WebOffice office(Ui designer) {
        return designer.view().getControl("webofficeap");
    }

    /** The body designer as ContractDocPlugin's textedit opens it: a new version of the body. */
    private static Ui newVersion(int template, long contract, long docBill, int version) {
        // Passes the contract id as a String, while body passes a long, so both parameter forms
        // reach the designer. Map.of rejects null values, so every key listed here must be given.
        return Ui.openNew("pmct_contbilldesign", Map.of("conttempid", template, "contract", String.valueOf(contract), "contdocbillid", docBill, "version", version));
    }

    /** The body designer as the body record's contbilldoc opens it: the current body, no version. */
    private static Ui body(long contract, long docBill) {
        return Ui.openNew("pmct_contbilldesign", Map.of("conttempid", 701, "contract", contract, "contdocbillid", docBill));
    }

    private static List<DynamicObject> attachments(String interId) {
        // finterid is matched as text, so callers pass bill ids such as "902" or "13" as strings.
        return Store.select("bos_attachment", new QFilter[]{new QFilter("finterid", "=", interId)}, null);
    }

    private static String text(String url) {
        // Decodes the whole downloaded file as UTF-8, which suits the plain-text bodies these
        // tests compare.
        return new String(FileService.download(url), StandardCharsets.UTF_8);
    }

    @Test
    void theAuditedContractsBodyOpensLockedWithTrackedEditsAndItsEditableMark() {
        Ui contract = Ui.open("pmct_outcontract", 14L);
        // Opening the body of contract 14 from the contract form opens the designer as its last
        // child, tied to body record 901. The body opens with edits tracked and only mark1
        // editable. Save is disabled and the control is in limited mode.
        contract.op("editcontdoc");
        Ui designer = Ui.of(lastChild(contract));
        assertEquals(901L, designer.value("contdocbillid"));
        assertEquals(14L, designer.value("contractId"));
        assertEquals("files/body-14.doc", office(designer).getOpenedUrl());
        assertEquals(WebOfficeTrackingType.TRACKING_EDIT, office(designer).getTrackingMode());
        assertEquals(List.of("mark1"), office(designer).getEditableAreas());
        assertEquals(Boolean.FALSE, designer.view().getEnabledStates().get("bar_save"));
        assertTrue(office(designer).isLimited());
    }

    @Test
    void aNewVersionKeepsTheStoredBodyOnlyUnderItsOwnTemplate() {
        // Template 701 owns the stored body, so its file opens. Template 702 instead opens its own
        // text with the bill name substituted, and with no tracking.
        Ui same = newVersion(701, 14L, 901L, 2);
        assertEquals("files/body-14.doc", office(same).getOpenedUrl());
        Ui other = newVersion(702, 14L, 901L, 2);
        assertEquals("Other body of {{billname:Works C}}.", office(other).getText());
        assertEquals(WebOfficeTrackingType.NO_TRACE, office(other).getTrackingMode());
    }

    @Test
    void withoutAStoredUrlTheLastBodyOfTheTemplateOpensAndWithoutItsAttachmentsTheTemplate() {
        DynamicObject docBill = Store.find("pmct_contdocbill", 901L);
        // With billdocurl blanked, the body still comes from attachment 952. Once that attachment
        // is deleted, the template text opens with its placeholders filled from contract 14 and no
        // tracking.
        docBill.set("billdocurl", "");
        Store.save(docBill);
        assertEquals("files/body-14.doc", office(body(14L, 901L)).getOpenedUrl());
        Store.delete("bos_attachment", 952L);
        Ui designer = body(14L, 901L);
        assertEquals("Contract {{billname:Works C}} no. {{billno:OUT-2}}. Terms: {{mark1:to agree}}.", office(designer).getText());
        assertEquals(WebOfficeTrackingType.NO_TRACE, office(designer).getTrackingMode());
    }

    @Test
    void withoutATemplateABlankDocumentOpensAndWithoutABodyRecordNone() {
        // Template id 0 gives an empty document. With no contdocbillid at all, nothing is loaded
        // and the text stays null.
        Ui blank = Ui.openNew("pmct_contbilldesign", Map.of("conttempid", 0, "contract", "13", "contdocbillid", 902));
        assertEquals("", office(blank).getText());
        assertNull(office(Ui.openNew("pmct_contbilldesign", Map.of("conttempid", 701, "contract", "13"))).getText());
    }

    @Test
    void markAreasNeedTheOfficeEditModeAndTheBodyPassword() {
        // Setting editbuttongroup to 2 in bos_fileserverconfig turns limited mode off. Clearing
        // the pmct textpassword for org 2 then makes editcontdoc fail with _9.
        Store.seed("{\"_parameters\": [{\"app\": \"bos_fileserverconfig\", \"org\": 0, \"key\": \"editbuttongroup\", \"value\": \"2\"}]}");
        assertFalse(office(body(14L, 901L)).isLimited());
        Store.seed("{\"_parameters\": [{\"app\": \"pmct\", \"org\": 2, \"key\": \"textpassword\", \"value\": \"\"}]}");
        Ui contract = Ui.open("pmct_outcontract", 14L);
        assertFalse(contract.op("editcontdoc").isSuccess());
        assertEquals(List.of("ContractDocBillDesignPlugin_9"), keys(contract));
    }

    @Test
    void savingTheFirstBodyStoresItOnTheBodyRecordAndTheContract() {
        Ui designer = body(13L, 902L);
        // The first save of body record 902 raises _8 and writes the editor text to a new file
        // under pmgt_contbilldoc/. The file is named from the contract name, template name and
        // version 1.0. The same URL and name are attached to both the body record and contract 13
        // and recorded on the body record and its template entry. The contract's hasconttext
        // becomes "1".
        designer.op("savebilldoc");
        assertEquals(List.of("ContractDocBillDesignPlugin_8"), keys(designer));
        String url = (String) designer.value("contdocurl");
        assertTrue(url.startsWith("pmgt_contbilldoc/"));
        assertEquals(office(designer).getText(), text(url));
        assertEquals("Works_Works body_V1.0.doc", designer.value("contdocname"));
        for (String bill : List.of("902", "13")) {
            DynamicObject attachment = attachments(bill).get(0);
            assertEquals("Works_Works body_V1.0.doc", attachment.getString("FAttachmentName"));
            assertEquals(url, attachment.getString("FFileId"));
        }
        DynamicObject docBill = Store.find("pmct_contdocbill", 902L);
        assertEquals(url, docBill.getString("billdocurl"));
        assertEquals(url, docBill.getDynamicObjectCollection("templateentry").get(0).getString("lastbilldocurl"));
        assertEquals("1", Store.find("pmct_outcontract", 13L).getString("hasconttext"));
    }

    @Test
    void aBodySavedAgainTakesTheNextVersionThenOverwritesItsFileAndRow() {
        Ui designer = body(14L, 901L);
        // The first save here yields V2.0. Typing more and saving again keeps the URL and rewrites
        // that file in place. Each bill ends with two attachment rows, not one per save.
        designer.op("savebilldoc");
        String url = (String) designer.value("contdocurl");
        assertEquals("Works C_Works body_V2.0.doc", designer.value("contdocname"));
        office(designer).type(" Signed.");
        designer.op("savebilldoc");
        assertEquals(url, designer.value("contdocurl"));
        assertTrue(text(url).endsWith(" Signed."));
        assertEquals(2, attachments("901").size());
        assertEquals(2, attachments("14").size());
    }

    @Test
    void theTenthVersionIsFollowedByTheEleventh() {
        // With V9.0 and V10.0 already attached, the next name is V11.0. The version is taken as
        // the highest number, with 10 ranking above 9.
        Store.seed("{\"bos_attachment\": [{\"id\": 961, \"finterid\": \"901\", \"fattachmentname\": \"Works C_Works body_V9.0.doc\"},"
                + " {\"id\": 962, \"finterid\": \"901\", \"fattachmentname\": \"Works C_Works body_V10.0.doc\"}]}");
        Ui designer = body(14L, 901L);
        designer.op("savebilldoc");
        assertEquals("Works C_Works body_V11.0.doc", designer.value("contdocname"));
    }

    @Test
    void aNewVersionIsSavedUnderTheBillNumberAsTheOnlyBodyOfItsTemplate() {
        Ui designer = newVersion(702, 14L, 901L, 2);
        // A new-version save names the file from bill number OUT-2 and version 2. It moves the
        // body record to template 702 and cuts its template entries down to that single template.
        // It also points billdocurl at the new file.
        designer.op("onlinesave");
        assertEquals(List.of("ContractDocBillDesignPlugin_8"), keys(designer));
        assertEquals("OUT-2_V2.0.doc", designer.value("contdocname"));
        DynamicObject docBill = Store.find("pmct_contdocbill", 901L);
        assertEquals(702L, id(docBill.get("conttemp")));
        assertEquals(1, docBill.getDynamicObjectCollection("templateentry").size());
        assertEquals(702L, id(docBill.getDynamicObjectCollection("templateentry").get(0).get("template")));
        assertEquals(designer.value("contdocurl"), docBill.getString("billdocurl"));
    }

    @Test
    void aGeneratedPdfIsAskedForThenAttachedToTheContractsTextPanel() {
        Ui designer = newVersion(701, 13L, 902L, 1);
        // Generation opens a dialog prefilled with the bill number. Choosing PDF raises _7 and
        // attaches OUT-1.pdf to contract 13 in textattachmentpanel with filesource 100. Its file
        // id is the body URL with .doc replaced by .pdf, and its content starts with the PDF
        // header.
        designer.op("generateattachments");
        Ui dialog = designer.child();
        assertEquals("OUT-1", dialog.value("filename"));
        dialog.set("format", "PDF").op("confirm");
        assertEquals(List.of("ContractDocBillDesignPlugin_7"), keys(designer));
        DynamicObject generated = attachments("13").get(0);
        assertEquals("OUT-1.pdf", generated.getString("FAttachmentName"));
        assertEquals("textattachmentpanel", generated.getString("fattachmentpanel"));
        assertEquals(100, generated.getInt("filesource"));
        assertEquals(((String) designer.value("contdocurl")).replace(".doc", ".pdf"), generated.getString("FFileId"));
        assertTrue(text(generated.getString("FFileId")).startsWith("%PDF"));
        assertEquals("OUT-1.pdf", AttachmentServiceHelper.getAttachments("pmct_outcontract", 13L, "textattachmentpanel").get(0).get("name"));
    }

    @Test
    void anEarlierGeneratedWordFileIsReplacedUnderItsNameWithoutAsking() {
        // A Word file already generated into textattachmentpanel, with filesource 100, is reused.
        // No dialog opens, the single row keeps the name Signed.doc, and only its file id changes
        // to the current body URL.
        Store.seed("{\"bos_attachment\": [{\"id\": 961, \"fattachmentpanel\": \"textattachmentpanel\", \"finterid\": \"13\", \"fattachmentname\": \"Signed.doc\", \"fextname\": \"doc\", \"filesource\": 100}]}");
        Ui designer = newVersion(701, 13L, 902L, 1);
        designer.op("generateattachments");
        assertTrue(designer.view().getChildren().isEmpty());
        List<DynamicObject> generated = attachments("13");
        assertEquals(1, generated.size());
        assertEquals("Signed.doc", generated.get(0).getString("FAttachmentName"));
        assertEquals(designer.value("contdocurl"), generated.get(0).getString("FFileId"));
    }

    @Test
    void anotherTemplatePickedOpensUntrackedFilledFromTheBillUnderTheNextVersion() {
        Ui designer = newVersion(701, 13L, 902L, 1);
        // The picker receives the contract type, the OUT kind and the current template. Picking
        // 702, confirming and answering yes switches the designer to 702. The designer then shows
        // that template filled from the bill, untracked, and the next save is named V2.0.
        designer.op("switchtpl");
        Ui picker = designer.child();
        assertEquals(Map.of("contracttype", 61L, "conttemplatetype", "OUT", "conttempid", 701L), picker.view().getFormShowParameter().getCustomParams());
        picker.set("bodytpl", 702L).op("confirm");
        picker.yes();
        assertEquals(702L, designer.value("conttempid"));
        assertEquals("Other body of {{billname:Works}}.", office(designer).getText());
        assertEquals(WebOfficeTrackingType.NO_TRACE, office(designer).getTrackingMode());
        designer.op("onlinesave");
        assertEquals("OUT-1_V2.0.doc", designer.value("contdocname"));
    }

    @Test
    void theSameTemplatePickedAgainKeepsTheVersionButStartsANewFile() {
        Ui designer = newVersion(701, 13L, 902L, 1);
        // Returning the same template 701 through the picker callback keeps version 1.0 in the
        // name. The following save still writes to a different URL than the first save.
        designer.op("onlinesave");
        String first = (String) designer.value("contdocurl");
        designer.callBack("pmct_selectbodytpl", 701L).op("onlinesave");
        assertEquals("OUT-1_V1.0.doc", designer.value("contdocname"));
        assertFalse(first.equals(designer.value("contdocurl")));
    }
}
