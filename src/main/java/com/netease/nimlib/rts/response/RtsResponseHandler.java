/*
 * Routes decoded service 11 replies by command id. Commands 1, 2, 4, 8 and 10 go back through
 * postResponse with a payload or null. Commands 5, 6, 9 and 11 are wrapped in event objects and
 * posted through RTSEventNotifier under a session or channel id. Command 3 becomes an Android
 * broadcast, or a hang-up when online calls are disabled.
 */
package com.netease.nimlib.rts.response;

import android.content.Intent;

import com.netease.nimlib.NimContext;
import com.netease.nimlib.biz.BizManager;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLog;
import com.netease.nimlib.rts.RTSAccountList;
import com.netease.nimlib.rts.RTSData;
import com.netease.nimlib.rts.RTSEventData;
import com.netease.nimlib.rts.config.RTSConfig;
import com.netease.nimlib.rts.event.RTSEventNotifier;
import com.netease.nimlib.rts.request.HangUpRequest;
import com.netease.nimlib.rts.request.PushNotifyRequest;
import com.netease.nimlib.rts.notify.BaseRtsNotify;
import com.netease.nimlib.rts.notify.CalleeAckNotify;
import com.netease.nimlib.rts.notify.CallNotify;
import com.netease.nimlib.rts.notify.ChannelListNotify;
import com.netease.nimlib.rts.notify.ControlNotify;
import com.netease.nimlib.rts.notify.HangUpNotify;
import com.netease.nimlib.rts.notify.NewTunNotify;
import com.netease.nimlib.rts.notify.OnlineAckNotify;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;

import java.io.Serializable;

