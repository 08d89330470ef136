package net.eltero.goim.rcp.history;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMAccount;

import org.jivesoftware.smack.util.StringUtils;

/**
 * The messages an account exchanged with each contact, kept across restarts: one UTF-8 text file
 * per account and contact under the plug-in's state location (history/account/contact.log), one
 * line per message: time in milliseconds, sender and body, separated by tabs.
 */
public class MessageHistory {

	/** One stored message. */
	public static class Entry {
		public Date date;
		public String from;
		public String body;

		public Entry(Date date, String from, String body) {
			this.date = date;
			this.from = from;
			this.body = body;
		}
	}

	/**
	 * Appends a message the account sent to or received from contact (any JID of the contact).
	 */
	public static synchronized void add(GOIMAccount account, String contact, String from, String body, Date date) {
		File file = getFile(account, contact);
		file.getParentFile().mkdirs();
		try {
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			out.write(date.getTime() + "\t" + escape(from) + "\t" + escape(body) + "\n");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The messages exchanged with contact, oldest first; empty when there are none.
	 */
	public static synchronized List<Entry> read(GOIMAccount account, String contact) {
		List<Entry> entries = new ArrayList<Entry>();
		File file = getFile(account, contact);
		if (!file.exists())
			return entries;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.split("\t", 3);
				if (parts.length == 3)
					entries.add(new Entry(new Date(Long.parseLong(parts[0])), unescape(parts[1]), unescape(parts[2])));
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return entries;
	}

	private static File getFile(GOIMAccount account, String contact) {
		File dir = GOIMPlugin.getDefault().getStateLocation().append("history").toFile();
		return new File(new File(dir, fileName(account.jid)), fileName(contact) + ".log");
	}

	/** The bare address, with every character that may not be in a file name replaced. */
	private static String fileName(String jid) {
		return StringUtils.parseBareAddress(jid).toLowerCase().replaceAll("[^\\w@.-]", "_");
	}

	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}

	private static String unescape(String s) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				buf.append(c == 't' ? '\t' : c == 'r' ? '\r' : c == 'n' ? '\n' : c);
			} else
				buf.append(c);
		}
		return buf.toString();
	}
}
