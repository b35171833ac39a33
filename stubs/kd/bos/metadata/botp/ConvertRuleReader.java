// Stand-in for the platform's ConvertRuleReader: reads the stored BOTP convert rules (botp_convertrule) between two entities.
package kd.bos.metadata.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConvertRuleReader {

    /**
     * Each element carries only its field map pairs, read from botp_convertrule rows in the store;
     * the platform reader returns complete rules with their other policies filled in.
     */
    public List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter filter = new QFilter("source", "=", sourceEntityNumber).and("target", "=", targetEntityNumber);
        for (DynamicObject rule : BusinessDataServiceHelper.load("botp_convertrule",
                "source,target,fieldmap.sourcefieldkey,fieldmap.targetfieldkey", filter.toArray())) {
            ConvertRuleElement element = new ConvertRuleElement();
            for (DynamicObject row : rule.getDynamicObjectCollection("fieldmap")) {
                element.getFieldMapPolicy().getFieldMaps()
                        .add(new FieldMapItem(row.getString("sourcefieldkey"), row.getString("targetfieldkey")));
            }
            rules.add(element);
        }
        return rules;
    }
}
