// Stand-in for android-pdfview (com.joanzapata.pdfview), which no registry serves: the members the app calls.
package com.joanzapata.pdfview.listener;

public interface OnPageChangeListener {
    /** page counts from 1 */
    void onPageChanged(int page, int pageCount);
}
