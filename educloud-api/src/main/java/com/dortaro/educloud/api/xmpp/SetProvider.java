/*
 * Parses a result-set element in the pubsub namespace into a SetExtension, reading the first
 * item's id and optional index, the last item's id and the total count. XmsClient's static block
 * registers it under "set", so paged item replies carry a SetExtension whose values are then
 * copied into a Metadata handler.
 */
package com.dortaro.educloud.api.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class SetProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
        SetExtension extension = new SetExtension();
        // Remembers the enclosing element's name so the loop stops at its matching end tag and not
        // at the end tag of a child.
        String elem = parser.getName();
        int tag = parser.next();
        boolean done = false;
        while (!done) {
            if (tag == XmlPullParser.END_TAG
    			&& parser.getName().equals(elem))
            	done = true;
            else if (tag == XmlPullParser.START_TAG
    			&& !parser.isEmptyElementTag()){
                if (parser.getName().equals("first")) {
                    String index = parser.getAttributeValue(null, "index");
                    // The index attribute is optional; without it the first index stays 0.
                    if (index != null)
                        extension.setFirstIndex(Integer.parseInt(index));
                	// Advancing once reads only the text directly after the start tag; if next()
                	// returns anything other than TEXT, the id stays unset.
                	if (parser.next() == XmlPullParser.TEXT)
                		extension.setFirstId(parser.getText());                	
                } else if (parser.getName().equals("last")) { 
            		if (parser.next() == XmlPullParser.TEXT)
            			extension.setLastId(parser.getText());
                } else if (parser.getName().equals("count")) { 
                	if (parser.next() == XmlPullParser.TEXT){
                		String cnt = parser.getText();
                		// A count that is not an integer makes parseInt throw, and the exception
                		// leaves parseExtension.
                		extension.setCount(Integer.parseInt(cnt));
                	}
                }
    			
            }
            if (!done)
            	tag = parser.next();
        }
		return extension;
	}
}
