/*
 * Wraps one Android SharedPreferences file, named by APPLICATION_INFORMATION, with typed getters
 * and setters for device settings, session values and per-user login state. Each instance opens
 * the file once in its constructor and keeps a single Editor. Every setter and remove method only
 * stages a change on that editor, and nothing reaches storage or becomes visible to the getters
 * until commit() or update() runs. Getters read straight from the SharedPreferences object and
 * fall back to a fixed default when a key is absent. Methods that take a key argument share the
 * file with the fixed key constants, so a caller key equal to one of them overwrites that entry.
 */
package com.raltevan.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.raltevan.sdk.exception.DeviceException;
import com.raltevan.sdk.security.SHAH512Hash;

/**
 * methods to store/retrieve shared preferences
 */
public class SharedPreferenceDataUtil {
	
	/**
	 * Every instance opens this same file, so a value committed through one instance can be read
	 * through another.
	 */
	public static final String APPLICATION_INFORMATION = "mpay";
	/**
	 * The constructor creates this editor once and every setter reuses it, so staged changes pile
	 * up across calls until commit() or update(). Two instances hold separate editors, and each
	 * must commit its own changes.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	public static final String CURRENT_USER_LOGIN_ID="currentUserLoginId";
	public static final String TOKEN="token";
	public static final String TIP_FLAG="tipFlag";
	public static final String TERMINAL_ID="terminalId";
	public static final String PIN_ID="pinId";
	public static final String ITEM_POSITION="itemPosition";
	public static final String CARD_READER_POSITION ="cardReaderPosition";
	public static final String PRINTER_POSITION="printerPosition";
	public static final String SCREEN_LOCK_POSITION="screenLockPosition";
	public static final String SCREEN_LOCK_TIME="screenLockTime";
	public static final String ORDER_ID="orderId";
	public static final String BLUETOOTH_ADDRESS="bluetoothAddress";
	public static final String IS_ADMIN="isAdmin";
	public static final String BLUETOOTH_PRINTER_ADDRESS="bluetoothPrinterAddress";
	public static final String ALGO_NOT_FOUND="SHA512 Algorithm not found";
	public static final String LANGUAGE="language";  
	public static final String COUNTRY="country"; 
	public static final String TRANSACTION_TYPE="transactionType";
	public static final String PAYMENT_TYPE="paymentType";
	public static final String CUSTOMER_MOBILE_NO="customerMobileNo";
	public static final String CUSTOMER_EMAIL_ID="customerEmailId";
	public static final String MERCHANT_ID="merchantId";
	public static final String MERCHANT_NAME="merchantName";
	public static final String PROFILE_BG_IMAGE="profileBGImage";
	public static final String PROFILE_IMAGE="profileImage";
	public static final String USER_LIST="userList";
	 
	
	/**
	 * Passes Context.MODE_APPEND as the mode argument. A null context throws NullPointerException
	 * here, before any field is set.
	 */
	public SharedPreferenceDataUtil(Context context){
		prefs=context.getSharedPreferences(APPLICATION_INFORMATION, Context.MODE_APPEND);
		editor=prefs.edit();
	}

	public void setOrderId(long orderId){

	
		// This change is only staged, so getOrderId keeps returning the previous value until
		// commit() or update() is called.
		editor.putLong(ORDER_ID, orderId);
		    
 
	}
	
	public long getOrderId(Context context){
		long  id=0;
		// Returns 0 when no order id has been committed, which cannot be told apart from a stored
		// 0.
		id=prefs.getLong(ORDER_ID, 0);
		return id;
	}
	
	/**
	 * @return hashed app pin
	 */
	public String getAppPin(){

	 	 
		// Returns the SHA-512 hash that setAppPin(String) stored, or null when none has been
		// committed. A PIN check must hash the entered value the same way before comparing.
		String pinId=prefs.getString(PIN_ID, null);
	   
		return  pinId;
	}

	public void setSelectedItemPosition(int itemPosition){
	
		editor.putInt(ITEM_POSITION, itemPosition);  
			
	}	

	public int getItemPosition()  {
	  
		int itemPosition=0;
		// This getter and the other position getters return 0 when unset, the same value as an
		// explicitly stored position 0.
		itemPosition=prefs.getInt(ITEM_POSITION, 0);
		return itemPosition;
	}

	public void setSelectedCardReaderPosition(int position){
		
		editor.putInt(CARD_READER_POSITION, position);  
			
			
	}

	public int getSelectedCardReaderPosition(){
		 
		int position=0;
		position=prefs.getInt(CARD_READER_POSITION, 0);
		return position;
	}
	
	public void setSelectedPrinterPosition(int position){
		 
		editor.putInt(PRINTER_POSITION, position);  
			
			 
	}

	public int getSelectedPrinterPosition(){
		
		int position=0;
		position=prefs.getInt(PRINTER_POSITION, 0);
		return position;
	}

