package net.eltero.goim.rcp.ui;

import org.eclipse.swt.custom.StyledText;

/**
 * Small helpers for StyledText widgets.
 */
public class StyledTextHelper {

	/** Sets the blank space in pixels left of the text. */
	public static void setLeftMargin(StyledText text, int margin) {
		text.setLeftMargin(margin);
	}
}
