/*
 * Shows a swipeable full-screen pager over a list of photos passed in the launching Intent,
 * opening at a given index. The caller puts an ArrayList of Photo under PHOTOLIST and may put the
 * start index under CURRENT. Each page is a PhotoFragment built from that photo's original info.
 * Tapping a photo, reported through PhotoFragment.Callbacks, or tapping the back area closes the
 * activity.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.R;
import com.allebex.forum.model.Photo;

import java.util.ArrayList;

public class GalleryActivity extends BaseFragmentActivity implements PhotoFragment.Callbacks {

    public static final String PHOTOLIST = "photoList";
    public static final String CURRENT = "current";

    @ViewInject(R.id.gallery)
    private ViewPager mViewPager;

    @ViewInject(R.id.gallery_back)
    private RelativeLayout mGalleryBack;

    private ArrayList<Photo> mPhotos = new ArrayList<Photo>();

    private int mCurrent;

    @OnClick(R.id.gallery_back)
    public void onFinish(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ViewUtils.inject(this);

        //获取传递的图片列表与当前显示的下标
        mPhotos = (ArrayList<Photo>) getIntent().getSerializableExtra(PHOTOLIST);
        // Defaults to the first photo when CURRENT is absent.
        mCurrent = getIntent().getIntExtra(CURRENT, 0);

        //适配当前浏览的图片的所有信息
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return mPhotos.size();
            }

            @Override
            public Fragment getItem(int pos) {
                Photo photo = mPhotos.get(pos);
                return PhotoFragment.newInstance(photo.getOriginalInfo());
            }
        });

        //设置当前显示的哪一项
        mViewPager.setCurrentItem(mCurrent);
    }

    @Override
    public void onPhotoClick(Photo mPhoto) {
        finish();
    }
}
