package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;

import com.raltevan.sdk.vo.MiuraUpdatesVO;

/**
 * Each public method starts a new thread and returns at once. Nothing here stops two updates from
 * running at the same time.
 */
public class MiuraUpdates {
	
	/** The context. */
	private Context context;
	
	/** The handler. */
	private Handler handler;
	
	/** The bluetooth address. */
	private String bluetoothAddress;
	
	/** The Constant MIURA_OS_UPGRADE_SERVICEPATH. */
	public static final String MIURA_OS_UPGRADE_SERVICEPATH = "/MiuraUpgrade/os";
	
	/** The Constant MIURA_MPI_UPGRADE_SERVICEPATH. */
	public static final String MIURA_MPI_UPGRADE_SERVICEPATH = "/MiuraUpgrade/mpi";
	
	/** The Constant MIURA_CFG_UPGRADE_SERVICEPATH. */
	public static final String MIURA_CFG_UPGRADE_SERVICEPATH = "/MiuraUpgrade/cfg";
	
	/** The vo. */
	private MiuraUpdatesVO vo;
	
	
	/**
	 * Instantiates a new miura updates.
	 *
	 * @param context the context
	 * @param handler the handler
	 */
	public MiuraUpdates(Context context, Handler handler) {
		// This constructor leaves bluetoothAddress and vo null, and the update methods then pass
		// them on as null. Only checkUpdates uses neither.
		this.context = context;
		this.handler = handler;		
	}
	
	/**
	 * Instantiates a new miura updates.
	 *
	 * @param context the context
	 * @param handler the handler
	 * @param bluetoothAddress the bluetooth address
	 * @param vo the vo
	 */
	public MiuraUpdates(Context context, Handler handler, String bluetoothAddress,
			MiuraUpdatesVO vo) {
		this.context = context;
		this.handler = handler;
		this.bluetoothAddress = bluetoothAddress;
		this.vo = vo;
	}
	
	
	/**
	 * Check updates.
	 */
	public void checkUpdates(){
		UpdatesChecker updates = new UpdatesChecker(context,handler);
		Thread updateChecker = new Thread(updates);
		updateChecker.start();
	}
	
	/**
	 * miura os update
	 */
	public void miuraOSUpdate(){
		// Operation code 1 goes with the OS path. The MPI update uses 2, configuration uses 3 and
		// miuraGetFile uses 4.
		MiuraUpdatesThread miuraUpdatesThread = new MiuraUpdatesThread(context,handler,bluetoothAddress,1,MIURA_OS_UPGRADE_SERVICEPATH,vo);
		Thread miuraOsUpdateThread = new Thread(miuraUpdatesThread);
		miuraOsUpdateThread.start();
	}
	
	
	/**
	 * This method does the upgrade of miura mpi components
	 */
	public void miuraMPIUpdate(){
		MiuraUpdatesThread miuraUpdatesThread = new MiuraUpdatesThread(context,handler,bluetoothAddress,2,MIURA_MPI_UPGRADE_SERVICEPATH,vo);
		Thread miuraMpiUpdateThread = new Thread(miuraUpdatesThread); 
		miuraMpiUpdateThread.start();
	}
	
	/**
	 * This method upgrades miura configuration
	 */
	public void miuraCFGUpdate(){
		MiuraUpdatesThread miuraUpdatesThread = new MiuraUpdatesThread(context, handler,bluetoothAddress,	3,MIURA_CFG_UPGRADE_SERVICEPATH,vo);
		Thread miuraConfigUpdateThread = new Thread(miuraUpdatesThread);
		miuraConfigUpdateThread.start();
	}
	
	
	/**
	 * Starts fetching the file in a background thread.
	 */
	public void miuraGetFile(){
		// Code 4 is always sent with an empty service path and a null vo, whichever constructor
		// built this object.
		MiuraUpdatesThread miuraUpdatesThread = new MiuraUpdatesThread(context,	handler,bluetoothAddress, 4,"",null);
		Thread miuraGetFileThread = new Thread(miuraUpdatesThread);
		miuraGetFileThread.start();
	}
}
