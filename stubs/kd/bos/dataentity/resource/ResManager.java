// Stand-in for the platform's resource manager: returns the given text, {0}.. filled from the arguments.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static LocaleString getLocaleString(String text, String key, String project) {
        return new LocaleString(text);
    }
}
