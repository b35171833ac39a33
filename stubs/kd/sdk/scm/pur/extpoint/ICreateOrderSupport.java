// Stand-in for the SCM SDK's extension point of creating purchase orders (entry properties carried to the order).
package kd.sdk.scm.pur.extpoint;

import kd.sdk.scm.common.extpoint.IEntryMapSupport;

public interface ICreateOrderSupport extends IEntryMapSupport {
}
