/*
 * Value object for one entered parcel: order number, recipient phone, sequence, counter and name.
 * All fields are fixed in the constructor, and getters exist for the first four. It is
 * Serializable so it can travel inside an Intent.
 */
package cn.ixrivel.lgyxscanner.entity;

import java.io.Serializable;

/**
 * @Title: 快件录入信息，以 JSON 数组返回给调用方
 * @Package cn.ixrivel.lgyxscanner.entity
 */

public class Bill implements Serializable {
    // 快递单号
    private String orderNo;
    // 收件人手机号
    private String phone;
    // 序号
    private String sequence;
    // 货柜号
    private String counter;
    // 收件人姓名
    private String name;

    /**
     * Arguments come in the order orderNo, phone, sequence, counter, name. Note that sequence
     * comes before counter, unlike the order the entry dialog's fields are filled in the tests.
     */
    public Bill(String orderNo, String phone, String sequence, String counter, String name) {
        this.orderNo = orderNo;
        this.phone = phone;
        this.sequence = sequence;
        this.counter = counter;
        this.name = name;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getPhone() {
        return phone;
    }

    public String getSequence() {
        return sequence;
    }

    public String getCounter() {
        return counter;
    }
}
