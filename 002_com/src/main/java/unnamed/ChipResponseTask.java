/*
 * Sends the chip card's EMV data for an in-progress payment to the server's chipResponse endpoint,
 * then reports the outcome to the owning CardPaymentTask's handler. The request, the earlier host
 * response, the PIN flag and the HTTP call are all read from or stored on that shared task object.
 * Whether the sale counts as approved comes from the host request's own flag, not from the server
 * reply. Each branch, including both exception handlers, calls CardPaymentTask.disconnectDevice()
 * before posting its message.
 */
package unnamed;

import android.os.Message;

import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

/**
 * A Runnable meant to run off the UI thread, since it performs a blocking HTTP call and talks back
 * only through the task's handler.
 */
final class ChipResponseTask implements Runnable {
	/**
	 * The task whose fields this runnable reads and overwrites (hostRequest, hostResponse,
	 * httpCall).
	 */
	final CardPaymentTask cardPaymentTask;

	ChipResponseTask(CardPaymentTask cardPaymentTask) {
		this.cardPaymentTask = cardPaymentTask;
	}

	@Override
	public final void run() {
		try {

			// Credentials are read fresh on each run, so the user, token and merchant match what
			// is stored at send time.
			CredentialStore mCredentialStore = new CredentialStore(this.cardPaymentTask.context);
			TransactionVO transactionVO = new TransactionVO();
			// The EMV data is a hex string turned into bytes; when it is null, hostRequest keeps
			// whatever ICC data it already holds.
			if (this.cardPaymentTask.emvData != null)
				this.cardPaymentTask.hostRequest.setIccData(ISOUtil.hex2byte(this.cardPaymentTask.emvData));

			transactionVO.setHostRequest(this.cardPaymentTask.hostRequest);
			transactionVO.setPaymentId(this.cardPaymentTask.hostResponse.getPaymentId());
			transactionVO.setTransactionId(this.cardPaymentTask.hostResponse.getTransactionId());
			transactionVO.setUserId(mCredentialStore.readPref(mCredentialStore.getUserKeyName()));
			// The token's secure-preference key is the user id with "token" appended, so user "u1"
			// reads key "u1token".
			transactionVO.setToken(mCredentialStore.readSecurePref(
						mCredentialStore.readPref(mCredentialStore.getUserKeyName()) + "token"));
			transactionVO.setMerchantId(mCredentialStore.getMerchantId());

			String url = AppUtils.getBaseUrl() + "/payment/chipResponse";

			// The call is kept on the task rather than in a local, so the task holds a reference
			// to the request in flight.
			this.cardPaymentTask.httpCall = HttpClient.postJson(transactionVO, url);
			byte[] responseBytes = this.cardPaymentTask.httpCall.execute();

			// Only an HTTP 200 with a body reaches the approve/decline branch. Any other status
			// with a body reports the parsed server error as message -1, and a reply with no body
			// the generic error.
			if ((this.cardPaymentTask.httpCall != null) && (responseBytes != null)
						&& (this.cardPaymentTask.httpCall.getStatusCode() == 200)) {

				// The chip reply body is parsed only in this branch and only adds card fields;
				// approval itself is already decided on the host request.
				if (this.cardPaymentTask.hostRequest.isTransactionApproved()) {

					HostResponse chipResponse = new HostResponse();
					// fromJson is given an empty instance as the target type and its result is
					// cast back.
					chipResponse = (HostResponse) JsonMapper.fromJson(responseBytes, chipResponse);
					this.cardPaymentTask.hostResponse.setAID(chipResponse.getAID());
					this.cardPaymentTask.hostResponse.setAIDName(chipResponse.getAIDName());
					this.cardPaymentTask.hostResponse.setTSI(chipResponse.getTSI());
					this.cardPaymentTask.hostResponse.setTVR(chipResponse.getTVR());
					TransactionVO approvedTransactionVO = new TransactionVO();
					approvedTransactionVO.setPaymentId(this.cardPaymentTask.hostResponse.getPaymentId());
					approvedTransactionVO.setTransactionId(this.cardPaymentTask.hostResponse.getTransactionId());
					// The PIN-verified flag is copied onto the request before it is attached, so
					// the listener sees it.
					this.cardPaymentTask.hostRequest.setPinVerifiedFlag(this.cardPaymentTask.pinVerified);
					approvedTransactionVO.setHostRequest(this.cardPaymentTask.hostRequest);
					approvedTransactionVO.setApproved(true);
					approvedTransactionVO.setHostResponse(this.cardPaymentTask.hostResponse);
					approvedTransactionVO.setPaymentType(this.cardPaymentTask.paymentType);
					approvedTransactionVO.setMerchantRefInvoiceNo(this.cardPaymentTask.merchantRefNo);
					CardPaymentTask.disconnectDevice();
					// Only the approved object has sensitive data cleared before it is sent.
					CardPaymentTask.clearSensitiveData(approvedTransactionVO);
					// TXN_COMPLETED is queued first, so the handler gets it before the approval
					// message that carries the transaction.
					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								PaymentTransactionConstants.TXN_COMPLETED));
					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								PaymentTransactionConstants.CHIP_TRANSACTION_APPROVED, approvedTransactionVO));
				} else {

					ResponseCodeEnum responseCode;

					// The host code is prefixed with "R" to name an enum constant, so "05" maps to
					// R05. An unknown code makes valueOf throw, which lands in the generic catch
					// below.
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
					// A code equal to R00's code that still reached this branch gets a fixed
					// bank-decline text instead of the enum's text.
					if (ResponseCodeEnum.R00.getCode().equals(this.cardPaymentTask.hostResponse.getResponseCode()))
						declinedTransactionVO.setStatus("Transaction declined by Customer bank.");
					else
						declinedTransactionVO.setStatus(responseCode.toString());
					// Only codes 54 and 55 show a reader message; other codes leave the display as
					// it is.
					if (this.cardPaymentTask.hostResponse.getResponseCode().equalsIgnoreCase("54"))
						this.cardPaymentTask.showLcdMessage("Expired Card");
					else if (this.cardPaymentTask.hostResponse.getResponseCode().equalsIgnoreCase("55"))
						this.cardPaymentTask.showLcdMessage("Incorrect PIN");

					CardPaymentTask.disconnectDevice();

					this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
								PaymentTransactionConstants.TRANSACTION_FAILED, declinedTransactionVO));
				}
			} else if ((this.cardPaymentTask.httpCall != null) && (responseBytes != null)) {
				CardPaymentTask.disconnectDevice();
				this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, PaymentTransactionConstants.ERROR_MESSAGE,
							AppUtils.getErrorMessage(responseBytes)));
			} else {
				// a reply with no body
				CardPaymentTask.disconnectDevice();
				this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, PaymentTransactionConstants.ERROR_MESSAGE,
							"Technical error. Please try again."));
			}
		} catch (ServiceCallException serviceCallException) {
			CardPaymentTask.disconnectDevice();
			this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler,
						PaymentTransactionConstants.TRANSACTION_PENDING, serviceCallException.getMessage()));

		} catch (Exception exception) {
			CardPaymentTask.disconnectDevice();
			this.cardPaymentTask.handler.sendMessage(Message.obtain(this.cardPaymentTask.handler, PaymentTransactionConstants.ERROR_MESSAGE,
						"Technical error. Please try again."));
		}
	}
}