	/**
	 * @param time screen lock time
	 */
	public void setSelectedScreenLockTime(long time){
		 
		editor.putLong(SCREEN_LOCK_TIME, time);  
				
	}

	public long getSelectedScreenLockTime(){
		
		 long time=60000;
		 // Falls back to 60000 when nothing has been committed, and this read replaces the local
		 // initial value.
		 time=prefs.getLong(SCREEN_LOCK_TIME, 60000);
		 return time;
	}
	
	/**
	 * @param position screen lock position
	 */
	public void setSelectedScreenLockPosition(int position){
		 
			editor.putInt(SCREEN_LOCK_POSITION, position);  
					
	
	}

	public int getSelectedScreenLockPosition(){
		
		int position=0;
		position=prefs.getInt(SCREEN_LOCK_POSITION, 0);
		return position;
	}

	/**
	 * stores App Pin as a SHA-512 hash
	 */
	public boolean setAppPin(String positonPin) throws DeviceException{

	 	// The PIN is hashed before it is put, so the plain value is never written to preferences.
	 	// If the hash call throws DeviceException, nothing is staged and the exception reaches the
	 	// caller. A return of true only means the hash was staged, not committed.
	 	String pinEncrypted=SHAH512Hash.getSHAEncryptedString(positonPin);
		editor.putString(PIN_ID, pinEncrypted); 
		    
		return true;
	}
	 
	public boolean getTipFlag(){
		return prefs.getBoolean(TIP_FLAG,false);
	}
	
	public void setTipFlag(boolean tipflag){
		
		editor.putBoolean(TIP_FLAG, tipflag);
		
	}
	/**
	 * get bluetooth Address
	 */
	public String getBluetoothAddress(){
	 
		return prefs.getString(BLUETOOTH_ADDRESS, null);
	}
	/**
	 * stores bluetooth Address
	 */
	public boolean setBluetoothAddress(String bluetoothAddress){
	 
		editor.putString(BLUETOOTH_ADDRESS, bluetoothAddress); 
		    
		return true;
	}
	
	
	/**
	 * get bluetooth Printer Address	 
	 */
	public String getBluetoothPrinterAddress(){
	 
		return prefs.getString(BLUETOOTH_PRINTER_ADDRESS, null);
	}
	
	/**
	 * stores bluetooth Printer Address
	 */
	public boolean setBluetoothPrinterAddress(String bluetooth){
	 
		editor.putString(BLUETOOTH_PRINTER_ADDRESS, bluetooth); 
		    
		return true;
	}
	
	/**
	 * stores Terminal Id
	 */
	public boolean setTerminalId(String terminalId){

	 	 
		editor.putString(TERMINAL_ID, terminalId); 
		    
		return true;
	}
	
	/**
	 * get terminal Id
	 */
	public String getTerminalId(){
	 
		return prefs.getString(TERMINAL_ID, null);
	}
	
	/**
	 * stores current user login Id
	 */
	public boolean setCurrentUserLoginId(String loginId){

	 	 
		editor.putString(CURRENT_USER_LOGIN_ID, loginId); 
		    
		return true;
	}
	
	 
	/**
	 * returns currently logged id
	 */
	public String getCurrentUserLoginId(){
	 
		return prefs.getString(CURRENT_USER_LOGIN_ID, null);
	}
	
	/**
	 * sets selected language
	 * @param language
	 * @param country
	 */
	public void setSelectedLanguage(String language,String country){
	 
		// Both values are staged together, so one commit stores them as a pair.
		editor.putString(LANGUAGE, language);
		editor.putString(COUNTRY, country);
		 
	}
	
	/**
	 * @return ISO language
	 */
	public String   getSelectedLanguage(){
	 
		// On Android, putting a null string removes the key. A null language or country passed to
		// setSelectedLanguage therefore makes this getter fall back to "en", and getCountryName to
		// "IN".
		return prefs.getString(LANGUAGE,"en");
	}
	/**
	 * @return ISO 2 country
	 */
	public String  getCountryName(){
	 
		return prefs.getString(COUNTRY,"IN");
	}

	public void setTransactionType(String transType){
	 
		editor.putString(TRANSACTION_TYPE, transType);
		 
	}
	
	public String getTransactionType(){
	 	return prefs.getString(TRANSACTION_TYPE,"SALE");
		
	}
	
	public void setPaymentType(String paymentId){
		 
		editor.putString(PAYMENT_TYPE, paymentId);
		 
	}
	
	public String getPaymentType(){
		 
		return prefs.getString(PAYMENT_TYPE, null);
		 
	}

	public void setCustomerMobileNo(String customerMobileNo){
		 
		editor.putString(CUSTOMER_MOBILE_NO, customerMobileNo);
		 
	}

	public String getCustomerMobileNo(){
		 
		return prefs.getString(CUSTOMER_MOBILE_NO, null);
		 
	}

	public void setCustomerEmailId(String customerEmailId){
		 
		editor.putString(CUSTOMER_EMAIL_ID, customerEmailId);
		 
	}
	
