package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a Bluetooth receipt printer: it takes the bytes an app sends over the socket and
 * keeps what it has printed.
 */
public class ReceiptPrinter {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	public void attach(InputStream fromApp, OutputStream toApp) {
		Thread t = new Thread(() -> {
			try {
				for (int b; (b = fromApp.read()) >= 0;) {
					synchronized (printed) {
						printed.write(b);
					}
				}
			} catch (IOException closed) {
				// the app closed the socket or its thread ended
			}
		}, "receipt-printer");
		t.setDaemon(true);
		t.start();
	}

	/** Everything printed so far. */
	public byte[] printed() {
		synchronized (printed) {
			return printed.toByteArray();
		}
	}
}
