/*
 * Holds the options for a text-message run as a plain serializable bean: whether to send, which
 * parts the message shows, which inputs are required, the chosen express company, counter and
 * sequence values, bulk phone numbers and a name lookup URL. No setter checks its value or ties it
 * to another field, so callers keep related fields consistent. It declares no serialVersionUID, so
 * adding or removing fields changes its computed version and older serialized data stops reading
 * back.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 短信发送条件
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class Condition implements Serializable {
    // 是否发送短信
    private boolean sendMessage;
    // 短信格式包括序号
    private boolean displaySequence;
    // 短信格式包括计数
    private boolean displayCounter;
    // 短信格式包括姓名
    private boolean displayName;

    // 短信需要：取件码
    private boolean needOrderNo;
    // 短信需要：手机号
    private boolean needPhone;
    // 短信需要：序号
    private boolean needSequence;
    // 短信需要：计数
    private boolean needCounter;
    // 短信需要：姓名
    private boolean needName;

    // 选中的快递公司名称
    private String expressName;
    // 选中的快递公司 ID
    private int expressId;
    // 计数值
    private String counterValue;
    // 序号值
    private String sequenceValue;
    // 群发手机号
    private String mobiles;
    // 获取名称 url
    private String nameUrl;

    /**
     * Every boolean flag here starts false, so a new instance has all options off until it is set.
     */
    public boolean isSendMessage() {
        return sendMessage;
    }

    public void setSendMessage(boolean sendMessage) {
        this.sendMessage = sendMessage;
    }

    public boolean isDisplaySequence() {
        return displaySequence;
    }

    public void setDisplaySequence(boolean displaySequence) {
        this.displaySequence = displaySequence;
    }

    public boolean isDisplayCounter() {
        return displayCounter;
    }

    public void setDisplayCounter(boolean displayCounter) {
        this.displayCounter = displayCounter;
    }

    public boolean isDisplayName() {
        return displayName;
    }

    public void setDisplayName(boolean displayName) {
        this.displayName = displayName;
    }

    public String getExpressName() {
        return expressName;
    }

    public void setExpressName(String expressName) {
        this.expressName = expressName;
    }

    /**
     * This is zero on a fresh instance, and nothing ties it to expressName, so set both together.
     */
    public int getExpressId() {
        return expressId;
    }

    public void setExpressId(int expressId) {
        this.expressId = expressId;
    }

    public boolean isNeedPhone() {
        return needPhone;
    }

    public void setNeedPhone(boolean needPhone) {
        this.needPhone = needPhone;
    }

    public boolean isNeedOrderNo() {
        return needOrderNo;
    }

    public void setNeedOrderNo(boolean needOrderNo) {
        this.needOrderNo = needOrderNo;
    }

    public boolean isNeedSequence() {
        return needSequence;
    }

    public void setNeedSequence(boolean needSequence) {
        this.needSequence = needSequence;
    }

    public boolean isNeedCounter() {
        return needCounter;
    }

    public void setNeedCounter(boolean needCounter) {
        this.needCounter = needCounter;
    }

    public boolean isNeedName() {
        return needName;
    }

    public void setNeedName(boolean needName) {
        this.needName = needName;
    }

    /**
     * The value is kept as text, so no parsing or range check happens here; it is null until set.
     */
    public String getCounterValue() {
        return counterValue;
    }

    public void setCounterValue(String counterValue) {
        this.counterValue = counterValue;
    }

    /**
     * Like the counter, this is held as a string and stays null until set.
     */
    public String getSequenceValue() {
        return sequenceValue;
    }

    public void setSequenceValue(String sequenceValue) {
        this.sequenceValue = sequenceValue;
    }

    /**
     * All bulk numbers share one string; this class sets no separator or format and never splits
     * it.
     */
    public String getMobiles() {
        return mobiles;
    }

    public void setMobiles(String mobiles) {
        this.mobiles = mobiles;
    }

    /**
     * Null until set; the URL is stored as given, with no check.
     */
    public String getNameUrl() {
        return nameUrl;
    }

    public void setNameUrl(String nameUrl) {
        this.nameUrl = nameUrl;
    }
}
