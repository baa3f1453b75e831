/*
 * Renders a post as a vertical stack of child views built from ThreadContent items: type 0 becomes
 * emoticon-formatted text, 1 a scaled image that opens a gallery, 2 a video cover that opens a web
 * page, and 3 a voice button. setContent rebuilds the views and per-post state. play then drives
 * one shared MediaPlayer across the voice buttons, tracking the active item in currPlayVoice and
 * per-item flags in two maps keyed by list index. pause, onResume, onStop and onDestroy let the
 * host pause, restart, stop or release that player.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.allebex.forum.R;
import com.allebex.forum.model.Photo;
import com.allebex.forum.model.ThreadContent;
import com.allebex.forum.ui.GalleryActivity;
import com.allebex.forum.ui.WebViewActivity;
import com.allebex.forum.utils.BitmapHelper;
import com.allebex.forum.utils.EmoticonsUtils;
import com.allebex.forum.utils.Helper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 帖子内容视图，封装图片、视频、语音和文字
 */
public class ContentView extends LinearLayout {
	// 当展示图片的宽度小于此值将以图片自身大小展示
	private int scaleMinWidth = 300;
	// 内间距
	private int pagePadding = 60;
	// 外间距
	private int margin = 4;
	// 当前语音是否在播放
	private boolean isVoicePlaying = false;
	private BitmapUtils mBitmapUtils;
	/**
	 * Shared by every voice item; created on the first tap in play and set back to null after
	 * completion, a failed start or a second tap on the playing item.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Animation of the playing button, captured in onPrepared so the stop paths can halt it.
	 */
	private AnimationDrawable frameAnim;
	private Context context;
	/**
	 * Recorded by pause; onResume only checks whether it is positive, since a paused MediaPlayer
	 * resumes from where it stopped without seeking.
	 */
	private long playPosition;
	private boolean stopPlayBack;
	// 帖子语音按钮Map
	private Map<Integer, ImageView> mutiVoiceMap = new HashMap<Integer, ImageView>();
	// 帖子语音播放状态Map
	private Map<Integer, Boolean> mutiVoicePlayMap = new HashMap<Integer, Boolean>();
	// 当前遍历的内容位置
	private int position = 0;
	// 当前播放语音的位置
	private int currPlayVoice = -1;
	// 当前展示的内容
	private List<ThreadContent> mDatas;
	/**
	 * Image items in display order; each image view's tag is its index here, passed to the gallery
	 * as the start item.
	 */
	List<Photo> mPhotos = new ArrayList<Photo>();
	/**
	 * Counts only images actually added, so skipped entries do not shift the tags.
	 */
	private int picIndex = 0;

