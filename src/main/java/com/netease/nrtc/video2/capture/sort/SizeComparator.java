/*
 * Ranks Camera.Size candidates by how far their width and height are from a target size.
 */
package com.netease.nrtc.video2.capture.sort;

import android.hardware.Camera;

public final class SizeComparator extends CostComparator {
    private int targetHeight;
    private int targetWidth;

    public SizeComparator(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public final int cost(Object object) {
        Camera.Size size = (Camera.Size)object;
        // For a target of 1280x720, 640x480 costs 640+240=880 and 1920x1080 costs 640+360=1000, so
        // 640x480 sorts first.
        return Math.abs(this.targetWidth - size.width) + Math.abs(this.targetHeight - size.height);
    }
}
