// Part of the backend stand-in (see Backend): unlocking the word books, paid with the account's coins (free while the
// account is a VIP), and the units an account chooses to study. The unlocks are kept per account; the app learns them
// from the answers. A unit's unlock id is "userId-library-book-unit". Also the store: its products, and the
// purchases it confirms: one for each payment WeChat reports for that account and product (weChatPaid: WeChat's
// payment notice, which only a test gives, as pay is a stand-in).
package backend;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StoreApi {
    private final Backend backend;
    /** What a book costs in coins. */
    public int bookPrice = 50;
    /** Unlocked books ("library/book" -> unlock time) by account name. */
    public final Map<String, Map<String, String>> unlockedBooks = new HashMap<>();
    /** The selected status of units by unlock id. */
    public final Map<String, Integer> selectedUnits = new HashMap<>();
    /** The store's products (id, name, desc, price). */
    public final List<ProductStruct> products = new ArrayList<>();
    /** Payments WeChat reported and no purchase used yet, by "account/product". */
    private final Map<String, Integer> payments = new HashMap<>();
    /** The confirmed purchases ("account/purchaseHistoryId" -> product). */
    public final Map<String, String> confirmed = new LinkedHashMap<>();

    public static class ProductStruct {
        public String id, name, desc;
        public int price;

        public ProductStruct(String id, String name, String desc, int price) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
        }
    }

    StoreApi(Backend backend) {
        this.backend = backend;
        backend.route("api2/store/unlock-book", this::unlockBook);
        backend.route("unlock/unlock_updateUnitsSelect", this::selectUnits);
        backend.route("api2/store/", r -> {
            JsonObject answer = Backend.result(true);
            answer.add("visibleProductList", Backend.gson.toJsonTree(products));
            return answer;
        });
        backend.route("api2/store/buy", this::buy);
    }

    /** WeChat's notice that the account paid for the product. */
    public synchronized void weChatPaid(String name, String productId) {
        payments.merge(name + "/" + productId, 1, Integer::sum);
    }

    // Confirms a purchase (again: the same one stays confirmed) when a payment for its product is there to use
    private synchronized JsonObject buy(Backend.Request r) {
        JsonObject user = backend.users.users.get(r.param("email"));
        if (user == null || !user.get("password").getAsString().equals(r.param("password")))
            return answer(false, "请先登录");
        String purchase = r.param("email") + "/" + r.param("purchaseHistoryId");
        String payment = r.param("email") + "/" + r.param("productId");
        if (!confirmed.containsKey(purchase)) {
            if (payments.getOrDefault(payment, 0) == 0)
                return answer(false, "没有收到付款");
            payments.merge(payment, -1, Integer::sum);
            confirmed.put(purchase, r.param("productId"));
        }
        return answer(true, "");
    }

    private synchronized JsonObject unlockBook(Backend.Request r) {
        JsonObject user = backend.users.users.get(r.param("email"));
        if (user == null || !user.get("password").getAsString().equals(r.param("password")))
            return answer(false, "请先登录");
        Map<String, String> books = unlockedBooks.computeIfAbsent(user.get("name").getAsString(), k -> new HashMap<>());
        String book = r.param("library") + "/" + r.param("book");
        if (!books.containsKey(book) && !isVip(user)) {
            int coins = user.get("coins").getAsInt();
            if (coins < bookPrice)
                return answer(false, "金币不足，解锁一本书需要" + bookPrice + "金币");
            user.addProperty("coins", coins - bookPrice);
        }
        books.putIfAbsent(book, r.param("unlockDateTime"));
        return answer(true, "");
    }

    // All or none: a unit of a book the account hasn't unlocked (and no VIP) refuses the request
    private synchronized JsonObject selectUnits(Backend.Request r) {
        Map<String, Integer> selected = new LinkedHashMap<>();
        for (int i = 0; r.param("unlockListArray[" + i + "].unlockId") != null; i++) {
            String id = r.param("unlockListArray[" + i + "].unlockId");
            String[] part = id.split("-");
            JsonObject user = part.length == 4 ? userById(part[0]) : null;
            if (user == null || !isVip(user) && !unlockedBooks.getOrDefault(user.get("name").getAsString(),
                    Collections.emptyMap()).containsKey(part[1] + "/" + part[2]))
                return Backend.error("该单元还没有解锁");
            selected.put(id, r.intParam("unlockListArray[" + i + "].selectedStatus"));
        }
        selectedUnits.putAll(selected);
        return Backend.success();
    }

    private JsonObject userById(String id) {
        for (JsonObject user : backend.users.users.values())
            if (user.get("id").getAsString().equals(id))
                return user;
        return null;
    }

    private static boolean isVip(JsonObject user) {
        return user.get("vipLevel").getAsInt() > 0 && user.has("vipEndDate")
                && user.get("vipEndDate").getAsString().compareTo(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())) >= 0;
    }

    private static JsonObject answer(boolean result, String returnMessage) {
        JsonObject answer = Backend.result(result);
        answer.addProperty("returnMessage", returnMessage);
        return answer;
    }
}
