/*
 * Each add, remove and modified call fires an event that carries the element and its kind. The
 * listener list is transient, so a list read back from storage starts with no listeners until they
 * are added again.
 */
package net.eltero.goim.rcp.beans;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;
import net.eltero.libs.ElteroListenerList;

/**
 * A list kept in the preferences that tells its listeners of every added, removed or modified
 * element.
 */
public abstract class GOIMAbstractList<T> extends ArrayList<T> implements IGOIMPreferenceObject {

	private static final long serialVersionUID = 1L;

	public transient ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>> changeListenerList =
			new ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>>();

	/**
	 * Deserialization does not run this class's field initializers, so without this line the
	 * transient listener list would be null and every add would throw.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		changeListenerList = new ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>>();
	}

	public void addChangeListener(ElteroListener<ElteroEvent> listener) {
		changeListenerList.addListener(listener);
	}

	public void removeChangeListener(ElteroListener<ElteroEvent> listener) {
		changeListenerList.removeListener(listener);
	}

	@Override
	public boolean add(T element) {
		super.add(element);
		// Returns true as ArrayList.add does, and fires only after the element is in the list.
		changeListenerList.fireEvent(new GOIMAbstractListEvent(element, GOIMAbstractListEvent.ADDED));
		return true;
	}

	@Override
	public boolean remove(Object element) {
		// Removing an element that is not in the list fires nothing and returns false.
		if (!super.remove(element))
			return false;
		changeListenerList.fireEvent(new GOIMAbstractListEvent(element, GOIMAbstractListEvent.REMOVED));
		return true;
	}

	/**
	 * Tells the listeners (and so the preference store) that an element has been edited.
	 */
	public void modified(T element) {
		changeListenerList.fireEvent(new GOIMAbstractListEvent(element, GOIMAbstractListEvent.MODIFIED));
	}
}
