/*
 * Connects to a card reader over Bluetooth, checks it, and loads its P2PE keys if it is not yet
 * initialised, reporting every stage to the caller's Handler as Message codes from
 * PaymentTransactionConstants. run() drives the whole sequence on one ResponseManager: power-on,
 * battery and reset checks, then a status query. If key loading is needed, it reads four files
 * from the reader, posts them to the host service, and writes the seven returned files back before
 * injecting. After each reader command it checks the manager's last message with isErrorMessage,
 * and any failure becomes an exception that the catch blocks map to a Handler message. The socket
 * is closed in finally on every path.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.bluetooth.BluetoothConnection;
import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.security.SHAH512Hash;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.FileRequestVO;
import com.raltevan.sdk.vo.FileResponseVO;

import java.io.IOException;
import java.net.HttpURLConnection;

public class MiuraConnectionThread implements Runnable,PaymentTransactionConstants{

	/**
	 * Log tag, and the first argument of every MiuraException thrown here.
	 */
	public static final String PN_LOG = MiuraConnectionThread.class.getName();
	private final Handler handler;
	private BluetoothSocket socket;
	private String address;
	private ResponseManager manager;
	private final Context context;
	private SharedPreferenceDataUtil prefs;
	/**
	 * Host service location, read from the system property sdk.keyFilesUrl at class load, with a
	 * built-in default when the property is unset.
	 */
	public static final String CARDREADER_SERVICEPATH = System.getProperty("sdk.keyFilesUrl", "https://staging.terminal-host.example:8080/mpay/V1.1/RKI/terminalFiles");
	public static final String CRT_FILE_EXTENSION = ".crt";
	public static final String PROD_SIGN = "prod-sign";
	public static final String SUGGESTED_IKSN = "suggested-iksn";
	public static final String TXT_FILE_EXTENSION = ".txt";
	public static final String TEMP_KEYLOAD ="temp-keyload";
	public static final String TERMINAL="terminal";
	public static final String DUKPT_PIN_0001="dukpt-pin-0001";
	public static final String TR31_FILE_EXTENSION = ".tr31";
	public static final String DUKPT_PIN_IKSN_0001="dukpt-pin-iksn-0001";
	public static final String DUKPT_SRED_0001="dukpt-sred-0001";
	public static final String DUKPT_SRED_IKSN_0001="dukpt-sred-iksn-0001";
	public static final String HSM="HSM";
	public static final String KBPK_0001 = "kbpk-0001";
	public static final String RSA_FILE_EXTENSION=".rsa";
	public static final String KBPK_0001_RSA="kbpk-0001.rsa";
	public static final String SIG_FILE_EXTENSION = ".sig";

	/**
	 * Constructor for MiuraConnectionThread.
	 * @param context
	 * @param handler
	 * @param address
	 */
	public MiuraConnectionThread(Context context,Handler handler,String address) {
		this.handler = handler;
		this.context = context;
		this.address = address;
		// Supplies the stored login id, user id and auth token that run() puts into the file
		// request.
		prefs = new SharedPreferenceDataUtil(context);
	}
	
	@Override
	public void run() {
		
		// Runs on whatever thread executes this Runnable, so the handler is the only channel back
		// to the caller. If connect() returns a null socket, the if block is skipped and no
		// message is sent at all.
		Log.i(PN_LOG, "run()");
		try {
			BluetoothConnection bluetoothConnection = new BluetoothConnection(context, address, true);
			socket = bluetoothConnection.connect();
			if(socket != null){
				handler.sendMessage(Message.obtain(handler, SOCKET_CONNECTED));
				// One manager wraps both socket streams and keeps the reader's last message and
				// logs between commands, so every later check reads state left by the command just
				// before it.
				manager = new ResponseManager(socket.getInputStream(), socket.getOutputStream());
				
				manager.C_readPowerON();
				if(isErrorMessage(manager.getMessage()))
					throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(), null, manager.getLogs());
				
				manager.C_batteryStatus();
				if(isErrorMessage(manager.getMessage()))
					throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(), null, manager.getLogs());
				
				manager.C_resetDevice();
				// The terminal id is taken after the reset and before the reset's error check; it
				// is used only as the request's terminal id further down.
				String terminalId=manager.getTerminalInfo().getTerminalId();
				if(isErrorMessage(manager.getMessage()))
					throw new MiuraException(PN_LOG, "run", ErrorCodeEnum.CARD_READER_RESET_DEVICE_COMMAND_EXCEPTION.toString(), null, manager.getLogs());
				
				// A P2PE status of 2 or above means the reader is already initialised
				if(manager.C_getp2peStatus()<2){
					
					handler.sendMessage(Message.obtain(handler, UPLOAD, "uploading..."));
					FileRequestVO fileRequestVO = new FileRequestVO();
					// The token is looked up under the user id followed by "token", for example
					// "42token" for user id 42.
					fileRequestVO.setToken(prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token"));
					fileRequestVO.setUserId(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
					fileRequestVO.setTerminalId(terminalId);
					
					// Key loading goes ahead only when initialisation returns true and its last
					// message is not an error. Either failure sends FILE_READING_ERROR and ends
					// the run without an exception.
					boolean status = manager.C_p2peInitialize();
					if(status){
						if(!isErrorMessage(manager.getMessage())){
							fileRequestVO.setProdFile(getFileFromPED(manager, PROD_SIGN, CRT_FILE_EXTENSION));
							fileRequestVO.setProdFileName(PROD_SIGN+CRT_FILE_EXTENSION);
							// arg1 carries progress in steps of 9. The four reads report 9, 18, 27
							// and 36, and the seven writes report 45 through 99.
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 9, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - "+ PROD_SIGN + CRT_FILE_EXTENSION, ErrorCodeEnum.PROD_SIGN_CRT_EXCEPTION.toString(), null, manager.getLogs());
							
							fileRequestVO.setSuggestedFile(getFileFromPED(manager, SUGGESTED_IKSN, TXT_FILE_EXTENSION));
							fileRequestVO.setSuggestedFileName(SUGGESTED_IKSN + TXT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 18, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - "+ SUGGESTED_IKSN + TXT_FILE_EXTENSION, ErrorCodeEnum.SUGGESTED_IKSN_TXT_EXCEPTION.toString(), null, manager.getLogs());
							
							fileRequestVO.setTempFile(getFileFromPED(manager, TEMP_KEYLOAD, CRT_FILE_EXTENSION));
							fileRequestVO.setTempFileName(TEMP_KEYLOAD + CRT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 27, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - "+ TEMP_KEYLOAD + CRT_FILE_EXTENSION, ErrorCodeEnum.TEMP_KEYLOAD_CRT_EXCEPTION.toString(), null, manager.getLogs());
							
							fileRequestVO.setTerminalFile(getFileFromPED(manager, TERMINAL, CRT_FILE_EXTENSION));
							fileRequestVO.setTerminalFileName(TERMINAL + CRT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 36, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - "+ TERMINAL + CRT_FILE_EXTENSION, ErrorCodeEnum.TERMINAL_CRT_EXCEPTION.toString(), null, manager.getLogs());
							
							// All four reader files must be in the request before this single host
							// call. A failed read throws first, so the host is never called with a
							// partial set.
							handler.sendMessage(Message.obtain(handler, DOWNLOAD_STARTED));
							FileResponseVO fileResponseVO = null;
								BaseService baseService = ServiceInitiation.getFilesFromHost(context, fileRequestVO, CARDREADER_SERVICEPATH);
								byte[] response = baseService.getResponse();
							// A non-200 code throws with text that UtilManager.errorMessage
							// derives from the body. A 200 with a null body leaves fileResponseVO
							// null, which becomes SERVICE_UNKNOWN_EXCEPTION below.
							if(baseService.getResponseCode()== HttpURLConnection.HTTP_OK){
								if(response != null){
									fileResponseVO = new FileResponseVO();
									fileResponseVO = (FileResponseVO) ObjectMapperUtil.convertJSONToObject(response, fileResponseVO);
								}
							} else {
								throw new ServiceCallException(UtilManager.errorMessage(response));
							}
							
							if(fileResponseVO==null){
								throw new ServiceCallException(ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString());
							}
							
							handler.sendMessage(Message.obtain(handler, DOWNLOAD_COMPLETED));
							
							// Each write passes an empty checksum. Success is judged only from the
							// manager's last message checked after the progress update, not from
							// putFileInPED's boolean, so the progress message is sent even for a
							// write that then fails.
							putFileInPED(manager, fileResponseVO.getDukptPinTrFile(), fileResponseVO.getDukptPinTrFileSize(), "", DUKPT_PIN_0001, TR31_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 45, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + DUKPT_PIN_0001 + TR31_FILE_EXTENSION, ErrorCodeEnum.DUKPT_PIN_0001_TR31_EXCEPTION.toString(), null, manager.getLogs());
							
							putFileInPED(manager, fileResponseVO.getDukptPinTxtFile(), fileResponseVO.getDukptPinTxtFileSize(), "", DUKPT_PIN_IKSN_0001, TXT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 54, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + DUKPT_PIN_IKSN_0001 + TXT_FILE_EXTENSION, ErrorCodeEnum.DUKPT_PIN_IKSN_0001_TXT_EXCEPTION.toString(), null, manager.getLogs());
							
							putFileInPED(manager, fileResponseVO.getDukptSredTrFile(), fileResponseVO.getDukptSredTrFileSize(), "", DUKPT_SRED_0001, TR31_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 63, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + DUKPT_SRED_0001 + TR31_FILE_EXTENSION, ErrorCodeEnum.DUKPT_SRED_0001_TR31_EXCEPTION.toString(), null, manager.getLogs());
							
							putFileInPED(manager, fileResponseVO.getDukptSredTxtFile(), fileResponseVO.getDukptSredTxtFileSize(), "", DUKPT_SRED_IKSN_0001, TXT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 72, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + DUKPT_SRED_IKSN_0001 + TXT_FILE_EXTENSION, ErrorCodeEnum.DUKPT_SRED_IKSN_0001_TXT_EXCEPTION.toString(), null, manager.getLogs());
							
							putFileInPED(manager, fileResponseVO.getHsmFile(), fileResponseVO.getHsmFileSize(), "", HSM, CRT_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 81, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + HSM + CRT_FILE_EXTENSION, ErrorCodeEnum.HSM_CRT_FILE_SENDING_EXCEPTION.toString(), null, manager.getLogs());
							
							putFileInPED(manager, fileResponseVO.getKbpkRsaFile(), fileResponseVO.getKbpkRsaFileSize(), "", KBPK_0001, RSA_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 90, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run - " + KBPK_0001 + RSA_FILE_EXTENSION, ErrorCodeEnum.KBPK_0001_RSA_FILE_SENDING_EXCEPTION.toString(), null, manager.getLogs());
							
							// The file name is the constant "kbpk-0001.rsa" with ".sig" appended,
							// so the reader receives "kbpk-0001.rsa.sig".
							putFileInPED(manager, fileResponseVO.getKbpkSigFile(), fileResponseVO.getKbpkSigFileSize(), "", KBPK_0001_RSA, SIG_FILE_EXTENSION);
							handler.sendMessage(Message.obtain(handler, FILE_STATUS, 99, 0));
							if(isErrorMessage(manager.getMessage()))
								throw new MiuraException(PN_LOG, "run-" + KBPK_0001_RSA+SIG_FILE_EXTENSION, ErrorCodeEnum.KBPK_0001_RSA_SIG_FILE_SENDING_EXCEPTION.toString(), null, manager.getLogs());
					
							// Injection runs only after all seven writes have passed their checks.
							// A false return, or a status still below 2 afterwards, both raise
							// KEY_INJECT_FAILED.
							if(!manager.C_p2peInject())
								throw new MiuraException(PN_LOG, "run",ErrorCodeEnum.KEY_INJECT_FAILED.toString(), null, manager.getLogs());
								
								
							handler.sendMessage(Message.obtain(handler, INSTALL));
							if(manager.C_getp2peStatus()>=2){
								handler.sendMessage(Message.obtain(handler, P2PE_STATUS_INITIALISED, ErrorCodeEnum.P2PE_STATUS_INITIALISED.toString()));
							}else{
								throw new MiuraException(PN_LOG, "run",ErrorCodeEnum.KEY_INJECT_FAILED.toString(), null, manager.getLogs());
							}
						}else{
							// the reader's last message is an error, though the initialisation
							// command itself was answered
							handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
						}
					}else{
						handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
					}
				}else{
					handler.sendMessage(Message.obtain(handler, P2PE_STATUS_INITIALISED, ErrorCodeEnum.P2PE_STATUS_INITIALISED.toString()));
				}
				
			}
		} catch (NullPointerException e) {
			// Catch order matters. The specific exceptions map to SOCKET_NOT_CONNECTED, PED_STATUS
			// or NETWORK_ERROR, and the final Exception catch sends any other failure as
			// PED_STATUS with its message.
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));
			e.printStackTrace();
		} catch (DeviceException e) {
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			// An I/O failure sends a fixed text instead of the exception message.
			handler.sendMessage(Message.obtain(handler, PED_STATUS, "Bluetooth Connection Failed"));
		} catch (MiuraException e) {
			handler.sendMessage(Message.obtain(handler, PED_STATUS, e.getMessage()));
			e.printStackTrace();
		} catch (ServiceCallException e) {
			handler.sendMessage(Message.obtain(handler, NETWORK_ERROR, e.getMessage()));
			e.printStackTrace();
		} catch (Exception e) {
			handler.sendMessage(Message.obtain(handler, PED_STATUS, e.getMessage()));
			e.printStackTrace();
		} finally {
			try {
				if (socket != null) {
					// Closing in finally releases the Bluetooth link after success, an early
					// FILE_READING_ERROR return, or any caught exception. A failed close is
					// reported as SOCKET_NOT_CONNECTED, possibly after an earlier message from the
					// same run.
					socket.close();
				}
			} catch (IllegalStateException e) {
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED, e.getMessage()));
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Private method to get file from PED
	 * 
	 * @param manager
	 * @param fileName
	 * @param fileExtension
	 * @return byte content of file
	 */
	private byte[] getFileFromPED(ResponseManager manager, String fileName, String fileExtension){
        // Returns whatever the manager reads for fileName plus extension. Errors surface through
        // the manager's last message, which the caller checks next.
        return manager.getFile(fileName, fileExtension);
	}
	
	private boolean putFileInPED(ResponseManager manager, byte[] fileData, long fileSize, String checkSum, String fileName, String fileExtension){
		return manager.putFile(fileData, fileSize, checkSum, fileName, fileExtension);
	}
	
	/**
	 * Compares the SHA-512 hash of the data with the given checksum.
	 */
	private boolean checkSum(byte[] data, String checkSum) throws DeviceException{
		// When both data and checkSum are null the result is false. Otherwise it is true only when
		// checkSum equals the SHA-512 string from SHAH512Hash exactly, case included.
		boolean flag = false;
		if(data == null && checkSum == null){
			flag = false;
		} else{
			String verifyCheckSum = SHAH512Hash.getSHAEncryptedString(String.valueOf(data));
			if(checkSum.equals(verifyCheckSum)){
				flag = true;
			}else{
				flag = false;
			}
		}
		return flag;
	}
	
	private boolean isErrorMessage(com.raltevan.sdk.miura.messages.Message message) {
		
		// A null message counts as no error. A non-null one is an error only when its type equals
		// "11", ignoring case.
		if (message != null) {
			if (message.getMessageType().equalsIgnoreCase("11")) {
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

}
