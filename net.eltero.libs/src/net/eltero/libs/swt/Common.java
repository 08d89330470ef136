/*
 * Static helpers that build SWT widgets and attach GridData to them, so the parent must use a
 * GridLayout for that data to take effect. Each label-and-field helper adds a Label and then the
 * field, so in a two-column grid they fill one row side by side. The style ints go straight to the
 * widget constructors and to GridData(int), while spans and width hints are copied onto the
 * GridData. sortList reorders the strings of a List widget with the default locale's Collator.
 */
package net.eltero.libs.swt;

import java.text.Collator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * This class is intended to provide some often used functions and values.
 *
 */
public class Common
{
    /**
     * Create a push button with the given text.
     * @param parent
     * @param text
     * @return
     */
    public static Button createButton(Composite parent, String text) {
        return createButton(parent, text, SWT.PUSH);
    }

    public static Button createButton(Composite parent, String text, int style) {
        Button button = new Button(parent, style);
        button.setText(text);
        // pack sizes the button to its text before any layout runs.
        button.pack();
        return button;
    }

    public static Button createButton(Composite parent, String text,int style,int gridData) {
        // SWT.DEFAULT leaves the button width to its computed size.
        return createButton(parent,text,style,gridData,SWT.DEFAULT);
    }
    public static Button createButton(Composite parent, String text,int style,int gridData, int widthHint) {
        Button button = createButton(parent, text, style );
        GridData button_data = new GridData(gridData);
        button_data.widthHint = widthHint;
        button.setLayoutData(button_data);
        return button;
    }

    public static Button createButton(Composite parent, String text,int style,int gridData, int widthHint, int horizontalSpan) {
        Button button = createButton(parent, text, style );
        GridData button_data = new GridData(gridData);
        // A width of 0 counts as no hint and keeps the GridData default of SWT.DEFAULT, so the
        // button keeps its computed width.
        if (widthHint != 0) {
            button_data.widthHint = widthHint;
        }
        // The span counts columns of the parent's GridLayout; 2 makes the button cover two cells.
        button_data.horizontalSpan = horizontalSpan;
        button.setLayoutData(button_data);
        return button;
    }