public final class RtsResponseHandler extends ResponseHandler {
    @Override
    public final void onResponse(Response response) {
        // Each case casts to the class registered under that command id by its ResponseId
        // annotation, so the two must stay in step.
        switch (response.getCommand()) {
            case 1:
                CallNotify callNotify = (CallNotify) response;
                // getRequest returns the request this reply answers; the cast assumes a command 1
                // reply only ever answers a PushNotifyRequest.
                PushNotifyRequest pushRequest = (PushNotifyRequest) this.getRequest(callNotify);
                if (callNotify.isSuccess()) {
                    // When apnsEnabled was set on the request, a successful call is hung up at
                    // once and nothing is posted.
                    if (pushRequest.apnsEnabled) {
                        BizManager.getInstance().send(new HangUpRequest(callNotify.sessionId));
                    } else {
                        RTSData callData = new RTSData();
                        // Field names shift here: callId becomes the data's sessionId, and the
                        // notify's sessionId becomes channelId.
                        callData.sessionId = callNotify.callId;
                        callData.callerId = callNotify.callerId;
                        callData.channelId = callNotify.sessionId;
                        callData.setTunnelInfos(callNotify.tunnelInfos);
                        callData.p2p = callNotify.p2p;
                        callData.accounts = callNotify.accounts;
                        callData.extras = callNotify.extras;
                        // The caller account travels in the generic extra field.
                        callData.extra = callNotify.callerAccount;
                        this.postResponse(callNotify, callData);
                    }
                } else {
                    // A failed call still completes the pending request, with null data.
                    this.postResponse(callNotify, null);
                }
                break;
            case 2:
                ChannelListNotify channelListNotify = (ChannelListNotify) response;
                Serializable accountList = null;
                // On failure accountList stays null, and the request completes with no data.
                if (channelListNotify.isSuccess()) {
                    accountList = new RTSAccountList(channelListNotify.accounts);
                }

                this.postResponse(channelListNotify, accountList);
                break;
            case 3:
                // No request is paired with command 3, so nothing is posted back; the notice is
                // either hung up or broadcast.
                boolean onlineEnabled = RTSConfig.isOnlineCallEnabled();
                NewTunNotify newTunNotify = (NewTunNotify) response;
                if (!onlineEnabled) {
                    // The hang-up uses the channel id, not the session id.
                    BizManager.getInstance().send(new HangUpRequest(newTunNotify.channelId));
                } else {
                    RTSData tunData = new RTSData();
                    tunData.sessionId = newTunNotify.sessionId;
                    tunData.tunTypes = newTunNotify.tunTypes;
                    tunData.channelId = newTunNotify.channelId;
                    tunData.tunnelName = newTunNotify.tunnelName;
                    // parseNotifyOption falls back to default options when the push property is
                    // missing or a flag is malformed.
                    tunData.notifyOption = newTunNotify.parseNotifyOption();
                    tunData.account = newTunNotify.callerAccount;
                    tunData.setTunnelInfos(newTunNotify.tunnelInfos);
                    tunData.extras = newTunNotify.extras;
                    tunData.p2p = newTunNotify.p2p;
                    tunData.extra = newTunNotify.payload;
                    // Offline notices are built but not broadcast.
                    if (!newTunNotify.isOffline()) {
                        Intent intent = new Intent(NimContext.getContext().getPackageName() + ".ACTION.RECEIVE_RTS_NOTIFICATION");
                        intent.putExtra("com.netease.nim.EXTRA.BROADCAST_MSG", tunData);
                        // Only receivers holding the package's RECEIVE_MSG permission get the
                        // broadcast. The action and the permission both embed the package name, so
                        // package x.y gives action x.y.ACTION.RECEIVE_RTS_NOTIFICATION.
                        NimContext.getContext().sendBroadcast(intent, NimContext.getContext().getPackageName() + ".permission.RECEIVE_MSG");
                        NimLog.info("", "send broadcast to notify incoming session");
                        NimLog.info("RTSResponseHandler", "receive an online incoming call");
                    }
                }
                break;
            case 4:
            case 8:
            case 10:
                // These commands carry no payload, so the pending request completes with null.
                this.postResponse((BaseRtsNotify) response, null);
                break;
            case 5:
                CalleeAckNotify calleeAckNotify = (CalleeAckNotify) response;
                // accepted chooses CALLEE_ACK_AGREE or CALLEE_ACK_REJECT, and the event is keyed
                // by sessionId.
                RTSCalleeAckEvent calleeAckEvent = new RTSCalleeAckEvent(calleeAckNotify.accepted ? RTSEventType.CALLEE_ACK_AGREE : RTSEventType.CALLEE_ACK_REJECT, new RTSData(calleeAckNotify.sessionId, calleeAckNotify.account));
                RTSEventNotifier.post(new RTSEventData(calleeAckNotify.sessionId, calleeAckEvent));
                break;
            case 6:
                OnlineAckNotify onlineAckNotify = (OnlineAckNotify) response;
                // Unlike case 5, the event is keyed by channelId, and the RTSData takes channelId
                // first and sessionId last; clientType rides along on the event.
                RTSOnlineAckEvent onlineAckEvent = new RTSOnlineAckEvent(onlineAckNotify.accepted ? RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT, new RTSData(onlineAckNotify.channelId, null, onlineAckNotify.sessionId), onlineAckNotify.clientType);
                RTSEventNotifier.post(new RTSEventData(onlineAckNotify.channelId, onlineAckEvent));
                break;
            case 9:
                HangUpNotify hangUpNotify = (HangUpNotify) response;
                // Like case 6, this is keyed by channelId, with the account in the middle slot of
                // RTSData.
                RTSCommonEvent hangUpEvent = new RTSCommonEvent(RTSEventType.PEER_HANG_UP, new RTSData(hangUpNotify.channelId, hangUpNotify.account, hangUpNotify.sessionId));
                RTSEventNotifier.post(new RTSEventData(hangUpNotify.channelId, hangUpEvent));
                break;
            case 11:
                ControlNotify controlNotify = (ControlNotify) response;
                // controlType and extra pass through unchanged, and the event is keyed by
                // sessionId.
                RTSControlEvent controlEvent = new RTSControlEvent(RTSEventType.CONTROL_NOTIFICATION, new RTSData(controlNotify.sessionId, controlNotify.account), controlNotify.controlType, controlNotify.extra);
                RTSEventNotifier.post(new RTSEventData(controlNotify.sessionId, controlEvent));
                break;
            // Unknown command ids are ignored.
            default:
                break;
        }

    }
}
