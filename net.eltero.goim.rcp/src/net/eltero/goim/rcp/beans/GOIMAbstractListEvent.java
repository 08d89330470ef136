package net.eltero.goim.rcp.beans;

import net.eltero.libs.ElteroEvent;

/**
 * A change of a GOIMAbstractList; source is the element concerned.
 */
public class GOIMAbstractListEvent extends ElteroEvent {

	public static final int ADDED = 1;
	public static final int REMOVED = 2;
	public static final int MODIFIED = 3;

	/** 1 added, 2 removed, 3 modified */
	public int type;

	public GOIMAbstractListEvent(Object source, int type) {
		super(source);
		this.type = type;
	}
}
