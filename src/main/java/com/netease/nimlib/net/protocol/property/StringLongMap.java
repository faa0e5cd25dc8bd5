/*
 * A map of string to long on the wire: an int count, then string and long for each.
 */
package com.netease.nimlib.net.protocol.property;

import com.netease.nimlib.net.protocol.marshal.Marshallable;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;

import java.util.HashMap;
import java.util.Map;

public class StringLongMap implements Marshallable {
    public final Map<String, Long> data = new HashMap<>();

    @Override
    public void marshal(Pack pack) {
        pack.putInt(data.size());
        for (Map.Entry<String, Long> entry : data.entrySet()) {
            pack.putString(entry.getKey()).putLong(entry.getValue());
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {
        for (int count = unpack.popInt(); count > 0; count--) {
            data.put(unpack.popString("utf-8"), unpack.popLong());
        }
    }
}
