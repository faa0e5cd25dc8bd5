/*
 * Holds a reminder's id, fixed at construction, and an indicator flag that stays false until
 * setIndicator changes it.
 */
package taldato.dianbao.taldato.chatroom.im.ui.tab.reminder;

/**
 * A tab's reminder: whether its indicator shows.
 */
public class ReminderItem {
    private final int id;
    private boolean indicator;

    public ReminderItem(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setIndicator(boolean indicator) {
        this.indicator = indicator;
    }
}
