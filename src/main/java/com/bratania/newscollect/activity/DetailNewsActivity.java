/*
 * Shows one news item (title, content, time, address, and the counts, sizes and durations of its
 * photos, audio and video) and lets the user open editors for each part or publish the item to a
 * server. onCreate takes the news from the local database when the intent carries a nonzero
 * newsID, and otherwise from the shared ApplicationContext attribute. It then fills the views and
 * wires the click, long-click and focus listeners. Most navigation starts another activity and
 * finishes this one, passing the news as an intent extra or an ApplicationContext attribute.
 * Server work goes through HttpClientUtil with JSON replies: deleteServerNews and createServer run
 * in AsyncTasks that finish the screen or report an error on the UI thread, while uploadServerNews
 * picks create or update from the news's server ID.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.mapapi.GeoPoint;
import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.HttpClientUtil.FormFile;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.model.Video;
import com.bratania.newscollect.util.FileUtil;
import com.bratania.newscollect.util.LocationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DetailNewsActivity extends Activity {

	private Button btn_back;// 绑定标题为返回的button
	private Button btn_myAccount;// 绑定标题为“我的账户”的button
	private Button btn_broad;// 绑定标题为“广播”的button
	private TextView txtTitle;// 新闻的标题
	private TextView txtContent;// 新闻的内容
	private TextView txtAddress;// 新闻拍摄的位置
	private TextView txtTime;// 新闻拍摄的时间
	private TextView txtPhoto;// 图片标题
	private TextView txtPhotoNumber;// 图片的数量
	/**
	 * The txtAudio* views show video totals and the txtVoice* views show audio totals, because
	 * onCreate fills them from getVideoLst and getAudioLst respectively.
	 */
	private TextView txtAudioTime;// 视频的持续时间
	private TextView txtAudio;// 视频标题
	private TextView txtAudioNumber;// 视频的文件大小
	private TextView txtVoiceNumber;// 音频的文件大小
	private TextView txtVoiceTime;// 音频的持续时间
	private TextView txtVoice;// 音频标题
	/**
	 * TextViewOnClick stores these values in the news with setUpdateSign before handing it to
	 * EditNewsActivity, marking which field the passed text came from.
	 */
	private final String UPDATE_TITLE = "title";
	private final String UPDATE_COMMENT = "comment";
	private boolean juge = false;
	/**
	 * onCreate replaces these lists with the ones the loaded news returns, so the counts in the
	 * section labels come from the news.
	 */
	private ArrayList<Photo> photoLst = new ArrayList<Photo>();// 图片
	private ArrayList<Audio> audioLst = new ArrayList<Audio>();// 音频

	private ArrayList<Video> videoLst = new ArrayList<Video>();// 视频

	/**
	 * onCreate overwrites this empty News, and the result may be null when neither the database
	 * nor ApplicationContext supplies one; onCreate and onKeyDown both check for that.
	 */
	private News currentNews = new News();// 新闻

	private LinearLayout layTime;// 时间的Layout
	private LinearLayout layAddress;// 位置的Layout
	private LinearLayout layPhotoNumber;// 图片的Layout
	private LinearLayout layAudioNumber;// 视频的Layout
	private LinearLayout layVoiceNumber;// 音频的Layout
	private NewsManager newsManager;// DB中新闻的管理器
	/**
	 * Holds the view last highlighted by a long click, so the next long click can restore that
	 * view's plain background; only one view stays highlighted at a time.
	 */
	private View selectView;// 当鼠标长按控件时选中的控件
	private Context context;
	private User currentUser = new User();
	/**
	 * The delete task writes this flag in doInBackground and again in onPostExecute with the same
	 * result.
	 */
	private boolean deleteFlag = false;
	/**
	 * isUploaded, isCreate and updateFlag hold the latest results of uploadServerNews, the create
	 * task and a confirmed update.
	 */
	boolean isUploaded = false;
	boolean isCreate = false;
	private boolean updateFlag = false;

	/**
	 * 构造方法
	 */
	public DetailNewsActivity() {
		// This manager is built in the constructor, before onCreate, and is used for deletes,
		// address updates and saving the server ID; onCreate makes a separate manager for the
		// initial lookup.
		newsManager = new NewsManager(DetailNewsActivity.this);

	}

	/**
	 * 删除新闻
	 */
	public void deleteNews() {
		// A news with a server ID is deleted through the server request, which finishes the
		// activity or shows the error once the server has answered. A purely local news (server
		// ID 0) has its row removed from the local database, and the activity finishes.
		if (currentNews.getServerID() != 0) {
			deleteServerNews(currentNews.getServerID(),
					currentUser.getServerID());
		} else {
			newsManager.deleteNews(currentNews.getNewsID());
			finish();
		}
	}

	public boolean deleteServerNews(final int newsid, final int userid) {
		// Sends the delete as a GET carrying userid and newsId and reads the boolean flag from the
		// JSON reply; the request runs in the background and onPostExecute handles the outcome.
		new AsyncTask<Integer, Integer, Boolean>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				// 更新服务器端信息
				boolean isDelete = false;
				ApplicationContext context = ApplicationContext.getInstance();
				String url = context.getDeleNewsUrl(DetailNewsActivity.this);
				Map<String, String> paramsMap = new HashMap<String, String>();

				paramsMap.put("userid", String.valueOf(userid));
				paramsMap.put("newsId", String.valueOf(newsid));

				// A missing flag, an unparsable reply and a network error all count as a failed
				// delete.
				try {
					String resultString = HttpClientUtil.getStringByGet(url,
							paramsMap);
					isDelete = new JSONObject(resultString).getBoolean("flag");
					LogUtil.debug(" Delete Server News result :" + isDelete);
				} catch (Exception e) {
					isDelete = false;
				}
				deleteFlag = isDelete;
				return isDelete;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// This runs on the UI thread, so finish() here is allowed. The activity closes
				// only when the server confirmed the delete; otherwise the error is shown.
				deleteFlag = result;
				if (deleteFlag) {
					finish();
				} else {
					MessageBox.show(DetailNewsActivity.this, getResources()
							.getString(R.string.deleteError), null);
				}
				super.onPostExecute(result);
			}
		}.execute(0);
		return deleteFlag;
	}

	/**
	 * 当前页面销毁时
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with pushActivity at the start of onCreate, so ScreenManager stops tracking this
		// screen once it is destroyed.
		ScreenManager.getInstance().popActivity(this);
	}

	/**
	 * 第一次创建页面
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ScreenManager.getInstance().pushActivity(this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, because the framework rejects it
		// once content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
		this.setContentView(R.layout.main_detail_news);// 设置Layout
		// This field keeps the activity as the context. The local variable named context declared
		// just below shadows it inside onCreate, which is why the listeners use
		// DetailNewsActivity.this.context.
		context = this;
		NewsManager newsMg = new NewsManager(this);// 新闻管理器
		UserManager userMg = new UserManager(this);// 用户管理器
		ApplicationContext context = ApplicationContext.getInstance();
		currentUser = (User) context.getAttribute("currentUser");
		// The user stored in ApplicationContext is used unless it is missing or has no server ID;
		// in those cases UserManager's current user is loaded instead.
		if (null == currentUser || currentUser.getServerID() == 0) {
			currentUser = userMg.getCurrentUser();// 获取当前用户
		}

		Intent i = this.getIntent();// 获取Intent
		// 0 is the default when the extra is absent, and it means the news is not looked up in the
		// database.
		int newsID = i.getIntExtra("newsID", 0);// 获取Intent中ID
		if (newsID != 0) {
			currentNews = newsMg.getNewsByID(newsID);
		}

		if (newsID == 0) {
			// Reassigns the local ApplicationContext variable, not the activity field; the news
			// then comes from the shared currentNews attribute, which may be null.
			context = ApplicationContext.getInstance();
			currentNews = (News) context.getAttribute("currentNews");// 新闻
		}

		if (currentNews != null) {

			photoLst = currentNews.getPhotoLst();// 图片
			audioLst = currentNews.getAudioLst();// 音频
			videoLst = currentNews.getVideoLst();// 视频

			layTime = (LinearLayout) this.findViewById(R.id.layTime);// 时间的Layout
			layAddress = (LinearLayout) this.findViewById(R.id.layAddress);// 位置的Layout
			layPhotoNumber = (LinearLayout) this
					.findViewById(R.id.layPhotoNumber);// 图片的Layout
			// Tapping the photo row opens ChooseResourcesActivity for photos. The media type is
			// set as a shared ApplicationContext attribute before the start, while doFlag,
			// checkBoxFlag and the news travel as extras. This screen finishes, so coming back
			// needs a new start of this activity.
			layPhotoNumber.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(DetailNewsActivity.this,
							ChooseResourcesActivity.class);
					ApplicationContext.setAttribute("type", ApplicationContext.PHOTO_TYPE);
					intent.putExtra("doFlag", "1");
					intent.putExtra("checkBoxFlag", false);
					intent.putExtra("news", currentNews);
					startActivity(intent);
					finish();
				}
			});
			layAudioNumber = (LinearLayout) this
					.findViewById(R.id.layAudioNumber);// 视频的Layout
			// Works the same as the photo row but with VIDEO_TYPE, since this layout holds the
			// video summary.
			layAudioNumber.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(DetailNewsActivity.this,
							ChooseResourcesActivity.class);
					ApplicationContext.setAttribute("type", ApplicationContext.VIDEO_TYPE);
					intent.putExtra("doFlag", "1");
					intent.putExtra("checkBoxFlag", false);
					intent.putExtra("news", currentNews);
					startActivity(intent);
					finish();
				}
			});
			layVoiceNumber = (LinearLayout) this
					.findViewById(R.id.layVoiceNumber);// 音频的Layout
			// Works the same again with AUDIO_TYPE, for the audio summary.
			layVoiceNumber.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(DetailNewsActivity.this,
							ChooseResourcesActivity.class);
					ApplicationContext.setAttribute("type", ApplicationContext.AUDIO_TYPE);
					intent.putExtra("doFlag", "1");
					intent.putExtra("checkBoxFlag", false);
					intent.putExtra("news", currentNews);
					startActivity(intent);
					finish();
				}
			});

			btn_broad = (Button) findViewById(R.id.btn_broad);
			btn_back = (Button) findViewById(R.id.btn_back);// 返回的按钮
			// The attachment checks below call size() on each list, so they expect the news to
			// return non-null lists.
			btn_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 新闻仍是初始状态（无标题、内容和附件）时删除
					if (getString(R.string.defaultTitle).equals(
							currentNews.getTitle())
							&& getResources().getString(R.string.defaultContent)
									.equals(currentNews.getComment())
							&& -1 == currentNews.getState()
							&& currentNews.getAudioLst().size() == 0
							&& currentNews.getVideoLst().size() == 0
							&& currentNews.getPhotoLst().size() == 0){
							deleteNews();
					} else {
						finish();
					}
				}

			});
			btn_broad.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the activity field, not the ApplicationContext local of onCreate, as
					// the dialog's context.
					showDialog(DetailNewsActivity.this.context);
				}
			});
			btn_myAccount = (Button) findViewById(R.id.btn_myAccount);// 我的账户的按钮
			btn_myAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The news itself travels to ManagerAccountActivity under the user extra key.
					intent.putExtra("user", currentNews);
					intent.setClass(DetailNewsActivity.this.context, ManagerAccountActivity.class);
					startActivity(intent);
					finish();
				}

			});

			// 初始化各控件
			txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtAddress = (TextView) findViewById(R.id.txtAddress);
			txtTime = (TextView) findViewById(R.id.txtTime);
			txtPhoto = (TextView) findViewById(R.id.txtPhoto);
			txtPhotoNumber = (TextView) findViewById(R.id.txtPhotoNumber);
			txtAudio = (TextView) findViewById(R.id.txtAudio);
			txtAudioNumber = (TextView) findViewById(R.id.txtAudioNumber);
			txtAudioTime = (TextView) findViewById(R.id.txtAudioTime);
			txtVoice = (TextView) findViewById(R.id.txtVoice);
			txtVoiceNumber = (TextView) findViewById(R.id.txtVoiceNumber);
			txtVoiceTime = (TextView) findViewById(R.id.txtVoiceTime);
			// The title is held to one black line of 14sp text; a long title is cut by the
			// TextView, not by code.
			txtTitle.setTextColor(Color.BLACK);
			txtTitle.setTextSize(14);
			txtTitle.setLines(1);
			txtContent = (TextView) findViewById(R.id.txtContent);
			txtContent.setTextColor(Color.BLACK);
			// Only a news loaded by ID tries the device location; a news taken from
			// ApplicationContext keeps whatever address it carries.
			if (newsID != 0) {
				GeoPoint geo = null;
				try {
					// Any failure of the location lookup is logged and then handled the same as
					// having no fix.
					geo = LocationUtil.getLocationInfo(this);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.debug("Can't get the location");
				}

				if (geo != null) {
					double lat = geo.getLatitudeE6(), lon = geo
							.getLongitudeE6();
					// LatitudeE6 and LongitudeE6 are in millionths of a degree, so the point is
					// scaled down to degrees. For example, 39,900,000 becomes 39.9 and 116,400,000
					// becomes 116.4.
					lat = lat / 1e6;
					lon = lon / 1e6;
					String address = currentNews.getAddress().getAddress();
					// Reverse geocoding runs only when the stored address is the 暂无地点 marker or
					// empty. The resolved text and the coordinates are then written into the
					// news's Address, while a real stored address is kept.
					if ("暂无地点".equals(address) || "".equals(address)) {
						address = LocationUtil.geocodeAddr(lat + "", lon + "",
								this);
						currentNews.getAddress().setAddress(address);
						currentNews.getAddress().setLat(lat);
						currentNews.getAddress().setLon(lon);
					}
					// A geocoder result of null or empty falls back to the 暂无地点 marker for display
					// only; the news keeps whatever was written into it.
					if ("".equals(address) || null == address) {
						address = "暂无地点";
					}
					// An address longer than 16 characters is cut to its first 15 plus six dots,
					// so a 20-character address is shown as 21 characters.
					if (address.length() > 16) {
						address = address.substring(0, 15) + "......";
					}
					// Only the text after the first 省 is shown. With no 省, indexOf gives -1 and
					// substring(0) keeps the whole string. A 省 removed by the cut above is not
					// found.
					txtAddress.setText(address.substring(address.indexOf("省")+1));
				} else {
					// With no location fix, both the address row and a long toast report it, and
					// the news's address is left unchanged.
					txtAddress.setText("暂时无法获得当前位置");
					mMakeTextToast("暂时无法获得当前位置", true);
				}

			} else {

				// A news without an address has no coordinates to look up: it gets one at (0, 0)
				// with the "暂无地点" text, as the map screen gives a point that was not chosen.
				if (currentNews.getAddress() == null) {
					Address address = new Address();
					address.setNewsID(currentNews.getNewsID());
					address.setAddress("暂无地点");
					currentNews.setAddress(address);
				}
				// Passes the address's latitude and longitude, as strings, to updateTbl_address
				// for this news, including an Address created just above.
				newsManager.updateTbl_address(currentNews, currentNews
						.getAddress().getLat()
						+ "", currentNews.getAddress().getLon() + "");
				String address = currentNews.getAddress().getAddress();
				// Applies the same 16-character cut as the located branch, but with five dots, so
				// a 20-character address is shown as 20 characters.
				if (address.length() > 16) {
					address = address.substring(0, 15) + ".....";
				}
				txtAddress.setText(address.substring(address.indexOf("省")+1));
			}
			// 设置Text的颜色
			txtAddress.setTextColor(Color.BLACK);
			txtTime.setTextColor(Color.BLUE);
			txtPhoto.setTextColor(Color.BLUE);
			// 设置图片的Text
			txtPhotoNumber.setTextColor(Color.BLACK);
			// Each size text appends a space, the total from FileUtil.getFileSize and M to the
			// label already in the layout. getFileSize takes the photo, audio and video lists in
			// that order; each call passes one list and null for the others.
			txtPhotoNumber.setText(txtPhotoNumber.getText()
					+ " "
					+ FileUtil.getFileSize(currentNews.getPhotoLst(), null,
							null) + "M");
			txtAudio.setTextColor(Color.BLUE);

			// 设置视频的Text
			txtAudioNumber.setTextColor(Color.BLACK);
			txtAudioTime.setTextColor(Color.BLACK);
			// getTimeByFile takes the audio list first and the video list second. Here only the
			// video list is given, and formatVideoTimeLength formats the total.
			txtAudioTime.setText(FileUtil.formatVideoTimeLength(FileUtil
					.getTimeByFile(null, currentNews.getVideoLst())));
			txtAudioNumber.setText(txtAudioNumber.getText()
					+ " "
					+ FileUtil.getFileSize(null, null, currentNews.getVideoLst())
					+ "M");
			txtVoice.setTextColor(Color.BLUE);

			// 设置音频的Text
			txtVoiceNumber.setTextColor(Color.BLACK);
			txtVoiceNumber.setText(txtVoiceNumber.getText()
					+ " "
					+ FileUtil.getFileSize(null, currentNews.getAudioLst(), null)
					+ "M");
			txtVoiceTime.setTextColor(Color.BLACK);
			txtVoiceTime.setText(FileUtil.formatVideoTimeLength(FileUtil
					.getTimeByFile(currentNews.getAudioLst(), null)));

			// 设置新闻的项目名称和个数
			txtPhoto.setText(
					"图片(" + photoLst.size() + ")");
			txtVoice.setText(
					"音频(" + audioLst.size() + ")");
			txtAudio.setText(
					"视频(" + videoLst.size() + ")");

			txtTitle.setText(currentNews.getTitle());
			txtContent.setText(currentNews.getComment());
			String createTime = currentNews.getCreateTime();

			// The 上午 and 下午 markers are removed from the stored time before display, and the
			// upload methods strip them the same way. A null time is passed to setText unchanged.
			if (createTime != null) {
				createTime = createTime.replace("上午", "");
				createTime = createTime.replace("下午", "");
			}

			LogUtil.debug("CurrentNews CreateTime is:" + createTime);
			txtTime.setText(createTime);

			// Tapping the address stores the news in ApplicationContext, since no extra carries
			// it, and opens DetailNewsPostion; this screen then finishes.
			txtAddress.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ApplicationContext.setAttribute("currentNews", currentNews);
					Intent intent = new Intent();
					intent.setClass(DetailNewsActivity.this,
							DetailNewsPostion.class);
					startActivity(intent);
					finish();
				}

			});

			// Content longer than 53 characters is cut to 53 plus seven dots. The full comment
			// stays in the news, and that full text is what TextViewOnClick passes on.
			if (txtContent.getText().toString().length() > 53) {
				txtContent.setText(txtContent.getText().toString()
						.subSequence(0, 53)
						+ ".......");
			}

			// The listeners reference the layouts and text views found above, so this call must
			// come after they are looked up.
			focusInite();
		} else {
			// Reached when neither the intent ID nor ApplicationContext supplied a news; in that
			// case no views are wired.
			mMakeTextToast("数据传输错误！", true);
		}

	}

	/**
	 * 发布报料
	 * 
	 * @param currentNews
	 */
	public void uploadServerNews(News currentNews) {
		// The server ID picks the path. 0 means the news was never uploaded, so the create task
		// starts. A positive ID updates the existing item and, on success, opens MainActivity with
		// juge set to true. A negative ID does nothing.
		if (currentNews != null) {
			int serverid = currentNews.getServerID();// 获取当前新闻的serverID
			if (serverid == 0) {
				// createServer handles its own navigation and error message once its task ends.
				isUploaded = createServer(currentNews);
			}
			if (serverid > 0) {
				isUploaded = updateServerNews(currentNews);
				if (isUploaded) {
					Intent intent = new Intent();
					intent.putExtra("juge", true);
					intent.setClass(DetailNewsActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					MessageBox.show(DetailNewsActivity.this, getResources()
							.getString(R.string.serverError), null);
				}
			}
		}
	}
	
	/**
	 * 检查新闻状态
	 */
	public int checkNewsState(final int newsid){
		// Performs a blocking GET with newsId on the calling thread and returns audit_status from
		// the JSON reply. Any failure is logged and yields 0, for which updateServerNews shows no
		// dialog.
		int checkFlag=0;
		String url=ApplicationContext.getNewsStateUrl(DetailNewsActivity.this);
		Map<String,String>httpParams=new HashMap<String,String>();
		httpParams.put("newsId", String.valueOf(newsid));
		try {
			String resultString=HttpClientUtil.getStringByGet(url, httpParams);
			checkFlag=new JSONObject(resultString).getInt("audit_status");
		} catch (Exception e) {
			LogUtil.error("Check News State", e.fillInStackTrace());
		}
		return checkFlag;
	}

	/**
	 * 更新服务器端新闻
	 * 
	 * @param currentNews
	 * @return
	 */
	public boolean updateServerNews(final News currentNews) {
		// 查询新闻的审核状态
		int newsState=checkNewsState(currentNews.getServerID());
		String stateString = News.getNewsState(DetailNewsActivity.this, newsState);
		// Only states 3 and 2 open a confirmation, and state 3 also appends the publishTitle
		// string to the message. Any other state shows nothing.
		if (newsState == 3) {
			MessageBox.show(
					DetailNewsActivity.this,
					getResources().getString(R.string.yourState)
							+ stateString
							+ " " + getResources().getString(R.string.isPublish)
							+ getResources().getString(R.string.publishTitle),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs on the UI thread when the dialog button is pressed; the result
							// is kept in updateFlag and reported with the success or error
							// message.
							updateFlag = updateNews(currentNews);
							if (updateFlag) {
								MessageBox.show(DetailNewsActivity.this,
										getResources().getString(R.string.updateSuc), null);
							} else {
								MessageBox.show(DetailNewsActivity.this, getResources()
										.getString(R.string.updateErrorNet), null);
							}
						}
					}, null);
		}
		if (newsState == 2) {
			MessageBox.show(DetailNewsActivity.this,
					getResources().getString(R.string.yourState) + stateString
					+ " "+
 getResources().getString(R.string.isPublish),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateFlag = updateNews(currentNews);
							if (updateFlag) {
								MessageBox.show(DetailNewsActivity.this,
										getResources().getString(R.string.updateSuc), null);
							} else {
								MessageBox.show(DetailNewsActivity.this, getResources()
										.getString(R.string.updateErrorNet), null);
							}
						}
					}, null);
		}
		return updateFlag;
	}

	/**
	 * 本地上传当前新闻到服务器
	 * 
	 * @param currentNews
	 */
	public boolean updateNews(final News currentNews) {
		// Builds the same kind of form as createServerNews but keyed for an update: newsId carries
		// the server ID, the text goes under contents, and no ticket is sent. sysTag is 2 in both
		// methods.
		boolean createFlag = false;
		String resultString = "";
		Map<String, String> parmeMap = new HashMap<String, String>();
		parmeMap.put("title", currentNews.getTitle());
		parmeMap.put("newsId", String.valueOf(currentNews.getServerID()));
		parmeMap.put("contents", currentNews.getComment());
		// The create time must be non-null here; unlike onCreate, this method has no null check
		// before replace.
		String createTime = currentNews.getCreateTime();
		createTime = createTime.replace("上午", "");
		createTime = createTime.replace("下午", "");
		// The stripped time is also stored in the shared ApplicationContext.createNewsTime field.
		ApplicationContext.createNewsTime = createTime;
		parmeMap.put("createtime", createTime);
		parmeMap.put("location", currentNews.getAddress().getAddress());
		parmeMap.put("lat", String.valueOf(currentNews.getAddress().getLat()));
		parmeMap.put("lon", String.valueOf(currentNews.getAddress().getLon()));
		parmeMap.put("userId", String.valueOf(currentUser.getServerID()));
		parmeMap.put("sysTag", String.valueOf(2));
		LogUtil.debug("Current User ID: ---" + currentUser.getServerID());
		ArrayList<Photo> mphotoLst = currentNews.getPhotoLst();
		ArrayList<Audio> maudioLst = currentNews.getAudioLst();
		ArrayList<Video> mvideoLst = currentNews.getVideoLst();
		List<FormFile> fileList = new ArrayList<FormFile>();

		// Attachments become FormFile entries in the order photos, audio, video, each named by its
		// media name and pointing at its path; a null or empty list adds nothing.
		int i = 0;
		if (mphotoLst != null && mphotoLst.size() > 0) {
			for (i = 0; i < mphotoLst.size(); i++) {
				Photo photoTemp = mphotoLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(photoTemp.getPhotoName());
				formFile.setFile(new File(photoTemp.getPath()));
				fileList.add(formFile);
			}
		}

		if (maudioLst != null && maudioLst.size() > 0) {
			for (i = 0; i < maudioLst.size(); i++) {
				Audio audioTemp = maudioLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(audioTemp.getAudioName());
				formFile.setFile(new File(audioTemp.getPath()));
				fileList.add(formFile);
			}
		}

		if (mvideoLst != null && mvideoLst.size() > 0) {
			for (i = 0; i < mvideoLst.size(); i++) {
				Video videoTemp = mvideoLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(videoTemp.getVideoName());
				formFile.setFile(new File(videoTemp.getPath()));
				fileList.add(formFile);
			}
		}

		// Any failure to read the reply is logged, shown as the server error, and returns false.
		try {
			JSONObject jsonObj = new JSONObject(resultString);
			createFlag = jsonObj.getBoolean("flag");
		} catch (Exception e) {
			LogUtil.error("Update News Server :", e.fillInStackTrace());
			MessageBox.show(DetailNewsActivity.this, getResources()
					.getString(R.string.serverError), null);
			createFlag = false;
		}
		return createFlag;
	}

	/**
	 * Shows a progress dialog and runs createServerNews off the UI thread. Afterwards it dismisses
	 * the dialog and either opens MainActivity with juge true and finishes, or shows the server
	 * error.
	 */
	public boolean createServer(final News news) {
		new AsyncTask<Integer, Integer, Boolean>() {
			ProgressDialog proDialog;

			@Override
			protected void onPreExecute() {
				proDialog = ProgressDialog.show(DetailNewsActivity.this, "",
						getResources().getString(R.string.uploadNews));
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				isCreate = createServerNews(news);
				return isCreate;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				proDialog.dismiss();
				if (result) {
					Intent intent = new Intent();
					intent.putExtra("juge", true);
					intent.setClass(DetailNewsActivity.this, MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					MessageBox.show(DetailNewsActivity.this, getResources()
							.getString(R.string.serverError), null);
				}
				super.onPostExecute(result);
			}

		}.execute(0);
		return isCreate;
	}

	/**
	 * 本地上传当前新闻到服务器
	 * 
	 * @param currentNews
	 */
	public boolean createServerNews(final News currentNews) {
		// Runs on the AsyncTask worker thread started by createServer. Sends the title, content,
		// stripped time, user's ticket, address text and coordinates, userId and sysTag 2, plus
		// one FormFile per attachment.
		boolean createFlag = false;
		String resultString = "";
		Map<String, String> parmeMap = new HashMap<String, String>();
		parmeMap.put("title", currentNews.getTitle());
		parmeMap.put("content", currentNews.getComment());
		String createTime = currentNews.getCreateTime();
		createTime = createTime.replace("上午", "");
		createTime = createTime.replace("下午", "");
		ApplicationContext.createNewsTime = createTime;
		parmeMap.put("createtime", createTime);
		parmeMap.put("ticket", currentUser.getTicket());
		parmeMap.put("location", currentNews.getAddress().getAddress());
		parmeMap.put("lat", String.valueOf(currentNews.getAddress().getLat()));
		parmeMap.put("lon", String.valueOf(currentNews.getAddress().getLon()));
		LogUtil.debug("Current User ID: ---" + currentUser.getServerID());
		parmeMap.put("userId", String.valueOf(currentUser.getServerID()));
		parmeMap.put("sysTag", "2");
		ArrayList<Photo> mphotoLst = currentNews.getPhotoLst();
		ArrayList<Audio> maudioLst = currentNews.getAudioLst();
		ArrayList<Video> mvideoLst = currentNews.getVideoLst();
		List<FormFile> fileList = new ArrayList<FormFile>();

		int i = 0;
		if (mphotoLst != null && mphotoLst.size() > 0) {
			for (i = 0; i < mphotoLst.size(); i++) {
				Photo photoTemp = mphotoLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(photoTemp.getPhotoName());
				formFile.setFile(new File(photoTemp.getPath()));
				fileList.add(formFile);
			}
		}

		if (maudioLst != null && maudioLst.size() > 0) {
			for (i = 0; i < maudioLst.size(); i++) {
				Audio audioTemp = maudioLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(audioTemp.getAudioName());
				formFile.setFile(new File(audioTemp.getPath()));
				fileList.add(formFile);
			}
		}

		if (mvideoLst != null && mvideoLst.size() > 0) {
			for (i = 0; i < mvideoLst.size(); i++) {
				Video videoTemp = mvideoLst.get(i);
				FormFile formFile = new FormFile();
				formFile.setName(videoTemp.getVideoName());
				formFile.setFile(new File(videoTemp.getPath()));
				fileList.add(formFile);
			}
		}

		try {
			JSONObject jsonObj = new JSONObject(resultString);
			// A positive newsId marks success: the news gets that server ID and state 2 and is
			// saved through the local manager, so a later uploadServerNews takes the update path.
			// 0 and -1 fail explicitly, and any other negative value also leaves createFlag false.
			int serverid = jsonObj.getInt("newsId");
			if (serverid == 0 || -1 == serverid) {
				createFlag = false;
			}

			if (serverid > 0) {
				createFlag = true;
				currentNews.setServerID(serverid);
				currentNews.setState(2);
				newsManager.updateNews(currentNews);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("Create News Server :", e.fillInStackTrace());
			createFlag = false;
		}
		return createFlag;
	}

	/**
	 * 点击Layout编辑相应的内容
	 */
	private void focusInite() {

		// Each row swaps to detail_thin2 when focused and back to detail_thin1 otherwise. Every
		// view gets its own listener instance, but these listeners keep no state.
		layTime.setOnFocusChangeListener(new FocusChangeListener());
		layAddress.setOnFocusChangeListener(new FocusChangeListener());
		layPhotoNumber.setOnFocusChangeListener(new FocusChangeListener());
		layAudioNumber.setOnFocusChangeListener(new FocusChangeListener());
		layVoiceNumber.setOnFocusChangeListener(new FocusChangeListener());

		// Long clicks share the single selectView highlight across the five rows, the title and
		// the content.
		layTime.setOnLongClickListener(new LongClickListener());
		layAddress.setOnLongClickListener(new LongClickListener());
		layPhotoNumber.setOnLongClickListener(new LongClickListener());
		layAudioNumber.setOnLongClickListener(new LongClickListener());
		layVoiceNumber.setOnLongClickListener(new LongClickListener());
		txtTitle.setOnLongClickListener(new LongClickListener());
		txtContent.setOnLongClickListener(new LongClickListener());
		// Plain taps on the title or content open EditNewsActivity for that field.
		txtTitle.setOnClickListener(new TextViewOnClick());
		txtContent.setOnClickListener(new TextViewOnClick());

	}

	/**
	 * 显示长或短的Toast
	 * 
	 * @param string
	 * @param isLong
	 */
	protected void mMakeTextToast(String string, boolean isLong) {

		// true picks Toast.LENGTH_LONG and false picks LENGTH_SHORT; both use the application
		// context.
		if (isLong == true) {
			Toast.makeText(getApplicationContext(), string, Toast.LENGTH_LONG)
					.show();
		} else {
			Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * 按下返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first clears the shared currentNews attribute, so a later start of this screen
			// without a newsID does not pick up this news.
			ApplicationContext context = ApplicationContext.getInstance();
			if (context.getAttribute("currentNews") != null) {
				context = ApplicationContext.getInstance();
				context.setAttribute("currentNews", null);

			}

			// The same untouched-draft rule as the back button: default title and content, state
			// -1, and no attachments. A screen that could not load its news just closes.
			if (currentNews != null
					&& getString(R.string.defaultTitle).equals(currentNews.getTitle())
					&& getResources().getString(R.string.defaultContent)
							.equals(currentNews.getComment())
					&& -1 == currentNews.getState()
					&& currentNews.getAudioLst().size() == 0
					&& currentNews.getVideoLst().size() == 0
					&& currentNews.getPhotoLst().size() == 0) {
					deleteNews();
			} else {
				finish();
			}
		}

		// Returns false for every key, including back after it has been handled here.
		return false;
	}

	/**
	 * 焦点监听事件
	 */
	class FocusChangeListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focused views get detail_thin2 and unfocused ones detail_thin1, the same pair the
			// long-click highlight uses.
			if (hasFocus) {
				v.setBackgroundResource(R.drawable.detail_thin2);
			} else {
				v.setBackgroundResource(R.drawable.detail_thin1);
			}
		}

	}

	/**
	 *长按监听事件
	 */
	private class LongClickListener implements OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			boolean isLong = true;
			// A long-clickable view becomes the single highlighted one after the previous
			// selectView is reset to detail_thin1. Returning true consumes the long click, so no
			// plain click follows; a view that is not long-clickable is reset and the event is
			// passed on.
			if (v.isLongClickable()) {
				if (selectView != null) {
					selectView.setBackgroundResource(R.drawable.detail_thin1);
				}
				v.setBackgroundResource(R.drawable.detail_thin2);
				selectView = v;
			} else {
				v.setBackgroundResource(R.drawable.detail_thin1);
				isLong = false;
			}
			return isLong;
		}
	}

	/**
	 * 点击监听事件
	 */
	class TextViewOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			String type = "";
			// The view's ID decides which field is edited: the title has the 暂无新闻 marker removed,
			// and the content the 暂无内容 marker, before being passed as text. Any other view passes
			// no text and leaves the update sign unchanged.
			if (v.getId() == txtTitle.getId()) {
				type = UPDATE_TITLE;
				currentNews.setUpdateSign(type);
				intent.putExtra(
						"text",
						currentNews.getTitle().replace("暂无新闻", ""));
			} else if (v.getId() == txtContent.getId()) {
				type = UPDATE_COMMENT;
				currentNews.setUpdateSign(type);
				intent.putExtra("text", currentNews.getComment().replace(
						"暂无内容", ""));
			}

			// EditNewsActivity receives the full news with its update sign set, and this screen
			// finishes.
			intent.putExtra("currentNews", currentNews);
			intent.setClass(DetailNewsActivity.this, EditNewsActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * 发布微薄
	 * 
	 * @param context
	 */
	private void showDialog(Context context) {
		// MyDialogWeiboChoose is an inner class of MyNewsView, so an outer instance is built only
		// to create it, passing the news and WEIBO_DETAIL.
		MyNewsView myNewsView = new MyNewsView(context);
		@SuppressWarnings("static-access")
		MyNewsView.MyDialogWeiboChoose blg = myNewsView.new MyDialogWeiboChoose(
				context, currentNews, ApplicationContext.WEIBO_DETAIL);
		blg.show();
	}
}
