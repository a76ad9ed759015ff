package com.bratania.newscollect.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.News;

import java.util.ArrayList;

/**
 * 删除新闻的多媒体文件: mediaType 0 图片, 1 音频, 2 视频
 */
public class MediaDeleteActivity extends Activity {

	private TextView txtFileNumber;
	private GridView mediaGridView;
	private ChooseGridView chooseGridView;
	private NewsManager newsManager;
	private News news;
	private int mediaType;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getInstance().popActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ScreenManager.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_delete);
		txtFileNumber = (TextView) findViewById(R.id.txtFileNumber);
		mediaGridView = (GridView) findViewById(R.id.mediaGridView);
		newsManager = new NewsManager(this);
		news = (News) getIntent().getSerializableExtra("news");
		mediaType = getIntent().getIntExtra("mediaType", 0);
		// ChooseGridView 按 "type" 记录所选文件
		ApplicationContext.setAttribute("type", mediaType);
		chooseGridView = new ChooseGridView(this);
		showFiles(false);

		ButtonOnClickListener listener = new ButtonOnClickListener();
		findViewById(R.id.btn_delBack).setOnClickListener(listener);
		findViewById(R.id.btnSelectAll).setOnClickListener(listener);
		findViewById(R.id.btnSelectUnall).setOnClickListener(listener);
		findViewById(R.id.btnDelete).setOnClickListener(listener);
	}

	/**
	 * 当前类型的已选文件列表
	 */
	private ArrayList<String> selectedFiles() {
		if (mediaType == ApplicationContext.AUDIO_TYPE) {
			return ApplicationContext.audioFilePath;
		} else if (mediaType == ApplicationContext.VIDEO_TYPE) {
			return ApplicationContext.videoFilePath;
		}
		return ApplicationContext.photoFilePath;
	}

	/**
	 * 显示新闻的文件, selectAll 为 true 时全部选中
	 */
	private void showFiles(boolean selectAll) {
		ArrayList<String> paths = new ArrayList<String>();
		if (mediaType == ApplicationContext.AUDIO_TYPE) {
			for (int i = 0; i < news.getAudioLst().size(); i++) {
				paths.add(news.getAudioLst().get(i).getPath());
			}
		} else if (mediaType == ApplicationContext.VIDEO_TYPE) {
			for (int i = 0; i < news.getVideoLst().size(); i++) {
				paths.add(news.getVideoLst().get(i).getPath());
			}
		} else {
			for (int i = 0; i < news.getPhotoLst().size(); i++) {
				paths.add(news.getPhotoLst().get(i).getPath());
			}
		}
		selectedFiles().clear();
		txtFileNumber.setText("共" + paths.size() + "项");
		if (paths.isEmpty()) {
			mediaGridView.setAdapter(null);
		}
		chooseGridView.initeNoPath(true, mediaType, paths.toArray(new String[0]),
				mediaGridView, selectAll, this);
	}

	private void back() {
		selectedFiles().clear();
		Intent intent = new Intent();
		intent.putExtra("doFlag", "1");
		intent.putExtra("checkBoxFlag", false);
		intent.putExtra("news", news);
		intent.setClass(this, ChooseResourcesActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (R.id.btn_delBack == id) {
				back();
			} else if (R.id.btnSelectAll == id) {
				showFiles(true);
			} else if (R.id.btnSelectUnall == id) {
				showFiles(false);
			} else if (R.id.btnDelete == id) {
				String[] paths = selectedFiles().toArray(new String[0]);
				if (paths.length == 0) {
					MessageBox.show(MediaDeleteActivity.this, "请选择要删除的文件！", null);
					return;
				}
				newsManager.deleteInformation(news, mediaType, paths);
				news.setPhotoLst(newsManager.getPhotoListByNewsID(news.getNewsID()));
				news.setAudioLst(newsManager.getAudioListByNewsID(news.getNewsID()));
				news.setVideoLst(newsManager.getVideoListByNewsID(news.getNewsID()));
				showFiles(false);
			}
		}
	}
}
