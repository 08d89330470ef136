package net.eltero.goim.rcp.xmpp.smackextensions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the search IQ result.
 */
public final class SearchIQProvider implements IQProvider {

    /**
     * Creates a new SearchIQProvider instance.
     */
    public SearchIQProvider() {
    }

    // Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        SearchIQ result = new SearchIQ();

        // General algorithm: jump through the XML and search for <item> or any
        // other tags

        DefaultPacketExtension item = null;

        String currentTag = null;

        String key = null;

        // Starts from the parser's current event and stops at the first </query> end tag.
        for (int event = parser.getEventType(); !(event == XmlPullParser.END_TAG && parser.getName().equals(
                "query")); event = parser.next()) {

            if (event == XmlPullParser.START_TAG) {
                // Only a non-empty item starts collecting; a tag named item inside an open item is
                // treated as an ordinary child.
                if (item == null && parser.getName().equals("item")
                        && !parser.isEmptyElementTag()) {
                    item = new DefaultPacketExtension("item", "");
                    // The jid is taken from the first attribute, whatever its name.
                    key = parser.getAttributeValue(0);
                    // we don't want to set the value to item in the next block
                    currentTag = null;
                }
                else {
                    currentTag = parser.getName();
                    // Empty elements outside an item are the field names of the search form.
                    if (item == null && parser.isEmptyElementTag()
                            && !currentTag.equals("instructions")) {
                        result.addField(currentTag);
                        // we handled the empty element so we don't want to add it to any item
                        currentTag = null;
                    }
                }
                if (currentTag != null && currentTag.equals("x"))
                    result.addExtension(PacketParserUtils.parsePacketExtension(parser.getName(), parser
                            .getNamespace(), parser));
            }

            // Only the first text after a start tag is kept, because currentTag is cleared below.
            if (event == XmlPullParser.TEXT && currentTag != null) {
                if (item != null)
                    item.setValue(currentTag, parser.getText());
                else if (!currentTag.equals("instructions"))
                    result.setField(currentTag, parser.getText());
                else
                    result.setInstructions(parser.getText());

                currentTag = null;
            }

            // The finished item is stored under its jid only when its end tag is reached.
            if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                result.addItem(key, item);
                item = null;
            }
        }

        return result;
    }
}
