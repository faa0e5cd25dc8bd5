/*
 * Shows a movie screen with two parts: a four-page, auto-advancing pager of top movies with
 * indicator dots and a caption, and a grid of the remaining films. When the view is created it
 * requests the top-movie list, and on success chains a second request for recommended movies. Only
 * after that second response does it build cover URLs, start a background image download, attach
 * both adapters and fill the first caption. filmList and movieUrlList are index-aligned shared
 * lists: indices 0–3 feed the pager and index 4 onward feeds the grid. A timer scheduled in
 * onCreateView/onResume and cancelled in onPause rotates the pager, and a tap on either part opens
 * the play screen through the main activity.
 */
package taldato.dianbao.taldato;

import taldato.dianbao.bean.Constant;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import taldato.dianbao.R;
import taldato.dianbao.bean.FilmResponseInfo;
import taldato.dianbao.bean.FilmStructure;
import taldato.dianbao.bean.MovieUrl;
import taldato.dianbao.network.DownloadImageTask;
import taldato.dianbao.state.UserManager;
import taldato.dianbao.utils.SystemUtils;
import taldato.dianbao.view.MyImageVeiw;
import taldato.dianbao.view.ScrollGridView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

//长视频
public class LongMovieFragment extends BaseFragment {

	/**
	 * Requested first with sign 0; on success, initData chains the MovieUrl request with sign 1.
	 */
	private final String topMovieUrl = Constant.SERVER + "/smtweb/movie/synchronizeTopMovies";
	private final String MovieUrl = Constant.SERVER + "/smtweb/movie/queryRecommendedMovies";
	/**
	 * Cover template whose %ENGLISHNAME% is replaced by a film's name, both when building
	 * movieUrlList and when opening a film.
	 */
	private String imageUrl = Constant.media("http://media-cdn.example/media/movie/cover/%ENGLISHNAME%.jpg");
	// 字幕地址
	private String subtitleUrl = Constant.SERVER + "/smtweb/movie/synchronizeSubtitles?movieId=%MODIE_NAME%";
	private ProgressBar mProgressBar;
	private TextView mTopChineseTextView;
	private TextView mTopEnglishTextView;
	/**
	 * Filled in response order, top movies first and recommended films after, so the pager reads
	 * indices 0–3 and the grid reads indices 4 onward.
	 */
	private ArrayList<FilmStructure> filmList = new ArrayList<FilmStructure>();
	private RelativeLayout mReloadRelativeLayout;
	private MainActivity mainActivity;
	private int userId;
	private LinearLayout linearLayout;
	LinearLayout mPointLinearLayout;
	private ViewPager mTopMovieViewPager;
	private FilmAdapter filmAdapter;
	private MovieAdapter movieAdapter;
	private ImageButton mBackImageButton;
	private ArrayList<String> arraylist = new ArrayList<String>();
	private ScrollGridView allGridView;
	private DisplayImageOptions options;
	ArrayList<String> moveIdList = new ArrayList<String>();
	/**
	 * Built in the sign-1 pass with one entry per filmList entry in the same order, so
	 * movieUrlList.get(i) is always the cover of filmList.get(i).
	 */
	private ArrayList<MovieUrl> movieUrlList = new ArrayList<MovieUrl>();
	private ImageView viewpager0, viewpager1, viewpager2, viewpager3;
	/**
	 * Dots indexed like the pager pages; changeViewpagerSelect highlights one of them.
	 */
	private ImageView[] viewpagerSel;
	private boolean isStop;
	/**
	 * Non-null only while rotation is scheduled; onPause cancels it and sets it to null so that
	 * onResume knows to start a new one.
	 */
	private Timer timer;
	/**
	 * Raised by each sign-0 load, and the chained sign-1 load reuses the value. A success callback
	 * whose generation is older returns early, so a stale response from an earlier load (for
	 * example, reload tapped twice) cannot append to the lists.
	 */
	private int loadGeneration;

	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("moddveT331", "onCreate   ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e("moddveT331", "onCreateView   ");
		View rootView = inflater.inflate(R.layout.fragment_movie_main, container, false);

		mainActivity = MainActivity.getInstance();
		userId = UserManager.getInstance().userProfileStruct.userId;
		setUserVisibleHint(false);

		// Registers this instance with the activity; onDestroyView clears the reference again.
		MainActivity.getInstance().longMovieFragment = this;

		allGridView = (ScrollGridView) rootView.findViewById(R.id.allgridView);
		mTopMovieViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		mTopChineseTextView = (TextView) rootView.findViewById(R.id.top_chinese_textview);
		mTopEnglishTextView = (TextView) rootView.findViewById(R.id.top_english_textview);
		mReloadRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.reload_relativelayout);
		linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
		// Caption area stays hidden until the first onPageSelected makes it visible.
		linearLayout.setVisibility(View.INVISIBLE);

