/*
 * Decides whether the app has been activated by checking whether a preferences file exists under
 * the app's private data directory. It also starts activation by running an
 * AuthenicationRequestThread on a new background thread. The two methods share only the Context.
 * Activation results are not returned here; the request thread delivers them to the caller's
 * Handler.
 */
package com.raltevan.sdk.auth;

import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * This class is used to check the account activation and to trigger the account activation call if the
 * account is not already activated.  
 *   
 *
 */
public class  AccountValidator {

	private Context context;
	
	private String dataDir="/data/data/";
	private String prefsFile="/shared_prefs/mpay.xml";
	
	/**
	 * Constructor initialization of application Context. 
	 *   
	 * @param ctx
	 *            A value of Context object for accessing the application
	 *            package.
	 * 
	 */
	public AccountValidator(Context ctx){
		this.context=ctx;
	}
	
	/**
	 * Verify Account Activation is perform or not.  
	 * 
	 * return boolean
	 */
	public boolean isAccountActivated(){
		boolean result = false;
		
		String packageName=context.getPackageName();
		// For example, package com.example.app gives /data/data/com.example.app followed by
		// prefsFile. Only the file's existence decides the result; its contents are never read.
		String filePath=dataDir+packageName+prefsFile;
		File file=new File(filePath);
		if(file.exists()){
			result=true;
		}
	
		return result;
	}
	
	/**
	 * Starts the account activation by running AuthenicationRequestThread on a new Thread. 
	 * 
	 * @param mHandler
	 *            A reference of Handler object for posting response to calling
	 *            activity from Thread.
	 * @param shopAPIKey
	 *            A value of SHOP API-KEYobject.
	 * @param partnerAPIKey
	 *            - A valus of PARTNER API-KEY
	 * @throws RuntimeExcepion
	 * return void
	 */
	public void accountActivation(Handler mHandler, String shopAPIKey, String partnerAPIKey) throws RuntimeException{
		
		AuthenicationRequestThread mRequestThread = new AuthenicationRequestThread(context,mHandler,shopAPIKey,partnerAPIKey);
		// Each call starts a separate thread and a separate request, and the method returns as
		// soon as the thread starts.
		Thread thread = new Thread(mRequestThread);
		thread.start();
		
	}

}
