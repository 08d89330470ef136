package net.eltero.libs.swt;

import java.text.Collator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableUtils {

    static public Table createTable(Composite parent, int style, int gridDataStyle, boolean lines, boolean header) {
        Table temp = new Table (parent, style);
        temp.setLayoutData(new GridData(gridDataStyle));
        temp.setLinesVisible (lines);
        temp.setHeaderVisible (header);
        return temp;
    }

    static public TableColumn createColumn(Table parent, int style, int width, boolean resizeable, String text) {
        TableColumn temp = new TableColumn(parent, style);
        temp.setWidth(width);
        temp.setResizable(resizeable);
        temp.setText(text);
        return temp;
    }

    /**
     * Clicking the column header sorts the whole table ascending by that column; repeated clicks
     * do not reverse the order.
     */
    static public void addSort(final TableColumn tablecolumn) {
        tablecolumn.addListener (SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // find the index of the clicked column in its table
                int i = 0;
		// The column always belongs to its parent table, so the search ends at its index.
		while(!tablecolumn.getParent().getColumn(i).equals(tablecolumn)) {
                    i++;
                }
		sortColumn(tablecolumn.getParent(), i);
            }
        });
    }
    /**
     * Sort a column in an SWT Table. The table must be created with an amount of columns given.<br>
     * Uses java.text.Collator.compare to sort the Strings. The locale of the Collator is the default locale of the system.
     * @param sorttable The Table to sort
     * @param column The Column to sort (starting by 0)
     */
    static public void sortColumn(Table sorttable, int column) {
        int columns = sorttable.getColumnCount();
        // A column index at or above the column count leaves the table unchanged.
        if(column < columns) {
            int min = 0;
            String[] value1 = new String[columns];
            String[] value2 = new String[columns];
            TableItem[] items = sorttable.getItems();

            Collator collator = Collator.getInstance();

            // Selection sort over rows that swaps only cell texts. TableItem objects, with their
            // data and images, keep their positions.
            for(int i = 0;i<items.length;i++) {
                min = i;

                for(int x = 0;x<columns;x++) {
                    value1[x] = items[i].getText(x);
                }
                // Aliases value1 until a smaller row is found, then value2. The loop below fills
                // whichever it points to with the minimum row's texts.
                String[] tempstring = value1;
                for(int j = i;j<items.length;j++) {
                    for(int x = 0;x<columns;x++) {
                        value2[x] = items[j].getText(x);
                    }
                    if(collator.compare(value2[column],items[min].getText(column)) < 0) {
                        tempstring = value2;
                        min = j;
                    }
                }
                for(int x = 0;x<columns;x++) {
                    tempstring[x] = items[min].getText(x);
                }
                items[i].setText(tempstring);
                sorttable.getItem(i).setText(tempstring);
                // Row min gets row i's former texts, completing the swap.
                items[min].setText(value1);
                sorttable.getItem(min).setText(value1);
            }
        }
    }
}
