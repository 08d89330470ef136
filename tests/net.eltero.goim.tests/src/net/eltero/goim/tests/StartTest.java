/*
 * Checks that the application starts with its title, perspective and menu bar. It also checks that
 * two preferences, the main window style and whether the menu bar shows, reach a window recreated
 * from its model and follow a view that is being shown. Each preference test sets values in the
 * plugin's store and resets them in `finally`, so later tests start from the defaults.
 */
package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.views.ContactListView;
import net.eltero.goim.serverbrowser.views.ServerDetailsView;

import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * Job 1: the application starts with its main window, title, menus and perspective; job 24: the
 * main window's style and menu bar preferences.
 */
public class StartTest {

	@Test
	public void mainWindowHasTitleMenusAndPerspective() {
		// The first workbench window is taken as the main window.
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

	@Test
	public void styleAndMenuBarChosenAfterAWindowWasSavedReachItWhenMadeFromItsModel() throws Exception {
		IPreferenceStore store = GOIMPlugin.getDefault().getMyPreferenceStore();
		// Opens a second window so the main window is left untouched.
		IWorkbenchWindow opened = PlatformUI.getWorkbench().openWorkbenchWindow("net.eltero.goim.rcp.perspective", null);
		opened.getActivePage().showView(ServerDetailsView.VIEW_ID);
		// The model is kept because rendering it again makes a new window object, which `windowOf`
		// finds by this model.
		MWindow model = opened.getService(MWindow.class);
		store.setValue("main_window_style", "tool");
		store.setValue("main_window_display_menubar", false);
		try {
			// made anew from its model, as a start that restores the saved layout with its view makes it
			model.setToBeRendered(false);
			model.setToBeRendered(true);
			// Polls until the recreated window exists with the TOOL style bit set and no menu bar.
			assertTrue(waitFor(() -> windowOf(model) != null && (windowOf(model).getShell().getStyle() & SWT.TOOL) != 0
			    && windowOf(model).getShell().getMenuBar() == null));
		} finally {
			// Resetting in `finally` keeps the style and menu bar defaults for the other tests
			// even if the wait fails.
			store.setToDefault("main_window_style");
			store.setToDefault("main_window_display_menubar");
			windowOf(model).close();
		}
	}

	/** the workbench window made from model, once it is made */
	static IWorkbenchWindow windowOf(MWindow model) {
		// Matches the window by identity of its model and skips windows whose shell is missing or
		// disposed, such as the window that was not rendered.
		for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
			if (w.getService(MWindow.class) == model && w.getShell() != null && !w.getShell().isDisposed())
				return w;
		return null;
	}

	@Test
	public void menuBarFollowsThePreferenceWhileAViewShows() throws Exception {
		IPreferenceStore store = GOIMPlugin.getDefault().getMyPreferenceStore();
		IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
		Shell shell = page.getWorkbenchWindow().getShell();
		// Trace with this preference false: showing the view removes the bar, hiding the view
		// brings it back, and showing the view removes it again. Setting the preference to true
		// then restores the bar while the view is still shown.
		store.setValue("main_window_display_menubar", false);
		try {
			IViewPart view = page.showView(ContactListView.ID);
			assertTrue(shell.getMenuBar() == null);
			page.hideView(view);
			assertNotNull(shell.getMenuBar());
			page.showView(ContactListView.ID);
			assertTrue(shell.getMenuBar() == null);
			store.setValue("main_window_display_menubar", true);
			assertNotNull(shell.getMenuBar());
			page.hideView(view);
		} finally {
			store.setToDefault("main_window_display_menubar");
		}
	}
}
