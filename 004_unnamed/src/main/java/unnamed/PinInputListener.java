/*
 * Receives the reader's PIN entry result. On success it puts the encrypted PIN block and KSN onto
 * the shared request, sends the request to the host and reports approval or decline on the
 * processor's handler. Cancellation, timeout and any other failure each dismiss progress and post
 * their own error text. onEvent runs the whole flow; handlePinInput holds the same steps written
 * against processor directly. After the host call, handling matches HostResponseTask: R00's code
 * approves, saves and posts TXN_COMPLETED then SWIP_TRANSACTION_APPROVED; other codes post
 * TRANSACTION_FAILED; a null reply posts nothing; ServiceCallException posts TRANSACTION_PENDING.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.util.ISOUtils;
import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.TransactionVO;

final class PinInputListener implements DeviceEventListener<PinInputEvent> {

    /**
     * Processor whose request, hostResponse and handler this listener reads and writes.
     */
    private final PaymentProcessor processor;


    PinInputListener(PaymentProcessor paymentProcessor) {
        this.processor = paymentProcessor;
    }

    @Override
    public final Handler getUIHandler() {
        return null;
    }

    private void handlePinInput(PinInputEvent event) {
        // Cancellation is checked first, so a cancelled event always ends with the cancel message,
        // whatever its other flags say.
        if (event.isUserCanceled()) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Transaction cancelled by Merchant/Customer."));
        } else if (event.isSuccess()) {
            // A missing PIN block or KSN is stored as null rather than as hex text.
            processor.request.setPinData(event.getEncrypPin() == null ? null : ISOUtils.hexString(event.getEncrypPin()));
            processor.request.setPinKsn(event.getKsn() == null ? null : ISOUtils.hexString(event.getKsn()));
            try {
                // sendHostRequest leaves its reply in processor.hostResponse, which the checks
                // below read.
                PaymentProcessor.sendHostRequest(processor, processor.request);
                if (processor.hostResponse == null || !ResponseCodeEnum.R00.getCode().equals(processor.hostResponse.getResponseCode())) {
                    // A null reply returns without dismissing progress or posting a message.
                    if (processor.hostResponse == null) {
                        return;
                    }
                    // A response code of "51" looks up the constant R51; only ServiceCallException
                    // is caught around this call.
                    ResponseCodeEnum errorObj = ResponseCodeEnum.valueOf("R" + processor.hostResponse.getResponseCode());
                    TransactionVO transactionVO = new TransactionVO();
                    transactionVO.setHostResponse(processor.hostResponse);
                    transactionVO.setPaymentId(processor.hostResponse.getPaymentId());
                    transactionVO.setTransactionId(processor.hostResponse.getTransactionId());
                    processor.request.setPinVerifiedFlag(processor.pinVerified);
                    transactionVO.setHostRequest(processor.request);
                    transactionVO.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                    transactionVO.setApproved(false);
                    transactionVO.setPaymentType(processor.paymentType);
                    transactionVO.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                    transactionVO.setStatus(errorObj.toString());

                    // Codes 54 and 55 also show a message through the processor before
                    // TRANSACTION_FAILED is posted.
                    if (processor.hostResponse.getResponseCode().equalsIgnoreCase("54")) {
                        processor.showMessage("Expired Card");
                    } else if (processor.hostResponse.getResponseCode().equalsIgnoreCase("55")) {
                        processor.showMessage("Incorrect PIN");
                    }

                    PaymentProcessor.dismissProgress();
                    processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_FAILED, transactionVO));
                    return;
                }
                // TXN_COMPLETED is posted before the transaction is built and saved.
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TXN_COMPLETED, "Transaction Completed."));
                TransactionVO transaction = new TransactionVO();
                transaction.setHostResponse(processor.hostResponse);
                transaction.setPaymentId(processor.hostResponse.getPaymentId());
                transaction.setTransactionId(processor.hostResponse.getTransactionId());
                transaction.setEmiDetailsVO(processor.emiDetails);
                processor.request.setPinVerifiedFlag(processor.pinVerified);
                transaction.setHostRequest(processor.request);
                transaction.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                transaction.setApproved(true);
                transaction.setPaymentType(processor.paymentType);
                transaction.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                PaymentProcessor.dismissProgress();
                // The transaction is saved before SWIP_TRANSACTION_APPROVED carries it to the
                // handler.
                PaymentProcessor.saveTransaction(transaction);
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.SWIP_TRANSACTION_APPROVED, transaction));
            } catch (ServiceCallException ex) {
                PaymentProcessor.dismissProgress();
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_PENDING, ex.getMessage()));
            }
        } else if (event.getException().toString().contains("timeout")) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Transaction time out!"));
        } else {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
        }
    }

    @Override
    public final void onEvent(PinInputEvent event, Handler handler) {
        PinInputEvent pinEvent = event;
        PinInputListener listener = this;
        // Order matters here too: cancellation wins over success, and success wins over the
        // timeout check.
        if (pinEvent.isUserCanceled()) {
            PaymentProcessor.dismissProgress();
            listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Transaction cancelled by Merchant/Customer."));
        } else if (pinEvent.isSuccess()) {
            // The encrypted PIN and KSN are written onto the shared request before the host call,
            // so the request sent carries them.
            listener.processor.request.setPinData(pinEvent.getEncrypPin() == null ? null : ISOUtils.hexString(pinEvent.getEncrypPin()));
            listener.processor.request.setPinKsn(pinEvent.getKsn() == null ? null : ISOUtils.hexString(pinEvent.getKsn()));
            try {
                PaymentProcessor.sendHostRequest(listener.processor, listener.processor.request);
                // Approval needs a non-null reply whose code equals R00's code; anything else
                // takes the decline branch or returns.
                if (listener.processor.hostResponse == null || !ResponseCodeEnum.R00.getCode().equals(listener.processor.hostResponse.getResponseCode())) {
                    // A null reply stops here with no message and the progress indicator left as
                    // it was.
                    if (listener.processor.hostResponse == null) {
                        return;
                    }
                    // The enum lookup adds "R" to the host code, so code 55 becomes R55, whose
                    // text becomes the TRANSACTION_FAILED status.
                    ResponseCodeEnum errorObj = ResponseCodeEnum.valueOf("R" + listener.processor.hostResponse.getResponseCode());
                    TransactionVO transactionVO = new TransactionVO();
                    transactionVO.setHostResponse(listener.processor.hostResponse);
                    transactionVO.setPaymentId(listener.processor.hostResponse.getPaymentId());
                    transactionVO.setTransactionId(listener.processor.hostResponse.getTransactionId());
                    // pinVerified is copied onto the request before it is attached to the declined
                    // result.
                    listener.processor.request.setPinVerifiedFlag(listener.processor.pinVerified);
                    transactionVO.setHostRequest(listener.processor.request);
                    transactionVO.setMerchantRefInvoiceNo(listener.processor.merchantRefInvoiceNo);
                    transactionVO.setApproved(false);
                    transactionVO.setPaymentType(listener.processor.paymentType);
                    transactionVO.setMerchantRefInvoiceNo(listener.processor.merchantRefInvoiceNo);
                    transactionVO.setStatus(errorObj.toString());

                    // Codes 54 and 55 show "Expired Card" or "Incorrect PIN" on top of the failure
                    // message.
                    if (listener.processor.hostResponse.getResponseCode().equalsIgnoreCase("54")) {
                        listener.processor.showMessage("Expired Card");
                    } else if (listener.processor.hostResponse.getResponseCode().equalsIgnoreCase("55")) {
                        listener.processor.showMessage("Incorrect PIN");
                    }

                    PaymentProcessor.dismissProgress();
                    listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.TRANSACTION_FAILED, transactionVO));
                    return;
                }
                // On approval the handler gets TXN_COMPLETED first, then SWIP_TRANSACTION_APPROVED
                // with the saved transaction.
                listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.TXN_COMPLETED, "Transaction Completed."));
                TransactionVO transaction = new TransactionVO();
                transaction.setHostResponse(listener.processor.hostResponse);
                transaction.setPaymentId(listener.processor.hostResponse.getPaymentId());
                transaction.setTransactionId(listener.processor.hostResponse.getTransactionId());
                // Only the approved result carries the EMI details; the declined result has none.
                transaction.setEmiDetailsVO(listener.processor.emiDetails);
                listener.processor.request.setPinVerifiedFlag(listener.processor.pinVerified);
                transaction.setHostRequest(listener.processor.request);
                transaction.setMerchantRefInvoiceNo(listener.processor.merchantRefInvoiceNo);
                transaction.setApproved(true);
                transaction.setPaymentType(listener.processor.paymentType);
                transaction.setMerchantRefInvoiceNo(listener.processor.merchantRefInvoiceNo);
                // Progress is dismissed before saving, so the indicator is gone while the save
                // runs.
                PaymentProcessor.dismissProgress();
                PaymentProcessor.saveTransaction(transaction);
                listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.SWIP_TRANSACTION_APPROVED, transaction));
            } catch (ServiceCallException ex) {
                PaymentProcessor.dismissProgress();
                listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.TRANSACTION_PENDING, ex.getMessage()));
            }
        } else if (pinEvent.getException().toString().contains("timeout")) {
            PaymentProcessor.dismissProgress();
            listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Transaction time out!"));
        } else {
            PaymentProcessor.dismissProgress();
            listener.processor.handler.sendMessage(Message.obtain(listener.processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Oops! Something went wrong. Please try again."));
        }
    }
}
