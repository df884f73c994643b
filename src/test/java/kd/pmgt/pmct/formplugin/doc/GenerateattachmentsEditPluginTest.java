/*
 * Opens the attachment-generation form with a bill number and checks that the file name is
 * prefilled from it and that confirm hands back the chosen name and format as return data and
 * closes the form.
 */
package kd.pmgt.pmct.formplugin.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;
import standin.Ui;

class GenerateattachmentsEditPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
    }

    @Test
    void confirmReturnsFileNameAndFormatAndCloses() {
        Ui form = Ui.openNew("pmct_generateattachments", Map.of("billno", "HT-001"));
        assertEquals("HT-001", form.value("filename"));

        form.set("filename", "contract").set("format", "Word").op("confirm");
        assertEquals(Map.of("filename", "contract", "format", "Word"), form.view().getReturnData());
        assertTrue(form.view().isClosed());
    }
}
