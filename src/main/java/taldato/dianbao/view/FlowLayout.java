/*
 * A ViewGroup that places its children left to right and wraps to a new row when the next child
 * would pass the right edge. onMeasure and onLayout apply the same wrap rule, so the rows that are
 * measured are the rows that get laid out. The spacings go between children and between rows, not
 * at the edges. Child margins are not counted.
 */
package taldato.dianbao.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

// Lays its children out in rows, starting a new row when the next child does not fit
public class FlowLayout extends ViewGroup {
    private int verticalSpacing = 0;
    private int horizontalSpacing = 0;

    public FlowLayout(Context context) {
        super(context);
    }

    /**
     * Takes effect on the next measure; the setter does not request a layout itself.
     */
    public void setVerticalSpacing(int spacing) {
        verticalSpacing = spacing;
    }

    public void setHorizontalSpacing(int spacing) {
        horizontalSpacing = spacing;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With no width limit, every child stays in one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxWidth = Integer.MAX_VALUE;
        int x = 0, y = 0, rowHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // Checking x > 0 puts a child wider than the whole row on a row of its own, instead of
            // opening an empty row first.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            // Spacing is added after every child and taken off again for the width. For example,
            // children 40 and 60 wide with spacing 10 give a width of 110.
            x += child.getMeasuredWidth() + horizontalSpacing;
            width = Math.max(width, x - horizontalSpacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // x starts at the left padding, so this check against r - l - paddingRight matches
        // onMeasure's check against the width minus both paddings.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > getPaddingLeft() && x + child.getMeasuredWidth() > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            // Children keep their measured sizes and share the top edge of their row; they are not
            // centred vertically.
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + horizontalSpacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
