package taldato.dianbao.netease;

import android.support.v4.app.Fragment;

/**
 * The list of recent IM conversations that RecentenActivity shows. Only what RecentenActivity calls stands here:
 * the list itself comes with the IM side of the app (issue 15).
 */
public class RecentContextFragment extends Fragment {
}
