/*
 * Two constant URLs for the same getName.json path on different hosts.
 */
package cn.ixrivel.lgyxscanner.net;

public class ApiKeys {
    public static final String GET_NAME_DEBUG_URL = "http://203.0.113.10:8080/proxy/v1/receiver/getName.json";
    public static final String GET_NAME_REALSE_URL = "http://api.scanner.example/v1/receiver/getName.json";
}
