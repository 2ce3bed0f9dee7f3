import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.raltevan.sdk.auth.AccountValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: an app on Robolectric's Android that runs the SDK jobs named by -Djob (several may be
 * given, comma-separated, and run in order on one device) against the stand-ins in stubs/, and
 * prints each Handler message it gets until the job's last one.
 *
 * mvn -q test -Dtest=ExampleApp -Djob=activate,activated [-DmerchantKey=.. -DpartnerKey=..]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	/** The key pair the payment-host stand-in is configured with. */
	static final String MERCHANT_KEY = "DEMO-MERCHANT-KEY";
	static final String PARTNER_KEY = "DEMO-PARTNER-KEY";

	private Context context;
	private Integer lastWhat;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("  message what=" + msg.what + (msg.arg1 != 0 ? " arg1=" + msg.arg1 : "")
					+ " obj=" + msg.obj);
			lastWhat = msg.what;
		}
	};

	@Test
	public void run() throws Exception {
		PaymentHost host = new PaymentHost();
		host.registerMerchant(MERCHANT_KEY, PARTNER_KEY, "Demo Store", "owner@demo.example", "9800000001", true);
		System.setProperty("sdk.hostUrl", host.url());
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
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
		default:
			throw new IllegalArgumentException("unknown job " + job);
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
