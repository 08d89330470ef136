/*
 * Carries an event's source object and an optional name-to-value parameter map, which is created
 * only on the first setParam call.
 */
package net.eltero.libs;

import java.util.HashMap;
import java.util.Map;

public class ElteroEvent {
	private static final long serialVersionUID = 1L;
	public transient Object source;
	protected transient Map<String, Object> params;

	public ElteroEvent(Object source) {
		this.source = source;
	}

	/**
	 * Returns null both before any parameter is set and for a name that is absent or mapped to
	 * null.
	 */
	public Object getParam(String param) {
		if (params == null)
			return null;
		return params.get(param);
	}

	public void setParam(String param, Object value) {
		if (params == null)
			params = new HashMap<String, Object>();
		params.put(param, value);
	}
}
