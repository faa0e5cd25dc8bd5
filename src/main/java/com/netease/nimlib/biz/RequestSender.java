/*
 * The link to the IM server: one socket per connect(account), the latest being getInstance().
 * A frame is an int length, then service, command, serial (the request's transaction), result code,
 * offline flag, then the body. Answers and pushes are read on the link's thread and dispatched on
 * the main looper: the Response class registered for their service and command reads the body, and
 * the service's ResponseHandler gets it. send writes on the link's writer thread, so it may be called
 * on the main thread; connect blocks until the link is open.
 */
package com.netease.nimlib.biz;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.avchat.response.AVChatResponseHandler;
import com.netease.nimlib.avchat.response.CallInfoResponse;
import com.netease.nimlib.avchat.response.CallStatusResponse;
import com.netease.nimlib.avchat.response.ChannelDetailResponse;
import com.netease.nimlib.avchat.response.ChannelIdResponse;
import com.netease.nimlib.avchat.response.ChannelMemberResponse;
import com.netease.nimlib.avchat.response.ChannelStateResponse;
import com.netease.nimlib.avchat.response.ChannelTokenResponse;
import com.netease.nimlib.avchat.response.ControlResponse;
import com.netease.nimlib.avchat.response.MemberListResponse;
import com.netease.nimlib.avchat.response.PayloadResponse;
import com.netease.nimlib.avchat.response.RoomInfoResponse;
import com.netease.nimlib.avchat.response.UidMappingResponse;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.biz.response.common.EmptyResponse;
import com.netease.nimlib.log.LogUtil;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.rts.notify.BaseRtsNotify;
import com.netease.nimlib.rts.notify.CallNotify;
import com.netease.nimlib.rts.notify.CalleeAckNotify;
import com.netease.nimlib.rts.notify.ChannelListNotify;
import com.netease.nimlib.rts.notify.ControlNotify;
import com.netease.nimlib.rts.notify.HangUpNotify;
import com.netease.nimlib.rts.notify.NewTunNotify;
import com.netease.nimlib.rts.notify.OnlineAckNotify;
import com.netease.nimlib.rts.response.RtsResponseHandler;
import com.netease.nimlib.service.AbstractService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestSender {
    /**
     * responses maps the key service << 8 | command to the Response class that reads that frame;
     * handlers maps a service to its ResponseHandler.
     */
    private static final Map<Integer, Class<? extends Response>> responses = new HashMap<>();
    private static final Map<Integer, ResponseHandler> handlers = new HashMap<>();
    private static RequestSender instance;

    static {
        // The ResponseId of each class gives its service and command ids. Frames listed here get a
        // typed Response, and all other frames become an EmptyResponse.
        Class<?>[] types = {RoomInfoResponse.class, CallInfoResponse.class, MemberListResponse.class,
                ChannelStateResponse.class, ChannelTokenResponse.class, ChannelMemberResponse.class,
                PayloadResponse.class, CallStatusResponse.class, ChannelIdResponse.class,
                ChannelDetailResponse.class, UidMappingResponse.class, ControlResponse.class,
                CallNotify.class, ChannelListNotify.class, NewTunNotify.class, BaseRtsNotify.class,
                CalleeAckNotify.class, OnlineAckNotify.class, HangUpNotify.class, ControlNotify.class};
        for (Class<?> type : types) {
            ResponseId id = type.getAnnotation(ResponseId.class);
            // A class whose command is set registers that one id, and otherwise each of its
            // commandIds. Math.max picks whichever of service and serviceId was set, because the
            // other defaults to 0. For service 9 and command "13" the key is 9 << 8 | 13 = 2317.
            for (String command : id.command().isEmpty() ? id.commandIds() : new String[]{id.command()}) {
                responses.put(Math.max(id.service(), id.serviceId()) << 8 | Integer.parseInt(command),
                        type.asSubclass(Response.class));
            }
        }
        // One handler object serves both service 9 and service 4, so its static maps and its
        // command switch cover the answers of both.
        ResponseHandler avchat = new AVChatResponseHandler();
        handlers.put(9, avchat);
        handlers.put(4, avchat);
        handlers.put(11, new RtsResponseHandler());
    }

    /** the account this link is logged in as */
    public final String account;
    private final Socket socket;
    private final DataOutputStream out;
    /**
     * Holds requests that have been sent but not yet answered, keyed by transaction. send writes
     * it on the caller's thread and dispatch removes from it on the main looper, hence the
     * concurrent map.
     */
    private final Map<Integer, Request> pending = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single writer thread keeps each frame whole and writes frames in the order send was
     * called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Blocks while connecting and while writing the account, which goes out through writeUTF
     * before any frame.
     */
    private RequestSender(String host, int port, String account) throws IOException {
        this.account = account;
        socket = new Socket(host, port);
        out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF(account);
        out.flush();
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        // Reads one length-prefixed frame at a time into a new array and posts it to the main
        // looper, so dispatch and every handler run on the main thread in arrival order. Any
        // IOException, including the one that closing the socket causes, ends the loop.
        new Thread(() -> {
            try {
                while (true) {
                    byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    mainHandler.post(() -> dispatch(new Unpack(frame)));
                }
            } catch (IOException e) {
                LogUtil.log("RequestSender", "link closed: " + e);
            }
        }, "nim-link-" + account).start();
    }

    public static RequestSender getInstance() {
        return instance;
    }

    /** opens a link to the IM server as account; it becomes getInstance() */
    public static RequestSender connect(String host, int port, String account) throws IOException {
        // Any earlier link stays open; only getInstance moves to the new one.
        return instance = new RequestSender(host, port, account);
    }

    /** logs out: closes the link, so that the server keeps what comes for the account until it connects again */
    public void close() throws IOException {
        // Closing the socket makes the reader's blocking read throw, which ends the reader thread.
        socket.close();
    }

    /** reads the given commands of another service (the chat room's) with type and hands them to handler */
    public static void register(int service, ResponseHandler handler, Class<? extends Response> type, int... commands) {
        // A later registration for the same key replaces the earlier class, and the service gets
        // this handler in place of any earlier one, including services 9, 4 and 11.
        for (int command : commands) {
            responses.put(service << 8 | command, type);
        }
        handlers.put(service, handler);
    }

    /**
     * Builds the frame that the length prefix precedes: service and command as one byte each,
     * serial and code as ints, the offline flag, then the body bytes.
     */
    public static byte[] frame(int service, int command, int serial, int code, boolean offline, Pack body) {
        byte[] data = body.toByteArray();
        return new Pack().putByte((byte) service).putByte((byte) command).putInt(serial).putInt(code)
                .putBoolean(offline).putBytes(data).toByteArray();
    }

    public void send(Request request) {
        // A request that is sent again keeps its transaction, so its answer still maps to it; 0
        // means no transaction has been given yet.
        if (request.transaction == 0) {
            request.transaction = AbstractService.getTransaction();
        }
        // The request is registered before the write, so an answer read right after the write
        // still finds it.
        pending.put(request.transaction, request);
        // The frame is built on the caller's thread with code 200 and offline false; only the
        // write runs on the writer thread.
        byte[] frame = frame(request.getServiceId(), request.getCommandId(), request.transaction, 200, false,
                request.packRequest());
        writer.execute(() -> {
            try {
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                LogUtil.log("RequestSender", "send failed: " + e);
                // On a write failure, a frame with code 408 and an empty body is dispatched as if
                // the server had answered. Its serial, service and command match, so pending drops
                // the request, and because isSuccess needs 200 the handler sees a failure and the
                // future's callback gets 408.
                byte[] failed = frame(request.getServiceId(), request.getCommandId(), request.transaction, 408, false, new Pack());
                mainHandler.post(() -> dispatch(new Unpack(failed)));
            }
        });
    }

    private void dispatch(Unpack unpack) {
        // The header is read in the order frame() wrote it: service, command, serial, then code
        // and offline below.
        byte service = unpack.popByte();
        byte command = unpack.popByte();
        int serial = unpack.popInt();
        // A key with no registered class gets an EmptyResponse, whose parse reads nothing.
        Class<? extends Response> type = responses.get(service << 8 | command);
        Response response;
        try {
            // newInstance needs a public no-argument constructor on each registered class.
            response = type == null ? new EmptyResponse() : type.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        response.service = service;
        response.command = command;
        response.code = unpack.popInt();
        response.offline = unpack.popBoolean();
        // The body is read only on success, so a failure frame such as the 408 one may be empty.
        if (response.isSuccess()) {
            response.unpackBody(unpack);
        }
        Request request = pending.get(serial);
        // A serial counts as matched only when the service and command also agree; a push or an
        // unmatched frame gets a null request and leaves pending unchanged.
        if (request != null && request.getServiceId() == service && request.getCommandId() == command) {
            pending.remove(serial);
        } else {
            request = null;
        }
        response.request = request;
        ResponseHandler handler = handlers.get((int) service);
        // Frames of a service that has no handler are dropped after being read.
        if (handler != null) {
            handler.onResponse(response);
        }
    }
}
