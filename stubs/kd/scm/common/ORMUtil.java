// Stand-in for the sibling module's ORMUtil: loads bills by a map of field -> {operator -> value} conditions.
package kd.scm.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    public static DynamicObject[] load(String entity, String selectFields, Map<String, Map<String, Object>> paramMap) {
        List<QFilter> filters = new ArrayList<>();
        paramMap.forEach((field, conditions) -> conditions.forEach((cp, value) -> filters.add(new QFilter(field, cp, value))));
        return BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
    }
}
