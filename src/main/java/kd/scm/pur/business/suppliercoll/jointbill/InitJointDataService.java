package kd.scm.pur.business.suppliercoll.jointbill;

import java.util.Map;

/**
 * @Description 协同单据初始化服务
 */
public interface InitJointDataService {

    /**
     * 查询底表数据并处理
     */
    Map<String, Map<String, String>> processQueryData();

    /**
     * 执行数据初始化
     */
    void processInitData();
}
