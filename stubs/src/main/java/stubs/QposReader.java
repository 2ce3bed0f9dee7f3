/*
 * Keeps readers in a static map by address, so plugIn makes one reachable to the QPOS SDK code
 * through at(). Each swipe, PIN or ICC request draws a new KSN from a per-reader counter. Track
 * data is XORed with an MD5 of the reader id and that KSN. iccData builds TLV data, and an ARQC
 * request first raises the ATC. issuerApproves rebuilds the ARQC from the same amount and the
 * current ATC, so it only matches if no other ARQC was drawn in between. allowsCashback is true
 * when usageControl ends in C0 or 80.
 */
package stubs;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a QPOS card reader, the device behind the QPOS SDK stand-in
 * (com.dspread.xpos.QPOSService): its id, battery, whether its keys are injected (it then reports
 * all three tracks as supported), and the card presented. It answers with data computed from its
 * card and what it was sent: track data and PIN blocks, and the card's ICC data for online
 * authorisation, whose cryptograms the issuer's answer must match.
 */
public class QposReader {

	private static final Map<String, QposReader> READERS = new ConcurrentHashMap<String, QposReader>();

	/** The card: a chip card is inserted, any other is swiped; a chip card may hold several applications. */
	public static class Card {
		public String pan = "5413330089010434";
		public String expiry = "2812";
		public String serviceCode = "201";
		public String name = "TEST/QPOS CARD";
		public String pin = "4321";
		public boolean chip = true;
		public List<String> applications = Arrays.asList("A0000000041010:MASTERCARD");
		/** Application usage control: FFC0 allows cash back anywhere, FF80 only at home, FF00 never. */
		public String usageControl = "FFC0";
	}

	public String id = "QP1D2C3B4A";
	public int battery = 57;
	public boolean keysInjected = true;
	public Card card = new Card();
	private int ksnCounter;
	private int atc = 0x11;

	/** Makes the reader reachable at a Bluetooth address or a USB device name. */
	public static void plugIn(String address, QposReader reader) {
		READERS.put(address, reader);
	}

	public static QposReader at(String address) {
		return address == null ? null : READERS.get(address);
	}

