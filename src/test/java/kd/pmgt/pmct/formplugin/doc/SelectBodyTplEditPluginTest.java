/*
 * Checks the body-template picker opened for contract type 61, template type OUT and current
 * template 701, whose bodytpl list offers 701 and 705. Picking a template other than the current
 * one asks confirmation message 0 before the id is returned; picking the current one returns it at
 * once.
 */
package kd.pmgt.pmct.formplugin.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class SelectBodyTplEditPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("documents");
    }

    private static Ui picker() {
        return Ui.openNew("pmct_selectbodytpl", Map.of("contracttype", 61L, "conttemplatetype", "OUT", "conttempid", 701L));
    }

    @Test
    void anotherTemplateThanTheCurrentOneIsReturnedOnceConfirmed() {
        Ui picker = picker();
        // rowPks lists the offered ids in display order.
        assertEquals(List.of(701L, 705L), picker.f7("bodytpl").rowPks());
        picker.f7("bodytpl").select(705L);
        picker.op("confirm");
        assertEquals("SelectBodyTplEditPlugin_0", picker.confirm().key());
        picker.yes();
        assertEquals(705L, picker.view().getReturnData());
        assertTrue(picker.view().isClosed());
    }

    @Test
    void theCurrentTemplateIsReturnedWithoutAsking() {
        Ui picker = picker();
        picker.f7("bodytpl").select(701L);
        picker.op("confirm");
        // confirm() is null when no question was raised.
        assertNull(picker.confirm());
        assertEquals(701L, picker.view().getReturnData());
    }
}
