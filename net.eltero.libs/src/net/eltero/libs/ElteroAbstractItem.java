/*
 * Base for items that notify listeners of changes: the constructor calls init to create the
 * listener list, and fireEvent, addChangeListener and removeChangeListener all delegate to it.
 */
package net.eltero.libs;

public abstract class ElteroAbstractItem {

    protected transient ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>> changeListenerList;

    public ElteroAbstractItem() {
        super();
        // An override of init runs here, before the subclass's own field initializers, and must
        // still create changeListenerList.
        init();
    }

    protected void init() {
        changeListenerList = new ElteroListenerList<ElteroEvent, ElteroListener<ElteroEvent>>();
    }

    protected void fireEvent(final ElteroEvent event) {
        changeListenerList.fireEvent(event);

    }

    public void addChangeListener(ElteroListener<ElteroEvent> listener) {
        changeListenerList.addListener(listener);
    }

    public void removeChangeListener(ElteroListener<ElteroEvent> listener) {
        changeListenerList.removeListener(listener);
    }


}
