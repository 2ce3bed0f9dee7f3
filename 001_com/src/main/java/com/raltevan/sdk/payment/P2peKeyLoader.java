/*
 * Connects to a card reader over Bluetooth and, when its P2PE status is below 2, runs a remote key
 * load. Four certificate and IKSN files are read off the reader and posted as JSON along with the
 * session's user id, token and the reader's terminal id. The seven key files in the server's reply
 * are written back to the reader, and then injection is triggered. Everything happens inside run,
 * which blocks on Bluetooth and HTTP, and every progress step or failure is reported only as a
 * Message posted to the Handler.
 */
package com.raltevan.sdk.payment;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.exception.MiuraException;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.miura.response.ResponseManager;
import com.raltevan.sdk.vo.FileRequestVO;
import com.raltevan.sdk.vo.FileResponseVO;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.entity.ByteArrayEntity;

import unnamed.BluetoothConnection;
import unnamed.HttpService;
import unnamed.JsonMapper;
import unnamed.SessionPreferences;
import unnamed.Sha512Hasher;
import unnamed.TimeFormatter;

/**
 * The message codes used with the handler (SOCKET_CONNECTED, FILE_STATUS, PED_STATUS and so on)
 * come from PaymentTransactionConstants.
 */
public class P2peKeyLoader implements PaymentTransactionConstants, Runnable {

	/**
	 * Used both as the log tag and as the class argument of every MiuraException thrown from run.
	 */
	public static final String CLASS_NAME=P2peKeyLoader.class.getName();
	
	private final Context context;
	private final Handler handler;
	private String deviceAddress; 
	/**
	 * Assigned in run and closed in its finally block, so each run opens and releases its own
	 * connection.
	 */
	private BluetoothSocket socket;
	private ResponseManager responseManager;
	private SessionPreferences session;
	 
	/**
	 * File names and extensions are kept apart because ResponseManager.getFile and putFile take
	 * the base name and the extension as separate arguments.
	 */
	public static final String CERT_EXTENSION =".crt";
	public static final String PROD_SIGN_FILE ="prod-sign";
	public static final String SUGGESTED_IKSN_FILE ="suggested-iksn";
	public static final String TXT_EXTENSION =".txt";
	public static final String TEMP_KEYLOAD_FILE ="temp-keyload";
	public static final String TERMINAL_FILE ="terminal";
	public static final String DUKPT_PIN_FILE ="dukpt-pin-0001";
	public static final String TR31_EXTENSION =".tr31";
	public static final String DUKPT_PIN_IKSN_FILE ="dukpt-pin-iksn-0001";
	public static final String DUKPT_SRED_FILE ="dukpt-sred-0001"; 
	public static final String DUKPT_SRED_IKSN_FILE ="dukpt-sred-iksn-0001"; 
	public static final String HSM_FILE ="HSM"; 
	public static final String KBPK_FILE ="kbpk-0001"; 
	public static final String RSA_EXTENSION =".rsa";
	/**
	 * Already ends in ".rsa", so pairing it with SIG_EXTENSION sends the file named
	 * "kbpk-0001.rsa.sig".
	 */
	public static final String KBPK_RSA_FILE ="kbpk-0001.rsa"; 
	public static final String SIG_EXTENSION =".sig";

	/**
	 * Fixed endpoint that takes the JSON FileRequestVO and answers with the key files as a
	 * FileResponseVO.
	 */
	public static final String TERMINAL_FILES_URL ="https://staging.rki-service.example:8080/mpay/V1.1/RKI/terminalFiles";
	
	
	
