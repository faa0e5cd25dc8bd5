/*
 * Keeps the board as two parallel lists, paths and paints, which undo, redo and onDraw all read or
 * trim by index, so they must stay the same length. A stroke runs touch_start, touch_move and
 * touch_up in that order, either from onTouchEvent or called directly for a replay. Each point is
 * kept raw for the curve and as scaled text for the message. Each stroke is drawn with a copy of
 * the paint as it was when the stroke began.
 */
package taldato.dianbao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.chatroom.ChatRoomMessageBuilder;
import com.netease.nimlib.sdk.chatroom.ChatRoomService;

import java.util.ArrayList;
import java.util.List;

/**
 * The whiteboard of a room. Strokes drawn here by touch are sent to the room as the text
 * "______End  " + x,x,...;y,y,...; in a 320x300 board; strokes replayed from the room (isService set) are not
 * sent again. undo takes back the last stroke, redo clears the board.
 */
public class TuyaView extends View {
    /**
     * selectPaintColor takes the index modulo 4, so 5 picks RED; a negative index throws, because
     * Java's % keeps the sign.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.BLUE, Color.GREEN};

    /** set while a stroke from the room is replayed */
    public boolean isService;
    /** the strokes on the board, oldest first */
    public final List<Path> paths = new ArrayList<>();
    /**
     * paints.get(i) is the paint that stroke paths.get(i) is drawn with.
     */
    private final List<Paint> paints = new ArrayList<>();
    /**
     * The paint that the select methods change; touch_start copies it, so later changes never
     * recolour earlier strokes.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int screenWidth;
    private final int screenHeight;
    private final String roomId;
    /**
     * The current stroke's scaled coordinates as text, cleared by touch_start and joined by
     * touch_up.
     */
    private final List<String> xs = new ArrayList<>();
    private final List<String> ys = new ArrayList<>();
    private Path path;
    /**
     * The previous raw point, used as the control point of the next curve and as the stroke's end.
     */
    private float lastX, lastY;

    public TuyaView(Context context, int screenWidth, int screenHeight, String roomId) {
        super(context);
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.roomId = roomId;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void selectPaintSize(int size) {
        paint.setStrokeWidth(size);
    }

    public void selectPaintColor(int which) {
        paint.setColor(COLORS[which % COLORS.length]);
    }

    /**
     * Drops the newest path and its paint together to keep the lists aligned; on an empty board it
     * only redraws.
     */
    public void undo() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
        }
        invalidate();
    }

    public void redo() {
        paths.clear();
        paints.clear();
        invalidate();
    }

    /**
     * The path joins the board at once, so it is drawn while the finger is still moving.
     */
    public void touch_start(float x, float y) {
        path = new Path();
        path.moveTo(x, y);
        paths.add(path);
        paints.add(new Paint(paint));
        xs.clear();
        ys.clear();
        keep(x, y);
    }

    public void touch_move(float x, float y) {
        // Must follow touch_start, because path is null before the first one. The old point is the
        // control point and the midpoint is the end: from (0,0) to (10,20) the curve ends at
        // (5,10).
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        keep(x, y);
    }

    public void touch_up() {
        path.lineTo(lastX, lastY);
        invalidate();
        if (!isService)
            NIMClient.getService(ChatRoomService.class).sendMessage(ChatRoomMessageBuilder.createChatRoomTextMessage(roomId,
                    "______End  " + TextUtils.join(",", xs) + ";" + TextUtils.join(",", ys) + ";"), true);
    }

    private void keep(float x, float y) {
        lastX = x;
        lastY = y;
        // With a 1080-pixel-wide view, x = 540 becomes 160.0.
        xs.add(String.valueOf(x / screenWidth * 320));
        ys.add(String.valueOf(y / screenHeight * 300));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        // A real touch always clears the flag, so a stroke drawn by hand is sent even if a replay
        // left isService set.
        isService = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Strokes are drawn oldest first, so newer strokes cover older ones.
        for (int i = 0; i < paths.size(); i++)
            canvas.drawPath(paths.get(i), paints.get(i));
    }
}
