/*
 * Sends the processor's request to the host through sendHostRequest, which leaves the reply in
 * processor.hostResponse, and turns that reply into a message on the processor's handler. A
 * response code equal to R00's code is an approval: the transaction, with its EMI details, is
 * saved and reported with TXN_COMPLETED, then SWIP_TRANSACTION_APPROVED. Any other code builds a
 * declined TransactionVO and posts TRANSACTION_FAILED. A null reply returns without posting
 * anything.
 */
package unnamed;

import android.os.Message;

import com.raltevan.sdk.enums.ResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.vo.TransactionVO;

final class HostResponseTask implements Runnable {
    private final PaymentProcessor processor;


    HostResponseTask(PaymentProcessor paymentProcessor) {
        this.processor = paymentProcessor;
    }

    @Override
    public final void run() {
        try {
            // The reply comes back through processor.hostResponse, not as a return value, so every
            // check below reads that field.
            PaymentProcessor.sendHostRequest(this.processor, this.processor.request);
            if (processor.hostResponse == null || !ResponseCodeEnum.R00.getCode().equals(processor.hostResponse.getResponseCode())) {
                // A null reply ends the task with no dismissProgress call and no message from this
                // class.
                if (processor.hostResponse == null) {
                    return;
                }
                // This lookup runs before the result is built, so a code with no matching constant
                // skips the rest and lands in the IllegalArgumentException catch.
                ResponseCodeEnum error = ResponseCodeEnum.valueOf("R" + processor.hostResponse.getResponseCode());
                TransactionVO transactionVO = new TransactionVO();
                transactionVO.setHostResponse(processor.hostResponse);
                transactionVO.setPaymentId(processor.hostResponse.getPaymentId());
                transactionVO.setTransactionId(processor.hostResponse.getTransactionId());
                // pinVerified is copied onto the request before it is attached, on both the
                // declined and the approved path.
                processor.request.setPinVerifiedFlag(processor.pinVerified);
                transactionVO.setHostRequest(processor.request);
                transactionVO.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
                transactionVO.setApproved(false);
                transactionVO.setPaymentType(processor.paymentType);
                transactionVO.setStatus(error.toString());


                // Codes 54 and 55 also show a message through the processor before the failure is
                // posted.
                if (processor.hostResponse.getResponseCode().equalsIgnoreCase("54")) {
                    processor.showMessage("Expired Card");
                } else if (processor.hostResponse.getResponseCode().equalsIgnoreCase("55")) {
                    processor.showMessage("Incorrect PIN");
                }


                PaymentProcessor.dismissProgress();
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_FAILED, transactionVO));
                return;
            }
            // TXN_COMPLETED goes out before the transaction is built, so the handler receives it
            // ahead of SWIP_TRANSACTION_APPROVED.
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TXN_COMPLETED, "Transaction Completed."));
            TransactionVO transaction = new TransactionVO();
            transaction.setHostResponse(processor.hostResponse);
            transaction.setPaymentId(processor.hostResponse.getPaymentId());
            transaction.setTransactionId(processor.hostResponse.getTransactionId());
            transaction.setEmiDetailsVO(processor.emiDetails);
            processor.request.setPinVerifiedFlag(processor.pinVerified);
            transaction.setHostRequest(processor.request);
            transaction.setApproved(true);
            transaction.setMerchantRefInvoiceNo(processor.merchantRefInvoiceNo);
            transaction.setPaymentType(processor.paymentType);
            PaymentProcessor.dismissProgress();
            // saveTransaction is called before the approval message is posted.
            PaymentProcessor.saveTransaction(transaction);
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.SWIP_TRANSACTION_APPROVED, transaction));
        } catch (ServiceCallException ex) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.TRANSACTION_PENDING, ex.getMessage()));
        } catch (IllegalArgumentException ex) {
            // a response code with no ResponseCodeEnum constant
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Technical error. Please try again."));
        }
    }
}
