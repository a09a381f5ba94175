/*
 * Pay order data with app id, nonce string, package value, partner id, prepay id, sign, timestamp,
 * order uid and product id; only noncestr, order uid, prepay id, sign and timestamp have getters.
 */
package com.velsatro.model;

public class WechatPayOrder {
    private String appid;
    private String noncestr;
    private String package_value;
    private String partnerid;
    private String prepay_id;
    private String sign;
    private String timestamp;
    private String order_uid;
    private int productId;

    public String getNoncestr() {
        return noncestr;
    }

    public String getOrderUid() {
        return order_uid;
    }

    public String getPrepayId() {
        return prepay_id;
    }

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
