// Stand-in of the platform: the editor of an item-class field (a reference whose entity another field names).
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
