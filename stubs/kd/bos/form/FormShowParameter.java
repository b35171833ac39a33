// Stand-in for the platform's form show parameter: which form to open, how, and with which custom parameters.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {
    private String formId;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new HashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
