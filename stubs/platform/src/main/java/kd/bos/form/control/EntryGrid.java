// Stand-in of the host platform's API: the grid of an entry: chosen rows, locked rows, row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private int[] lockedRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Chooses the rows; a click on one row reaches the row-click listeners. */
    public void selectRows(int[] rows) {
        selectRows = rows;
        show("选中行 " + Arrays.toString(rows));
        if (rows.length == 1) {
            for (RowClickEventListener l : rowClickListeners) {
                l.entryRowClick(new RowClickEvent(this, rows[0]));
            }
        }
    }

    public int[] getLockedRows() {
        return lockedRows;
    }

    public void setRowLock(boolean lock, int[] rows) {
        lockedRows = lock ? rows : new int[0];
        show("锁定行 " + Arrays.toString(lockedRows));
    }
}
