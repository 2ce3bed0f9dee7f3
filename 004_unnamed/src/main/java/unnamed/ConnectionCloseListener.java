package unnamed;

import android.os.Handler;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

/**
 * This classes implements {@link DeviceEventListener} <D extends {@link ConnectionCloseEvent}>
 */
public final class ConnectionCloseListener implements DeviceEventListener<ConnectionCloseEvent>, PaymentTransactionConstants {
	Handler uiHandler;

	/**
	 * Constructor for ConnectionCloseListener
	 * @param uiHandler
	 */
	public ConnectionCloseListener(Handler uiHandler) {
		this.uiHandler=uiHandler;

	}

	@Override
	public Handler getUIHandler() {
		// Returns null, not the handler passed to the constructor.
		return null;
	}

	/**
	 * Queries the close event's result; the results are not used.
	 * @param closeEvent
	 */
	private static void reportClose(ConnectionCloseEvent closeEvent) {
		// Both results are discarded, so handling a close event has no further effect.
		closeEvent.isSuccess();
		closeEvent.isFailed();
	}

	@Override
	public void onEvent(ConnectionCloseEvent event, Handler handle) {
		reportClose(event);
	}
}
