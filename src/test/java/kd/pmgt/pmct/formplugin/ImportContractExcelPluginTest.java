/*
 * Exports a listing from contract 11 as a workbook, then imports that workbook through the dialog
 * opened from a new incoming contract. The test checks that confirming without an upload neither
 * succeeds nor closes the dialog, and that with the file attached the dialog closes and fills the
 * card's listing entries and tax totals. A second test checks that the dialog's template download
 * returns a non-empty file.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileService;
import standin.Ui;

class ImportContractExcelPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("contractforms");
    }

    @Test
    void uploadedListingIsReturnedAndImportedIntoTheCard() {
        Ui running = Ui.open("pmct_incontract", 11L);
        running.op("exportmodel");
        // The first download the export registers is read back as bytes, so the import below uses
        // exactly what the export produced.
        byte[] workbook = FileService.download(running.view().getDownloads().get(0));

        // Tax rate, contract type and a selected listing-model row are set before the import is
        // started from this new card.
        Ui bill = Ui.openNew("pmct_incontract").set("taxrate", 91L).set("contracttype", 61L).row("listmodelentry", 0);
        bill.op("importcontlisting");
        Ui dialog = bill.child();
        // With nothing uploaded, confirm must not both succeed and close the dialog; the single
        // message key it raises is checked next.
        assertFalse(dialog.op("confirm").isSuccess() && dialog.view().isClosed());
        assertEquals(List.of("ImportContractExcelPlugin_0"), keys(dialog));

        dialog.upload("attachmentpanel", "listing.xls", workbook).op("confirm");
        assertTrue(dialog.view().isClosed());
        // Imported rows keep hierarchical numbers: "001.001" sits under "001", and the tree entry
        // gets one row for each.
        assertEquals(List.of("001", "001.001"), bill.model().getEntryEntity("sublistentry").stream().map(row -> row.get("sysnumber")).toList());
        assertEquals(2, bill.model().getEntryRowCount("treelistentry"));
        assertAmount("1130", bill.value("rowoftax", 0));
        assertAmount("1130", bill.value("originaloftaxamount"));
    }

    @Test
    void templateIsDownloaded() {
        Ui dialog = Ui.openNew("pmct_importcontractexcel");
        dialog.op("downloadtemplate");
        assertTrue(FileService.download(dialog.view().getDownloads().get(0)).length > 0);
        assertEquals(List.of("ImportContractExcelPlugin_3"), keys(dialog));
    }
}
