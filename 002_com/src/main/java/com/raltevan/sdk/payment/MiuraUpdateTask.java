/*
 * Runs a card reader update on a background thread and reports each stage to a Handler as Message
 * codes from PaymentTransactionConstants. run opens the Bluetooth socket, builds the shared
 * ResponseManager, then powers on, checks the battery, resets and reads the terminal versions.
 * updateType picks the branch: 1 and 2 compare versions and go through fetchOsUpdate, and 3 goes
 * through fetchConfigUpdate. Files from the gateway are written with putFile, followed by a reboot
 * command. Exceptions from any stage become one Handler message, and the finally block closes the
 * socket on every path.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFiles;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import unnamed.BluetoothConnection;
import unnamed.JsonMapper;
import unnamed.CredentialStore;
import unnamed.AppUtils;
import unnamed.HttpResponse;
import unnamed.HttpClient;

/**
 * Runnable to perform Miura card reader updates in a long running thread.
 *         The updates include OS updates, MPI updates and configuration updates
 * 
 */
public final class MiuraUpdateTask implements PaymentTransactionConstants, Runnable {

	/**
	 * {@link BluetoothSocket} to enable serial communication to card reader
	 */
	private BluetoothSocket socket;
	/**
	 * Application context, used only to build the BluetoothConnection in run and the
	 * CredentialStore in the constructor.
	 */
	private Context context;
	private Handler handler;
	private String bluetoothAddress;
	/**
	 * Chooses the branch in run and the install method in fetchOsUpdate: 1 installs OS files, 2
	 * installs MPI files, and 3 runs the configuration exchange. Any other value stops after the
	 * reset.
	 */
	private int updateType;
	/**
	 * Created in run once the socket is open. Every fetch and install method uses it, so they may
	 * only be called after run has set it. Each command stores its reply, and getMessage returns
	 * that reply for the isErrorMessage checks.
	 */
	private ResponseManager responseManager;
	/**
	 * Path suffix appended to the gateway base address for both the OS/MPI and configuration
	 * requests.
	 */
	private String url;
	/**
	 * Holds the target versions that run compares with the reader. The downloaded file bytes come
	 * back in a separate MiuraUpdatesVO.
	 */
	private MiuraUpdatesVO updates;
	/**
	 * Supplies the user id and token added to every gateway request body.
	 */
	private CredentialStore session;
	
	/**
	 * Only stores the arguments and builds a CredentialStore. No connection is made until run
	 * executes on the worker thread.
	 */
	public MiuraUpdateTask(Context context,Handler handler,String pairedMPOS, int updateType,String path,MiuraUpdatesVO miuraUpdatesVO){
		this.context = context;
		this.handler = handler;
		bluetoothAddress = pairedMPOS;
		this.updateType = updateType;
		url = path;
		updates = miuraUpdatesVO;
		session = new CredentialStore(context);
	}

