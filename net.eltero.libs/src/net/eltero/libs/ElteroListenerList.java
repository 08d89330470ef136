/*
 * Holds listeners for one event type in a list and hands each fired event to every one of them.
 */
package net.eltero.libs;

import java.util.ArrayList;

public class ElteroListenerList <E extends ElteroEvent, L extends ElteroListener<E>> extends ArrayList<L>
{
    private static final long serialVersionUID = 1L;

    public void addListener(L l) {
        add(l);
    }

    public void fireEvent(E event)
    {
        L listener;
        // Walks from last to first, so the newest listener hears first and a listener removing
        // itself skips no one.
        for(int i = this.size() -1 ; i > -1 ; i--) {
            listener = this.get(i);
            listener.handleEvent(event);
        }
    }

    public void removeListener(ElteroListener<E> listener) {
        remove(listener);
    }
}
