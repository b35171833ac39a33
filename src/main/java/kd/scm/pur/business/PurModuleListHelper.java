/*
 * Unaudits and deletes the collaborative component list bills (pur_modulelist) linked to the given
 * production order material entry ids. Any list still named as a source by a consumption bill
 * (pur_moduleconsume) is held back. The rest go to the dispatched generic unaudit-and-delete
 * service, and the list ids it reports as deleted are mapped back to entry ids. The result map
 * carries success, message and ids. If some lists are blocked, the others are still deleted and
 * the call reports failure.
 */
package kd.scm.pur.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * description: 协同组件清单业务处理类
 *
 */
public final class PurModuleListHelper {

    private static Log log = LogFactory.getLog(PurModuleListHelper.class);

    /**
     * description: 反审核删除协同组件清单
     *
     * @param mftorderentryids 生产订单物料清单分录id集合
     * @return 反审核删除结果
     */
    public static Map<String, Object> unAuditAndDeletePurModuleList(List<String> mftorderentryids){
        // Defaults are success true and an empty message. The delete service's own entries can
        // overwrite these through putAll.
        Map<String, Object> result = new HashMap<>();
        Boolean success = true;
        String message = "";
        result.put("success",success);
        result.put("message",message);

        // 查询组件清单单据
        QFilter qf1 = new QFilter("mftorderentryid","in",mftorderentryids);
        // Each matching list gives one row. Its id is kept both in the set of deletable ids and in
        // the id-to-entry map used later to translate deleted ids back.
        DynamicObjectCollection purModuleLists = QueryServiceHelper.query("pur_modulelist", "id,mftorderentryid", new QFilter[]{qf1});
        Set<Long> purModuleListIds =  new HashSet<>(8);
        Map<Long,String> purModuleListIdMftorderentryids = new HashMap<>(8);
        for(DynamicObject dy:purModuleLists){
            Long pkValue = dy.getLong("id");
            String mftorderentryid = dy.getString("mftorderentryid");
            purModuleListIds.add(pkValue);
            purModuleListIdMftorderentryids.put(pkValue,mftorderentryid);
        }
        // When no list matches, every input entry id is returned under ids with success true, the
        // same shape as a full deletion.
        if(CollectionUtils.isEmpty(purModuleListIds)){
            result.put("ids",mftorderentryids);
            return result;
        }

        // 检验组件清单是否存在我方协同下游单据
        List<String> purModuleListIdStr = purModuleListIdMftorderentryids.keySet().stream().map(String::valueOf)
                .collect(Collectors.toList());
        // The list ids are turned into strings so they can be matched against the consumption
        // entries' srcbillentryid.
        QFilter qfconsume = new QFilter("materialentry.srcbillentryid","in",purModuleListIdStr);
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection consumeLists = QueryServiceHelper.query("pur_moduleconsume","id,billno,materialentry.srcbillentryid srcbillentryid",new QFilter[]{qfconsume});
        for(DynamicObject dy:consumeLists){
            String billno = dy.getString("billno");
            String srcbillentryid = dy.getString("srcbillentryid");
            // Each consumption row removes its source list from the deletable set and adds its
            // bill number to the message. A bill with several such entries is listed once per
            // entry.
            if(srcbillentryid != null){
                sb.append(billno).append(",");
                Long purModuleListId = Long.valueOf(srcbillentryid);
                purModuleListIds.remove(purModuleListId);
            }
        }
        // A smaller deletable set means at least one list was blocked. For example, 3 lists with 1
        // consumed gives 3 > 2, so the call fails, yet the other 2 are still deleted below.
        if(purModuleListIdMftorderentryids.size()>purModuleListIds.size()){
            if(sb.length()>0){
                // Drops the trailing comma left by the append loop.
                sb.deleteCharAt(sb.length() - 1);
            }
            success = false;
            message = ResManager.loadKDString("协同组件清单存在下游单据{0}，请反审核删除下游单据后再重试。","PurModuleListHelper_1","scm-pur-mservice",sb.toString());
        }

        // 执行删除
        if(!CollectionUtils.isEmpty(purModuleListIds)){
            Map<String, Object> paramDeletePurModuleList = new HashMap<>(8);
            paramDeletePurModuleList.put("entityName", "pur_modulelist");
            paramDeletePurModuleList.put("ids", new ArrayList<>(purModuleListIds));
            // The service's entries are merged into the result. Its ids are list ids, and they are
            // replaced below by the matching entry ids. If the service returns no ids, the result
            // keeps no ids key.
            Map<String, Object> deleteResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur",
                    "IBillGenericService", "unAuditAndDeleteBill", new Object[]{paramDeletePurModuleList});
            result.putAll(deleteResult);
            Object successPurModuleListIdObj = deleteResult.get("ids");
            if(successPurModuleListIdObj != null) {
                List<Long> successPurModuleListIds = (List<Long>)successPurModuleListIdObj;
                List<String> successMftorderentryids = new ArrayList<>(8);
                for(Long successPurModuleListId:successPurModuleListIds){
                    // A deleted id with no matching entry, or an empty entry id, is left out of
                    // the returned ids.
                    String mftorderentryid = purModuleListIdMftorderentryids.get(successPurModuleListId);
                    if(StringUtils.isNotEmpty(mftorderentryid)) {
                        successMftorderentryids.add(mftorderentryid);
                    }
                }
                result.put("ids",successMftorderentryids);
            }
        }
        // Success and message are only overwritten when a downstream bill blocks, so a false
        // success and the message copied from the delete service stay when none blocks.
        if(success == false){
            result.put("success",success);
            result.put("message",message);
        }
        log.info("调用组件清单删除接口返回结果：{}", SerializationUtils.toJsonString(result));
        return result;
    }

}
