package stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * The payment-host stand-in's payment service. It keeps each transaction it approved, with its
 * transaction and payment ids and its RRN, so that void, refund, sale completion, signature,
 * status and charge slip calls act on it; and it offers EMI with its banks and tenures computed
 * for the amount.
 */
public class Payments {

	/** A transaction the host approved. Amounts are in paise. */
	public static class Transaction {
		public long transactionId, paymentId, amount, refunded, completed;
		public String rrn, type, merchantRef, maskedPan, voidRef, state = "APPROVED";
		public byte[] signature;
		public final List<String> notified = new ArrayList<String>();
	}

	/** A bank offering EMI: annual interest rate in percent and the least amount in rupees. */
	static class Bank {
		final long id;
		final String name;
		final double rate, minAmount;

		Bank(long id, String name, double rate, double minAmount) {
			this.id = id;
			this.name = name;
			this.rate = rate;
			this.minAmount = minAmount;
		}
	}

	private static final int[] TENURES = { 3, 6, 9, 12 };
	final List<Bank> banks = new ArrayList<Bank>();
	private final PaymentHost host;
	private final AtomicLong ids = new AtomicLong(700000);
	private final Map<String, Transaction> byRrn = new ConcurrentHashMap<String, Transaction>();
	private final Map<Long, Transaction> byId = new ConcurrentHashMap<Long, Transaction>();
	private volatile Transaction last;

	Payments(PaymentHost host) {
		this.host = host;
		banks.add(new Bank(11, "First Bank", 13.0, 2000));
		banks.add(new Bank(12, "Union Credit", 14.5, 3000));
		banks.add(new Bank(13, "City Savings", 15.0, 5000));
		host.route("/payment/acquirerBanks", this::acquirerBanks);
		host.route("/payment/acquirerEmiDetails", this::emiDetails);
		host.route("/payment/void", this::voidTransaction);
		host.route("/payment/refund", this::refund);
		host.route("/payment/saleCompletion", this::saleCompletion);
		host.route("/payment/signatureCapture", this::signature);
		host.route("/payment/transactionStatus", this::status);
		host.route("/notification/smsAndEmail", this::notification);
	}

	/** Records an approved transaction, as the host does when it authorises one. */
	public Transaction approve(String type, long amount, String maskedPan, String merchantRef) {
		Transaction t = new Transaction();
		t.transactionId = ids.incrementAndGet();
		t.paymentId = t.transactionId + 500000;
		t.rrn = String.format("%012d", t.transactionId * 7919 % 1000000000000L);
		t.type = type;
		t.amount = amount;
		t.maskedPan = maskedPan;
		t.merchantRef = merchantRef;
		byRrn.put(t.rrn, t);
		byId.put(t.transactionId, t);
		last = t;
		return t;
	}

	/** The transaction the host approved last, or null. */
	public Transaction last() {
		return last;
	}

	public Transaction byRrn(String rrn) {
		return byRrn.get(rrn);
	}

	private Object acquirerBanks(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		ArrayNode list = host.mapper.createArrayNode();
		for (Bank b : banks) {
			ObjectNode bank = list.addObject();
			bank.put("acquirerId", b.id);
			bank.put("acquirerName", b.name);
			bank.put("minBankAmount", b.minAmount);
			bank.put("description", b.rate + "% p.a.");
		}
		return list;
	}

	/** Monthly instalments for each tenure: principal, the bank's rate, compounded monthly. */
	private Object emiDetails(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		ArrayNode list = host.mapper.createArrayNode();
		double amount = request.path("transactionAmount").getDoubleValue();
		for (Bank b : banks) {
			if (b.id != request.path("acquirerId").getLongValue() || amount < b.minAmount) {
				continue;
			}
			double r = b.rate / 1200;
			for (int n : TENURES) {
				double emi = amount * r * Math.pow(1 + r, n) / (Math.pow(1 + r, n) - 1);
				ObjectNode tenure = list.addObject();
				tenure.put("acquirerEmiMappingId", b.id * 100 + n);
				tenure.put("acquirerId", b.id);
				tenure.put("acquirerName", b.name);
				tenure.put("emiTenure", n);
				tenure.put("emiPercentage", b.rate);
				tenure.put("emiAmount", BigDecimal.valueOf(emi).setScale(2, RoundingMode.HALF_UP).doubleValue());
				tenure.put("transactionAmount", amount);
				tenure.put("minBankAmount", b.minAmount);
				tenure.put("paymentOptionCode", b.id * 100 + n);
				tenure.put("description", n + " months at " + b.rate + "%");
			}
		}
		return list;
	}

