// Stand-in for the SCM SDK's base extension point of transfers that add entry properties.
package kd.sdk.scm.common.extpoint;

import java.util.Map;

public interface IEntryMapSupport {

    /** Target entry property -> source entry property. */
    Map<String, String> getEntryMap();
}
