/*
 * The serializable result of a scan: QR and barcode text, a phone found among several numbers, and
 * one flag per item saying whether it was scanned. Strings start empty and flags false, so a fresh
 * result reads as nothing scanned without null checks.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 二唯码扫描结果
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class ScanOut implements Serializable {

    // 二维码信息字符串
    private String qrCode = "";
    // 条码信息字符串
    private String barCode = "";
    // 解析出多个手机号查找中的手机号
    private String phone = "";

    /**
     * 是否扫描了二维码
     */
    private boolean haveScanQrCode = false;
    /**
     * 是否扫描了条码
     */
    private boolean haveScanBarCode = false;

    /**
     * 是否扫描了多个手机号查找中的手机号
     */
    private boolean haveScanPhone = false;


    public String getQrCode() {
        return qrCode;
    }

    /**
     * Setting the text leaves haveScanQrCode unchanged, so callers set both to keep them in step.
     */
    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public boolean getHaveScanQrCode() {
        return haveScanQrCode;
    }

    public void setHaveScanQrCode(boolean haveScanQrCode) {
        this.haveScanQrCode = haveScanQrCode;
    }

    public boolean getHaveScanBarCode() {
        return haveScanBarCode;
    }

    public void setHaveScanBarCode(boolean haveScanBarCode) {
        this.haveScanBarCode = haveScanBarCode;
    }

    public boolean getHaveScanPhone() {
        return haveScanPhone;
    }

    public void setHaveScanPhone(boolean haveScanPhone) {
        this.haveScanPhone = haveScanPhone;
    }

    public String getBarCode() {
        return barCode;
    }

    /**
     * As with the QR code, the matching haveScanBarCode flag must be set separately.
     */
    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Passing null replaces the empty default, and later readers then get null.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
