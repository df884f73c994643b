/*
 * Checks the listing rows of a contract revision bill, with each test driving the form through Ui
 * on the "changes" seed that is loaded before every test. parentAndChild builds a parent row and a
 * detail row linked to it through the parent picker, and three of the four tests start from it.
 * The assertions cover three things. First, the child takes the parent's id, name and a number
 * nested under the parent's. Second, renaming or clearing the parent carries through to the child.
 * Third, a parent cannot be deleted while it still has a child. The other test picks listings,
 * where one pick fills the row and another is refused.
 */
package kd.pmgt.pmct.formplugin.revision;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static kd.pmgt.pmct.formplugin.revision.ContractRevisionBillEditPluginTest.withRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class ContractRevisionListingPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    /** A new parent row "Walls" and a new detail row linked under it through the parent picker. */
    private static Ui parentAndChild() {
        // Row 0 becomes the parent. withRow comes from ContractRevisionBillEditPluginTest, and its
        // argument is passed as it stands.
        Ui change = withRow("3").set("listname", 0, "Walls");
        change.op("newentry");
        // newentry adds row 1, and that row is the one that gets the subchangetype value.
        change.set("subchangetype", 1, "2");
        change.click("superlistingname");
        // Clicking the parent field on row 1 opens the picker, which is the last child view of the
        // bill.
        Ui picker = Ui.of(lastChild(change));
        // The picker's tree rows are matched by pk, so the row chosen is the one whose pk equals
        // row 0's newlistingid, whatever order the tree lists them in. If that id were absent,
        // indexOf would give -1.
        List<Object> rows = picker.model().getEntryEntity("treeentryentity").stream().map(DynamicObject::getPkValue).toList();
        picker.cell("treeentryentity", rows.indexOf(change.value("newlistingid", 0))).op("doreturndata");
        return change;
    }

    @Test
    void theParentPickerLinksTheRowAndNumbersItUnderTheParent() {
        Ui change = parentAndChild();
        assertEquals(change.value("newlistingid", 0), change.value("superlistingid", 1));
        assertEquals("Walls", change.value("superlistingname", 1));
        // The child's number is the parent's number with ".001" appended, so a parent numbered X
        // gets X.001 as its first child.
        assertEquals(change.value("sysnum", 0) + ".001", change.value("sysnum", 1));
    }

    @Test
    void aPickedListingFillsTheRowUnlessASettlementHoldsIt() {
        Ui change = withRow("0");
        // List equality is order-sensitive, so the picker must offer exactly 902 and then 903.
        assertEquals(List.of(902L, 903L), change.f7("listid", 0).rowPks());
        change.set("listid", 0, 902L);
        assertAmount("10", change.value("qty", 0));
        assertEquals("001.001", change.value("sysnum", 0));
        // The second pick is refused. Its message key is the only one raised, and the row keeps
        // 902.
        change.set("listid", 0, 903L);
        assertEquals(List.of("ContractRevisionListingPlugin_2"), keys(change));
        assertEquals(902L, id(change.value("listid", 0)));
    }

    @Test
    void renamingOrClearingAParentKeepsItsChildrenInStep() {
        Ui change = parentAndChild();
        change.set("listname", 0, "Outer walls");
        assertEquals("Outer walls", change.value("superlistingname", 1));
        change.set("superlistingname", 1, null);
        // Clearing the parent name resets the id to the Long 0, not to null, so the equality holds
        // only for 0L.
        assertEquals(0L, change.value("superlistingid", 1));
    }

    @Test
    void aParentWithChildrenCannotBeDeleted() {
        Ui change = parentAndChild().set("amount", 1, 200);
        change.row("entryentity", 0);
        assertFalse(change.op("deleteentry").isSuccess());
        // The last key is checked because parentAndChild may already have raised other messages.
        assertEquals("ContractRevisionListingPlugin_3", keys(change).get(keys(change).size() - 1));
        // Deleting the child row, unlike the parent, succeeds and leaves one row.
        change.row("entryentity", 1).op("deleteentry");
        assertEquals(1, change.model().getEntryRowCount("entryentity"));
    }
}
