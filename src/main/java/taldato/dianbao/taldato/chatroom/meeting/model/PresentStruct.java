/*
 * Plain data for a gift list: each Present carries an id, a name and a cost, and there is no
 * logic.
 */
package taldato.dianbao.taldato.chatroom.meeting.model;

import java.util.ArrayList;

/**
 * The gifts the server offers (live/queryPresentList).
 */
public class PresentStruct {
    public ArrayList<Present> presentList;

    public static class Present {
        public int id;
        public String presentName;
        public int cost;
    }
}
