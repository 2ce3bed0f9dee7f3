/*
 * Sets the card reader's clock from the server time that prepareDeviceTime leaves in
 * processor.serverTimeMillis, then resumes processor initialization. A value of zero counts as no
 * server time and ends initialization with a technical-error message. Any exception ends it with
 * the exception's message, after the progress indicator is dismissed.
 */
package unnamed;

import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DeviceDateSetter implements Runnable {

    private final PaymentProcessor processor;

    DeviceDateSetter(PaymentProcessor paymentProcessor) {
        processor = paymentProcessor;
    }

    @Override
    public final void run() {
        try {
            PaymentProcessor.prepareDeviceTime(processor);
            if (processor.serverTimeMillis != 0) {
                Date serverDate = new Date(processor.serverTimeMillis);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formatting and parsing with the same second-level pattern drops the
                // milliseconds: 12:00:00.750 becomes 12:00:00.000, both in the default time zone.
                Date date = formatter.parse(formatter.format(serverDate));
                PaymentProcessor.terminal.getDevice().setDeviceDate(date);
                // Initialization continues only after the device date was set.
                processor.continueInitialization();
                return;
            }
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, "Technical error. Please try again."));
        } catch (ServiceCallException ex) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, ex.getMessage()));
        } catch (Exception ex) {
            PaymentProcessor.dismissProgress();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, ex.getMessage()));
        }
    }
}
