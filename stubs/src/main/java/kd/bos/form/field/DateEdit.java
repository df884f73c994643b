// Stand-in of the platform: the editor of a date field.
package kd.bos.form.field;

public class DateEdit extends FieldEdit {
}
