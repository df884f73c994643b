// Stand-in of the platform: the editor of a field.
package kd.bos.form.field;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    private IDataEntityProperty property;
    private LocaleString caption;

    public IDataEntityProperty getProperty() {
        return this.property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    /** The entry holding the field; null for a header field. */
    public String getEntryKey() {
        List<String> path = ((FormView) this.getView()).getMetadata().getEntryPath(this.getKey());
        return path == null || path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Makes the field required or optional; the view keeps the state. */
    public void setMustInput(boolean mustInput) {
        ((FormView) this.getView()).setMustInput(this.getKey(), mustInput);
    }

    /** The caption set by a plug-in; null while the metadata's stands. */
    public LocaleString getCaption() {
        return this.caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
