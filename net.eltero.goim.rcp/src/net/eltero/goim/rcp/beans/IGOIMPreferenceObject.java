package net.eltero.goim.rcp.beans;

import java.io.Serializable;

import net.eltero.libs.ElteroEvent;
import net.eltero.libs.ElteroListener;

/**
 * An object kept serialized in a plug-in's preference store (GOIMPlugin.getPreferenceObject); a
 * change event makes the store write it again.
 */
public interface IGOIMPreferenceObject extends Serializable {

	void addChangeListener(ElteroListener<ElteroEvent> listener);

	void removeChangeListener(ElteroListener<ElteroEvent> listener);
}
