/* Stand-in for the platform's entry grid control; keeps the rows the user selected. */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** Setup: the rows the user selected (indexes into the entry). */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }
}
