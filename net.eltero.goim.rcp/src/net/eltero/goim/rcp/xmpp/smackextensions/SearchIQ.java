package net.eltero.goim.rcp.xmpp.smackextensions;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Search IQ in the jabber:iq:search namespace. It holds instructions, ordered field names with
 * optional values, and result items keyed by jid.
 */
public final class SearchIQ extends IQ {
    /**
     * A Hashtable, so a null jid throws, and items come out in hash order rather than the order
     * they were added.
     */
    private final Hashtable<String, DefaultPacketExtension> items = new Hashtable<String, DefaultPacketExtension>();
    private String instructions = null;
    /**
     * The order of addField calls is the order the fields are written out.
     */
    private final Vector<String> fields = new Vector<String>();
    private final Hashtable<String, String> fieldvalues = new Hashtable<String, String>();
    private int numberofitems = 0;

    /**
     * A second item for the same jid replaces the first in the table, and is not counted again.
     */
    public void addItem(String jid, DefaultPacketExtension item) {
        if (items.put(jid, item) == null)
            numberofitems++;
    }

    public int getNumberOfItems() {
        return numberofitems;
    }

    public DefaultPacketExtension getItem(String jid) {
        return items.get(jid);
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String value) {
        instructions = value;
    }

    public void addField(String name) {
        fields.add(name);
    }

    /**
     * A value alone is never written; the name must also be added with addField.
     */
    public void setField(String name, String value) {
        fieldvalues.put(name, value);
    }

    public int getNumberOfFields() {
        return fields.size();
    }

    public Enumeration getFields() {
        return fields.elements();
    }

    public Enumeration getJids() {
        return items.keys();
    }

    /**
     * Returns the sub-element XML section of the search packet, or an empty
     * query element if there is nothing to send.
     *
     * @return the sub-element XML section of the search packet.
     */
    public String getChildElementXML() {
        // Read once, both for the emptiness test and for the loop below.
        Iterator i = getExtensions();

        StringBuffer result = new StringBuffer();

        // If there are no item-fields to send, return an empty query
        if (items.isEmpty() && instructions == null && fields.size() == 0
                && (i == null || !i.hasNext())) {
            result.append("<query xmlns=\"jabber:iq:search\"/>");
            return result.toString();
        }
        result.append("<query xmlns=\"jabber:iq:search\">");

        // Add the instructions value
        if (instructions != null)
            result.append("<instructions>").append(StringUtils.escapeForXML(instructions)).append(
                    "</instructions>");

        // Append the extensions
        if (i != null) {
            PacketExtension pe;
            while (i.hasNext()) {
                pe = (PacketExtension) i.next();
                result.append(pe.toXML());
            }
        }

        // Append the fields if there are any
        String value = null;
        for (int j = 0; j < fields.size(); j++) {
            value = fieldvalues.get(fields.elementAt(j));

            // A field with no value is written as an empty element, e.g. <first/>.
            if (value == null)
                result.append("<").append(fields.elementAt(j)).append("/>");
            else
                result.append("<").append(fields.elementAt(j)).append(">")
                        .append(StringUtils.escapeForXML(value)).append("</").append(fields.elementAt(j))
                        .append(">");
        }

        // Append the items if there are any
        if (!items.isEmpty()) {
            Enumeration e = items.keys();
            DefaultPacketExtension dpe = null;
            String key = null;
            String tag = null;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                dpe = getItem(key);
                // The jid is escaped and placed in single quotes, as the attribute value.
                result.append("<item jid='").append(StringUtils.escapeForXML(key)).append("'>");

                // Reusing i is fine here because the extension loop has already finished.
                i = dpe.getNames();
                while (i.hasNext()) {
                    tag = (String) i.next();
                    result.append("<").append(tag).append(">").append(
                            StringUtils.escapeForXML(dpe.getValue(tag))).append("</").append(tag).append(
                            ">");
                }
                result.append("</item>");
            }
        }

        result.append("</query>");
        return result.toString();
    }

}
