package app.im.utils;

import org.jivesoftware.smack.packet.Stanza;

/**
 * A Smack stanza with the request type the server expects; ConnectionManager sends its XML.
 */
public class StanzaRequestBase {

    private final int type;
    private final Stanza stanza;

    public StanzaRequestBase(int type, Stanza stanza) {
        this.type = type;
        this.stanza = stanza;
    }

    public int getType() {
        return type;
    }

    public Stanza getStanza() {
        return stanza;
    }
}
