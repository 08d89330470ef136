package net.eltero.goim.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 1: the application starts with its main window, title, menus and perspective.
 */
public class StartTest {

	@Test
	public void mainWindowHasTitleMenusAndPerspective() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		Shell shell = window.getShell();
		assertEquals("Gamers Own Instant Messenger", shell.getText());
		assertEquals("net.eltero.goim.rcp.perspective", window.getActivePage().getPerspective().getId());
		Menu bar = shell.getMenuBar();
		assertNotNull(bar);
		StringBuilder names = new StringBuilder();
		for (MenuItem item : bar.getItems())
			names.append(item.getText().replace("&", "")).append(' ');
		assertEquals("File Window Tools Help ", names.toString());
	}
}
