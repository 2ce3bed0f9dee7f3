package com.raltevan.sdk.miura.response;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The Class HsmClient.
 * 
 */
public final class HsmClient {

	/** The request. */
	private final byte[] request;

	/**
	 * Instantiates a new HSM client.
	 *
	 * @param hexRequest
	 *            The hex request.
	 */
	private HsmClient(final byte[] hexRequest) {
		this.request = hexRequest;
	}

	/**
	 * Sends the request to the HSM and reads its response.
	 *
	 * @return The response, or null on error.
	 */
	private byte[] sendRequest() {
		// Stays null when connecting, writing or reading throws an IOException, so callers must
		// check for null.
		byte[] response = null;
		Socket hsmSocket = null;
		DataOutputStream os = null;
		try {
			hsmSocket = new Socket("192.168.1.200", 5999);
			DataInputStream is = new DataInputStream(hsmSocket.getInputStream());

			os = new DataOutputStream(hsmSocket.getOutputStream());
			os.write(request);

			byte[] responseBytes = new byte[1024];
			// A single read: the reply is whatever has arrived so far, at most 1024 bytes, and
			// anything longer is cut.
			int responseLength = is.read(responseBytes);

			// Trims the buffer to the bytes actually read, so a 40-byte reply yields a 40-byte
			// array. A connection closed with no reply leaves the response null.
			if (responseLength >= 0) {
				response = Arrays.copyOf(responseBytes, responseLength);
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// the socket is closed on the error paths too
			try {
				if (hsmSocket != null) {
					hsmSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
