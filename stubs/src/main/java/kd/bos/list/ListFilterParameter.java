// Stand-in of the platform: the conditions a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return this.qFilters;
    }

    /** Replaces the conditions (kept in a list of the parameter's own, so more can be added). */
    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = new ArrayList<>(qFilters);
    }

    public QFilter getFilter() {
        return this.filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
