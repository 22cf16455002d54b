/*
 * Stand-in for the platform's collection of rows held in one field of a row (entry rows, or the
 * rows of a multi-select basedata field, whose basedata sits in "fbasedataid"). In-memory list.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    /** Type name given to rows made by addNew(): "parentType.field". */
    private final String rowType;

    public DynamicObjectCollection() {
        this("entry");
    }

    public DynamicObjectCollection(String rowType) {
        this.rowType = rowType;
    }

    /** Appends a new, empty row of the entry type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    /** Type name of the rows of this collection. */
    public String getRowType() {
        return rowType;
    }
}
