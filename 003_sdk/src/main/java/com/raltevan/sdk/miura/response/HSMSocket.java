package com.raltevan.sdk.miura.response;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Sends one request to a fixed host and port and returns a single reply.
 */
public class HSMSocket {

    private final byte[] request;

    public HSMSocket(byte[] request) {
        this.request = request;
		
    }

    protected byte[] processRequest() {
        // The socket is closed on every path, the I/O failures included.
        try (Socket hsmSocket = new Socket("192.168.1.200", 5999)) {
            DataInputStream is = new DataInputStream(hsmSocket.getInputStream());
            DataOutputStream os = new DataOutputStream(hsmSocket.getOutputStream());

            
            os.write(request);
            byte[] buffer= new byte[1024];
            // Only one read is made, so at most 1024 bytes are returned.
            int length = is.read(buffer);
            // Trims the buffer to the bytes read. For example, a 37-byte reply gives a 37-byte
            // array. A connection closed with no reply gives null.
            return length < 0 ? null : Arrays.copyOf(buffer, length);

        } catch (UnknownHostException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null means the connect or the I/O failed, so callers must check for it.
        return null;
    }

}
