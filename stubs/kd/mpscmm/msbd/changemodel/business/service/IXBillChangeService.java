// Stand-in for the change-model module's IXBillChangeService: a change bill type's service, named in its change model.
package kd.mpscmm.msbd.changemodel.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IXBillChangeService {
    /** entry name -> role (entity, changetype, srcid, ...) -> key on that entry */
    Map<String, Map<String, String>> getXBillEntryAndOp();

    void afterXBillSubmit(DynamicObject xBill);

    void afterXBillSave(DynamicObject xBill);
}
