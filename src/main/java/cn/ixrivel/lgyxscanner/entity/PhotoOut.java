/*
 * Holds an order number and a photo string, both fixed at construction. It is Serializable so it
 * can be carried in Intent extras.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 拍照结果：快递单号及照片（data:image/png;base64 格式）
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class PhotoOut implements Serializable {
    private String orderNo;
    private String photo;

    public PhotoOut(String orderNo, String photo) {
        this.orderNo = orderNo;
        this.photo = photo;
    }
}
