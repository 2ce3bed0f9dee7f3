/*
 * Shares one PaymentHost across all tests in the JVM, creating and registering it on the first
 * get() and pointing the SDK's URL properties at it. answering() temporarily redirects only the
 * host URL to a server that gives one fixed reply. activate() runs account activation against the
 * shared host and fails the test unless 1018 arrives before 1019.
 */
package com.raltevan.sdk;

import android.content.Context;
import android.provider.Settings;

import com.raltevan.sdk.auth.AccountValidator;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import stubs.PaymentHost;

import static org.junit.Assert.assertEquals;

/** Test helper: one payment-host stand-in for the test run, and activation against it. */
public final class TestHost {

	public static final String MERCHANT_KEY = "MK";
	public static final String PARTNER_KEY = "PK";
	private static PaymentHost host;

	public static synchronized PaymentHost get() throws java.io.IOException {
		// Synchronized and created once, so the URL properties are written on the first call only;
		// later calls just return the host.
		if (host == null) {
			host = new PaymentHost();
			host.registerMerchant(MERCHANT_KEY, PARTNER_KEY, "Shop", "shop@test.example", "9811111111", true);
			System.setProperty("sdk.hostUrl", host.url());
			System.setProperty("sdk.keyFilesUrl", host.url() + "/RKI/terminalFiles");
			System.setProperty("sdk.rkiUrl", host.url() + "/RKI/DigiEnvelopeRKI");
		}
		return host;
	}

	/**
	 * Points the SDK at a host that answers every call with this status and body (none when
	 * empty), until the returned handle is closed.
	 */
	public static AutoCloseable answering(int status, String body) throws IOException {
		// Port 0 lets the system pick a free port, which is read back below from the server's
		// address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request body is read fully before replying, whatever path was called.
			exchange.getRequestBody().readAllBytes();
			byte[] bytes = body.getBytes();
			// An empty body sends -1, which HttpServer takes as no response body.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Closing restores the shared host's URL, not whatever sdk.hostUrl held before this call.
		String hostUrl = get().url();
		System.setProperty("sdk.hostUrl", "http://127.0.0.1:" + server.getAddress().getPort());
		return () -> {
			System.setProperty("sdk.hostUrl", hostUrl);
			server.stop(0);
		};
	}

	/** Activates the app's account with the registered key pair. */
	public static void activate(Context context) throws Exception {
		get();
		// Sets ANDROID_ID before activation so the SDK reads a fixed device id.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		MessageLog log = new MessageLog();
		new AccountValidator(context).accountActivation(log, MERCHANT_KEY, PARTNER_KEY);
		assertEquals(1018, log.await(1018, 1019).what);
	}
}
