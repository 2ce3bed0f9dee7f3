import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.raltevan.sdk.auth.AccountValidator;
import com.raltevan.sdk.payment.MiuraUpdates;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devices.BluetoothPeers;
import stubs.MiuraReader;
import stubs.PaymentHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: an app on Robolectric's Android that runs the SDK jobs named by -Djob (several may be
 * given, comma-separated, and run in order on one device) against the stand-ins in stubs/, and
 * prints each Handler message it gets until the job's last one.
 *
 * mvn -q test -Dtest=ExampleApp -Djob=activate,activated [-DmerchantKey=.. -DpartnerKey=..]
 *
 * A Miura reader stand-in is bonded at -Daddress (default 00:A0:C6:11:22:33) with -Dbattery,
 * -Dp2pe (its P2PE status), -Dcard=chip|swipe|none.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** The key pair the payment-host stand-in is configured with. */
	static final String MERCHANT_KEY = "DEMO-MERCHANT-KEY";
	static final String PARTNER_KEY = "DEMO-PARTNER-KEY";

	private Context context;
	private String address;
	private MiuraReader reader;
	private MiuraUpdatesVO updates;
	private Integer lastWhat;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("  message what=" + msg.what + (msg.arg1 != 0 ? " arg1=" + msg.arg1 : "")
					+ " obj=" + describe(msg.obj));
			lastWhat = msg.what;
			if (msg.obj instanceof MiuraUpdatesVO) {
				updates = (MiuraUpdatesVO) msg.obj;
			}
		}
	};

	@Test
	public void run() throws Exception {
		PaymentHost host = new PaymentHost();
		host.registerMerchant(MERCHANT_KEY, PARTNER_KEY, "Demo Store", "owner@demo.example", "9800000001", true);
		System.setProperty("sdk.hostUrl", host.url());
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		address = System.getProperty("address", "00:A0:C6:11:22:33");
		reader = new MiuraReader();
		reader.battery = Integer.getInteger("battery", reader.battery);
		reader.p2peStatus = Integer.getInteger("p2pe", reader.p2peStatus);
		String card = System.getProperty("card", "chip");
		reader.card.chip = card.equals("chip");
		if (card.equals("none")) {
			reader.card = null;
		}
		BluetoothPeers.bond(address, reader::attach);
		try {
			for (String job : System.getProperty("job", "activate").split(",")) {
				System.out.println("job " + job);
				runJob(job.trim());
			}
		} finally {
			host.stop();
		}
	}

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
			new MiuraUpdates(context, handler, address, updates).miuraGetFile();
			int seen = reader.log.size();
			await(1009, 1014, 1008);
			while (reader.connected) {
				Thread.sleep(50);
			}
			System.out.println("  reader took " + reader.log.subList(seen, reader.log.size()));
			break;
		default:
			throw new IllegalArgumentException("unknown job " + job);
		}
	}

	/** Value objects are printed as their JSON, without the fields left empty. */
	private static String describe(Object obj) {
		if (obj == null || obj instanceof String) {
			return (String) obj;
		}
		try {
			return new ObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_DEFAULT).writeValueAsString(obj);
		} catch (java.io.IOException e) {
			return String.valueOf(obj);
		}
	}

	/** Runs the main looper until one of the given codes arrives (the job's last message). */
	private void await(Integer... last) throws InterruptedException {
		Set<Integer> end = new HashSet<Integer>(Arrays.asList(last));
		lastWhat = null;
		long deadline = System.currentTimeMillis() + 120000;
		while (lastWhat == null || !end.contains(lastWhat)) {
			if (System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("no end message " + end);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