    public static Text createLabelAndText(Composite parent, String labeltext, String texttext) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(labeltext);
        label.pack();
        Text text = new Text(parent, SWT.BORDER);
        // A null texttext leaves the field empty instead of reaching setText.
        if(texttext != null) {
            text.setText(texttext);
        }
        // Plain GridData takes no style bits, so only the fixed 200-pixel hint shapes the field.
        GridData text_data = new GridData();
        text_data.widthHint = 200;
        text.setLayoutData(text_data);
        return text;
    }

    public static Text createLabelAndText(Composite parent, String label, int styleT, String text, int styleG, int width) {
        new Label(parent, SWT.CENTER).setText(label);

        Text temp = new Text(parent, styleT);
        // Unlike the three-argument overload, text reaches setText without a null check, so it
        // must not be null here.
        temp.setText(text);
        GridData tempdata = new GridData(styleG);
        tempdata.widthHint = width;
        temp.setLayoutData(tempdata);

        return temp;
    }

    public static Text createLabelAndText(Composite parent, String label, int styleT, String text, int styleG) {
        new Label(parent, SWT.CENTER).setText(label);

        Text temp = new Text(parent, styleT);
        GridData tempdata = new GridData(styleG);
        temp.setLayoutData(tempdata);
        temp.setText(text);

        return temp;
    }

    public static Combo createLabelAndCombo(Composite parent, String label, int styleT, int styleG, int width) {
        new Label(parent, SWT.CENTER).setText(label);

        // The combo starts with no items; the caller fills it after creation.
        Combo temp = new Combo(parent, styleT);
        GridData tempdata = new GridData(styleG);
        tempdata.widthHint = width;
        temp.setLayoutData(tempdata);

        return temp;
    }

    public static Combo createLabelAndCombo(Composite parent, String label, int styleT, int styleG) {
        new Label(parent, SWT.CENTER).setText(label);

        Combo temp = new Combo(parent, styleT);
        GridData tempdata = new GridData(styleG);
        temp.setLayoutData(tempdata);

        return temp;
    }

    public static Combo createCombo(Composite parent, int styleT, int styleG) {
        Combo temp = new Combo(parent, styleT);
        GridData tempdata = new GridData(styleG);
        temp.setLayoutData(tempdata);

        return temp;
    }

    /**
     * columns and equal shape the new box's own grid, while gridDataStyle and span place the box
     * in the parent's grid.
     */
    public static Composite createBox(Composite parent, int style, int columns, boolean equal, int gridDataStyle, int span) {
        Composite temp = new Composite(parent, style);
        GridLayout tempLay = new GridLayout();
        tempLay.makeColumnsEqualWidth = equal;
        tempLay.numColumns = columns;
        GridData tempDat = new GridData(gridDataStyle);
        tempDat.horizontalSpan = span;
        temp.setLayout(tempLay);
        temp.setLayoutData(tempDat);
        return temp;
    }

    public static Group createGroupBox(Composite parent, int style, String head, int columns, boolean equal, int gridDataStyle, int span) {
        Group temp = new Group(parent, style);
        // head becomes the title drawn on the group's frame.
        temp.setText(head);
        GridLayout tempLay = new GridLayout();
        tempLay.makeColumnsEqualWidth = equal;
        tempLay.numColumns = columns;
        GridData tempDat = new GridData(gridDataStyle);
        tempDat.horizontalSpan = span;
        temp.setLayout(tempLay);
        temp.setLayoutData(tempDat);
        return temp;
    }

    /**
     * The item has no control yet, so its tab shows nothing until setControl is called on it.
     */
    public static TabItem createTabItem(TabFolder parent, int style, String text) {
        TabItem temp = new TabItem(parent, style);
        temp.setText(text);

        return temp;
    }

    /**
     * Sort a list.<BR>
     * Uses java.text.Collator.compare to sort the Strings. The locale of the Collator is the default locale of the system.
     * @param list
     */
    public static void sortList(List list) {

        // Selection sort: the strings are copied out and the widget cleared, then each pass
        // appends the smallest string still left.
        int min = 0;
        String[] items = list.getItems();
        // Cleared first, so the add calls below rebuild the list in sorted order instead of
        // appending after the old entries.
        list.removeAll();


        Collator collator = Collator.getInstance();

        for(int i = 0;i<items.length;i++) {
            min = i;
            String value1 = items[i];
            String tempstring = value1;
            // Scans items from i to the end for the smallest string; for b, c, a at i=0 it finds a
            // at index 2.
            for(int j = i;j<items.length;j++) {
                String value2 = items[j];

                // Strict less-than keeps the first of equal strings, and duplicates stay in the
                // list, each added once.
                if(collator.compare(value2,tempstring) < 0) {
                    tempstring=value2;
                    min = j;
                }

            }
            tempstring = items[min];
            list.add(tempstring);
            // The string from slot i moves into the slot just taken, so the tail still holds every
            // string not yet added: b, c, a becomes b, c, b after pass 0, and only indices from 1
            // are read next.
            items[min] = value1;
        }
}

    /**
     * Creates a separator
     * @param parent
     * @param verthori int
     * @param griddata int
     * @param horizontalspan int
     * @return Label
     */
    public static Label createSeparator(Composite parent, int verthori, int griddata, int horizontalspan) {

        // verthori is OR'd with SWT.SEPARATOR, so passing SWT.HORIZONTAL or SWT.VERTICAL sets the
        // line's direction.
        Label temp = new Label(parent, SWT.SEPARATOR | verthori);
        GridData tempdat = new GridData(griddata);
        // The span lets a separator stretch over several grid columns, such as all of them for a
        // full-width rule.
        tempdat.horizontalSpan = horizontalspan;
        temp.setLayoutData(tempdat);

        return temp;
    }

    /**
     * Unlike the label-and-field helpers, this gives the label its own GridData built from
     * griddata.
     */
    public static Label createLabel(Composite parent,String text,int style,int griddata) {
        Label temp = new Label(parent,style);
        GridData tempdat = new GridData(griddata);
        temp.setLayoutData(tempdat);
        temp.setText(text);
        return temp;
    }

}
