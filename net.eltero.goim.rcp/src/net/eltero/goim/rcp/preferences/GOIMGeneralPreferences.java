/*
 * Builds the general preference page as field editors bound to the plug-in's own preference store.
 * init sets that store, and createFieldEditors then adds one editor per key; each editor loads and
 * stores its value under that key. The emoticon choices are collected from the registered icon
 * sets when the page is built, not read from a fixed list.
 */
package net.eltero.goim.rcp.preferences;

import java.util.ArrayList;
import java.util.List;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint;
import net.eltero.goim.rcp.extensionpoints.IconSetExtensionPoint.IconSetExtension;

import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The general preference page: the main window, chat and contact list preferences the program
 * reads (defaults in GOIMPlugin.start).
 */
public class GOIMGeneralPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * GRID lays each editor's label and controls out in the columns of one shared grid.
	 */
	public GOIMGeneralPreferences() {
		super(GRID);
	}

	public void init(IWorkbench workbench) {
		// init runs before the page contents exist, so every editor created later is bound to this
		// store and not the default one.
		setPreferenceStore(GOIMPlugin.getDefault().getMyPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		// Each row pairs the label shown with the value stored, so the key holds one of the
		// lower-case codes and never the label; the final true draws the buttons inside a titled
		// group.
		addField(new RadioGroupFieldEditor("main_window_style", "Main window style (used for new windows)", 1,
				new String[][] { { "Operating system default", "osdefault" }, { "Tool window", "tool" },
						{ "Tool window without border", "noborder" } }, getFieldEditorParent(), true));
		addField(new BooleanFieldEditor("main_window_display_menubar", "Show the menu bar in the main window",
				getFieldEditorParent()));
		addField(new RadioGroupFieldEditor("chat_open_type", "Open chats", 1,
				new String[][] { { "In a new window", "newwindow" }, { "In the main window", "samewindow" },
						{ "In a tabbed chat window", "newtabbedwindow" } }, getFieldEditorParent(), true));
		addField(new BooleanFieldEditor("chat_activate_chat_window", "Bring the chat window to the front on a new message",
				getFieldEditorParent()));
		addField(new BooleanFieldEditor("chat_use_browser_widget", "Show the chat history in a web browser widget",
				getFieldEditorParent()));
		// Only icon sets whose type is emoticons are offered, each as its name (shown) paired with
		// its id (stored); with no such set the combo has no entries.
		List<String[]> emoticonSets = new ArrayList<String[]>();
		for (IconSetExtension set : IconSetExtensionPoint.getIconSets()) {
			if (set.type.equals("emoticons"))
				emoticonSets.add(new String[] { set.name, set.id });
		}
		addField(new ComboFieldEditor("emoticonset", "Emoticons", emoticonSets.toArray(new String[0][]),
				getFieldEditorParent()));
		// The stored values are MessageDialogWithToggle's PROMPT and ALWAYS constants, the form in
		// which that dialog class keeps a toggle's choice.
		addField(new RadioGroupFieldEditor("contactlist_confirm_remove_entry_toggle", "Removing a contact", 1,
				new String[][] { { "Ask first", MessageDialogWithToggle.PROMPT },
						{ "Remove without asking", MessageDialogWithToggle.ALWAYS } }, getFieldEditorParent(), true));
	}
}
