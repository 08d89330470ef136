package net.eltero.goim.rcp.perspectives;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.IPlaceholderFolderLayout;

/**
 * The chat perspective (net.eltero.goim.rcp.perspectives.chat) of the window that holds the chat
 * views when chats open as tabs in a window of their own: no editor area, the chat views stack
 * in the space it leaves.
 */
public class ChatPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		IPlaceholderFolderLayout chats = layout.createPlaceholderFolder("chats", IPageLayout.TOP, 0.95f, layout.getEditorArea());
		chats.addPlaceholder("net.eltero.goim.rcp.views.chat:*");
	}
}
