/*
 * Pairs a transaction with a host response as a Jackson-mapped bean; the two references are
 * independent, so nothing keeps this hostResponse equal to the one inside transactionVO.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentDetailsVO extends BaseVO {

	private static final long serialVersionUID = -1112709180465129820L;
	private TransactionVO transactionVO;
	private HostResponse hostResponse;
	
	
	public TransactionVO getTransactionVO() {
		return transactionVO;
	}
	public void setTransactionVO(TransactionVO transactionVO) {
		this.transactionVO = transactionVO;
	}
	public HostResponse getHostResponse() {
		return hostResponse;
	}
	public void setHostResponse(HostResponse hostResponse) {
		this.hostResponse = hostResponse;
	}
	
	
}