	public String getCustomerEmailId(){
		 
		return prefs.getString(CUSTOMER_EMAIL_ID, null);
		 
	}
	
	public void setToken(String key,String token){
		// The caller chooses the key, and removeToken must be given the same key to clear it.
		editor.putString(key, token);
	}
	
	public String getToken(String key){	 
		
		return prefs.getString(key, null);
	 
	}

	public void setMerchantId(String merchantId){
		 
		editor.putString(MERCHANT_ID, merchantId);
		 
	}

	public String getMerchantId(){
		 
		return prefs.getString(MERCHANT_ID, null);
		 
	}

	public void setMerchantName(String merchantName){
		 
		editor.putString(MERCHANT_NAME, merchantName);
		 
	}

	public String getMerchantName(){
		 
		return prefs.getString(MERCHANT_NAME, null);
		 
	}
	
	public void setOutletId(String key,long value){
		editor.putLong(key, value);
	}
	
	public long getOutletId(String key){	 
		
		return prefs.getLong(key, 0);
	 
	}

	public void setAppPin(String key,String value){
		// Unlike setAppPin(String), this overload stores value as given, with no hashing, under
		// the caller's key. getAppPin(String) reads it back from that key.
		editor.putString(key, value);
	}
	
	public String getAppPin(String key){	 
			return prefs.getString(key, null);	 
	}
	 
	public void setUserEmailId(String key,long value){
		// setUserEmailId and setUserMobileNo both store a long under the caller's key, and
		// getUserIdByEmailOrMobileNo reads either one back, returning 0 when the key is absent.
		// Example: after setUserMobileNo(k, 42) and commit(), getUserIdByEmailOrMobileNo(k)
		// returns 42.
		editor.putLong(key, value);
	}
	
	
	public void setUserMobileNo(String key,long value){
		editor.putLong(key, value);
	}
	
	public long getUserIdByEmailOrMobileNo(String key){	 
		return prefs.getLong(key, 0);
	}

	/**
	 * stores the result of loading a Newland reader's keys under its terminal id
	 */
	public void setloadRKIkeysME30SUpdate(String terminalId,String status){
		// The terminal id itself is the key, so its value sits in the same namespace as every
		// other key in the file.
		editor.putString(terminalId, status);
	}
	
	public void setProfileBGImagePath(String imagePath){
		editor.putString(PROFILE_BG_IMAGE, imagePath);
	}
	
	public String getProfileBGImagePath(){
		return prefs.getString(PROFILE_BG_IMAGE, null);
	}
	
	public void setProfileImagePath(String imagePath){
		editor.putString(PROFILE_IMAGE, imagePath);
	}
	
	public String getProfileImagePath(){
		return prefs.getString(PROFILE_IMAGE, null);
	}
	
	public void setUserList(String usersList){
		editor.putString(USER_LIST, usersList);
	}
	
	public String getUserList(){
		return prefs.getString(USER_LIST, null);
	}
	
	
	public boolean commit(){
		// Writes all staged changes synchronously and returns true only if the write to storage
		// succeeded.
		return editor.commit();
	}
	public void update(){
		// apply() updates memory at once and queues an asynchronous write, and commit() then
		// writes synchronously. The result of commit() is dropped here, so callers that need
		// success or failure use commit().
		editor.apply();
	editor.commit();
	}

	public void removeToken(String key){
		// Each remove method stages a removal on the shared editor, and the key disappears only
		// after commit() or update().
		editor.remove(key);
	}

	public void removeAppPin(String key){
		editor.remove(key);
	}

	public void removeUserId(String key){
		editor.remove(key);
	}

	/**
	 * To set the user account is blocked or not.
	 * @param key
	 * @param accountBlocked
     */
	public void setUserAccountBlock(String key,boolean accountBlocked){
		// isAccountBlocked returns false when the key is absent, so an account whose block was
		// removed reads as not blocked.
		editor.putBoolean(key, accountBlocked);
	}

	/**
	 * Get user account is blocked or not.
	 * @param key
     */
	public boolean isAccountBlocked(String key){
		return prefs.getBoolean(key, false);
	}

	/**
	 * Remove the user account block.
	 * @param key
     */
	public void removeUserAccountBlock(String key){
		editor.remove(key);
	}

	/**
	 * set failed login attempt count.
	 * @param key
	 * @param count
     */
	public void setLoginAttemptCount(String key,int count){
		// getLoginAttemptCount returns 0 when the key is absent. Example: read 2, store 3, then
		// commit, and the next read sees 3.
		editor.putInt(key,count);
	}

	/**
	 * Get failed login attempt count
	 * @param key
     */
	public int getLoginAttemptCount(String key){
		 return prefs.getInt(key,0);
	}

	/**
	 * remove failed login attempt count.
	 * @param key
     */
	public void removeLoginAttemptCount(String key){
		 editor.remove(key);
	}

}
