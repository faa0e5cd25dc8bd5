/*
 * A block of values by int key, kept as text: an int count, then key and string for each.
 */
package com.netease.nimlib.net.protocol.property;

import com.netease.nimlib.net.protocol.marshal.Marshallable;
import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;

import java.util.Map;
import java.util.TreeMap;

/**
 * Entries are kept in a TreeMap, so marshal writes them in ascending key order and equal contents
 * give equal bytes.
 */
public class Property implements Marshallable {
    private final Map<Integer, String> values = new TreeMap<>();

    /**
     * An int is stored as its decimal text, so put(1, 42) and put(1, "42") store the same entry
     * and get(1) returns "42".
     */
    public void put(int key, int value) { values.put(key, String.valueOf(value)); }

    public void put(int key, String value) { values.put(key, value); }

    public boolean has(int key) { return values.containsKey(key); }

    /**
     * Returns null for an absent key; has tells that apart from a stored null.
     */
    public String get(int key) { return values.get(key); }

    @Override
    public void marshal(Pack pack) {
        pack.putInt(values.size());
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            pack.putInt(entry.getKey()).putString(entry.getValue());
        }
    }

    @Override
    public void unmarshal(Unpack unpack) {
        // Read entries are added to those already held, and a repeated key keeps the last value; a
        // count of zero or less reads nothing.
        for (int count = unpack.popInt(); count > 0; count--) {
            values.put(unpack.popInt(), unpack.popString("utf-8"));
        }
    }
}
