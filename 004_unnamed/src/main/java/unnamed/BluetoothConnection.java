/*
 * Opens a Bluetooth RFCOMM connection to one remote device, found by MAC address, using the
 * standard serial port profile UUID. The constructor resolves the device through the default
 * adapter. connect then builds a secure or insecure socket depending on the flag, connects it only
 * when the device is already bonded, and keeps it in the socket field for hasSocket and
 * closeSocket. Failures surface as a DeviceException carrying an ErrorCodeEnum name.
 */
package unnamed;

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
 * The Class BluetoothConnection.
 */
public final class BluetoothConnection {
    
    /** The context. */
    private Context context;
    
    /** The device. */
    private BluetoothDevice device;
    
    /** The adapter. */
    private BluetoothAdapter adapter;
    
    /** The socket. */
    private BluetoothSocket socket;
    
    /** The serial port uuid. */
    public static final String SERIAL_PORT_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    
    /** The get uuids method. */
    public static final String GET_UUIDS_METHOD = "getUuids";
    
    /** The secure. */
    private boolean secure;
    
    /**
	 * Creates the bluetooth connection.
	 * Gets the default adapters.
	 *
	 * @param context the context
	 * @param macAddress the mac address
	 * @param isSecure whether a secure socket is used
	 * @throws DeviceException
	 */
    public BluetoothConnection(Context context, String macAddress, boolean isSecure) throws DeviceException {
    	this.context = context;
    	this.secure = isSecure;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the hardware has no Bluetooth, so construction fails
        // instead of leaving the device unset.
        if(adapter!=null){
        	 try{
        		 // getRemoteDevice rejects a malformed address with IllegalArgumentException,
        		 // which is mapped here to the invalid-MAC error code.
        		 this.device = adapter.getRemoteDevice(macAddress);
             } catch(IllegalArgumentException iae){
             	iae.printStackTrace();
             	throw new DeviceException(ErrorCodeEnum.BLUETOOTH_MAC_ADDRESS_INVALID_EXCEPTION.toString());
             }
        }else{
        	throw new DeviceException(ErrorCodeEnum.BLUETOOTH_DOES_NOT_SUPPORT_EXCEPTION.toString());
        }
    }

    /**
     * Connect.
     *
     * @return the bluetooth socket
     * @throws DeviceException
     */
    @SuppressLint("NewApi")
	public BluetoothSocket connect() throws DeviceException
    {
        if(device!=null){
        	try {
	        	// The secure socket needs an authenticated link key, while the insecure variant
	        	// works without one.
	        	if(secure){
					socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SERIAL_PORT_UUID));
				} else{
					socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(SERIAL_PORT_UUID));
				}
            	if (socket != null) {
             		// Discovery is cancelled first because a scan that is still running slows down
             		// or disrupts the connection attempt.
             		adapter.cancelDiscovery();
	            	// connect blocks until the link is up or throws IOException. A device that is
	            	// still bonding or is unpaired is never connected, and the checks below turn
	            	// those two states into separate errors.
	            	if(BluetoothDevice.BOND_BONDED == device.getBondState()){
						socket.connect();
	            	}
	            	
	            	if(BluetoothDevice.BOND_BONDING == device.getBondState()){
	            		throw new DeviceException(ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString());
	            	}
	            	if(BluetoothDevice.BOND_NONE == device.getBondState()){
	            		throw new DeviceException(ErrorCodeEnum.CARD_READER_STATE_BOND_NONE_EXCEPTION.toString());
	            	}
				} 
             } 
             catch(IllegalStateException exception)
             {
            		exception.printStackTrace();
            		throw new DeviceException(ErrorCodeEnum.BLUETOOTH_ILLEGAL_STATE_EXCEPTION.toString());
             } catch(IOException io)
             {
	            	io.printStackTrace();
	            	try {
						// After an I/O failure the caller waits five seconds before the error is
						// thrown. An interrupt during that wait raises its own error code instead.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION_AFTER_APPLICATION_SLEEP_INTERRUPTED_EXCEPTION.toString());
					}
	            	throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
             }
        }
		// After a successful bonded connect, this is the live socket, and the same reference stays
		// in the field for later closing.
		return socket;
    }
    
    /**
     * Gets the device.
     *
     * @return the device
     */
    private BluetoothDevice getDevice() {
		return device;
	}
    
    /**
     * Checks for socket.
     *
     * @return true, if successful
     */
    private boolean hasSocket(){
    	if(socket!=null)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Close socket.
     *
     * @throws DeviceException
     */
    private void closeSocket() throws DeviceException{
    	// If no socket was ever created, closing does nothing and throws nothing.
    	if(socket!=null){
    		try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new DeviceException(ErrorCodeEnum.BLUETOOTH_IO_EXCEPTION.toString());
			}
    	}
    }

	
}
