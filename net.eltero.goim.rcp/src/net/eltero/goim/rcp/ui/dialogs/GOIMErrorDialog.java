/*
 * Replaces the details area of ErrorDialog with a read-only text that shows the stack trace of the
 * status exception. The Details button toggles this text. The first press creates it below the
 * dialog contents, and the next press disposes it. On each toggle the shell keeps its width and
 * changes its height by the difference in preferred height. The flag, the text and the button are
 * shared state that the toggle method keeps in step.
 */
package net.eltero.goim.rcp.ui.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GOIMErrorDialog extends ErrorDialog {

	/**
	 * True exactly while detailsText exists and is shown; only the toggle changes it.
	 */
	protected boolean detailsShown = false;
	protected Text detailsText;
	private Button detailsButton;
	/**
	 * Kept here because createDetailsText reads the exception of this status.
	 */
	private IStatus status;

	public GOIMErrorDialog(Shell parentShell, String dialogTitle, String message,
			IStatus status, int displayMask) {
		super(parentShell, dialogTitle, message, status, displayMask);
		this.status = status;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
		IDialogConstants.OK_LABEL, true);
		if (shouldShowDetailsButton()) {
			// When the inherited check says no, detailsButton stays null and the Details id is
			// never pressed.
			this.detailsButton = createButton(parent,
					IDialogConstants.DETAILS_ID,
					IDialogConstants.SHOW_DETAILS_LABEL,
					false);
		}
	}

	@Override
	protected void buttonPressed(int id) {
		// Intercepted before super, so the inherited details list never opens.
		if (id == IDialogConstants.DETAILS_ID) {
			toggleCustomDetailsArea();
		} else {
			super.buttonPressed(id);
		}
	}

	protected void toggleCustomDetailsArea() {
		Point windowSize = getShell().getSize();
		// Preferred size measured before the toggle. For example, if the window is 400x200, the
		// preferred height is 180 before and 290 after, so the new size is 400x310. Hiding the
		// details undoes this.
		Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		if (detailsShown) {
			detailsText.dispose();
			detailsShown = false;
			detailsButton
					.setText(IDialogConstants.SHOW_DETAILS_LABEL);
		} else {
			// The cast assumes the dialog contents is a Composite; the text becomes its last
			// child.
			detailsText = createDetailsText((Composite) getContents());
			detailsShown = true;
			detailsButton
					.setText(IDialogConstants.HIDE_DETAILS_LABEL);
		}
		Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
		getShell().setSize(
				new Point(windowSize.x, windowSize.y + (newSize.y - oldSize.y)));
	}

	private Text createDetailsText(Composite composite) {
		int style = SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL |
				SWT.H_SCROLL | SWT.BORDER;
		Text detailsText = new Text(composite, style);
		
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		// Spans two columns of the contents grid; the height hint keeps it at 100 pixels.
		gridData.horizontalSpan = 2;
		gridData.heightHint = 100;
		detailsText.setLayoutData(gridData);

		if (this.status.getException() == null) {
			detailsText.setText("No Exception Details.");
		} else {
			StringWriter writer = new StringWriter();
			// The stack trace, including causes, is captured into a string through a PrintWriter
			// over a StringWriter.
			this.status.getException().printStackTrace(new PrintWriter(writer));
			detailsText.setText(writer.toString());
		}
		return detailsText;
	}
}
