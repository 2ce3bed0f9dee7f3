package stubs;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.Module;
import com.newland.mtype.ModuleType;
import com.newland.mtype.ProcessTimeoutException;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.AIDConfig;
import com.newland.mtype.module.common.emv.CAPublicKey;
import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvModule;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.emv.OnlinePinConfig;
import com.newland.mtype.module.common.emv.PBOCEncryConfig;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.LoadDukptResultCode;
import com.newland.mtype.module.common.pin.LoadPKType;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.PublicKey;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtypex.tlv.SimpleTLVPackage;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

/**
 * Stand-in for a Newland ME3x card reader, the device behind the Newland SDK stand-in: a plain
 * simulation of its modules (card reader, swiper, PIN pad, EMV, display) over its own state:
 * serial number, battery, clock, the AIDs and CA keys it was given (it checks each CA key's
 * SHA-1), an RSA key pair it makes when asked for its public key, the DUKPT keys of the envelope it loaded
 * with that key, and the card presented. Card data, PIN blocks and cryptograms are computed from
 * the card and the amounts given; the card approves only an issuer answer that matches its
 * request.
 */
public class NewlandReader implements Device, DeviceInfo, Device.Battery, CardReader, EmvModule, LCD, PinInput, Swiper {

	private static final Map<String, NewlandReader> READERS = new ConcurrentHashMap<String, NewlandReader>();

	/** The card: a chip card is inserted, any other is swiped. */
	public static class Card {
		public String pan = "6521810000000012";
		public String expiry = "2907";
		public String serviceCode = "201";
		public String name = "TEST/NEWLAND CARD";
		public String pin = "2468";
		public boolean chip = true;
		public String aid = "A0000005241010";
	}

	public String serial = "N3X0090817";
	public int battery = 80;
	public boolean dukptLoaded = true;
	/** The size of the RSA key pair the reader makes for its key envelope. */
	public int keyBits = 1024;
	public Card card = new Card();
	public final List<byte[]> aids = Collections.synchronizedList(new ArrayList<byte[]>());
	public final Map<String, CAPublicKey> caKeys = new ConcurrentHashMap<String, CAPublicKey>();
	public final List<String> display = Collections.synchronizedList(new ArrayList<String>());
	private KeyPair rsa;
	private byte[] dataKey = new byte[16];
	private Object bundle;
	private long clockOffset;
	private int ksnCounter;
	private int atc = 0x31;

	/** Makes the reader reachable at a Bluetooth address. */
	public static void plugIn(String address, NewlandReader reader) {
		READERS.put(address, reader);
	}

	public static NewlandReader at(String address) {
		return address == null ? null : READERS.get(address);
	}

	/** The reader's clock. */
	public Date date() {
		return new Date(System.currentTimeMillis() + clockOffset);
	}

	// --- device

	@Override
	public void setBundle(Object bundle) {
		this.bundle = bundle;
	}

	@Override
	public Object getBundle() {
		return bundle;
	}

	@Override
	public void setDeviceDate(Date date) {
		clockOffset = date.getTime() - System.currentTimeMillis();
	}

	@Override
	public boolean isAlive() {
		return true;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return this;
	}

	@Override
	public Battery getBatteryInfo() {
		return this;
	}

	@Override
	public Module getStandardModule(ModuleType type) {
		return this;
	}

	@Override
	public String getSN() {
		return serial;
	}

	@Override
	public boolean isDUKPTkeyLoaded() {
		return dukptLoaded;
	}

	@Override
	public String getElectricBattery() {
		return String.valueOf(battery);
	}

	// --- display

	@Override
	public void clearScreen() {
	}

	@Override
	public void drawWithinTime(String message, int seconds) {
		display.add(message);
	}

	// --- card reader and swiper

	@Override
	public void openCardReader(OpenCardType[] types, long timeout, TimeUnit unit, String message, CardRule rule,
			DeviceEventListener<OpenCardReaderEvent> listener) {
		display.add(message);
		boolean chipReader = Arrays.asList(types).contains(OpenCardType.ICCARD);
		OpenCardReaderEvent event;
		if (card == null) {
			event = new OpenCardReaderEvent(false, false, new ProcessTimeoutException("card read timeout"), null, null);
		} else if (card.chip && chipReader) {
			event = new OpenCardReaderEvent(true, false, null, new ModuleType[] { ModuleType.COMMON_ICCARD }, null);
		} else {
			event = new OpenCardReaderEvent(true, false, null, new ModuleType[] { ModuleType.COMMON_SWIPER }, null);
		}
		listener.onEvent(event, null);
	}

