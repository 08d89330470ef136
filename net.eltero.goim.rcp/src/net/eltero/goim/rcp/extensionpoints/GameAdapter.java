package net.eltero.goim.rcp.extensionpoints;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import net.eltero.goim.rcp.GOIMPlugin;
import net.eltero.goim.rcp.beans.GOIMGameItem;
import net.eltero.goim.rcp.beans.GOIMGameList;
import net.eltero.goim.rcp.extensionpoints.GameExtensionPoint.GameExtensionProxy;
import net.eltero.goim.rcp.extensionpoints.game.IGameDestination;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * The base of the game adapters: launches the game's executable and keeps the proxy of its
 * contribution.
 */
public abstract class GameAdapter implements IGame {

	protected GameExtensionProxy proxy;

	public void init(GameExtensionProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Runs the game's executable in its folder; with a destination it is passed as
	 * "+connect ip:port", the way Quake 3 engine games join a server. A failure reaches the
	 * caller; from a menu or a click the workbench shows it.
	 */
	public void execute(GOIMGameItem game, IGameDestination gameDestination) {
		InetSocketAddress destination = gameDestination == null ? null : gameDestination.getDestination();
		String[] command = destination == null ? new String[] { game.path }
				: new String[] { game.path, "+connect", GameStatusExtension.formatSocketAddress(destination) };
		try {
			Runtime.getRuntime().exec(command, null, new File(game.path).getParentFile());
		} catch (IOException e) {
			throw new RuntimeException("Could not launch " + game.path, e);
		}
	}

	/**
	 * Not found: adapters that can find their game override this.
	 */
	public GOIMGameItem autoDetect(GameExtensionProxy proxy) {
		return null;
	}

	public int requiredPacketCountForDestination(GOIMGameItem game, InetSocketAddress destination, int sourceport) {
		return 10;
	}

	public String getStatusString(GOIMGameItem game) {
		return proxy.name;
	}

	/**
	 * The game's name, the server and, when the status carries it, the server's name.
	 */
	public String getTooltipText(GOIMGameItem game, IGame.IGameExtension gameEx) {
		String text = proxy.name + ": " + GameStatusExtension.formatSocketAddress(gameEx.getDestination());
		if (gameEx instanceof GameStatusExtension && ((GameStatusExtension) gameEx).serverName != null)
			text += " (" + ((GameStatusExtension) gameEx).serverName + ")";
		return text;
	}

	/**
	 * The game status in a presence: &lt;game xmlns="http://eltero.net/goim/game" id="cod"
	 * ip="1.2.3.4" port="28960"&gt; with optional servername and mapname children. Provider
	 * reads it back from a contact's presence.
	 */
	public static class GameStatusExtension implements PacketExtension, IGame.IGameExtension {

		public static final String ELEMENT_NAME = "game";
		public static final String NAMESPACE = "http://eltero.net/goim/game";

		public String gameid;
		public InetSocketAddress destination;
		public String serverName;
		public String mapName;

		public GameStatusExtension(String gameid, InetSocketAddress destination) {
			this.gameid = gameid;
			this.destination = destination;
		}

		public String getElementName() {
			return ELEMENT_NAME;
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			StringBuilder xml = new StringBuilder("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"");
			xml.append(" id=\"").append(StringUtils.escapeForXML(gameid)).append("\"");
			xml.append(" ip=\"").append(destination.getAddress().getHostAddress()).append("\"");
			xml.append(" port=\"").append(destination.getPort()).append("\">");
			if (serverName != null)
				xml.append("<servername>").append(StringUtils.escapeForXML(serverName)).append("</servername>");
			if (mapName != null)
				xml.append("<mapname>").append(StringUtils.escapeForXML(mapName)).append("</mapname>");
			return xml.append("</" + ELEMENT_NAME + ">").toString();
		}

		/**
		 * The user's own configured game of this id, or null.
		 */
		public GOIMGameItem getGameItem() {
			for (GOIMGameItem game : GOIMPlugin.getPreferenceObject(GOIMGameList.class)) {
				if (gameid.equals(game.gameid))
					return game;
			}
			return null;
		}

		public GameExtensionProxy getGameExtension() {
			return GameExtensionPoint.getGameExtension(gameid);
		}

		public InetSocketAddress getDestination() {
			return destination;
		}

		/**
		 * ip:port, an IPv6 address in brackets.
		 */
		public static String formatSocketAddress(InetSocketAddress address) {
			return formatSocketAddressIP(address.getAddress()) + ":" + address.getPort();
		}

		/**
		 * The numeric address, an IPv6 address in brackets.
		 */
		public static String formatSocketAddressIP(InetAddress address) {
			if (address instanceof Inet6Address)
				return "[" + address.getHostAddress() + "]";
			return address.getHostAddress();
		}

		/**
		 * Parses the game element of a presence (register it with ProviderManager for
		 * ELEMENT_NAME and NAMESPACE).
		 */
		public static class Provider implements PacketExtensionProvider {

			public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
				GameStatusExtension extension = new GameStatusExtension(parser.getAttributeValue("", "id"),
						new InetSocketAddress(parser.getAttributeValue("", "ip"),
								Integer.parseInt(parser.getAttributeValue("", "port"))));
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && "servername".equals(parser.getName())) {
						extension.serverName = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && "mapname".equals(parser.getName())) {
						extension.mapName = parser.nextText();
					} else if (event == XmlPullParser.END_TAG && ELEMENT_NAME.equals(parser.getName())) {
						return extension;
					}
				}
			}
		}
	}
}
