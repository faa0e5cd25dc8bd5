/*
 * The rts files' name for the map of net.protocol.property: values is data.
 */
package com.netease.nimlib.net.protocol.marshal;

import java.util.Map;

public class StringLongMap extends com.netease.nimlib.net.protocol.property.StringLongMap {
    public final Map<String, Long> values = data;
}
