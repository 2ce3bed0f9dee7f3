package com.raltevan.sdk.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;

import java.io.IOException;
import java.util.UUID;

/**
 * Holds one RFCOMM socket to a card reader chosen by MAC address; connect creates the socket and
 * disConnect closes it.
 */
public class BluetoothConnection {

	private BluetoothSocket socket;
	private BluetoothDevice device;
	private Context context;
	private BluetoothAdapter mBtAdapter;

	public static final String UUID_NO = "00001101-0000-1000-8000-00805f9b34fb";
	public static final String GET_UUIDS = "getUuids";
	private boolean secureConnection;

	/**
	 * Constructor creates the Bluetooth Connection Object to connect the card
	 * reader
	 * 
	 * @param context
	 *            the Application Context
	 * @param macAddress
	 *            the Card Reader unique MAC Address
	 * @param secureConnection
	 *            the Connection Type
	 * @throws DeviceException
	 *             Device Exception
	 */
	public BluetoothConnection(Context context, String macAddress,
			boolean secureConnection) throws DeviceException {
		this.context = context;
		this.secureConnection = secureConnection;
		// A null default adapter means the phone has no Bluetooth, so construction fails with a
		// DeviceException rather than failing later.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			try {
				// A malformed MAC address makes getRemoteDevice throw IllegalArgumentException,
				// which is reported as the invalid-address error.
				device = mBtAdapter.getRemoteDevice(macAddress);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				throw new DeviceException(
						ErrorCodeEnum.BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION
								.toString());
			}
		} else {
			throw new DeviceException(
					ErrorCodeEnum.BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION
							.toString());
		}
	}

	/**
	 * This method used to connect the Card Reader to the Android Via Bluetooth
	 * Connection
	 * 
	 * @throws DeviceException
	 */

	@SuppressLint("NewApi")
	public BluetoothSocket connect() throws DeviceException {
		if (device != null) {
			try {
				// A secure connection uses an authenticated, encrypted RFCOMM socket, otherwise an
				// insecure one; both target the UUID_NO service record.
				if (secureConnection) {
					socket = device
							.createRfcommSocketToServiceRecord(UUID
									.fromString(BluetoothConnection.UUID_NO));
				} else {
					socket = device
							.createInsecureRfcommSocketToServiceRecord(UUID
									.fromString(BluetoothConnection.UUID_NO));
				}
				if (isSocketAlive()) {
					// An active discovery scan slows down RFCOMM connects, so it is cancelled
					// before connecting.
					mBtAdapter.cancelDiscovery();
					// The socket is connected only if the reader is already bonded; bonding in
					// progress and no bond each raise their own error, so the reader must be
					// paired first.
					if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
						socket.connect();
					}
					if (BluetoothDevice.BOND_BONDING == device.getBondState()) {
						throw new DeviceException(
								ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION
										.toString());
					}
					if (BluetoothDevice.BOND_NONE == device.getBondState()) {
						throw new DeviceException(
								ErrorCodeEnum.CARD_READER_STATE_BOND_NONE_EXCEPTION
										.toString());
					}
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
				throw new DeviceException(
						ErrorCodeEnum.BLUETOOTH_ILLEGAL_STATE_EXCEPTION
								.toString());
			} catch (IOException e) {
				e.printStackTrace();
				try {
					// After an I/O failure the thread waits 5 seconds before throwing, giving the
					// reader time before a retry; an interrupt during the wait yields a separate
					// error code.
					Thread.sleep(5000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					throw new DeviceException(
							ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION_AFTER_APPLICATION_SLEEP_INTERRUPTED_EXCEPTION
									.toString());
				}
				throw new DeviceException(
						ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
			}
		}
		// The socket is returned even when connect was not called on it, so a caller cannot assume
		// the returned socket is connected.
		return socket;
	}

	/**
	 * 
	 * returns Bluetooth Device Object
	 * 
	 * @return device Returns Bluetooth Device Object
	 */
	public BluetoothDevice getDeviceName() {
		return device;
	}

	/**
	 * 
	 * returns whether a Bluetooth socket has been created
	 * 
	 * @return true (if a socket exists) false (if no socket exists)
	 */
	public boolean isSocketAlive() {
		// True once connect has created a socket; it says nothing about whether that socket is
		// connected or already closed.
		if (socket != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method used to disconnect the Card Reader to the Android Via
	 * Bluetooth Connection
	 * 
	 * @throws DeviceException
	 */
	public void disConnect() throws DeviceException {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new DeviceException(
						ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
			}
		}
	}

}
