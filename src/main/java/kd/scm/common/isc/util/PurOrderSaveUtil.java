/*
 * Prepares purchase orders around an ERP-driven save and follows it up afterwards; both public
 * methods do nothing unless erpFlag is true. handleBeforeExecute either just sets logistics and
 * confirm status when any order is closed, or flattens the orders into header and entry maps for
 * the inherited beforeAddEntity and afterAddEntityTransaction hooks. handleAfterExecute
 * recalculates entry quantities and moves qualifying orders to submitted. It then stores and sends
 * all orders, audits the submitted ones and rewrites their auditor to their creator.
 */
package kd.scm.common.isc.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.eip.helper.PurOrderHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.erp.IPurOrderQtyService;
import kd.scm.pur.business.erp.OrderQtyServiceFactory;

public class PurOrderSaveUtil extends PurOrderHelper{

	/**
	 * 日志
	 */
	private static Log log = LogFactory.getLog(PurOrderSaveUtil.class);
	
	/**
	 * Entity number used both by getEntityKey and by the quantity service lookup in
	 * handleAfterExecute.
	 */
	private static String ENTITY_KEY = "pur_order";
	
	protected String getEntityKey() {
		return ENTITY_KEY;
	}
	
	public void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag){
		if (erpFlag) {
            List<DynamicObject> dynsList = new ArrayList<>();
            for (DynamicObject dyn : dyns) {
                // Orders whose billstatus equals the CLOSED value are kept out of the add-entity
                // path.
                if (!BillStatusEnum.CLOSED.getVal().equals(dyn.getString("billstatus"))) {
                    dynsList.add(dyn);
                }
            }

            // A single closed order sends the whole batch, closed or not, down the status-only
            // branch: for example 3 orders with 1 closed give a list of 2, so all 3 get status
            // updates and the add-entity hooks never run.
            if (dynsList.size() != dyns.length) {
                for (DynamicObject dyn : dyns) {
                    // An order that already has a logistics status becomes all-in-stock and
                    // confirmed; one with a null or empty status only gets the confirm logistics
                    // status.
                    if (null != dyn.get("logstatus") && !dyn.getString("logstatus").isEmpty()) {
                        dyn.set("logstatus", LogisticsStatusEnum.ALLINSTOCK.getVal());
                        dyn.set("cfmstatus", ConfirmStatusEnum.CONFIRM.getVal());
                    } else {
                        dyn.set("logstatus", LogisticsStatusEnum.CONFIRM.getVal());
                    }
                }
                OrderUtil.updateOrderCfmStatus(dyns, true);
                return;
            }

            // Sized as length / 0.75 so the default load factor fits one header per order without
            // resizing.
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length/0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dynsList) {
                // Keys are lowercased bill numbers, and entries use "<billno>_<seq>", so order
                // PO-001 row seq 2 maps to "po-001_2".
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            // Here no order is closed, so the full array matches dynsList; both hooks get the same
            // maps and the before hook runs first.
            beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
            afterAddEntityTransaction(Arrays.asList(dyns), headDataMap, entryDataMap);
		}
	}
	
	public void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag,boolean easConfig,boolean xkConfig) {

		    if (erpFlag) {
	            //更新数量转换  
	            List<Object> newPKs = new ArrayList<>();
	            // Either this version flag or a business flow parameter of "3" allows the
	            // auto-submit in the loop below.
	            boolean isnewversion = MalOrderParamUtil.getDefaultMalVersion();
	            String bizFlowParam = MalOrderParamUtil.getBizFlowParam();
	            String jointSystemType = PurJointChannelHelper.getJointSystemType(dyns);
	            // One quantity service is chosen for the whole batch from the joint system type of
	            // all orders.
	            IPurOrderQtyService qtyService = OrderQtyServiceFactory.getJointOrderQtyService(jointSystemType, ENTITY_KEY);
	            for (DynamicObject dyn : dyns) {
	                // Modifier is set to the creator object; if that read fails, the creator's
	                // long id is used instead and the error is logged.
	                try {
                        dyn.set("modifier", dyn.getDynamicObject("creator"));
                    } catch (Exception e) {
                        dyn.set("modifier", dyn.getLong("creator"));
                        log.error(e);
                    }
                    String srcType = dyn.getString("srctype");
                    DynamicObjectCollection entryList = dyn.getDynamicObjectCollection(getEntryKey());
                    // Quantity recalculation is skipped for orders with no entry rows in the
                    // collection named by getEntryKey().
                    if (entryList != null && !entryList.isEmpty()) {
                        qtyService.qtyCalculate(entryList);
                    }
                    //EAS 启动后直接新增的采购订单，将订单状态更新成已审核
                    if(easConfig){
                        // Only the two source types compared here qualify; their status becomes
                        // SUBMIT and their primary keys are collected for the audit call.
                        boolean source = StringUtils.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal(), srcType) || StringUtils.equals(PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal(), srcType);
                        if ((StringUtils.equalsIgnoreCase(bizFlowParam,"3") || isnewversion) && source){
                            dyn.set("billstatus",BillStatusEnum.SUBMIT.getVal());
                            newPKs.add(dyn.getPkValue());
                        }
                    }
                }
                //采购订单保存储存分发
                SRMStoreDataTraceHelper.saveStoreData(dyns);
                // Store data is saved after the loop, so orders switched to SUBMIT are stored with
                // that status before auditing. This option turns strict checking off and is reused
                // for the audit, which additionally gets ishasright after sending has already run.
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", "false");
                //采购订单发送
                OperationServiceHelper.executeOperate("sendmsgtosup", "pur_order", dyns, option);
                if (newPKs.size() > 0) {
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pur_order",
                            newPKs.toArray(), option);
                    // An audit failure is only logged; processing continues with whatever keys did
                    // succeed.
                    if (!auditResult.isSuccess()) {
                        log.info("@@@kd.scm.pur.opplugin.PurOrderDefaultOp审核异常，异常原因：" + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()));
                    }
                    List<Object> successPkIds = auditResult.getSuccessPkIds();
                    if (!CollectionUtils.isEmpty(successPkIds)) {
                        // Each audited order's auditor is to be its creator.
                        Map<Long, Long> idAuditorMap = new HashMap<>(dyns.length);
                        // The map covers every order in the batch, not just audited ones;
                        // updateMalOrderAuditor looks up only the successful ids.
                        for (DynamicObject dyn : dyns) {
                            idAuditorMap.put(dyn.getLong("id"), dyn.getLong("creator_id"));
                        }
                        updateMalOrderAuditor(successPkIds, idAuditorMap);
                    }
                }
            }
	}

	@Override
    public void beforeAddEntity(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        super.beforeAddEntity(dynamicObjects, headDataMap, entryDataMap);
    }

    @Override
    public void afterAddEntityTransaction(List<DynamicObject> dynamicObjects, Map<String, Map<String, Object>> headDataMap, Map<String, Map<String, Object>> entryDataMap) {
        super.afterAddEntityTransaction(dynamicObjects, headDataMap, entryDataMap);
    }

    /**
     * Reloads only audited orders whose auditor differs from their creator, sets auditor_id to the
     * creator id taken from the map, and saves them through saveStoreData; orders already audited
     * by their creator are not reloaded.
     */
    private void updateMalOrderAuditor(List<Object> successPkIds, Map<Long, Long> idAuditorMap) {
        log.info("idAuditorMap:" + idAuditorMap);
        QFilter qFilter = new QFilter("id", "in", successPkIds);
        qFilter.and(QFilter.of(" creator != auditor "));
        DynamicObject[] dynList = BusinessDataServiceHelper.load("pur_order", "id,creator,auditor", qFilter.toArray());
        if (dynList != null && dynList.length > 0) {
            for(DynamicObject dyn : dynList) {
                dyn.set("auditor_id", idAuditorMap.get(dyn.getLong("id")));
            }
            SRMStoreDataTraceHelper.saveStoreData(dynList);
        }
    }

    /**
     * Writes qty to propName and its converted quantity to basePropName, skipping either one when
     * its name is null or empty.
     */
    private void setPropValue(DynamicObject entrydyo, BigDecimal qty, String propName, String basePropName) {
        if (StringUtils.isNotEmpty(propName)) {
            entrydyo.set(propName, qty);
        }
        if (StringUtils.isNotEmpty(basePropName)) {
            entrydyo.set(basePropName, getSaloutQty(entrydyo, qty));
        }
    }

    /**
     * Converts qty with the row's material, unit and basic unit through CommonUtil.getDesQtyConv.
     */
    private BigDecimal getSaloutQty(DynamicObject entrydyo, BigDecimal qty) {
        DynamicObject materialObj = entrydyo.getDynamicObject("material");
        DynamicObject unitObj = entrydyo.getDynamicObject("unit");
        DynamicObject basicUnitObj = entrydyo.getDynamicObject("basicunit");
        return CommonUtil.getDesQtyConv(materialObj, unitObj, qty, basicUnitObj);
    }
}
