/*
 * Gathers the data of one transaction as a mutable bean that Jackson maps to and from JSON: the
 * host request and host response, customer, cheque and emiDetailsVO details, ids, refund amount,
 * status and raw signature and log bytes. Each field is set and read independently, and no method
 * checks that the request, the response and the approval flag agree.
 */
package com.raltevan.sdk.vo;

import com.raltevan.sdk.miura.request.HostRequest;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionVO extends BaseVO implements Serializable{


	private static final long serialVersionUID = -2286392385259070634L;
	private HostRequest hostRequest;
	/**
	 * Boxed so that null can mean no refund amount was given; unboxing a null into a double throws
	 * NullPointerException.
	 */
	private Double refundAmount;
	/**
	 * Jackson names this property rrn from the getter, not RRN from the field.
	 */
	private String RRN;
	private CustomerDetailsVO customerDetails;
	private String merchantRefInvoiceNo;
	/**
	 * Signature and log bytes are stored and returned as the same array reference and are never
	 * copied.
	 */
	private byte[] signature;
	private byte[] pedLog;	
	private String paymentType;
	/**
	 * The JavaBeans accessors isApproved and setApproved make the JSON property approved; it
	 * defaults to false.
	 */
	private boolean isApproved;
	private ChequeDetailsVO chequeDetailsVO;
	/**
	 * Both ids default to 0 when never set, so 0 cannot be told apart from an absent id.
	 */
	private long transactionId;
	private long paymentId;
	private HostResponse hostResponse;
	private AcquirerEmiDetailsVO emiDetailsVO;
	private String status;

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public AcquirerEmiDetailsVO getEmiDetailsVO() {
		return emiDetailsVO;
	}
	public void setEmiDetailsVO(AcquirerEmiDetailsVO emiDetailsVO) {
		this.emiDetailsVO = emiDetailsVO;
	}
	public long getTransactionId() {
		return transactionId;
	}
	public HostResponse getHostResponse() {
		return hostResponse;
	}
	public void setHostResponse(HostResponse hostResponse) {
		this.hostResponse = hostResponse;
	}
	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
	public long getPaymentId() {
		return paymentId;
	}
	public void setPaymentId(long paymentId) {
		this.paymentId = paymentId;
	}
	public byte[] getSignature() {
		return signature;
	}
	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
	public byte[] getPedLog() {
		return pedLog;
	}
	public void setPedLog(byte[] pedLog) {
		this.pedLog = pedLog;
	}
	public String getPaymentType() {
		return paymentType;
	}
	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
	public boolean isApproved() {
		return isApproved;
	}
	public void setApproved(boolean isApproved) {
		this.isApproved = isApproved;
	}
	public ChequeDetailsVO getChequeDetailsVO() {
		return chequeDetailsVO;
	}
	public void setChequeDetailsVO(ChequeDetailsVO chequeDetailsVO) {
		this.chequeDetailsVO = chequeDetailsVO;
	}
	public HostRequest getHostRequest() {
		return hostRequest;
	}
	public void setHostRequest(HostRequest hostRequest) {
		this.hostRequest = hostRequest;
	}
	public Double getRefundAmount() {
		return refundAmount;
	}
	public void setRefundAmount(Double refundAmount) {
		this.refundAmount = refundAmount;
	}
	public String getRRN() {
		return RRN;
	}
	public void setRRN(String rRN) {
		RRN = rRN;
	}
	public CustomerDetailsVO getCustomerDetails() {
		return customerDetails;
	}
	public void setCustomerDetails(CustomerDetailsVO customerDetails) {
		this.customerDetails = customerDetails;
	}
	public String getMerchantRefInvoiceNo() {
		return merchantRefInvoiceNo;
	}
	public void setMerchantRefInvoiceNo(String merchantRefInvoiceNo) {
		this.merchantRefInvoiceNo = merchantRefInvoiceNo;
	}
	

}