	/**
	 * Does no I/O; only the session preferences are built here, and the connection waits until
	 * run.
	 */
	public P2peKeyLoader(Context context,Handler handler, String deviceaddress) {
		super();
		this.handler = handler;
		this.context=context;
		this.deviceAddress=deviceaddress;
		this.session=new SessionPreferences(context);
	}

	
	@Override
	public void run() {
		Log.i(CLASS_NAME, "run()");
		
		try {
				BluetoothConnection bluetoothConnection = new BluetoothConnection(context, deviceAddress, true);
				socket = bluetoothConnection.connect();
				  
				// When connect returns null, no handler message is posted and run ends quietly
				// after the finally block.
				if(socket!=null) {
				handler.sendMessage(Message.obtain(handler, SOCKET_CONNECTED));
				// Every C_ call below writes to these streams, and getMessage returns the reader's
				// last response, which each step then checks.
				responseManager = new ResponseManager(socket.getInputStream(),socket.getOutputStream());
					//PowerON
					responseManager.C_readPowerON();
					if(P2peKeyLoader.isErrorResponse(responseManager.getMessage())){
						throw new MiuraException(CLASS_NAME,"run",ErrorCodeEnum.CARD_READER_STATE_BOND_BONDING_EXCEPTION.toString(),null,responseManager.getLogs());
					}
					
					//batteryStatus
					responseManager.C_batteryStatus();
					if(P2peKeyLoader.isErrorResponse(responseManager.getMessage())){
						throw new MiuraException(CLASS_NAME,"run",ErrorCodeEnum.CARD_READER_BATTERY_STATUS_EXCEPTION.toString(),null,responseManager.getLogs());
					}
					
					//Reset
					responseManager.C_resetDevice();
					// The terminal id is read before the reset response is checked, so a failed
					// reset can still throw from here instead of reaching the MiuraException
					// below.
					String terminalId = responseManager.getTerminalInfo().getTerminalId();
					if(P2peKeyLoader.isErrorResponse(responseManager.getMessage())){
						throw new MiuraException(CLASS_NAME,"run",ErrorCodeEnum.CARD_READER_RESET_DEVICE_COMMAND_EXCEPTION.toString(),null,responseManager.getLogs());
					}
					
					int p2peStatus=responseManager.C_getp2peStatus();
					
					// Below status 2 the key files still have to be exchanged and injected
					if(p2peStatus < 2){
						handler.sendMessage(Message.obtain(handler, UPLOAD,"uploading..."));	
						FileRequestVO fileRequestVO =new FileRequestVO();
						// The token is stored under a key made of the user id plus "token", e.g.
						// user id "u42" looks up "u42token".
						fileRequestVO.setToken(session.getToken(session.getUserId(session.getLoginKey())+"token"));
						fileRequestVO.setUserId(session.getUserId(session.getLoginKey()));
						fileRequestVO.setTerminalId(terminalId);
						// When initialise returns false, the only result is FILE_READING_ERROR and
						// nothing is uploaded.
						boolean status = responseManager.C_p2peInitialize();
						if(status){
							if(!isErrorResponse(responseManager.getMessage())){
								
								//Load the prod-sign.crt file
								fileRequestVO.setProdFile(loadFile(responseManager, PROD_SIGN_FILE, CERT_EXTENSION));
								fileRequestVO.setProdFileName("prod-sign.crt");
								
								// arg1 is a progress value that rises by 9 for each of the eleven
								// file steps (9, 18, 27, 36 on upload, then 45 to 99 on download);
								// arg2 is always 0.
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,9,0));	
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - prod-sign.crt",ErrorCodeEnum.PROD_SIGN_CRT_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//suggested-iksn.txt
								fileRequestVO.setSuggestedFile(loadFile(responseManager, SUGGESTED_IKSN_FILE, TXT_EXTENSION));
								fileRequestVO.setSuggestedFileName("suggested-iksn.txt");
								
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,18,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - suggested-iksn.txt",ErrorCodeEnum.SUGGESTED_IKSN_TXT_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//temp-keyload.crt
								fileRequestVO.setTempFile(loadFile(responseManager, TEMP_KEYLOAD_FILE, CERT_EXTENSION));
								fileRequestVO.setTempFileName("temp-keyload.crt");
								
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,27,0));	
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - temp-keyload.crt",ErrorCodeEnum.TEMP_KEYLOAD_CRT_EXCEPTION.toString(),null,responseManager.getLogs());
								}

								//terminal.crt
								fileRequestVO.setTerminalFile(loadFile(responseManager, TERMINAL_FILE, CERT_EXTENSION));
								fileRequestVO.setTerminalFileName("terminal.crt");
								
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,36,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - terminal.crt",ErrorCodeEnum.TERMINAL_CRT_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								// All four reader files are in fileRequestVO at this point, so the
								// request is complete before any network traffic.
								handler.sendMessage(Message.obtain(handler, DOWNLOAD_STARTED));

								// Post the terminal files and read the key files from the JSON response
								FileResponseVO vo = null;
								HttpService httpService = new HttpService(TERMINAL_FILES_URL);
								httpService.setHeader("Content-Type","application/json");
								// When serialisation returns null, no entity is attached and the
								// request is still executed with an empty body.
								byte[] postData = JsonMapper.toJson(fileRequestVO);

								if (postData != null) {
									ArrayList httpEntity = new ArrayList();
									httpEntity.add(new ByteArrayEntity(postData));
									httpService.setEntities(httpEntity);
								}

								byte[] bs = httpService.execute();

								// Any status other than 200 becomes a ServiceCallException
								// carrying the response body as text, which the handler gets as
								// NETWORK_ERROR.
								if (httpService.getStatusCode() != 200) {
									throw new ServiceCallException(TimeFormatter.bytesToString(bs));
								} else {
									if (bs != null) {
										vo = new FileResponseVO();
										// fromJson is given a fresh instance and its return value
										// is cast back, so vo stays null only when the body itself
										// was null.
										vo =(FileResponseVO) JsonMapper.fromJson(bs, vo);
									}
								}
								// A 200 response with no body ends up here and is reported as
								// SERVICE_UNKNOWN_EXCEPTION.
								if (vo == null) {
									throw new ServiceCallException(ErrorCodeEnum.SERVICE_UNKNOWN_EXCEPTION.toString());
								}
								handler.sendMessage(Message.obtain(handler, DOWNLOAD_COMPLETED));
								
								//dukpt-pin-0001.tr31
								sendFile(responseManager, vo.getDukptPinTrFile(), vo.getDukptPinTrFileSize(), "", DUKPT_PIN_FILE, TR31_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,45,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - dukpt-pin-0001.tr31",ErrorCodeEnum.DUKPT_PIN_0001_TR31_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//dukpt-pin-iksn-0001.txt
								sendFile(responseManager, vo.getDukptPinTxtFile(), vo.getDukptPinTxtFileSize(), "", DUKPT_PIN_IKSN_FILE, TXT_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,54,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - dukpt-pin-iksn-0001.txt",ErrorCodeEnum.DUKPT_PIN_IKSN_0001_TXT_EXCEPTION.toString(),null,responseManager.getLogs());
								}

								//dukpt-sred-0001.tr31
								sendFile(responseManager, vo.getDukptSredTrFile(), vo.getDukptSredTrFileSize(), "", DUKPT_SRED_FILE, TR31_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,63,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - dukpt-sred-0001.tr31",ErrorCodeEnum.DUKPT_SRED_0001_TR31_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//dukpt-sred-iksn-0001.txt
								sendFile(responseManager, vo.getDukptSredTxtFile(), vo.getDukptSredTxtFileSize(), "", DUKPT_SRED_IKSN_FILE, TXT_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,72,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - dukpt-sred-iksn-0001.txt",ErrorCodeEnum.DUKPT_SRED_IKSN_0001_TXT_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//HSM.crt
								sendFile(responseManager, vo.getHsmFile(), vo.getHsmFileSize(), "", HSM_FILE, CERT_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,81,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - HSM.crt",ErrorCodeEnum.HSM_CRT_FILE_SENDING_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//kbpk-0001.rsa
								sendFile(responseManager, vo.getKbpkRsaFile(), vo.getKbpkRsaFileSize(), "", KBPK_FILE, RSA_EXTENSION);
								// Success for each sendFile is judged only by the reader's last
								// message, not by the boolean that putFile returns.
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,90,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run - kbpk-0001.rsa",ErrorCodeEnum.KBPK_0001_RSA_FILE_SENDING_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								//kbpk-0001.rsa.sig
								sendFile(responseManager, vo.getKbpkSigFile(), vo.getKbpkSigFileSize(), "", KBPK_RSA_FILE, SIG_EXTENSION);
								handler.sendMessage(Message.obtain(handler, FILE_STATUS,99,0));
								if(isErrorResponse(responseManager.getMessage())){
									throw new MiuraException(CLASS_NAME,"run-kbpk-0001.rsa.sig",ErrorCodeEnum.KBPK_0001_RSA_SIG_FILE_SENDING_EXCEPTION.toString(),null,responseManager.getLogs());
								}
								
								// Injection runs only after all seven files are written; a false
								// result aborts with KEY_INJECT_FAILED before any status re-read.
								status = responseManager.C_p2peInject();
								if(status){
									handler.sendMessage(Message.obtain(handler, INSTALL));	
								}else{
									throw new MiuraException(CLASS_NAME,"run",ErrorCodeEnum.KEY_INJECT_FAILED.toString(),null,responseManager.getLogs());
								}
								
								// Status is read again so that P2PE_STATUS_INITIALISED is posted
								// only when the reader now reports 2 or more; otherwise INSTALL is
								// the last message.
								p2peStatus = responseManager.C_getp2peStatus();
								if(p2peStatus >= 2){
									handler.sendMessage(Message.obtain(handler, P2PE_STATUS_INITIALISED,ErrorCodeEnum.P2PE_STATUS_INITIALISED.toString()));	
								}
							}
						}else{ 
							handler.sendMessage(Message.obtain(handler, FILE_READING_ERROR));
						}
						
					}else{
						// The reader already reports status 2 or more, so it skips all file
						// exchange and gets the same success message as after a fresh injection.
						handler.sendMessage(Message.obtain(handler, P2PE_STATUS_INITIALISED,ErrorCodeEnum.P2PE_STATUS_INITIALISED.toString()));	
					}
				
			}
			
		} catch (NullPointerException e) {
			// A null anywhere in the sequence, such as a null terminal info or session value, is
			// reported as SOCKET_NOT_CONNECTED with the exception's message.
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,e.getMessage()));
			e.printStackTrace();
		}catch (DeviceException e) {
			handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,e.getMessage()));
			e.printStackTrace();
		}catch(IOException ioException){
			// I/O failures, including those from getting the socket streams, are reported with
			// this fixed text and no stack trace.
			handler.sendMessage(Message.obtain(handler, PED_STATUS,"Bluetooth Connection Failed"));	
		}catch(MiuraException mex){
			
			handler.sendMessage(Message.obtain(handler, PED_STATUS,mex.getMessage()));
			mex.printStackTrace();
		}catch(ServiceCallException e){
			// ServiceCallException is the only failure mapped to NETWORK_ERROR; every other
			// exception type not caught above becomes PED_STATUS with its message.
			handler.sendMessage(Message.obtain(handler, NETWORK_ERROR,e.getMessage()));
			e.printStackTrace();
		} 
		catch(Exception exception){
			handler.sendMessage(Message.obtain(handler, PED_STATUS, exception.getMessage()));	
			exception.printStackTrace();
		}finally{
			// Runs on every path, so the socket is closed after success and after any of the
			// failures above; errors while closing are posted as SOCKET_NOT_CONNECTED.
			try {
				if(socket!=null)
					socket.close();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,e.getMessage()));
			} catch (IOException e) {
				e.printStackTrace();
				handler.sendMessage(Message.obtain(handler, SOCKET_NOT_CONNECTED,e.getMessage()));
			}
		}
	}
 
	/** Loading Files from miura **/
	private static byte [] loadFile(ResponseManager responseManager,String fileName,String extention){
		// Returns the file bytes exactly as ResponseManager.getFile gives them; callers check the
		// reader's last message for errors rather than the returned array.
		return responseManager.getFile(fileName, extention);
	}
	
	/**Sending files to miura**/
	private static boolean sendFile(ResponseManager responseManager,byte[] file,long fileSize,String fileType,String fileName,String extName){
		// Passes its arguments straight to putFile in the same order and returns its result.
		return responseManager.putFile(file,fileSize,fileType,fileName,extName);
	}

	
	private static boolean verifyChecksum(byte[] file,String sha512Hex) throws DeviceException{
		if(file==null&&sha512Hex==null){
			return false;
		}
		String checkSum = Sha512Hasher.sha512Hex(String.valueOf(file));
		if(sha512Hex.equals(checkSum)){
			return true;
		}else{
			return false;
		}
		
	}
	
	/**
	 * A response counts as an error only when its message type equals "11", ignoring case; a null
	 * message counts as success, so a step with no response does not throw.
	 */
	private static boolean isErrorResponse(com.raltevan.sdk.miura.messages.Message message) {
		if(message!=null){
			if(message.getMessageType().equalsIgnoreCase("11")){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
		
	}

}
