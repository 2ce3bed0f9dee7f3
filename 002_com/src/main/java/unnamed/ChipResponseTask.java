package unnamed;

import android.os.Message;

import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

final class ChipResponseTask implements Runnable {
	final CardPaymentTask cardPaymentTask;

	ChipResponseTask(CardPaymentTask paramCardPaymentTask) {
		this.cardPaymentTask = paramCardPaymentTask;
	}

	@Override
	public final void run() {
		try {

			CredentialStore mCredentialStore = new CredentialStore(this.cardPaymentTask.context);
			TransactionVO transactionVO = new TransactionVO();
			// The ICC data must be set before hostRequest is attached below, so the posted request
			// carries it.
			if (this.cardPaymentTask.emvData != null)
				this.cardPaymentTask.hostRequest.setIccData(ISOUtil.hex2byte(this.cardPaymentTask.emvData));

			transactionVO.setHostRequest(this.cardPaymentTask.hostRequest);
			transactionVO.setPaymentId(this.cardPaymentTask.hostResponse.getPaymentId());
			transactionVO.setTransactionId(this.cardPaymentTask.hostResponse.getTransactionId());
			transactionVO.setUserId(mCredentialStore.readPref(mCredentialStore.getUserKeyName()));
			// The token's preference key is the stored user id followed by "token".
			transactionVO.setToken(mCredentialStore.readSecurePref(
						mCredentialStore.readPref(mCredentialStore.getUserKeyName()) + "token"));
			transactionVO.setMerchantId(mCredentialStore.getMerchantId());

			String url = AppUtils.getBaseUrl() + "/payment/chipResponse";

			this.cardPaymentTask.httpCall = HttpClient.postJson(transactionVO, url);
			byte[] reponseBytes = this.cardPaymentTask.httpCall.execute();

			// Only an HTTP 200 with a body reaches the approve/decline branch. Any other status
			// with a body reports the parsed server error as message -1, and a reply with no body
			// the generic error.
			if ((this.cardPaymentTask.httpCall != null) && (reponseBytes != null)
						&& (this.cardPaymentTask.httpCall.getStatusCode() == 200)) {

				// Approval follows the request's own flag. From the response body, only the AID,
				// AID name, TSI and TVR are merged into the existing hostResponse.
				if (this.cardPaymentTask.hostRequest.isTransactionApproved()) {

					HostResponse hostResponse1 = new HostResponse();
					hostResponse1 = (HostResponse) JsonMapper.fromJson(reponseBytes, hostResponse1);
					this.cardPaymentTask.hostResponse.setAID(hostResponse1.getAID());
					this.cardPaymentTask.hostResponse.setAIDName(hostResponse1.getAIDName());
					this.cardPaymentTask.hostResponse.setTSI(hostResponse1.getTSI());
					this.cardPaymentTask.hostResponse.setTVR(hostResponse1.getTVR());
					TransactionVO transactionVO1;
					(transactionVO1 = new TransactionVO()).setPaymentId(this.cardPaymentTask.hostResponse.getPaymentId());
					transactionVO1.setTransactionId(this.cardPaymentTask.hostResponse.getTransactionId());
					this.cardPaymentTask.hostRequest.setPinVerifiedFlag(this.cardPaymentTask.pinVerified);
					transactionVO1.setHostRequest(this.cardPaymentTask.hostRequest);
					transactionVO1.setApproved(true);
					transactionVO1.setHostResponse(this.cardPaymentTask.hostResponse);
					transactionVO1.setPaymentType(this.cardPaymentTask.paymentType);
					transactionVO1.setMerchantRefInvoiceNo(this.cardPaymentTask.merchantRefNo);
					// The device is disconnected and sensitive data is cleared before anything is
					// handed to the handler. Message 1023 is queued ahead of 1001.
					CardPaymentTask.disconnectDevice();
					CardPaymentTask.clearSensitiveData(transactionVO1);
					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								1023));
					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								1001, transactionVO1));
				} else {

					ResponseCodeEnum responseCode;

					// Codes with no matching R-prefixed constant throw IllegalArgumentException.
					// The generic catch turns that into the "Technical error" message.
					responseCode = ResponseCodeEnum.valueOf("R" + this.cardPaymentTask.hostResponse.getResponseCode());
					TransactionVO declinedTransactionVO = new TransactionVO();
					declinedTransactionVO.setPaymentId(this.cardPaymentTask.hostResponse.getPaymentId());
					declinedTransactionVO.setTransactionId(this.cardPaymentTask.hostResponse.getTransactionId());
					this.cardPaymentTask.hostRequest.setPinVerifiedFlag(this.cardPaymentTask.pinVerified);
					declinedTransactionVO.setHostRequest(this.cardPaymentTask.hostRequest);
					declinedTransactionVO.setApproved(false);
					declinedTransactionVO.setMerchantRefInvoiceNo(this.cardPaymentTask.merchantRefNo);
					declinedTransactionVO.setHostResponse(this.cardPaymentTask.hostResponse);
					declinedTransactionVO.setPaymentType(this.cardPaymentTask.paymentType);
					// A code of "00" on a request that was not approved is reported as a bank
					// decline rather than by its enum name.
					if (ResponseCodeEnum.R00.getCode().equals(this.cardPaymentTask.hostResponse.getResponseCode()))
						declinedTransactionVO.setStatus("Transaction declined by Customer bank.");
					else
						declinedTransactionVO.setStatus(responseCode.toString());
					if (this.cardPaymentTask.hostResponse.getResponseCode().equalsIgnoreCase("54"))
						this.cardPaymentTask.showLcdMessage("Expired Card");
					else if (this.cardPaymentTask.hostResponse.getResponseCode().equalsIgnoreCase("55"))
						this.cardPaymentTask.showLcdMessage("Incorrect PIN");

					CardPaymentTask.disconnectDevice();

					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								1032, declinedTransactionVO));
				}
			} else if ((this.cardPaymentTask.httpCall != null) && (reponseBytes != null)) {
				CardPaymentTask.disconnectDevice();
				this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, -1,
							AppUtils.getErrorMessage(reponseBytes)));
			} else {
				// a reply with no body
				CardPaymentTask.disconnectDevice();
				this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, -1,
							"Technical error. Please try again."));
			}
		} catch (ServiceCallException localServiceCallException) {
			CardPaymentTask.disconnectDevice();
			// Service failures are reported as 1034 with the exception text. All other failures go
			// out as -1 with a fixed message.
			this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
						1034, localServiceCallException.getMessage()));

		} catch (Exception localException) {
			CardPaymentTask.disconnectDevice();
			this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, -1,
						"Technical error. Please try again."));
		}
	}
}
