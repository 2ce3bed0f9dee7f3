/*
 * Exposes a message text and a message type, both as strings.
 */
package com.raltevan.sdk.miura.messages;

public interface Message {

    public String getMessage();

    public String getMessageType();
}
