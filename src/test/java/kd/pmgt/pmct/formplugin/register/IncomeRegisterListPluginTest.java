/*
 * Tests check the income register list: a pushed bill blocks a list operation, and otherwise the
 * operation refreshes the stored totals and reports the bills it changed.
 */
package kd.pmgt.pmct.formplugin.register;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.pmgt.pmct.formplugin.Seeds;
import standin.Store;
import standin.Ui;

class IncomeRegisterListPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("payments");
    }

    @Test
    void aPushedRegisterBlocksTheListOperationElseTotalsAreRefreshedAndNamed() {
        // The selection holds both pushed 442 and plain 443, and submit is refused with _3.
        Ui list = Ui.openList("pmct_incomeregister").select(442L, 443L);
        assertFalse(list.op("submit").isSuccess());
        assertEquals(List.of("IncomeRegisterListPlugin_3"), keys(list));
        // Once only 443 is selected, submit runs. Its _2 message comes second, after the earlier
        // _3, and the stored settle total for row 0 is 1130.
        list.select(443L).op("submit");
        assertEquals("IncomeRegisterListPlugin_2", keys(list).get(1));
        assertEquals(0, new java.math.BigDecimal("1130").compareTo(Store.find("pmct_incomeregister", 443L)
                .getDynamicObjectCollection("entryentity").get(0).getBigDecimal("totalsettleoftaxamount")));
    }
}
