/*
 * Turns a delete request that names purchase inbound bills by bill number into an unaudit and then
 * a delete of those bills by primary key. deletePropertyConvert collects the bill numbers from the
 * data entries and looks up the matching pur_instock ids. It runs both operations with the same
 * options and returns a small map naming the id and the DELETE type. Any runtime failure is
 * recorded as warning data and then rethrown.
 */
package kd.scm.pur.business.isc;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ExceptionUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 单据属性转换类.
 */
public final class PurPropertyConvertHelper {

    private static final Log log = LogFactory.getLog(PurPropertyConvertHelper.class);

    /**
     * purchangedelete采购入库单数据删除,采购变更单到货取消采购入库单,删除表单数据,
     * 属性转换：单号-&gt;id.
     *
     * @param paramMap 同步输入参数
     * @return 同步返回集合
     */
    public static Object deletePropertyConvert(final Map<String, Object> paramMap) {
        Map<String, Object> resultMap = new HashMap<>();
        Map<String, Object> data = (Map<String, Object>) paramMap.get("data");

        Collection<Object> pkIds = new HashSet<>(12);
        Collection<Object> billNoSet = new HashSet<>();

        // Each element of data is turned into a JSON object and only its billno is kept; the set
        // drops repeated numbers.
        List<Object> list = JSONArray.fromObject(data);
        list.forEach(object -> {
            Map<String, Object> map = JSONObject.fromObject(object);
            billNoSet.add(map.get("billno"));
        });

        if (log.isInfoEnabled()) {
            log.info("deletePropertyConvert#billNoSet", SerializationUtils.toJsonString(billNoSet));
        }

        // Numbers with no matching pur_instock row add no id, and since pkIds is a set each id
        // appears once.
        QFilter idQf = new QFilter("billno", QCP.in, billNoSet);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PurPropertyConvertHelper",
                "pur_instock", "id", new QFilter[]{idQf}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                pkIds.add(row.getLong("id"));
            }
        }

        if (log.isInfoEnabled()) {
            log.info("deletePropertyConvert#pkIds", SerializationUtils.toJsonString(pkIds));
        }

        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("ishasright", "true");

        // Unaudit runs before delete, and a failed unaudit throws before delete is tried; both get
        // the same ids and options.
        try {
            StringBuilder errorTitle = new StringBuilder();
            OperationResult unAuditResult = OperationServiceHelper.executeOperate("unaudit", "pur_instock",
                    pkIds.toArray(), option);
            if (!unAuditResult.isSuccess()) {
                errorTitle.append(unAuditResult.getMessage());
                errorTitle.append(ExceptionUtil.getErrorInfoDetails(unAuditResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(errorTitle.toString());
            }

            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pur_instock",
                    pkIds.toArray(), option);
            if (!deleteResult.isSuccess()) {
                errorTitle.append(deleteResult.getMessage());
                errorTitle.append(ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo()));
                throw new KDBizException(errorTitle.toString());
            }
        } catch (RuntimeException runtimeException) {
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
            throw runtimeException;
        }

        // 插件响应
        resultMap.put("id", String.valueOf(paramMap.get("billno")));
        resultMap.put("type", "DELETE");

        return resultMap;
    }

}
