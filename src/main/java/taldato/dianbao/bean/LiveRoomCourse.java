/*
 * Mirrors the server's liveRoomList reply. It is a list, empty rather than null by default, of
 * rooms. Each room has ids, a chat room id, a status code, seat counts, times as strings, a
 * creator and a price.
 */
package taldato.dianbao.bean;

import java.util.ArrayList;

/**
 * 直播课列表（服务器返回的 liveRoomList）
 */
public class LiveRoomCourse {
    public ArrayList<liveRoomList> liveRoomList = new ArrayList<>();

    public static class liveRoomList {
        public int id;
        public String liveNo;
        /** 聊天室 id */
        public String roomId;
        /** 0预约，1直播中，2已结束 */
        public int status;
        public int peopleNum;
        public int maxPeopleNum;
        public String roomName;
        public String preStartTime;
        public String startTime;
        public String createTime;
        public String creatorName;
        public double price;
    }
}
