/*
 * Stand-in for the IM server that the SDK's AV-chat and real-time-session signalling talks to
 * (a NetEase service that can't be had here). It listens on a port of this machine, takes each
 * link's account from its first string, answers the requests of com.netease.nimlib.avchat and .rts
 * from the accounts, uids and channels it keeps, and pushes the notices they imply. Pushes for an
 * account without a link wait until it connects and then go out marked offline. Frames are
 * RequestSender's, bodies the SDK's Pack and Unpack. Codes: 200 done, 404 no such channel or not
 * in it, 417 a channel of that name exists, 400 unknown request.
 * Chat rooms (service 13): each channel created by name is also a chat room, its creator the account that
 * created it. The server keeps who is in each room (with the nick and avatar they entered as), tells everyone
 * in it of each member coming in or going out, and relays each message to the others in it.
 * One-to-one messages (service 7): a message to an account (type, text and attachment JSON) goes out to it with its
 * sender and the time, or waits until it connects; the backend's service link sends as the account it names.
 */
package imserver;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.Property;
import com.netease.nimlib.net.protocol.property.StringLongMap;
import com.netease.nimlib.rts.protocol.packet.constant.tags.TunnelTag;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ImServer implements Closeable {
    private static final int OK = 200, UNKNOWN = 400, NOT_FOUND = 404, EXISTS = 417;
    /** the client type an online ack reports: every client of this stand-in is the Android SDK */
    private static final int ANDROID = 1;
    private static final String UTF8 = "utf-8";

    private static final class Channel {
        long id;
        long time;
        String name;
        String extra;
        String token;
        String caller;
        String creator;
        /** who is in the chat room: account to nick and avatar */
        final Map<String, String[]> present = new LinkedHashMap<>();
        byte type;
        List<String> tunnelTypes = Collections.emptyList();
        final Property option = new Property();
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
    }

    private final ServerSocket server;
    private final List<Socket> sockets = new ArrayList<>();
    private final Map<String, List<DataOutputStream>> links = new HashMap<>();
    private final Map<String, List<byte[]>> waiting = new HashMap<>();
    private final Map<String, Long> uids = new HashMap<>();
    private final Map<Long, Channel> channels = new HashMap<>();
    private final Map<String, Channel> named = new HashMap<>();
    private long nextId = 1;

    public ImServer(int port) throws IOException {
        // It binds only to the loopback address, so only clients on this machine can reach it.
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "im-server").start();
    }

    /** Runs the stand-in on a port of this machine (9090 unless given), the app's default for the backend's host. */
    public static void main(String[] args) throws IOException {
        ImServer server = new ImServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
        System.out.println("IM server stand-in on 127.0.0.1:" + server.getPort() + " (run the app with -Ddianbao.im=127.0.0.1:" + server.getPort() + ")");
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public synchronized void close() throws IOException {
        server.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                synchronized (this) {
                    sockets.add(socket);
                }
                new Thread(() -> serve(socket), "im-server-link").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        String account = null;
        DataOutputStream out = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            account = in.readUTF();
            synchronized (this) {
                links.computeIfAbsent(account, a -> new ArrayList<>()).add(out);
                uid(account);
                for (byte[] frame : waiting.getOrDefault(account, Collections.emptyList())) {
                    write(out, frame);
                }
                waiting.remove(account);
            }
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                synchronized (this) {
                    handle(account, out, new Unpack(frame));
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (account != null) {
                    links.get(account).remove(out);
                }
            }
        }
    }

    private void handle(String from, DataOutputStream out, Unpack in) {
        int service = in.popByte(), command = in.popByte(), serial = in.popInt();
        in.popInt();
        in.popBoolean();
        Pack body = new Pack();
        int code = OK;
        Channel c;
        long id;
        switch (service << 8 | command) {
            case 9 << 8 | 1: // call
                byte type = in.popByte();
                List<String> callees = PackHelper.unpackStringList(in);
                in.popString(UTF8);
                in.popString(UTF8);
                c = open(null, null, from, callees, in);
                c.type = type;
                token(out, serial, c);
                body.putLong(uid(from)).putLong(c.id).putLong(c.time);
                emptyLists(body);
                PackHelper.packStringList(body, new ArrayList<>(c.invited));
                uidMap(body, c).putString(c.name).putString(c.extra);
                for (String callee : callees) {
                    push(callee, 9, 2, callInfo(c, callee));
                }
                break;
            case 9 << 8 | 4: // answer
                in.popString(UTF8);
                c = channels.get(in.popLong());
                in.popByte();
                boolean accepted = in.popBoolean();
                if (c == null || !c.invited.remove(from)) {
                    code = NOT_FOUND;
                } else if (accepted) {
                    c.members.add(from);
                }
                break;
            case 9 << 8 | 6: // hang up
                c = channels.get(in.popLong());
                if (c == null || !(c.members.remove(from) | c.invited.remove(from))) {
                    code = NOT_FOUND;
                }
                break;
            case 9 << 8 | 12: // keep calling
                String peer = in.popString(UTF8);
                type = in.popByte();
                c = channels.get(in.popLong());
                if (c == null) {
                    code = NOT_FOUND;
                    break;
                }
                push(peer, 9, 2, callInfo(c, peer));
                int clients = links.getOrDefault(peer, Collections.emptyList()).size();
                body.putLong(uid(peer)).putLong(c.id).putByte(type).putBoolean(clients > 0).putByte((byte) clients);
                break;
            case 9 << 8 | 13: // create by name
                String name = in.popString(UTF8);
                if (named.containsKey(name)) {
                    code = EXISTS;
                    break;
                }
                c = open(name, in.popString(UTF8), null, Collections.emptyList(), null);
                c.creator = from;
                body.putLong(c.id);
                break;
            case 9 << 8 | 14: // join by name
                c = named.get(in.popString(UTF8));
                if (c == null) {
                    code = NOT_FOUND;
                    break;
                }
                c.members.add(from);
                token(out, serial, c);
                uidMap(body.putLong(uid(from)).putLong(c.id), c).putString(c.name).putString(c.extra).putString(c.token);
                break;
            case 9 << 8 | 15: // accounts of uids
                in.popString(UTF8);
                StringLongMap mapping = new StringLongMap();
                for (int count = in.popInt(); count > 0; count--) {
                    long uid = in.popLong();
                    for (Map.Entry<String, Long> entry : uids.entrySet()) {
                        if (entry.getValue() == uid) {
                            mapping.data.put(entry.getKey(), uid);
                        }
                    }
                }
                body.putLong(uids.size()).putMarshallable(mapping);
                break;
            case 4 << 8 | 8: // control command
                c = channels.get(in.popLong());
                if (c == null || !c.members.contains(from)) {
                    code = NOT_FOUND;
                }
                break;
            case 11 << 8 | 1: // session with push options
                List<String> types = PackHelper.unpackStringList(in);
                callees = PackHelper.unpackStringList(in);
                in.popString(UTF8);
                in.popString(UTF8);
                c = open(null, null, from, callees, in);
                c.tunnelTypes = types;
                body.putLong(c.id).putLong(uid(from)).putLong(c.id);
                tunnels(body, c);
                PackHelper.packStringList(body, callees);
                uidMap(body, c).putBoolean(callees.size() == 1).putString(from);
                Pack tun = new Pack().putLong(c.id).putString("tunnel-" + c.id).putLong(c.id);
                uidMap(tunnels(tun, c), c).putBoolean(callees.size() == 1).putString(from).putLong(c.time + 60000)
                        .putString(c.option.get(5)).putProperty(c.option);
                for (String callee : callees) {
                    push(callee, 11, 3, tun);
                }
                break;
            case 11 << 8 | 2: // channel list
                List<String> asked = PackHelper.unpackStringList(in);
                c = channels.get(in.popLong());
                if (c == null) {
                    code = NOT_FOUND;
                    break;
                }
                asked.retainAll(c.members);
                PackHelper.packStringList(body, asked);
                break;
            case 11 << 8 | 4: // ack
                id = in.popLong();
                accepted = in.popBoolean();
                c = channels.get(id);
                if (c == null || !c.invited.remove(from)) {
                    code = NOT_FOUND;
                    break;
                }
                if (accepted) {
                    c.members.add(from);
                }
                push(c.caller, 11, 5, new Pack().putLong(id).putString(from).putBoolean(accepted));
                Property client = new Property();
                client.put(3, ANDROID);
                Pack onlineAck = new Pack().putLong(id).putLong(c.id).putBoolean(accepted).putProperty(client);
                for (DataOutputStream other : links.get(from)) {
                    if (other != out) {
                        write(other, RequestSender.frame(11, 6, 0, OK, false, onlineAck));
                    }
                }
                break;
            case 11 << 8 | 8: // hang up
                id = in.popLong();
                c = channels.get(id);
                if (c == null || !(c.members.remove(from) | c.invited.remove(from))) {
                    code = NOT_FOUND;
                    break;
                }
                for (String other : all(c)) {
                    push(other, 11, 9, new Pack().putLong(id).putLong(c.id).putString(from));
                }
                break;
            case 11 << 8 | 10: // control to one account of the session
                id = in.popLong();
                type = in.popByte();
                String to = in.popString(UTF8);
                c = channels.get(id);
                if (c == null || !all(c).contains(from) || !all(c).contains(to)) {
                    code = NOT_FOUND;
                    break;
                }
                push(to, 11, 11, new Pack().putString(from).putByte(type).putString("").putLong(id));
                break;
            case 7 << 8 | 1: // a message to one account
            case 7 << 8 | 2: // the same from the account named first (the backend's service link)
                String sender = command == 2 ? in.popString(UTF8) : from, receiver = in.popString(UTF8);
                push(receiver, 7, 1, new Pack().putString(sender).putString(receiver).putString(in.popString(UTF8))
                        .putString(in.popString(UTF8)).putString(in.popString(UTF8)).putLong(System.currentTimeMillis()));
                break;
            case 13 << 8 | 1: // enter a chat room
                c = named.get(in.popString(UTF8));
                if (c == null) {
                    code = NOT_FOUND;
                    break;
                }
                c.present.put(from, new String[]{in.popString(UTF8), in.popString(UTF8)});
                body.putString(c.creator).putInt(c.present.size());
                roomPush(c, 4, member(new Pack().putString(c.name), c, from).putBoolean(true), null);
                break;
            case 13 << 8 | 2: // leave it
                c = named.get(in.popString(UTF8));
                if (c == null || !c.present.containsKey(from)) {
                    code = NOT_FOUND;
                    break;
                }
                Pack gone = member(new Pack().putString(c.name), c, from).putBoolean(false);
                c.present.remove(from);
                roomPush(c, 4, gone, null);
                break;
            case 13 << 8 | 3: // a message to the others in it
                c = named.get(in.popString(UTF8));
                if (c == null || !c.present.containsKey(from)) {
                    code = NOT_FOUND;
                    break;
                }
                roomPush(c, 3, new Pack().putString(c.name).putString(from).putString(in.popString(UTF8)).putString(in.popString(UTF8)), from);
                break;
            case 13 << 8 | 5: // its creator and how many are in it
            case 13 << 8 | 6: // who is in it
                c = named.get(in.popString(UTF8));
                if (c == null) {
                    code = NOT_FOUND;
                } else if (command == 5) {
                    body.putString(c.creator).putInt(c.present.size());
                } else {
                    body.putString(c.name).putInt(c.present.size());
                    for (String account : c.present.keySet()) {
                        member(body, c, account);
                    }
                }
                break;
            default:
                code = UNKNOWN;
                break;
        }
        write(out, RequestSender.frame(service, command, serial, code, false, code == OK ? body : new Pack()));
    }

    private static Pack member(Pack body, Channel c, String account) {
        String[] shown = c.present.get(account);
        return body.putString(account).putString(shown[0]).putString(shown[1]).putBoolean(account.equals(c.creator));
    }

    private void roomPush(Channel c, int command, Pack body, String except) {
        for (String account : c.present.keySet()) {
            if (!account.equals(except)) {
                push(account, 13, command, body);
            }
        }
    }

    private long uid(String account) {
        return uids.computeIfAbsent(account, a -> nextId++);
    }

    private Channel open(String name, String extra, String caller, List<String> callees, Unpack option) {
        Channel c = new Channel();
        c.id = nextId++;
        c.time = System.currentTimeMillis();
        c.name = name;
        c.extra = extra;
        c.token = UUID.randomUUID().toString();
        c.caller = caller;
        if (caller != null) {
            c.members.add(caller);
        }
        c.invited.addAll(callees);
        if (option != null && option.size() > 0) {
            c.option.unmarshal(option);
        }
        channels.put(c.id, c);
        if (name != null) {
            named.put(name, c);
        }
        return c;
    }

    private static Set<String> all(Channel c) {
        Set<String> all = new LinkedHashSet<>(c.members);
        all.addAll(c.invited);
        return all;
    }

    private static void emptyLists(Pack body) {
        for (int i = 0; i < 3; i++) {
            PackHelper.packStringList(body, Collections.emptyList());
        }
    }

    private Pack uidMap(Pack body, Channel c) {
        StringLongMap map = new StringLongMap();
        for (String account : all(c)) {
            map.data.put(account, uid(account));
        }
        return body.putMarshallable(map);
    }

    private Pack tunnels(Pack body, Channel c) {
        body.putInt(c.tunnelTypes.size());
        for (String type : c.tunnelTypes) {
            Property tunnel = new Property();
            tunnel.put(TunnelTag.channelId.value, String.valueOf(c.id));
            tunnel.put(TunnelTag.type.value, type);
            tunnel.put(TunnelTag.tunnelServer.value, server.getInetAddress().getHostAddress() + ":" + getPort());
            body.putProperty(tunnel);
        }
        return body;
    }

    private Pack callInfo(Channel c, String callee) {
        Pack info = new Pack().putLong(uid(callee)).putByte(c.type).putLong(c.id).putString(c.caller).putLong(c.time);
        emptyLists(info);
        return uidMap(info, c).putString(c.name).putString("").putProperty(c.option).putString(c.extra);
    }

    private void token(DataOutputStream out, int serial, Channel c) {
        Pack token = new Pack().putLong(c.id).putString(c.token).putLong(c.time + 24 * 3600 * 1000L);
        write(out, RequestSender.frame(9, 7, serial, OK, false, token));
    }

    private void push(String account, int service, int command, Pack body) {
        List<DataOutputStream> online = links.getOrDefault(account, Collections.emptyList());
        if (online.isEmpty()) {
            waiting.computeIfAbsent(account, a -> new ArrayList<>())
                    .add(RequestSender.frame(service, command, 0, OK, true, body));
        }
        for (DataOutputStream link : online) {
            write(link, RequestSender.frame(service, command, 0, OK, false, body));
        }
    }

    private static void write(DataOutputStream out, byte[] frame) {
        try {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        } catch (IOException e) {
            // the link's own reader drops it
        }
    }
}
