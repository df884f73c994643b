/*
 * Tests the listing entry of an income supplementary agreement that withRow builds on contract 11.
 * The parent picker opened from superlistingname offers both saved listing 901 and parent rows
 * added in the agreement. Picking a parent sets the child's parent id, name and system number.
 * Other tests cover which listings the pick list offers, filling a row from a picked listing,
 * keeping parent and child names in step, and refusing to delete a parent that still has children.
 */
package kd.pmgt.pmct.formplugin.addition;

import static kd.pmgt.pmct.formplugin.Checks.assertAmount;
import static kd.pmgt.pmct.formplugin.Checks.id;
import static kd.pmgt.pmct.formplugin.Checks.keys;
import static kd.pmgt.pmct.formplugin.Checks.lastChild;
import static kd.pmgt.pmct.formplugin.addition.ContAddAgreementEditPluginTest.withRow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.formplugin.Seeds;
import standin.Ui;

class ContAddAgreeListingPluginTest {

    @BeforeEach
    void seed() {
        Seeds.load("changes");
    }

    private static List<Object> treeIds(Ui list) {
        // Returns the primary keys of the tree entry rows in entry order, so a test can turn an id
        // into a row index for cell().
        return list.model().getEntryEntity("treeentryentity").stream().map(DynamicObject::getPkValue).toList();
    }

    /** A new parent row "Walls" and a new detail row under it, picked through the parent picker. */
    private static Ui parentAndChild() {
        // Row 0 is of kind "3" and named Walls, and row 1 of kind "2" is added after it to become
        // its child.
        Ui agreement = withRow("3").set("listname", 0, "Walls");
        agreement.op("newentry");
        agreement.set("subaddtype", 1, "2");
        agreement.click("superlistingname");
        Ui picker = Ui.of(lastChild(agreement));
        // Picks the tree row keyed by the id generated for row 0, which is Walls, and returns it
        // to the agreement.
        picker.cell("treeentryentity", treeIds(picker).indexOf(agreement.value("newlistingid", 0))).op("doreturndata");
        return agreement;
    }

    @Test
    void theParentPickerOffersSavedAndNewParentsAndNumbersTheChildUnderThePick() {
        Ui agreement = withRow("3").set("listname", 0, "Walls");
        agreement.op("newentry");
        agreement.set("subaddtype", 1, "2");
        agreement.click("superlistingname");
        Ui picker = Ui.of(lastChild(agreement));
        Object walls = agreement.value("newlistingid", 0);
        // Sorted so the check does not depend on tree order: the saved listing 901 plus the new
        // Walls row.
        assertEquals(List.of(901L, walls), treeIds(picker).stream().sorted().toList());
        picker.cell("treeentryentity", treeIds(picker).indexOf(walls)).op("doreturndata");
        assertEquals(walls, agreement.value("superlistingid", 1));
        assertEquals("Walls", agreement.value("superlistingname", 1));
        // The child's number is the parent's number plus ".001", its first child slot.
        assertEquals(agreement.value("sysnum", 0) + ".001", agreement.value("sysnum", 1));

        agreement.click("superlistingname");
        Ui saved = Ui.of(lastChild(agreement));
        // Re-picking the saved listing 901 moves the child under it, sets parentlisting and
        // renumbers the child "001.002".
        saved.cell("treeentryentity", treeIds(saved).indexOf(901L)).op("doreturndata");
        assertEquals(901L, id(agreement.value("parentlisting", 1)));
        assertEquals("001.002", agreement.value("sysnum", 1));
    }

    @Test
    void listingPickListOffersFreeLeavesOfTheCardsModel() {
        Ui agreement = withRow("0");
        // Kind "0" offers listings 902 and 903. Once row 0 uses 902, a second kind "0" row is
        // offered only 903, and kind "1" is offered none.
        assertEquals(List.of(902L, 903L), agreement.f7("listid", 0).rowPks());
        agreement.set("listid", 0, 902L);
        agreement.op("newentry");
        agreement.set("subaddtype", 1, "0");
        assertEquals(List.of(903L), agreement.f7("listid", 1).rowPks());
        agreement.set("subaddtype", 1, "1");
        assertEquals(List.of(), agreement.f7("listid", 1).rowPks());
    }

    @Test
    void aPickedListingFillsTheRowUnlessASettlementHoldsIt() {
        // Picking 902 copies material 95, quantity 10 and 1130 with tax, and numbers the row
        // "001.001".
        Ui agreement = withRow("0").set("listid", 0, 902L);
        assertEquals(95L, id(agreement.value("materiel", 0)));
        assertAmount("10", agreement.value("qty", 0));
        assertAmount("1130", agreement.value("oftax", 0));
        assertEquals("001.001", agreement.value("sysnum", 0));
        // 903 is refused with a message and the row keeps 902; clearing the listing empties the
        // material.
        agreement.set("listid", 0, 903L);
        assertEquals(List.of("ContAddAgreeListingPlugin_3"), keys(agreement));
        assertEquals(902L, id(agreement.value("listid", 0)));
        agreement.set("listid", 0, null);
        assertNull(agreement.value("materiel", 0));
    }

    @Test
    void renamingOrClearingAParentKeepsItsChildrenInStep() {
        Ui agreement = parentAndChild();
        // The child's parent name cannot be typed over; it follows the parent row's listname
        // instead.
        agreement.set("superlistingname", 1, "Other");
        assertEquals("Walls", agreement.value("superlistingname", 1));
        agreement.set("listname", 0, "Outer walls");
        assertEquals("Outer walls", agreement.value("superlistingname", 1));
        // Clearing the parent name resets the parent id to 0, and setting parentlisting to 901
        // fills the name "Site".
        agreement.set("superlistingname", 1, null);
        assertEquals(0L, agreement.value("superlistingid", 1));
        agreement.set("parentlisting", 1, 901L);
        assertEquals("Site", agreement.value("superlistingname", 1));
    }

    @Test
    void aParentWithChildrenCannotBeDeleted() {
        // An amount of 200 on the child rolls up to 226 with tax on the parent, that is 200 plus
        // 26 tax.
        Ui agreement = parentAndChild().set("amount", 1, 200);
        assertAmount("226", agreement.value("oftax", 0));
        agreement.row("entryentity", 0);
        // Deleting the parent fails while its child exists. Deleting the child leaves one row and
        // returns the parent's total to 0.
        assertFalse(agreement.op("deleteentry").isSuccess());
        assertEquals(List.of("ContAddAgreeListingPlugin_0"), keys(agreement));
        agreement.row("entryentity", 1).op("deleteentry");
        assertEquals(1, agreement.model().getEntryRowCount("entryentity"));
        assertAmount("0", agreement.value("oftax", 0));
    }
}
