package net.eltero.goim.rcp.ui.preferences;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The Games preference page: the configured games (GOIMPreferenceGameGUI). Changes are stored at
 * once, so the page has no Apply or Restore Defaults.
 */
public class GOIMPreferencePageGames extends PreferencePage implements IWorkbenchPreferencePage {

	public void init(IWorkbench workbench) {
	}

	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();
		return new GOIMPreferenceGameGUI(parent, SWT.NONE);
	}
}
