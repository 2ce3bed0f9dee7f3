/*
 * Runnable that fetches device update data from the host and reports the outcome to a Handler. run
 * builds a request from the user id, token and merchant id in shared preferences, calls the update
 * version path, and on HTTP 200 with a body sends SUCCESS with the parsed object; any other code,
 * or a 200 with no body, sends FAIL with an error text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.BaseVO;
import com.raltevan.sdk.vo.MiuraUpdatesVO;

public class CheckDeviceUpdates implements Runnable, PaymentTransactionConstants {

    private Context context;
    private Handler handler;

    public static final String MIURA_CFG_UPGRADE_SERVICEPATH = "/MiuraUpgrade/miuraVersion";

    public CheckDeviceUpdates(Context context, Handler handler){
        this.context=context;
        this.handler=handler;
    }

    @Override public void run() {

        try{
            SharedPreferenceDataUtil prefs= new SharedPreferenceDataUtil(context);

            BaseVO vo= new BaseVO();
            vo.setUserId( prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
            // The token key is the user id followed by "token"; a user id of 42 gives the key
            // 42token.
            vo.setToken( prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token" ));
            vo.setMerchantId(prefs.getMerchantId());
            BaseService baseService= ServiceInitiation.getMiuraOSUpdate(context,vo,UtilManager.getHostURL()+MIURA_CFG_UPGRADE_SERVICEPATH);
            byte[] response=baseService.getResponse();
            if(baseService.getResponseCode()==200){
                // A 200 with no body is treated as a failure rather than handed to the JSON
                // converter.
                if(response==null){
                    throw new ServiceCallException("No Data received");
                }

                MiuraUpdatesVO data= new MiuraUpdatesVO();
                data=(MiuraUpdatesVO) ObjectMapperUtil.convertJSONToObject(response,data);
                handler.sendMessage(Message.obtain(handler,SUCCESS,data));
            }else{
                throw new ServiceCallException(UtilManager.errorMessage(response));
            }
        }catch (ServiceCallException e) {
            e.printStackTrace();
            handler.sendMessage(Message.obtain(handler,FAIL,e.getMessage()));
        }

    }
}
