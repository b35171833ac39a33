/*
 * Runs one channel initialization: it builds a service for the channel, gives it the bill id map
 * and batch size, then starts the run.
 */
package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.Collection;
import java.util.Map;

/**
 * @Description 协同单据初始化服务辅助类
 */
public final class PurInitJointDataServiceHelper {

    private PurInitJointDataServiceHelper() {
    }

    /**
     * 按协同渠道分批初始化单据
     */
    public static void executeInitJointBill(String executeChannel, Map<String, Collection<String>> executeBillMap, int batchSize) {
        // A new service per call, so channel and parameters are never shared between runs.
        PurInitJointDataService initJointDataService = new PurInitJointDataService(executeChannel);
        // The parameters are handed over before processInitData is called.
        initJointDataService.initExecuteParam(executeBillMap, batchSize);
        initJointDataService.processInitData();
    }
}
