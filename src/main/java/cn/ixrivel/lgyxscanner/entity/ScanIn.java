/*
 * A serializable set of switches describing what a scan should look for: a QR code, a barcode, one
 * phone number or several. Each starts false, so a caller enables only what it needs.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 识别二位码信息参数
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class ScanIn implements Serializable {
    /**
     * 需要扫描二维码
     */
    private boolean qrCode = false;
    /**
     * 需要扫描条码
     */
    private boolean barCode = false;
    /**
     * 是否需要扫描解析出的手机号
     */
    private boolean singlePhone = false;
    /**
     * 是否需要扫描解析出的多个手机号
     */
    private boolean multiplePhone = false;

    public boolean getQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    public boolean getBarCode() {
        return barCode;
    }

    public void setBarCode(boolean barCode) {
        this.barCode = barCode;
    }

    public boolean getSinglePhone() {
        return singlePhone;
    }

    /**
     * Nothing here stops singlePhone and multiplePhone from both being true; the flags are
     * independent.
     */
    public void setSinglePhone(boolean singlePhone) {
        this.singlePhone = singlePhone;
    }

    public boolean getMultiplePhone() {
        return multiplePhone;
    }

    public void setMultiplePhone(boolean multiplePhone) {
        this.multiplePhone = multiplePhone;
    }
}
