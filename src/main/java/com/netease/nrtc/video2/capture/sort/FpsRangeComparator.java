/*
 * Ranks camera fps ranges, given as int arrays of minimum then maximum, mainly by how close the
 * maximum is to a target.
 */
package com.netease.nrtc.video2.capture.sort;

public final class FpsRangeComparator extends CostComparator {
    private int targetFps;

    public FpsRangeComparator(int targetFps) {
        this.targetFps = targetFps;
    }

    @Override
    public final int cost(Object object) {
        int[] range = (int[])object;
        // With target 30, {15,30} costs 15, {30,30} costs 30 and {15,24} costs 15+60=75, so an
        // exact max with a low min wins.
        return range[0] + Math.abs(this.targetFps - range[1]) * 10;
    }
}
