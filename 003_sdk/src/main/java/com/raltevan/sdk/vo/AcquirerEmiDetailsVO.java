/*
 * Plain data holder for one acquirer EMI entry. It carries mapping and acquirer ids, a tenure, a
 * name, a description, an EMI amount and percentage, a transaction amount, a minimum bank amount
 * and a payment option code, each reached only through its getter and setter. Jackson fills it
 * from JSON through the setters, reads it through the getters, and ignores JSON properties that
 * have no match.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AcquirerEmiDetailsVO extends BaseVO {
    private static final long serialVersionUID = 6610427852608517375L;
    /**
     * All numeric fields are primitives, so a property missing from the JSON leaves 0 or 0.0,
     * which cannot be told apart from an explicit zero.
     */
    private long acquirerEmiMappingId;
    private long acquirerId;
    private long emiTenure;
    private String acquirerName;
    /**
     * Amounts and the percentage are doubles held in binary floating point, so arithmetic on them
     * can show rounding; for example, 0.1 + 0.2 gives 0.30000000000000004.
     */
    private double emiAmount;
    private double emiPercentage;
    private String description;
    private double transactionAmount;
    private double minBankAmount;
    private long paymentOptionCode;
    
    
    
    public long getPaymentOptionCode() {
	return paymentOptionCode;
    }
    public void setPaymentOptionCode(long paymentOptionCode) {
	this.paymentOptionCode = paymentOptionCode;
    }
    public double getMinBankAmount() {
        return minBankAmount;
    }
    public void setMinBankAmount(double minBankAmount) {
        this.minBankAmount = minBankAmount;
    }
    public long getAcquirerId() {
        return acquirerId;
    }
    public void setAcquirerId(long acquirerId) {
        this.acquirerId = acquirerId;
    }
    public long getEmiTenure() {
        return emiTenure;
    }
    public void setEmiTenure(long emiTenure) {
        this.emiTenure = emiTenure;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public double getEmiPercentage() {
        return emiPercentage;
    }
    public void setEmiPercentage(double emiPercentage) {
        this.emiPercentage = emiPercentage;
    }
    
    public long getAcquirerEmiMappingId() {
        return acquirerEmiMappingId;
    }
    public void setAcquirerEmiMappingId(long acquirerEmiMappingId) {
        this.acquirerEmiMappingId = acquirerEmiMappingId;
    }
    
    public String getAcquirerName() {
        return acquirerName;
    }
    public void setAcquirerName(String acquirerName) {
        this.acquirerName = acquirerName;
    }
    
    public double getEmiAmount() {
        return emiAmount;
    }
    public void setEmiAmount(double emiAmount) {
        this.emiAmount = emiAmount;
    }
    public double getTransactionAmount() {
        return transactionAmount;
    }
    public void setTransactionAmount(double transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

}
