/*
 * Checks the final-settlement list plugin. Store is reset and reseeded before every test with one
 * incoming bill (id 1) and two outgoing bills (ids 2 and 3). Each list shows only the bills whose
 * paydirection matches its own entity. A status operation on the outgoing list is refused when
 * more than one row is selected, while the incoming list accepts several rows at once.
 */
package kd.pmgt.pmct.formplugin.contsettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;
import standin.Ui;

class FinalSettleListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed("""
                {"pmct_infinalsettle": [{"id": 1, "billno": "IN-1", "paydirection": "in"}],
                 "pmct_outfinalsettle": [{"id": 2, "billno": "OUT-1", "paydirection": "out"},
                                         {"id": 3, "billno": "OUT-2", "paydirection": "out"}]}""");
    }

    @Test
    void listShowsOnlyItsPayDirection() {
        assertEquals(List.of(1L), Ui.openList("pmct_infinalsettle").rowPks());
        assertEquals(List.of(2L, 3L), Ui.openList("pmct_outfinalsettle").rowPks());
    }

    @Test
    void outgoingListRunsStatusOperationsOnOneRowOnly() {
        // With two rows selected, submit fails with _1 and bill 2 keeps status "A". Selecting bill
        // 2 alone lets the same submit move it to "B".
        Ui list = Ui.openList("pmct_outfinalsettle").select(2L, 3L);
        assertFalse(list.op("submit").isSuccess());
        assertEquals("FinalSettleListPlugin_1", list.notices().get(0).key());
        assertEquals("A", Store.find("pmct_outfinalsettle", 2L).getString("billstatus"));

        assertTrue(list.select(2L).op("submit").isSuccess());
        assertEquals("B", Store.find("pmct_outfinalsettle", 2L).getString("billstatus"));
    }

    @Test
    void incomingListLetsSeveralRowsThrough() {
        // Adds a second incoming bill on top of the per-test seed, so the incoming list has two
        // rows to select.
        Store.seed("""
                {"pmct_infinalsettle": [{"id": 4, "billno": "IN-2", "paydirection": "in"}]}""");
        Ui list = Ui.openList("pmct_infinalsettle").select(1L, 4L);
        assertTrue(list.op("submit").isSuccess());
        assertTrue(list.notices().isEmpty());
    }
}
