/*
 * Tests of the contract template list actions: making one template effective, adjusting the latest
 * version, invalidating, and rebuilding the contract field configuration. Each test opens the list
 * through Ui, selects rows by pk, runs an operation and checks its success flag and the notice
 * keys it raised. Notices pile up on a form across operations, so a later check reads
 * keys(list).get(1) for the second one. Store is read and written directly, both to set up cases
 * and to check what an operation saved.
 */
package kd.pmgt.pmct.formplugin;

import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import standin.Store;
import standin.Ui;

class ContRichTemplateListPluginTest {

    @BeforeEach
    void seed() {
        // The shared dashboard records are loaded before every test, so changes such as deletions
        // here do not leak into other tests.
        Seeds.load("dashboards");
    }

    @Test
    void setEffectiveTakesOneTemplateAndReloadsTheFocusedRow() {
        Ui list = Ui.openList("pmct_conttemplate").select(601L, 602L);
        // Two templates are selected, so the operation is refused with notice _9 and nothing is
        // made effective.
        assertFalse(list.op("seteffective").isSuccess());
        assertEquals(List.of("ContRichTemplateListPlugin_9"), keys(list));
        assertTrue(list.select(602L).op("seteffective").isSuccess());
        // Template 603 is deleted behind the list's back. Selecting it then exercises the path
        // where the focused row no longer exists.
        DeleteServiceHelper.delete("pmct_conttemplate", new QFilter[]{new QFilter("id", "=", 603L)});
        list.select(603L).op("seteffective");
        // Index 1 is used because notice _9 from the first refusal is still held at index 0.
        assertEquals("ContRichTemplateListPlugin_4", keys(list).get(1));
        // After the reload the deleted 603 is gone, leaving only 601 and 602.
        assertEquals(List.of(601L, 602L), list.rowPks());
    }

    @Test
    void adjustingTheLatestVersionOpensItsCopyWithTheSourceSet() {
        Ui list = Ui.openList("pmct_conttemplate").select(601L);
        // Template 601 alone is refused with _11, while 602 later succeeds. This shows the
        // operation depends on which version is picked.
        assertFalse(list.op("adjusttemp").isSuccess());
        assertEquals(List.of("ContRichTemplateListPlugin_11"), keys(list));
        // A two-row selection adds notice _10, the second entry after _11.
        list.select(602L, 603L).op("adjusttemp");
        assertEquals("ContRichTemplateListPlugin_10", keys(list).get(1));
        assertTrue(list.select(602L).op("adjusttemp").isSuccess());
        Ui copy = Ui.of(lastChild(list));
        // The cast sends the check through assertEquals(Object, Object). The custom parameter must
        // therefore equal a boxed Long of 602.
        assertEquals((Object) 602L, copy.view().getFormShowParameter().getCustomParam("source"));
        assertEquals(OperationStatus.ADDNEW, copy.view().getFormShowParameter().getStatus());
        assertEquals("In works v2", copy.value("name"));
        // The copy holds 602's name, but its pk is 0L, so it is a new entity opened in ADDNEW
        // status and not the stored source.
        assertEquals(0L, copy.model().getDataEntity().getPkValue());
    }

    @Test
    void setInvalidNeedsEveryTemplateEffective() {
        Ui list = Ui.openList("pmct_conttemplate").select(601L, 603L);
        // Template 603 is not effective, so selecting it with 601 makes the whole operation fail
        // with _12.
        assertFalse(list.op("setinvalid").isSuccess());
        assertEquals(List.of("ContRichTemplateListPlugin_12"), keys(list));
        assertTrue(list.select(601L).op("setinvalid").isSuccess());
    }

    @Test
    void initFieldDataRebuildsOneConfigRowPerDisplayedContractField() {
        // A stale config row named "old" is seeded so the test can prove the rebuild removes rows
        // it did not create.
        Store.seed("{\"pmct_contcontrolconfig\": [{\"id\": 651, \"number\": \"pmct_incontractold\", \"fieldname\": \"old\"}]}");
        Ui list = Ui.openList("pmct_conttemplate");
        list.op("initfielddata");
        assertEquals(List.of("ContRichTemplateListPlugin_1"), keys(list));
        // Rows are read once after the rebuild and reused for both the "old" check and the final
        // count of 20.
        List<DynamicObject> rows = Store.select("pmct_contcontrolconfig", null, null);
        assertFalse(rows.stream().anyMatch(row -> "old".equals(row.getString("fieldname"))));
        DynamicObject org = Store.select("pmct_contcontrolconfig", new QFilter[]{new QFilter("number", "=", "pmct_incontractorg")}, null).get(0);
        // Field names follow the pattern field-type, for example "org-bos_org" here and
        // "signdate-date" below.
        assertEquals("org-bos_org", org.getString("fieldname"));
        assertEquals("Incoming contract-Organization", org.getString("name"));
        // The rebuilt row is its own master, so masterid equals its pk.
        assertEquals(org.getPkValue(), org.get("masterid"));
        DynamicObject date = Store.select("pmct_contcontrolconfig", new QFilter[]{new QFilter("number", "=", "pmct_outcontractsigndate")}, null).get(0);
        assertEquals("signdate-date", date.getString("fieldname"));
        DynamicObject risks = Store.select("pmct_contcontrolconfig", new QFilter[]{new QFilter("number", "=", "pmct_incontractriskentry")}, null).get(0);
        // The risk entry becomes a row flagged isentry rather than a plain field.
        assertTrue(risks.getBoolean("isentry"));
        assertEquals(20, rows.size());
    }
}
