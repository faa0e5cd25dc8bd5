// Part of the backend stand-in (see Backend): live classes. Rooms, each with its course and teacher; seat
// bookings confirmed by an SMS code (the code goes out through Backend.send, kept in sentMessages); opening a
// room by its creator, entering and leaving it. Every request carries paraToken, the login token (imToken)
// of one of UserApi's accounts. Rooms are made with addRoom (a teacher's console is not part of the app).
// In a running class: the gifts on offer (sending one costs the sender its gold, counted in presentSendSum),
// the class's files and whiteboard pages (added to a room's lists), and closing the room by its creator.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class LiveApi {
    public static class Room {
        public int id, creator, status, maxPeopleNum;
        public Number price;
        public String liveNo, roomId, roomName, creatorName, preStartTime, startTime, createTime;
        public String courseName, courseIntro = "", scheduleInfo = "";
        public String teacherName, organization = "", position = "", gender = "", nationality = "", tag = "", teacherIntro = "";
        public byte[] cover;
        public final List<LiveFile> files = new ArrayList<>();
        /** the whiteboard's background pictures */
        public final List<byte[]> pages = new ArrayList<>();
        public final Set<String> bookings = new LinkedHashSet<>();
        public final Set<String> present = new LinkedHashSet<>();
    }

    public static class LiveFile {
        public String fileName, fileDesc, fileType;
        public byte[] data;
    }

    public static class Present {
        public int id, cost;
        public String presentName;
    }

    public final List<Present> presents = new ArrayList<>();
    private final Backend backend;
    private final Random random = new Random();
    private final Map<Integer, Room> rooms = new LinkedHashMap<>();
    private final Map<String, String> orderCodes = new HashMap<>();
    /** tokens whose phone passed the SMS check, each good for one booking */
    private final Set<String> validated = new HashSet<>();

    LiveApi(Backend backend) {
        this.backend = backend;
        route("live/queryLiveRoomsList", (r, user) -> list(null));
        route("live/queryLiveRoomsByTeacher", (r, user) -> list(r.param("creator")));
        route("live/queryLiveRoomsByCreator", (r, user) -> list(r.param("creator")));
        route("live/findCourseAndTeacherInfo", (r, user) -> {
            Room room = rooms.get(Integer.valueOf(r.param("liveId")));
            if (room == null)
                return Backend.error("没有这节课");
            JsonObject course = new JsonObject(), teacher = new JsonObject();
            course.addProperty("courseName", room.courseName);
            course.addProperty("intro", room.courseIntro);
            course.addProperty("maxPeopleNum", room.maxPeopleNum);
            course.addProperty("orderedNum", room.bookings.size());
            course.addProperty("price", room.price);
            course.addProperty("scheduleInfo", room.scheduleInfo);
            course.addProperty("startTime", room.preStartTime);
            teacher.addProperty("userId", room.creator);
            teacher.addProperty("name", room.teacherName);
            teacher.addProperty("organization", room.organization);
            teacher.addProperty("position", room.position);
            teacher.addProperty("gender", room.gender);
            teacher.addProperty("nationality", room.nationality);
            teacher.addProperty("tag", room.tag);
            teacher.addProperty("intro", room.teacherIntro);
            JsonObject answer = Backend.success();
            answer.add("liveCourse", course);
            answer.add("liveTeacher", teacher);
            return answer;
        });
        route("live/hasOrderedLive", (r, user) -> {
            Room room = room(r);
            JsonObject answer = Backend.success();
            answer.addProperty("hasOrderedLive", room != null && room.bookings.contains(r.param("userId")));
            return answer;
        });
        route("user/sms_sendLiveOrderSm", (r, user) -> {
            String phone = r.param("phone");
            if (phone == null || !phone.matches("1[0-9]{10}"))
                return Backend.error("手机号码格式不正确");
            String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
            orderCodes.put(phone, code);
            backend.send(phone, code);
            return Backend.success();
        });
        route("user/sms_validateSmsForLiveOrder", (r, user) -> {
            if (!r.param("validateCode").equals(orderCodes.get(r.param("phone"))))
                return Backend.error("验证码错误");
            orderCodes.remove(r.param("phone"));
            validated.add(r.param("paraToken"));
            return Backend.success();
        });
        route("live/orderLive", (r, user) -> {
            Room room = room(r);
            if (room == null)
                return Backend.error("没有这节课");
            if (!validated.remove(r.param("paraToken")))
                return Backend.error("请先验证手机号");
            if (room.status != 0)
                return Backend.error("该课程不在预约中");
            if (room.bookings.size() >= room.maxPeopleNum)
                return Backend.error("名额已满");
            if (!room.bookings.add(r.param("userId")))
                return Backend.error("您已预约过此课程");
            return Backend.success();
        });
        route("live/openLiveRoom", (r, user) -> {
            Room room = rooms.get(Integer.valueOf(r.param("liveId")));
            if (room == null || !String.valueOf(room.creator).equals(r.param("creator")))
                return Backend.error("只有本课的老师能开课");
            room.status = 1;
            room.startTime = now();
            JsonObject answer = Backend.success();
            answer.addProperty("roomId", room.roomId);
            return answer;
        });
        route("live/enterLiveRoom", (r, user) -> {
            Room room = room(r);
            if (room == null || room.status != 1)
                return Backend.error("直播未开始");
            room.present.add(r.param("userId"));
            return Backend.success();
        });
        route("live/exitLiveRoom", (r, user) -> {
            Room room = room(r);
            if (room != null)
                room.present.remove(r.param("userId"));
            return Backend.success();
        });
        classRoutes();
    }

    private void classRoutes() {
        route("live/queryPresentList", (r, user) -> {
            JsonObject answer = Backend.success();
            answer.add("presentList", Backend.gson.toJsonTree(presents));
            return answer;
        });
        route("live/sendPresent", (r, user) -> {
            Room room = rooms.get(Integer.valueOf(r.param("presentSendHis.liveId")));
            Present present = null;
            for (Present p : presents)
                if (String.valueOf(p.id).equals(r.param("presentSendHis.presentId")))
                    present = p;
            if (room == null || present == null || room.status != 1)
                return Backend.error("礼物送不出去");
            int golds = user.get("golds").getAsInt();
            if (golds < present.cost)
                return Backend.error("金币不足");
            user.addProperty("golds", golds - present.cost);
            user.addProperty("presentSendSum", (user.has("presentSendSum") ? user.get("presentSendSum").getAsInt() : 0) + present.cost);
            return Backend.success();
        });
        route("live/queryLiveFiles", (r, user) -> {
            Room room = room(r);
            JsonArray list = new JsonArray();
            for (int i = 0; room != null && i < room.files.size(); i++) {
                LiveFile file = room.files.get(i);
                JsonObject json = new JsonObject();
                json.addProperty("fileName", file.fileName);
                json.addProperty("fileDesc", file.fileDesc);
                json.addProperty("fileType", file.fileType);
                json.addProperty("filePath", backend.url + "/smtweb/live/file/" + room.id + "/" + i);
                backend.route("live/file/" + room.id + "/" + i, f -> file.data);
                list.add(json);
            }
            JsonObject answer = Backend.success();
            answer.add("fileList", list);
            return answer;
        });
        route("live/queryLiveFilePics", (r, user) -> {
            Room room = room(r);
            JsonArray list = new JsonArray();
            for (int i = 0; room != null && i < room.pages.size(); i++) {
                byte[] page = room.pages.get(i);
                JsonObject json = new JsonObject();
                json.addProperty("filePath", backend.url + "/smtweb/live/page/" + room.id + "/" + i + ".png");
                backend.route("live/page/" + room.id + "/" + i + ".png", f -> page);
                list.add(json);
            }
            JsonObject answer = Backend.success();
            answer.add("fileList", list);
            return answer;
        });
        route("live/closeLiveRoom", (r, user) -> {
            for (Room room : rooms.values())
                if (room.roomId.equals(r.param("roomId")) && String.valueOf(room.creator).equals(r.param("creator"))
                        && user.get("id").getAsString().equals(r.param("creator"))) {
                    room.status = 2;
                    room.present.clear();
                    return Backend.success();
                }
            return Backend.error("只有本课的老师能关闭直播间");
        });
    }

    private interface UserRoute {
        Object handle(Backend.Request request, JsonObject user) throws Exception;
    }

    // Answers only a request whose paraToken belongs to an account
    private void route(String path, UserRoute route) {
        backend.route(path, r -> {
            synchronized (this) {
                for (JsonObject user : backend.users.users.values())
                    if (user.get("imToken").getAsString().equals(r.param("paraToken")))
                        return route.handle(r, user);
            }
            return Backend.error("请先登录");
        });
    }

    /** Whether the account of that id teaches a class. */
    public synchronized boolean teaches(String userId) {
        for (Room room : rooms.values())
            if (String.valueOf(room.creator).equals(userId))
                return true;
        return false;
    }

    /** A new room of the account with that id, booking open; its cover is served once set. */
    public synchronized Room addRoom(int creator, String roomName, int maxPeopleNum, Number price) {
        Room room = new Room();
        room.id = rooms.size() + 1;
        room.creator = creator;
        room.roomName = room.courseName = roomName;
        room.maxPeopleNum = maxPeopleNum;
        room.price = price;
        room.liveNo = "L" + room.id;
        room.roomId = "live" + room.id;
        room.createTime = now();
        for (JsonObject user : backend.users.users.values())
            if (user.get("id").getAsInt() == creator)
                room.creatorName = room.teacherName = user.get("nickName").getAsString();
        rooms.put(room.id, room);
        backend.route("/media/ugc/live_cover/" + room.id + ".png", r -> room.cover);
        backend.route("/media/ugc/live_cover/teacher/" + room.id + ".png", r -> room.cover);
        return room;
    }

    // The room of liveId, if liveNo is its number
    private Room room(Backend.Request r) {
        Room room = rooms.get(Integer.valueOf(r.param("liveId")));
        return room != null && room.liveNo.equals(r.param("liveNo")) ? room : null;
    }

    private JsonObject list(String creator) {
        JsonArray list = new JsonArray();
        for (Room room : rooms.values()) {
            if (creator != null && !creator.equals(String.valueOf(room.creator)))
                continue;
            JsonObject json = new JsonObject();
            json.addProperty("id", room.id);
            json.addProperty("liveNo", room.liveNo);
            json.addProperty("roomId", room.roomId);
            json.addProperty("status", room.status);
            json.addProperty("peopleNum", room.status == 1 ? room.present.size() : room.bookings.size());
            json.addProperty("maxPeopleNum", room.maxPeopleNum);
            json.addProperty("roomName", room.roomName);
            json.addProperty("preStartTime", room.preStartTime);
            json.addProperty("startTime", room.startTime);
            json.addProperty("createTime", room.createTime);
            json.addProperty("creatorName", room.creatorName);
            json.addProperty("price", room.price);
            list.add(json);
        }
        JsonObject answer = Backend.success();
        answer.add("liveRoomList", list);
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }
}
