package com.raltevan.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;
import android.provider.Settings;

import com.raltevan.sdk.MessageLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PaymentHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountValidatorTest {

	private PaymentHost host;
	private Context context;

	@Before
	public void setUp() throws Exception {
		host = new PaymentHost();
		host.registerMerchant("MK", "PK", "Shop", "shop@test.example", "9811111111", true);
		System.setProperty("sdk.hostUrl", host.url());
		context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void activationStoresTheSessionOrReportsTheHostError() throws Exception {
		AccountValidator validator = new AccountValidator(context);
		assertFalse(validator.isAccountActivated());

		MessageLog log = new MessageLog();
		validator.accountActivation(log, "MK", "PK");
		assertEquals(1018, log.await(1018, 1019).what);
		SharedPreferences prefs = context.getSharedPreferences("mpay", Context.MODE_PRIVATE);
		String loginId = prefs.getString("currentUserLoginId", null);
		assertEquals("9811111111", loginId);
		long userId = prefs.getLong(loginId, 0);
		assertNotNull(prefs.getString(userId + "token", null));
		assertEquals("M" + userId, prefs.getString("merchantId", null));
		assertTrue(validator.isAccountActivated());

		MessageLog refused = new MessageLog();
		validator.accountActivation(refused, "MK", "WRONG");
		Message m = refused.await(1018, 1019);
		assertEquals(1019, m.what);
		assertEquals("Invalid merchant or partner API key:/mpaysdk/V1.2/auth:AUTH001", m.obj);
	}
}
