// Part of the backend stand-in (see Backend): who follows whom (the relation/ requests carry no token, as the app
// sends none), a user's card (nickname, fans, follows, gold spent on gifts), and whether a user may talk to
// another by audio and video (when the other teaches a live class or is a service teacher).
package backend;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

public class RelationApi {
    /** "fan>star" pairs of account ids */
    public final Set<String> fans = new HashSet<>();

    RelationApi(Backend backend) {
        backend.route("relation/checkIsFan", r -> {
            JsonObject answer = Backend.success();
            answer.addProperty("isFan", fans.contains(pair(r)));
            return answer;
        });
        backend.route("relation/doFan", r -> fans.add(pair(r)) ? Backend.success() : Backend.error("已关注"));
        backend.route("relation/cancelFan", r -> fans.remove(pair(r)) ? Backend.success() : Backend.error("未关注"));
        backend.route("service/findUserInfoByCustom", r -> {
            JsonObject user = user(backend, r.param("userId"));
            if (user == null || user(backend, r) == null)
                return Backend.error("没有这个用户");
            int fanNum = 0, starNum = 0;
            for (String pair : fans) {
                fanNum += pair.endsWith(">" + r.param("userId")) ? 1 : 0;
                starNum += pair.startsWith(r.param("userId") + ">") ? 1 : 0;
            }
            JsonObject card = new JsonObject();
            card.addProperty("nickName", user.get("nickName").getAsString());
            card.addProperty("name", user.get("name").getAsString());
            card.addProperty("fanNum", fanNum);
            card.addProperty("starNum", starNum);
            card.addProperty("presentSendSum", user.has("presentSendSum") ? user.get("presentSendSum").getAsInt() : 0);
            JsonObject answer = Backend.success();
            answer.add("userForService", card);
            return answer;
        });
        backend.route("service/canDoImTalk", r -> {
            if (user(backend, r) == null)
                return Backend.error("请先登录");
            JsonObject answer = Backend.success();
            answer.addProperty("resultFlag", backend.live.teaches(r.param("targetId")) || backend.service.serves(r.param("targetId")));
            return answer;
        });
    }

    private static String pair(Backend.Request r) {
        return r.param("userRelationFans.userFan") + ">" + r.param("userRelationFans.userStar");
    }

    // The account of that id
    static JsonObject user(Backend backend, String id) {
        for (JsonObject user : backend.users.users.values())
            if (user.get("id").getAsString().equals(id))
                return user;
        return null;
    }

    // The account whose login token the request carries
    static JsonObject user(Backend backend, Backend.Request r) {
        for (JsonObject user : backend.users.users.values())
            if (user.get("imToken").getAsString().equals(r.param("paraToken")))
                return user;
        return null;
    }
}
