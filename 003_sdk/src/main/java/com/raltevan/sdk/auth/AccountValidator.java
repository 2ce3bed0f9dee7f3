package com.raltevan.sdk.auth;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * Activation state is read from local storage only, and activation itself runs on a background
 * thread that reports back through a Handler.
 */
public class AccountValidator {
	private Context context;

	public AccountValidator(Context context) {
		this.context = context;
	}

	/**
	 * This method is responsible for to check whether account is activated or
	 * not .
	 * 
	 * @return boolean account activation yes (true, success) else (false)
	 */
	public boolean isAccountActivated() {
		// Only the existence of this preferences file under the app's data directory is checked,
		// never its contents, so an empty mpay.xml still counts as activated.
		String path = context.getApplicationInfo().dataDir + "/shared_prefs/mpay.xml";
		File file = new File(path);
		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method is responsible for to activate account associated merchant
	 * and partner API key
	 * 
	 * @param handler
	 *            the handler
	 * @param merchantAPIKey
	 *            the merchant API key
	 * @param partnerAPIKey
	 *            the partner API key
	 */
	public void accountActivation(Handler handler, String merchantAPIKey,
			String partnerAPIKey) throws RuntimeException {

		AuthenicationRequestThread auth = new AuthenicationRequestThread(
				context, handler, merchantAPIKey, partnerAPIKey);
		// The request runs off the caller's thread, so this method returns before activation
		// completes; the outcome arrives only as a handler message.
		Thread thread = new Thread(auth);
		thread.start();
	}

}
