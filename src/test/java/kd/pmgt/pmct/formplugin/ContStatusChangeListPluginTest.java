/*
 * Tests of the status change list: unaudit needs one selected row and the contract's newest bill,
 * and each list form shows only the change bills of its own contract direction. Data comes from
 * ContStatusChangeTestData, and the direction case adds incoming records to it.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Store;
import standin.Ui;

class ContStatusChangeListPluginTest {

    @BeforeEach
    void seed() {
        ContStatusChangeTestData.seed();
    }

    @Test
    void unauditTakesOneRow() {
        Ui list = Ui.openList("pmct_statuschange").select(41L, 42L);
        // With two rows selected, unaudit is refused with _3 before any per-bill check.
        assertFalse(list.op("unaudit").isSuccess());
        assertEquals("ContStatusChangeListPlugin_3", list.notices().get(0).key());
    }

    @Test
    void eachListShowsTheChangesOfItsContractsDirection() {
        // An incoming contract and its change bill, 44, are added beside the outgoing set.
        Store.seed("{\"pmct_incontract\": [{\"id\": 15, \"billno\": \"IN-5\", \"billstatus\": \"C\", \"contractstatus\": 4}],"
                + " \"pmct_instatuschange\": [{\"id\": 44, \"billno\": \"ISC-4\", \"billstatus\": \"C\", \"contract\": 15}]}");
        // The outgoing list shows 41 to 43 but never 44, and the incoming list shows only 44.
        assertEquals(List.of(41L, 42L, 43L), Ui.openList("pmct_statuschange").rowPks());
        assertEquals(List.of(44L), Ui.openList("pmct_instatuschange").rowPks());
    }

    @Test
    void onlyTheNewestChangeBillOfAContractIsUnaudited() {
        Ui list = Ui.openList("pmct_statuschange").select(41L);
        // Bill 41 is older than 42 for contract 12, so it is refused with _4.
        assertFalse(list.op("unaudit").isSuccess());
        assertEquals("ContStatusChangeListPlugin_4", list.notices().get(0).key());

        assertTrue(list.select(42L).op("unaudit").isSuccess());
        assertEquals("B", Store.find("pmct_statuschange", 42L).getString("billstatus"));
    }
}
