/*
 * Wraps a Smack stanza with an integer type, handing both to StanzaRequestBase.
 */
package app.im.utils;

import org.jivesoftware.smack.packet.Stanza;

public class StanzaRequest extends StanzaRequestBase {

    public StanzaRequest(int type, Stanza stanza) {
        super(type, stanza);
    }
}
