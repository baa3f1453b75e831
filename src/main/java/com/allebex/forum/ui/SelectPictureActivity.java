/*
 * Shows the device's external JPEG and PNG images in a grid and lets the user mark up to nine of
 * them. getImages shows a loading state and queries MediaStore on a worker thread. It fills mPics
 * with the matching file paths and then messages mHandler, which on the main thread shows the
 * content and calls initContent to attach PicsAdapter and the click listener. A tap toggles a path
 * in mSelectedImage, and the adapter reads that set to draw each cell's check mark. setResult puts
 * mPics into the launching intent under "selectPics" with result code 10.
 */
package com.allebex.forum.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.LoadableContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectPictureActivity extends BaseActivity {

    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.left)
    private Button mTopbarLeft;
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;
    @ViewInject(R.id.grid_view)
    private GridView mGridView;

    private List<String> mPics = new ArrayList<String>();
    /**
     * Static, so every instance of this activity shares it, and the shown code never clears it;
     * the click listener keeps it at nine entries or fewer.
     */
    public static Set<String> mSelectedImage = new HashSet<String>();

    /**
     * handleMessage ignores msg.what, so the 0x0110 sent by getImages carries no meaning here; any
     * message shows the grid.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mLoadableContainer.showContent();
            initContent();
        }
    };

    private PicsAdapter mAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_picture);
        ViewUtils.inject(this);

        mTopbarTitle.setText("选择图片");

        // The query runs on a background thread, so the handler calls initContent after the
        // query finishes.
        getImages();
    }

    private void initContent() {
        // With no paths found, only a toast appears and no adapter is set, so the grid stays
        // empty.
        if (mPics.size() == 0) {
            Helper.showLongToast(getApplicationContext(), "对不起，没有找到相片");
        } else {
            mAdapter = new PicsAdapter();
            mGridView.setAdapter(mAdapter);
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                        long id) {
                    // The tapped cell's icon is changed directly instead of through
                    // notifyDataSetChanged; getView redraws icons from mSelectedImage, so recycled
                    // cells stay consistent.
                    final ImageButton sItemSelect = (ImageButton) view.findViewById(R
                            .id.item_select);

                    if (mSelectedImage.contains(mPics.get(position))) {
                        mSelectedImage.remove(mPics.get(position));
                        sItemSelect.setImageResource(0);
                    } else {
                        // The removal branch runs first, so deselecting always works; with nine
                        // selected, tapping a tenth picture only shows a toast.
                        if (mSelectedImage.size() >= 9) {
                            Helper.showShortToast(view.getContext(), "图片已经超过9张");
                            return;
                        }
                        mSelectedImage.add(mPics.get(position));
                        sItemSelect.setImageResource(R.drawable.ic_select);
                    }
                }
            });
        }
    }

    /**
     * Stores the result before finishing, so the caller receives it.
     */
    public void finish(View view) {
        setResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Must run before super.onBackPressed, which finishes the activity.
        setResult();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setResult();
    }

    public void setResult() {
        Intent intent = getIntent();
        // The cast holds because mPics is an ArrayList; this puts the full list of found paths
        // into the intent.
        intent.putExtra("selectPics", (Serializable) mPics);
        // The caller has to check for the custom code 10.
        setResult(10, intent);
    }


    private void getImages() {
        // If storage is not mounted, the method returns with the loading state still shown, and no
        // thread starts, so mHandler never fires.
        mLoadableContainer.showLoading();
        //判断是否存在sdcard
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Helper.showShortToast(this, "没有找到相片");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                ContentResolver mContentResolver = getContentResolver();

                //只查询图片
                Cursor mCursor = mContentResolver.query(mImageUri, null, MediaStore.Images.Media
                        .MIME_TYPE + "=? or " + MediaStore.Images.Media.MIME_TYPE + "=?", new
                        String[]{"image/jpeg", "image/png"}, MediaStore.Images.Media
                        .DATE_MODIFIED);

                // Clearing first keeps a repeated call from duplicating paths; mPics is written
                // here and read on the main thread only after the message arrives.
                mPics.clear();
                while (mCursor.moveToNext()) {
                    String path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images
                            .Media.DATA));
                    // endsWith is case-sensitive, so a path such as "a.JPG" is dropped even though
                    // its MIME type matched.
                    if (path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith("." +
                            "jpeg")) {
                        mPics.add(path);
                    }
                }

                mCursor.close();

                // Sent only after the cursor is closed and the list is filled.
                mHandler.sendEmptyMessage(0x0110);

            }
        }).start();

    }

    class PicsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public PicsAdapter() {
            mInflater = LayoutInflater.from(SelectPictureActivity.this);

        }

        @Override
        public int getCount() {
            // mPics is initialised at construction and never reassigned, so the count is normally
            // its size.
            return mPics == null ? 0 : mPics.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the path; callers must use mPics to get the file.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A recycled view keeps its ViewHolder in the tag, which skips repeated findViewById
            // calls.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_selpic_grid, null);
                viewHolder.sItemLayer = (RelativeLayout) convertView.findViewById(R
                        .id.item_layer);
                viewHolder.sItemImage = (ImageView) convertView.findViewById(R.id
                        .item_image);
                viewHolder.sItemSelect = (ImageButton) convertView.findViewById(R
                        .id.item_select);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageLoaderManager.displayImage(mPics.get(position), viewHolder.sItemImage);
            // Resource 0 clears the icon, which matters for recycled cells that last showed a
            // selected picture.
            viewHolder.sItemSelect.setImageResource(mSelectedImage.contains(mPics.get(position))
                    ? R.drawable.ic_select : 0);

            return convertView;
        }


        /**
         * Holds one cell's child views for reuse through the view tag.
         */
        class ViewHolder {
            ImageView sItemImage;
            ImageButton sItemSelect;
            RelativeLayout sItemLayer;
        }

    }
}
