// Part of the backend stand-in (see Backend): the gold-coin packs and WeChat pre-pay orders for them. An order
// stays unpaid here: WeChat's payment notice, which would grant the coins, never comes (pay is a stand-in).
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProductApi {
    public static class Product {
        public String id, name, desc, addDate = "2016-01-01";
        public int coins, price, order, vipDays, vipLevel;
    }

    public static class Order {
        public String prepayId, productId;
        public int userId;
        public boolean paid;
    }

    public final List<Product> products = new ArrayList<>();
    public final List<Order> orders = new ArrayList<>();

    ProductApi(Backend backend) {
        backend.route("product/queryProductList", r -> {
            if (RelationApi.user(backend, r) == null)
                return Backend.error("请先登录");
            JsonObject answer = Backend.success();
            answer.add("productList", Backend.gson.toJsonTree(products));
            return answer;
        });
        backend.route("product/fetchWxPrePay", r -> {
            JsonObject user = RelationApi.user(backend, r);
            Product product = null;
            for (Product p : products)
                if (p.id.equals(r.param("productId")))
                    product = p;
            if (user == null || product == null)
                return Backend.error("没有这个商品");
            Order order = new Order();
            order.prepayId = "wx" + UUID.randomUUID().toString().replace("-", "");
            order.productId = product.id;
            order.userId = user.get("id").getAsInt();
            synchronized (this) {
                orders.add(order);
            }
            JsonObject prePay = new JsonObject();
            prePay.addProperty("mch_id", "dianbao");
            prePay.addProperty("body", product.name);
            prePay.addProperty("total_fee", String.valueOf(product.price * 100));
            prePay.addProperty("app_prepay_id", order.prepayId);
            prePay.addProperty("app_nonce_str", UUID.randomUUID().toString().replace("-", ""));
            prePay.addProperty("app_timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            prePay.addProperty("app_package", "Sign=WXPay");
            // Here app_sign is only the hex of String.hashCode over the JSON of the fields added
            // before it. WeChat Pay instead signs the app payment with a digest over the sorted
            // parameters and the merchant key.
            prePay.addProperty("app_sign", Integer.toHexString(prePay.toString().hashCode()));
            JsonObject answer = Backend.success();
            answer.addProperty("wxPrePayInfo", prePay.toString());
            return answer;
        });
    }
}
