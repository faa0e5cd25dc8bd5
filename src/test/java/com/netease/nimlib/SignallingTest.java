/*
 * Runs AVChatService and raw RequestSender links against an in-process ImServer on a free port. It
 * covers channels by name, calls and their records, uid mapping, control commands and RTS
 * sessions. Every asynchronous answer goes through await, which installs a Result callback and
 * polls with until, idling Robolectric's main looper between sleeps so posted callbacks and
 * broadcasts get delivered. Incoming calls and sessions arrive as broadcasts caught by receive,
 * and RTS events reach the observer that setUp registers. setUp and tearDown reset the static
 * state the tests share: the uid map, the observer registration and RTSConfig.onlineCallEnabled.
 */
package com.netease.nimlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatRecordFinder;
import com.netease.nimlib.avchat.AVChatRecordImpl;
import com.netease.nimlib.avchat.CreateChannelResult;
import com.netease.nimlib.avchat.response.AVChatResponseHandler;
import com.netease.nimlib.avchat.service.AVChatService;
import com.netease.nimlib.biz.RequestFuture;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.rts.RTSAccountList;
import com.netease.nimlib.rts.RTSData;
import com.netease.nimlib.rts.RTSEventData;
import com.netease.nimlib.rts.config.RTSConfig;
import com.netease.nimlib.rts.event.RTSEventNotifier;
import com.netease.nimlib.rts.request.AckRequest;
import com.netease.nimlib.rts.request.ChannelInfoRequest;
import com.netease.nimlib.rts.request.ChannelListRequest;
import com.netease.nimlib.rts.request.HangUpRequest;
import com.netease.nimlib.rts.request.PushNotifyRequest;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.avchat.constant.AVChatControlCommand;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.constant.RTSTunType;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import imserver.ImServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = {"com.netease.nimlib", "imserver"})
public class SignallingTest {
    private final AVChatService service = new AVChatService();
    // Every RTS event the notifier delivers during a test, in order of arrival, for counting and
    // type checks.
    private final List<RTSEventData> events = new ArrayList<>();
    private final Observer<RTSEventData> observer = events::add;
    private ImServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the server take any free port, which connect reads back through getPort.
        server = new ImServer(0);
        NimContext.setContext(RuntimeEnvironment.getApplication());
        // This map is static and would otherwise carry uids over from an earlier test.
        AVChatResponseHandler.uidMap.clear();
        RTSEventNotifier.observe(observer, true);
    }

    @After
    public void tearDown() throws IOException {
        RTSEventNotifier.observe(observer, false);
        // Puts the flag back to true even when the test that clears it fails.
        RTSConfig.onlineCallEnabled = true;
        server.close();
    }

    @Test
    public void createAndJoinChannelByName() throws IOException {
        connect("alice");
        // The channel id from the create answer must equal the chat id that a later join by the
        // same name reports.
        long created = await(service.createChannelByName("room", "lesson")).value.channelId;
        AVChatDataImpl joined = await(service.joinChannelByName("room")).value;
        assertEquals(created, joined.getChatId());
        assertNotNull(joined.token);
        // The joiner's own uid must appear in the channel's account-to-uid map under its account.
        assertEquals(Long.valueOf(joined.uid), joined.uidMap.get("alice"));
    }

    @Test
    public void takenOrUnknownChannelNameFails() throws IOException {
        connect("alice");
        await(service.createChannelByName("room", null));
        // The first create takes the name, so a second create of "room" fails with 417, and a name
        // never created fails to join with 404.
        assertEquals(417, await(service.createChannelByName("room", null)).code);
        assertEquals(404, await(service.joinChannelByName("hall")).code);
    }

    @Test
    public void aRequestOnAClosedLinkFails() throws IOException {
        // The link is closed right after connecting, so the request gets no answer and its
        // callback reports 408.
        connect("alice").close();
        assertEquals(408, await(service.createChannelByName("room", null)).code);
    }

    @Test
    public void callAcceptedAndHungUpIsRecorded() throws IOException {
        // The receiver is registered before anyone connects, so no notification sent early is
        // lost.
        List<AVChatDataImpl> incoming = receive(".ACTION.RECEIVE_AVCHAT_NOTIFICATION");
        connect("alice");
        // Bob is not connected yet, but the server still answers alice with the call data and a
        // token.
        AVChatDataImpl call = await(service.call("bob", AVChatType.VIDEO, null)).value;
        assertEquals("bob", call.getAccount());
        assertNotNull(call.token);
        connect("bob"); // the call waited for bob and comes now
        until(() -> incoming.size() == 1);
        AVChatDataImpl data = incoming.get(0);
        assertEquals("alice", data.getAccount());
        assertEquals(call.getChatId(), data.getChatId());
        // Until bob accepts, the call's record reads Missed.
        assertEquals(AVChatRecordState.Missed, AVChatRecordFinder.find(data.getChatId()).getState());
        assertEquals(200, await(service.accept(data)).code);
        // Moves Robolectric's clock forward 65 seconds without sleeping, and the hang-up then
        // records 65 as the duration.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        assertEquals(200, await(service.hangUp(data.getChatId())).code);
        AVChatRecordImpl record = AVChatRecordFinder.find(data.getChatId());
        assertEquals(AVChatRecordState.Success, record.getState());
        assertEquals(65, record.duration);
    }

    @Test
    public void uidMappingControlAndKeepCalling() throws IOException {
        List<AVChatDataImpl> incoming = receive(".ACTION.RECEIVE_AVCHAT_NOTIFICATION");
        connect("bob");
        connect("alice");
        AVChatDataImpl call = await(service.call("bob", AVChatType.AUDIO, null)).value;
        // The uid the server gave bob, read from the call's own map, is the one the query below
        // asks about.
        long bobUid = call.uidMap.get("bob");
        // This query has no future; its answer lands in AVChatResponseHandler.uidMap, which until
        // polls.
        service.queryUserAccountUidMapping("alice", Collections.singletonList(bobUid));
        until(() -> Long.valueOf(bobUid).equals(AVChatResponseHandler.uidMap.get("bob")));
        assertEquals(200, await(service.sendControlCommand(call.getChatId(), AVChatControlCommand.AUDIO_OFF)).code);
        // Bob is connected, so the keep-calling answer reports him online.
        assertTrue(await(service.sendKeepCallingNotifyToIOS(call)).value.online);
        // The keep-calling notify reaches bob as a second incoming-call broadcast with the same
        // chat id.
        until(() -> incoming.size() == 2);
        assertEquals(call.getChatId(), incoming.get(1).getChatId());
    }

    @Test
    public void rtsSessionNoticesEventsAndAnswers() throws IOException {
        List<RTSData> sessions = receive(".ACTION.RECEIVE_RTS_NOTIFICATION");
        // Bob signs in on two links, so each notice meant for bob reaches both clients.
        RequestSender bobOther = connect("bob");
        RequestSender bob = connect("bob");
        RequestSender alice = connect("alice");
        RTSNotifyOption option = new RTSNotifyOption();
        option.extendMessage = "draw";
        // Sent raw on alice's link with tunnel byte 2, which the notice reports as
        // RTSTunType.DATA; extendMessage returns as notice.extra.
        RTSData session = this.<RTSData>send(alice, new PushNotifyRequest(Collections.singletonList((byte) 2),
                Collections.singletonList("bob"), option)).value;
        until(() -> sessions.size() == 2); // one for each of bob's clients
        RTSData notice = sessions.get(0);
        assertEquals(session.sessionId, notice.sessionId);
        assertEquals(RTSTunType.DATA, notice.tunTypes.get(0));
        assertEquals("draw", notice.extra);
        long id = notice.channelId;
        // Bob agrees on the channel id taken from the notice he received.
        assertEquals(200, send(bob, new AckRequest(id, true)).code);
        assertEquals(Collections.singletonList("bob"),
                this.<RTSAccountList>send(alice, new ChannelListRequest(Arrays.asList("bob", "carol"), id)).value.accounts);
        // A control of type 3 from alice to bob; each RTSControlEvent checked below must carry
        // that 3.
        assertEquals(200, send(alice, new ChannelInfoRequest(id, (byte) 3, "bob")).code);
        assertEquals(200, send(bob, new HangUpRequest(id)).code);
        until(() -> events.size() == 5); // the control reaches both of bob's clients
        Set<RTSEventType> types = EnumSet.noneOf(RTSEventType.class);
        for (RTSEventData event : events) {
            types.add(event.event.eventType);
            if (event.event instanceof RTSControlEvent) {
                assertEquals(3, ((RTSControlEvent) event.event).controlType);
            }
        }
        // Set equality proves that no other event type arrived, but it says nothing about how many
        // of each came.
        assertEquals(EnumSet.of(RTSEventType.CALLEE_ACK_AGREE, RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE,
                RTSEventType.CONTROL_NOTIFICATION, RTSEventType.PEER_HANG_UP), types);
    }

    @Test
    public void anIncomingSessionNamesItsCaller() throws IOException {
        List<RTSData> sessions = receive(".ACTION.RECEIVE_RTS_NOTIFICATION");
        connect("bob");
        RequestSender alice = connect("alice");
        // A null option is accepted; the notice still names the caller.
        send(alice, new PushNotifyRequest(Collections.singletonList((byte) 2), Collections.singletonList("bob"), null));
        until(() -> sessions.size() == 1);
        assertEquals("alice", sessions.get(0).account);
    }

    @Test
    public void incomingSessionIsHungUpWhenOnlineCallsAreOff() throws IOException {
        List<RTSData> sessions = receive(".ACTION.RECEIVE_RTS_NOTIFICATION");
        // Cleared before anyone connects. Bob's client then hangs up the incoming session instead
        // of broadcasting it, so the observer sees PEER_HANG_UP and no session broadcast arrives.
        RTSConfig.onlineCallEnabled = false;
        RequestSender alice = connect("alice");
        connect("bob");
        send(alice, new PushNotifyRequest(Collections.singletonList((byte) 1), Collections.singletonList("bob"), null));
        until(() -> events.size() == 1);
        assertEquals(RTSEventType.PEER_HANG_UP, events.get(0).event.eventType);
        assertTrue(sessions.isEmpty());
    }

    // Each call opens a new link signed in as the account; connecting the same account twice gives
    // it two clients.
    private RequestSender connect(String account) throws IOException {
        return RequestSender.connect("localhost", server.getPort(), account);
    }

    // The future is built before the send, so it is in place however soon the answer comes.
    private <T> Result<T> send(RequestSender link, Request request) {
        RequestFuture<T> future = new RequestFuture<>(request);
        link.send(request);
        return await(future);
    }

    // code stays 0 until a callback fires: 200 on success, or the failure code. A failure code of
    // 0 would look like no answer, and until would fail after its time ran out.
    private static <T> Result<T> await(InvocationFuture<T> future) {
        Result<T> result = new Result<>();
        future.setCallback(result);
        until(() -> result.code != 0);
        return result;
    }

    private static void until(BooleanSupplier done) {
        // Up to 500 rounds of a 10 ms sleep plus a main-looper idle, so about five seconds, with
        // callbacks and broadcasts run on this thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a condition that became true in the last round still passes, and
        // one that never did fails the test.
        assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> receive(String action) {
        List<T> received = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add((T) intent.getSerializableExtra("com.netease.nim.EXTRA.BROADCAST_MSG"));
            }
        }, new IntentFilter(app.getPackageName() + action));
        return received;
    }

    // Stores the outcome of one request for await to poll; code 0 means no answer yet.
    private static final class Result<T> implements RequestCallback<T> {
        T value;
        int code;

        @Override
        public void onSuccess(T param) {
            value = param;
            code = 200;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
        }

        @Override
        public void onException(Throwable exception) {
            // Rethrown as an AssertionError on whichever thread delivers the callback.
            throw new AssertionError(exception);
        }
    }
}
