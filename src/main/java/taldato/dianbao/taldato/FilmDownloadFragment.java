/*
 * Lists the user's movie downloads, lets them pause or resume each one, and lets them pick rows to
 * delete. Rows come from the download list held by UserManager. While DianbaoApplication reports a
 * first visit, DianbaoApplication.QueryMovieHistory is asked to load the list; otherwise the list
 * is read directly. refreshUi, refreshUidownload and delNotify each rebuild the adapter from that
 * list. Progress reaches the rows as broadcasts with action "dianbao.FilmDownloadFragmetn",
 * matched to row views through string tags built from the movieId. Pause and resume go out as
 * broadcasts with action "dianbao.service.DownLoadService", and confirmed deletions are handed to
 * DianbaoApplication.DelMovieHistory.
 */
package taldato.dianbao.taldato;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import taldato.dianbao.R;
import taldato.dianbao.bean.MovieDownLoadTask;
import taldato.dianbao.service.DownLoadService;
import taldato.dianbao.state.UserManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 电影缓存Fragment
 */

public class FilmDownloadFragment extends Fragment {
    private ListView listView;                          //列表
    ImageButton backImageButton;                        //返回按钮
    /**
     * Rows currently shown. Depending on which refresh ran last, this is either the UserManager
     * list itself or a deduplicated copy of it.
     */
    private ArrayList<MovieDownLoadTask> list = new ArrayList<>();
    private DownloadAdapter downloadAdapter;            //适配器
    private MyBroadCast broadCast;                      //广播接受者
    /**
     * Static, so the service reference outlives any one fragment instance; it is set only in
     * onServiceConnected.
     */
    private static DownLoadService downLoadService;     //下载服务
    private ArrayList<MovieDownLoadTask> alllist = new ArrayList<>();
    private LinearLayout ll_moviegarbig;           //删除的大LL
    private LinearLayout ll_delorall;
    private TextView tv_movie, tv_delall, tv_nodata;  //删除，全部删除,暂无数据

    /**
     * True while delete mode is hidden; isShowOrHid flips it each time the delete toggle is
     * tapped.
     */
    private boolean isDel = true;
    /**
     * Row containers and selection images collected in pairs by getView, so index i is valid in
     * both lists. isShowOrHid and changState walk them to show, hide or mark every row.
     */
    ArrayList<LinearLayout> lllist = new ArrayList<>();
    ArrayList<ImageView> ivlist = new ArrayList<>();
    ArrayList<MovieDownLoadTask> delMvieList = new ArrayList<>();   //对当前list中想删除的数据

