// Stand-in of the host platform's API: hears clicks on the rows of an entry grid.
package kd.bos.form.control.events;

public interface RowClickEventListener {

    void entryRowClick(RowClickEvent evt);

    void entryRowDoubleClick(RowClickEvent evt);
}
