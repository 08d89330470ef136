/*
 * Builds a read-only window from MessageHistory.read for one account and contact, one line per
 * entry with a bold timestamp and sender heading before the body. Headings are red when the
 * account sent the message and blue otherwise.
 */
package net.eltero.goim.rcp.history;

import java.text.SimpleDateFormat;

import net.eltero.goim.rcp.beans.GOIMAccount;
import net.eltero.goim.rcp.history.MessageHistory.Entry;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A window listing the messages an account exchanged with one contact, as MessageHistory keeps
 * them.
 */
public class HistoryViewer {

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]");

	public Shell shell;
	public StyledText text;

	/**
	 * Opens the history of account with jid (any JID of the contact) in a new window.
	 */
	public static HistoryViewer showHistoryOf(GOIMAccount account, String jid) {
		// The constructor fills the shell; it is only opened here.
		HistoryViewer viewer = new HistoryViewer(account, jid);
		viewer.shell.open();
		return viewer;
	}

	public HistoryViewer(GOIMAccount account, String jid) {
		// Display.getCurrent() is null off the UI thread, so this must run on it.
		shell = new Shell(Display.getCurrent(), SWT.SHELL_TRIM);
		shell.setText("Chat History with " + StringUtils.parseBareAddress(jid));
		shell.setLayout(new FillLayout());
		text = new StyledText(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		for (Entry entry : MessageHistory.read(account, jid)) {
			// Newlines go only between entries, so there is no blank first or last line.
			if (text.getCharCount() > 0)
				text.append("\n");
			String head = dateFormat.format(entry.date) + " <" + entry.from + "> ";
			StyleRange range = new StyleRange();
			// The offset is taken before appending, so the range covers exactly the new heading.
			range.start = text.getCharCount();
			range.length = head.length();
			range.fontStyle = SWT.BOLD;
			// Bare addresses are compared, so messages from any resource of the account count as
			// its own.
			range.foreground = shell.getDisplay().getSystemColor(
					StringUtils.parseBareAddress(entry.from).equals(StringUtils.parseBareAddress(account.jid)) ? SWT.COLOR_RED : SWT.COLOR_BLUE);
			text.append(head + entry.body);
			// The style is set after the append because a range must lie inside existing text.
			text.setStyleRange(range);
		}
		// Putting the caret at the end scrolls to the newest message.
		text.setSelection(text.getCharCount());
		shell.setSize(500, 400);
	}
}
