/*
 * Keeps per-room state on this device and relays the chat room SDK's events. The first getInstance
 * registers two SDK observers. Member changes update the members map and reach the
 * RoomMemberChangedObservers. Each received message batch is first run through control, which
 * turns hang-up texts and command extensions into MeetingControlObserver calls, and is then passed
 * whole to the RoomMsgObservers. The permission, hand and slot maps change only through the save,
 * remove and clear methods.
 */
package taldato.dianbao.taldato.chatroom.meeting.helper;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;
import com.netease.nimlib.sdk.chatroom.ChatRoomServiceObserver;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMember;
import com.netease.nimlib.sdk.chatroom.model.ChatRoomMessage;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import taldato.dianbao.netease.DemoCache;
import taldato.dianbao.taldato.chatroom.meeting.module.MeetingOptCommand;

/**
 * What this device knows of each room: its members (those there before me fetched once I am in), who may speak (is on stage), raised hands and which video
 * slot shows whom. It turns the room's messages into the observers' calls: the control messages of MsgHelper
 * (those for another member left out), and a speaker's hang-up text, after which the others are on stage.
 */
public class ChatRoomMemberCache {
    /** the text a speaker sends on leaving the stage */
    public static final String HANG_UP = "llllyyyyllllhhhhnnnn";

    /**
     * Receives the meeting commands from control. Every method gets the room id, plus an account
     * or an account list when the message carries one.
     */
    public interface MeetingControlObserver {
        void onAccept(String roomId);

        void onReject(String roomId);

        void onPermissionResponse(String roomId, List<String> permissionMems);

        void onSendMyPermission(String roomId, String account);

        void onSaveMemberPermission(String roomId, List<String> accounts);

        void onHandsUp(String roomId, String account);

        void onHandsDown(String roomId, String account);

        void onStatusNotify(String roomId, List<String> accounts);
    }

    /**
     * Told of each online or offline member event after the members map has been updated.
     */
    public interface RoomMemberChangedObserver {
        void onRoomMemberIn(ChatRoomMember member);

        void onRoomMemberExit(ChatRoomMember member);
    }

    /**
     * Gets each received batch unfiltered, after control has handled it.
     */
    public interface RoomMsgObserver {
        void onMsgIncoming(List<ChatRoomMessage> messages);
    }

    private static ChatRoomMemberCache instance;

    /**
     * Maps room id to account to member. Filled by member events and by the fetch made after this
     * device joins.
     */
    private final Map<String, Map<String, ChatRoomMember>> members = new HashMap<>();
    /**
     * Maps room id to the accounts allowed to speak, in grant order and without duplicates.
     */
    private final Map<String, List<String>> permissions = new HashMap<>();
    private final Map<String, Set<String>> handsUp = new HashMap<>();
    /**
     * Room ids where this device's own hand is up, kept apart from handsUp.
     */
    private final Set<String> myHandsUp = new HashSet<>();
    /**
     * Maps room id to the map given to saveImageMap, kept by reference.
     */
    private final Map<String, Map<Integer, String>> imageMaps = new HashMap<>();
    /**
     * Each list is copied before it is walked, so an observer can unregister inside its own
     * callback.
     */
    private final List<MeetingControlObserver> controlObservers = new ArrayList<>();
    private final List<RoomMemberChangedObserver> memberObservers = new ArrayList<>();
    private final List<RoomMsgObserver> msgObservers = new ArrayList<>();

    /**
     * Synchronized so that only one instance is made and the SDK observers are registered once;
     * they are never unregistered.
     */
    public static synchronized ChatRoomMemberCache getInstance() {
        if (instance == null) {
            instance = new ChatRoomMemberCache();
            ChatRoomServiceObserver observer = NIMClient.getService(ChatRoomServiceObserver.class);
            observer.observeReceiveMessage(instance.incoming, true);
            observer.observeMemberChange(instance.memberChange, true);
        }
        return instance;
    }

