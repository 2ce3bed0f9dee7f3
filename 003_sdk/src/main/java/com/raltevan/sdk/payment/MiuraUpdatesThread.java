/*
 * Updates a card reader over Bluetooth on a worker thread, reporting each stage to the caller's
 * Handler as a message code. run connects, checks power and battery, resets the device and reads
 * its terminal info, then branches on updateType. For 1 or 2 it compares version numbers and
 * downloads the OS or MPI package. For 3 it sends the device's configuration file map to the
 * server and writes back whatever files the server returns. The ResponseManager built in run is
 * the shared channel that all helpers write files and read replies through, so they only work
 * after run has created it; the socket is closed in run's finally block.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.bluetooth.BluetoothConnection;
import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.CFGFiles;
import com.raltevan.sdk.vo.CFGFilesVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/*
* To fetch Miura OS, MPI and configuration updates from Server and update to Device.
* Update types: 1 = OS, 2 = MPI, 3 = configuration files.
* */
public class MiuraUpdatesThread implements Runnable, PaymentTransactionConstants {

/**
 * Supplies the server-side OS and MPI version strings that run compares against the device's
 * versions; the downloaded package is parsed into a separate instance.
 */
private MiuraUpdatesVO miuraUpdatesVO;
private Context context;
private Handler handler;
private String bluetoothAddress;
private BluetoothSocket socket;
/**
 * Created in run once the socket is open and used by every helper; it is null before run gets that
 * far.
 */
private ResponseManager manager;
/**
 * 1 selects the OS update, 2 the MPI update and 3 the configuration update; any other value still
 * connects, checks and resets the device but does nothing more.
 */
private int updateType;
/**
 * Path appended to UtilManager.getHostURL() for both the package download and the configuration
 * request.
 */
private String url;
/**
 * Source of the current user id and of the token, which is stored under the key userId + "token".
 */
private SharedPreferenceDataUtil prefs;

/**
 * Only stores its arguments and builds the preference helper; no connection is made until run
 * executes.
 */
public MiuraUpdatesThread(Context context, Handler handler, String bluetoothAddress, int updateType, String url, MiuraUpdatesVO miuraUpdatesVO){
	this.context = context;
	this.handler = handler;
	this.bluetoothAddress = bluetoothAddress;
	this.updateType = updateType;
	this.url = url;
	this.miuraUpdatesVO = miuraUpdatesVO;
	prefs = new SharedPreferenceDataUtil(context);
}

	@Override
	public void run() {
		try {
			BluetoothConnection conn = new BluetoothConnection(this.context,
					this.bluetoothAddress, true);
			socket = conn.connect();
			// A null socket skips all device work and sends no message; the finally block then has
			// nothing to close.
			if (socket != null) {
				this.handler.sendMessage(Message.obtain(this.handler, SOCKET_CONNECTED));
				manager = new ResponseManager(socket.getInputStream(),
						socket.getOutputStream());

				// A power-on reply of error type becomes a MiuraException, which the catch below
				// turns into a PED_STATUS message carrying the exception message.
				manager.C_readPowerON();
				if (isErrorMessage(manager.getMessage())) {
					throw new MiuraException("MiuraUpdatesThread",
							"run", ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION
							.toString(), null, manager.getLogs());
				}

				manager.C_batteryStatus();
				if (isErrorMessage(manager.getMessage())) {
					throw new MiuraException("MiuraUpdatesThread",
							"run", ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(),
							null, manager.getLogs());
				}

				// The terminal info is read after the reset, and its OS version string is what
				// checkVersion parses.
				manager.C_resetDevice();
				String osVersion = manager.getTerminalInfo().getOsVersion();
				// Downloads only when the server version is strictly newer; an equal or older
				// server version sends NO_UPDATES.
				if(updateType == 1){
					if(checkVersion(miuraUpdatesVO.getMiuraOSVersion(), osVersion)){
						downloadOSAndMPIFiles();
					}else{
						handler.sendMessage(Message.obtain(handler, NO_UPDATES));
					}
				}

				// Same rule as above, applied to the MPI version strings instead.
				if(updateType==2){
					if(checkVersion(miuraUpdatesVO.getMiuraMPIVersion(), manager.getTerminalInfo().getMpiVersion()))
						downloadOSAndMPIFiles();
					else
						handler.sendMessage(Message.obtain(handler, NO_UPDATES));

				}

				// No version comparison happens here; the server decides through isUpdateAvailable
				// in its response.
				if(updateType==3)
					getFileConfiguration();

			}
		} catch (DeviceException e) {
			// Includes checkVersion failures, such as a version string without a "-", which are
			// reported as SOCKET_NOT_CONNECTED.
			e.printStackTrace();
			this.handler.sendMessage(Message.obtain(this.handler,
					SOCKET_NOT_CONNECTED, e.getMessage()));
		} catch (IOException e) {
			e.printStackTrace();
			this.handler.sendMessage(Message.obtain(this.handler,
					PED_STATUS,
					"Bluetooth Connection Failed"));
		} catch (ServiceCallException e) {
			// Raised for non-200 server responses, and for an unparsable configuration response,
			// and reported only as FILE_READING_ERROR.
			e.printStackTrace();
			this.handler.sendMessage(Message.obtain(this.handler,
					FILE_READING_ERROR));
		} catch (MiuraException e) {
			e.printStackTrace();
			this.handler.sendMessage(Message.obtain(this.handler,
					PED_STATUS,
					e.getMessage()));
		} finally {
			// Runs after success and after every caught failure, so the socket is released either
			// way; errors while closing are only printed.
			try {
				if (this.socket != null) {
					this.socket.close();
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A 200 response with a null body sends nothing after DOWNLOAD_STARTED; a non-200 response
	 * throws with the server's error text, which run reports as FILE_READING_ERROR.
	 */
	private void downloadOSAndMPIFiles() throws ServiceCallException{
		BaseVO baseVO = new BaseVO();
		baseVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()) + "token"));
		baseVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));

