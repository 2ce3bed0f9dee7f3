/*
 * Checks account activation against the test host. A fresh validator reports not activated, and
 * TestHost.activate fills the "mpay" preferences with login id, user id, token and merchant id. A
 * second activation with a wrong partner key must then be refused with the host's error text.
 */
package com.raltevan.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.raltevan.sdk.MessageLog;
import com.raltevan.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountValidatorTest {

	@Test
	public void activationStoresTheSessionOrReportsTheHostError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AccountValidator validator = new AccountValidator(context);
		assertFalse(validator.isAccountActivated());

		TestHost.activate(context);
		SharedPreferences prefs = context.getSharedPreferences("mpay", Context.MODE_PRIVATE);
		String loginId = prefs.getString("currentUserLoginId", null);
		assertEquals("9811111111", loginId);
		// The default 0 would lead the next line to look up "0token", so the assertNotNull below
		// also proves that a user id was stored under the login id.
		long userId = prefs.getLong(loginId, 0);
		assertNotNull(prefs.getString(userId + "token", null));
		assertEquals("M" + userId, prefs.getString("merchantId", null));
		assertTrue(validator.isAccountActivated());

		MessageLog refused = new MessageLog();
		// The refusal arrives as 1019, and its text joins the message, the request path and the
		// error code with colons.
		validator.accountActivation(refused, TestHost.MERCHANT_KEY, "WRONG");
		Message m = refused.await(1018, 1019);
		assertEquals(1019, m.what);
		assertEquals("Invalid merchant or partner API key:/mpaysdk/V1.2/auth:AUTH001", m.obj);
	}
}
