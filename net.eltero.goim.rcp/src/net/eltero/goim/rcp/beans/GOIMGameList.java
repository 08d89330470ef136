package net.eltero.goim.rcp.beans;

/**
 * The user's configured games, kept through GOIMPlugin.getPreferenceObject.
 */
public class GOIMGameList extends GOIMAbstractList<GOIMGameItem> {

	private static final long serialVersionUID = 1L;
}
