/*
 * String lists (an int count, then the strings) and property blocks on the wire.
 */
package com.netease.nimlib.net.protocol.pack;

import com.netease.nimlib.net.protocol.marshal.Property;

import java.util.ArrayList;
import java.util.List;

public final class PackHelper {
    public static void packStringList(Pack pack, List<String> list) {
        pack.putInt(list.size());
        for (String value : list) {
            pack.putString(value);
        }
    }

    public static List<String> unpackStringList(Unpack unpack) {
        int count = unpack.popInt();
        List<String> list = new ArrayList<>(count);
        while (count-- > 0) {
            list.add(unpack.popString("utf-8"));
        }
        return list;
    }

    /** a marshal.Property, which is also a property.Property */
    public static Property unpackProperty(Unpack unpack) {
        Property property = new Property();
        unpack.popMarshallable(property);
        return property;
    }
}
