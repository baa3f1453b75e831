/*
 * Lets the user pick several images from the public Pictures and DCIM folders. onCreate reads the
 * limit and the preselected paths, scans both folders recursively into mImages, sorts them newest
 * first, and binds a grid. Both the grid's rows and its taps consult mSelected, the list of chosen
 * absolute paths. Each tap toggles a path and refreshes the grid and the count on the commit
 * button; commit returns mSelected as it is.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 多选图片：列出外部存储图片目录（Pictures、DCIM）里的图片，最新的在前。extra "selectedPics" 为已选
 * 的路径，"max_select_count" 为最多可选张数（默认 99）。完成时返回 RESULT_OK，"select_result" 为所选
 * 图片的绝对路径（仍选着的已选图片也在内）。
 */
public class MultiImageSelectorActivity extends BaseActivity {

	@ViewInject(R.id.title)
	private TextView mTitle;
	@ViewInject(R.id.right)
	private Button mCommitBtn;
	@ViewInject(R.id.grid)
	private GridView mGridView;

	private int maxCount;
	/**
	 * Holds absolute paths. Preselected paths are kept even if the scan never finds them, and they
	 * count toward the limit.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	private final List<File> mImages = new ArrayList<File>();

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multi_image_selector);
		ViewUtils.inject(this);
		maxCount = getIntent().getIntExtra("max_select_count", 99);
		ArrayList<String> selected = (ArrayList<String>) getIntent().getSerializableExtra("selectedPics");
		if (selected != null) {
			mSelected.addAll(selected);
		}
		mTitle.setText("选择图片");
		for (String type : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM}) {
			findImages(Environment.getExternalStoragePublicDirectory(type));
		}
		Collections.sort(mImages, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Arguments are swapped for descending order: a file modified at time 200 sorts
				// before one modified at 100.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		final ImageAdapter adapter = new ImageAdapter();
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = mImages.get(position).getAbsolutePath();
				// Deselecting is always allowed. Adding is refused with a toast once the count
				// reaches maxCount, e.g. the 4th tap with a limit of 3, and in that case the grid
				// is not refreshed.
				if (mSelected.contains(path)) {
					mSelected.remove(path);
				} else if (mSelected.size() >= maxCount) {
					Helper.showShortToast(MultiImageSelectorActivity.this, getString(R.string.msg_amount_limit, maxCount));
					return;
				} else {
					mSelected.add(path);
				}
				adapter.notifyDataSetChanged();
				updateCommit();
			}
		});
		updateCommit();
	}

	private void findImages(File dir) {
		// listFiles returns null for a folder that is missing or unreadable, and such a folder is
		// skipped.
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Lower-casing makes the extension check case-insensitive, so IMG.JPG matches; only
			// .jpg, .jpeg and .png files are kept.
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				// Recurses into every subfolder, so nested albums are included.
				findImages(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				mImages.add(file);
			}
		}
	}

	private void updateCommit() {
		// E.g. "完成(2/9)" with two images chosen and a limit of 9.
		mCommitBtn.setText("完成(" + mSelected.size() + "/" + maxCount + ")");
	}

	@OnClick(R.id.right)
	public void commit(View view) {
		Intent data = new Intent();
		data.putExtra("select_result", mSelected);
		setResult(RESULT_OK, data);
		finish();
	}

	public void finish(View view) {
		finish();
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public Object getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(MultiImageSelectorActivity.this).inflate(R.layout.item_list_image, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			// Each cell is a third of the screen width tall, e.g. 360 px on a 1080 px wide screen.
			image.getLayoutParams().height = Helper.getScreenWidth(MultiImageSelectorActivity.this) / 3;
			String path = mImages.get(position).getAbsolutePath();
			ImageLoaderManager.displayImage("file://" + path, image);
			// The check mark and the mask both follow membership in mSelected, so the
			// notifyDataSetChanged after each toggle redraws them.
			boolean checked = mSelected.contains(path);
			((ImageView) convertView.findViewById(R.id.checkmark)).setImageResource(checked ? R.drawable.btn_selected : R.drawable.btn_unselected);
			convertView.findViewById(R.id.mask).setVisibility(checked ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
