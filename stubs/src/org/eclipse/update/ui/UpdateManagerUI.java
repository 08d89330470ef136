/*
 * Stand-in for org.eclipse.update.ui.UpdateManagerUI of the old Eclipse Update Manager, which no
 * registry serves any more: a plain stand-in for its two calls.
 */
package org.eclipse.update.ui;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The update manager's two calls; they only tell the user that updates are not available in this
 * build.
 */
public class UpdateManagerUI {

	/** Stands in for the Find and Install Updates wizard. */
	public static void openInstaller(Shell shell) {
		MessageDialog.openInformation(shell, "Find and Install Updates",
				"Updates are not available in this build.");
	}

	/** Stands in for the Manage Configuration window. */
	public static void openConfigurationManager(Shell shell) {
		MessageDialog.openInformation(shell, "Manage Configuration",
				"Managing the configuration is not available in this build.");
	}
}
