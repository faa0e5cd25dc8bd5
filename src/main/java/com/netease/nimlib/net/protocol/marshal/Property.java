/*
 * The rts files' names for the property block of net.protocol.property.
 */
package com.netease.nimlib.net.protocol.marshal;

/**
 * Thin renames over the parent's put and get. getInteger and getLong parse the string that get
 * returns, so a non-numeric value throws NumberFormatException.
 */
public class Property extends com.netease.nimlib.net.protocol.property.Property {
    public void putInteger(int key, int value) { put(key, value); }

    public void putString(int key, String value) { put(key, value); }

    public String getString(int key) { return get(key); }

    public int getInteger(int key) { return Integer.parseInt(get(key)); }

    public long getLong(int key) { return Long.parseLong(get(key)); }
}
