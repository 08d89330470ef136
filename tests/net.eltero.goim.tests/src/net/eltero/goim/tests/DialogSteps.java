package net.eltero.goim.tests;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Helpers of the accounts and help tests: they click and answer dialogs as a user does, from the
 * event loop, so that dialogs which block while open can be handled. Steps only record; the tests
 * assert afterwards.
 */
class DialogSteps {

	interface Step {
		void run(Shell shell);
	}

	/** The first visible shell whose title starts with title, or null. */
	static Shell shell(String title) {
		for (Shell shell : Display.getCurrent().getShells())
			if (!shell.isDisposed() && shell.isVisible() && shell.getText().startsWith(title))
				return shell;
		return null;
	}

	/** Runs step on shell(title) once that opens (within 20 s). */
	static void when(final String title, final Step step) {
		final long end = System.currentTimeMillis() + 20000;
		Display.getCurrent().timerExec(100, new Runnable() {
			public void run() {
				Shell shell = shell(title);
				if (shell != null)
					step.run(shell);
				else if (System.currentTimeMillis() < end)
					Display.getCurrent().timerExec(100, this);
			}
		});
	}

	/** Runs the event loop until the condition holds or 20 s have passed. */
	static boolean waitFor(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** The controls of the given class below parent, in creation order. */
	static <T extends Control> List<T> all(Composite parent, Class<T> cls) {
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (cls.isInstance(child))
				found.add(cls.cast(child));
			if (child instanceof Composite)
				found.addAll(all((Composite) child, cls));
		}
		return found;
	}

	static Button button(Composite parent, String text) {
		for (Button button : all(parent, Button.class))
			if (button.getText().replace("&", "").startsWith(text))
				return button;
		throw new AssertionError("no button " + text);
	}

	/** A click: check boxes change their state first, as they do under the mouse. */
	static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0)
			button.setSelection(!button.getSelection());
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** A step that records the texts of the dialog's labels (e.g. its message) and closes it. */
	static Step record(List<String> seen) {
		return shell -> {
			StringBuilder text = new StringBuilder();
			for (Label label : all(shell, Label.class))
				text.append(label.getText()).append('\n');
			seen.add(text.toString());
			shell.close();
		};
	}

	/** Clicks a menu item of the main window, given the item texts from the menu bar on. */
	static void clickMenu(String... path) {
		Menu menu = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().getMenuBar();
		next: for (int i = 0; i < path.length; i++) {
			for (MenuItem item : menu.getItems()) {
				if (item.getText().replace("&", "").startsWith(path[i])) {
					if (i == path.length - 1) {
						item.notifyListeners(SWT.Selection, new Event());
						return;
					}
					menu = item.getMenu();
					menu.notifyListeners(SWT.Show, new Event());
					continue next;
				}
			}
			fail("no menu item " + path[i]);
		}
	}
}
