/*
 * Sends the current user's id, token and merchant id, read from the CredentialStore, to the Miura
 * version endpoint. On HTTP 200 with a body, it parses the reply into a MiuraUpdatesVO and posts
 * it to the handler as SUCCESS. A null body or a non-200 status becomes a ServiceCallException,
 * which is then posted as FAIL with its message.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import unnamed.AppUtils;
import unnamed.CredentialStore;
import unnamed.HttpClient;
import unnamed.HttpResponse;
import unnamed.JsonMapper;

/**
 * 
 * Class to check for Miura upgrades
 * 
 */
public final class MiuraUpgradeRequestThread implements PaymentTransactionConstants,
		Runnable {
	private Handler handler;
	public static final String miuraUpgradePath = "/MiuraUpgrade/miuraVersion";

	private Context context;

	public MiuraUpgradeRequestThread(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * @see <p>
	 *      we need to send user id with this request
	 *      </p>
	 */
	@Override
	public final void run() {
		HttpResponse baseService;
		try {
			// The store is opened anew on each run rather than held in a field.
			CredentialStore prefs = new CredentialStore(context);
			BaseVO baseVO = new BaseVO();
			baseVO.setUserId(prefs.getUserId(prefs.getCurrentUserKey()));
			baseVO.setToken(prefs.getSecureString(prefs
					.getUserId(prefs.getCurrentUserKey()) + "token"));
			baseVO.setMerchantId(prefs.getMerchantId());
			baseService = HttpClient.postRequest(baseVO,
					"https://secure.sdk-host.example/mpaysdk/V1.2"
							+ miuraUpgradePath);
			byte[] response = baseService.getBody();
			if (baseService.getStatusCode() == 200) {
				if (response != null) {
					MiuraUpdatesVO data = new MiuraUpdatesVO();
					data = (MiuraUpdatesVO) JsonMapper.fromJson(response, data);
					handler.sendMessage(Message.obtain(handler,
							SUCCESS, data));
				} else {
					// A 200 reply without a body is turned into a failure through the catch below.
					throw new ServiceCallException("No Data received");
				}
			} else {
				// The body's error text becomes the exception message and so the FAIL text.
				throw new ServiceCallException(
						AppUtils.getErrorMessage(response));

			}
		} catch (ServiceCallException exception) {
			// Only ServiceCallException is caught here; other exceptions leave run without a
			// message.
			exception.printStackTrace();
			handler.sendMessage(Message.obtain(handler, FAIL,
					exception.getMessage()));
		}
	}

}
