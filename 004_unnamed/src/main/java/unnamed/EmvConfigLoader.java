/*
 * Loads a fixed series of EMV configuration sets into the reader's EMV module, then hands control
 * to onEmvConfigLoaded. Each loadEmvConfig call pairs a set number with its five EmvConfigValuesVO
 * constants, CONFIG_n_0 through CONFIG_n_4. The calls run one after another against the same
 * module. The first exception skips every remaining set and onEmvConfigLoaded, reports FAIL under
 * processor.reportId and posts the exception message as an error.
 */
package unnamed;

import android.os.Message;

import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.emv.EmvModule;
import com.raltevan.sdk.interfaces.PaymentTransactionConstants;

final class EmvConfigLoader implements Runnable {
    /**
     * The processor's reporter, reportId and handler are used only on the failure path; success is
     * handed on through onEmvConfigLoaded.
     */
    final PaymentProcessor processor;
    EmvConfigLoader(PaymentProcessor paymentProcessor) {
        this.processor = paymentProcessor;
    }

    @Override
    public final void run() {
        try {
            // The EMV module is fetched once from the static terminal's device and reused for
            // every set, so the terminal must already be connected.
            EmvModule emvModule = (EmvModule) PaymentProcessor.terminal.getDevice().getStandardModule(ModuleType.COMMON_EMV);
            // Set 7 is passed as 7 with CONFIG_7_0 to CONFIG_7_4; every call follows this pattern,
            // so adding a set means passing its number and all five of its constants.
            PaymentProcessor.loadEmvConfig(emvModule, 7, EmvConfigValuesVO.CONFIG_7_0,
                    EmvConfigValuesVO.CONFIG_7_1, EmvConfigValuesVO.CONFIG_7_2, EmvConfigValuesVO.CONFIG_7_3,
                    EmvConfigValuesVO.CONFIG_7_4);
            PaymentProcessor.loadEmvConfig(emvModule, 8, EmvConfigValuesVO.CONFIG_8_0,
                    EmvConfigValuesVO.CONFIG_8_1, EmvConfigValuesVO.CONFIG_8_2, EmvConfigValuesVO.CONFIG_8_3,
                    EmvConfigValuesVO.CONFIG_8_4);
            PaymentProcessor.loadEmvConfig(emvModule, 9, EmvConfigValuesVO.CONFIG_9_0,
                    EmvConfigValuesVO.CONFIG_9_1, EmvConfigValuesVO.CONFIG_9_2, EmvConfigValuesVO.CONFIG_9_3,
                    EmvConfigValuesVO.CONFIG_9_4);
            // Sets are loaded in the order written: 7, 8, 9, 1, 4, 5, 6, 3, 14, 15, 16, then 90 to
            // 93. When a call throws, the sets after it are never passed to the module.
            PaymentProcessor.loadEmvConfig(emvModule, 1, EmvConfigValuesVO.CONFIG_1_0,
                    EmvConfigValuesVO.CONFIG_1_1, EmvConfigValuesVO.CONFIG_1_2, EmvConfigValuesVO.CONFIG_1_3,
                    EmvConfigValuesVO.CONFIG_1_4);
            PaymentProcessor.loadEmvConfig(emvModule, 4, EmvConfigValuesVO.CONFIG_4_0,
                    EmvConfigValuesVO.CONFIG_4_1, EmvConfigValuesVO.CONFIG_4_2, EmvConfigValuesVO.CONFIG_4_3,
                    EmvConfigValuesVO.CONFIG_4_4);
            PaymentProcessor.loadEmvConfig(emvModule, 5, EmvConfigValuesVO.CONFIG_5_0,
                    EmvConfigValuesVO.CONFIG_5_1, EmvConfigValuesVO.CONFIG_5_2, EmvConfigValuesVO.CONFIG_5_3,
                    EmvConfigValuesVO.CONFIG_5_4);
            PaymentProcessor.loadEmvConfig(emvModule, 6, EmvConfigValuesVO.CONFIG_6_0,
                    EmvConfigValuesVO.CONFIG_6_1, EmvConfigValuesVO.CONFIG_6_2, EmvConfigValuesVO.CONFIG_6_3,
                    EmvConfigValuesVO.CONFIG_6_4);
            PaymentProcessor.loadEmvConfig(emvModule, 3, EmvConfigValuesVO.CONFIG_3_0,
                    EmvConfigValuesVO.CONFIG_3_1, EmvConfigValuesVO.CONFIG_3_2, EmvConfigValuesVO.CONFIG_3_3,
                    EmvConfigValuesVO.CONFIG_3_4);
            PaymentProcessor.loadEmvConfig(emvModule, 14, EmvConfigValuesVO.CONFIG_14_0,
                    EmvConfigValuesVO.CONFIG_14_1, EmvConfigValuesVO.CONFIG_14_2, EmvConfigValuesVO.CONFIG_14_3,
                    EmvConfigValuesVO.CONFIG_14_4);
            PaymentProcessor.loadEmvConfig(emvModule, 15, EmvConfigValuesVO.CONFIG_15_0,
                    EmvConfigValuesVO.CONFIG_15_1, EmvConfigValuesVO.CONFIG_15_2, EmvConfigValuesVO.CONFIG_15_3,
                    EmvConfigValuesVO.CONFIG_15_4);
            PaymentProcessor.loadEmvConfig(emvModule, 16, EmvConfigValuesVO.CONFIG_16_0,
                    EmvConfigValuesVO.CONFIG_16_1, EmvConfigValuesVO.CONFIG_16_2, EmvConfigValuesVO.CONFIG_16_3,
                    EmvConfigValuesVO.CONFIG_16_4);
            // Sets 90 to 93 are loaded last, after 16, following the same five-constant pattern.
            PaymentProcessor.loadEmvConfig(emvModule, 90, EmvConfigValuesVO.CONFIG_90_0,
                    EmvConfigValuesVO.CONFIG_90_1, EmvConfigValuesVO.CONFIG_90_2, EmvConfigValuesVO.CONFIG_90_3,
                    EmvConfigValuesVO.CONFIG_90_4);
            PaymentProcessor.loadEmvConfig(emvModule, 91, EmvConfigValuesVO.CONFIG_91_0,
                    EmvConfigValuesVO.CONFIG_91_1, EmvConfigValuesVO.CONFIG_91_2, EmvConfigValuesVO.CONFIG_91_3,
                    EmvConfigValuesVO.CONFIG_91_4);
            PaymentProcessor.loadEmvConfig(emvModule, 92, EmvConfigValuesVO.CONFIG_92_0,
                    EmvConfigValuesVO.CONFIG_92_1, EmvConfigValuesVO.CONFIG_92_2, EmvConfigValuesVO.CONFIG_92_3,
                    EmvConfigValuesVO.CONFIG_92_4);
            PaymentProcessor.loadEmvConfig(emvModule, 93, EmvConfigValuesVO.CONFIG_93_0,
                    EmvConfigValuesVO.CONFIG_93_1, EmvConfigValuesVO.CONFIG_93_2, EmvConfigValuesVO.CONFIG_93_3,
                    EmvConfigValuesVO.CONFIG_93_4);
            // Reached only when every set loaded without an exception; the next initialization
            // step is left to onEmvConfigLoaded.
            PaymentProcessor.onEmvConfigLoaded(processor);
        } catch (Exception e) {
            PaymentProcessor.dismissProgress();
            processor.reporter.report(processor.reportId, "FAIL");
            processor.reporter.flush();
            processor.handler.sendMessage(Message.obtain(processor.handler, PaymentTransactionConstants.ERROR_MESSAGE, e.getMessage()));
        }
    }
}