		mBackImageButton = (ImageButton) rootView.findViewById(R.id.back_imagebutton);
		// Requesting focus on this view at creation keeps initial focus off the other controls.
		View getFocusView = rootView.findViewById(R.id.getfocusview);
		getFocusView.setFocusable(true);
		getFocusView.setFocusableInTouchMode(true);
		getFocusView.requestFocus();

		viewpager0 = (ImageView) rootView.findViewById(R.id.pager_1);
		viewpager1 = (ImageView) rootView.findViewById(R.id.pager_2);
		viewpager2 = (ImageView) rootView.findViewById(R.id.pager_3);
		viewpager3 = (ImageView) rootView.findViewById(R.id.pager_4);
		viewpagerSel = new ImageView[] { viewpager0, viewpager1, viewpager2, viewpager3 };

		mBackImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MainActivity.getInstance().onBackPressed();
			}
		});

		mReloadRelativeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload restarts the whole chain from the top-movie request, with a new
				// generation.
				initData(topMovieUrl, 0);
			}
		});

		mTopMovieViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				linearLayout.setVisibility(View.VISIBLE);
				// With four pages, position % 4 is the filmList index. For example, page 2 with
				// length 125 shows "02'05"": getData gives "02:05", the colon becomes an
				// apostrophe and a quote mark is appended.
				if (filmList.size() != 0) {
					if (filmList.get(position % 4) != null) {
						String time = getData(filmList.get(position % 4).length);
						time = time.replace(":", "\'");
						String detail = filmList.get(position % 4).wordsNum + "个单词" + " / " + filmList.get(position % 4).sentenceNum
								+ "个句子" + " / " + time + "\"";
						changeViewpagerSelect(position % 4);
						mTopChineseTextView.setText(filmList.get(position % 4).title);
						mTopEnglishTextView.setText(detail);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Returning false leaves the event unconsumed, so the ViewPager still handles swipes.
		mTopMovieViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				default:
					break;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				}

				return false;
			}
		});

		allGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the grid lists the films after the four top movies
				startIntent(position + 4);
			}
		});
		isStop = true;
		startTopMovieTimer();
		this.initData(topMovieUrl, 0);
		// initData only sends the request, and its callback runs after this method returns, so the
		// adapters that use ImageLoader and options are created after both are initialised here.
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(mainActivity);
		ImageLoader.getInstance().init(configuration);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_mivoe_picture).showImageOnFail(R.drawable.default_mivoe_picture)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// Pauses image loading while the grid is dragged but not while it is flung.
		allGridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false));
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("moddveT331", "onResume   ");
		// A fresh view already got a timer in onCreateView; this restarts rotation only after
		// onPause has cleared it.
		if (null == timer) {
			startTopMovieTimer();
		}
	}

	/**
	 * First tick at 5000 ms, then every 4000 ms. The TimerTask runs on the timer's own thread, so
	 * the page change is posted to the UI thread. The page wraps, 3 → (3+1)%4 = 0, and false skips
	 * the scroll animation.
	 */
	private void startTopMovieTimer() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// advance the top movie pager on the UI thread
				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mTopMovieViewPager.setCurrentItem((mTopMovieViewPager.getCurrentItem() + 1) % 4, false);
					}
				});
			}
		}, 5000, 4000);
	}

	/**
	 * Sets the selected image on the dot at position and the unselected image on every other dot.
	 */
	private void changeViewpagerSelect(int position) {
		for (int i = 0; i < viewpagerSel.length; i++) {
			if (i == position) {
				viewpagerSel[i].setImageResource(R.drawable.viewpager_sel);
			} else {
				viewpagerSel[i].setImageResource(R.drawable.viewpager_can);
			}

		}
	}

	/**
	 * position is a filmList index: 0–3 from the pager, or grid row + 4. It records the watch,
	 * fills the subtitle template with the film id and the cover template with the name, then
	 * hands the bundle to the activity.
	 */
	private void startIntent(int position) {
		String filmName = filmList.get(position).name;
		String filmTitle = filmList.get(position).title;
		String filmId = filmList.get(position).id;
		this.addMovieHistory(filmId, userId);
		String realSubtitleUrl = subtitleUrl.replace("%MODIE_NAME%", filmId);
		String fileImageUrl = imageUrl.replace("%ENGLISHNAME%", filmList.get(position).name);
		Bundle bundle = new Bundle();
		bundle.putString("realSubtitleUrl", realSubtitleUrl);
		bundle.putString("filmName", filmName);
		bundle.putString("filmTitle", filmTitle);
		bundle.putString("movieId", filmList.get(position).id);
		bundle.putString("fileImageUrl", fileImageUrl);
		bundle.putString("partTitle", filmList.get(position).partTitle);
		MainActivity.getInstance().openLongMoviePlayFragment(bundle);
	}

	/**
	 * Fire-and-forget GET: both callbacks are empty, so a failure is silent and does not stop the
	 * player from opening.
	 */
	private void addMovieHistory(String movieId, int userId) {
		HttpUtils httpUtils = new HttpUtils();
		String url = Constant.SERVER + "/smtweb/movie/addMovieWatched?movieId=" + movieId + "&userId=" + userId;
		Log.e("AddMovieHistory", url);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException arg0, String arg1) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {

			}
		});
	}

	/**
	 * sign 0 is the top-movie load: it starts a new generation, clears both lists on success and
	 * then chains sign 1. sign 1 appends the recommended films, builds one cover/detail URL pair
	 * for every film, starts the download task and builds the adapters.
	 */
	private void initData(String url, int sign) {

		final int generation = sign == 0 ? ++loadGeneration : loadGeneration;
		HttpUtils httpUtils = new HttpUtils();

		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				error.printStackTrace();
				// On failure the reload panel is shown, and the toast tells no network ("网络不可用")
				// apart from a timeout ("连接超时") by checking connectivity.
				mProgressBar.setVisibility(View.INVISIBLE);
				mReloadRelativeLayout.setVisibility(View.VISIBLE);

				boolean hashNetwork = SystemUtils.isNetworkConnected(mainActivity);

				if (!hashNetwork) {
					Toast.makeText(mainActivity, "网络不可用", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mainActivity, "连接超时", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				// Drops a response that belongs to an older load; see loadGeneration.
				if (generation != loadGeneration) {
					return;
				}
				mReloadRelativeLayout.setVisibility(View.INVISIBLE);
				Gson gson = new Gson();
				JSONObject jsons = null;
				try {
					jsons = new JSONObject(arg0.result);
					String returnInfo = jsons.getString("returnInfo");
					// Any other returnInfo leaves the lists and the views unchanged.
					if ("success".equals(returnInfo)) {
						FilmResponseInfo filmResponseInfo = gson.fromJson(arg0.result, FilmResponseInfo.class);
						if (sign == 0) { // a new load (the tab's view made again, or 重新加载) starts from empty lists
							filmList.clear();
							movieUrlList.clear();
						}
						filmList.addAll(filmResponseInfo.movieList);
						if (sign == 1) {
							// Iterates over the whole filmList, top movies included, so
							// movieUrlList (emptied in the sign-0 pass of this generation) ends up
							// aligned index for index.
							for (FilmStructure filmstruct : filmList) {
								String fileImageUrl = imageUrl.replace("%ENGLISHNAME%", filmstruct.name);
								String moveId = Constant.SERVER + "/smtweb/movie/findMovieDetailInfo?movieId=" + filmstruct.id;
								MovieUrl movieUrl = new MovieUrl();
								movieUrl.setImageUrl(fileImageUrl);
								movieUrl.setMovieIdUrl(moveId);

								movieUrlList.add(movieUrl);
							}
							// The task is kept on the application so onDestroyView can cancel it,
							// and it gets a copy of the list, so clearing movieUrlList later does
							// not change its input.
							DianbaoApplication.getInstance().downloadimageTask = new DownloadImageTask();
							DianbaoApplication.getInstance().downloadimageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ArrayList<MovieUrl>(movieUrlList));

							mProgressBar.setVisibility(View.INVISIBLE);
							initView();

							// The page-change listener fills the caption only when a page is
							// selected, so the caption for page 0 is set here directly.
							String time = getData(filmList.get(0).length);
							time = time.replace(":", "\'");
							String detail = filmList.get(0).wordsNum + "个单词" + " / " + filmList.get(0).sentenceNum + "个句子" + " / " + time + "\"";
							mTopChineseTextView.setText(filmList.get(0).title);
							mTopEnglishTextView.setText(detail);

						} else {
							// top movies loaded, now load the recommended ones
							initData(MovieUrl, 1);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void initView() {
		// Grid rows map to filmList indices 4 onward, so there are four fewer rows than films.
		filmAdapter = new FilmAdapter(mainActivity, filmList.size() - 4);
		allGridView.setAdapter(filmAdapter);

		movieAdapter = new MovieAdapter(mainActivity);
		mTopMovieViewPager.setAdapter(movieAdapter);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("moddveT331", "onStop   ");

	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("moddveT331", "onPause   ");
		// cancel stops future ticks, and setting the field to null lets onResume schedule a new
		// timer.
		if (null != timer) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("moddveT331", "onDestroy ");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.e("sdfadfafefgds", "233333333退出");
		isStop = false;
		// Empties the shared lists and unregisters from the activity, so a recreated view starts
		// from empty state.
		arraylist.clear();
		movieUrlList.clear();
		filmList.clear();
		Log.e("moddveT331", "onDestroyView   ");
		if (MainActivity.getInstance() != null) {
			if (MainActivity.getInstance().longMovieFragment != null) {
				MainActivity.getInstance().longMovieFragment = null;
			}
		}

		if(DianbaoApplication.getInstance().downloadimageTask!=null)
		{
			// cancel(true) also allows interrupting the download if it is running.
			DianbaoApplication.getInstance().downloadimageTask.cancel(true);
		}
		
	
		System.gc();
	}

	static class ViewHolder {
		TextView chineseTextView, englishTextView;
		ImageView imageView;
		TextView tv_move_des;
	}

	/**
	 * Row count is fixed when the adapter is built; each row reads filmList and movieUrlList at
	 * its position plus 4.
	 */
	private class FilmAdapter extends BaseAdapter {

		private Context context;
		private int count;
		ViewHolder viewHolder;

		public FilmAdapter(Context context, int count) {
			this.context = context;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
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
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates and tags a holder only for a new row view; a recycled view reuses the
			// holder in its tag.
			if (null == convertView) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.word_film_list_item, null);
				viewHolder = new ViewHolder();

				viewHolder.imageView = (MyImageVeiw) convertView.findViewById(R.id.imageView);
				viewHolder.chineseTextView = (TextView) convertView.findViewById(R.id.chineseTextView);
				viewHolder.englishTextView = (TextView) convertView.findViewById(R.id.englishTextView);
				viewHolder.tv_move_des = (TextView) convertView.findViewById(R.id.tv_move_des);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Shifts past the four pager films: grid row 0 shows filmList.get(4) with the cover
			// from movieUrlList.get(4).
			position = position + 4;
			viewHolder.chineseTextView.setText(filmList.get(position).title);
			viewHolder.englishTextView.setText(filmList.get(position).name);
			String time = getData(filmList.get(position).length);
			time = time.replace(":", "\'");
			String detail = filmList.get(position).wordsNum + "个单词" + " / " + filmList.get(position).sentenceNum + "个句子" + " / " + time + "\"";
			viewHolder.tv_move_des.setText(detail);
			ImageLoader.getInstance().displayImage(movieUrlList.get(position).getImageUrl(), viewHolder.imageView, options);

			return convertView;
		}
	}

	/**
	 * Holds exactly four ImageViews, one per page, and reuses them whenever a page is instantiated
	 * again. POSITION_NONE makes the pager rebuild every page after a data change.
	 */
	private class MovieAdapter extends PagerAdapter {
		ImageView[] imageArr = null;
		Context context;

		public MovieAdapter(Context context) {
			this.context = context;
			imageArr = new ImageView[] { new ImageView(context), new ImageView(context), new ImageView(context), new ImageView(context) };
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			imageArr[position].setScaleType(ImageView.ScaleType.FIT_XY);
			if (filmList.size() != 0) {
				Log.e("destroyItemsss", "    instantiateItem    " + position);
				// Loads the cover only after films arrive; before that, the page is an empty image
				// view.
				ImageLoader.getInstance().displayImage(movieUrlList.get(position % 4).getImageUrl(), imageArr[position], options);
			}
			// The click target is fixed when the page is instantiated: page n opens
			// filmList.get(n).
			final int nposition = position % 4;
			mTopMovieViewPager.addView(imageArr[position]);

			imageArr[position].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startIntent(nposition);
				}
			});

			return imageArr[position];
		}

		@Override
		public void destroyItem(ViewGroup container, final int position, Object object) {
			// Removes the view from the pager but keeps it in imageArr for the next
			// instantiateItem.
			container.removeView(imageArr[position]);
			Log.e("destroyItemsss", "destroyItem " + position);
		}
	}

	/**
	 * Turns seconds into zero-padded minutes:seconds, e.g. 125 → "02:05". Minutes are not wrapped
	 * at 60, so 3725 → "62:05".
	 */
	private String getData(int s) {
		return String.format("%02d:%02d", s / 60, s % 60);
	}
}
