/*
 * Base for one drawing stroke on a canvas: it holds start and stop points, color and size, and
 * subclasses supply onMove and onDraw.
 */
package taldato.dianbao.netease.rts.doodle.action;

import android.graphics.Canvas;
import android.graphics.Color;

public abstract class Action {

    protected float startX;
    protected float startY;
    protected float stopX;
    protected float stopY;

    protected int color = Color.BLACK;
    protected int size;

    /**
     * Package-private, so only subclasses in this package can build actions; stop begins at the
     * start point, giving a zero-length stroke until the first move.
     */
    Action(float startX, float startY, int color, int size) {
        this.startX = startX;
        this.startY = startY;
        this.stopX = this.startX;
        this.stopY = this.startY;

        this.color = color;
        this.size = size;
    }

    /**
     * 开始绘制前的回调，默认不做任何事
     * @param canvas 当前画布
     */
    public void onStart(Canvas canvas) {}
    public abstract void onMove(float x, float y);
    public abstract void onDraw(Canvas canvas);

    public boolean isSequentialAction() {
        return false;
    }

}
