/*
 * Holds the fields of a prepay order as Strings, with getters and setters that store and return
 * values unchanged. Every field, total_fee and app_timeStamp included, is text, so callers format
 * numbers before setting them and parse them after reading. Nothing here checks that app_sign
 * matches the other fields. toString prints all eight fields.
 */
package taldato.dianbao.bean;

/**
 * 微信预支付交易单信息
 */
public class WeiXinPrePay {
    private String mch_id;
    private String body;
    /**
     * total_fee is a String, so an amount such as 100 is stored as "100" and must be parsed before
     * any arithmetic.
     */
    private String total_fee;
    private String app_nonce_str;
    private String app_prepay_id;
    private String app_sign;
    /**
     * app_timeStamp is text as well; its units and format are not fixed by this class.
     */
    private String app_timeStamp;
    private String app_package;

    public String getMch_id() {
        return mch_id;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public String getApp_nonce_str() {
        return app_nonce_str;
    }

    public void setApp_nonce_str(String app_nonce_str) {
        this.app_nonce_str = app_nonce_str;
    }

    public String getApp_prepay_id() {
        return app_prepay_id;
    }

    public void setApp_prepay_id(String app_prepay_id) {
        this.app_prepay_id = app_prepay_id;
    }

    public String getApp_sign() {
        return app_sign;
    }

    public void setApp_sign(String app_sign) {
        this.app_sign = app_sign;
    }

    public String getApp_timeStamp() {
        return app_timeStamp;
    }

    public void setApp_timeStamp(String app_timeStamp) {
        this.app_timeStamp = app_timeStamp;
    }

    public String getApp_package() {
        return app_package;
    }

    public void setApp_package(String app_package) {
        this.app_package = app_package;
    }

    @Override
    public String toString() {
        return "WeiXinPrePay{" +
                "mch_id='" + mch_id + '\'' +
                ", body='" + body + '\'' +
                ", total_fee='" + total_fee + '\'' +
                ", app_nonce_str='" + app_nonce_str + '\'' +
                ", app_prepay_id='" + app_prepay_id + '\'' +
                ", app_sign='" + app_sign + '\'' +
                ", app_timeStamp='" + app_timeStamp + '\'' +
                ", app_package='" + app_package + '\'' +
                '}';
    }
}
