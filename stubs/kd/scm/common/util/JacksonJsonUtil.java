// Stand-in for the sibling module's JacksonJsonUtil: JSON text to objects with Jackson.
package kd.scm.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonJsonUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
