/*
 * Entry point for the scheduled task that turns task parameters into one call to
 * PurInitJointDataServiceHelper.executeInitJointBill. The batch size and channel fall back to
 * defaults when they cannot be read. The bill-ID map arrives as a JSON string and is parsed before
 * the call. Failures while parsing or running are saved with SRMStoreExceptionTraceHelper and
 * rethrown, and the task cannot be rescheduled.
 */
package kd.scm.pur.business.task;

import java.util.Collection;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.pur.business.suppliercoll.PurSupplierCollInitiateHelper;
import kd.scm.pur.business.suppliercoll.jointbill.PurInitJointDataServiceHelper;

/**
 * 单据协同定时任务
 *
 */
public final class PurBillJointInitiateTask extends AbstractTask {

    /**
     * 操作日志
     */
    private static final Log log = LogFactory.getLog(PurBillJointInitiateTask.class);

    private static final String DEFAULT_BATCH_SIZE = "100";

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        if (log.isInfoEnabled()) {
            log.info("{},execute start" + PurBillJointInitiateTask.class.getName());
        }
        // getOrDefault gives "100" only when the key is absent. A present null value becomes
        // "null" through String.valueOf, fails to parse, and falls back to 100 in the catch.
        Object batchSizeString = paramMap.getOrDefault(PurSupplierCollInitiateHelper.BATCHSIZE, DEFAULT_BATCH_SIZE);
        Object executeChannelParam = paramMap.get(PurSupplierCollInitiateHelper.EXECUTECHANNEL);

        int batchSize = 0;
        String executeChannel = null;

        try {
            batchSize = Integer.parseInt(String.valueOf(batchSizeString));
        } catch (RuntimeException e) {
            batchSize = Integer.parseInt(DEFAULT_BATCH_SIZE);
            if (log.isWarnEnabled()) {
                log.warn(e);
            }
        }
        try {
            // When the channel parameter is absent, toString throws NullPointerException, which
            // selects the default joint channel.
            executeChannel = executeChannelParam.toString();
        } catch (RuntimeException e) {
            executeChannel = SystemJointChannelHelper.getDefaultJointChannelId();
            if (log.isWarnEnabled()) {
                log.warn(e);
            }
        }

        try {
            Object executeBillDataString = paramMap.get(PurSupplierCollInitiateHelper.EXECUTEBILLSTRING);
            // A missing bill string skips the execution without any error.
            if (executeBillDataString != null) {
                // 解析待执行单据数据集合
                Map<String, Collection<String>> executeParamData = SerializationUtils.fromJsonString(executeBillDataString.toString(), Map.class);
                PurInitJointDataServiceHelper.executeInitJointBill(executeChannel, executeParamData, batchSize);
            }
        } catch (RuntimeException e) {
            // The exception is saved before it is rethrown, so the scheduler still sees the
            // failure.
            SRMStoreExceptionTraceHelper.saveWarnData(e);
            throw e;
        }
        if (log.isInfoEnabled()) {
            log.info("{},execute end" + PurBillJointInitiateTask.class.getName());
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return Boolean.FALSE;
    }
}
