// Stand-in for the sibling module's EcPlatformEnum: the e-commerce platforms.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {
    ECPLATFORM_JD("jd");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
