package cn.ixrivel.lgyxscanner.net;

/**
 * 收件人姓名查询的应答：code 为 0 时 result 是姓名。
 */
public class NameBean {
    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public String getResult() {
        return result;
    }
}
