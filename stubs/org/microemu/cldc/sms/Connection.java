// Billing stand-in: the SMS gateway, as the "sms://" connection MicroEmulator opens (it takes the
// place of microemu-jsr-120's, which drops every message as if it were sent). There is no gateway
// here, so every send is refused and the purchase stays unpaid; only a test's own call that sets
// accepting lets sends through, each kept in sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    public static boolean accepting = false;
    public static final Vector sent = new Vector();

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        this.address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String address = to;
            private String text;

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public Date getTimestamp() {
                return null;
            }

            public String getPayloadText() {
                return text;
            }

            public void setPayloadText(String text) {
                this.text = text;
            }
        };
    }

    /**
     * This stub always answers one segment, whatever the text length, whereas JSR 120 counts the
     * segments the message needs.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("no SMS gateway here");
    }

    public void send(Message message) throws IOException {
        if (!accepting) {
            throw new IOException("no SMS gateway here");
        }
        sent.addElement(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
    }
}
