/*
 * Holds the result of one push attempt: a bill ID, a set of bill numbers, a success flag and a
 * message, set in the constructor and changeable through setters.
 */
package kd.scm.pur.business.bean;

import java.util.Set;

/**
 * <p>
 * 下推结果
 * </p>
 */
public class PushApBillResp {
    private Long billId;
    /** 应付单集合 **/
    private Set<String> billnoSet;

    /** 是否下推成功 **/
    private Boolean isPushSuccess;

    private String message;

    /**
     * No argument is checked, so null is accepted for each.
     */
    public PushApBillResp(Long billId, Set<String> billnoSet, Boolean isPushSuccess, String message){
        this.billId = billId;
        this.billnoSet = billnoSet;
        this.isPushSuccess = isPushSuccess;
        this.message = message;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Set<String> getBillnoSet() {
        return billnoSet;
    }

    public void setBillnoSet(Set<String> billnoSet) {
        this.billnoSet = billnoSet;
    }

    /**
     * The flag is a Boolean that may be null, so Boolean.TRUE.equals avoids a NullPointerException
     * from unboxing.
     */
    public Boolean getIsPushSuccess() {
        return isPushSuccess;
    }

    public void setIsPushSuccess(Boolean isPushSuccess) {
        this.isPushSuccess = isPushSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
