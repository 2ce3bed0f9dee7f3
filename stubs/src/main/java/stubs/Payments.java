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
 * The payment-host stand-in's payment service. It authorises card payments: it approves up to
 * its limit and declines above it (51, insufficient funds), answers a chip card with the
 * authorisation response code and the issuer authentication data made from the card's request
 * cryptogram, and asks for a PIN on a swipe when the card's service code wants one. It keeps each
 * transaction it approved, with its transaction and payment ids and its RRN, so that void,
 * refund, sale completion, signature, status and charge slip calls act on it; and it offers EMI
 * with its banks and tenures computed for the amount.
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
	/** The most the host approves, in paise. */
	public long limit = 5000000;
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
		host.route("/payment/serverTime", request -> {
			host.checkSession(request);
			ObjectNode reply = host.mapper.createObjectNode();
			reply.put("serverTime", System.currentTimeMillis());
			return reply;
		});
		host.route("/payment/isPinPromptNeeded", this::pinPrompt);
		host.route("/payment/onlineSale", request -> authorise(request, null));
		host.route("/payment/preAuth", request -> authorise(request, null));
		host.route("/payment/emiSale", request -> authorise(request.get(0), request.get(1)));
		host.route("/payment/emiSaleWithPaymentOption", request -> authorise(request.get(0), request.get(1)));
		host.route("/payment/chipResponse", this::chipResponse);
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

	/** A PIN is asked for when the third digit of the service code is 0, 3, 5, 6 or 7 (ISO 7813). */
	private Object pinPrompt(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		String serviceCode = request.path("serviceCode").getTextValue();
		String pan = request.path("maskedPan").getTextValue();
		String track = request.path("maskedTrack").getTextValue();
		if (track != null) {
			String text = new String(MiuraReader.unhex(track));
			pan = text.substring(1, text.indexOf('='));
			serviceCode = text.substring(text.indexOf('=') + 5, text.indexOf('=') + 8);
		}
		if (serviceCode == null || pan == null) {
			throw new PaymentHost.HostError("PIN400", "Card data missing");
		}
		ObjectNode reply = host.mapper.createObjectNode();
		reply.put("pinFlag", "03567".indexOf(serviceCode.charAt(2)) >= 0);
		reply.put("schemeName", pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MASTERCARD" : pan.startsWith("3") ? "AMEX" : "RUPAY");
		return reply;
	}

	/** Approves a card payment up to the limit; EMI also needs a tenure the bank offers for the amount. */
	private Object authorise(JsonNode transaction, JsonNode emi) throws PaymentHost.HostError {
		host.checkSession(transaction);
		JsonNode request = transaction.path("hostRequest");
		Map<String, byte[]> icc = new java.util.HashMap<String, byte[]>();
		try {
			icc = MiuraReader.parse(request.path("iccData").getBinaryValue());
		} catch (java.io.IOException | RuntimeException e) {
			// no chip data
		}
		String digits = request.path("amount").getTextValue();
		long amount = digits != null ? Long.parseLong(digits) : icc.containsKey("9F02") ? Long.parseLong(MiuraReader.hex(icc.get("9F02"))) : 0;
		String code = amount <= 0 ? "13" : amount > limit ? "51" : "00";
		if (emi != null && code.equals("00") && !offers(emi, amount)) {
			code = "13";
		}
		ObjectNode reply;
		if (code.equals("00")) {
			String pan = request.path("maskedPan").getTextValue();
			reply = answer(code, approve(transaction.path("paymentType").getTextValue(), amount,
					pan != null ? pan : "", transaction.path("merchantRefInvoiceNo").getTextValue()));
		} else {
			reply = answer(code, null);
		}
		reply.put("pinVerifiedFlag", request.path("pinData").isTextual() || icc.containsKey("C7") || icc.containsKey("DFED6C"));
		byte[] arqc = icc.containsKey("9F26") ? icc.get("9F26") : icc.get("C2");
		if (arqc != null) {
			byte[] arpc = java.util.Arrays.copyOf(MiuraReader.md5((MiuraReader.hex(arqc) + "00").getBytes()), 8);
			reply.put("iccdata", code.equals("00")
					? MiuraReader.concat(MiuraReader.tlv("8A", code.getBytes()), MiuraReader.tlv("91", arpc))
					: MiuraReader.tlv("8A", code.getBytes()));
		}
		return reply;
	}

	/** The EMI choice: a payment option code, or a bank and tenure, that the bank offers for the amount. */
	private boolean offers(JsonNode emi, long amount) {
		long option = emi.path("paymentOptionCode").getLongValue();
		for (Bank b : banks) {
			for (int n : TENURES) {
				boolean chosen = option != 0 ? option == b.id * 100 + n
						: b.id == emi.path("acquirerId").getLongValue() && n == emi.path("emiTenure").getIntValue();
				if (chosen && amount >= paise(b.minAmount)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The card's final word on a chip transaction: a transaction the card declined is reversed. */
	private Object chipResponse(JsonNode request) throws PaymentHost.HostError {
		host.checkSession(request);
		Transaction t = byId.get(request.path("transactionId").getLongValue());
		JsonNode hostRequest = request.path("hostRequest");
		if (t != null && !hostRequest.path("transactionApproved").getBooleanValue()) {
			t.state = "REVERSED";
		}
		ObjectNode reply = answer("00", t);
		try {
			Map<String, byte[]> icc = MiuraReader.parse(hostRequest.path("iccData").getBinaryValue());
			byte[] aid = icc.containsKey("9F06") ? icc.get("9F06") : icc.get("4F");
			if (aid != null) {
				reply.put("aid", MiuraReader.hex(aid));
			}
			if (icc.containsKey("95")) {
				reply.put("tvr", MiuraReader.hex(icc.get("95")));
			}
		} catch (java.io.IOException | RuntimeException e) {
			// no chip data
		}
		return reply;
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
