package net.eltero.goim.rcp.ui;

/**
 * The statuses a user can choose for an account, in the order the status menu lists them.
 * OFFLINE has no presence mode: choosing it disconnects.
 */
public enum GOIMOnlineStatus {
	AVAILABLE("Available"),
	AWAY("Away"),
	CHAT("Free for Chat"),
	XA("Extended Away"),
	DND("Do not Disturb"),
	INVISIBLE("Invisible"),
	OFFLINE("Offline");

	private final String name;

	private GOIMOnlineStatus(String name) {
		this.name = name;
	}

	public String readableName() {
		return name;
	}
}
