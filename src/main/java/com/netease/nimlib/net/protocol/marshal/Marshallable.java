/*
 * A value that writes itself into a Pack and reads itself back from an Unpack.
 */
package com.netease.nimlib.net.protocol.marshal;

import com.netease.nimlib.net.protocol.pack.Pack;
import com.netease.nimlib.net.protocol.pack.Unpack;

public interface Marshallable {
    void marshal(Pack pack);

    void unmarshal(Unpack unpack);
}
