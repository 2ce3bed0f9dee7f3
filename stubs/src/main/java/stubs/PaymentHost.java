/*
 * Serves JSON posts on a free loopback port under BASE_PATH. Each route() reads the request body
 * as a tree, hands it to a Route and writes the returned object back as JSON; a HostError becomes
 * a 500 carrying errorCode, message and the request path. Activation finds a merchant by the two
 * keys joined with a slash and issues a random token per user id, replacing any earlier token.
 * checkSession then compares each later call's token with that one. The constructor registers
 * every service's routes before it starts the server.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Stand-in for the payment host: a small HTTP server on 127.0.0.1 that answers the JSON posts of
 * the SDK. It knows the merchants registered with it by their merchant and partner API keys,
 * issues a token at each activation, and checks the user id and token of each later call.
 */
public class PaymentHost {

	/** Path under which the host serves; the SDK's host URL ends with it. */
	public static final String BASE_PATH = "/mpaysdk/V1.2";

	/** Answers one request body with the reply body; a HostError becomes an HTTP 500. */
	public interface Route {
		Object answer(JsonNode request) throws HostError;
	}

	/** A refused request: HTTP 500 with the host's error body. */
	public static class HostError extends Exception {
		private static final long serialVersionUID = 1L;
		final String errorCode;

		public HostError(String errorCode, String message) {
			super(message);
			this.errorCode = errorCode;
		}
	}

	static class Merchant {
		long userId;
		String merchantId, merchantName, email, mobile, appPin;
		long outletId;
		boolean tipOption;
	}

	final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final AtomicLong ids = new AtomicLong(1000);
	private final Map<String, Merchant> merchants = new ConcurrentHashMap<String, Merchant>();
	private final Map<Long, String> tokens = new ConcurrentHashMap<Long, String>();
	/** The transactions the host approved, and its EMI banks. */
	public final Payments payments;

	public PaymentHost() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		route("/auth", this::activate);
		new ReaderUpdates(this);
		new KeyService(this);
		payments = new Payments(this);
		server.start();
	}

	/** The host URL to give the SDK (its "sdk.hostUrl" setting). */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** Registers a merchant: activation with this key pair then succeeds. */
	public void registerMerchant(String merchantAPIKey, String partnerAPIKey, String merchantName,
			String email, String mobile, boolean tipOption) {
		Merchant m = new Merchant();
		m.userId = ids.incrementAndGet();
		m.merchantId = "M" + m.userId;
		m.merchantName = merchantName;
		m.email = email;
		m.mobile = mobile;
		m.outletId = m.userId * 10;
		m.appPin = String.format("%04d", m.userId % 10000);
		m.tipOption = tipOption;
		merchants.put(merchantAPIKey + "/" + partnerAPIKey, m);
	}

	public void route(String path, Route route) {
		server.createContext(BASE_PATH + path, exchange -> serve(exchange, route));
	}

	private void serve(HttpExchange exchange, Route route) throws IOException {
		int status = 200;
		Object reply;
		try (InputStream in = exchange.getRequestBody()) {
			reply = route.answer(mapper.readTree(in));
		} catch (HostError e) {
			status = 500;
			ObjectNode error = mapper.createObjectNode();
			error.put("errorCode", e.errorCode);
			error.put("message", e.getMessage());
			error.put("developerMessage", exchange.getRequestURI().getPath());
			reply = error;
		}
		byte[] body = reply == null ? new byte[0] : mapper.writeValueAsBytes(reply);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Object activate(JsonNode request) throws HostError {
		Merchant m = merchants.get(request.path("merchantAPIKey").getTextValue() + "/"
				+ request.path("partnerAPIKey").getTextValue());
		if (m == null) {
			throw new HostError("AUTH001", "Invalid merchant or partner API key");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(m.userId, token);
		ObjectNode reply = mapper.createObjectNode();
		reply.put("userId", m.userId);
		reply.put("token", token);
		reply.put("merchantId", m.merchantId);
		reply.put("merchantName", m.merchantName);
		reply.put("outletId", m.outletId);
		reply.put("appPIN", m.appPin);
		reply.putObject("appConfigs").put("tipOption", m.tipOption);
		reply.put("eMailId", m.email);
		reply.put("mobileNo", m.mobile);
		return reply;
	}

	/** Checks the user id and token that every call after activation carries. */
	void checkSession(JsonNode request) throws HostError {
		checkSession(request.path("userId").getLongValue(), request.path("token").getTextValue());
	}

	void checkSession(long userId, String token) throws HostError {
		String issued = tokens.get(userId);
		if (issued == null || !issued.equals(token)) {
			throw new HostError("AUTH002", "Session expired or invalid token");
		}
	}
}
