/*
 * Packs an outgoing call for service 11 command 1: tunnel types as strings, the accounts, two
 * empty strings, then an optional push-settings property. RtsResponseHandler pairs the CallNotify
 * reply back to this request and reads apnsEnabled to choose between hanging up and posting call
 * data.
 */
package com.netease.nimlib.rts.request;

import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.net.protocol.marshal.Property;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.PackHelper;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PushNotifyRequest extends Request {
    /**
     * Starts false in the constructor; when it is true as the reply is handled, a successful
     * CallNotify gets a HangUpRequest instead of posted data.
     */
    public boolean apnsEnabled;
    private List<Byte> types;
    private List<String> accounts;
    private RTSNotifyOption notifyOption;

    public PushNotifyRequest(List<Byte> types, List<String> accounts, RTSNotifyOption notifyOption) {
        this.apnsEnabled = false;
        this.accounts = accounts;
        this.types = types;
        this.notifyOption = notifyOption;
    }

    @Override
    public final Pack packRequest() {
        Pack pack = new Pack();
        List<String> typeValues = new ArrayList<>();
        Iterator<Byte> iterator = this.types.iterator();

        while(iterator.hasNext()) {
            Byte type = iterator.next();
            // Each type byte is sent as its decimal text, so 3 becomes "3"; types must not be
            // null.
            typeValues.add(type.toString());
        }

        PackHelper.packStringList(pack, typeValues);
        PackHelper.packStringList(pack, this.accounts);
        pack.putString("");
        pack.putString("");
        // With no option, the body ends after the two empty strings.
        if(this.notifyOption != null) {
            // push settings go out as a tagged property
            Property pushConfig = new Property();
            // Booleans go out as 1 or 0 under tags 1 to 3 and text under tags 4 to 7, the layout
            // NewTunNotify.parseNotifyOption reads back.
            pushConfig.putInteger(1, this.notifyOption.apnsInuse ? 1 : 0);
            pushConfig.putInteger(2, this.notifyOption.apnsBadge ? 1 : 0);
            pushConfig.putInteger(3, this.notifyOption.apnsWithPrefix ? 1 : 0);
            pushConfig.putString(4, this.notifyOption.apnsContent);
            pushConfig.putString(5, this.notifyOption.extendMessage);
            pushConfig.putString(6, this.notifyOption.apnsPayload);
            pushConfig.putString(7, this.notifyOption.apnsSound);
            pack.putMarshallable(pushConfig);
        }

        return pack;
    }

    @Override
    public final byte getServiceId() {
        return 11;
    }

    @Override
    public final byte getCommandId() {
        return 1;
    }
}
