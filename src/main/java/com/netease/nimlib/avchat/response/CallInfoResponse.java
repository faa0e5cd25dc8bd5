/*
 * Parses pushed call information and rebuilds its push options. parse reads the body only when the
 * response reports success. On failure every field keeps its default and optionData stays null.
 * getOptions then turns the stored property block into an AVChatNotifyOption, using the same keys
 * 1 to 7 that CallRequest writes.
 */
package com.netease.nimlib.avchat.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseId;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.net.protocol.pack.Unpack;
import com.netease.nimlib.net.protocol.property.Property;
import com.netease.nimlib.net.protocol.property.StringLongMap;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.Map;

/**
 * session calling pushed back
 */
@ResponseId(service = 9, command = "2")
public class CallInfoResponse extends Response {
    public Map<String, Long> uidMap;
    public String account;
    public long channelId;
    public String channelName;
    public byte type;
    public long uid;
    public long timestamp;
    public String extra;
    private Property optionData;

    @Override
    public final Unpack parse(Unpack buffer) {
        if (isSuccess()) {
            // Values are read strictly in wire order. Reordering or dropping any read shifts every
            // later value.
            uid = buffer.getLong();
            type = buffer.getByte();
            channelId = buffer.getLong();
            account = buffer.getString("utf-8");
            timestamp = buffer.getLong();

            // three account lists that are skipped
            PackHelper.unpackStringList(buffer);
            PackHelper.unpackStringList(buffer);
            PackHelper.unpackStringList(buffer);

            StringLongMap map = new StringLongMap();
            buffer.unmarshal(map);
            uidMap = map.data;

            // channel name
            channelName = buffer.getString("utf-8");
            // The string after the channel name is read and discarded for the same reason.
            buffer.getString("utf-8");

            optionData = new Property();
            buffer.unmarshal(optionData);

            extra = buffer.getString("utf-8");
        }

        return null;
    }

    /**
     * Always returns a new option, never null. Keys 1 to 3 hold numbers as text: "1" gives true,
     * and any other number, such as "0" or "2", gives false. A value that is not a number throws
     * inside the try and is swallowed. Keys checked later, in the order 2, 3, 5, 4, 6, 7, then
     * stay unset and a partly filled option is returned.
     */
    public final AVChatNotifyOption getOptions() {
        AVChatNotifyOption option = new AVChatNotifyOption();

        try {
            if (optionData != null) {
                if (optionData.has(1)) {
                    option.apnsInuse = Integer.parseInt(optionData.get(1)) == 1 ?
                            true :
                            false;
                }
                if (optionData.has(2)) {
                    option.apnsBadge = Integer.parseInt(optionData.get(2)) == 1 ?
                            true :
                            false;
                }
                if (optionData.has(3)) {
                    option.apnsWithPrefix = Integer.parseInt(optionData.get(3)) == 1 ?
                            true :
                            false;
                }
                if (optionData.has(5)) {
                    option.extendMessage = optionData.get(5);
                }
                if (optionData.has(4)) {
                    option.apnsContent = optionData.get(4);
                }
                if (optionData.has(6)) {
                    option.apnsPayload = optionData.get(6);
                }
                if (optionData.has(7)) {
                    option.pushSound = optionData.get(7);
                }
            }
        } catch (Exception e) {
            // do nothing at present
        }

        return option;
    }
}
