/*
 * Runnable that fetches EMI data from the host and hands it to a Handler. bankSelected picks the
 * call: false posts a new BaseVO with the user id, token and merchant id to the acquirer banks
 * path, while true fills those values and the parsed amount into the caller's selected details
 * object and posts that to the acquirer details path. Both branches parse the reply into a list
 * and send SUCCESS with a non-empty list; an empty or null list, an HTTP 500, any other code, or a
 * caught exception sends FAIL with a text.
 */
package com.raltevan.sdk.payment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.enums.ServiceResponseCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;
import com.raltevan.sdk.service.BaseService;
import com.raltevan.sdk.service.ServiceInitiation;
import com.raltevan.sdk.util.ObjectMapperUtil;
import com.raltevan.sdk.util.SharedPreferenceDataUtil;
import com.raltevan.sdk.util.UtilManager;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.BaseVO;

import java.util.ArrayList;

public class EMITransaction implements Runnable,PaymentTransactionConstants{

    private Context context;
    private Handler handler;

    /**
     * Assigned inside run on each call and read only there.
     */
    private BaseService baseService;

    /**
     * Built once in each constructor, so both branches of run read the same preferences wrapper.
     */
    private SharedPreferenceDataUtil prefs;

    private String amount;

    private AcquirerEmiDetailsVO selectedEmiDetails;

    private boolean bankSelected;

    public static final String ACQUIREREMIDETAILS_SERVICEPATH = "/payment/acquirerEmiDetails";
    public static final String ACQUIRERBANKS_SERVICEPATH = "/payment/acquirerBanks";

    /**
     * Leaves amount and selectedEmiDetails null and bankSelected false, so run always takes the
     * bank list branch.
     */
    public EMITransaction(Context context, Handler handler){
        this.context=context;
        this.handler=handler;
        this.prefs= new SharedPreferenceDataUtil(context);
    }
    /**
     * With bankSelected true, selectedEmiDetails must be non-null and amount must parse as a
     * double, since run writes to the one and parses the other.
     */
    public EMITransaction(Context context, Handler handler, String amount, AcquirerEmiDetailsVO selectedEmiDetails,boolean bankSelected){
        this.context=context;
        this.handler=handler;
        this.amount=amount;
        this.bankSelected=bankSelected;
        this.selectedEmiDetails=selectedEmiDetails;
        this.prefs= new SharedPreferenceDataUtil(context);
    }

    @Override public void run() {
        // The branch is fixed at construction; bankSelected never changes after it.
        if(!bankSelected){
            try{

                BaseVO vo= new BaseVO();
                vo.setUserId( prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
                // Looks up the token under the user id with "token" appended.
                vo.setToken( prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token" ));
                vo.setMerchantId(prefs.getMerchantId());
                baseService= ServiceInitiation.getEMIBankList(context,vo,UtilManager.getHostURL()+ACQUIRERBANKS_SERVICEPATH);
                byte[] response=baseService.getResponse();
                if(baseService.getResponseCode()==200){
                    ArrayList<AcquirerEmiDetailsVO> acquirerBanksList = new ArrayList<AcquirerEmiDetailsVO>();
                    acquirerBanksList = ObjectMapperUtil.convertJSONToBankList(response);
                    // A null list counts as empty here, so both give FAIL with "No record found".
                    if(acquirerBanksList!= null && acquirerBanksList.size()>0)
                        handler.sendMessage(Message.obtain(handler,SUCCESS,acquirerBanksList));
                    else 
                        handler.sendMessage(Message.obtain(handler,FAIL, "No record found"));
                }else if(baseService.getResponseCode()==500){
                    // Only a 500 reads the reply body for error text; other non-200 codes go
                    // through the enum lookup below.
                    handler.sendMessage(Message.obtain(handler,FAIL,UtilManager.errorMessage(response)));
                }else{
                    // Any other code maps to the constant named "S" plus the code; for example,
                    // 404 gives S404. valueOf throws IllegalArgumentException when no such
                    // constant exists, which the catch below reports as 1019.
                    ServiceResponseCodeEnum responseCode=ServiceResponseCodeEnum.valueOf("S"+baseService.getResponseCode());
                    // The FAIL text is the found constant's toString.
                    handler.sendMessage(Message.obtain(handler,FAIL,responseCode.toString()));
                }

            }catch(ServiceCallException e){
                e.printStackTrace();
                handler.sendMessage(Message.obtain(handler,FAIL,e.getMessage()));
            }catch(IllegalArgumentException e){
                e.printStackTrace();
                handler.sendMessage(Message.obtain(handler,FAIL,ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
            }
        }else{
            try{
                // These setters change the caller's own object, so after run it holds the user id,
                // token, merchant id and amount.
                selectedEmiDetails.setUserId( prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId()));
                selectedEmiDetails.setToken( prefs.getToken(prefs.getUserIdByEmailOrMobileNo(prefs.getCurrentUserLoginId())+"token" ));
                selectedEmiDetails.setMerchantId(prefs.getMerchantId());
                // parseDouble throws NumberFormatException for non-numeric text, which the
                // IllegalArgumentException catch reports as 1019, and NullPointerException for
                // null, which is not caught here.
                selectedEmiDetails.setTransactionAmount(Double.parseDouble(amount));
                baseService= ServiceInitiation.getEMIBankList(context,selectedEmiDetails,UtilManager.getHostURL()+ACQUIREREMIDETAILS_SERVICEPATH);
                byte[] response=baseService.getResponse();
                // Reply handling matches the bank list branch, with the same 200, 500 and
                // other-code cases.
                if(baseService.getResponseCode()==200){
                    ArrayList<AcquirerEmiDetailsVO> acquirerBanksList = new ArrayList<AcquirerEmiDetailsVO>();
                    acquirerBanksList = ObjectMapperUtil.convertJSONToBankList(response);
                    if(acquirerBanksList!= null && acquirerBanksList.size()>0)
                        handler.sendMessage(Message.obtain(handler,SUCCESS,acquirerBanksList));
                    else
                        handler.sendMessage(Message.obtain(handler,FAIL, "No record found"));
                }else if(baseService.getResponseCode()==500){
                    handler.sendMessage(Message.obtain(handler,FAIL,UtilManager.errorMessage(response)));
                }else{
                    ServiceResponseCodeEnum responseCode=ServiceResponseCodeEnum.valueOf("S"+baseService.getResponseCode());
                    handler.sendMessage(Message.obtain(handler,FAIL,responseCode.toString()));
                }

            }catch(ServiceCallException e){
                e.printStackTrace();
                handler.sendMessage(Message.obtain(handler,FAIL,e.getMessage()));
            }catch(IllegalArgumentException e){
                e.printStackTrace();
                handler.sendMessage(Message.obtain(handler,FAIL,ErrorCodeEnum.HOST_RUNTIME_EXCEPTION.toString()));
            }
        }
    }

}
