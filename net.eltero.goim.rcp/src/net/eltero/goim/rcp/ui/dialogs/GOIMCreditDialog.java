/*
 * Shows the running product's credits in a modal, resizable dialog. The credits are markup read
 * from a product property and rendered as form text inside a scrolled form, with an area size hint
 * of 500 by 500. Activating a hyperlink in the text opens its target in the external browser. The
 * only button is OK.
 */
package net.eltero.goim.rcp.ui.dialogs;

import java.net.MalformedURLException;
import java.net.URL;

import net.eltero.goim.rcp.GOIMPlugin;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class GOIMCreditDialog extends Dialog {
	
	/**
	 * Key of the product property that holds the credits markup; it is read in createDialogArea.
	 */
	public static final String CREDIT_PROPERTY = "net.eltero.goim.credits"; 

	public GOIMCreditDialog(Shell parentShell) {
		super(parentShell);
		// Resizable, with a title bar and a close box, and modal to the whole application.
		setShellStyle(SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.BORDER|
				getDefaultOrientation());
	}
	
	/*
	 * (non-Javadoc) Method declared in Window.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Gamers Own Instant Messenger - Credits");
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// A new wrapper composite replaces the parameter, so its zero margins and size hints apply
		// only to this content.
		parent = new Composite(parent, SWT.NONE);
		final GridLayout parentLayout = new GridLayout(1, true);
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parent.setLayout(parentLayout);
		final GridData parentGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		parentGridData.heightHint = 500;
		// With a fixed preferred size, long credits scroll inside the form instead of growing the
		// window.
		parentGridData.widthHint = 500;
		parent.setLayoutData(parentGridData);

		// The toolkit is obtained from the plugin rather than created here, so this dialog does
		// not dispose it.
		final FormToolkit tk = GOIMPlugin.getFormToolkit(parent.getDisplay());
		final ScrolledForm form = tk.createScrolledForm(parent);
		form.setText("Gamers Own Instant Messenger - Credits");
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Markup comes from the running product's definition rather than being held in code.
		String aboutText = Platform.getProduct().getProperty(CREDIT_PROPERTY);
				

		final TableWrapLayout formBodyLayout = new TableWrapLayout();
		formBodyLayout.leftMargin = 10;
		form.getBody().setLayout(formBodyLayout);
		form.getBody().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		final FormText text = tk.createFormText(form.getBody(), true);
		// The flags ask FormText to parse the markup tags and to turn plain URLs into links, so
		// both kinds raise linkActivated.
		text.setText(aboutText, true, true);
		// FILL lets the text wrap to the width of the form body instead of widening it.
		TableWrapData tableWrapData = new TableWrapData(TableWrapData.FILL);
		text.setLayoutData(tableWrapData);
		text.addHyperlinkListener(new IHyperlinkListener() {
			@Override
			public void linkEntered(HyperlinkEvent e) {
			}
			@Override
			public void linkExited(HyperlinkEvent e) {
			}
			@Override
			public void linkActivated(HyperlinkEvent e) {
				try {
					IWebBrowser browser = PlatformUI.getWorkbench()
                                .getBrowserSupport().getExternalBrowser();
					// The event data holds the link target as a String. Failures are only printed,
					// and the dialog stays open.
					browser.openURL(new URL((String)e.data));
				} catch (PartInitException e1) {
					e1.printStackTrace();
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}			
		});
		
		return form.getContent();
	}
		
	@Override
	protected void buttonPressed(int buttonId) {
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the inherited buttons with a single default OK button, which closes the dialog
		// through the inherited handling.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
	
}
