/*
 * Draws COUNT circles spaced evenly across the width, the first countSelected in red and the rest
 * in grey. setCountSelected clamps the number to the range 0 to COUNT and redraws.
 */
package taldato.dianbao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of seven marks, the first countSelected of them filled: how full a course is.
 */
public class MyRatingBar extends View {
    private static final int COUNT = 7;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int countSelected;

    public MyRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountSelected(int countSelected) {
        this.countSelected = Math.max(0, Math.min(COUNT, countSelected));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each circle is centred in a cell width/COUNT wide, and its diameter is 80% of the
        // smaller of the cell width and the height. For example, 350 by 40 gives cells of 50 and a
        // radius of 16.
        float step = getWidth() / (float) COUNT;
        float radius = Math.min(step, getHeight()) / 2 * 0.8f;
        for (int i = 0; i < COUNT; i++) {
            paint.setColor(i < countSelected ? Color.parseColor("#ff5c5c") : Color.parseColor("#dddddd"));
            canvas.drawCircle(step * i + step / 2, getHeight() / 2f, radius, paint);
        }
    }
}
