package net.eltero.goim.serverbrowser.models;

import java.io.Serializable;

/**
 * A master server the user added: the protocol that reads its list, its address and its name.
 */
public class MasterServer implements Serializable {
	private static final long serialVersionUID = 1L;

	public String protocolId;
	public String address;
	public String name;

	public MasterServer(String protocolId, String address) {
		this.protocolId = protocolId;
		this.address = address;
	}

	public String toString() {
		return name;
	}
}
