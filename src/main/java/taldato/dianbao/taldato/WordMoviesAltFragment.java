/*
 * Shows a two-column grid of thumbnails for the current word's movie clips. PopulateResources
 * cancels any pending request, then builds one thumbnail URL per clip from the URL-encoded movie
 * name and sentence index, and asks WebCacheManager to fetch them, keeping the returned token.
 * WebCacheManager later calls UpdateResourceMap, which stores the map, clears the token and
 * refreshes the adapter. The adapter does not read ResourceMap. Each cell rebuilds the same URL,
 * maps it through WebCacheManager.ResourceUrlToFileName to a file in app storage, and lets
 * Universal Image Loader show that file. Tapping a cell asks MainActivity to select the video at
 * that position.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import taldato.dianbao.R;
import taldato.dianbao.state.ImagePopulateCallback;
import taldato.dianbao.state.WebCacheManager;
import taldato.dianbao.state.WordPageDataManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class WordMoviesAltFragment extends BaseFragment implements ImagePopulateCallback {
    //界面元素数据
     GridView gridView = null;
     /**
      * The adapter is null whenever no view exists, which is why UpdateResourceMap and
      * ClearResourceMap check it before notifying.
      */
     public WordMoviesAdapter adapter = null; //GridView的适配器

    //资源数据
    HashMap<String ,Bitmap> ResourceMap = new HashMap<String ,Bitmap>();

    //请求网页的token
    String token ="";

    //单词短视频图片加载的图片选项
    private DisplayImageOptions options;
    //缓存
    private LruCache<String, Bitmap> mMemoryCache;

    ProgressBar progressBar;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void UpdateResourceMap(HashMap<String, Bitmap> newResourceMap) {
        // The fetch has finished, so its token is no longer valid for cancelling.
        ResourceMap = newResourceMap;
        token = "";

        if( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * This empties the map, cancels any pending fetch and redraws the grid, so its cells fall back
     * to whatever image files already exist.
     */
    public void ClearResourceMap() {

        ResourceMap.clear();
        if (token.length() > 0) {
            WebCacheManager.getInstance().CancelRequest(token);
        }
        token = "";
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void PopulateResources() {

        // An unfinished earlier fetch is cancelled first, so at most one request per fragment is
        // outstanding.
        if( token.length() > 0 )
        {
            //取消之前尚未完成的请求
            WebCacheManager.getInstance().CancelRequest(token);
            token = "";
        }

        // Until the clip data is loaded, nothing is requested and the token stays empty.
        if( WordPageDataManager.getInstance().WordClipLoaded() )
        {


            //1. 数据源
            ArrayList<String> imageUrlArr = new ArrayList<String>();

            //2. 替换每个元素的资源名称，同时记录元素位置
            for( int i = 0 ; i <WordPageDataManager.getInstance().GetWordClipArrSize();i++)
            {
                // An empty movie name is only logged; a URL is still built from it.
                if( WordPageDataManager.getInstance().GetMovieNameAtPos(i).length() == 0 )
                {
                    Log.e("WordPageDataManager","WordPageDataManager");
                }

                String imageUrl = "small_http://cdn.example/media/split-encrypt/%MOVIE_NAME%/1/pic/%SENTENCE_IDX%.jpg";
                // The movie name is URL-encoded so that spaces and non-ASCII characters form a
                // valid path. UTF-8 support is required on every Java platform, so this catch is
                // not reached in practice.
                try {
                    imageUrl = imageUrl.replace("%MOVIE_NAME%",URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(i),"UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                imageUrl = imageUrl.replace("%SENTENCE_IDX%",Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(i)));
                imageUrlArr.add(imageUrl);

            }
            // The fragment passes itself as the ImagePopulateCallback, so results arrive through
            // UpdateResourceMap. The returned token is the key that CancelRequest takes.
            Log.e("WordPageddDataManager"," 1");
            //3. 请求资源，更新GridView的UI
            token = WebCacheManager.getInstance().RequestPopulateSmallImage(this, imageUrlArr, true, true);
        }
    }

    /**
     * The fetch starts before the adapter exists. A result arriving before the adapter is set only
     * stores the map, because UpdateResourceMap checks for null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //0. 加载数据
        PopulateResources();
        //1. 加载布局
        View rootView = inflater.inflate(R.layout.fragment_word_movies_alt,
                container, false);
        //2. 获取GridView
        gridView = (GridView)rootView.findViewById(R.id.gridView);
        //2.1 初始化GridView的数据
        gridView.setNumColumns(2);
        //2.4 为GridView设置适配器
        adapter = new WordMoviesAdapter(getContext());
        gridView.setAdapter(adapter);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);

        //2.5 为GridView设置点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid position is passed unchanged, so it must index the same clip list that
                // getView uses.
                MainActivity.getInstance().WordMainFragmentSelectVideo(position);
            }
        });

        // ImageLoader设置
        ImageLoaderConfiguration configuration = ImageLoaderConfiguration
                .createDefault(getActivity());
        ImageLoader.getInstance().init(configuration);
        // 使用DisplayImageOptions.Builder()创建DisplayImageOptions
        // 显示图片的配置
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_mivoe_picture) // 设置图片在下载期间显示的图片
                .showImageOnFail(R.drawable.default_mivoe_picture) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
                .bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
                .build();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The adapter and grid references are dropped so that late fetch callbacks do not touch
        // views that are gone. ClearResourceMap then empties the map and resets the token.
        adapter = null;
        gridView  = null;
        if( token.length() > 0 )
        {
            //当窗口退出时不再请求数据
            WebCacheManager.getInstance().CancelRequest(token);
        }
        ClearResourceMap();
        super.onDestroyView();
    }

    /*
    * 内部类，GridView的适配器
    * */
    public class WordMoviesAdapter extends BaseAdapter {

        /**
         * This context supplies the LayoutInflater used for new cells.
         */
        private Context context;
        ViewHolder viewHolder;
        int Width;
        int Height;
        public WordMoviesAdapter(Context context){

            this.context = context;
        }

        public int getCount()
        {
            // The count comes from the data manager, not from ResourceMap, so cells appear before
            // their thumbnails arrive.
            return  WordPageDataManager.getInstance().GetMovieCount();
        }

        public Object getItem(int item)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }
        public View getView(int position, View convertView,ViewGroup parent) {

            if(convertView==null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.word_movie_list_item,null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageView);

                viewHolder.textView = (TextView)convertView.findViewById(R.id.textView);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // This builds the same URL as PopulateResources, so ResourceUrlToFileName yields the
            // same file name that the fetch saved.
            String imageUrl = "small_http://cdn.example/media/split-encrypt/%MOVIE_NAME%/1/pic/%SENTENCE_IDX%.jpg";
            try {
                imageUrl = imageUrl.replace("%MOVIE_NAME%",URLEncoder.encode(WordPageDataManager.getInstance().GetMovieNameAtPos(position),"UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            imageUrl = imageUrl.replace("%SENTENCE_IDX%",Integer.toString(WordPageDataManager.getInstance().GetSentenceIdxAtPos(position)));

            viewHolder.textView.setText(WordPageDataManager.getInstance().GetMovieTitle(position));
            WebCacheManager.getInstance();
            String fileName = WebCacheManager.ResourceUrlToFileName(imageUrl);
            // The absolute path of that file in the app's files directory is wrapped with the file
            // scheme. If the file has not been fetched yet, the load fails and the fallback
            // drawable from options is shown.
            String imageUrlss = ImageDownloader.Scheme.FILE.wrap(DianbaoApplication.getContext().getFileStreamPath(fileName).getAbsolutePath());
            // The options keep decoded images in memory but not on disk, and they decode as
            // RGB_565 to use less memory per thumbnail.
            ImageLoader.getInstance().displayImage(imageUrlss, viewHolder.imageView, options);

            return convertView;
        }

        class ViewHolder{
            TextView textView;
            ImageView imageView;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("sdfadfafefgds","短电影退出");
    }
}
