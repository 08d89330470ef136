/*
 * Extends the forms toolkit with one Color, made in the constructor and freed in dispose, that
 * colors labels placed beside text fields.
 */
package net.eltero.libs.swt;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * <p>Eltero's extensions to FormToolkit.</p>
 *
 */
public class ElteroFormToolkit extends FormToolkit
{

    Color color_labelfortext;

    public ElteroFormToolkit(Display display)
    {
        super(display);
        // RGB 0, 0, 200 gives a dark blue owned by this toolkit.
        color_labelfortext = new Color(display, 0, 0, 200);
    }

    /**
     * Disposes the toolkit's color with it.
     */
    @Override
    public void dispose()
    {
        super.dispose();
        // A Color holds a system resource, so it must be freed here by hand.
        color_labelfortext.dispose();
    }

    public Label createLabelForText(Composite parent, String lbltxt)
    {
        Label lbl = createLabel(parent, lbltxt);
        lbl.setForeground(color_labelfortext);
        return lbl;
    }
}
