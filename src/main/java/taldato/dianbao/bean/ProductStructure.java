/*
 * Groups a product list with request status, user text, a prepay string and two locally added
 * fields. Product is a non-static inner class, so creating one outside needs an enclosing
 * instance, as in outer.new Product(). productList starts null, not empty, until a caller assigns
 * it.
 */
package taldato.dianbao.bean;

import java.util.ArrayList;

public class ProductStructure {

    /**
     * 产品列表
     */
    public ArrayList<Product> productList;

    /**
     * 请求返回状态
     */
    public String returnInfo;
    /**
     * 用户信息
     */
    public String user;

    /**
     * 微信支付预支付交易单信息
     */
    public String wxPrePayInfo;
    //以下为自定义项******************

    /**
     * 是否支持支付宝支付
     */
    public boolean ifShowAlipayId = false;
    /**
     * 错误信息
     */
    public String errorInfo = null;

    /**
     * Leaves every field at its default: productList, returnInfo, user, wxPrePayInfo and errorInfo
     * null, ifShowAlipayId false.
     */
    public ProductStructure() {
    }

    /**
     * productList prints through ArrayList.toString, which calls each Product's toString, so the
     * whole list appears nested in the output.
     */
    @Override
    public String toString() {
        return "ProductStructure{" +
                "errorInfo='" + errorInfo + '\'' +
                ", ifShowAlipayId=" + ifShowAlipayId +
                ", productList=" + productList +
                ", returnInfo='" + returnInfo + '\'' +
                ", user='" + user + '\'' +
                ", wxPrePayInfo='" + wxPrePayInfo + '\'' +
                '}';
    }

    /**
     * 产品内容
     */
    public class Product {
        /**
         * Product fields are public and have no initialisers, so ints such as price and vipDays
         * default to 0 and strings to null when unset.
         */
        public String addDate;
        public int coins;
        public String desc;
        public String id;
        public String name;
        public int order;
        public int price;
        public int vipDays;
        public int vipLevel;

        @Override
        public String toString() {
            return "Product{" +
                    "addDate='" + addDate + '\'' +
                    ", coins=" + coins +
                    ", desc='" + desc + '\'' +
                    ", id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", order=" + order +
                    ", price=" + price +
                    ", vipDays=" + vipDays +
                    ", vipLevel=" + vipLevel +
                    '}';
        }
    }
}
