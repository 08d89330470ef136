package net.eltero.goim.rcp.extensionpoints;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.extensionpoints.game.IGameDestination;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The games contributed to the extension point net.eltero.goim.rcp.games: each game element
 * (id, name, icon, class implementing IGame, param children with name and value) becomes a
 * GameExtensionProxy.
 */
public class GameExtensionPoint {

	public static final String EXTENSION_POINT_ID = GOIMPlugin.PLUGIN_ID + ".games";

	private static Map<String, GameExtensionProxy> gameExtensions;

	/**
	 * All contributed games, in the order the registry gives them; read once.
	 */
	public static synchronized Collection<GameExtensionProxy> getGameExtensions() {
		if (gameExtensions == null) {
			gameExtensions = new LinkedHashMap<String, GameExtensionProxy>();
			for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(
					EXTENSION_POINT_ID)) {
				GameExtensionProxy proxy = new GameExtensionProxy(element);
				gameExtensions.put(proxy.id, proxy);
			}
		}
		return gameExtensions.values();
	}

	/**
	 * The game with this id, or null when no plug-in contributes it.
	 */
	public static GameExtensionProxy getGameExtension(String id) {
		getGameExtensions();
		return gameExtensions.get(id);
	}

	/**
	 * One contributed game. Its IGame class is created (and initialized with this proxy) on first
	 * use, so the contributing plug-in starts only when a game is used.
	 */
	public static class GameExtensionProxy {

		public final String id;
		public final String name;
		public final Map<String, String> params = new HashMap<String, String>();

		private final IConfigurationElement element;
		private ImageDescriptor icon;
		private IGame game;

		GameExtensionProxy(IConfigurationElement element) {
			this.element = element;
			this.id = element.getAttribute("id");
			this.name = element.getAttribute("name");
			for (IConfigurationElement param : element.getChildren("param")) {
				params.put(param.getAttribute("name"), param.getAttribute("value"));
			}
		}

		/**
		 * The game's icon; the missing image when it has none.
		 */
		public ImageDescriptor getIcon() {
			if (icon == null) {
				String path = element.getAttribute("icon");
				if (path != null)
					icon = AbstractUIPlugin.imageDescriptorFromPlugin(element.getContributor().getName(), path);
				if (icon == null)
					icon = ImageDescriptor.getMissingImageDescriptor();
			}
			return icon;
		}

		/**
		 * The game's adapter; a class that cannot be created is an IllegalStateException.
		 */
		public synchronized IGame getGame() {
			if (game == null) {
				try {
					IGame newGame = (IGame) element.createExecutableExtension("class");
					newGame.init(this);
					game = newGame;
				} catch (CoreException e) {
					throw new IllegalStateException("Cannot create game " + id, e);
				}
			}
			return game;
		}

		/**
		 * Launches the game; with a destination, joins that server.
		 */
		public void execute(GOIMGameItem gameItem, IGameDestination destination) {
			getGame().execute(gameItem, destination);
		}

		/**
		 * The installed game this game's adapter finds, or null.
		 */
		public GOIMGameItem autoDetect() {
			return getGame().autoDetect(this);
		}
	}
}
