/*
 * Loads a DUKPT key into the reader's security module from a digital envelope given as text. The
 * result is reported as SUCCESS or FAIL under processor.reportId, and the reporter is flushed
 * after every report. Success posts a status message and continues initialization. A non-success
 * result code or any exception dismisses progress and posts an error, so initialization stops
 * there.
 */
package unnamed;

import android.os.Message;

import com.newland.mtype.module.common.pin.LoadDukptResultCode;
import com.newland.mtype.util.ISOUtils;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

final class DukptKeyLoader implements Runnable {

    /**
     * Envelope text, converted to BCD bytes just before loading.
     */
    private final String digitalEnvelope;

    private final PaymentProcessor processor;


    DukptKeyLoader(PaymentProcessor paymentProcessor, String data) {
        this.processor = paymentProcessor;
        this.digitalEnvelope = data;
    }

    @Override
    public final void run() {
        try {
            // The three byte arguments are fixed values passed straight to the security module on
            // every load.
            LoadDukptResultCode resultCode = processor.securityModule.loadDukptKey((byte) 1, (byte) 2, (byte) 3,
                    ISOUtils.str2bcd(digitalEnvelope, true));
            // Any result code other than SUCCESS takes the FAIL path below.
            if (resultCode == LoadDukptResultCode.SUCCESS) {
                processor.reporter.report(processor.reportId, "SUCCESS");
                processor.reporter.flush();
                processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.DISPLAY_STATUS, "Software update successfully done."));
                processor.continueInitialization();
                return;
            }
            PaymentProcessor.dismissProgress();
            processor.reporter.report(processor.reportId, "FAIL");
            processor.reporter.flush();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Software update failed. please contact support team."));
        } catch (Exception ex) {
            PaymentProcessor.dismissProgress();
            processor.reporter.report(processor.reportId, "FAIL");
            processor.reporter.flush();
            // The exception's message is shown as is, so its wording reaches the UI unchanged.
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, ex.getMessage()));
        }
    }
}
