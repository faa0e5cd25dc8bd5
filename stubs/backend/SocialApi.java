// Part of the backend stand-in (see Backend): profiles and the social side. Profile updates; friends (a request
// from one user, accepted when the other asks back), fans and follows, user search by nickname, the ranking (by
// the words each user knows, from the learn status WordApi keeps of the uploaded sync actions), the pull of a
// user's synced records, and reward news. Rewards are given with reward(...): the operators' reward rules are no
// part of the app. Users are UserApi's accounts.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SocialApi {
    private static final String[] PROFILE_FIELDS = {"trueName", "nickName", "englishName", "birthday", "email", "phone", "address",
            "bloodType", "star", "education", "cellPhone", "city", "profession", "signature"};

    private final Backend backend;
    /** By user name: whom the user follows, the user's friends, the friend requests the user sent. */
    private final Map<String, Set<String>> stars = new HashMap<>(), friends = new HashMap<>(), requests = new HashMap<>();
    private final List<JsonObject> rewards = new ArrayList<>();

    SocialApi(Backend backend) {
        this.backend = backend;
        backend.route("api2/user/update", r -> {
            JsonObject user = user(r.param("name"), r.param("password"));
            if (user == null)
                return Backend.result(false);
            for (String field : PROFILE_FIELDS)
                if (r.param(field) != null)
                    user.addProperty(field, r.param(field));
            user.addProperty("sex", r.intParam("sex"));
            JsonObject shown = user.deepCopy();
            shown.remove("password");
            JsonObject answer = Backend.result(true);
            answer.add("user", shown);
            return answer;
        });
        backend.route("api2/user/friends", r -> list("visibleFriendList", set(friends, r.param("name"))));
        backend.route("api2/user/stars", r -> list("visibleStarList", set(stars, r.param("name"))));
        backend.route("api2/user/fans", r -> list("visibleFanList", holders(stars, r.param("name"))));
        backend.route("api2/user/search", r -> {
            Set<String> found = new LinkedHashSet<>();
            for (JsonObject user : backend.users.users.values())
                if (user.get("nickName").getAsString().toLowerCase().contains(r.param("nickName").toLowerCase()))
                    found.add(user.get("name").getAsString());
            return list("visibleUserList", found);
        });
        backend.route("api2/user/friendRequests", r -> {
            if (user(r.param("name"), r.param("password")) == null)
                return Backend.result(false);
            JsonObject answer = list("incomingFriendRequestList", holders(requests, r.param("name")));
            answer.add("outcomingFriendRequestList", records(set(requests, r.param("name"))));
            return answer;
        });
        backend.route("api2/user/addFriend", r -> change(r, "friendName", (me, other) -> {
            if (set(requests, other).remove(me)) {
                set(friends, me).add(other);
                set(friends, other).add(me);
            } else if (!set(friends, me).contains(other)) {
                set(requests, me).add(other);
            }
        }));
        backend.route("api2/user/deleteFriend", r -> change(r, "friendName", (me, other) -> {
            set(friends, me).remove(other);
            set(friends, other).remove(me);
            set(requests, me).remove(other);
            set(requests, other).remove(me);
        }));
        backend.route("api2/user/becomeFan", r -> change(r, "starName", (me, other) -> set(stars, me).add(other)));
        backend.route("api2/user/cancelFan", r -> change(r, "starName", (me, other) -> set(stars, me).remove(other)));
        backend.route("api2/rank/", r -> {
            if (user(r.param("name"), r.param("password")) == null)
                return Backend.result(false);
            List<JsonObject> users = new ArrayList<>(backend.users.users.values());
            users.sort((a, b) -> knownWords(b) - knownWords(a));
            JsonArray rank = new JsonArray();
            for (JsonObject user : users) {
                JsonObject item = record(user);
                item.addProperty("userRank", rank.size() + 1);
                rank.add(item);
            }
            JsonObject answer = Backend.result(true);
            answer.add("visibleRankList", rank);
            return answer;
        });
        backend.route("api2/server-sync/", r -> {
            JsonObject user = user(r.param("email"), r.param("password"));
            if (user == null)
                return Backend.result(false);
            String name = user.get("name").getAsString();
            JsonArray favorites = new JsonArray(), learn = new JsonArray();
            synchronized (backend.words) {
                for (int wordId : backend.words.favorites.getOrDefault(name, new LinkedHashSet<>())) {
                    JsonObject item = new JsonObject();
                    item.addProperty("wordId", wordId);
                    favorites.add(item);
                }
                for (Map.Entry<Integer, Integer> status : backend.words.learnStatus.getOrDefault(name, new HashMap<>()).entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("wordId", status.getKey());
                    item.addProperty("status", status.getValue());
                    item.addProperty("learnDateTime", backend.words.learnDates.get(name).get(status.getKey()));
                    learn.add(item);
                }
            }
            JsonObject answer = Backend.result(true);
            answer.add("visibleWordFavoritesList", favorites);
            answer.add("visibleWordLearnList", learn);
            answer.add("visibleUnlockedUnitList", backend.store.unlockedUnits(user));
            return answer;
        });
        backend.route("reward/reward_fetchRewardHis", r -> {
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (JsonObject reward : rewards)
                    if (reward.get("userId").getAsInt() == r.intParam("userId"))
                        list.add(reward);
            }
            JsonObject answer = Backend.success();
            answer.add("rewardHisList", list);
            return answer;
        });
    }

    /** Gives the user coins for the reason (login, regist, pay, feedback, invite, invited, share, use), with the text shown. */
    public synchronized void reward(String name, String reason, int coins, String desc) {
        JsonObject user = backend.users.users.get(name);
        user.addProperty("coins", user.get("coins").getAsInt() + coins);
        JsonObject reward = new JsonObject();
        reward.addProperty("id", rewards.size() + 1);
        reward.addProperty("userId", user.get("id").getAsInt());
        reward.addProperty("rewardReason", reason);
        reward.addProperty("rewardCoins", coins);
        reward.addProperty("rewardDesc", desc);
        reward.addProperty("rewardDate", new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US).format(new Date()));
        reward.addProperty("readStatus", 0);
        rewards.add(reward);
    }

    private interface Change {
        void apply(String me, String other);
    }

    // A change by a logged-in user to another user
    private synchronized JsonObject change(Backend.Request r, String otherParam, Change change) {
        String me = r.param("name"), other = r.param(otherParam);
        if (user(me, r.param("password")) == null || !backend.users.users.containsKey(other) || me.equals(other))
            return Backend.result(false);
        change.apply(me, other);
        return Backend.result(true);
    }

    private JsonObject user(String name, String password) {
        JsonObject user = name == null ? null : backend.users.users.get(name);
        return user != null && user.get("password").getAsString().equals(password) ? user : null;
    }

    private synchronized Set<String> set(Map<String, Set<String>> map, String name) {
        return map.computeIfAbsent(name, k -> new LinkedHashSet<>());
    }

    // The users whose set holds the name
    private synchronized Set<String> holders(Map<String, Set<String>> map, String name) {
        Set<String> holders = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> e : map.entrySet())
            if (e.getValue().contains(name))
                holders.add(e.getKey());
        return holders;
    }

    private JsonObject list(String key, Set<String> names) {
        JsonObject answer = Backend.result(true);
        answer.add(key, records(names));
        return answer;
    }

    private synchronized JsonArray records(Set<String> names) {
        JsonArray list = new JsonArray();
        for (String name : names)
            list.add(record(backend.users.users.get(name)));
        return list;
    }

    private static JsonObject record(JsonObject user) {
        JsonObject record = new JsonObject();
        record.addProperty("userId", user.get("id").getAsInt());
        record.addProperty("name", user.get("name").getAsString());
        record.addProperty("nickName", user.get("nickName").getAsString());
        record.addProperty("photo", user.has("photo") ? user.get("photo").getAsString() : "");
        record.addProperty("sex", user.get("sex").getAsInt());
        return record;
    }

    private int knownWords(JsonObject user) {
        synchronized (backend.words) {
            int known = 0;
            for (int status : backend.words.learnStatus.getOrDefault(user.get("name").getAsString(), new HashMap<>()).values())
                if (status == 1)
                    known++;
            return known;
        }
    }
}