	public ContentView(Context context) {
		super(context);
		this.context = context;
		mBitmapUtils = BitmapHelper.getBitmapUtils(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	public ContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mBitmapUtils = BitmapHelper.getBitmapUtils(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * 设置帖子内容
	 */
	public void setContent(final List<ThreadContent> datas) {
		removeAllViews();
		// Released only when a different list object arrives; passing the same list again leaves
		// playback and currPlayVoice alone while the button maps are rebuilt.
		if (mediaPlayer != null && datas != mDatas) {
			mediaPlayer.release();
			mediaPlayer = null;
			currPlayVoice = -1;
		}
		mDatas = datas;
		if (mutiVoiceMap != null) {
			mutiVoiceMap.clear();
		}
		if (mutiVoicePlayMap != null) {
			mutiVoicePlayMap.clear();
		}
		mPhotos.clear();
		picIndex = 0;
		// position is a field used as the loop index; voice entries are keyed by it, so the keys
		// index into datas for the listener loop below.
		for (position = 0; position < datas.size(); position++) {
			/** 类型 0-文字 1-图片 2-视频 3-语音 */
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = margin;
			params.bottomMargin = margin;
			params.gravity = Gravity.CENTER;
			// The type checks are separate ifs; a type outside 0 to 3 adds nothing.
			if (datas.get(position).getType() == 0) {
				TextView textView = new TextView(context);
				textView.setLayoutParams(params);
				textView.setTextSize(16);
				textView.setText(EmoticonsUtils.getExpressionString(context, datas.get(position).getInfor()));
				this.addView(textView);
			}
			// Images with empty infor are skipped entirely: they are not added to mPhotos and not
			// counted.
			if (datas.get(position).getType() == 1 && !TextUtils.isEmpty(datas.get(position).getInfor())) {

				Photo photo = new Photo();
				photo.setInfor(datas.get(position).getInfor());
				photo.setWidth(datas.get(position).getWidth());
				photo.setHeight(datas.get(position).getHeight());
				photo.setOriginalInfo(datas.get(position).getOriginalInfo());
				photo.setOwidth(datas.get(position).getOwidth());
				photo.setOheight(datas.get(position).getOheight());
				mPhotos.add(photo);
				final ImageView imageView = new ImageView(context);
				imageView.setTag("" + picIndex);
				if (datas.get(position).getWidth() != 0 && datas.get(position).getHeight() != 0) {
					// Example: screen width 1080 gives width 1020; a 600x400 image is wider than
					// 300, so scale is 1.7 and the view is 1020x680. A 200-wide image, or one with
					// a zero size, gets match_parent by wrap_content.
					double width = Helper.getScreenWidth(context) - pagePadding;
					if (datas.get(position).getWidth() > scaleMinWidth) {
						double scale = width / datas.get(position).getWidth();
						int height = (int) (datas.get(position).getHeight() * scale);
						LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams((int) width, height);
						imageParams.topMargin = margin;
						imageParams.bottomMargin = margin;
						imageView.setLayoutParams(imageParams);
					} else {
						imageView.setLayoutParams(params);
					}
				} else {
					imageView.setLayoutParams(params);
				}
				mBitmapUtils.display(imageView, datas.get(position).getInfor());
				imageView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context, GalleryActivity.class);
						// The whole list goes to the gallery with the tag parsed back into the
						// start index; the cast relies on mPhotos being an ArrayList, which is
						// Serializable.
						intent.putExtra("photoList", (Serializable) mPhotos);
						intent.putExtra("current", Integer.parseInt((String) imageView.getTag()));
						context.startActivity(intent);
					}
				});
				this.addView(imageView);
				picIndex++;
			}
			if (datas.get(position).getType() == 2) {
				View view = LayoutInflater.from(context).inflate(R.layout.item_detail_content_video, null);
				FrameLayout.LayoutParams fParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				final ImageView imageView = (ImageView) view.findViewById(R.id.video_cover);
				final ImageButton imageButton = (ImageButton) view.findViewById(R.id.video_play_btn);
				// Empty infor, or infor containing "swf", adds no view. Otherwise a click anywhere
				// on the inflated view opens infor in WebViewActivity, and the cover follows the
				// image scaling rule.
				if (!TextUtils.isEmpty(datas.get(position).getInfor()) && !datas.get(position).getInfor().contains("swf")) {
					final String infor = datas.get(position).getInfor();
					if (datas.get(position).getWidth() != 0 && datas.get(position).getHeight() != 0) {
						double width = Helper.getScreenWidth(context) - pagePadding;
						if (datas.get(position).getWidth() > scaleMinWidth) {
							double scale = width / datas.get(position).getWidth();
							int height = (int) (datas.get(position).getHeight() * scale);
							FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams((int) width, height);
							imageParams.topMargin = margin;
							imageParams.bottomMargin = margin;
							imageView.setLayoutParams(imageParams);
						} else {
							imageView.setLayoutParams(fParams);
						}
					} else {
						imageView.setLayoutParams(fParams);
					}
					view.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, WebViewActivity.class);
							intent.putExtra("url", infor);
							context.startActivity(intent);
						}
					});
					this.addView(view);
				}
			}
			if (datas.get(position).getType() == 3) {
				View view = LayoutInflater.from(context).inflate(R.layout.item_detail_content_voice, null);
				ImageView mControlBtn = (ImageView) view.findViewById(R.id.control_btn);
				// Both maps get the same keys together, so every button has a play flag for play
				// to look up.
				mutiVoiceMap.put(Integer.valueOf(position), mControlBtn);
				mutiVoicePlayMap.put(Integer.valueOf(position), false);
				this.addView(view);
			}
		}
		// Listeners are attached afterwards, each capturing its own entry key and that item's
		// infor.
		if (mutiVoiceMap != null && mutiVoiceMap.size() > 0) {
			Iterator<Entry<Integer, ImageView>> iterator = mutiVoiceMap.entrySet().iterator();
			while (iterator.hasNext()) {
				final Entry<Integer, ImageView> entry = iterator.next();
				final String infor = datas.get(entry.getKey()).getInfor();
				entry.getValue().setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						play(entry.getKey(), infor);
					}
				});
			}
		}
	}

	/**
	 * 播放语音
	 * 
	 */
	private void play(final int position, String infor) {
		// Three cases follow. If another item is playing, its buttons are reset and this source is
		// started. If the tapped item is playing, the player is stopped and released. Otherwise
		// nothing is playing. While prepareAsync is still pending, isPlaying is false, so a tap
		// then takes the last branch and resets the player.
		if (mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		if (mediaPlayer.isPlaying()) {
			if (currPlayVoice != position) {
				Iterator<Entry<Integer, ImageView>> iterator = mutiVoiceMap.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<Integer, ImageView> entry = iterator.next();
					// Every button key has a flag, so get never returns null here; only buttons
					// marked playing have their animation stopped.
					if (mutiVoicePlayMap.get(entry.getKey())) {
						AnimationDrawable frameAnim = (AnimationDrawable) entry.getValue().getDrawable();
						frameAnim.stop();
						entry.getValue().setImageResource(R.drawable.ic_voice_0);
						mutiVoicePlayMap.put(entry.getKey(), false);
					}
				}
				mutiVoiceMap.get(position).setImageResource(R.drawable.selector_voice);
				try {
					// reset returns a used player to the idle state that setDataSource requires.
					mediaPlayer.reset();
					mediaPlayer.setDataSource(infor);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
							// The animation starts only once audio starts, and is kept for the
							// stop paths.
							frameAnim = (AnimationDrawable) mutiVoiceMap.get(position).getDrawable();
							if (frameAnim != null && !frameAnim.isRunning()) {
								frameAnim.start();
							}
						}
					});
					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							if (frameAnim != null && frameAnim.isRunning()) {
								frameAnim.stop();
							}
							mediaPlayer = null; // mp is this player, released above
							mutiVoiceMap.get(position).setImageResource(R.drawable.ic_voice_0);
							mutiVoicePlayMap.put(position, false);
						}
					});
					// prepareAsync returns at once, so the current item and its flag are set
					// before audio is ready.
					mediaPlayer.prepareAsync();
					currPlayVoice = position;
					mutiVoicePlayMap.put(position, true);
					return;
				}
				catch (Exception e) {
					e.printStackTrace();
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					if (frameAnim != null && frameAnim.isRunning()) {
						frameAnim.stop();
					}
					mutiVoiceMap.get(position).setImageResource(R.drawable.ic_voice_0);
					currPlayVoice = -1;
					mutiVoicePlayMap.put(position, false);
					return;
				}
			}
			else {
				// A second tap on the playing item toggles it off and discards the player.
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null; // the next tap makes a new player
				if (frameAnim != null && frameAnim.isRunning()) {
					frameAnim.stop();
				}
				mutiVoiceMap.get(position).setImageResource(R.drawable.ic_voice_0);
				currPlayVoice = -1;
				mutiVoicePlayMap.put(position, false);
				return;
			}

		}
		else {
			mutiVoiceMap.get(position).setImageResource(R.drawable.selector_voice);
			try {
				mediaPlayer.reset();
				mediaPlayer.setDataSource(infor);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
						frameAnim = (AnimationDrawable) mutiVoiceMap.get(position).getDrawable();
						if (frameAnim != null && !frameAnim.isRunning()) {
							frameAnim.start();
						}
					}
				});
				mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						if (frameAnim != null && frameAnim.isRunning()) {
							frameAnim.stop();
						}
						mediaPlayer = null; // mp is this player, released above
						mutiVoiceMap.get(position).setImageResource(R.drawable.ic_voice_0);
						mutiVoicePlayMap.put(position, false);
					}
				});
				mediaPlayer.prepareAsync();
				currPlayVoice = position;
				mutiVoicePlayMap.put(position, true);
				return;
			}
			catch (Exception e) {
				e.printStackTrace();
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				if (frameAnim != null && frameAnim.isRunning()) {
					frameAnim.stop();
				}
				mutiVoiceMap.get(position).setImageResource(R.drawable.ic_voice_0);
				currPlayVoice = -1;
				mutiVoicePlayMap.put(position, false);
				return;
			}

		}
	}

	/**
	 * 暂停语音
	 */
	public void pause() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// Acts only while audio plays; here the button's background, not its image, is set to
			// the idle icon.
			playPosition = mediaPlayer.getCurrentPosition();
			if (currPlayVoice != -1) {
				if (frameAnim != null && frameAnim.isRunning()) {
					frameAnim.stop();
				}
				mutiVoiceMap.get(currPlayVoice).setBackgroundResource(R.drawable.ic_voice_0);
			}
			mediaPlayer.pause();
			stopPlayBack = true;
		}
	}

	/**
	 * 恢复语音
	 */
	public void onResume() {
		if (mediaPlayer != null) {
			if (stopPlayBack) {
				mediaPlayer.start();
			}
			else if (playPosition > 0) {
				mediaPlayer.start();
			}
		}
	}

	/**
	 * 停止语音
	 */
	public void onStop() {
		// The player is stopped but kept; it then reports not playing, so the next play call takes
		// the nothing-playing branch and resets it.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			if (currPlayVoice != -1) {
				if (frameAnim != null && frameAnim.isRunning()) {
					frameAnim.stop();
				}
				mutiVoiceMap.get(currPlayVoice).setBackgroundResource(R.drawable.ic_voice_0);
			}
			currPlayVoice = -1;
			Set<Integer> keys = mutiVoicePlayMap.keySet();
			// put on an existing key only replaces the value, so updating flags while iterating
			// keySet is allowed.
			for (Integer key : keys) {
				mutiVoicePlayMap.put(key, false);
			}
		}
	}

	/**
	 * 释放语音
	 */
	public void onDestroy() {
		// Releases the player whether or not it plays, then clears the current item and every play
		// flag.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			if (currPlayVoice != -1) {
				if (frameAnim != null && frameAnim.isRunning()) {
					frameAnim.stop();
				}
				mutiVoiceMap.get(currPlayVoice).setBackgroundResource(R.drawable.ic_voice_0);
			}
			currPlayVoice = -1;
			Set<Integer> keys = mutiVoicePlayMap.keySet();
			for (Integer key : keys) {
				mutiVoicePlayMap.put(key, false);
			}
		}
	}
}
