package net.eltero.goim.tests;

import static net.eltero.goim.tests.DialogSteps.all;
import static net.eltero.goim.tests.DialogSteps.button;
import static net.eltero.goim.tests.DialogSteps.click;
import static net.eltero.goim.tests.DialogSteps.clickMenu;
import static net.eltero.goim.tests.DialogSteps.record;
import static net.eltero.goim.tests.DialogSteps.waitFor;
import static net.eltero.goim.tests.DialogSteps.when;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.ApplicationWorkbenchAdvisor;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;

/**
 * Jobs 19, 20 and 22: the Help menu, About and Credits, the Updates menu and the event-loop error
 * dialog, clicked as a user does.
 */
public class HelpTest {

	final List<String> seen = new ArrayList<String>();

	/**
	 * Job 19. Without a browser on the machine the workbench's browser support answers each call
	 * with its "Unable to open web browser" dialog (its message does not name the URL).
	 */
	@Test
	public void helpMenuOpensTheExternalBrowser() {
		for (String browser : new String[] { "firefox", "mozilla", "netscape" })
			for (String dir : System.getenv("PATH").split(":"))
				Assume.assumeFalse(new File(dir, browser).exists());
		for (String item : new String[] { "Help Contents", "Report a Bug", "Request a Feature" }) {
			int before = seen.size();
			when("Problems Opening Link", record(seen));
			clickMenu("Help", item);
			assertTrue(item, waitFor(() -> seen.size() > before));
			assertTrue(seen.get(before).contains("Unable to open web browser"));
		}
	}

	/** Job 19: About shows the version, its Show Credits shows the product's credits. */
	@Test
	public void aboutDialogShowsVersionAndCredits() {
		when("About Gamers Own Instant Messenger", s -> {
			seen.add(s.getText());
			when("Gamers Own Instant Messenger - Credits", c -> {
				for (Control control : all(c, Control.class))
					seen.add(control.getClass().getSimpleName());
				c.close();
			});
			click(button(s, "Show Credits"));
			s.close();
		});
		clickMenu("Help", "About");
		assertTrue(seen.get(0), seen.get(0).matches(".* - Version: 1\\.0\\.0\\..*"));
		assertTrue(seen.contains("FormText"));
	}

	/** Job 20 */
	@Test
	public void updatesMenuReachesTheUpdateManagerStandIn() {
		for (String item : new String[] { "Find and Install Updates", "Manage Configuration" }) {
			when(item, record(seen));
			clickMenu("Help", "Updates", item);
		}
		assertEquals(2, seen.size());
	}

	/** Job 22 */
	@Test
	public void eventLoopErrorShowsTheStackTraceUnderDetails() {
		when("Error in Event Loop", s -> {
			click(button(s, "Details"));
			seen.add(all(s, Text.class).get(0).getText());
			s.close();
		});
		// The test harness may turn error dialogs off.
		boolean automated = ErrorDialog.AUTOMATED_MODE;
		ErrorDialog.AUTOMATED_MODE = false;
		try {
			new ApplicationWorkbenchAdvisor().eventLoopException(new IllegalStateException("broken"));
		} finally {
			ErrorDialog.AUTOMATED_MODE = automated;
		}
		assertTrue(seen.get(0).contains("java.lang.IllegalStateException: broken"));
		assertTrue(seen.get(0).contains("at net.eltero.goim.tests.HelpTest.eventLoopError"));
	}
}
