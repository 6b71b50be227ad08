/*
 * Pairs a recognised phone number with its image as Base64 text. Both are set once by the
 * constructor and read through the two getters. It is Serializable so it can be put into an
 * Intent.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 手机号识别结果：号码及识别区域图片（Base64 编码的 PNG）
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class ScanPhoneResult implements Serializable {
    private String phone;
    private String base64;

    public ScanPhoneResult(String phone, String base64) {
        this.phone = phone;
        this.base64 = base64;
    }

    public String getPhone() {
        return phone;
    }

    public String getBase64() {
        return base64;
    }
}
