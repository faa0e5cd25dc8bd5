package taldato.dianbao.taldato.chatroom.base.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A fragment with a view finder and delayed work that runs only while it is still added.
 */
public class TFragment extends Fragment {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    protected View findView(int id) {
        return getView().findViewById(id);
    }

    protected void postDelayed(final Runnable runnable, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    runnable.run();
            }
        }, delay);
    }
}
