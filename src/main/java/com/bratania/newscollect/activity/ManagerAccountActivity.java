/*
 * Shows the account screen for the logged-in user. On creation it loads that user from
 * ApplicationContext, wires the buttons and the weibo checkbox, and fetches two audit counts from
 * the server in the background. The checkbox is kept in step with the SinaWeibo binding: onResume
 * sets it, and its listener binds or unbinds. One button confirms, then wipes local news, the
 * stored user and the weibo binding before going to LoginActivity; another posts a password change
 * and, on success, saves the new password locally. A connection failure on the count request shows
 * a box whose dismissal closes the activity.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.SinaWeibo;
import com.bratania.newscollect.model.User;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import weibo4andriod.WeiboException;

public class ManagerAccountActivity extends Activity {
	/**
	 * Set to this in findViews; inner listeners and tasks use it for toasts, dialogs and intents.
	 */
	private Context context;

	/**
	 * Used only after a successful password change, to persist the user with its new password.
	 */
	private UserManager manage;
	private Button btn_zhuxiao, btn_comite, btn_back;
	private TextView txt_tongguo, txt_shangchuan;
	private CheckBox chk_sina;

	/**
	 * Starts as an empty User and is replaced in initeData by the "currentUser" attribute; both
	 * background tasks read its server ID, username or ticket.
	 */
	private User currentUser = new User();

	private EditText edt_newPassWord, edt_surePassWord, edt_oldPassWord;

	// 销毁前将当前activity移出堆栈
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ScreenManager.getInstance().popActivity(this);
	}

	// 将新创建的activity压入栈中
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Pushed before anything else so ScreenManager tracks this activity until onDestroy pops
		// it.
		ScreenManager.getInstance().pushActivity(this);
		// A window feature must be requested before setContentView, so this precedes setting the
		// layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_manageraccount);
		// findViews must run first because initeData attaches listeners to the views it looks up.
		findViews();
		initeData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SinaWeibo sinaWeibo = new SinaWeibo(this);
		// Setting the box fires the listener set in initeData, harmlessly: checked only when
		// already bound makes bindSina do nothing, and unchecked only when unbound makes
		// unbindSina do nothing.
		chk_sina.setChecked(sinaWeibo.isBinded());
	}

	private void findViews() {

		this.context = this;
		this.manage = new UserManager(this.context);
		this.btn_zhuxiao = (Button) this.findViewById(R.id.btn_zhuxiao);
		this.btn_back = (Button) this.findViewById(R.id.btn_back);
		this.btn_comite = (Button) this.findViewById(R.id.btn_comite);
		this.txt_tongguo = (TextView) this.findViewById(R.id.txt_tongguo);
		this.txt_shangchuan = (TextView) this.findViewById(R.id.txt_shangchuan);

		this.chk_sina = (CheckBox) this.findViewById(R.id.chkSina);

		edt_oldPassWord = (EditText) this.findViewById(R.id.edt_oldPassWord);
		edt_newPassWord = (EditText) this.findViewById(R.id.edt_newPassWord);
		edt_surePassWord = (EditText) this.findViewById(R.id.edt_surePassWord);
	}

	private void initeData() {
		Intent intent = getIntent();
		if (intent != null) {
			// The user comes from the shared ApplicationContext, not from intent extras; the
			// intent check only gates the lookup.
			this.currentUser = (User) ApplicationContext
					.getAttribute("currentUser");
		}
		btn_zhuxiao.setOnClickListener(new ButtonOnClickListener());
		btn_back.setOnClickListener(new ButtonOnClickListener());
		btn_comite.setOnClickListener(new ButtonOnClickListener());
		chk_sina.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					bindSina();
				} else {
					unbindSina();
				}
			}
		});
		
		// Fetches waiting and passed audit counts; the "reValue" entry tells onPostExecute the
		// outcome: 1 with both counts, -1 for any other result code, -2 when the request or JSON
		// parsing throws.
		new AsyncTask<Integer, Integer, HashMap<String, String>>() {
			// Built in onPreExecute on the UI thread, so it is set before doInBackground reads it.
			String url;
			int reValue = 0;
			HashMap<String, String> map = new HashMap<String, String>();

			@Override
			protected HashMap<String, String> doInBackground(
					Integer... params) {
				try {
					HashMap<String, String> httpParams = new HashMap<String, String>();
					httpParams.put("action", "getAuditNoById");
					httpParams.put("userId",
							String.valueOf(currentUser.getServerID()));
					httpParams.put("ticket", currentUser.getTicket());

					String result = HttpClientUtil.getStringByGet(url,
							httpParams);

					JSONObject jSONObject = new JSONObject(result);
					result = jSONObject.getString("result");

					if ("200".equals(result)) {
						reValue = -200;
					}

					if (result != null && "100".equals(result)) {

						reValue = 1;
						map.put("reValue", String.valueOf(reValue));
						map.put("waitAuditNo",
								jSONObject.getString("waitAuditNo"));
						map.put("passAuditNo",
								jSONObject.getString("passAuditNo"));

					} else {
						reValue = -1;
						map.put("reValue", String.valueOf(reValue));
					}

				} catch (Exception e) {
					e.printStackTrace();
					reValue = -2;
					map.put("reValue", String.valueOf(reValue));
				}
				return map;
			}

			protected void onPreExecute() {
				super.onPreExecute();
				Toast.makeText(context, "统计数据正在获取中，请稍后......", Toast.LENGTH_LONG).show();

				url = getString(R.string.newsCollectUrl)
						+ getString(R.string.newsAction);
			}

			protected void onPostExecute(HashMap<String, String> result) {
				
				super.onPostExecute(result);
				if (result == null || result.get("reValue") == null)
					return;
				if ("1".equals(result.get("reValue").toString())) {

					// Counts are read from the field map, which is the same object doInBackground
					// returned as result.
					txt_shangchuan.setText(map.get("waitAuditNo").toString());
					txt_tongguo.setText(map.get("passAuditNo").toString());

				} else if ("-1".equals(result.get("reValue").toString())) {
					// A non-"100" result leaves the count views unchanged and shows no message.
					return;

				} else if ("-2".equals(result.get("reValue").toString())) {

					// DialogClick finishes the activity when this box is dismissed, so a failed
					// connection closes the screen.
					MessageBox.show(context,
							"服务器连接异常！",
							new DialogClick());

				}
			}
		}.execute(0);
	}
	
	/**
	 * A token is requested only when not yet bound; on WeiboException the box is unchecked again,
	 * which calls unbindSina, a no-op since nothing is bound.
	 */
	private void bindSina() {
		SinaWeibo sinaWeibo = new SinaWeibo(this);
		if (! sinaWeibo.isBinded()) {
			try {
				sinaWeibo.requestToken();
			} catch (WeiboException e) {
				LogUtil.error("Error in bind sina weibo", e);
				chk_sina.setChecked(false);
				MessageBox.show(this, "绑定失败，请稍后重试", null);
			}
		}
	}
	
	private void unbindSina() {
		final SinaWeibo sinaWeibo = new SinaWeibo(this);
		if (sinaWeibo.isBinded()) {
			// Confirming unbinds through a fresh SinaWeibo; declining rechecks the box, which
			// calls bindSina, a no-op because the binding still exists.
			MessageBox.show(this, "确定取消绑定吗？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SinaWeibo sinaWeibo = new SinaWeibo(ManagerAccountActivity.this);
							sinaWeibo.unBind();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							chk_sina.setChecked(true);
						}
					});
		}
	}

	/**
	 * Dialog built from the dialog_weibo layout with two buttons; the cancel button dismisses it.
	 */
	class WeiboDialog extends Dialog implements View.OnClickListener {

		private Button btn_cancell, btn_comiteWeiBo;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_weibo);

			btn_comiteWeiBo = (Button) this.findViewById(R.id.btn_comiteWeiBo);
			btn_cancell = (Button) this.findViewById(R.id.btn_cancell);

			btn_cancell.setOnClickListener(this);
			btn_comiteWeiBo.setOnClickListener(this);
		}

		public WeiboDialog(Context context) {
			super(context);
		}

		public void onClick(View v) {

			int id = v.getId();

			if (R.id.btn_cancell == id) {
				dismiss();

			} else if (R.id.btn_comiteWeiBo == id) {

			}
		}

	}

	/**
	 * Each button gets its own instance; the click is dispatched on the view's id.
	 */
	class ButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (R.id.btn_zhuxiao == v.getId()) {
				AlertDialog.Builder blg = new AlertDialog.Builder(context);
				blg.setTitle("提示");
				blg.setMessage("注销后将删除您在手机上的所有新闻内容，是否注销？");
				// The positive button only dismisses; the destructive path is attached to the
				// negative button below.
				blg.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				blg.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Re-read from ApplicationContext rather than the field; its
								// server ID selects which news rows are deleted one by one.
								User currentUser = (User) ApplicationContext
										.getAttribute("currentUser");
								NewsManager newsManager = new NewsManager(
										getApplicationContext());
								List<News> newses = newsManager
										.getAllNewsByID(currentUser.getServerID());
								for (News news : newses) {
									newsManager.deleteNews(news.getNewsID());
								}
								UserManager userManager = new UserManager(
										getApplicationContext());
								// News is deleted first, then the stored user and the shared
								// attribute are cleared, and the weibo binding is dropped before
								// LoginActivity starts and this screen finishes.
								userManager.deleteUser();
								ApplicationContext.setAttribute("currentUser",
										null);
								SinaWeibo sinaWeibo = new SinaWeibo(ManagerAccountActivity.this);
								sinaWeibo.unBind();
								Intent intent = new Intent();
								intent.setClass(context, LoginActivity.class);
								startActivity(intent);
								finish();
							}
						});
				blg.show();
			} else if (R.id.btn_back == v.getId()) {
				finish();

			} else if (R.id.btn_comite == v.getId()) {

				// Checks run in order: old password present, new and confirm present, new equal to
				// confirm; each failure shows its own message without contacting the server.
				if (!"".equals(edt_oldPassWord.getText().toString())) {

					if (!"".equals(edt_newPassWord.getText().toString())
							&& !"".equals(edt_surePassWord.getText()
									.toString())) {

						// Compared before trimming, while onPreExecute trims before sending; for
						// example "abc " in both fields passes here and "abc" is sent.
						if (edt_newPassWord.getText().toString()
								.equals(edt_surePassWord.getText().toString())) {

							new AsyncTask<Integer, Integer, Integer>() {
								ProgressDialog blg;
								private String oldPassWord, newPassWord;

								@Override
								protected Integer doInBackground(
										Integer... params) {
									// Stays 0 when the request throws or resultCode is not 100,
									// 200 or 300, which sends onPostExecute to the default
									// connection-error message.
									int resultInt = 0;
									String url = getString(R.string.newLoginOrEnroll);
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("method", "modifyPass");
									map.put("phoneNumber",
											currentUser.getUsername());
									map.put("oldPassword", oldPassWord);
									map.put("password", newPassWord);
									map.put("ticket", currentUser.getTicket());
									try {
										String result = HttpClientUtil
												.getStringByPost(url, map);

										JSONObject json = new JSONObject(result);
										result = json.getString("resultCode");
										if ("100".equals(result)) {
											resultInt = 100;
										} else if ("200".equals(result)) {
											resultInt = 200;
										} else if ("300".equals(result)) {
											resultInt = 300;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									return resultInt;
								}

								@Override
								protected void onPostExecute(Integer result) {
									super.onPostExecute(result);
									switch (result) {
									case 100:
										// The trimmed new password is stored locally only after
										// the server accepts it, and the fields are cleared only
										// if updateUser reports more than zero rows.
										currentUser
												.setPassword(edt_newPassWord
														.getText().toString()
														.trim());
										if (manage.updateUser(currentUser) > 0) {
											edt_newPassWord.setText("");
											edt_oldPassWord.setText("");
											edt_surePassWord.setText("");
											MessageBox.show(context,
													"密码修改成功!", null);
										} else {
											Toast.makeText(context, "数据库操作失败！",
													Toast.LENGTH_SHORT).show();
										}
										break;

									case 200:
										MessageBox.show(context, "用户不存在!",
												null);
										break;

									// Only the old password field is cleared and focused, so the
									// new password entries stay.
									case 300:
										MessageBox.show(context, "旧密码输入错误!",
												null);
										edt_oldPassWord.setText("");
										edt_oldPassWord.requestFocus();
										break;

									default:
										MessageBox.show(context, "服务器连接异常！",
												null);
									}
									// Dismissed after every case, since onPreExecute always shows
									// it.
									blg.dismiss();
								}

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									// Field values are captured here on the UI thread so
									// doInBackground works from plain strings instead of views.
									oldPassWord = edt_oldPassWord.getText()
											.toString().trim();
									newPassWord = edt_newPassWord.getText()
											.toString().trim();
									blg = new ProgressDialog(context);
									blg.setTitle("提示");
									blg.setMessage("正在修改服务端数据,请稍后......");
									blg.show();
								}

							}.execute(0);

						} else {

							MessageBox.show(context, "新密码输入不一致！", null);
						}
					} else {

						MessageBox.show(context, "请输入新密码！", null);
					}

				} else {

					MessageBox.show(context, "请输入旧密码！", null);
				}

			}
		}
	}

	/**
	 * Used for the connection-error box after the count request; dismissing it also finishes the
	 * activity.
	 */
	class DialogClick implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();
			finish();
		}
	}
}
