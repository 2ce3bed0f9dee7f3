package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

/**
 * Stand-in for the Newland ME3x SDK's EMV transaction of a chip card: started with its amounts, finished with the issuer's answer.
 */
public interface EmvTransController {

	void startEmv(int transactionKind, int transactionType, BigDecimal amount, BigDecimal cashback, boolean forceOnline);

	void startEmv(int transactionKind, int transactionType, BigDecimal amount, boolean forceOnline);

	void secondIssuance(SecondIssuanceRequest request);
}
