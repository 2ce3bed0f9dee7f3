/*
 * Runs SDK jobs inside Robolectric against the classes in stubs. run() starts a PaymentHost,
 * points the SDK's URL properties at it, builds Miura, QPOS and Newland reader objects that
 * present one shared card, and bonds or plugs them in at one address. Each job named in -Djob goes
 * to runJob in order. runJob calls one SDK method with the shared handler, then blocks in await
 * until one of that job's end codes arrives. The handler prints every message and keeps the last
 * MiuraUpdatesVO and TransactionVO and the first AcquirerEmiDetailsVO of a list, so later jobs in
 * the same list can reuse them.
 */
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.raltevan.sdk.auth.AccountValidator;
import com.raltevan.sdk.payment.MiuraUpdates;
import com.raltevan.sdk.payment.PaymentInitialization;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;
import com.raltevan.sdk.vo.TransactionVO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import devices.BluetoothPeers;
import stubs.MiuraReader;
import stubs.NewlandReader;
import stubs.PaymentHost;
import stubs.Payments;
import stubs.QposReader;
import stubs.ReceiptPrinter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: an app on Robolectric's Android that runs the SDK jobs named by -Djob (several may be
 * given, comma-separated, and run in order on one device) against the stand-ins in stubs/, and
 * prints each Handler message it gets until the job's last one. The README lists the jobs and
 * their inputs (-D properties).
 *
 * mvn -q test -Dtest=ExampleApp -Djob=activate,activated [-DmerchantKey=.. -DpartnerKey=..]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** The key pair the payment-host stand-in is configured with. */
	static final String MERCHANT_KEY = "DEMO-MERCHANT-KEY";
	/**
	 * Also the default for -DpartnerKey in the activate job; any other value activates with a pair
	 * the host was not registered with.
	 */
	static final String PARTNER_KEY = "DEMO-PARTNER-KEY";

	private Context context;
	private PaymentHost host;
	private PaymentInitialization payments;
	private String address;
	private MiuraReader reader;
	private QposReader qpos;
	private MiuraUpdatesVO updates;
	private AcquirerEmiDetailsVO tenure;
	private TransactionVO transaction;
	/**
	 * Codes that end the current job. await replaces this set before each wait, and the handler
	 * reads it.
	 */
	private Set<Integer> end = new HashSet<Integer>();
	/**
	 * Set by the handler when a message's code is in end. It stays set until the next await clears
	 * it.
	 */
	private boolean ended;
	/**
	 * Bound to the main looper, so handleMessage runs when await idles that looper on the test
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("  message what=" + msg.what + (msg.arg1 != 0 ? " arg1=" + msg.arg1 : "")
					+ " obj=" + describe(msg.obj));
			ended |= end.contains(msg.what);
			// Answers code 2048 with the index from -Dapp, 0 when unset. The QPOS card offers two
			// applications only when run() got -Dapps above 1.
			if (msg.what == 2048) {
				// the cardholder's choice among the card's applications
				payments.getQposListener().executeSelectedEMVApplication(Integer.getInteger("app", 0));
			} else if (msg.obj instanceof MiuraUpdatesVO) {
				// Kept for the os-update, mpi-update, cfg-update and get-file jobs, which pass it
				// to MiuraUpdates. Without an earlier updates job in the same list they pass null.
				updates = (MiuraUpdatesVO) msg.obj;
			} else if (msg.obj instanceof TransactionVO) {
				// The latest transaction object; the signature job sends it back instead of
				// building one from transactionId().
				transaction = (TransactionVO) msg.obj;
			} else if (msg.obj instanceof java.util.List && !((java.util.List<?>) msg.obj).isEmpty()
					&& ((java.util.List<?>) msg.obj).get(0) instanceof AcquirerEmiDetailsVO) {
				// Only the first entry of a non-empty list of AcquirerEmiDetailsVO is kept. The
				// sale jobs pass it as the tenure, or null if no such list has arrived.
				tenure = (AcquirerEmiDetailsVO) ((java.util.List<?>) msg.obj).get(0);
			}
		}
	};

	@Test
	public void run() throws Exception {
		host = new PaymentHost();
		host.registerMerchant(MERCHANT_KEY, PARTNER_KEY, "Demo Store", "owner@demo.example", "9800000001", true);
		// Set before PaymentInitialization and the other SDK objects are created, so their host,
		// key-file and RKI calls go to the local host's URL.
		System.setProperty("sdk.hostUrl", host.url());
		System.setProperty("sdk.keyFilesUrl", host.url() + "/RKI/terminalFiles");
		System.setProperty("sdk.rkiUrl", host.url() + "/RKI/DigiEnvelopeRKI");
		context = RuntimeEnvironment.getApplication();
		// Fixes ANDROID_ID so every run presents the same device id to the SDK.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		payments = new PaymentInitialization(context);
		// One address serves every reader: the Miura reader is bonded there, and the QPOS and
		// Newland readers are plugged in there.
		address = System.getProperty("address", "00:A0:C6:11:22:33");
		reader = new MiuraReader();
		// -Dbattery and -Dp2pe override the reader's defaults. Integer.getInteger keeps the
		// current value when the property is missing or not a number.
		reader.battery = Integer.getInteger("battery", reader.battery);
		reader.p2peStatus = Integer.getInteger("p2pe", reader.p2peStatus);
		String card = System.getProperty("card", "chip");
		// Any -Dcard other than chip gives a non-chip card, and the service code then defaults to
		// 106 instead of 201. For example, -Dcard=swipe gives chip false and 106.
		reader.card.chip = card.equals("chip");
		reader.card.serviceCode = System.getProperty("serviceCode", reader.card.chip ? "201" : "106");
		// The none case is applied after the fields are set, so the whole card object is dropped
		// and the readers built below also get no card.
		if (card.equals("none")) {
			reader.card = null;
		}
		// Only the exact text false disables pairing; then no reader is bonded or plugged in at
		// the address.
		boolean paired = !"false".equals(System.getProperty("paired"));
		if (paired) {
			BluetoothPeers.bond(address, reader::attach);
		}
		qpos = new QposReader();
		qpos.battery = Integer.getInteger("battery", qpos.battery);
		// Copies the Miura card so both readers present the same one. The fallbacks only fill a
		// card that the null check below drops anyway.
		qpos.card.chip = reader.card != null && reader.card.chip;
		qpos.card.serviceCode = reader.card != null ? reader.card.serviceCode : "201";
		// -Dapps above 1 gives the QPOS card two applications; the default of 1 leaves its own
		// list.
		if (Integer.getInteger("apps", 1) > 1) {
			qpos.card.applications = Arrays.asList("A0000000041010:MASTERCARD", "A0000000043060:MAESTRO");
		}
		if (reader.card == null) {
			qpos.card = null;
		}
		NewlandReader newland = new NewlandReader();
		newland.battery = qpos.battery;
		// -Dkeys=false clears dukptLoaded on the Newland reader; any other value or none keeps it
		// set.
		newland.dukptLoaded = !"false".equals(System.getProperty("keys"));
		newland.card.chip = qpos.card != null && qpos.card.chip;
		newland.card.serviceCode = qpos.card != null ? qpos.card.serviceCode : "201";
		if (qpos.card == null) {
			newland.card = null;
		}
		if (paired) {
			// The QPOS and Newland readers are plugged in at the same address as the bonded Miura
			// reader.
			QposReader.plugIn(address, qpos);
			NewlandReader.plugIn(address, newland);
		}
		// Jobs run in the order given and share this object's fields; a job that throws stops the
		// rest.
		try {
			for (String job : System.getProperty("job", "activate").split(",")) {
				System.out.println("job " + job);
				runJob(job.trim());
			}
		} finally {
			// Runs even when a job throws.
			host.stop();
		}
	}

	/**
	 * Maps one job name to one SDK call, then waits for the codes that end it. Jobs that get their
	 * result as a return value print it instead of waiting.
	 */
	private void runJob(String job) throws Exception {
		switch (job) {
		case "activate":
			new AccountValidator(context).accountActivation(handler,
					System.getProperty("merchantKey", MERCHANT_KEY), System.getProperty("partnerKey", PARTNER_KEY));
			await(1018, 1019);
			break;
		case "activated":
			System.out.println("  isAccountActivated=" + new AccountValidator(context).isAccountActivated());
			break;
		case "updates":
			new MiuraUpdates(context, handler).checkUpdates();
			await(1018, 1019);
			break;
		case "os-update":
			new MiuraUpdates(context, handler, address, updates).miuraOSUpdate();
			// The three update jobs share one set of end codes and each uses the MiuraUpdatesVO
			// captured by an earlier updates job.
			await(1029, 1027, 1015, 1014, 1008);
			break;
		case "mpi-update":
			new MiuraUpdates(context, handler, address, updates).miuraMPIUpdate();
			await(1029, 1027, 1015, 1014, 1008);
			break;
		case "cfg-update":
			new MiuraUpdates(context, handler, address, updates).miuraCFGUpdate();
			await(1029, 1027, 1015, 1014, 1008);
			break;
		case "get-file":
			// The worker reads the reader's state and stops after 1009 with no message of its own.
			int seen = reader.log.size();
			new MiuraUpdates(context, handler, address, updates).miuraGetFile();
			await(1009, 1014, 1008);
			// Waits for the reader to drop the connection, then prints only the log entries added
			// since this job began. For example, with 3 entries before and 7 after, entries 3 to 6
			// are shown.
			while (reader.connected) {
				Thread.sleep(50);
			}
			System.out.println("  reader took " + reader.log.subList(seen, reader.log.size()));
			break;
		case "sale":
		case "pre-auth":
		case "cash-at-pos":
		case "cashback-sale":
		case "emi-sale":
			// Turns the job name into the SDK's transaction type text, for example cash-at-pos
			// into Cash @ POS. Only emi-sale reaches the final EMI branch.
			String type = job.equals("sale") ? "Sale" : job.equals("pre-auth") ? "Pre Auth" : job.equals("cash-at-pos") ? "Cash @ POS"
					: job.equals("cashback-sale") ? "Sale with cash back" : "EMI";
			// The coordinates are fixed. The reference defaults to INV- plus the clock's
			// milliseconds modulo 100000, so 123456789 gives INV-56789. Cash back defaults to 5.00
			// only for cashback-sale and to null otherwise.
			payments.initiateTransaction(handler, device(), readerAddress(), System.getProperty("amount", "12.50"), type,
					System.getProperty("mode", "CARD"), System.getProperty("mobile", "9811122233"), 12.97, 77.59,
					System.getProperty("ref", "INV-" + System.currentTimeMillis() % 100000),
					System.getProperty("cashback", job.equals("cashback-sale") ? "5.00" : null), tenure, comm());
			// Any of these codes may come last for a sale, so await returns on the first one that
			// arrives.
			await(1001, 1002, 1003, 1004, 1005, 1008, 1020, 1032, 1034, -1);
			break;
		case "emi-sale-code":
			// Takes a payment option code from -Dcode instead of a captured tenure, and passes
			// null where the sale jobs pass cash back.
			payments.initiateEMITransactionWithPaymentOptionCode(handler, device(), readerAddress(), System.getProperty("amount", "6000.00"),
					"EMI", System.getProperty("mode", "CARD"), System.getProperty("mobile", "9811122233"), 12.97, 77.59,
					System.getProperty("ref", "INV-" + System.currentTimeMillis() % 100000), null, System.getProperty("code", "1106"), comm());
			await(1001, 1003, 1008, 1032, 1034, -1);
			break;
		case "reader-available":
			payments.isQPOSCardReaderAvailable(handler, comm(), readerAddress());
			await(1033, 1008, -1);
			break;
		case "serial-number":
			// As with reader-available, the address comes from readerAddress(). Under -Dcomm=usb
			// it first registers the USB device and plugs the QPOS reader in there.
			payments.getDeviceeserialNumber(handler, 2, comm(), readerAddress());
			await(1018, 1008, -1);
			break;
		case "configure":
			// Configures the reader at the Bluetooth address directly, not through
			// readerAddress(), so -Dcomm has no effect here.
			payments.cardReaderConfiguration(handler, address);
			await(1013, 1008, 1014, 1015, 1020);
			break;
		case "seed":
			// The host's own state: a transaction it approved earlier.
			Payments.Transaction t = host.payments.approve(System.getProperty("type", "Sale"),
					Payments.paise(Double.parseDouble(System.getProperty("amount", "1250.00"))), "476173******0010",
					System.getProperty("ref", "INV-1001"));
			// seed works on the host object only, not the SDK. Later jobs without -Drrn or
			// -DtransactionId fall back to host.payments.last().
			System.out.println("  host holds " + t.type + " transactionId=" + t.transactionId + " rrn=" + t.rrn);
			break;
		case "emi-banks":
			payments.getEMIBankList(handler);
			await(1018, 1019);
			break;
		case "emi-tenures":
			AcquirerEmiDetailsVO bank = new AcquirerEmiDetailsVO();
			// Only the acquirer id is set, from -Dbank with 11 as the default; the bank object's
			// other fields stay unset.
			bank.setAcquirerId(Long.getLong("bank", 11));
			payments.getSelectedBankEMITenureList(handler, System.getProperty("amount", "6000.00"), bank);
			await(1018, 1019);
			break;
		case "void":
			payments.initiateVoidTransaction(handler, rrn());
			await(1018, 1019, 1034);
			break;
		case "void-ref":
			payments.initiateVoidTransaction(handler, rrn(), System.getProperty("voidRef", "VOID-1"));
			await(1018, 1019, 1034);
			break;
		case "refund":
			payments.initiateRefundTransaction(handler, System.getProperty("amount", "100.00"), rrn());
			await(1018, 1019, 1034);
			break;
		case "sale-completion":
			payments.initiateSaleCompletionTransaction(handler, System.getProperty("amount", "1000.00"), rrn());
			await(1018, 1019, 1034);
			break;
		case "signature":
			// Reuses the last TransactionVO the handler captured. Only a freshly built object gets
			// an id, taken from transactionId().
			TransactionVO details = transaction != null ? transaction : new TransactionVO();
			if (transaction == null) {
				details.setTransactionId(transactionId());
			}
			// The signature goes out as the bytes of -Dsignature in the platform's default
			// charset.
			payments.initiateTransactionDetails(handler, details, System.getProperty("signature", "signature-strokes").getBytes());
			await(1018, 1019, 1034);
			break;
		case "status":
			payments.getTransactionStatus(handler, transactionId(), System.getProperty("ref"));
			await(1018, 1019);
			break;
		case "sms-email":
			payments.sendSMSEmail(handler, transactionId(), System.getProperty("mobile", "9811122233"),
					System.getProperty("email", "buyer@demo.example"), System.getProperty("mode", "CARD"));
			await(1018, 1019);
			break;
		case "print":
			// The printer is bonded before printing, so the SDK's socket to the printer address
			// reaches it.
			ReceiptPrinter printer = printer();
			boolean done = payments.printReceipt(System.getProperty("receipt", "Demo Store\nSALE 12.50\nAPPROVED\n").getBytes(),
					System.getProperty("printer", "00:1B:10:33:44:55"));
			System.out.println("  printReceipt=" + done);
			// The receipt text is read again for its length, so printed() waits for that many
			// bytes. It then shows what arrived, with newlines written as \n.
			System.out.println("  printer printed: " + printed(printer, System.getProperty("receipt", "Demo Store\nSALE 12.50\nAPPROVED\n").length()));
			break;
		case "printer-connect":
			ReceiptPrinter pride = printer();
			BluetoothSocket socket = payments.connectEvolutePridePrinter(System.getProperty("printer", "00:1B:10:33:44:55"),
					Boolean.parseBoolean(System.getProperty("secure", "true")));
			System.out.println("  socket connected=" + socket.isConnected());
			// These bytes go straight to the returned socket, bypassing printReceipt, through the
			// pipe BluetoothPeers set up to the bonded printer.
			byte[] text = System.getProperty("receipt", "PRIDE TEST PAGE\n").getBytes();
			socket.getOutputStream().write(text);
			System.out.println("  printer printed: " + printed(pride, text.length));
			break;
		case "usb-devices":
			UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
			// Each ;-separated -Dusb name becomes one USB device. Its name is set through the
			// private mName field before it is registered as attached.
			for (String name : System.getProperty("usb", "/dev/bus/usb/001/002").split(";")) {
				UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
				ReflectionHelpers.setField(device, "mName", name);
				shadowOf(usb).addOrUpdateUsbDevice(device, true);
			}
			System.out.println("  getUSBDeviceList=" + payments.getUSBDeviceList());
			break;
		default:
			// An unknown name throws, which ends the job loop in run(); run()'s finally still
			// stops the host.
			throw new IllegalArgumentException("unknown job " + job);
		}
	}

	/** -Ddevice: miura (1, the default), qpos (2) or newland (3). */
	private static int device() {
		String device = System.getProperty("device", "miura");
		// Any other value, a typo included, selects the Miura reader (1).
		return device.equals("qpos") ? 2 : device.equals("newland") ? 3 : 1;
	}

	/** -Dcomm: bt (1, the default) or usb (2, a QPOS reader on the USB device -Dusb). */
	private static int comm() {
		// Only the exact text usb selects 2.
		return "usb".equals(System.getProperty("comm")) ? 2 : 1;
	}

	/** The reader's Bluetooth address, or for USB the name the app picks from getUSBDeviceList(). */
	private String readerAddress() {
		// Bluetooth returns the shared address. For USB, the whole -Dusb property is used as one
		// device name without splitting on ;, and the QPOS reader is plugged in under it. The
		// first name the SDK lists is returned.
		if (comm() == 1) {
			return address;
		}
		String name = System.getProperty("usb", "/dev/bus/usb/001/002");
		UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(device, "mName", name);
		shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		QposReader.plugIn(name, qpos);
		return payments.getUSBDeviceList().get(0);
	}

	/** -Drrn, else the transaction the host approved last. */
	private String rrn() {
		// -Drrn wins. Otherwise the method uses the rrn of the host's last transaction, or twelve
		// zeros when the host holds none.
		return System.getProperty("rrn", host.payments.last() == null ? "000000000000" : host.payments.last().rrn);
	}

	private long transactionId() {
		// -DtransactionId wins. Otherwise it uses the host's last transaction id, or 0 when there
		// is none; a property that is not a number also falls back.
		return Long.getLong("transactionId", host.payments.last() == null ? 0 : host.payments.last().transactionId);
	}

	private ReceiptPrinter printer() {
		ReceiptPrinter printer = new ReceiptPrinter();
		// Bonding replaces any peer already registered at that address.
		BluetoothPeers.bond(System.getProperty("printer", "00:1B:10:33:44:55"), printer::attach);
		return printer;
	}

	private static String printed(ReceiptPrinter printer, int expected) throws InterruptedException {
		// Polls up to 100 times at 20 ms, about two seconds. It returns whatever has arrived, even
		// if that is fewer bytes than expected.
		for (int i = 0; i < 100 && printer.printed().length < expected; i++) {
			Thread.sleep(20);
		}
		return new String(printer.printed()).replace("\n", "\\n");
	}

	/** Value objects are printed as their JSON, without the fields left empty. */
	private static String describe(Object obj) {
		// null and String values pass through unchanged; everything else goes to Jackson.
		if (obj == null || obj instanceof String) {
			return (String) obj;
		}
		try {
			// NON_DEFAULT leaves out properties whose value matches a newly constructed object's,
			// so zero ids and null strings are not printed.
			return new ObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_DEFAULT).writeValueAsString(obj);
		} catch (java.io.IOException e) {
			// Falls back to toString when the object cannot be written as JSON.
			return String.valueOf(obj);
		}
	}

	/** Runs the main looper until one of the given codes arrives (the job's last message). */
	private void await(Integer... last) throws InterruptedException {
		// The codes replace the previous job's set and ended is cleared, so an end code seen
		// during an earlier job does not end this one.
		end = new HashSet<Integer>(Arrays.asList(last));
		ended = false;
		// 120000 ms is two minutes; after that the job fails, naming the codes it waited for.
		long deadline = System.currentTimeMillis() + 120000;
		while (!ended) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("no end message " + end);
			}
			// idle() delivers the handler's queued messages on this thread, and the sleep gives
			// the SDK's worker threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
