// Stand-in of the platform: the editor of an amount (decimal) field.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
