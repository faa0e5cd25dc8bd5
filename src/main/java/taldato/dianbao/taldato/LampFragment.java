/*
 * Shows three swipeable child pages under three image buttons that act as tabs, inflating a
 * landscape or portrait layout to match the screen. The page index is read from shared preferences
 * under "currentpager" (default 1) when the view is built, and the live pager position is saved
 * back under the same key when the view is destroyed, so the last page survives recreation.
 * Clicking a tab shows its selected image, dims the other two and moves the pager there without
 * animation. Page fragments come from MainActivity's request methods, and
 * MainActivity.lampFragment points here from view creation until view destruction.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import taldato.dianbao.R;
import taldato.dianbao.utils.SharedPreferencesUtils;
import taldato.dianbao.view.LazyViewPager;

public class LampFragment extends BaseFragment {
    private ImageButton mLibrarySelectImageButton;
    private ImageButton mMovieSelectImageButton;
    private ImageButton mTotalImageButton;
    private ImageButton[] mTitleImageButtonsArray;
    private LazyViewPager viewPager;
    /**
     * Indices 0 to 2 are the selected images for the movie, library and total tabs, in
     * button-array order, and indices 3 to 5 are the matching unselected images, so index i+3 is
     * the dimmed image for tab i.
     */
    private int[] mTitleImageButtonSelectArray =
            {R.drawable.lamp_button_movie_selected_layer_list,
            R.drawable.lamp_button_library_selected_layer_list,
            R.drawable.lamp_button_total_selected_layer_list,
            R.drawable.lamp_button_movie_canceled_layer_list,
            R.drawable.lamp_button_library_canceled_layer_list,
            R.drawable.lamp_button_total_canceled_layer_list};
    /**
     * Page 0 is movie, 1 is library and 2 is total; the value is replaced from preferences in
     * onCreateView and never updated after that.
     */
    private int currentPager = 1;

    public LampFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView;
        if (MainActivity.OrientationIsLandscape()) {
            rootView = inflater.inflate(R.layout.fragment_lamp_horizontal, container, false);
        }
        else {
            rootView = inflater.inflate(R.layout.fragment_lamp, container, false);
        }

        currentPager = SharedPreferencesUtils.getInt(getActivity(), "currentpager", 1);
        //Local ImageButton
        mLibrarySelectImageButton = (ImageButton)rootView.findViewById(R.id.library_imagebutton);
        mMovieSelectImageButton = (ImageButton)rootView.findViewById(R.id.movie_imagebutton);
        mTotalImageButton = (ImageButton)rootView.findViewById(R.id.total_imagebutton);

        mMovieSelectImageButton.setOnClickListener(new TitleSelectClickListener(0));
        mLibrarySelectImageButton.setOnClickListener(new TitleSelectClickListener(1));
        mTotalImageButton.setOnClickListener(new TitleSelectClickListener(2));

        //ViewPager
        viewPager = (LazyViewPager)rootView.findViewById(R.id.viewpager);
        // This order must match the first three drawables and the adapter positions: movie 0,
        // library 1, total 2.
        mTitleImageButtonsArray = new ImageButton[]{mMovieSelectImageButton, mLibrarySelectImageButton, mTotalImageButton};
        CustomPagerAdapter adapter = new CustomPagerAdapter(this.getChildFragmentManager(), this.getContext());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentPager);
        // Only the starting tab is given an image here; the other two keep whatever the layout
        // sets until a tab is clicked.
        mTitleImageButtonsArray[currentPager].setImageResource(mTitleImageButtonSelectArray[currentPager]);

        MainActivity.getInstance().lampFragment = this;
        Log.e("主fragment", "onCreateView    " + viewPager.getCurrentItem());

        return rootView;
    }

    // 每一个按钮单独的事件处理器，借用了Android Button的单击事件处理器的外壳，内部写自己的功能代码。
    public class TitleSelectClickListener implements View.OnClickListener{
        /**
         * Tab index that this listener selects: 0, 1 or 2.
         */
        private int currentSelected;

        public TitleSelectClickListener(int currentSelected) {
            this.currentSelected = currentSelected;
        }

        @Override
        public void onClick(View v) {
            // Example: clicking library (1) gives button 0 drawable 3, button 1 drawable 1 and
            // button 2 drawable 5, and jumps the pager to page 1.
            for(int i=0;i<mTitleImageButtonsArray.length;i++){
                if (currentSelected == i){
                    mTitleImageButtonsArray[i].setImageResource(mTitleImageButtonSelectArray[i]);
                    viewPager.setCurrentItem(i, false);
                } else {
                    mTitleImageButtonsArray[i].setImageResource(mTitleImageButtonSelectArray[i+3]);
                }
            }

        }
    }

    /**
     * Reads the pager rather than currentPager, because swipes and tab clicks change the page
     * without touching the field.
     */
    public int getCurrentPager() {
        return viewPager.getCurrentItem();
    }

    /**
     * Built with the child fragment manager, so the page fragments are owned by this fragment.
     */
    public class CustomPagerAdapter extends FragmentStatePagerAdapter {
        Context mContext;

        public CustomPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 returns the total page; getCount keeps positions at
            // 0, 1 or 2.
            if (position == 0) {
                return MainActivity.getInstance().requestLampMovieFragment();
            } else if (position == 1) {
                return MainActivity.getInstance().requestLampLexicomFragment();
            } else {
                return MainActivity.getInstance().requestLampTotalFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        // 返回-1才能实现动态更新图片
        @Override
        public int getItemPosition(Object object) {
            // With POSITION_NONE the pager treats every existing page as gone whenever the adapter
            // is notified of a change, so it rebuilds them through getItem.
            return POSITION_NONE;
        }
    }

    @Override
    public void onDestroyView() {
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().lampFragment = null;
        }
        // Runs before super.onDestroyView, while viewPager still holds the page the user last saw.
        SharedPreferencesUtils.saveInt(getActivity(), "currentpager", getCurrentPager());
        super.onDestroyView();
    }

}
