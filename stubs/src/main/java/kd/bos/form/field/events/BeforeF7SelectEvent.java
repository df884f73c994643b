// Stand-in of the platform: a basedata pick list (F7) is about to open; its list parameter can be filtered,
// or the pick cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return this.property;
    }

    public int getRow() {
        return this.row;
    }

    public FormShowParameter getFormShowParameter() {
        return this.formShowParameter;
    }

    /** Adds a filter to the pick list about to open. */
    public void addCustomQFilter(QFilter filter) {
        ((ListShowParameter) this.formShowParameter).getListFilterParameter().getQFilters().add(filter);
    }

    public boolean isCancel() {
        return this.cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
