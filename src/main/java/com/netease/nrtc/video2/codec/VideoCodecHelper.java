/*
 * Decides whether a hardware H.264 codec can be used on this device, and picks the MediaCodec
 * component name and color format to use. findHwDecoder and findHwEncoder walk the platform codec
 * list. Each keeps the first codec of the right direction that handles the MIME type, has a name
 * starting with an allowed prefix, and offers a color format from the given list. hasHwDecoder and
 * hasHwEncoder run that search for H.264 with this class's own prefixes and colors, while
 * isH264HwDecoderSupported and isH264HwEncoderSupported also honor the process-wide disable sets
 * changed by the enable and disable methods. createByCodecName turns a chosen name into a
 * MediaCodec instance.
 */
package com.netease.nrtc.video2.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.netease.nrtc.trace.OrcTrace;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VideoCodecHelper {
    /**
     * Color formats in order of preference: findHwDecoder and findHwEncoder loop over this list in
     * their outer loop, so an earlier entry wins over a later one that the codec also offers. It
     * is filled once in the static block as a fixed-size list of boxed Integers.
     */
    public static final List supportedColorList;
    private static final String TAG = "VideoCodecHelper";
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 2141391876;
    /**
     * Compared against Build.MODEL with exact, case-sensitive equality in findHwEncoder; on these
     * models no H.264 hardware encoder is reported, whatever the codec list contains.
     */
    private static final String[] H264_HW_ENCODE_EXCEPTION_MODELS = {
            "SAMSUNG-SGH-I337", "Nexus 7", "Nexus 4", "MI 2S"
    };

    /**
     * Holds MIME types switched off by the caller; being static, the sets are shared by all
     * callers in the process. Only "video/avc" is ever added or removed, and only the
     * isH264*Supported methods read them.
     */
    private static Set hwEncoderDisabledTypes = new HashSet();
    private static Set hwDecoderDisabledTypes = new HashSet();

    /**
     * A codec is accepted only if its name starts with one of these strings; the match is a
     * case-sensitive startsWith.
     */
    static final String[] supportedH264HwDecoderPrefixes =
            new String[]{"OMX.qcom.", "OMX.MS"};
    static final String[] supportedH264HwEncoderPrefixes =
            new String[]{"OMX.qcom.", "OMX.MS"};

    static {
        supportedColorList = Arrays.asList(
                19,
                21,
                2141391872,
                COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m);
    }

    /**
     * Returns null instead of throwing when the component cannot be created, and the failure is
     * only logged, so every caller must check for null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static MediaCodec createByCodecName(String codecName) {
        MediaCodec mc = null;
        try {
            OrcTrace.info("VideoCodecHelper", "create hw codec -> " + codecName);
            mc = MediaCodec.createByCodecName(codecName);
        } catch (Exception e) {
            OrcTrace.error("VideoCodecHelper", "create hw encoder error -> " + e.getMessage());
        }
        return mc;
    }

    /**
     * Adding the type again is a no-op because the set ignores duplicates; the switch is only seen
     * through isH264HwDecoderSupported.
     */
    public static void disableH264HwDecoder() {
        OrcTrace.info("VideoCodecHelper", "HW H264 decoding is disabled");
        hwDecoderDisabledTypes.add("video/avc");
    }

    public static void disableH264HwEncoder() {
        OrcTrace.info("VideoCodecHelper", "HW H264 encoding is disabled.");
        hwEncoderDisabledTypes.add("video/avc");
    }

    /**
     * Removing a type that was never disabled leaves the set unchanged.
     */
    public static void enableH264HwDecoder() {
        hwDecoderDisabledTypes.remove("video/avc");
    }

    public static void enableH264HwEncoder() {
        hwEncoderDisabledTypes.remove("video/avc");
    }

    /**
     * Returns null below KitKat or when no codec passes every test. For example, with colorList
     * ordered 19, 21 and a codec offering 21 then 19, the result carries 19, because the outer
     * loop follows colorList and not the codec's own order.
     */
    static DecoderProperties findHwDecoder(String mime, String[] supportedCodecPrefixes, List colorList) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        MediaCodecInfo[] codecInfos;
        // Lollipop and newer use the instance API limited to REGULAR_CODECS; older releases read
        // each entry through the static index-based API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            codecInfos = mcl.getCodecInfos();
        } else {
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        }
        for (MediaCodecInfo info : codecInfos) {
            // Only decoders are considered here, even when an encoder lists the same MIME type.
            if (info.isEncoder()) {
                continue;
            }
            String name = null;
            // The MIME comparison is exact and case-sensitive, so "video/avc" must match the
            // platform string character for character.
            for (String mimeType : info.getSupportedTypes()) {
                if (mimeType.equals(mime)) {
                    name = info.getName();
                    break;
                }
            }
            if (name == null) {
                continue; // No HW support in this codec; try the next one.
            }
            OrcTrace.debug(TAG, "hw candidate decoder " + name);
            // Check if this is supported decoder.
            boolean supportedCodec = false;
            for (String codecPrefix : supportedCodecPrefixes) {
                if (name.startsWith(codecPrefix)) {
                    supportedCodec = true;
                    break;
                }
            }
            if (!supportedCodec) {
                continue;
            }

            // Check if codec supports either YUV420 or NV12.
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
            // A codec that passes the name check but offers none of the listed colors falls
            // through to the next codec. The first codec in platform order that meets all three
            // tests is returned.
            for (Object colorIndex : colorList) {
                for (int supportedColorFormat : capabilities.colorFormats) {
                    if (supportedColorFormat == (Integer) colorIndex) {
                        OrcTrace.debug(TAG, "Found target decoder " + name
                                + ". Color: 0x" + Integer.toHexString(supportedColorFormat));
                        return new DecoderProperties(name, supportedColorFormat);
                    }
                }
            }
        }
        return null; // No HW decoder.
    }

    /**
     * Runs the same search as findHwDecoder but only over encoders, with an extra device-model
     * check for H.264 before the codec list is read.
     */
    static EncoderProperties findHwEncoder(String mime, String[] supportedCodecPrefixes,
                            List colorList) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return null;
        }
        // Check if exception model is defined in H264_HW_ENCODE_EXCEPTION_MODELS
        if (mime.equals("video/avc") && Arrays.asList(H264_HW_ENCODE_EXCEPTION_MODELS).contains(Build.MODEL)) {
            OrcTrace.info(TAG, "Model: " + Build.MODEL + " has black listed H.264 encoder.");
            return null;
        }

        MediaCodecInfo[] codecInfos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            codecInfos = mcl.getCodecInfos();
        } else {
            codecInfos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                codecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }
        }
        for (MediaCodecInfo info : codecInfos) {
            // Decoders are skipped so that only encoding components can be returned.
            if (!info.isEncoder()) {
                continue;
            }
            String name = null;
            for (String mimeType : info.getSupportedTypes()) {
                if (mimeType.equals(mime)) {
                    name = info.getName();
                    break;
                }
            }
            // This codec doesn't support the MIME type.
            if (name == null) {
                continue;
            }

            OrcTrace.debug(TAG, "hw candidate encoder " + name);

            boolean supportedCodec = false;
            // Check if this is supported encoder.
            for (String codecPrefix : supportedCodecPrefixes) {
                if (name.startsWith(codecPrefix)) {
                    supportedCodec = true;
                    break;
                }
            }
            if (!supportedCodec) {
                continue;
            }

            // Check if codec supports either YUV420 or NV12.
            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
            // The color loop works as in findHwDecoder: colorList order decides which format is
            // returned when a codec offers several.
            for (Object colorIndex : colorList) {
                for (int supportedColorFormat : capabilities.colorFormats) {
                    if (supportedColorFormat == (Integer) colorIndex) {
                        OrcTrace.debug(TAG, "Found target hw encoder for mime " + mime + " : " + name
                                + ". Color: 0x" + Integer.toHexString(supportedColorFormat));
                        return new EncoderProperties(name, supportedColorFormat);
                    }
                }
            }
        }
        return null; // No HW encoder.
    }

    /**
     * Ignores hwDecoderDisabledTypes, so this can return true after disableH264HwDecoder;
     * isH264HwDecoderSupported respects that switch.
     */
    public static boolean hasHwDecoder() {
        return findHwDecoder("video/avc",
                supportedH264HwDecoderPrefixes, supportedColorList) != null;
    }

    /**
     * Ignores hwEncoderDisabledTypes and the switch set by disableH264HwEncoder; the device-model
     * check inside findHwEncoder still applies.
     */
    public static boolean hasHwEncoder() {
        return findHwEncoder("video/avc",
                supportedH264HwEncoderPrefixes, supportedColorList) != null;
    }

    public static boolean isH264HwDecoderSupported() {
        // The disabled check runs first, so while H.264 decoding is disabled the codec list is
        // never enumerated.
        return !hwDecoderDisabledTypes.contains("video/avc") && hasHwDecoder();
    }

    public static boolean isH264HwEncoderSupported() {
        // Short-circuits the same way as the decoder check: a disabled encoder skips the codec
        // scan and returns false.
        return !hwEncoderDisabledTypes.contains("video/avc") && hasHwEncoder();
    }

    /**
     * Container class for holding a hardware codec name and color format,
     * as returned by findHw{Encoder,Decoder}.
     */
    static class DecoderProperties {
        public final String codecName; // OpenMax component name for HW codec.
        public final int colorFormat;  // Color format supported by codec.
        public DecoderProperties(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }

    /**
     * Same shape as DecoderProperties but returned by findHwEncoder; both fields are fixed at
     * construction.
     */
    static class EncoderProperties {
        public final String codecName; // OpenMax component name for HW codec.
        public final int colorFormat;  // Color format supported by codec.
        public EncoderProperties(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }
}
