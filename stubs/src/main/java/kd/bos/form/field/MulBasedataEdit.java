// Stand-in of the platform: the editor of a multi-basedata field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
