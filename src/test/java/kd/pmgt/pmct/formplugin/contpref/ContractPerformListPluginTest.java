/*
 * Checks that the perform record lists filter by pay direction and that only the outgoing list
 * limits audit to one row. The seed is written inline after Store.reset, so each test starts with
 * exactly four records, two for each direction.
 */
package kd.pmgt.pmct.formplugin.contpref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;
import standin.Ui;

class ContractPerformListPluginTest {

    @BeforeEach
    void seed() {
        Store.reset();
        Store.seed("""
                {"pmct_inperformrecords": [{"id": 1, "paydirection": "in"}, {"id": 4, "paydirection": "in"}],
                 "pmct_outperformrecords": [{"id": 2, "paydirection": "out"}, {"id": 3, "paydirection": "out"}]}""");
    }

    @Test
    void listShowsOnlyItsPayDirection() {
        // Each list shows only the records of its own direction, in id order.
        assertEquals(List.of(1L, 4L), Ui.openList("pmct_inperformrecords").rowPks());
        assertEquals(List.of(2L, 3L), Ui.openList("pmct_outperformrecords").rowPks());
    }

    @Test
    void outgoingListAuditsOneRowAtATime() {
        // Auditing two outgoing rows fails with _1, while auditing one row succeeds and sets
        // billstatus C.
        Ui list = Ui.openList("pmct_outperformrecords").select(2L, 3L);
        assertFalse(list.op("audit").isSuccess());
        assertEquals("ContractPerformListPlugin_1", list.notices().get(0).key());

        assertTrue(list.select(3L).op("audit").isSuccess());
        assertEquals("C", Store.find("pmct_outperformrecords", 3L).getString("billstatus"));
        // The incoming list audits both selected rows at once.
        assertTrue(Ui.openList("pmct_inperformrecords").select(1L, 4L).op("audit").isSuccess());
    }
}
