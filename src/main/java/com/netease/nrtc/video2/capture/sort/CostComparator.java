/*
 * Orders objects ascending by an integer cost that a subclass assigns, so a sort puts the cheapest
 * candidate first.
 */
package com.netease.nrtc.video2.capture.sort;

import java.util.Comparator;

abstract class CostComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return cost(lhs) - cost(rhs);
    }

    public abstract int cost(Object object);
}
