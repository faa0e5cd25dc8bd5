/*
 * Computes a CPU rating once and caches it in a static field. The core count picks a base of 1, 3,
 * 6 or 8, and cpu0's top clock in kHz, when readable, adds 2 at 2 GHz or more or takes 1 below 1.2
 * GHz.
 */
package com.netease.nrtc.util;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Rates the CPU from 1 (weakest) to 10 by its cores and top clock.
 */
public final class CpuUtil {
    private static int level;

    public static synchronized int getLevel() {
        // Zero means not computed yet; the result is clamped to at least 1, so the work runs only
        // on the first call.
        if (level == 0) {
            int cores = Runtime.getRuntime().availableProcessors();
            long maxKHz = 0;
            try {
                BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
                try {
                    maxKHz = Long.parseLong(reader.readLine().trim());
                } finally {
                    reader.close();
                }
            } catch (Exception e) {
                // no frequency published; the cores alone decide
            }
            int rating = cores <= 1 ? 1 : cores <= 2 ? 3 : cores <= 4 ? 6 : 8;
            if (maxKHz >= 2000000) {
                rating += 2;
            } else if (maxKHz > 0 && maxKHz < 1200000) {
                rating -= 1;
            }
            // For example, 8 cores at 2.4 GHz give 8 + 2 = 10, and 1 core at 1.0 GHz gives 1 - 1 =
            // 0, which is clamped to 1.
            level = Math.max(1, Math.min(10, rating));
        }
        return level;
    }
}
