/*
 * Replaces Robolectric's BluetoothDevice behaviour so devices registered with bond() report as
 * bonded and give each new RFCOMM socket a live peer. What the app writes goes through a flushing
 * pipe into the peer's input. The peer writes back through the socket's input stream feeder, so
 * the app reads it as if from a link. An address with no peer gets a bare socket and Robolectric's
 * own bond state.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's Bluetooth device, wired to the stand-ins: a device bonded here at an address
 * hands each RFCOMM socket the app opens to it over to its peer (a card reader or printer
 * stand-in), which then reads what the app writes and writes what the app reads.
 */
@Implements(BluetoothDevice.class)
public class BluetoothPeers extends ShadowBluetoothDevice {

	/** The far end of a socket. */
	public interface Peer {
		void attach(InputStream fromApp, OutputStream toApp);
	}

	/**
	 * Static and shared by every device shadow in the JVM. Nothing removes entries, so an address
	 * keeps its peer until bond() replaces it.
	 */
	private static final Map<String, Peer> PEERS = new ConcurrentHashMap<String, Peer>();

	/**
	 * Robolectric injects the device this shadow wraps; its address selects the peer.
	 */
	@RealObject
	private BluetoothDevice device;

	/** Pairs the device at this address with the app and puts the peer behind it. */
	public static void bond(String address, Peer peer) {
		PEERS.put(address, peer);
	}

	@Implementation
	@Override
	protected int getBondState() {
		return PEERS.containsKey(device.getAddress()) ? BluetoothDevice.BOND_BONDED : super.getBondState();
	}

	@Implementation
	@Override
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// A new socket each time: Robolectric's own device hands out one socket for good.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		// attach is called once per socket, so an app that opens several sockets to one address
		// gives its peer several attach calls.
		Peer peer = PEERS.get(device.getAddress());
		if (peer != null) {
			// What the app writes reaches the peer at once, as over a radio link: each write is
			// flushed, so the peer is not left waiting on a pipe that has not been told of it.
			PipedInputStream fromApp = new PipedInputStream(64 * 1024);
			shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					super.write(b, off, len);
					flush();
				}

				@Override
				public void write(int b) throws IOException {
					super.write(b);
					flush();
				}
			});
			peer.attach(fromApp, shadowOf(socket).getInputStreamFeeder());
		}
		return socket;
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		// Insecure sockets take the same path, so the peer is reached whichever kind of socket the
		// app opens.
		return createRfcommSocketToServiceRecord(uuid);
	}
}
