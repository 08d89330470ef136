package net.eltero.libs;

import java.util.EventListener;

public interface ElteroListener<EV extends ElteroEvent> extends EventListener
{
    /**
     * Called by ElteroListenerList.fireEvent with the same event object for every listener.
     */
    void handleEvent(EV se);
}
