// Stand-in for Vitamio (io.vov.vitamio), the video player library, which no registry serves:
// its calls hand on to Android's MediaPlayer and VideoView, which need no native libraries to unpack.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
    public static boolean isInitialized(Context context) {
        return true;
    }
}