		this.handler.sendMessage(Message.obtain(this.handler, DOWNLOAD_STARTED));

		BaseService service = ServiceInitiation.getMiuraOSUpdate(context, baseVO, UtilManager.getHostURL()
				+ url);

		byte[] responseData = service.getResponse();
		if (service.getResponseCode() == HttpURLConnection.HTTP_OK) {
			if (responseData != null) {
				MiuraUpdatesVO miuraUpdatesVORes = new MiuraUpdatesVO();
				miuraUpdatesVORes = (MiuraUpdatesVO) ObjectMapperUtil
						.convertJSONToObject(responseData, miuraUpdatesVORes);

				// DOWNLOAD_COMPLETED is sent before the parsed object is checked, so a null parse
				// result sends FILE_READING_ERROR right after it.
				this.handler.sendMessage(Message.obtain(this.handler, DOWNLOAD_COMPLETED));
				if (miuraUpdatesVORes != null) {

					if (updateType == 1)
						miuraOSUpdate(miuraUpdatesVORes);

					if (updateType == 2)
						miuraMPIUpdate(miuraUpdatesVORes);
				} else {
					this.handler.sendMessage(Message.obtain(this.handler,
							FILE_READING_ERROR));
				}
			}
		} else {
			throw new ServiceCallException(UtilManager.errorMessage(responseData));
		}
	}

	/**
	 * Writes the OS file and then the OS update file, and reboots only if both writes succeed. The
	 * first failing step sends one FILE_READING_ERROR and stops, so no file after it is written
	 * and the device is not rebooted. It needs run to have set up manager first.
	 */
	public void miuraOSUpdate(MiuraUpdatesVO miuraUpdatesVO) {
		this.handler.sendMessage(Message.obtain(this.handler,
				INSTALL));
		manager.putFile(miuraUpdatesVO.getMiuraOS(),
				miuraUpdatesVO.getMiuraOS().length, "",
				miuraUpdatesVO.getMiuraOSName(),
				miuraUpdatesVO.getMiuraOSFileExt());
		if (!isErrorMessage(manager.getMessage())) {
			manager.putFile(miuraUpdatesVO.getMiuraOSUpdate(),
					miuraUpdatesVO.getMiuraOSUpdate().length, "",
					miuraUpdatesVO.getMiuraOSUpdateName(),
					miuraUpdatesVO.getMiuraOSUpdateFileExt());
			if (!isErrorMessage(manager.getMessage())) {
				this.handler.sendMessage(Message.obtain(this.handler,
						INSTALL_COMPLETED));
				manager.C_resetDeviceReboot();

				if (!isErrorMessage(manager.getMessage())) {
					this.handler.sendMessage(Message.obtain(this.handler,
							DEVICE_REBOOT));
				} else {
					this.handler.sendMessage(Message.obtain(this.handler,
							FILE_READING_ERROR));
				}
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		} else {
			this.handler.sendMessage(Message.obtain(this.handler,
					FILE_READING_ERROR));
		}
	}

	/**
	 * Mirrors miuraOSUpdate for the MPI file and its configuration file: each write happens only
	 * if the reply before it was not an error, and any failure ends with one FILE_READING_ERROR
	 * and no reboot.
	 */
	public void miuraMPIUpdate(MiuraUpdatesVO miuraUpdatesVO){
		this.handler.sendMessage(Message.obtain(this.handler, INSTALL));

		manager.putFile(miuraUpdatesVO.getMiuraMPI(),
				miuraUpdatesVO.getMiuraMPI().length, "",
				miuraUpdatesVO.getMiuraMPIName(),
				miuraUpdatesVO.getMiuraMPIFileExt());
		if (!isErrorMessage(manager.getMessage())) {
			manager.putFile(miuraUpdatesVO.getMiuraMPIConf(),
					miuraUpdatesVO.getMiuraMPIConf().length, "",
					miuraUpdatesVO.getMiuraMPIConfName(), miuraUpdatesVO.getMiuraMPIConfFileExt());
			if (!isErrorMessage(manager.getMessage())) {
				this.handler.sendMessage(Message.obtain(this.handler, INSTALL_COMPLETED));
				manager.C_resetDeviceReboot();

				if (!isErrorMessage(manager.getMessage())) {
					this.handler.sendMessage(Message.obtain(this.handler, DEVICE_REBOOT));
				} else {
					this.handler.sendMessage(Message.obtain(this.handler, FILE_READING_ERROR));
				}
			} else {
				this.handler.sendMessage(Message.obtain(this.handler, FILE_READING_ERROR));
			}
		} else {
			this.handler.sendMessage(Message.obtain(this.handler,FILE_READING_ERROR));
		}
	}

	/**
	 * Writes each configuration file that is present, in a fixed order. A null field is skipped
	 * without any device call, so the check before the next file reads the reply from the last
	 * call that was actually made.
	 */
	private void miuraCFGUpdate(MiuraUpdatesVO miuraUpdatesVO) {
		this.handler.sendMessage(Message.obtain(this.handler,
				INSTALL));

		if (miuraUpdatesVO.getMiuraAACDOL() != null) {
			manager.putFile(miuraUpdatesVO.getMiuraAACDOL(), miuraUpdatesVO.getMiuraAACDOL().length, "",
					miuraUpdatesVO.getMiuraAACDOLName(),
					miuraUpdatesVO.getMiuraAACDOLFileExt());
		}

		if (miuraUpdatesVO.getMiuraCAPKEYS() != null) {
			// A failed check skips only this file; the method goes on to the later files instead
			// of returning.
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraCAPKEYS(),
						miuraUpdatesVO.getMiuraCAPKEYS().length, "",
						miuraUpdatesVO.getMiuraCAPKEYSName(),
						miuraUpdatesVO.getMiuraCAPKEYSFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraCAPKEYSSIG() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraCAPKEYSSIG(),
						miuraUpdatesVO.getMiuraCAPKEYSSIG().length, "",
						miuraUpdatesVO.getMiuraCAPKEYSSIGName(),
						miuraUpdatesVO.getMiuraCAPKEYSSIGFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraEMV() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraEMV(),
						miuraUpdatesVO.getMiuraEMV().length, "",
						miuraUpdatesVO.getMiuraEMVName(),
						miuraUpdatesVO.getMiuraEMVFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraEMVFALLBACK() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraEMVFALLBACK(),
						miuraUpdatesVO.getMiuraEMVFALLBACK().length, "",
						miuraUpdatesVO.getMiuraEMVFALLBACKName(),
						miuraUpdatesVO.getMiuraEMVFALLBACKFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraMPIINST() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraMPIINST(),
						miuraUpdatesVO.getMiuraMPIINST().length, "",
						miuraUpdatesVO.getMiuraMPIINSTName(),
						miuraUpdatesVO.getMiuraMPIINSTFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraTCDOL() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraTCDOL(),
						miuraUpdatesVO.getMiuraTCDOL().length, "",
						miuraUpdatesVO.getMiuraTCDOLName(),
						miuraUpdatesVO.getMiuraTCDOLFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraTDOL() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraTDOL(),
						miuraUpdatesVO.getMiuraTDOL().length, "",
						miuraUpdatesVO.getMiuraTDOLName(),
						miuraUpdatesVO.getMiuraTDOLFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		if (miuraUpdatesVO.getMiuraTRMDOL() != null) {
			if (!isErrorMessage(manager.getMessage())) {
				manager.putFile(miuraUpdatesVO.getMiuraTRMDOL(),
						miuraUpdatesVO.getMiuraTRMDOL().length, "",
						miuraUpdatesVO.getMiuraTRMDOLName(),
						miuraUpdatesVO.getMiuraTRMDOLFileExt());
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		}

		// This final check also covers the last file written, since each check above looks only at
		// the reply before its own write.
		if (!isErrorMessage(manager.getMessage())) {
			this.handler.sendMessage(Message.obtain(this.handler,
					INSTALL_COMPLETED));
			manager.C_resetDeviceReboot();
			if (!isErrorMessage(manager.getMessage())) {
				this.handler.sendMessage(Message.obtain(this.handler,
						DEVICE_REBOOT));
			} else {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
			}
		} else {
			this.handler.sendMessage(Message.obtain(this.handler,
					FILE_READING_ERROR));
		}
	}

	/**
	 * Reads the device's configuration map first; an error reply sends FILE_READING_ERROR, and a
	 * null map ends the method without any message. Otherwise the map is posted with the user's
	 * token, and the reply decides between NO_UPDATES and writing the returned files followed by a
	 * reboot.
	 */
	private boolean getFileConfiguration() throws ServiceCallException {
		boolean status = false;
        Map<String, String> configFiles = manager.getConfiguration();
		if(!isErrorMessage(manager.getMessage())){
			if (configFiles != null) {
				CFGFilesVO cfgFilesVO = new CFGFilesVO();
				cfgFilesVO.setFilesMap(configFiles);
				cfgFilesVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
				cfgFilesVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));

				this.handler.sendMessage(Message.obtain(this.handler,
						DOWNLOAD_STARTED));

				BaseService baseService = ServiceInitiation.getCFGUpdates(context, cfgFilesVO, UtilManager.getHostURL()+url);

				byte[] responseData = baseService.getResponse();
				if (baseService.getResponseCode() == HttpURLConnection.HTTP_OK) {
					if (responseData != null) {
						CFGFilesVO cfgFilesVOR = new CFGFilesVO();
						cfgFilesVOR = (CFGFilesVO) ObjectMapperUtil.convertJSONToObject(responseData, cfgFilesVOR);
						// A null parse result is thrown as a ServiceCallException, so run reports
						// it as FILE_READING_ERROR.
						if (cfgFilesVOR == null) {
							throw new ServiceCallException(ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString());
						}

						if (cfgFilesVOR.isUpdateAvailable()) {
							this.handler.sendMessage(Message.obtain(this.handler,
									DOWNLOAD_COMPLETED));
							status = updateCFGFiles(cfgFilesVOR.getCfgFiles());
							// status is false when the list was empty or an error was seen between
							// writes. The message check here covers the reply to the last write,
							// which the loop never inspects.
							if (status && !isErrorMessage(manager.getMessage())) {
								this.handler.sendMessage(Message.obtain(this.handler,
										INSTALL_COMPLETED));
								manager.C_resetDeviceReboot();

								if (!isErrorMessage(manager.getMessage())) {
									this.handler.sendMessage(Message.obtain(this.handler,
											DEVICE_REBOOT));
								} else {
									this.handler.sendMessage(Message.obtain(this.handler,
											FILE_READING_ERROR));
								}
							} else {
								this.handler.sendMessage(Message.obtain(this.handler,
										FILE_READING_ERROR));
							}
						} else {
							this.handler.sendMessage(Message.obtain(this.handler,
									NO_UPDATES));
						}
					}
				} else {
					throw new ServiceCallException(UtilManager.errorMessage(responseData));
				}
			}
		}else {
			this.handler.sendMessage(Message.obtain(this.handler,
					FILE_READING_ERROR));
		}
		return true;
	}

	/**
	 * The reply is checked before each write, so an error is caught one iteration late. With three
	 * files and an error after the second write, the third pass sends FILE_READING_ERROR and
	 * returns false without writing. The caller then sends a second FILE_READING_ERROR. An empty
	 * list returns false without any device call.
	 */
	private boolean updateCFGFiles(ArrayList<CFGFiles> cfgFiles) {
		boolean status = false;
		Iterator<CFGFiles> iterator = cfgFiles.iterator();
		while (iterator.hasNext()) {
			CFGFiles cfg = iterator.next();
			if (isErrorMessage(manager.getMessage())) {
				this.handler.sendMessage(Message.obtain(this.handler,
						FILE_READING_ERROR));
				status = false;
				break;
			} else {
				manager.putFile(cfg.getFileData(), cfg.getFileData().length,
						"", cfg.getFileName(), cfg.getFileExt());
				status = true;
			}
		}
		return status;
	}


	/**
	 * Compares only the integer after the first "-" in each string. For example, latest "A-12" and
	 * current "A-10" give 12 > 10, so it returns true, while "A-10" against "A-10" returns false.
	 * A missing "-", a non-numeric part or a null string is rethrown as a DeviceException.
	 */
	public boolean checkVersion(String latestVersionStr, String currentVersionStr) throws DeviceException {
		try{
			String[] latestVersionSplit = latestVersionStr.split("-");
			String[] currentVersionSplit = currentVersionStr.split("-");
			int latestVersion = Integer.parseInt(latestVersionSplit[1]);
			int currentVersion = Integer.parseInt(currentVersionSplit[1]);

			if(latestVersion<=currentVersion)
				return false;
			else
				return true;
		}catch (Exception e){
			e.printStackTrace();
			throw new DeviceException(e.getMessage());
		}
	}

	/**
	 * A null reply counts as success; only a message type equal to "11", ignoring case, counts as
	 * an error.
	 */
	private boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message msg) {
		if (msg != null) {
			if (msg.getMessageType().equalsIgnoreCase("11")) {
				return true;
			}
			return false;
		}
		return false;
	}
}