	@Override
	public void cancelCardRead() {
	}

	@Override
	public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey key, String algorithm) {
		byte[] ksn = ksn();
		String track1 = "%B" + card.pan + "^" + card.name + "^" + card.expiry + card.serviceCode + "?";
		String track2 = card.pan + "=" + card.expiry + card.serviceCode;
		return new SwipResult(SwipResultType.SUCCESS, encipher(track1.getBytes(), ksn), encipher(track2.getBytes(), ksn), ksn,
				card.serviceCode, card.expiry, new SwipResult.Account(masked(), MiuraReader.sha(card.pan)));
	}

	// --- PIN pad

	@Override
	public PinInputEvent startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType inputType,
			String acctHash, int maxLength, byte[] padding, boolean enter, String message, long timeout, TimeUnit unit) {
		display.add(message);
		return new PinInputEvent(true, false, null, pinBlock(), ksn());
	}

	@Override
	public void startStandardPinInput(WorkingKey key, PinManageType type, AccountInputType inputType, String acctHash,
			int maxLength, byte[] padding, boolean enter, String message, long timeout, TimeUnit unit,
			DeviceEventListener<PinInputEvent> listener) {
		PinInputEvent event = startStandardPinInput(key, type, inputType, acctHash, maxLength, padding, enter, message,
				timeout, unit);
		new Thread(() -> listener.onEvent(event, null), "newland-pinpad").start();
	}

	@Override
	public PublicKey getPublicKey(LoadPKType type, int index) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(keyBits);
			rsa = generator.generateKeyPair();
		} catch (Exception e) {
			return null;
		}
		byte[] modulus = ((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray();
		return new PublicKey(modulus[0] == 0 ? Arrays.copyOfRange(modulus, 1, modulus.length) : modulus);
	}

	/** The envelope holds, under the reader's public key, three DUKPT keys (16 bytes) each with its KSN (10 bytes). */
	@Override
	public LoadDukptResultCode loadDukptKey(byte trackKsnIndex, byte emvKsnIndex, byte pinKsnIndex, byte[] envelope) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
			byte[] keys = cipher.doFinal(envelope);
			if (keys.length != 78) {
				return LoadDukptResultCode.FAIL;
			}
			dataKey = Arrays.copyOfRange(keys, 26, 42);
			dukptLoaded = true;
			return LoadDukptResultCode.SUCCESS;
		} catch (Exception e) {
			return LoadDukptResultCode.FAIL;
		}
	}

	// --- EMV

	@Override
	public void setOnlinePinConfig(OnlinePinConfig config) {
	}

	@Override
	public void setPBOCEncryConfig(PBOCEncryConfig config) {
	}

	@Override
	public boolean addAID(AIDConfig config) {
		byte[] aid = (byte[]) config.get("Aid");
		if (aid == null || aid.length < 5 || aid.length > 16) {
			return false;
		}
		aids.add(aid);
		return true;
	}

	@Override
	public boolean addCAPublicKey(byte[] rid, CAPublicKey key) {
		byte[] data = MiuraReader.concat(rid, new byte[] { (byte) key.getIndex() }, key.getModulus(), key.getExponent());
		try {
			if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(data), key.getSha1())) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		caKeys.put(MiuraReader.hex(rid) + String.format("%02X", key.getIndex()), key);
		return true;
	}

	@Override
	public EmvTransController getEmvTransController(EmvControllerListener listener) {
		return new Transaction(listener);
	}

	/** One EMV transaction of the inserted card. */
	private class Transaction implements EmvTransController {
		private final EmvControllerListener listener;
		private BigDecimal amount, cashback = BigDecimal.ZERO;
		private int type;
		private byte[] request;

		Transaction(EmvControllerListener listener) {
			this.listener = listener;
		}

		@Override
		public void startEmv(int kind, int type, BigDecimal amount, BigDecimal cashback, boolean forceOnline) {
			this.cashback = cashback;
			startEmv(kind, type, amount, forceOnline);
		}

		@Override
		public void startEmv(int kind, int type, BigDecimal amount, boolean forceOnline) {
			this.amount = amount;
			this.type = type;
			atc++;
			new Thread(() -> {
				try {
					EmvTransInfo info = info("ARQC", 0x00);
					request = info.getPboc_55_DATA();
					listener.onRequestOnline(this, info);
				} catch (Exception e) {
					listener.onError(this, e);
				}
			}, "newland-emv").start();
		}

		/** The issuer's answer: approved only with response code 00 and authentication data made for this request. */
		@Override
		public void secondIssuance(SecondIssuanceRequest answer) {
			// A real card checks the ARPC with its own key; here the expected data is an MD5
			// prefix of the hex of the whole field 55 data sent online, followed by "00", so only
			// an answer built from that same data is approved.
			byte[] expected = Arrays.copyOf(MiuraReader.md5((MiuraReader.hex(request) + "00").getBytes()), 8);
			boolean approved = "00".equals(answer.getAuthorisationResponseCode())
					&& Arrays.equals(expected, answer.getIssuerAuthenticationData());
			new Thread(() -> {
				try {
					listener.onEmvFinished(approved, info(approved ? "TC" : "AAC", approved ? 0x00 : 0x02));
				} catch (Exception e) {
					listener.onError(this, e);
				}
			}, "newland-emv").start();
		}

		private EmvTransInfo info(String cryptogramKind, int result) {
			SimpleTLVPackage plain = new SimpleTLVPackage();
			String now = new SimpleDateFormat("yyMMddHHmmss").format(date());
			plain.append(0x5F20, card.name.getBytes());
			plain.append(0x4F, MiuraReader.unhex(card.aid));
			plain.append(0x5F24, MiuraReader.unhex(card.expiry + "31"));
			plain.append(0x9F21, MiuraReader.unhex(now.substring(6)));
			plain.append(0x9A, MiuraReader.unhex(now.substring(0, 6)));
			plain.append(0x9F02, MiuraReader.unhex(digits(amount)));
			plain.append(0x9F03, MiuraReader.unhex(digits(cashback)));
			plain.append(0x9F34, MiuraReader.unhex("420300"));
			plain.append(0x9F06, MiuraReader.unhex(card.aid));
			plain.append(0x5F30, MiuraReader.unhex("0" + card.serviceCode));
			// The cryptogram is an MD5 prefix of the kind, PAN, amount digits and ATC, unlike a
			// real EMV card, which computes it as a MAC under its own issuer-derived key.
			byte[] cryptogram = Arrays.copyOf(MiuraReader.md5((cryptogramKind + card.pan + digits(amount) + atc).getBytes()), 8);
			byte[] icc = MiuraReader.concat(MiuraReader.tlv("9F26", cryptogram), MiuraReader.tlv("9F27", MiuraReader.unhex(cryptogramKind.equals("ARQC") ? "80" : cryptogramKind.equals("TC") ? "40" : "00")),
					MiuraReader.tlv("9F36", new byte[] { (byte) (atc >> 8), (byte) atc }), MiuraReader.tlv("9C", new byte[] { (byte) type }),
					MiuraReader.tlv("95", MiuraReader.unhex("0000008000")), MiuraReader.tlv("5F2A", MiuraReader.unhex("0356")),
					MiuraReader.tlv("9F1A", MiuraReader.unhex("0356")), MiuraReader.tlv("82", MiuraReader.unhex("3900")));
			byte[] ksn = MiuraReader.concat(ksn(), ksn());
			byte[] track2 = MiuraReader.unhex(card.pan + "D" + card.expiry + card.serviceCode + "00000F");
			return new EmvTransInfo(result, new byte[4], plain, card.pan, track2, null, ksn, pinBlock(),
					encipher(icc, ksn));
		}
	}

	// --- data

	private byte[] pinBlock() {
		// The PIN block is enciphered with no KSN, so its key is the same for every entry, and the
		// KSN that startStandardPinInput returns with it plays no part in that key; a real DUKPT
		// PIN pad uses a new key for each KSN.
		return encipher(MiuraReader.pinBlock(card.pin, card.pan), null);
	}

	private byte[] encipher(byte[] data, byte[] ksn) {
		// Every value goes through this XOR with an MD5 of the loaded data key and the KSN, unlike
		// a real DUKPT device, which enciphers with a block cipher under a key derived for each
		// KSN.
		byte[] key = MiuraReader.md5(MiuraReader.concat(dataKey, ksn == null ? new byte[0] : ksn));
		byte[] out = data.clone();
		for (int i = 0; i < out.length; i++) {
			out[i] ^= key[i % key.length];
		}
		return out;
	}

	private byte[] ksn() {
		ksnCounter++;
		return MiuraReader.unhex("FFFF" + MiuraReader.sha(serial).substring(0, 10) + String.format("%06X", ksnCounter));
	}

	private String masked() {
		return card.pan.substring(0, 6) + "******" + card.pan.substring(card.pan.length() - 4);
	}

	private static String digits(BigDecimal amount) {
		return String.format("%012d", amount.movePointRight(2).longValue());
	}

}
