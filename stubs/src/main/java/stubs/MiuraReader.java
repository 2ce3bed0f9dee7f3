package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Miura card reader, a plain device simulation: it reads the SDK's command frames
 * (NAD, PCB, LEN, CLA INS P1 P2 [Lc data] [Le], LRC) from the Bluetooth stream and answers in the
 * reader's frames (data, SW1 SW2; PCB 0x40 marks a message the reader sends on its own, 0x01 a
 * chained frame) with TLV data computed from the command and its own state: software versions,
 * battery, P2PE status, the files it holds, its configuration, its clock, and the card that is
 * inserted or swiped. Tag numbers are those of the SDK's EmvTags.
 */
public class MiuraReader {

	/** The card the cardholder presents: a chip card is inserted, any other is swiped. */
	public static class Card {
		public String pan = "4761739001010010";
		public String expiry = "2912";
		public String serviceCode = "201";
		public String name = "TEST/CARDHOLDER";
		public String pin = "1234";
		public boolean chip = true;
		public String aid = "A0000000031010";
		public String label = "VISA DEBIT";
	}

	public String serial = "24-000731";
	public String mpiVersion = "1-40";
	public String osVersion = "7-12";
	public int battery = 80;
	public int p2peStatus = 2;
	public String tip = "0";
	public Card card = new Card();
	/** Files held by the reader, by name with extension. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** Configuration files and their versions, as GET CONFIGURATION lists them. */
	public final Map<String, String> configuration = new LinkedHashMap<String, String>();
	/** Each command the reader took, by name; display texts with their text. */
	public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());
	/** True while an app holds a connection to the reader. */
	public volatile boolean connected;

	private long clockOffset;
	private int atc = 0x20;
	private int ksnCounter;
	private String selected;
	private Map<String, byte[]> transaction;
	private boolean awaitingDecision;
	private InputStream in;
	private OutputStream out;

	public MiuraReader() {
		configuration.put("MPI-Dynamic.cfg", version("MPI-Dynamic.cfg".getBytes()));
		configuration.put("contact.cfg", version("contact.cfg".getBytes()));
	}

	/** Connects the reader to a stream pair: it sends its power-on message and serves commands. */
	public void attach(InputStream fromSdk, OutputStream toSdk) {
		this.in = fromSdk;
		this.out = toSdk;
		connected = true;
		Thread t = new Thread(() -> {
			try {
				send(0x40, tlv("E1", tlv("9F1E", serial.getBytes())), 0x90, 0x00);
				while (true) {
					serve();
				}
			} catch (IOException end) {
				// the SDK closed the socket or its thread ended
				connected = false;
			}
		}, "miura-reader");
		t.setDaemon(true);
		t.start();
	}

	private void serve() throws IOException {
		int nad = read(), pcb = read(), len = read();
		byte[] apdu = readFully(len);
		read(); // LRC
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		if (apdu.length > 5) {
			data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
		}
		String cmd = String.format("%02X%02X", cla, ins);
		log.add(cmd.equals("D201") ? "D201 " + new String(data) : cmd);
		switch (cmd) {
		case "D000": // reset, P1 01 reboots and installs what was uploaded
			if (p1 == 1) {
				install("os-update.txt", true);
				install("mpi-update.txt", false);
				ok(null);
			} else {
				ok(tlv("E1", tlv("9F1E", serial.getBytes()), software("M000-MPI", mpiVersion),
						software("M000-OS", osVersion)));
			}
			break;
		case "D062":
			ok(tlv("E1", tlv("DFA20A", new byte[] { (byte) battery })));
			break;
		case "D201": // display text
		case "D0FF": // abort
		case "D0C0": // disconnect
			if (cmd.equals("D0FF")) {
				transaction = null;
			}
			ok(null);
			break;
		case "D061": // keyboard status: no key pressed
			ok(null);
			break;
		case "D060":
			cardStatus();
			break;
		case "EEE0":
			ok(tlv("E1", tlv("DFAE01", new byte[] { (byte) p2peStatus })));
			break;
		case "EEE1":
			p2peInitialise();
			break;
		case "EEE2":
			p2peInject();
			break;
		case "00A4":
			selectFile(p1, new String(data));
			break;
		case "00B0":
			readBinary(((p1 & 0x7F) << 8) | p2, apdu[apdu.length - 1] & 0xFF);
			break;
		case "00D7":
			streamBinary(p1 == 1, parse(value(parse(data), "E0")));
			break;
		case "D001":
			configurationList();
			break;
		case "D010":
			clock(data);
			break;
		case "D0E1":
			systemLog(p2 == 1);
			break;
		case "DED1":
			startTransaction(parse(value(parse(data), "E0")));
			break;
		case "DED2":
			// the SDK's own continue data comes in a command template, the issuer's answer as it is
			Map<String, byte[]> given = parse(data);
			continueTransaction(data.length == 0 ? null : given.containsKey("E0") ? parse(given.get("E0")) : given);
			break;
		case "DED6":
			onlinePin(parse(value(parse(data), "E0")));
			break;
		case "D204": // numeric entry: the cardholder keys in the tip
			ok(tlv("E1", tlv("DFA207", tip.getBytes())));
			break;
		default:
			send(0, null, 0x6D, 0x00);
		}
	}

	// --- files, keys and configuration

	private void selectFile(int p1, String name) throws IOException {
		selected = name;
		if (p1 == 1) {
			files.put(name, new byte[0]);
			ok(null);
		} else if (files.containsKey(name)) {
			int size = files.get(name).length;
			ok(tlv("6F", tlv("80", new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size })));
		} else {
			send(0, null, 0x6A, 0x82);
		}
	}

	private void readBinary(int offset, int length) throws IOException {
		byte[] file = files.get(selected);
		if (file == null || offset > file.length) {
			send(0, null, 0x6A, 0x82);
			return;
		}
		ok(Arrays.copyOfRange(file, offset, Math.min(file.length, offset + length)));
	}

	private void streamBinary(boolean last, Map<String, byte[]> command) throws IOException {
		int offset = number(command.get("DF66"));
		int size = number(command.get("DF65"));
		byte[] chunk = readFully(size);
		byte[] file = files.get(selected);
		if (file.length < offset + size) {
			file = Arrays.copyOf(file, offset + size);
		}
		System.arraycopy(chunk, 0, file, offset, size);
		files.put(selected, file);
		if (last) {
			if (configuration.containsKey(selected)) {
				configuration.put(selected, version(file));
			}
			ok(tlv("E1", tlv("DF68", md5(file))));
		} else {
			ok(null);
		}
	}

	/** An update instruction file names the image to install; the image name ends in -V{version}. */
	private void install(String instruction, boolean os) {
		byte[] name = files.remove(instruction);
		if (name != null && files.containsKey(new String(name))) {
			String image = new String(name);
			String version = image.substring(image.lastIndexOf("-V") + 2, image.indexOf('.'));
			if (os) {
				osVersion = version;
			} else {
				mpiVersion = version;
			}
		}
	}

	private void configurationList() throws IOException {
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		for (Map.Entry<String, String> e : configuration.entrySet()) {
			entries.write(software(e.getKey(), e.getValue()));
		}
		ok(tlv("E1", entries.toByteArray()));
	}

	/** Initialising P2PE makes the reader's certificates and key-load request files. */
	private void p2peInitialise() throws IOException {
		p2peStatus = 1;
		// These certificates are short text lines in this stub, unlike the X.509 certificates a
		// real reader makes at P2PE initialisation.
		files.put("prod-sign.crt", ("CERT prod-sign " + serial).getBytes());
		files.put("suggested-iksn.txt", ("FFFF" + sha(serial).substring(0, 12)).getBytes());
		files.put("temp-keyload.crt", ("CERT temp-keyload " + serial + " " + System.nanoTime()).getBytes());
		files.put("terminal.crt", ("CERT terminal " + serial).getBytes());
		ok(null);
	}

	/** Injection needs every key file the host made for this reader, signed for its serial. */
	private void p2peInject() throws IOException {
		String[] needed = { "dukpt-pin-0001.tr31", "dukpt-pin-iksn-0001.txt", "dukpt-sred-0001.tr31",
				"dukpt-sred-iksn-0001.txt", "HSM.crt", "kbpk-0001.rsa", "kbpk-0001.rsa.sig" };
		for (String f : needed) {
			if (!files.containsKey(f) || files.get(f).length == 0) {
				send(0, null, 0x9F, 0xE0);
				return;
			}
		}
		String signature = new String(files.get("kbpk-0001.rsa.sig"));
		if (!signature.equals(sha(new String(files.get("kbpk-0001.rsa")) + serial))) {
			send(0, null, 0x9F, 0xE2);
			return;
		}
		p2peStatus = 2;
		ok(null);
	}

	private void clock(byte[] data) throws IOException {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss");
		if (data.length > 0) {
			Map<String, byte[]> set = parse(value(parse(data), "E0"));
			try {
				Date d = f.parse(hex(set.get("9A")) + hex(set.get("9F21")));
				clockOffset = d.getTime() - System.currentTimeMillis();
			} catch (java.text.ParseException e) {
				send(0, null, 0x9F, 0x21);
				return;
			}
			ok(null);
		} else {
			String now = f.format(new Date(System.currentTimeMillis() + clockOffset));
			ok(tlv("E1", tlv("9A", unhex(now.substring(0, 6))), tlv("9F21", unhex(now.substring(6)))));
		}
	}

	private void systemLog(boolean remove) throws IOException {
		if (remove) {
			files.remove("mpi.log");
		} else {
			files.put("mpi.log", String.join("\n", log).getBytes());
		}
		ok(null);
	}

	// --- cards and transactions

	private void cardStatus() throws IOException {
		if (card == null) {
			ok(tlv("E1", tlv("48", new byte[] { 0, 0 })));
		} else if (card.chip) {
			ok(tlv("E1", tlv("48", new byte[] { 3, 0 })));
		} else {
			byte[] ksn = ksn();
			ok(tlv("E1", tlv("48", new byte[] { 0, 7 }), tlv("DFAE22", maskedTrack2()),
					tlv("DFAE02", sred(ksn)), tlv("DFAE03", ksn)));
		}
	}

	private void startTransaction(Map<String, byte[]> command) throws IOException {
		if (card == null || !card.chip) {
			send(0, null, 0x9F, 0x23);
			return;
		}
		transaction = command;
		atc++;
		if (command.containsKey("DFA202")) {
			awaitingDecision = true;
			ok(tlv("E2", tlv("9F1A", unhex("0356")), tlv("5F28", unhex("0356")), tlv("9F07", unhex("FFC0"))));
		} else {
			cardholderVerification();
		}
	}

	private void continueTransaction(Map<String, byte[]> command) throws IOException {
		if (transaction == null) {
			send(0, null, 0x9F, 0x22);
			return;
		}
		if (awaitingDecision) {
			awaitingDecision = false;
			if (command != null) {
				transaction.putAll(command);
			}
			cardholderVerification();
			return;
		}
		// second pass: the host's answer (8A response code, 91 issuer authentication data)
		boolean approved = command != null && "00".equals(new String(command.getOrDefault("8A", new byte[0])))
				&& Arrays.equals(command.get("91"), arpc());
		byte[] tc = cryptogram(approved ? "TC" : "AAC");
		ByteArrayOutputStream outcome = new ByteArrayOutputStream();
		outcome.write(emvData(tc, approved ? 0x40 : 0x00));
		outcome.write(tlv("9B", unhex("E800")));
		outcome.write(tlv("9F06", unhex(card.aid)));
		outcome.write(tlv("50", card.label.getBytes()));
		transaction = null;
		ok(tlv(approved ? "E3" : "E4", outcome.toByteArray()));
	}

	/** The cardholder keys in the PIN, then the card asks to go online. */
	private void cardholderVerification() throws IOException {
		send(0x40, tlv("E6", tlv("DFA201", unhex("02"))), 0x90, 0x00);
		// DFED6C carries the clear ISO 9564 format 0 block in this stub, unlike a real reader,
		// which returns the PIN block enciphered under its DUKPT PIN key, with DFED0D naming the
		// KSN of that key.
		ok(tlv("E5", emvData(cryptogram("ARQC"), 0x80), tlv("DFED6C", pinBlock()), tlv("DFED0D", ksn())));
	}

	private byte[] emvData(byte[] cryptogram, int cid) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		boolean expired = card.expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0;
		b.write(tlv("82", unhex("1800")));
		b.write(tlv("95", new byte[] { 0, (byte) (expired ? 0x40 : 0), 0, (byte) 0x80, 0 }));
		b.write(tlv("9A", transaction.get("9A")));
		b.write(tlv("9C", transaction.get("9C")));
		b.write(tlv("5F2A", transaction.get("5F2A")));
		b.write(tlv("9F33", unhex("E0F8C8")));
		b.write(tlv("5F34", unhex("01")));
		b.write(tlv("9F34", unhex("420300")));
		b.write(tlv("9F02", transaction.get("9F02")));
		if (transaction.containsKey("9F03")) {
			b.write(tlv("9F03", transaction.get("9F03")));
		}
		b.write(tlv("9F10", unhex("06010A03A00000")));
		b.write(tlv("9F1A", unhex("0356")));
		b.write(tlv("9F1E", Arrays.copyOf(serial.getBytes(), 8)));
		b.write(tlv("9F26", cryptogram));
		b.write(tlv("9F27", new byte[] { (byte) cid }));
		b.write(tlv("9F36", new byte[] { (byte) (atc >> 8), (byte) atc }));
		// The unpredictable number here is an MD5 prefix of the serial and the ATC, and the ATC
		// starts again at 0x20 with each reader object, so runs repeat the same numbers; under EMV
		// a real terminal draws 9F37 at random for each transaction.
		b.write(tlv("9F37", Arrays.copyOf(md5((serial + atc).getBytes()), 4)));
		b.write(tlv("9F07", unhex("FFC0")));
		byte[] ksn = ksn();
		b.write(tlv("DFAE02", sred(ksn)));
		b.write(tlv("DFAE03", ksn));
		b.write(tlv("5F20", card.name.getBytes()));
		b.write(tlv("DFAE57", maskedTrack2()));
		return b.toByteArray();
	}

	private void onlinePin(Map<String, byte[]> command) throws IOException {
		if (card == null) {
			ok(new byte[] { 0x08 });
			return;
		}
		ok(tlv("E1", tlv("DFED6C", pinBlock()), tlv("DFED0D", ksn())));
	}

	private byte[] pinBlock() {
		return pinBlock(card.pin, card.pan);
	}

	/** ISO 9564 format 0 PIN block of a PIN and a PAN. */
	static byte[] pinBlock(String pin, String pan) {
		byte[] block = unhex(String.format("%02d%-14s", pin.length(), pin).replace(' ', 'F'));
		byte[] panField = unhex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return block;
	}

	private byte[] cryptogram(String kind) {
		// The cryptogram here is an MD5 prefix of the kind, PAN, amount and ATC, which anyone
		// holding those values can compute, unlike a real EMV card, which computes it as a MAC
		// under its own issuer-derived key.
		return Arrays.copyOf(md5((kind + card.pan + hex(transaction.get("9F02")) + atc).getBytes()), 8);
	}

	/** The issuer authentication data that goes with this transaction's request cryptogram. */
	private byte[] arpc() {
		// A real card checks the issuer's ARPC with its own key; here the expected value is an MD5
		// prefix of the ARQC hex followed by "00", so continueTransaction approves only when 91
		// carries exactly this and 8A is the text "00".
		return Arrays.copyOf(md5((hex(cryptogram("ARQC")) + "00").getBytes()), 8);
	}

	private byte[] maskedTrack2() {
		String masked = card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4);
		return (";" + masked + "=" + card.expiry + card.serviceCode + "00000?").getBytes();
	}

	/** Track 2 enciphered under the reader's data key (a keystream of the KSN). */
	private byte[] sred(byte[] ksn) {
		byte[] track = (";" + card.pan + "=" + card.expiry + card.serviceCode + "00000?").getBytes();
		// The key is an MD5 of the serial and the KSN hex, and the keys p2peInject accepted take
		// no part in it, unlike a real reader, which enciphers SRED data under a data key derived
		// by DUKPT from its injected key.
		byte[] key = md5((serial + hex(ksn)).getBytes());
		byte[] out = new byte[track.length];
		for (int i = 0; i < track.length; i++) {
			out[i] = (byte) (track[i] ^ key[i % key.length]);
		}
		return out;
	}

	private byte[] ksn() {
		// The counter starts at 1 for each new reader object and goes up by one, unlike a real
		// DUKPT device, which keeps it across restarts and, under ANSI X9.24, skips counter values
		// with more than ten one bits.
		ksnCounter++;
		return unhex(("FFFF" + sha(serial).substring(0, 10) + String.format("%06X", ksnCounter)));
	}

	// --- frames and TLV

	private void ok(byte[] data) throws IOException {
		send(0, data, 0x90, 0x00);
	}

	private synchronized void send(int pcb, byte[] data, int sw1, int sw2) throws IOException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		if (data != null) {
			payload.write(data);
		}
		payload.write(sw1);
		payload.write(sw2);
		byte[] all = payload.toByteArray();
		for (int off = 0; off < all.length; off += 254) {
			int n = Math.min(254, all.length - off);
			boolean more = off + n < all.length;
			byte[] frame = new byte[n + 4];
			frame[0] = 0x01;
			frame[1] = (byte) (pcb | (more ? 0x01 : 0));
			frame[2] = (byte) n;
			System.arraycopy(all, off, frame, 3, n);
			byte lrc = 0;
			for (int i = 0; i < n + 3; i++) {
				lrc ^= frame[i];
			}
			frame[n + 3] = lrc;
			out.write(frame);
		}
		out.flush();
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new IOException("closed");
		}
		return b;
	}

	private byte[] readFully(int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) read();
		}
		return b;
	}

	private static byte[] software(String identifier, String version) throws IOException {
		return tlv("EF", tlv("DF0D", identifier.getBytes()), tlv("DF0E", version.getBytes()));
	}

	static byte[] tlv(String tag, byte[]... values) {
		ByteArrayOutputStream v = new ByteArrayOutputStream();
		for (byte[] value : values) {
			v.write(value, 0, value.length);
		}
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] t = unhex(tag);
		b.write(t, 0, t.length);
		int len = v.size();
		if (len > 0xFF) {
			b.write(0x82);
			b.write(len >> 8);
			b.write(len);
		} else if (len > 0x7F) {
			b.write(0x81);
			b.write(len);
		} else {
			b.write(len);
		}
		b.write(v.toByteArray(), 0, len);
		return b.toByteArray();
	}

	/** One level of TLVs, by tag hex. */
	static Map<String, byte[]> parse(byte[] data) {
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		int i = 0;
		while (data != null && i < data.length) {
			int start = i;
			if ((data[i++] & 0x1F) == 0x1F) {
				while ((data[i++] & 0x80) == 0x80) {
				}
			}
			String tag = hex(Arrays.copyOfRange(data, start, i));
			int len = data[i++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (data[i++] & 0xFF);
				}
			}
			m.put(tag, Arrays.copyOfRange(data, i, i + len));
			i += len;
		}
		return m;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.write(p, 0, p.length);
		}
		return b.toByteArray();
	}

	private static byte[] value(Map<String, byte[]> tlvs, String tag) {
		return tlvs.get(tag);
	}

	private static int number(byte[] b) {
		int n = 0;
		for (byte x : b) {
			n = (n << 8) | (x & 0xFF);
		}
		return n;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String sha(String s) {
		try {
			return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A configuration file's version: the start of its MD5 sum. */
	static String version(byte[] file) {
		return hex(md5(file)).substring(0, 8);
	}
}
