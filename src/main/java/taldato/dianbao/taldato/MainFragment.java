/*
 * Hosts the five-tab main screen: a LazyViewPager whose pages come from the main activity's
 * fragment factories, kept in step with a radio group of tab buttons. Checking a button jumps the
 * pager to the matching page without animation. Selecting a page stores its index in lastPosition
 * and checks the matching button. lastPosition lives on the fragment, so when the view is rebuilt
 * the saved tab is checked again, and if that changes the checked button, the radio listener moves
 * the pager.
 */
package taldato.dianbao.taldato;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import taldato.dianbao.R;
import taldato.dianbao.view.LazyViewPager;

public class MainFragment extends BaseFragment {

    private LazyViewPager pager = null;
    private RadioGroup radioGroup;
    /**
     * Outlives the view, so onCreateView restores the last selected tab.
     */
    private int lastPosition = 0;// 初始化第一次进入时的状态
    private CustomPagerAdapter customPagerAdapter;// 初始化页面适配器

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        pager = (LazyViewPager) rootView.findViewById(R.id.pager);

        radioGroup = (RadioGroup) rootView.findViewById(R.id.main_radio);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps each button id to page index 0–4; any other id leaves the pager where it
                // is.
                switch (checkedId) {
                    case R.id.rb_searchTabView:
                        pager.setCurrentItem(0, false);// 设置当前显示标签页为第一页
                        break;
                    case R.id.rb_libraryTabView:
                        pager.setCurrentItem(1, false);// 设置当前显示标签页为第二页
                        break;
                    case R.id.rb_lampTabView:
                        pager.setCurrentItem(2, false);// 设置当前显示标签页为第三页
                        break;
                    case R.id.rb_navigationTabView:
                        pager.setCurrentItem(3, false);// 设置当前显示标签页为第四页
                        break;
                    case R.id.rb_profileTabView:
                        pager.setCurrentItem(4, false);// 设置当前显示标签页为第五页
                        break;
                }
            }
        });

        // 为页面设置适配器
        customPagerAdapter = new CustomPagerAdapter(getChildFragmentManager(), MainActivity.getInstance().getApplicationContext());
        pager.setAdapter(customPagerAdapter);
        pager.setOnPageChangeListener(new MainPagerChangeListener());
        customPagerAdapter.notifyDataSetChanged();
        // Checking the saved tab fires the radio listener only if it changes the checked button,
        // and that listener moves the pager to the matching page.
        RefreshTabButtons(lastPosition);

        return rootView;
    }

    /**
     * Index 4, or any other index not 0–3, checks the profile button.
     */
    private void RefreshTabButtons(int selected) {
        switch (selected) {
            case 0:
                radioGroup.check(R.id.rb_searchTabView);
                break;
            case 1:
                radioGroup.check(R.id.rb_libraryTabView);
                break;
            case 2:
                radioGroup.check(R.id.rb_lampTabView);
                break;
            case 3:
                radioGroup.check(R.id.rb_navigationTabView);
                break;
            default:
                radioGroup.check(R.id.rb_profileTabView);
                break;
        }
    }


    @Override
    public void onDestroyView() {
        if (MainActivity.getInstance() != null) {
        }
        super.onDestroyView();
    }

    /**
     * 页面改变监听器
     */
    private class MainPagerChangeListener implements LazyViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Saved before the buttons are refreshed, so a later view rebuild restores this tab.
            lastPosition = position;
            RefreshTabButtons(lastPosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * 附加主页面适配器
     */
    public class CustomPagerAdapter extends FragmentStatePagerAdapter {

        Context mContext;


        public CustomPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is requested from the activity by index; 4 and any higher index return the
            // profile fragment.
            if (position == 0)
                return MainActivity.getInstance().RequestLiveRoomFragment();
            else if (position == 1)
                return MainActivity.getInstance().requestLongMovieFragment();
            else if (position == 2)
                return MainActivity.getInstance().RequestLampFragment();
            else if (position == 3)
                return MainActivity.getInstance().requestDiscoverFragment();
            else
                return MainActivity.getInstance().RequestProfileFragment();
        }

        @Override
        public int getCount() {
            // Five pages, one for each radio button.
            return 5;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_UNCHANGED keeps the existing page fragments when notifyDataSetChanged is
            // called.
            return POSITION_UNCHANGED;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }
}
