package net.eltero.libs;

public class ElteroEvent
{
    private static final long serialVersionUID = 1L;

    /** The object that triggered this event */
    public transient Object source;


    /**
     * The source is stored as given; null is not rejected.
     */
    public ElteroEvent(Object s)
    {
        source = s;
    }
}
