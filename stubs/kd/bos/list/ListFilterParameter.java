/* Stand-in for the platform's filter of a shown list: a main filter and a list of extra filters. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The extra filters; the list is live, callers add to it. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
