/*
 * Static helpers for a media engine, grouped by task: loading native libraries with a per-ABI
 * fallback, waiting on latches and threads while tolerating interrupts, MD5 hex digests, argument
 * checks, choosing video encoders and resolution buckets, camera and permission queries, parsing
 * /proc/meminfo, and unpacking video packet headers into a VideoFrame. The shared static state is
 * resolutionTable, which initResolutionTable builds lazily under the class lock and
 * findClosestResolutionKey reads, and hwEncoderForced, which overrides the size rule in
 * chooseEncoderType. chooseEncoderType mixes a pixel-count rule with CPU level and the score from
 * getPriorityScore, and returns 4, the one code isHwCodecType treats as hardware. postAndGet pairs
 * a Handler post with awaitUninterruptibly so a caller can block for a result computed on the
 * handler's thread. All three unpack methods use isPayloadInRange before copying the payload and
 * return -1 on any failure.
 */
package com.netease.nrtc.engine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.nrtc.trace.OrcTrace;
import com.netease.nrtc.util.CpuUtil;
import com.netease.nrtc.util.HexUtil;
import com.netease.nrtc.util.VideoSize;
import com.netease.nrtc.util.thread.Awaitable;
import com.netease.nrtc.util.thread.CallableRunner;
import com.netease.nrtc.util.thread.LatchAwaiter;
import com.netease.nrtc.util.thread.ResultHolder;
import com.netease.nrtc.util.buffer.ByteWriter;
import com.netease.nrtc.util.network.CodecConfig;
import com.netease.nrtc.util.network.DisplayRotation;
import com.netease.nrtc.video2.VideoFrame;
import com.netease.nrtc.video2.codec.VideoCodecHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EngineUtils {

    /**
     * Aspect-ratio buckets keyed 1 to 7. It is volatile and assigned only once the map is fully
     * built, so a reader that sees a non-null table also sees all seven entries.
     */
    public static volatile HashMap<Integer, VideoSize> resolutionTable;

    public static AtomicBoolean initialized;

    /**
     * When true, chooseEncoderType skips its pixel-count and CPU rules, turns the H.264 hardware
     * encoder on, and uses it whenever it is supported.
     */
    public static AtomicBoolean hwEncoderForced = new AtomicBoolean(false);

    public boolean running = false;

    public boolean paused = false;

    public int state = 0;

    public static long cachedMemory;

    /**
     * Class.getFields returns only public fields, inherited ones included, so private or protected
     * statics are never listed. A field counts as static when its modifier string contains
     * "static".
     */
    public static List<Field> getStaticFields(Class<?> sourceClass) {
        List<Field> result = new ArrayList<Field>();
        Field[] allFields = sourceClass.getFields();
        for (Field field : allFields) {
            if (Modifier.toString(field.getModifiers()).contains("static")) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Reads each public static field with a null receiver. A field that throws
     * IllegalAccessException is printed and skipped, so the list can be shorter than
     * getStaticFields' list, and positions in the two lists may then not line up.
     */
    public static List<Object> getStaticFieldValues(Class<?> sourceClass) {
        List<Object> result = new ArrayList<Object>();
        Field[] allFields = sourceClass.getFields();
        for (Field field : allFields) {
            if (Modifier.toString(field.getModifiers()).contains("static")) {
                try {
                    result.add(field.get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Looks only in <filesDir>/lib and returns bare file names that start with libName. It returns
     * an empty set when the directory is missing, is not a directory, cannot be listed, or any
     * exception occurs, so callers can always iterate the result.
     */
    public static Set<String> listAvailableLibraries(Context context, String libName) {
        // 列出所有匹配的库
        Set<String> libs = new HashSet<String>();

        try {
            String libPath = null;
            File fileDir = context.getFilesDir();
            if (fileDir != null) {
                File libDir = new File(fileDir.getPath(), "lib");
                if (libDir.exists() && libDir.isDirectory()) {
                    libPath = libDir.getAbsolutePath();
                }
            }

            if (!TextUtils.isEmpty(libPath)) {
                File libDir = new File(libPath);
                if (libDir.isDirectory()) {
                    File[] subFiles = libDir.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            String subFileName = subFile.getName();
                            if (subFileName.startsWith(libName)) {
                                libs.add(subFileName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return libs;
    }

    /**
     * Tries three steps in order: the plain name, then libName_<abi> for each ABI the device
     * reports (most preferred first), then libName_armeabi. For example, with libName "x" and ABIs
     * [arm64-v8a, armeabi-v7a], it tries x, x_arm64-v8a, x_armeabi-v7a and finally x_armeabi. It
     * returns at the first success. Only when every attempt fails does it throw, with a message
     * listing the ABIs and the matching files in the app's lib folder.
     */
    public static void loadLibraryWithAbiFallback(Context context, String libName) {
        try {
            System.loadLibrary(libName);
            return;
        } catch (UnsatisfiedLinkError ule) {
            // 兼容ABI库
            String[] supportedAbis = null;
            // Build.SUPPORTED_ABIS exists only from API 21, so older devices fall back to the
            // single Build.CPU_ABI.
            if (Build.VERSION.SDK_INT >= 21) {
                supportedAbis = Build.SUPPORTED_ABIS;
            }
            if (supportedAbis == null) {
                supportedAbis = new String[]{ Build.CPU_ABI };
            }

            boolean load = false;
            for (String abi : supportedAbis) {
                try {
                    System.loadLibrary(libName + "_" + abi);
                    load = true;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                // Stops at the first ABI that loads. If one loads, the armeabi step below is
                // skipped and the method returns normally.
                if (load) {
                    break;
                }
            }

            // 都找不到，尝试使用armeabi
            if (!load) {
                try {
                    System.loadLibrary(libName + "_armeabi");
                    return;
                } catch (UnsatisfiedLinkError e2) {
                    // 都找不到，抛异常
                    StringBuilder sbAbi = new StringBuilder(" Supported ABI[ ");
                    for (String abi : supportedAbis) {
                        sbAbi.append(abi).append(" ");
                    }
                    sbAbi.append("]");
                    StringBuilder sbLib = new StringBuilder(" Available library[ ");
                    Set<String> libs = listAvailableLibraries(context, libName);
                    for (String lib : libs) {
                        sbLib.append(lib).append(" ");
                    }
                    sbLib.append("]");
                    String msg = "Can not load " + libName + " library. \n"
                            + sbAbi + sbLib + "\n"
                            + "Please use lib" + libName + "_{@link #Build.SUPPORTED_ABIS}.so";
                    throw new UnsatisfiedLinkError(msg);
                }
            }
        }
    }

    /**
     * 阻塞，同时屏蔽中断
     */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        // The loop repeats the wait after each interrupt, so the method returns only once the
        // latch has actually opened. The interrupt is remembered and re-raised afterwards so
        // callers up the stack still see the thread's interrupt status.
        boolean interrupted = false;
        Awaitable awaiter = new LatchAwaiter(latch);
        while (true) {
            try {
                awaiter.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 阻塞指定时间，同时屏蔽中断
     */
    public static boolean awaitLatch(CountDownLatch latch, long timeoutMs) {
        // Waits at most timeoutMs in total, even across interrupts. After each interrupt the
        // remaining time is recomputed from the monotonic elapsedRealtime clock. For example, with
        // timeoutMs 500 and an interrupt at 200 ms, the next wait is 300 ms. It returns false if
        // the time runs out before the latch opens, and it re-raises the interrupt flag at the
        // end.
        boolean interrupted = false;
        boolean success = false;
        long start = SystemClock.elapsedRealtime();
        long remaining = timeoutMs;
        while (true) {
            try {
                success = latch.await(remaining, TimeUnit.MILLISECONDS);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                remaining = timeoutMs - (SystemClock.elapsedRealtime() - start);
                // Once the budget is spent, it gives up without waiting again, and success stays
                // false.
                if (remaining <= 0) {
                    break;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return success;
    }

    /**
     * 使用UTF-8字符集将字符串转化为MD5编码
     *
     * @param data 字符串
     * @return MD5编码
     */
    public static String md5String(String data) {
        String result = null;
        // Returns null for null, empty or whitespace-only input instead of hashing it. Any other
        // string is hashed over its UTF-8 bytes.
        if (data != null && data.trim().length() > 0) {
            try {
                byte[] bytes = data.getBytes("UTF-8");
                result = md5Hex(bytes);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * md5编码，16进制显示
     *
     * @param data 源数据
     * @return 十六进制md5编码
     */
    public static String md5Hex(byte[] data) {
        // Any failure, including a missing MD5 provider, is rethrown as an unchecked
        // RuntimeException that keeps the cause.
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            byte[] md5Bytes = digester.digest(data);
            return HexUtil.bytesToHex(md5Bytes);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * String.valueOf turns a null message into the text "null", so this never fails while building
     * the exception.
     */
    public static void checkArgumentWithMessage(boolean expression, Object errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }

    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }

    /**
     * Returns the same reference so a check can be written inline in an assignment. A null message
     * becomes the text "null".
     */
    public static Object requireNonNullWithMessage(Object obj, Object message) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return obj;
    }

    /**
     * 等待线程停止，最多等待timeout毫秒
     *
     * @param thread  线程
     * @return 线程是否完成了
     */
    public static boolean joinThread(Thread thread, long timeout) {
        // Waits for the thread for at most timeout ms in total, re-waiting for the remaining time
        // after each interrupt and restoring the interrupt flag at the end. The loop only runs
        // while remaining is above 0, because Thread.join(0) would wait forever. A timeout of 0 or
        // less therefore just reports the current state. The result comes from isAlive, so it is
        // true as soon as the thread has finished, whether or not any waiting happened.
        boolean interrupted = false;
        long start = SystemClock.elapsedRealtime();
        long remaining = timeout;
        while (remaining > 0) {
            try {
                thread.join(remaining);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                remaining = timeout - (SystemClock.elapsedRealtime() - start);
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }

    public static SurfaceView createSurfaceView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * Buckets a frame by pixel count: up to 40000 gives 1, up to 120000 gives 2, up to 200000
     * gives 3, up to 350000 gives 4, and above that 5. For example, 320x240 = 76800 gives 2,
     * 640x480 = 307200 gives 4, and 1280x720 = 921600 gives 5. The check rejects a zero product,
     * and also a negative one, which comes from mixed signs.
     */
    public static int getResolutionLevel(int width, int height) {
        checkArgument(width * height > 0);
        // The product is computed in int and only then widened to long.
        long level = width * height;
        if (level > 40000) {
            if (level <= 120000) {
                return 2;
            } else if (level <= 200000) {
                return 3;
            } else if (level <= 350000) {
                return 4;
            } else {
                return 5;
            }
        } else {
            return 1;
        }
    }

    /**
     * Synchronized, with a second null check inside, so concurrent first callers build the table
     * only once. The map is filled locally and published last, so the volatile field never holds a
     * half-built table.
     */
    public static synchronized void initResolutionTable() {
        if (resolutionTable == null) {
            HashMap<Integer, VideoSize> table = new HashMap<Integer, VideoSize>();
            table.put(1, new VideoSize(1, 1));
            table.put(2, new VideoSize(3, 2));
            table.put(3, new VideoSize(2, 3));
            table.put(4, new VideoSize(4, 3));
            table.put(5, new VideoSize(3, 4));
            table.put(6, new VideoSize(16, 9));
            table.put(7, new VideoSize(9, 16));
            resolutionTable = table;
        }
    }

    /**
     * Returns the key whose width/height ratio is closest to width/height. For example, 1280x720
     * has ratio 1.778 and matches 16:9, key 6, with a difference of 0. 640x480 has ratio 1.333 and
     * gives key 4. If two entries are equally close, the one HashMap iteration reaches first wins.
     */
    public static int findClosestResolutionKey(int width, int height) {
        if (resolutionTable == null) {
            initResolutionTable();
        }
        float scale = 0;
        int typeReturn = 0;
        scale = (float) width / (float) height;
        // The starting best difference is the input ratio itself rather than infinity. An entry
        // must therefore be closer than that to be chosen, and when none is, the result stays 0,
        // which is not a table key.
        float minDiff = scale;
        for (Map.Entry<Integer, VideoSize> type : resolutionTable.entrySet()) {
            float rScale = (float) (type.getValue().width) / (float) (type.getValue().height);
            float abs = Math.abs(rScale - scale);
            if (abs < minDiff) {
                minDiff = abs;
                typeReturn = type.getKey();
            }
        }
        return typeReturn;
    }

    /**
     * Reads the default display's rotation constant and converts it to 0, 90, 180 or 270 through
     * rotationToDegrees.
     */
    public static int getDisplayRotationDegrees(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        int rotation;
        rotation = wm.getDefaultDisplay().getRotation();
        return rotationToDegrees(rotation);
    }

    /**
     * Returns 4 when the H.264 hardware encoder will be used and 1 otherwise. Without forcing,
     * frames up to 200000 pixels always get 1. Frames of 350000 pixels or more get 4 if hardware
     * encoding is supported, so 1280x720 = 921600 qualifies. Frames in between, such as 640x480 =
     * 307200, also need CpuUtil.getLevel() below 7 or getDeviceLevel equal to 10.
     */
    public static int chooseEncoderType(Context context, int width, int height) {
        boolean useHwEncoder;
        if (hwEncoderForced.get()) {
            VideoCodecHelper.enableH264HwEncoder();
            useHwEncoder = VideoCodecHelper.isH264HwEncoderSupported();
        } else {
            // 大于200000像素时考虑硬编码；200000~350000之间仅在CPU等级低于7或评分为10时使用
            useHwEncoder = width * height > 200000
                    && (width * height <= 200000 || width * height >= 350000 || CpuUtil.getLevel() < 7 || getDeviceLevel(context.getApplicationContext()) == 10)
                    && VideoCodecHelper.isH264HwEncoderSupported();
        }
        return useHwEncoder ? 4 : 1;
    }

    /**
     * Code 4, as produced by chooseEncoderType, is the only value treated as hardware. Every other
     * value is reported as software.
     */
    public static boolean isHwCodecType(int type) {
        switch (type) {
            case 4:
                return true;
        }
        return false;
    }

    /**
     * Wraps the result of DisplayRotation.query in getPriorityScore. Its values are therefore
     * multiples of 10 from 0 to 70, and 10 comes only from type 9.
     */
    public static int getDeviceLevel(Context context) {
        return getPriorityScore(new DisplayRotation(context).query());
    }

    /**
     * Maps the display rotation constants 0 to 3 (Surface.ROTATION_0 to ROTATION_270) to degrees.
     * Any other value yields 0.
     */
    public static int rotationToDegrees(int rota) {
        int degrees = 0;
        switch (rota) {
            case 0:
                degrees = 0;
                break;
            case 1:
                degrees = 90;
                break;
            case 2:
                degrees = 180;
                break;
            case 3:
                degrees = 270;
                break;
        }
        return degrees;
    }

    public static void setH264HwEncoderEnabled(boolean enabled) {
        if (enabled) {
            VideoCodecHelper.enableH264HwEncoder();
        } else {
            VideoCodecHelper.disableH264HwEncoder();
        }
    }

    public static void setH264HwDecoderEnabled(boolean enabled) {
        if (enabled) {
            VideoCodecHelper.enableH264HwDecoder();
        } else {
            VideoCodecHelper.disableH264HwDecoder();
        }
    }

    /**
     * Scores a CodecConfig. A config that is not connected always scores 70. A connected config is
     * scored by type: 1 gives 20, 6 gives 30, 7 gives 60 and 9 gives 10. Type 0 is further split
     * by subType into 50, 40 or 30. An unlisted type, or an unlisted subType under type 0, leaves
     * the score at 0.
     */
    public static int getPriorityScore(CodecConfig config) {
        int score = 0;
        if (!config.connected) {
            score = 70;
        } else {
            switch (config.type) {
                case 0:
                    switch (config.subType) {
                        case 1:
                        case 4:
                        case 7:
                        case 11:
                        case 2:
                            score = 50;
                            break;
                        case 3:
                        case 9:
                        case 10:
                        case 5:
                        case 8:
                        case 12:
                        case 15:
                        case 14:
                        case 6:
                            score = 40;
                            break;
                        case 13:
                            score = 30;
                            break;
                    }
                    break;
                case 1:
                    score = 20;
                    break;
                case 6:
                    score = 30;
                    break;
                case 9:
                    score = 10;
                    break;
                case 7:
                    score = 60;
                    break;
            }
        }
        return score;
    }

    /**
     * Returns false, instead of throwing, for an index outside the camera count and when
     * getCameraInfo fails. The failure is logged under the "AndroidCamera" tag.
     */
    public static boolean isFrontCamera(int indexSpecified) {
        if (indexSpecified < 0 || indexSpecified >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(indexSpecified, info);
        } catch (Exception e) {
            OrcTrace.error("AndroidCamera",
                    "getCameraInfo failed on index " + indexSpecified + " :" + e.getMessage());
            return false;
        }

        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    public static boolean isSdkAtLeast(int v) {
        return Build.VERSION.SDK_INT >= v;
    }

    public static boolean hasWriteStoragePermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasWakeLockPermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the description of the first camera, in index order, whose facing equals the
     * argument, or null if none matches. One CameraInfo is reused across indices, and indices
     * whose query fails are logged and skipped.
     */
    public static String getCameraInfoByFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

            try {
                Camera.getCameraInfo(i, info);
            } catch (Exception e) {
                OrcTrace.error("AndroidCamera", "getCameraInfo() failed on index " + i + " :" + e.getMessage());
                continue;
            }

            if (info.facing == facing) {
                // getCameraInfoString queries the camera again, so it can still return null if
                // that second query fails.
                return getCameraInfoString(i);
            }
        }
        return null;
    }

    /**
     * Produces text such as "Camera[Index 1, Facing front, Orientation 270]". Any facing other
     * than front is reported as "back". It returns null when getCameraInfo fails.
     */
    public static String getCameraInfoString(int position) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(position, cameraInfo);
        } catch (Exception e) {
            OrcTrace.error("AndroidCamera", "getCameraInfo failed on index " + position + " :" + e.getMessage());
            return null;
        }

        String cameraInfoStr = "Camera[Index " + position;
        cameraInfoStr += ", Facing "
                + (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");

        cameraInfoStr += ", Orientation " + cameraInfo.orientation;
        cameraInfoStr += "]";

        return cameraInfoStr;
    }

    /**
     * Checks nine permissions in a fixed order and returns the names of those not granted, in that
     * same order. The list is empty when every one is granted.
     */
    public static List<String> getMissingPermissions(Context context) {
        List<String> array = new ArrayList<String>();
        if (!hasRecordAudioPermission(context)) {
            array.add("android.permission.RECORD_AUDIO");
        }
        if (context.checkCallingOrSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.CAMERA");
        }
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.INTERNET");
        }
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.ACCESS_WIFI_STATE");
        }
        if (!hasWriteStoragePermission(context)) {
            array.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (!hasWakeLockPermission(context)) {
            array.add("android.permission.WAKE_LOCK");
        }
        if (context.checkCallingOrSelfPermission("android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.BLUETOOTH");
        }
        if (context.checkCallingOrSelfPermission("android.permission.MODIFY_AUDIO_SETTINGS") != PackageManager.PERMISSION_GRANTED) {
            array.add("android.permission.MODIFY_AUDIO_SETTINGS");
        }

        return array;
    }

    /**
     * 从/proc/meminfo中获取对应值
     *
     * @param name       待查找项
     * @param fileStream 打开的文件流
     * @return 查找到的值
     */
    public static int parseProcValue(String name, FileInputStream fileStream) {
        // Reads once, into a single 1024-byte buffer, so only an entry found in those first bytes
        // can be returned. It returns 0 when the name is not found, when the read returns -1, on
        // an I/O error, or when the number cannot be parsed.
        byte[] buffer = new byte[1024];
        try {
            int length = fileStream.read(buffer);
            for (int i = 0; i < length; i++) {
                // A match may begin at the very start of the buffer or just after a newline. The
                // index is moved past the newline so the name is compared from the line's first
                // byte.
                if (buffer[i] == '\n' || i == 0) {
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < length; j++) {
                        int temp = j - i;
                        if (buffer[j] != name.charAt(j - i)) break;
                        // The name has matched as a prefix of the line. The value is the first run
                        // of digits before the end of that line. For example, "MemTotal:  3891234
                        // kB" yields 3891234, and if the line has no digits the result is 0.
                        if (temp == name.length() - 1) {
                            for (; j < 1024 && buffer[j] != '\n'; j++) {
                                if (Character.isDigit(buffer[j])) {
                                    int k;
                                    for (k = j + 1; k < 1024; k++) {
                                        if (!Character.isDigit(buffer[k])) break;
                                    }
                                    // This String constructor uses 0 as the high byte of each
                                    // char, so each ASCII digit byte becomes the matching char.
                                    String value = new String(buffer, 0, j, k - j);
                                    return Integer.parseInt(value);
                                }
                            }
                            return 0;
                        }
                    }
                }
            }
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
        return 0;
    }

    /**
     * 获取RAM total信息，单位是byte
     */
    public static long getTotalMemory() {
        // /proc/meminfo reports MemTotal in kB, so it is multiplied by 1024L to give bytes. The
        // long literal keeps the product from overflowing int. If the file cannot be opened, or
        // the read fails, the result stays 0, and the size is logged in MB either way.
        long ram = 0;
        try {
            FileInputStream fio = new FileInputStream("/proc/meminfo");
            try {
                int vTotal = parseProcValue("MemTotal", fio);
                ram = vTotal * 1024L;
            } finally {
                fio.close();
            }
        } catch (IOException e) {
        }
        OrcTrace.info("MemInfo", "ram:" + (ram / (1024 * 1024)) + " MB");
        return ram;
    }

    /** 判断是否为大屏幕设备 */
    public static boolean isLargeScreen(Context context) {
        // The screenLayout field is read by reflection, and only its size bits are kept through
        // SCREENLAYOUT_SIZE_MASK. The method returns true for LARGE or XLARGE, and false for
        // smaller sizes or when any step throws.
        if (isSdkAtLeast(4)) {
            Configuration config = context.getResources().getConfiguration();
            try {
                Class<?> configurationClass = Configuration.class;
                Field screenLayoutField = configurationClass.getDeclaredField("screenLayout");
                Integer screenLayout = (Integer) screenLayoutField.get(config);
                int value = screenLayout.intValue() & Configuration.SCREENLAYOUT_SIZE_MASK;
                return value == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || value == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            } catch (Exception ignore) {
            }
        }
        return false;
    }

    /**
     * 调用结果检测，失败时记录日志
     *
     * @param ret       需要检测的值
     * @param tag       log用的TAG
     * @param methodKey 方法key
     * @return true 成功 false 失败
     */
    public static boolean logIfFailed(boolean ret, String tag, String methodKey) {
        // Passes ret through unchanged, so a call can be wrapped inline. Only failures are logged,
        // at error level.
        if (!ret) {
            OrcTrace.error(tag, "call method [" + methodKey + "] failed!");
        }
        return ret;
    }

    /**
     * 调用结果检测，成功和失败都记录日志
     *
     * @param ret       需要检测的值
     * @param tag       log用的TAG
     * @param methodKey 方法key
     * @return true 成功 false 失败
     */
    public static boolean logCallResult(boolean ret, String tag, String methodKey) {
        // Like logIfFailed, but also logs success, at info level.
        if (ret) {
            OrcTrace.info(tag, "call method [" + methodKey + "] succeed.");
        } else {
            OrcTrace.error(tag, "call method [" + methodKey + "] failed.");
        }
        return ret;
    }

    /**
     * 调用消息并等待执行结果
     */
    public static Object postAndGet(Handler handler, Callable callable) {
        // Runs the callable on the handler's thread and blocks the caller, ignoring interrupts,
        // until the latch shared with CallableRunner is counted down. It then returns whatever was
        // stored in the holder's value. If called from the handler's own thread, that thread
        // blocks before the posted runnable can run.
        ResultHolder bag = new ResultHolder();
        CountDownLatch latch = new CountDownLatch(1);
        CallableRunner runnable = new CallableRunner(bag, callable, latch);
        handler.post(runnable);
        awaitUninterruptibly(latch);
        return bag.value;
    }

    /**
     * 简化包头的解包
     *
     * @return 解包后的读取位置，失败返回-1
     */
    public static int unpackSimpleHeader(byte[] data, int length, VideoFrame frame) {

        try {
            // Reads the header in this order: payload length as an int, timestamp as a long, then
            // width and height, each read as an int and narrowed to short. The length argument is
            // used only in log messages.
            ByteWriter buffer = new ByteWriter();
            buffer.wrap(data);
            frame.dataLength = buffer.readInt();
            frame.timestamp = buffer.readLong();
            frame.width = (short) buffer.readInt();
            frame.height = (short) buffer.readInt();

            // Checks that the declared payload fits between the current read position and the end
            // of the array before copying. A bad length therefore returns -1 instead of reading
            // past the data. Header fields already written to the frame stay set.
            if (!isPayloadInRange(data, buffer.position, frame.dataLength)) {
                OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->invalid length");
                return -1;
            }
            buffer.readBytes(frame.data, frame.dataLength);
            // The returned position is where the payload copy ended, for use as the next read
            // offset.
            return buffer.position;
        } catch (Exception e) {
            OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->" + e.getMessage());
        }
        return -1;
    }

    /**
     * 视频包解包V2，包含旋转信息
     *
     * @return 解包后的读取位置，失败返回-1
     */
    public static int unpackVideoPacketV2(byte[] data, int length, VideoFrame frame) {
        try {
            ByteWriter buffer = new ByteWriter();
            buffer.wrap(data);
            // The first int is the header length, which is also the offset where the payload
            // starts. The payload length is everything after the header, up to length. For
            // example, with length 1000 and vHeaderLen 24, dataLength is 976, copied from data[24]
            // onward.
            int vHeaderLen = buffer.readInt();

            frame.dataLength = length - vHeaderLen;
            frame.timestamp = buffer.readLong();
            frame.width = buffer.readShort();
            frame.height = buffer.readShort();
            frame.frameType = buffer.readByte();
            frame.codecType = buffer.readByte();
            frame.profile = buffer.readByte();

            // Only the low two bits carry rotation, in 90-degree steps. For example, the byte 0x06
            // masks to 2 and gives 180.
            int vRotationInfo = buffer.readByte() & 0x03;
            switch (vRotationInfo) {
                case 0:
                    frame.rotation = 0;
                    break;
                case 1:
                    frame.rotation = 90;
                    break;
                case 2:
                    frame.rotation = 180;
                    break;
                case 3:
                    frame.rotation = 270;
                    break;
            }

            frame.frameIndex = buffer.readInt();

            // 负载从包头长度处开始
            if (vHeaderLen < 0 || vHeaderLen > length
                    || !isPayloadInRange(data, vHeaderLen, frame.dataLength)) {
                OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->invalid length");
                return -1;
            }
            // Jumps to the declared header length instead of continuing from the last field read.
            // Any header bytes beyond the fields parsed here are therefore skipped.
            buffer.position = vHeaderLen;
            buffer.readBytes(frame.data, frame.dataLength);
            return buffer.position;
        } catch (Exception e) {
            OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->" + e.getMessage());
        }
        return -1;
    }

    /**
     * 视频包解包，跳过旋转信息
     *
     * @return 解包后的读取位置，失败返回-1
     */
    public static int unpackVideoPacketV3(byte[] data, int length, VideoFrame frame) {
        try {
            ByteWriter buffer = new ByteWriter();
            buffer.wrap(data);
            int vHeaderLen = buffer.readInt();

            frame.dataLength = length - vHeaderLen;
            frame.timestamp = buffer.readLong();
            frame.width = buffer.readShort();
            frame.height = buffer.readShort();
            frame.frameType = buffer.readByte();
            frame.codecType = buffer.readByte();
            frame.profile = buffer.readByte();
            // The rotation byte is read and discarded so that frameIndex is read from the right
            // offset. frame.rotation is left as it was.
            buffer.readByte();
            frame.frameIndex = buffer.readInt();

            // A negative vHeaderLen is rejected here through the position check in
            // isPayloadInRange. The payload bound is checked against the array size, not against
            // length.
            if (!isPayloadInRange(data, vHeaderLen, frame.dataLength)) {
                OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->invalid length");
                return -1;
            }
            buffer.position = vHeaderLen;
            buffer.readBytes(frame.data, frame.dataLength);
            return buffer.position;
        } catch (Exception e) {
            OrcTrace.error("VideoPacket", "unpackVer2 error, in->" + length + ", error->" + e.getMessage());
        }
        return -1;
    }

    /**
     * Checks for a non-null array, a position within [0, data.length], and a payload that fits
     * after that position. It compares against data.length - position rather than adding position
     * + dataLength, so the sum cannot overflow. For example, with a 100-byte array and position
     * 24, a dataLength of up to 76 passes.
     */
    private static boolean isPayloadInRange(byte[] data, int position, long dataLength) {
        return data != null && position >= 0 && position <= data.length
                && dataLength >= 0 && dataLength <= data.length - position;
    }

}