	/**
	 * The reader commands run in a fixed order: power on, battery check, reset, then a version
	 * read. Only the power-on and battery results are checked. An error reply to either throws a
	 * MiuraException, which skips every update step.
	 */
	@Override
	public void run() {
		try {
			
			BluetoothConnection bt = new BluetoothConnection(context,bluetoothAddress,true);
			socket = bt.connect();
			// If connect returns null, run does nothing more and sends no message. The finally
			// block then has nothing to close.
			if(socket != null){
				handler.sendMessage(Message.obtain(handler, SOCKET_CONNECTED));
				// The socket's streams are shared by every later command, so the socket must stay
				// open until the finally block.
				responseManager = new ResponseManager(socket.getInputStream(),socket.getOutputStream());
			
				
				// Power on
				responseManager.C_readPowerON();
				if (isErrorMessage(responseManager.getMessage())) {
					throw new MiuraException("MiuraUpdatesThread", "run", ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(), null, responseManager.getLogs());
				}
				
				
				// Battery status check
				responseManager.C_batteryStatus();
				if (isErrorMessage(responseManager.getMessage())) {
					throw new MiuraException("MiuraUpdatesThread", "run", ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(), null, responseManager.getLogs());
				}
				
				// Device reset
				responseManager.C_resetDevice();
				// The OS version is read after the reset. For updateType 1, a string without a '-'
				// followed by an integer makes isNewerVersion throw a DeviceException.
				String deviceOsVersion = responseManager.getTerminalInfo().getOsVersion();
				
				if(updateType == 1){
					// OS update
					if(isNewerVersion(updates.getMiuraOSVersion(),deviceOsVersion)){
						// The download is requested only when the gateway's version number is
						// strictly greater than the reader's. An equal or lower number sends
						// NO_UPDATES instead.
						fetchOsUpdate();
					}else{
						handler.sendMessage(Message.obtain(handler, NO_UPDATES));
					}
					
				}
				
				if(updateType == 2){
					// MPI update
					if(isNewerVersion(updates.getMiuraMPIVersion(), responseManager.getTerminalInfo().getMpiVersion())){
						// MPI updates use the same download method as OS updates. fetchOsUpdate
						// checks updateType again to call installMpi instead of installOs.
						fetchOsUpdate();
					}else{
						handler.sendMessage(Message.obtain(handler, NO_UPDATES));
					}
					
				}
				
				// Configuration update
				if(updateType == 3){
					// The configuration branch has no version check. It asks the reader for its
					// configuration and lets the gateway decide whether an update exists.
					fetchConfigUpdate();
				}
				
			}
			
		} catch (DeviceException deviceException) {
			deviceException.printStackTrace();
			// DeviceException can come from the connection or from isNewerVersion failing to parse
			// a version. Both cases are reported as SOCKET_NOT_CONNECTED with the exception text.
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,deviceException.getMessage()));
		} catch (IOException e) {
			e.printStackTrace();
			handler.sendMessage(Message.obtain(handler, PED_STATUS,"Bluetooth Connection Failed"));
		}catch(ServiceCallException ex){
			ex.printStackTrace();
			// A ServiceCallException from a non-200 gateway reply, or from an empty configuration
			// response, is reported as FILE_READING_ERROR with no text.
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}catch (MiuraException miuraException) {
			miuraException.printStackTrace();
			handler.sendMessage(Message.obtain(handler, PED_STATUS,miuraException.getMessage()));
		} finally {
			try {
				// The socket is closed after every outcome, including early returns and caught
				// exceptions. Failures while closing are only printed.
				if (socket != null) {
					socket.close();
				}
			} catch (IllegalStateException exception) {
				exception.printStackTrace();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}

		}
		
	
	}
	
	
	
	/**
	 * network call to fetch the OS and MPI updates
	 * @throws ServiceCallException 
	 */
	private void fetchOsUpdate() throws ServiceCallException{
		// The request body carries only the user id and token. The gateway picks the files from
		// the url path.
		BaseVO baseVO = new BaseVO();
		// The token is stored under the user id with "token" appended, so both lookups depend on
		// the same getUserKey value.
		baseVO.setToken(session.getToken(session.getUserId(session.getUserKey())+"token"));
		baseVO.setUserId(session.getUserId(session.getUserKey()));
		handler.sendMessage(Message.obtain(handler, DOWNLOAD_STARTED));
		HttpResponse networkResponse = HttpClient.postJson(baseVO,"https://gateway.example/mpaysdk/V1.2"+url);
		byte[] serviceResponse = networkResponse.execute();
		// A non-200 status throws a ServiceCallException with the parsed error text. A 200 status
		// with a null body returns without sending any further message.
		if(networkResponse.getStatusCode() == 200){
			if(serviceResponse != null){
				MiuraUpdatesVO fileResponseVO = new MiuraUpdatesVO();
				fileResponseVO = (MiuraUpdatesVO)JsonMapper.fromJson(serviceResponse, fileResponseVO);
				// DOWNLOAD_COMPLETED is sent before the parse result is checked. A null result
				// therefore produces DOWNLOAD_COMPLETED followed by FILE_READING_ERROR.
				handler.sendMessage(Message.obtain(handler, DOWNLOAD_COMPLETED));
				if(fileResponseVO == null){
					handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
					return;
				}
				if(updateType == 1){
					installOs(fileResponseVO);
				}
				if(updateType == 2){
					installMpi(fileResponseVO);
				}
				
			}
		}else{
			throw new ServiceCallException(AppUtils.getErrorMessage(serviceResponse));
		}
	}
	
	/**
	 * Installing OS File to card reader
	 *  OS includes card reader firmware 
	 * @param fileResponseVO
	 */
	private void installOs(MiuraUpdatesVO fileResponseVO){
		// The two files are written in order, and each write runs only if the previous reply was
		// not an error. The reboot is sent only after both writes succeed. Any error reply ends
		// with a single FILE_READING_ERROR. The file arrays must be non-null because their lengths
		// are read directly.
		handler.sendMessage(Message.obtain(handler, INSTALL));
		responseManager.putFile(fileResponseVO.getMiuraOS(), fileResponseVO.getMiuraOS().length,"",fileResponseVO.getMiuraOSName(),fileResponseVO.getMiuraOSFileExt());
		if(!isErrorMessage(responseManager.getMessage())){
			responseManager.putFile(fileResponseVO.getMiuraOSUpdate(), fileResponseVO.getMiuraOSUpdate().length,"",fileResponseVO.getMiuraOSUpdateName(),fileResponseVO.getMiuraOSUpdateFileExt());
			if(!isErrorMessage(responseManager.getMessage())){
				handler.sendMessage(Message.obtain(handler, INSTALL_COMPLETED));
				// INSTALL_COMPLETED is already sent before this reboot command. A failed reboot
				// therefore produces INSTALL_COMPLETED followed by FILE_READING_ERROR.
				responseManager.C_resetDeviceReboot();
				if(!isErrorMessage(responseManager.getMessage())){
					handler.sendMessage(Message.obtain(handler, DEVICE_REBOOT));
				}else{
					handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
				}
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
	}
	
	/**
	 * Installing MPI File to card reader
	 * @param fileResponseVO
	 */
	private void installMpi(MiuraUpdatesVO fileResponseVO){
		// Follows the same two-write, then reboot order as installOs, using the MPI file and its
		// configuration file.
		handler.sendMessage(Message.obtain(handler, INSTALL));
		responseManager.putFile(fileResponseVO.getMiuraMPI(), fileResponseVO.getMiuraMPI().length,"",fileResponseVO.getMiuraMPIName(),fileResponseVO.getMiuraMPIFileExt());
		if(!isErrorMessage(responseManager.getMessage())){
			responseManager.putFile(fileResponseVO.getMiuraMPIConf(), fileResponseVO.getMiuraMPIConf().length,"",fileResponseVO.getMiuraMPIConfName(),fileResponseVO.getMiuraMPIConfFileExt());
			if(!isErrorMessage(responseManager.getMessage())){
				handler.sendMessage(Message.obtain(handler, INSTALL_COMPLETED));
				responseManager.C_resetDeviceReboot();
				if(!isErrorMessage(responseManager.getMessage())){
					handler.sendMessage(Message.obtain(handler, DEVICE_REBOOT));
				}else{
					handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
				}
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
	}
	
	
	
	/**
	 * Installing the EMV and configuration files to card reader
	 * @param fileResponseVO
	 */
	private void installFiles(MiuraUpdatesVO fileResponseVO){
		handler.sendMessage(Message.obtain(handler, INSTALL));
		if(fileResponseVO.getMiuraAACDOL() != null){
			responseManager.putFile(fileResponseVO.getMiuraAACDOL(), fileResponseVO.getMiuraAACDOL().length,"",fileResponseVO.getMiuraAACDOLName(),fileResponseVO.getMiuraAACDOLFileExt());
		}
		
		
		if(fileResponseVO.getMiuraCAPKEYS() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraCAPKEYS(), fileResponseVO.getMiuraCAPKEYS().length,"",fileResponseVO.getMiuraCAPKEYSName(),fileResponseVO.getMiuraCAPKEYSFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		
		if(fileResponseVO.getMiuraCAPKEYSSIG() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraCAPKEYSSIG(), fileResponseVO.getMiuraCAPKEYSSIG().length,"",fileResponseVO.getMiuraCAPKEYSSIGName(),fileResponseVO.getMiuraCAPKEYSSIGFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		
		if(fileResponseVO.getMiuraEMV() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraEMV(), fileResponseVO.getMiuraEMV().length,"",fileResponseVO.getMiuraEMVName(),fileResponseVO.getMiuraEMVFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		if(fileResponseVO.getMiuraEMVFALLBACK() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraEMVFALLBACK(), fileResponseVO.getMiuraEMVFALLBACK().length,"",fileResponseVO.getMiuraEMVFALLBACKName(),fileResponseVO.getMiuraEMVFALLBACKFileExt());
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
	}
		
		if(fileResponseVO.getMiuraMPIINST() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraMPIINST(), fileResponseVO.getMiuraMPIINST().length,"",fileResponseVO.getMiuraMPIINSTName(),fileResponseVO.getMiuraMPIINSTFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		
		if(fileResponseVO.getMiuraTCDOL() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraTCDOL(), fileResponseVO.getMiuraTCDOL().length,"",fileResponseVO.getMiuraTCDOLName(),fileResponseVO.getMiuraTCDOLFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		
		if(fileResponseVO.getMiuraTDOL() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraTDOL(), fileResponseVO.getMiuraTDOL().length,"",fileResponseVO.getMiuraTDOLName(),fileResponseVO.getMiuraTDOLFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		
		if(fileResponseVO.getMiuraTRMDOL() != null){
			if(!isErrorMessage(responseManager.getMessage())){
				responseManager.putFile(fileResponseVO.getMiuraTRMDOL(), fileResponseVO.getMiuraTRMDOL().length,"",fileResponseVO.getMiuraTRMDOLName(),fileResponseVO.getMiuraTRMDOLFileExt());
			}else{
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
			}
		}
		if(!isErrorMessage(responseManager.getMessage())){
		handler.sendMessage(Message.obtain(handler, INSTALL_COMPLETED));
		responseManager.C_resetDeviceReboot();
		if(!isErrorMessage(responseManager.getMessage())){
			handler.sendMessage(Message.obtain(handler, DEVICE_REBOOT));
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
	}
	
	
	/**
	 * The reader's configuration map is sent to the gateway, and the gateway replies with the
	 * files to install and an updateAvailable flag. It returns true on every path that does not
	 * throw. A null map returns without sending any Handler message.
	 */
	private boolean fetchConfigUpdate() throws ServiceCallException{
		Map<String, String> getfileFromTerminal = responseManager.getConfiguration();
		if(!isErrorMessage(responseManager.getMessage())){
		//Fetch updates from remote server
			if(getfileFromTerminal != null){
				CFGFilesVO cfgFiles = new CFGFilesVO();
				cfgFiles.setFilesMap(getfileFromTerminal);
				cfgFiles.setToken(session.getToken(session.getUserId(session.getUserKey())+"token"));
				cfgFiles.setUserId(session.getUserId(session.getUserKey()));
				handler.sendMessage(Message.obtain(handler, DOWNLOAD_STARTED));
				HttpResponse networkResponse = HttpClient.postJson(cfgFiles,"https://gateway.example/mpaysdk/V1.2"+url);
				byte[] serviceResponse = networkResponse.execute();
				if(networkResponse.getStatusCode() == 200){
					if(serviceResponse != null){
						CFGFilesVO fileResponseVO = new CFGFilesVO();
						fileResponseVO = (CFGFilesVO)JsonMapper.fromJson(serviceResponse, fileResponseVO);
						if(fileResponseVO == null){
							// A body that cannot be parsed is turned into a ServiceCallException,
							// so run reports it as FILE_READING_ERROR.
							throw new ServiceCallException(ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString());
						}
						if(fileResponseVO.isUpdateAvailable()){
							handler.sendMessage(Message.obtain(handler, DOWNLOAD_COMPLETED));
							// putCfgFiles checks the reply only before each write, so the
							// getMessage check here catches an error from the last file written.
							// An empty file list makes putCfgFiles return false, which leads to
							// FILE_READING_ERROR.
							if(putCfgFiles(fileResponseVO.getCfgFiles()) && !isErrorMessage(responseManager.getMessage())){
								
								handler.sendMessage(Message.obtain(handler, INSTALL_COMPLETED));
								responseManager.C_resetDeviceReboot();
								if(!isErrorMessage(responseManager.getMessage())){
									handler.sendMessage(Message.obtain(handler, DEVICE_REBOOT));
								}else{
									handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
								}
							}else{
								handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
							}
							
						}else{
							// With updateAvailable false, NO_UPDATES is sent and the reader is not
							// rebooted.
							handler.sendMessage(Message.obtain(handler, NO_UPDATES));
						}
					}
				}else{
						throw new ServiceCallException(AppUtils.getErrorMessage(serviceResponse));
				}
				
			}
		}else{
			handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
		}
		return true;
	}
	
	
	private boolean putCfgFiles(ArrayList<CFGFiles> filesToPut){
		// Starts false so that an empty list returns false. It becomes true after any write and
		// goes back to false when a prior error reply stops the loop.
		boolean flag = false;
		
		for(CFGFiles cfgFiles : filesToPut){
			
			// The check looks at the reply from the previous command. Before the first write, that
			// is the getConfiguration reply, which the caller has already checked. An error stops
			// further writes and sends FILE_READING_ERROR here.
			if(isErrorMessage(responseManager.getMessage())){
				handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
				flag = false;
				break;
			}
			
			responseManager.putFile(cfgFiles.getFileData(),cfgFiles.getFileData().length,"",cfgFiles.getFileName(),cfgFiles.getFileExt());
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Compares only the integer after the first '-' in each string. For example, "A-12" against
	 * "A-10" compares 12 with 10 and returns true, while equal numbers return false. A missing
	 * '-', a null argument or a non-numeric part is rethrown as a DeviceException.
	 */
	private static boolean isNewerVersion(String updateVersion,String terminalVersion) throws DeviceException{
		try {
			String[] updver = updateVersion.split("-");
			String[] deviceVer = terminalVersion.split("-");
			int updOsVerInt = Integer.parseInt(updver[1]);
			int deviceOsVerInt = Integer.parseInt(deviceVer[1]);

			if (updOsVerInt > deviceOsVerInt) {
				return true;
			} else {
				return false;
			}
		} catch (Exception deviceException) {
			deviceException.printStackTrace();
			throw new DeviceException(deviceException.getMessage());
		}
	}
	
	/**
	 * A reply counts as an error only when its message type equals "11", ignoring case. A null
	 * reply, such as before any command has answered, counts as no error.
	 */
	private static boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message message) {
		if (message != null) {
			if (message.getMessageType().equalsIgnoreCase(
					"11")) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

}
