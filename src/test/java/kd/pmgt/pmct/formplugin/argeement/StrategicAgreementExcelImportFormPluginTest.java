/*
 * Walks through the price list import form opened from an agreement. Confirming without a file is
 * refused, and the template is downloaded and read with POI. Uploading that template back and
 * confirming closes the form and reports the result on the agreement.
 */
package kd.pmgt.pmct.formplugin.argeement;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class StrategicAgreementExcelImportFormPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("agreements");
    }

    @Test
    void theTemplateDownloadsAndAnUploadedFileGoesBackToTheAgreement() throws IOException {
        Ui agreement = Ui.open("pmct_strategicagreement", 841L);
        agreement.op("importlistdata");
        Ui importer = agreement.child();
        // Confirming with no attachment raises _14.
        importer.op("confirm");
        assertEquals(List.of("StrategicAgreementExcelImportFormPlugin_14"), keys(importer));

        importer.op("downloadtemplate");
        // The downloaded template is an .xls workbook with more than one sheet. Its first sheet
        // has text in the first cell of the third row.
        byte[] template = FileService.download(importer.view().getDownloads().get(0));
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(template))) {
            assertTrue(book.getSheetAt(0).getRow(2).getCell(0).getStringCellValue().length() > 0);
            assertTrue(book.getNumberOfSheets() > 1);
        }

        // Uploading the unchanged template and confirming closes the importer. The result message
        // _2 is raised on the agreement form, not on the importer.
        importer.upload("attachmentpanel", "prices.xls", template);
        importer.op("confirm");
        assertTrue(importer.view().isClosed());
        assertEquals(List.of("StrategicExcelUtils_2"), keys(agreement));
    }
}