    private final Observer<ChatRoomMember> memberChange = new Observer<ChatRoomMember>() {
        @Override
        public void onEvent(ChatRoomMember member) {
            // A room's member map is created on its first event, even if that event is an offline
            // one.
            if (!members.containsKey(member.getRoomId()))
                members.put(member.getRoomId(), new HashMap<String, ChatRoomMember>());
            // When this device's own account comes online, the members already present are
            // fetched.
            if (member.isOnline() && member.getAccount().equals(DemoCache.getAccount()))
                fetchMembers(member.getRoomId());
            // An online event adds or replaces the member; an offline event removes it.
            if (member.isOnline())
                members.get(member.getRoomId()).put(member.getAccount(), member);
            else
                members.get(member.getRoomId()).remove(member.getAccount());
            for (RoomMemberChangedObserver observer : new ArrayList<>(memberObservers)) {
                if (member.isOnline())
                    observer.onRoomMemberIn(member);
                else
                    observer.onRoomMemberExit(member);
            }
        }
    };

    // Those who came in before me
    private void fetchMembers(final String roomId) {
        NIMClient.getService(ChatRoomService.class).fetchRoomMembers(roomId).setCallback(new RequestCallback<List<ChatRoomMember>>() {
            @Override
            public void onSuccess(List<ChatRoomMember> list) {
                // A fetched member is added only if the room is still cached and its account is
                // not yet known, so an entry set by an event is kept. Failures are ignored.
                for (ChatRoomMember member : list)
                    if (members.containsKey(roomId) && !members.get(roomId).containsKey(member.getAccount()))
                        members.get(roomId).put(member.getAccount(), member);
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {
            }
        });
    }

    private final Observer<List<ChatRoomMessage>> incoming = new Observer<List<ChatRoomMessage>>() {
        @Override
        public void onEvent(List<ChatRoomMessage> messages) {
            // control runs over the whole batch first, so the MeetingControlObservers have run
            // before any RoomMsgObserver sees the batch.
            for (ChatRoomMessage message : messages)
                control(message.getSessionId(), message.getFromAccount(), message.getContent(), message.getRemoteExtension());
            for (RoomMsgObserver observer : new ArrayList<>(msgObservers))
                observer.onMsgIncoming(messages);
        }
    };

    private void control(String roomId, String from, String content, Map<String, Object> extension) {
        List<MeetingControlObserver> observers = new ArrayList<>(controlObservers);
        // A hang-up is answered with the current speakers minus the sender. For example, speakers
        // [A, B] and a hang-up from A give onStatusNotify with [B]. The stored list is not changed
        // here.
        if (HANG_UP.equals(content)) {
            for (MeetingControlObserver observer : observers) {
                // A fresh copy is made for each observer, so one observer changing its list does
                // not affect the next. A room without speakers gives an empty list.
                List<String> speakers = new ArrayList<>(getPermissionMems(roomId) == null ? new ArrayList<String>() : getPermissionMems(roomId));
                speakers.remove(from);
                observer.onStatusNotify(roomId, speakers);
            }
            return;
        }
        // Messages without a command key stop here, so plain chat text reaches only the
        // RoomMsgObservers.
        if (extension == null || !extension.containsKey(MsgHelper.COMMAND))
            return;
        Object to = extension.get(MsgHelper.TO);
        // A command addressed to another account is dropped; a command with no target is for
        // everyone.
        if (to != null && !to.equals(DemoCache.getAccount()))
            return;
        // The command number is read as any Number, so both Integer and Long values in the
        // extension work.
        MeetingOptCommand command = MeetingOptCommand.statusOf(((Number) extension.get(MsgHelper.COMMAND)).intValue());
        for (MeetingControlObserver observer : observers) {
            // Parsed again for each observer, so each one gets its own list.
            List<String> accounts = accounts(extension.get(MsgHelper.ACCOUNTS));
            switch (command) {
                case GET_STATUS:
                    observer.onSendMyPermission(roomId, from);
                    break;
                case STATUS_RESPONSE:
                    observer.onPermissionResponse(roomId, accounts);
                    break;
                case ALL_STATUS:
                    // An ALL_STATUS aimed at this account stores the list; one sent to everyone is
                    // treated as a status notice.
                    if (to != null)
                        observer.onSaveMemberPermission(roomId, accounts);
                    else
                        observer.onStatusNotify(roomId, accounts);
                    break;
                case SPEAK_REQUEST:
                    observer.onHandsUp(roomId, from);
                    break;
                case SPEAK_REQUEST_CANCEL:
                    observer.onHandsDown(roomId, from);
                    break;
                case SPEAK_ACCEPT:
                    observer.onAccept(roomId);
                    break;
                case SPEAK_REJECT:
                    observer.onReject(roomId);
                    break;
            }
        }
    }

    /**
     * Anything other than a JSONArray, including null, gives an empty list. A JSON read error is
     * rethrown as IllegalArgumentException.
     */
    private static List<String> accounts(Object json) {
        List<String> accounts = new ArrayList<>();
        try {
            for (int i = 0; json instanceof JSONArray && i < ((JSONArray) json).length(); i++)
                accounts.add(((JSONArray) json).getString(i));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return accounts;
    }

    /**
     * Null when the room or the account is unknown.
     */
    public ChatRoomMember getChatRoomMember(String roomId, String account) {
        return members.containsKey(roomId) ? members.get(roomId).get(account) : null;
    }

    /**
     * Drops only this room's state; observers stay registered.
     */
    public void clearRoomCache(String roomId) {
        members.remove(roomId);
        permissions.remove(roomId);
        handsUp.remove(roomId);
        myHandsUp.remove(roomId);
        imageMaps.remove(roomId);
    }

    /**
     * Adds the account at the end unless it is already present, so repeated grants keep one entry.
     */
    public void savePermissionMemberbyId(String roomId, String account) {
        if (!permissions.containsKey(roomId))
            permissions.put(roomId, new ArrayList<String>());
        if (!permissions.get(roomId).contains(account))
            permissions.get(roomId).add(account);
    }

    public boolean hasPermission(String roomId, String account) {
        return permissions.containsKey(roomId) && permissions.get(roomId).contains(account);
    }

    /**
     * Returns the stored list itself or null, not a copy, so changes the caller makes change the
     * cache.
     */
    public List<String> getPermissionMems(String roomId) {
        return permissions.get(roomId);
    }

    public void removePermissionMem(String roomId, String account) {
        if (permissions.containsKey(roomId))
            permissions.get(roomId).remove(account);
    }

    /**
     * When up is true the account is added, otherwise it is removed. Either way, the room's set is
     * created on first use.
     */
    public void saveMemberHandsUpDown(String roomId, String account, boolean up) {
        if (!handsUp.containsKey(roomId))
            handsUp.put(roomId, new HashSet<String>());
        if (up)
            handsUp.get(roomId).add(account);
        else
            handsUp.get(roomId).remove(account);
    }

    public boolean isHandsUp(String roomId, String account) {
        return handsUp.containsKey(roomId) && handsUp.get(roomId).contains(account);
    }

    public void removeHandsUpMem(String roomId, String account) {
        saveMemberHandsUpDown(roomId, account, false);
    }

    /**
     * Drops the room's set; the next save creates a new one.
     */
    public void clearAllHandsUp(String roomId) {
        handsUp.remove(roomId);
    }

    public void saveMyHandsUpDown(String roomId, boolean up) {
        if (up)
            myHandsUp.add(roomId);
        else
            myHandsUp.remove(roomId);
    }

    public boolean isMyHandsUp(String roomId) {
        return myHandsUp.contains(roomId);
    }

    /**
     * Null until saveImageMap has been called for the room; otherwise returns the very map that
     * was stored.
     */
    public Map<Integer, String> getImageMap(String roomId) {
        return imageMaps.get(roomId);
    }

    /**
     * Replaces any earlier map for the room.
     */
    public void saveImageMap(String roomId, Map<Integer, String> imageMap) {
        imageMaps.put(roomId, imageMap);
    }

    public void registerMeetingControlObserver(MeetingControlObserver observer, boolean register) {
        register(controlObservers, observer, register);
    }

    public void registerRoomMemberChangedObserver(RoomMemberChangedObserver observer, boolean register) {
        register(memberObservers, observer, register);
    }

    public void registerRoomMsgObserver(RoomMsgObserver observer, boolean register) {
        register(msgObservers, observer, register);
    }

    /**
     * There is no duplicate check: registering twice gives two calls per event, and each
     * unregister removes only one occurrence.
     */
    private static <T> void register(List<T> observers, T observer, boolean register) {
        if (register)
            observers.add(observer);
        else
            observers.remove(observer);
    }
}