	public Hashtable<String, String> info() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		for (int track = 1; track <= 3; track++) {
			h.put("isSupportedTrack" + track, String.valueOf(keysInjected));
		}
		h.put("batteryPercentage", battery + "%");
		return h;
	}

	public Hashtable<String, String> idInfo() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("posId", id);
		return h;
	}

	/** What the magnetic stripe head reads. */
	public Hashtable<String, String> swipe() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		String ksn = ksn();
		h.put("maskedPAN", card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4));
		h.put("trackksn", ksn);
		h.put("encTrack1", encipher("%B" + card.pan + "^" + card.name + "^" + card.expiry + card.serviceCode + "?", ksn));
		h.put("encTrack2", encipher(";" + card.pan + "=" + card.expiry + card.serviceCode + "?", ksn));
		h.put("cardholderName", card.name);
		h.put("serviceCode", card.serviceCode);
		h.put("expiryDate", card.expiry);
		return h;
	}

	public Hashtable<String, String> pin() {
		Hashtable<String, String> h = new Hashtable<String, String>();
		h.put("pinBlock", MiuraReader.hex(pinBlock()));
		h.put("pinKsn", ksn());
		return h;
	}

	/** The card's data that shows whether it allows cash back here. */
	public String usageData() {
		return MiuraReader.hex(MiuraReader.concat(MiuraReader.tlv("9F1A", MiuraReader.unhex("0356")),
				MiuraReader.tlv("5F28", MiuraReader.unhex("0356")), MiuraReader.tlv("9F07", MiuraReader.unhex(card.usageControl))));
	}

	public boolean allowsCashback() {
		return card.usageControl.endsWith("C0") || card.usageControl.endsWith("80");
	}

	/** The ICC data of a transaction: amounts are digits, type the reader's transaction type code. */
	public String iccData(String application, String amount, String cashback, String currency, int type, String cryptogramKind) {
		atc += cryptogramKind.equals("ARQC") ? 1 : 0;
		String[] aid = application.split(":");
		String ksn = ksn();
		byte[] data = MiuraReader.concat(MiuraReader.tlv("4F", MiuraReader.unhex(aid[0])), MiuraReader.tlv("50", aid[1].getBytes()),
				MiuraReader.tlv("5F20", card.name.getBytes()), MiuraReader.tlv("5F24", MiuraReader.unhex(card.expiry + "31")),
				MiuraReader.tlv("5F2A", MiuraReader.unhex("0" + currency)), MiuraReader.tlv("5F34", MiuraReader.unhex("01")),
				MiuraReader.tlv("82", MiuraReader.unhex("1980")), MiuraReader.tlv("95", MiuraReader.unhex("0000008000")),
				MiuraReader.tlv("9A", MiuraReader.unhex(new SimpleDateFormat("yyMMdd").format(new Date()))),
				MiuraReader.tlv("9C", new byte[] { (byte) type }), MiuraReader.tlv("9F02", MiuraReader.unhex(digits(amount))),
				MiuraReader.tlv("9F03", MiuraReader.unhex(digits(cashback))), MiuraReader.tlv("9F10", MiuraReader.unhex("0110A00003220000")),
				MiuraReader.tlv("9F1A", MiuraReader.unhex("0356")), MiuraReader.tlv("9F26", cryptogram(cryptogramKind, amount)),
				MiuraReader.tlv("9F27", new byte[] { (byte) (cryptogramKind.equals("ARQC") ? 0x80 : cryptogramKind.equals("TC") ? 0x40 : 0) }),
				MiuraReader.tlv("9F33", MiuraReader.unhex("E0F8C8")), MiuraReader.tlv("9F34", MiuraReader.unhex(card.pin != null ? "420300" : "1F0302")),
				MiuraReader.tlv("9F36", new byte[] { (byte) (atc >> 8), (byte) atc }),
				MiuraReader.tlv("9F37", Arrays.copyOf(MiuraReader.md5((id + atc).getBytes()), 4)),
				MiuraReader.tlv("C0", MiuraReader.unhex(ksn)),
				MiuraReader.tlv("C2", MiuraReader.unhex(encipher(";" + card.pan + "=" + card.expiry + card.serviceCode + "?", ksn))),
				card.pin != null ? MiuraReader.tlv("C7", pinBlock()) : new byte[0]);
		return MiuraReader.hex(data);
	}

	/** True when the issuer's answer (8A response code, 91 authentication data) approves this card's request. */
	public boolean issuerApproves(String hostIcc, String amount) {
		Map<String, byte[]> answer = MiuraReader.parse(MiuraReader.unhex(hostIcc));
		return "00".equals(new String(answer.getOrDefault("8A", new byte[0])))
				&& Arrays.equals(answer.get("91"), Arrays.copyOf(MiuraReader.md5((MiuraReader.hex(cryptogram("ARQC", amount)) + "00").getBytes()), 8));
	}

	private byte[] cryptogram(String kind, String amount) {
		return Arrays.copyOf(MiuraReader.md5((kind + card.pan + digits(amount) + atc).getBytes()), 8);
	}

	private byte[] pinBlock() {
		return MiuraReader.pinBlock(card.pin, card.pan);
	}

	private String encipher(String text, String ksn) {
		byte[] key = MiuraReader.md5((id + ksn).getBytes());
		byte[] out = text.getBytes();
		for (int i = 0; i < out.length; i++) {
			out[i] ^= key[i % key.length];
		}
		return MiuraReader.hex(out);
	}

	private String ksn() {
		ksnCounter++;
		return "FFFF" + MiuraReader.sha(id).substring(0, 10) + String.format("%06X", ksnCounter);
	}

	private static String digits(String amount) {
		return String.format("%12s", amount == null ? "" : amount).replace(' ', '0');
	}

}
