/*
 * Sends the chip card's ICC data, with the payment and transaction ids from the earlier host
 * reply, to the chip-response endpoint, then reports the outcome on the processor's handler. It
 * reads and writes state shared on PaymentProcessor: request, hostResponse, httpClient,
 * pinVerified, paymentType and merchantRefInvoiceNo. hostResponse must already hold the first host
 * reply before this runs. An approved request merges four card fields from the new reply into
 * hostResponse, saves the transaction and posts TXN_COMPLETED, then CHIP_TRANSACTION_APPROVED.
 * Every other outcome dismisses progress and posts a failure, pending or error message.
 */
package unnamed;

import android.os.Message;

import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.emv.tlv.ISOUtil;
import com.raltevan.sdk.vo.HostResponse;
import com.raltevan.sdk.vo.TransactionVO;

final class ChipResponseTask implements Runnable {
    private final PaymentProcessor processor;


    ChipResponseTask(PaymentProcessor paymentProcessor) {
        this.processor = paymentProcessor;
    }

    @Override
    public final void run() {
        try {
            PreferencesStore preference = new PreferencesStore(processor.context);
            TransactionVO transactionVO = new TransactionVO();
            // ICC data is optional; when iccDataHex is null the request keeps whatever ICC data it
            // already held.
            if (processor.iccDataHex != null) {
                processor.request.setIccData(ISOUtil.hex2byte(processor.iccDataHex));
            }
            transactionVO.setHostRequest(processor.request);
            transactionVO.setPaymentId(processor.hostResponse.getPaymentId());
            transactionVO.setTransactionId(processor.hostResponse.getTransactionId());
            transactionVO.setUserId(preference.getPreference(preference.userKey()));
            // The secure token's key is built from the user id: for user id u the token is read
            // under u + "token".
            transactionVO.setToken(preference.getSecurePreference(preference.getPreference(preference.userKey()) + "token"));
            transactionVO.setMerchantId(preference.getMerchantId());
            // The client is stored on the processor, so code run later reads the client from this
            // call.
            processor.httpClient = HttpClient.create(transactionVO,
                    "https://mpos.sandbox.payments.example:8080/mpaysdk/V1.2" + "/payment/chipResponse");
            byte[] response = processor.httpClient.getResponseBody();
            // Only status 200 with a body counts as a host reply; any other status with a body
            // falls through to the error parsed from that body.
            if (processor.httpClient != null && response != null && processor.httpClient.getStatusCode() == 200) {
                // Approval comes from the request's own flag, not from this reply; the reply only
                // supplies the card fields copied below.
                if (processor.request.isTransactionApproved()) {
                    HostResponse hostResponse = new HostResponse();
                    // Only AID, AID name, TSI and TVR are taken from the reply; payment id,
                    // transaction id and response code stay as they were in the first host
                    // response.
                    hostResponse = (HostResponse) JsonUtils.fromJson(response, hostResponse);
                    processor.hostResponse.setAID(hostResponse.getAID());
                    processor.hostResponse.setAIDName(hostResponse.getAIDName());
                    processor.hostResponse.setTSI(hostResponse.getTSI());
                    processor.hostResponse.setTVR(hostResponse.getTVR());
                    TransactionVO success = new TransactionVO();
                    success.setPaymentId(processor.hostResponse.getPaymentId());
                    success.setTransactionId(processor.hostResponse.getTransactionId());
                    processor.request.setPinVerifiedFlag(processor.pinVerified);
                    success.setHostRequest(processor.request);
                    success.setApproved(true);
                    success.setHostResponse(processor.hostResponse);
                    success.setPaymentType(processor.paymentType);
                    success.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                    PaymentProcessor.dismissProgress();
                    PaymentProcessor.saveTransaction(success);
                    processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TXN_COMPLETED, "Transaction Completed."));
                    processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.CHIP_TRANSACTION_APPROVED, success));
                    return;
                }
                // A response code of "05" looks up the constant R05; valueOf throws
                // IllegalArgumentException when no such constant exists, and the general catch
                // turns that into the technical-error message.
                ResponseCodeEnum error = ResponseCodeEnum.valueOf("R" + processor.hostResponse.getResponseCode());
                TransactionVO failure = new TransactionVO();
                failure.setPaymentId(processor.hostResponse.getPaymentId());
                failure.setTransactionId(processor.hostResponse.getTransactionId());
                processor.request.setPinVerifiedFlag(processor.pinVerified);
                failure.setHostRequest(processor.request);
                failure.setApproved(false);
                failure.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                failure.setHostResponse(processor.hostResponse);
                failure.setPaymentType(processor.paymentType);
                // A code equal to R00's code on a request that is not approved gets the decline
                // text instead of the enum's text.
                if (ResponseCodeEnum.R00.getCode().equals(processor.hostResponse.getResponseCode())) {
                    failure.setStatus("Transaction declined by Customer bank.");
                } else {
                    failure.setStatus(error.toString());
                }

                // Codes 54 and 55 also show a message through the processor, in addition to the
                // TRANSACTION_FAILED message below.
                if (processor.hostResponse.getResponseCode().equalsIgnoreCase("54")) {
                    processor.showMessage("Expired Card");
                } else if (processor.hostResponse.getResponseCode().equalsIgnoreCase("55")) {
                    processor.showMessage("Incorrect PIN");
                }

                PaymentProcessor.dismissProgress();
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_FAILED, failure));
                return;
            }
            if (processor.httpClient == null || response == null) {
                // a reply with no body
                PaymentProcessor.dismissProgress();
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Technical error. Please try again."));
                return;
            }
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, ErrorMessageParser.parseError(response)));
        } catch (ServiceCallException ex) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_PENDING, ex.getMessage()));
        } catch (Exception ex) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Technical error. Please try again."));
        }
    }
}
