package com.raltevan.sdk.miura.request;

import java.io.IOException;

/**
 * Represents some request of command which is sending to the miura terminal to perform operation on the terminal.
 *
 */
public interface CommandRequest {

    /**
     * Below function send the request to the miura terminal.
     * @throws IOException
     */
    public void post() throws IOException;

}
