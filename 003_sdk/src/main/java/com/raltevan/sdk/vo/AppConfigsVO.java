/*
 * Carries a single tipOption flag read by Jackson; unknown JSON properties are ignored, and an
 * absent flag stays false.
 */
package com.raltevan.sdk.vo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfigsVO extends BaseVO {
 
	private static final long serialVersionUID = -6667408120364810214L;
	private boolean tipOption;
	 
	
	public boolean isTipOption() {
		return tipOption;
	}

	public void setTipOption(boolean tipOption) {
		this.tipOption = tipOption;
	}

}
