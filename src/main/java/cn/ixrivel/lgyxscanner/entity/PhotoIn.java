/*
 * Carries one serializable flag telling the photo step whether a barcode must also be captured; it
 * starts false.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 拍照所需信息
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class PhotoIn implements Serializable {
    // 是否需要拍摄条码
    private boolean needBarcode;

    public boolean isNeedBarcode() {
        return needBarcode;
    }

    public void setNeedBarcode(boolean needBarcode) {
        this.needBarcode = needBarcode;
    }
}
