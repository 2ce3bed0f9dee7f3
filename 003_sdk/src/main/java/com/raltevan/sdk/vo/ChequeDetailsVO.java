/*
 * Declares no fields of its own, so it carries only the inherited session values and server time.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Cheque payment details of a transaction.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChequeDetailsVO extends BaseVO {

	private static final long serialVersionUID = 576993598401160007L;

}
