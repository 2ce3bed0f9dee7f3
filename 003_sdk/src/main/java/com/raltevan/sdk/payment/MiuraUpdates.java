/*
 * Starts reader update and check jobs, each as a Runnable on its own new Thread, with results
 * coming back through the shared Handler. checkUpdates uses only the context and handler. The
 * three upgrade methods pass MiuraUpdatesThread a type code of 1, 2 or 3 with the matching service
 * path. miuraGetFile passes code 4 with an empty path and no VO.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;

import com.raltevan.sdk.vo.MiuraUpdatesVO;

/**
 * MiuraUpdates class  provides the static constants and methods which are 
 * required for the Miura card reader updates .
 *
 */
public class MiuraUpdates {
	private Context context;
	private Handler handler;
	private String bluetoothAddress;
	/**
	 * The address and vo are set only by the four-argument constructor. After the two-argument one
	 * they stay null and are passed on as null to every MiuraUpdatesThread.
	 */
	private MiuraUpdatesVO vo ;
	/**
	 * Relative paths handed to MiuraUpdatesThread for the OS, MPI and configuration upgrades
	 * respectively.
	 */
	public static final String MIURA_OS_UPGRADE_SERVICEPATH = "/MiuraUpgrade/os";
	public static final String MIURA_MPI_UPGRADE_SERVICEPATH = "/MiuraUpgrade/mpi";
	public static final String MIURA_CFG_UPGRADE_SERVICEPATH = "/MiuraUpgrade/cfg";
	
	/**
	 * Constructor for MiuraUpdates.
	 * @param context
	 * @param handler
	 */
	public MiuraUpdates(final Context context,Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	public MiuraUpdates(final Context context,Handler handler,String bluetoothAddress,MiuraUpdatesVO miuraUpdatesVO){
		this.context = context;
		this.handler = handler;
		this.bluetoothAddress = bluetoothAddress;
		vo = miuraUpdatesVO;
	}
	
	/**
	 * Method to check for device updates from the host
	 */
	public void checkUpdates(){
		CheckDeviceUpdates miuraUpdates = new CheckDeviceUpdates(context, handler);
		// Each call starts a new thread and keeps no reference to it, so repeated calls run in
		// parallel and cannot be cancelled from here.
		Thread thread = new Thread(miuraUpdates);
		thread.start();
	}
	
	public void miuraOSUpdate(){
		MiuraUpdatesThread miuraUpdates = new MiuraUpdatesThread(context,handler,bluetoothAddress,1, MIURA_OS_UPGRADE_SERVICEPATH,vo);
		Thread thread = new Thread(miuraUpdates);
		thread.start();
		
	}
	
	public void miuraMPIUpdate(){
		MiuraUpdatesThread miuraUpdates = new MiuraUpdatesThread(context,handler,bluetoothAddress,2,MIURA_MPI_UPGRADE_SERVICEPATH,vo);
		Thread thread = new Thread(miuraUpdates);
		thread.start();
	}
	
	public void miuraCFGUpdate(){
		MiuraUpdatesThread miuraUpdates = new MiuraUpdatesThread (context,handler,bluetoothAddress,3,MIURA_CFG_UPGRADE_SERVICEPATH,vo);
		Thread thread = new Thread(miuraUpdates);
		thread.start();
	}
	
	public void miuraGetFile(){
		// Unlike the upgrade methods, this one passes a null VO rather than the stored one.
		MiuraUpdatesThread miuraUpdates = new MiuraUpdatesThread(context,handler,bluetoothAddress,4,"",null);
		Thread thread = new Thread(miuraUpdates);
		thread.start();
		
	}
	
}
