// Part of the backend stand-in (see Backend): unlocking the word books, paid with the account's coins (free while the
// account is a VIP), and the units an account chooses to study. The unlocks are kept per account; the app learns them
// from the answers. A unit's unlock id is "userId-library-book-unit". Also the store: its products, and the
// purchases it confirms: one for each payment WeChat reports for that account and product (weChatPaid: WeChat's
// payment notice, which only a test gives, as pay is a stand-in); a confirmed purchase adds what its product gives
// (golds, VIP days) to the account. The sync down lists the account's units from its unlocks and choices (unlockedUnits).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class StoreApi {
    private final Backend backend;
    /** What a book costs in coins. */
    public int bookPrice = 50;
    /** Unlocked books ("library/book" -> unlock time) by account name. */
    public final Map<String, Map<String, String>> unlockedBooks = new HashMap<>();
    /** The selected status of units by unlock id. */
    public final Map<String, Integer> selectedUnits = new HashMap<>();
    /** The store's products (id, name, desc, price, and what each gives: golds, vipDays). */
    public final List<ProductStruct> products = new ArrayList<>();
    /** Payments WeChat reported and no purchase used yet, by "account/product". */
    private final Map<String, Integer> payments = new HashMap<>();
    /** The confirmed purchases ("account/purchaseHistoryId" -> product). */
    public final Map<String, String> confirmed = new LinkedHashMap<>();

    public static class ProductStruct {
        public String id, name, desc;
        public int price, golds, vipDays;

        public ProductStruct(String id, String name, String desc, int price, int golds, int vipDays) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.price = price;
            this.golds = golds;
            this.vipDays = vipDays;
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

    // Confirms a purchase (again: the same one stays confirmed) when a payment for its product is there to use; the
    // account gets what the product gives: its golds, its VIP days (after the end of a VIP time not yet past)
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
            for (ProductStruct product : products)
                if (product.id.equals(r.param("productId")))
                    give(user, product);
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

    private static void give(JsonObject user, ProductStruct product) {
        user.addProperty("golds", user.get("golds").getAsInt() + product.golds);
        if (product.vipDays == 0)
            return;
        LocalDate end = LocalDate.now();
        if (isVip(user))
            end = LocalDate.parse(user.get("vipEndDate").getAsString());
        else {
            user.addProperty("vipLevel", Math.max(1, user.get("vipLevel").getAsInt()));
            user.addProperty("vipStartDate", end.toString());
        }
        user.addProperty("vipEndDate", end.plusDays(product.vipDays).toString());
    }

    /** The account's units as the sync down lists them: those of its unlocked books (chosen for study unless it chose
     * otherwise) and the others it chose (a VIP's). */
    public synchronized JsonArray unlockedUnits(JsonObject user) throws SQLException {
        Map<String, String> books = unlockedBooks.getOrDefault(user.get("name").getAsString(), Collections.emptyMap());
        String prefix = user.get("id").getAsString() + "-";
        Set<String> ids = new TreeSet<>();
        for (String book : books.keySet())
            for (int unit = 1, units = WordDatabase.units(MovieApi.WORDS, book.split("/")[0], book.split("/")[1]); unit <= units; unit++)
                ids.add(prefix + book.replace('/', '-') + "-" + unit);
        for (String id : selectedUnits.keySet())
            if (id.startsWith(prefix))
                ids.add(id);
        JsonArray units = new JsonArray();
        for (String id : ids) {
            String[] part = id.split("-");
            String unlocked = books.get(part[1] + "/" + part[2]);
            JsonObject unit = new JsonObject();
            unit.addProperty("library", part[1]);
            unit.addProperty("book", Integer.parseInt(part[2]));
            unit.addProperty("unit", Integer.parseInt(part[3]));
            unit.addProperty("unlockedStatus", unlocked != null ? 1 : 0);
            unit.addProperty("unlockDateTime", unlocked != null ? unlocked : "");
            unit.addProperty("selectedStatus", selectedUnits.getOrDefault(id, 1));
            units.add(unit);
        }
        return units;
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
