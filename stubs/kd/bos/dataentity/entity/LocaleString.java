// Stand-in for the platform's multi-language text: language -> text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        put("zh_CN", value);
    }

    @Override
    public String toString() {
        return get("zh_CN");
    }
}
