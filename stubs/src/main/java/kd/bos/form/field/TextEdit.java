// Stand-in of the platform: the editor of a text field; its button's clicks go to its click listeners.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        this.addClickListener(listener);
    }
}