    /**
     * Number of rows selected for deletion, shown in the button text as 删除（n）. The row click
     * listener keeps it in step with delMvieList, and it returns to 0 when delete mode closes.
     */
    private int deli = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filmdownload, container, false);
        //将当前FilmDownloadFragment保存到MainActivity类中
        MainActivity.getInstance().filmDownloadFragment = this;
        listView = (ListView) rootView.findViewById(R.id.listview);
        backImageButton = (ImageButton) rootView.findViewById(R.id.back_imagebutton);

        ll_moviegarbig = (LinearLayout) rootView.findViewById(R.id.ll_movie_del);
        ll_delorall = (LinearLayout) rootView.findViewById(R.id.ll_delorall);
        tv_movie = (TextView) rootView.findViewById(R.id.tv_movie_del);
        tv_delall = (TextView) rootView.findViewById(R.id.tv_movie_delall);
        tv_nodata = (TextView) rootView.findViewById(R.id.tv_no_moviedata);

        backImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getInstance().onBackPressed();
            }
        });
        Intent intent = new Intent(getActivity(), DownLoadService.class);
        // BIND_AUTO_CREATE starts DownLoadService if it is not running; conn receives the binder
        // later, once the connection is made, not during this call.
        getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
        // onCreateView can run again for the same fragment instance when its view is rebuilt, so
        // an earlier receiver is unregistered before a new one replaces the field.
        if (broadCast != null) {
            getActivity().unregisterReceiver(broadCast);
        }
        broadCast = new MyBroadCast();
        //接受下载状态通知
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("dianbao.FilmDownloadFragmetn");
        getActivity().registerReceiver(broadCast, intentFilter);
        //获取缓存列表
        boolean isFirst = DianbaoApplication.getInstance().getIsFirstFil();
        Log.e("IsFirsttttt", isFirst + "");
        // On a first visit the list is loaded through DianbaoApplication and the flag cleared, so
        // later visits skip the query and show UserManager's list at once; on the first path no
        // rows are set up in this method.
        if (isFirst) {
            DianbaoApplication.getInstance().QueryMovieHistory();
            DianbaoApplication.getInstance().setIsFirstFil(false);
        } else {
            refreshUidownload();
        }
        //对多项删除的管理
        ll_moviegarbig.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                isShowOrHid(isDel);
            }
        });
        delPartMovie();

        return rootView;
    }

    /**
     * Only the connect callback does work: it unwraps the DownLoadDes binder into the static
     * downLoadService.
     */
    ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取service
            downLoadService =
                    ((DownLoadService.DownLoadDes) service).getDownloadService();
        }
    };

    //显示删除管理
    private void isShowOrHid(boolean isshow) {
        // Entering shows every collected row container and selection image plus the delete bar,
        // and sets isDel false so the next tap leaves. Leaving resets each selection image to
        // movie_nodel, hides them, clears delMvieList and deli, and restores the plain 删除 label
        // and its background.
        if (isshow) {
            for (int i = 0; i < lllist.size(); i++) {
                lllist.get(i).setVisibility(View.VISIBLE);
                ivlist.get(i).setVisibility(View.VISIBLE);
            }
            ll_delorall.setVisibility(View.VISIBLE);
            isDel = false;
        } else {
            for (int i = 0; i < lllist.size(); i++) {
                ivlist.get(i).setImageResource(R.drawable.movie_nodel);
                lllist.get(i).setVisibility(View.GONE);
                ivlist.get(i).setVisibility(View.GONE);
            }
            deli = 0;
            delMvieList.clear();
            tv_movie.setText("删除");
            tv_movie.setBackgroundResource(R.drawable.movieseldel_shap);
            ll_delorall.setVisibility(View.GONE);
            isDel = true;
        }

    }

    //多项删除
    private void delPartMovie() {
        tv_movie.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing isAll false means only the rows gathered in delMvieList are handed on.
                isDelteOrNo("是否删除选中的数据", false);
            }
        });
        tv_delall.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every selection image is switched to movie_delet before the dialog opens, so all
                // rows appear marked while the user decides.
                changState();
                isDelteOrNo("是否删除所有数据", true);
            }
        });

    }

    private void changState() {
        for (int i = 0; i < ivlist.size(); i++) {
            ivlist.get(i).setImageResource(R.drawable.movie_delet);
        }
    }

    //去重复
    private ArrayList<MovieDownLoadTask> noRepet(ArrayList<MovieDownLoadTask> nowList) {
        // Keeps the first occurrence of each task in its original order, comparing through
        // MovieDownLoadTask.equals via contains; for [A, B, A] the result is [A, B]. The result is
        // a new list, so later changes to it leave the argument alone. Cost grows with the square
        // of the size, since each contains scans arr.
        ArrayList arr = new ArrayList();
        for (Object obj : nowList) {
            if (!arr.contains(obj)) {
                arr.add(obj);
            }
        }
        return arr;
    }

    //从缓存下载数据
    public void refreshUi(ArrayList<MovieDownLoadTask> arrayList) {
        // Drops from the incoming list every task already in UserManager's list, then appends the
        // rest, so the shared list grows without those repeats. With shared [A, B] and incoming
        // [B, C], incoming becomes [C] and shared becomes [A, B, C]. The caller's list is changed
        // in place.
        arrayList.removeAll(UserManager.getInstance().getMovieDownLoad());
        UserManager.getInstance().getMovieDownLoad().addAll(arrayList);
        // list becomes a deduplicated copy here, not the shared list, so repeats already inside
        // the shared list are hidden from the rows.
        list = noRepet(UserManager.getInstance().getMovieDownLoad());
        // On an empty list only the no-data text is made visible; whatever adapter the ListView
        // already had is left in place.
        if (list.size() == 0) {
            tv_nodata.setVisibility(View.VISIBLE);
        } else {
            tv_nodata.setVisibility(View.GONE);
            //适配器
            downloadAdapter = new DownloadAdapter(list);
            listView.setAdapter(downloadAdapter);
        }

    }
    //从UserManager获取数据
    public void refreshUidownload() {
        // Here list is the UserManager list itself, so the adapter reads the shared list directly.
        list = UserManager.getInstance().getMovieDownLoad();
        if (list.size() == 0) {
            tv_nodata.setVisibility(View.VISIBLE);
        } else {
            tv_nodata.setVisibility(View.GONE);
            //适配器
            downloadAdapter = new DownloadAdapter(list);
            listView.setAdapter(downloadAdapter);
        }


    }

    //notify
    public void delNotify() {
        // Removes the confirmed selection from the shared list by equals, then shows the shared
        // list itself. delMvieList is cleared and the delete bar hidden, while isDel, deli and the
        // button label keep their values.
        UserManager.getInstance().getMovieDownLoad().removeAll(delMvieList);
        list = UserManager.getInstance().getMovieDownLoad();
        delMvieList.clear();
        ll_delorall.setVisibility(View.GONE);
        if (list.size() == 0) {
            tv_nodata.setVisibility(View.VISIBLE);
        } else {
            tv_nodata.setVisibility(View.GONE);
            //适配器
            downloadAdapter = new DownloadAdapter(list);
            listView.setAdapter(downloadAdapter);
        }

    }


    //得到下载列表适配器
    public class DownloadAdapter extends BaseAdapter {
        /**
         * Shadows the fragment's list and holds the list given at construction. Whether later
         * changes to the shared list appear depends on which refresh built this adapter.
         */
        private ArrayList<MovieDownLoadTask> list;
        private String state;
        private Context context;
        int index;

        public DownloadAdapter(ArrayList<MovieDownLoadTask> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;
            // One Intent per getView call, preloaded with movieId; the pause and resume listeners
            // both add extras to this same object before broadcasting.
            final Intent intent = new Intent();
            FilmDownViewHolder viewHolder;
            intent.putExtra("movieId", list.get(position).getMovieId());
            if (convertView == null) {
                view = View.inflate(getContext(), R.layout.fragment_filmdownload_item, null);
                viewHolder = new FilmDownViewHolder();
                viewHolder.tv_title = (TextView) view.findViewById(R.id.moviename_textview);
                viewHolder.pb_current = (ProgressBar) view.findViewById(R.id.cache_successing_progressBar);
                viewHolder.iv_movie = (ImageView) view.findViewById(R.id.cache_shade_iv);
                viewHolder.cache_succeed_tv = (TextView) view.findViewById(R.id.cache_succeed_tv);
                viewHolder.cache_successing_tv = (TextView) view.findViewById(R.id.cache_successing_tv);
                viewHolder.cache_faile_tv = (TextView) view.findViewById(R.id.cache_faile_tv);
                viewHolder.cache_pause_tv = (TextView) view.findViewById(R.id.cache_pause_tv);
                viewHolder.iv_shadow = (ImageView) view.findViewById(R.id.iv_shadow);
                viewHolder.iv_movie_del = (ImageView) view.findViewById(R.id.iv_movie_del);
                viewHolder.ll_movie_container = (LinearLayout) view.findViewById(R.id.ll_movie_container);
                viewHolder.current_progress_tv = (TextView) view.findViewById(R.id.current_progress_tv);
                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (FilmDownViewHolder) view.getTag();
            }
            lllist.add(viewHolder.ll_movie_container);
            ivlist.add(viewHolder.iv_movie_del);
            String movieId = list.get(position).getMovieId();
            viewHolder.pb_current.setTag("progress" + movieId);
            viewHolder.cache_succeed_tv.setTag("successed" + movieId);
            viewHolder.cache_successing_tv.setTag("successing" + movieId);
            viewHolder.cache_faile_tv.setTag("cachefail" + movieId);
            viewHolder.iv_shadow.setTag("shadow" + movieId);
            viewHolder.tv_title.setText(list.get(position).getName());
            viewHolder.iv_movie_del.setTag("moviedel");
            viewHolder.ll_movie_container.setTag("movie_container");
            viewHolder.current_progress_tv.setTag("movieProgress" + movieId);
            //加载图片
            ImageLoader.getInstance().displayImage(list.get(position).getImageUrl(), viewHolder.iv_movie);
            // A missing or empty state is treated as "3". Each known state sets all seven status
            // views. "3" shows only the succeed text. "0" shows the progress bar, shade,
            // percentage and successing text. "1" shows the same but with the pause text instead
            // of successing. "2" shows the same with the fail text. Any other value leaves the
            // views as a recycled row had them.
            String state = list.get(position).getState();
            if (state == null || "".equals(state)) {
                state = "3";
            }
            if (state.equals("3")) {
                viewHolder.cache_pause_tv.setVisibility(View.GONE);
                viewHolder.cache_succeed_tv.setVisibility(View.VISIBLE);
                viewHolder.cache_successing_tv.setVisibility(View.GONE);
                viewHolder.pb_current.setVisibility(View.GONE);
                viewHolder.iv_shadow.setVisibility(View.GONE);
                viewHolder.cache_faile_tv.setVisibility(View.GONE);
                viewHolder.current_progress_tv.setVisibility(View.GONE);
            } else if (state.equals("0")) {
                viewHolder.cache_pause_tv.setVisibility(View.GONE);
                viewHolder.cache_succeed_tv.setVisibility(View.GONE);
                viewHolder.pb_current.setVisibility(View.VISIBLE);
                viewHolder.cache_successing_tv.setVisibility(View.VISIBLE);
                viewHolder.cache_faile_tv.setVisibility(View.GONE);
                viewHolder.iv_shadow.setVisibility(View.VISIBLE);
                viewHolder.current_progress_tv.setVisibility(View.VISIBLE);

            } else if (state.equals("1")) {
                viewHolder.cache_pause_tv.setVisibility(View.VISIBLE);
                viewHolder.cache_succeed_tv.setVisibility(View.GONE);
                viewHolder.pb_current.setVisibility(View.VISIBLE);
                viewHolder.cache_successing_tv.setVisibility(View.GONE);
                viewHolder.cache_faile_tv.setVisibility(View.GONE);
                viewHolder.iv_shadow.setVisibility(View.VISIBLE);
                viewHolder.current_progress_tv.setVisibility(View.VISIBLE);

            } else if (state.equals("2")) {
                viewHolder.cache_pause_tv.setVisibility(View.GONE);
                viewHolder.cache_succeed_tv.setVisibility(View.GONE);
                viewHolder.pb_current.setVisibility(View.VISIBLE);
                viewHolder.cache_successing_tv.setVisibility(View.GONE);
                viewHolder.cache_faile_tv.setVisibility(View.VISIBLE);
                viewHolder.iv_shadow.setVisibility(View.VISIBLE);
                viewHolder.current_progress_tv.setVisibility(View.VISIBLE);

            }
            final FilmDownViewHolder holder = viewHolder;
            // Tapping the successing text swaps it for the pause text at once and broadcasts
            // isstop "stop" with just the movieId, so the view changes before the service reacts.
            viewHolder.cache_successing_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.cache_successing_tv.setVisibility(View.GONE);
                    holder.cache_pause_tv.setVisibility(View.VISIBLE);
                    holder.cache_faile_tv.setVisibility(View.GONE);
                    intent.putExtra("isstop", "stop");
                    intent.setAction("dianbao.service.DownLoadService");
                    getActivity().sendBroadcast(intent);

                }
            });
            // Resume sends isstop "start" together with the movie URL, name, image URL and
            // movieId, all read from the task at this position when clicked.
            viewHolder.cache_pause_tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.cache_successing_tv.setVisibility(View.VISIBLE);
                    holder.cache_pause_tv.setVisibility(View.GONE);
                    holder.cache_faile_tv.setVisibility(View.GONE);
                    intent.putExtra("isstop", "start");
                    intent.putExtra("movieurl", list.get(position).getMovieUrl());
                    intent.putExtra("moviename", list.get(position).getName());
                    intent.putExtra("imageurl", list.get(position).getImageUrl());
                    intent.putExtra("movieId", list.get(position).getMovieId());
                    intent.setAction("dianbao.service.DownLoadService");
                    getActivity().sendBroadcast(intent);
                }
            });

            //click
            final boolean[] movieDel = {true};
            viewHolder.ll_movie_container.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the task in delMvieList by equals and keeps deli and the label in
                    // step. Selecting A then B shows 删除（1） then 删除（2）. Deselecting both drops the
                    // count to 1 and then 0, where the label returns to plain 删除 with the
                    // movieseldel_shap background.
                    if (!delMvieList.contains(list.get(position))) {
                        deli++;
                        holder.iv_movie_del.setImageResource(R.drawable.movie_delet);
                        tv_movie.setText("删除（" + deli + "）");
                        tv_movie.setBackgroundResource(R.drawable.moviedel_shap);
                        delMvieList.add(list.get(position));
                        movieDel[0] = false;
                    } else {
                        delMvieList.remove(list.get(position));
                        deli--;
                        holder.iv_movie_del.setImageResource(R.drawable.movie_nodel);
                        if (deli == 0) {
                            tv_movie.setBackgroundResource(R.drawable.movieseldel_shap);
                            tv_movie.setText("删除");
                        } else {
                            tv_movie.setText("删除（" + deli + "）");
                        }
                        movieDel[0] = true;
                    }
                    Log.e("dellist", delMvieList.size() + "");
                }
            });
            return view;
        }
    }

    //viewHolder
    static class FilmDownViewHolder {
        ImageView iv_movie;                                                                 //影片图片
        TextView tv_title, cache_faile_tv, cache_succeed_tv, cache_pause_tv,cache_successing_tv, current_progress_tv;   //影片名称
        ProgressBar pb_current;
        ImageView iv_shadow, iv_movie_del;
        LinearLayout ll_movie_container;
    }

    //广播监听器
    private class MyBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //可将intent携带的数据取出来
            String state = intent.getStringExtra("state");
            // Reads the extras "state", "progress" (defaulting to 0) and "movieId".
            Log.e("stateDownLoad", state);
            int progress = intent.getIntExtra("progress", 0);
            String movieid = intent.getStringExtra("movieId");
            // The loop stops at the first row whose movieId matches and whose state is "3", "0" or
            // "2"; state "1" or an unknown id changes nothing. findViewWithTag only finds rows
            // currently laid out, so a row scrolled off screen is skipped. For state "0", progress
            // 42 and movieId "m7", the view tagged "movieProgressm7" shows 42% and the bar tagged
            // "progressm7" is set to 42.
            for (int i = 0; i < list.size(); i++) {
                if (movieid.equals(list.get(i).getMovieId()) && state.equals("3")) {
                    // Only the succeed text is checked; the other tagged views in that row are
                    // expected to be there because getView tags them all together.
                    if (listView != null && listView.findViewWithTag("successed" + movieid) != null) {
                        listView.findViewWithTag("successed" + movieid).setVisibility(View.VISIBLE);
                        listView.findViewWithTag("successing" + movieid).setVisibility(View.GONE);
                        listView.findViewWithTag("cachefail" + movieid).setVisibility(View.GONE);
                        listView.findViewWithTag("shadow" + movieid).setVisibility(View.GONE);
                        listView.findViewWithTag("progress" + movieid).setVisibility(View.GONE);
                        listView.findViewWithTag("movieProgress" + movieid).setVisibility(View.GONE);

                    }
                    break;
                } else if (movieid.equals(list.get(i).getMovieId()) && state.equals("0")) {
                    if (listView != null) {
                        ProgressBar pb = (ProgressBar) listView.findViewWithTag("progress" + movieid);
                        if (listView.findViewWithTag("successing" + movieid) != null && listView.findViewWithTag("cachefail" + movieid) != null && listView.findViewWithTag("movieProgress" + movieid) != null) {
                            listView.findViewWithTag("successing" + movieid).setVisibility(View.VISIBLE);
                            listView.findViewWithTag("cachefail" + movieid).setVisibility(View.GONE);
                            TextView tv_progress = (TextView) listView.findViewWithTag("movieProgress" + movieid);
                            tv_progress.setVisibility(View.VISIBLE);
                            tv_progress.setText(progress + "%");
                            pb.setProgress(progress);
                        }
                    }
                    break;
                } else if (movieid.equals(list.get(i).getMovieId()) && state.equals("2")) {
                    if (listView != null && listView.findViewWithTag("cachefail" + movieid) != null) {
                        listView.findViewWithTag("cachefail" + movieid).setVisibility(View.VISIBLE);
                        listView.findViewWithTag("successing" + movieid).setVisibility(View.GONE);

                    }
                    break;
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listView != null) {
            listView = null;
        }
        // The receiver is unregistered and the service unbound together, only while a receiver is
        // registered; clearing broadCast makes this branch run once.
        if (broadCast != null) {
            getActivity().unregisterReceiver(broadCast);
            broadCast = null;
            getActivity().unbindService(conn);
        }
    }

    //删除确认提示
    private void isDelteOrNo(String des, final boolean isAll) {
        final AlertDialog dialots = new AlertDialog.Builder(getActivity()).create();
        View deview = View.inflate(getContext(), R.layout.dialog_show, null);
        TextView tv_cancels = (TextView) deview.findViewById(R.id.tv_dialog_cancel);

        TextView tv_dess = (TextView) deview.findViewById(R.id.tv_showdialog_text);
        TextView tv_ok = (TextView) deview.findViewById(R.id.tv_dialog_ok);
        tv_dess.setText(des);

        // The custom layout goes onto the dialog window after show(), because AlertDialog installs
        // its own content when first shown and would replace a layout set earlier. The transparent
        // background lets the layout's own shape show.
        dialots.show();
        Window windows = dialots.getWindow();
        windows.setBackgroundDrawableResource(android.R.color.transparent);
        windows.setContentView(deview);

        tv_cancels.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialots.dismiss();
            }
        });
        tv_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For delete all, the selection becomes a copy of every row shown, so later
                // changes to list leave it unchanged. The dialog only passes the selection and
                // isAll to DelMovieHistory and does not update the rows itself.
                if (isAll) {
                    delMvieList = new ArrayList<>(list);
                }
                DianbaoApplication.getInstance().DelMovieHistory(delMvieList, isAll);
                dialots.dismiss();
            }
        });
    }
}