	private Object voidTransaction(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byRrn.get(request.path("rrn").getTextValue());
		if (t == null) {
			return answer("25", null);
		}
		if (!t.state.equals("APPROVED") || t.refunded > 0) {
			return answer("12", t);
		}
		t.state = "VOIDED";
		t.voidRef = request.path("merchantRefInvoiceNo").getTextValue();
		return answer("00", t);
	}

	private Object refund(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byRrn.get(request.path("rrn").getTextValue());
		long amount = paise(request.path("refundAmount").getDoubleValue());
		if (t == null) {
			return answer("25", null);
		}
		if (t.state.equals("VOIDED") || amount <= 0 || t.refunded + amount > t.amount + t.completed) {
			return answer("13", t);
		}
		t.refunded += amount;
		return answer("00", t);
	}

	/** Completes a pre-authorisation for at most the authorised amount; anything else is refused. */
	private Object saleCompletion(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byRrn.get(request.path("rrn").getTextValue());
		long amount = paise(request.path("refundAmount").getDoubleValue());
		if (t == null) {
			throw new PaymentHost.HostError("TXN404", "Unable to locate record on file");
		}
		if (!"Pre Auth".equalsIgnoreCase(t.type) || !t.state.equals("APPROVED") || amount <= 0 || amount > t.amount) {
			throw new PaymentHost.HostError("TXN409", "Transaction cannot be completed");
		}
		t.state = "COMPLETED";
		t.completed = amount;
		return answer("00", t);
	}

	private Object signature(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byId.get(request.path("transactionId").getLongValue());
		if (t == null) {
			throw new PaymentHost.HostError("TXN404", "Unable to locate record on file");
		}
		ObjectNode reply = answer("00", t);
		try {
			t.signature = request.path("signature").getBinaryValue();
		} catch (java.io.IOException e) {
			t.signature = null;
		}
		reply.put("status", t.signature != null && t.signature.length > 0 ? "00" : "01");
		return reply;
	}

	/** The transactions with the given id or merchant reference. */
	private Object status(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		ArrayNode list = host.mapper.createArrayNode();
		long id = request.path("transactionId").getLongValue();
		String ref = request.path("merchantRefInvoiceNo").getTextValue();
		for (Transaction t : byId.values()) {
			if (t.transactionId == id || (ref != null && ref.equals(t.merchantRef))) {
				ObjectNode details = list.addObject();
				ObjectNode vo = details.putObject("transactionVO");
				vo.put("transactionId", t.transactionId);
				vo.put("paymentId", t.paymentId);
				vo.put("rrn", t.rrn);
				vo.put("paymentType", t.type);
				vo.put("merchantRefInvoiceNo", t.merchantRef);
				vo.put("approved", true);
				vo.put("status", t.state);
				details.put("hostResponse", answer("00", t));
			}
		}
		return list;
	}

	private Object notification(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byId.get(request.path("transactionId").getLongValue());
		if (t == null) {
			throw new PaymentHost.HostError("TXN404", "Unable to locate record on file");
		}
		String mobile = request.path("mobileNumber").getTextValue();
		String email = request.path("emailId").getTextValue();
		if ((mobile == null || !mobile.matches("\\d{10}")) && (email == null || !email.contains("@"))) {
			throw new PaymentHost.HostError("NTF400", "No valid mobile number or e-mail address");
		}
		t.notified.add(mobile + " " + email);
		return null;
	}

	/** A HostResponse for the transaction. */
	ObjectNode answer(String code, Transaction t) {
		ObjectNode reply = host.mapper.createObjectNode();
		reply.put("responseCode", code);
		if (t != null) {
			reply.put("transactionId", t.transactionId);
			reply.put("paymentId", t.paymentId);
			reply.put("rrn", t.rrn);
			reply.put("status", t.state);
		}
		return reply;
	}

	public static long paise(double rupees) {
		return Math.round(rupees * 100);
	}
}
