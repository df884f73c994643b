// Stand-in of the platform: the tree grid of an entry; expanding or collapsing it changes nothing held.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class TreeEntryGrid extends EntryGrid {

    public void setCollapse(boolean collapse) {
    }

    /** The editors of the entry's fields. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        FormView view = (FormView) this.getView();
        for (DynamicProperty property : view.getMetadata().getProperty(this.getKey()).getItemType().getPropertyList()) {
            Control control = view.getControl(property.getName());
            if (control instanceof FieldEdit && !property.isCollection()) {
                edits.add((FieldEdit) control);
            }
        }
        return edits;
    }
}
