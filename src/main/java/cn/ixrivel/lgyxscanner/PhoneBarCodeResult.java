/*
 * Serializable holder pairing a phone number with a bar code; both start as empty strings, so the
 * getters return non-null until a setter is given null.
 */
package cn.ixrivel.lgyxscanner;

import java.io.Serializable;

public class PhoneBarCodeResult implements Serializable {
    private String phone = "";
    private String barCode = "";

    public void setPhone(String iPhone) {
        this.phone = iPhone;
    }
    public String getPhone() {
        return phone;
    }

    public void setBarCode(String iBarCode) {
        this.barCode = iBarCode;
    }
    public String getBarCode() {
        return barCode;
    }
}
