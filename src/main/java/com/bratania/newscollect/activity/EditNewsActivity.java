/*
 * Lets the user edit either the title or the comment of a news item. The item arrives as the
 * serializable extra "currentNews", and its update sign ("title" or "comment") selects which field
 * is edited and checked. The "text" extra pre-fills the input box. Commit validates the length,
 * saves through NewsManager.updateTbl_news, stores the news in ApplicationContext and opens
 * DetailNewsActivity. Back makes the same handoff without saving. The activity pushes itself onto
 * ScreenManager in onCreate and pops itself in onDestroy.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.News;

/**
 * 简单的编辑修改新闻标题和评论
 */

public class EditNewsActivity extends Activity {

	private NewsManager newsManager;
	private EditText edtText;
	private Button btnCommit;
	private News news;
	private String value;
	/**
	 * Expected values of news.getUpdateSign(); any other sign skips both validation and the field
	 * update.
	 */
	private final String UPDATE_TITLE = "title";
	private final String UPDATE_COMMENT = "comment";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the push in onCreate.
		ScreenManager.getInstance().popActivity(this);
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ScreenManager.getInstance().pushActivity(this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_editnews);
		edtText = (EditText) this.findViewById(R.id.edtText);
		newsManager = new NewsManager(EditNewsActivity.this);
		Intent intent = getIntent();
		news = (News) intent.getSerializableExtra("currentNews");
		btnCommit = (Button) this.findViewById(R.id.btnCommit);

		value = intent.getStringExtra("text");
		// Without a "text" extra the field starts empty and the news fields are left as received.
		if (null != value) {
			edtText.setText(value);
			if (UPDATE_TITLE.equals(news.getUpdateSign())) {
				news.setTitle(value);
				// Title mode uses an 85-pixel input box and shows the txtNew label.
				edtText.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 85));
				TextView txtNew = (TextView) this.findViewById(R.id.txtNew);
				txtNew.setVisibility(View.VISIBLE);
			} else if (UPDATE_COMMENT.equals(news.getUpdateSign())) {

				news.setComment(value);
			}
			getDisplayMetrics(getApplicationContext());

		}
		btnCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateForm()) {
					int result = 0;
					Intent intent = new Intent();
					if (UPDATE_TITLE.equals(news.getUpdateSign())) {
						news.setTitle(edtText.getText().toString());
					}
					if (UPDATE_COMMENT.equals(news.getUpdateSign())) {
						news.setComment(edtText.getText().toString());
					}
					// Only a positive row count counts as success; otherwise a toast is shown and
					// the user stays on this screen.
					result = newsManager.updateTbl_news(news);
					if (result > 0) {
					ApplicationContext.setAttribute("currentNews", news);
					intent.setClass(EditNewsActivity.this, DetailNewsActivity.class);
					intent.putExtra("newsID", news.getNewsID());
					startActivity(intent);
					finish();
					}else {
						Toast.makeText(EditNewsActivity.this, "\u6570\u636e\u66f4\u65b0\u5931\u8d25!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	/**
	 * Emptiness is checked on the raw text but length on the trimmed text. So "   " passes the
	 * empty check, and a title that is 101 characters long after trimming fails. Comments may be
	 * up to 1000 characters. Each failure shows a MessageBox and returns false.
	 */
	public boolean validateForm() {
		boolean validateFlag = true;
		String valueString = edtText.getText().toString();

		if (UPDATE_TITLE.equals(news.getUpdateSign())) {
			if (null != valueString && !"".equals(valueString)) {
				if (valueString.trim().length() > 100) {
					MessageBox.show(this, "\u65b0\u95fb\u6807\u9898\u5e94\u57281-100\u4e4b\u95f4!", null);
					validateFlag = false;
				}

			}else {
				MessageBox.show(this, "\u65b0\u95fb\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a!", null);
				validateFlag = false;
			}
		}
		if (UPDATE_COMMENT.equals(news.getUpdateSign())) {

			if (null != valueString && !"".equals(valueString)) {
				if (valueString.trim().length() > 1000) {
					MessageBox.show(this, "\u65b0\u95fb\u6807\u9898\u5e94\u57281-1024\u4e4b\u95f4!", null);
					validateFlag = false;
				}

			}else {
				MessageBox.show(this, "\u65b0\u95fb\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a!", null);
				validateFlag = false;
			}
		}
		return validateFlag;

	}	

	private void getDisplayMetrics(Context cx) {
		DisplayMetrics dm = cx.getApplicationContext().getResources().getDisplayMetrics();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back sends the news as last modified in onCreate, not the current field text, and saves
		// nothing. Returning false still lets the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ApplicationContext.setAttribute("currentNews", news);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), DetailNewsActivity.class);
			intent.putExtra("newsID", news.getNewsID());

			startActivity(intent);
			finish();

		}
		return false;
	}
}
