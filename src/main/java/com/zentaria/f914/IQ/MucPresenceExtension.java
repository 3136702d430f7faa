/*
 * Presence extension rendered as an x element in the MUC namespace, optionally carrying an
 * operation child. joinRoom builds an instance with no operation, which gives an x element with no
 * content. leaveRoom builds one whose operation child names the leaveRoom constant.
 */
package com.zentaria.f914.IQ;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MucPresenceExtension implements ExtensionElement {

    public enum MucOperation {
        leaveRoom
    }

    private final MucOperation operation;

    /**
     * This is false only through joinRoom, because the public constructor always passes true.
     */
    private final boolean includeOperation;


    public MucPresenceExtension(MucOperation operation) {
        this(operation, true);
    }
    private MucPresenceExtension(MucOperation operation, boolean includeOperation) {
        this.operation = operation;
        this.includeOperation = includeOperation;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/muc";
    }

    @Override
    public XmlStringBuilder toXML(XmlEnvironment xmlEnvironment) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        // Both checks must pass; a false flag or a null operation yields just the x open and close
        // tags.
        if(includeOperation && operation != null){
            // Uses the enum constant's name as the element text, so renaming leaveRoom changes
            // what goes on the wire.
            xml.element("operation", operation.name());
        }
        xml.closeElement(this);
        return xml;
    }
    public static MucPresenceExtension joinRoom() {
        return new MucPresenceExtension(null, false);
    }
    public static MucPresenceExtension leaveRoom() {
        return new MucPresenceExtension(MucOperation.leaveRoom);
    }



}
