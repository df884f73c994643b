// Stand-in of the platform: the list's filter event; the conditions added here decide the rows shown.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;
    private QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    /** The main-org condition of the list; the stand-in lists add none, so null unless a plug-in sets one. */
    public QFilter getMainOrgQFilter() {
        return this.mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    public List<QFilter> getQFilters() {
        return this.qFilters;
    }
}
