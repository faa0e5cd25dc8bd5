package taldato.dianbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.net_config;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another member of a class, played by the test on the IM server stand-in: it speaks the server's frames itself
 * (RequestSender is the app's link), joins the room's channel on the in-process RTC channel, and keeps the room's
 * messages to it as "text|extension" and its RTC events by name. It also sends and hears one-to-one messages
 * (as "text|attachment") and answers calls.
 */
class ImPeer implements Closeable {
    private static final String UTF8 = "utf-8";
    final String account;
    final List<String> heard = new CopyOnWriteArrayList<>();
    final List<String> rtcEvents = new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final DataOutputStream out;
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    /** the calls made to me, not answered yet */
    final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    private int serial = 1000000;
    private NetEngine rtc;

    ImPeer(String account) throws IOException {
        this.account = account;
        socket = new Socket("127.0.0.1", TestBackend.im().getPort());
        out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(account);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    Unpack body = new Unpack(frame);
                    int service = body.popByte(), command = body.popByte(), serial = body.popInt(), code = body.popInt();
                    body.popBoolean();
                    if (service == 13 && command == 3 && serial == 0) {
                        body.popString(UTF8);
                        body.popString(UTF8);
                        heard.add(body.popString(UTF8) + "|" + body.popString(UTF8));
                    } else if (service == 7 && serial == 0) { // a message to me: from, to, type, text, attachment
                        body.popString(UTF8);
                        body.popString(UTF8);
                        body.popString(UTF8);
                        heard.add(body.popString(UTF8) + "|" + body.popString(UTF8));
                    } else if (service == 9 && command == 2 && serial == 0) { // a call to me: my uid, type, channel, caller
                        calls.add(new Object[]{body.popLong(), body.popByte(), body.popLong(), body.popString(UTF8)});
                    } else if (serial != 0 && !(service == 9 && command == 7)) { // not the channel token before a join
                        answers.add(new Object[]{code, body});
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    private Unpack ask(int service, int command, Pack body) throws Exception {
        byte[] frame = RequestSender.frame(service, command, ++serial, 200, false, body);
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
        Object[] answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        assertEquals(200, answer[0]);
        return (Unpack) answer[1];
    }

    /** Opens the class: makes the room's channel, then attends. */
    ImPeer teach(String roomId) throws Exception {
        ask(9, 13, new Pack().putString(roomId).putString(""));
        return attend(roomId);
    }

    /** Joins the room's channel and its video, then enters its chat room. */
    ImPeer attend(String roomId) throws Exception {
        Unpack joined = ask(9, 14, new Pack().putString(roomId));
        join(joined.popLong(), joined.popLong(), true);
        ask(13, 1, new Pack().putString(roomId).putString("peer " + account).putString(""));
        return this;
    }

    // Joins the channel on the in-process RTC channel as that uid
    private void join(long uid, long channel, boolean multiUser) {
        net_config config = new net_config();
        config.id = String.valueOf(uid);
        config.channel = String.valueOf(channel);
        config.turnip = "relay.invalid:3478";
        config.multi_user = multiUser;
        config.audio_parameter = 4526;
        config.video_parameter = 5;
        config.video_resolution = 6;
        rtc = new NetEngine((NetEngine.Listener) Proxy.newProxyInstance(NetEngine.Listener.class.getClassLoader(),
                new Class[]{NetEngine.Listener.class}, (proxy, method, args) -> rtcEvents.add(method.getName()) ? null : null));
        rtc.join(config);
    }

    /** Sends a one-to-one message (type "text" or "custom", the attachment's JSON or ""). */
    void tell(String to, String type, String text, String attachment) throws Exception {
        ask(7, 1, new Pack().putString(to).putString(type).putString(text).putString(attachment));
    }

    /** Answers the call made to me: takes it and joins its channel. */
    void answer() throws Exception {
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
        ask(9, 4, new Pack().putString((String) call[3]).putLong((Long) call[2]).putByte((Byte) call[1]).putBoolean(true));
        join((Long) call[0], (Long) call[2], false);
    }

    void say(String roomId, String text, String extension) throws Exception {
        ask(13, 3, new Pack().putString(roomId).putString(text).putString(extension));
    }

    @Override
    public void close() throws IOException {
        if (rtc != null)
            rtc.leave();
        socket.close();
    }
}
