/*
 * Shows a news item's photos, audio or video in three grids inside a flipper and lets the user
 * pick, create, edit or attach media. onCreate reads a mode flag and gets the news from the intent
 * in mode "1" or from the shared ApplicationContext attribute "currentNews" in mode "0". initeUi
 * then wires the buttons and calls loadFile, which lists files of the current kind on a background
 * thread in mode 0, or uses the paths stored in the news in mode 1. The static type field and the
 * "type" attribute hold the current media kind, and the tab buttons, loadFile and the back button
 * all read them. Most buttons leave by starting another activity and calling finish; the back
 * button, while ApplicationContext.jugeActivity is set, saves the news and its picked files and
 * then reopens this screen in mode "1".
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.model.Video;
import com.bratania.newscollect.util.FileUtil;

import java.util.ArrayList;

/**
 * Joins the ScreenManager stack in onCreate and leaves it in onDestroy.
 */
public class ChooseResourcesActivity extends Activity {

	private Button btnGetResource, btnMakeResource, btnEditResouce,
			btnBack;
	protected ArrayList<Audio> audio;
	protected Audio audioPath;
	protected Bitmap bitmap;
	protected Button btnAudio, btnVoice, btnPhoto;
	private TextView btnResNumber;
	protected CreateNewsView createNewsView;
	/**
	 * Mode string read from the intent: "0" lists media from external storage, "1" shows the paths
	 * already stored in the news. initeUi and the tab buttons pass it through Integer.parseInt, so
	 * it must hold a number.
	 */
	protected String doFlag = "";
	protected String[] fileName;
	protected String[] filePath;
	protected String[] from;
	private GridView grdAudio, grdPhoto, grdVoice;
	/**
	 * Set once the audio grid has been filled, so the audio tab reloads only on its first
	 * selection; initePhoto and initeVideo do the same for the other two grids.
	 */
	protected boolean initeAudio = false;

	protected boolean initePhoto = false;
	protected boolean initeVideo = false;
	protected Menu menu;
	protected NewsManager newsManager;
	protected ArrayList<Photo> photo;
	protected Photo photoPath;
	protected int[] to;
	protected ArrayList<Video> video;
	protected Video videoPath;
	/**
	 * The tab button currently drawn as selected; each tab click resets it to mlist_label1 before
	 * marking the new button.
	 */
	protected View view;
	protected ViewFlipper vifPer;

	/** 选择资源类型 图片为0 音频为 1 视频为2 */
	protected static int type = ApplicationContext.PHOTO_TYPE;
	/**
	 * Read from the intent extra of the same name, defaulting to false, and passed to every grid
	 * fill; the get-resource button reopens this screen with it set to true.
	 */
	private boolean checkBoxFlag;
	private TextView txtTitle;
	protected News news = new News();
	/**
	 * Set to true only when the get-resource button is pressed, then sent as the "selectExist"
	 * extra; the back button reads that extra from the incoming intent to choose its target.
	 */
	private boolean selectExist;
	/**
	 * Counts shown in btnResNumber as "共N项". In mode 0 they come from the grid's item count (for
	 * video, from chooseGridView.fileNumber); in mode 1 they come from the news list size.
	 */
	private int photoNumber, videoNumber, audioNumber;
	protected TextView txtView;
	protected ChooseGridView chooseGridView;
	private User currentUser = new User();

	protected String[] txtFileName;

	/*
	 * Surfaceview
	 */
	SurfaceHolder holder;

	/**
	 * Recycles the bitmap only when one exists and is not yet recycled, so the repeated calls from
	 * onCreate and initeUi have no further effect.
	 */
	public void distoryBitmap() {
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}

	/**
	 * True only when external storage is mounted with read and write access; onCreate uses it to
	 * send the user to MainActivity when no card is present.
	 */
	protected boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	protected void mMakeTextToast(String str, boolean isLong) {
		if (isLong == true) {
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes this instance from the ScreenManager stack it joined in onCreate, keeping push
		// and pop paired.
		ScreenManager.getInstance().popActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 栈管理类 得到建立的Activity
		ScreenManager.getInstance().pushActivity(this);

		distoryBitmap();

		// requestWindowFeature must run before setContentView, or the platform throws, so the
		// title bar is removed ahead of the layout.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉窗口标题
		super.onCreate(savedInstanceState);

		to = new int[] { R.id.imgView };

		setContentView(R.layout.main_chooseresource);

		btnResNumber = (TextView) findViewById(R.id.btnNumber);

		newsManager = new NewsManager(this);
		Intent intent = getIntent();
		doFlag = intent.getStringExtra("doFlag");
		// Without external storage there is nothing to list, so the user is told and sent to
		// MainActivity.
		if (!checkSDCard()) {
			mMakeTextToast("未安装SD卡！", true);

			Intent intent_new = new Intent();
			intent_new.setClass(this, MainActivity.class);
			startActivity(intent_new);
			finish();
		} else {
			// With a doFlag other than "1" or "0", news keeps the empty instance created with the
			// field.
			if ("1".equals(doFlag)) {
				news = (News) intent.getSerializableExtra("news");
			} else if ("0".equals(doFlag)) {
				news = (News) ApplicationContext.getInstance().
						getAttribute("currentNews");
			}

			// A null news means the extra or attribute was missing; only a toast is shown and the
			// grids stay empty. Otherwise the type is restored from the shared "type" attribute,
			// which the tab buttons write, so the screen reopens on the last chosen kind.
			if (news != null) {
				photo = news.getPhotoLst();
				audio = news.getAudioLst();
				video = news.getVideoLst();

				// 接受 type 中间量
				type = (Integer) ApplicationContext.getInstance().
						getAttribute("type");
				checkBoxFlag = intent.getBooleanExtra("checkBoxFlag", false);
				initeUi(checkBoxFlag);
				distoryBitmap();
			} else {
				mMakeTextToast("数据传输错误！", true);
			}
		}
	}

	/**
	 * loadFile runs asynchronously, while setDisplayedChild(type) takes effect at once. This
	 * relies on the type codes 0, 1 and 2 matching the flipper children for photo, audio and
	 * video, the same mapping the edit button's switch uses.
	 */
	@SuppressWarnings("static-access")
	protected void initeUi(Boolean checkBoxFlag) {
		distoryBitmap();
		vifPer = (ViewFlipper) findViewById(R.id.vifPer);
		txtView = (TextView) findViewById(R.id.txtView);

		chooseGridView = new ChooseGridView(getApplicationContext());
		grdPhoto = (GridView) findViewById(R.id.grdPhoto);
		grdVoice = (GridView) findViewById(R.id.grdVoice);
		grdAudio = (GridView) findViewById(R.id.grdAudio);

		btnAudio = (Button) findViewById(R.id.btnAudio);
		btnVoice = (Button) findViewById(R.id.btnVoice);
		btnPhoto = (Button) findViewById(R.id.btnPhoto);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnMakeResource = (Button) findViewById(R.id.btnMakeResource);
		btnGetResource = (Button) findViewById(R.id.btnGetResource);
		btnEditResouce = (Button) findViewById(R.id.btnEditResouce);
		txtTitle = (TextView) findViewById(R.id.txtTtile);

		if (type == ApplicationContext.AUDIO_TYPE) {
			txtTitle.setText("选择音频");
			btnMakeResource.setBackgroundResource(R.drawable.btn_kakeaudio);
		} else if (type == ApplicationContext.VIDEO_TYPE) {
			txtTitle.setText("选择视频");
			btnMakeResource.setBackgroundResource(R.drawable.btn_makevideo);
		} else if (type == ApplicationContext.PHOTO_TYPE) {
			txtTitle.setText("选择图片");
			btnMakeResource.setBackgroundResource(R.drawable.btn_makephoto);
		}

		// While this static flag is true, the back button saves the news instead of navigating, so
		// its label is changed to match.
		if (ApplicationContext.jugeActivity) {
			btnBack.setText("完     成");
		}

		btnBack.setOnClickListener(new ButtonOnClickListener());
		btnMakeResource.setOnClickListener(new ButtonOnClickListener());
		btnGetResource.setOnClickListener(new ButtonOnClickListener());
		btnEditResouce.setOnClickListener(new ButtonOnClickListener());

		btnPhoto.setOnClickListener(new ButtonOnClickListener());
		btnVoice.setOnClickListener(new ButtonOnClickListener());
		btnAudio.setOnClickListener(new ButtonOnClickListener());

		// Fresh holders; the back button replaces them again for each path it inserts.
		photoPath = new Photo();
		audioPath = new Audio();
		videoPath = new Video();

		// Expects doFlag to hold "0" or "1": other numbers leave the grid unfilled, and a
		// non-number makes parseInt throw.
		loadFile(Integer.parseInt(this.doFlag), checkBoxFlag);
		vifPer.setDisplayedChild(type);
	}

	/**
	 * One click handler for every button. It branches on the clicked view's id: the three tab
	 * buttons switch type, the title and the visible grid, and the other buttons start another
	 * activity.
	 */
	protected class ButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent newIntent = new Intent();
			// Read once up front; the create branch passes it to MediaActivity as "newsid".
			int currentNewsID = news.getNewsID();

			// Photo tab: marks the button as selected and stores PHOTO_TYPE in both the static
			// field and the shared attribute. The photo grid is filled only on the tab's first
			// visit.
			if (v.getId() == btnPhoto.getId()) {
				if (view != null) {
					view.setBackgroundResource(R.drawable.mlist_label1);
				}

				v.setBackgroundResource(R.drawable.mlist_label2);
				view = v;

				btnMakeResource
						.setBackgroundResource(R.drawable.btn_makephoto);
				txtTitle.setText("选择图片");
				
				// 中间量
				ApplicationContext.getInstance().setAttribute("type", ApplicationContext.PHOTO_TYPE);
				type = ApplicationContext.PHOTO_TYPE;

				if (!initePhoto) {
					loadFile(Integer.parseInt(doFlag), checkBoxFlag);

					// Shows only menu group 1 and hides groups 2 and 3; skipped while menu is
					// null.
					if (menu != null) {
						menu.setGroupVisible(1, true);
						menu.setGroupVisible(2, false);
						menu.setGroupVisible(3, false);
					}

					// loadFile is asynchronous, so this still shows the count from before the
					// load, for example 0 on a first visit. onPostExecute writes the new count.
					btnResNumber.setText("共" + photoNumber + "项");
					initePhoto = true;
				}

				btnResNumber.setText("共" + photoNumber + "项");
				initePhoto = true;

				btnPhoto.setBackgroundResource(R.drawable.mlist_label2);
				view = btnPhoto;

				vifPer.setDisplayedChild(0);
			} else if (v.getId() == btnVoice.getId()) {
				if (view != null) {
					view.setBackgroundResource(R.drawable.mlist_label1);
				}

				v.setBackgroundResource(R.drawable.mlist_label2);
				view = v;

				btnMakeResource.setBackgroundResource(R.drawable.btn_kakeaudio);
				txtTitle.setText("选择音频 ");
				
				ApplicationContext.getInstance().setAttribute("type", ApplicationContext.AUDIO_TYPE);
				type = ApplicationContext.AUDIO_TYPE;

				if (!initeAudio) {
					loadFile(Integer.parseInt(doFlag), checkBoxFlag);

					if (menu != null) {
						menu.setGroupVisible(3, false);
						menu.setGroupVisible(2, true);
						menu.setGroupVisible(1, false);
					}
				}

				btnResNumber.setText("共" + audioNumber + "项");
				initeAudio = true;

				btnVoice.setBackgroundResource(R.drawable.mlist_label2);
				view = btnVoice;

				vifPer.setDisplayedChild(1);
			} else if (v.getId() == btnAudio.getId()) {
				if (view != null) {
					view.setBackgroundResource(R.drawable.mlist_label1);
				}
				v.setBackgroundResource(R.drawable.mlist_label2);
				view = v;

				btnMakeResource
						.setBackgroundResource(R.drawable.btn_makevideo);
				txtTitle.setText("选择视频 ");
				
				ApplicationContext.getInstance().setAttribute("type", ApplicationContext.VIDEO_TYPE);
				type = ApplicationContext.VIDEO_TYPE;

				if (!initeVideo) {
					loadFile(Integer.parseInt(doFlag), checkBoxFlag);

					if (menu != null) {
						menu.setGroupVisible(1, false);
						menu.setGroupVisible(2, false);
						menu.setGroupVisible(3, true);
					}
					btnResNumber.setText("共" + videoNumber + "项");
					initeVideo = true;
				}
				btnResNumber.setText("共" + videoNumber + "项");
				initeVideo = true;

				btnAudio.setBackgroundResource(R.drawable.mlist_label2);
				view = btnAudio;

				vifPer.setDisplayedChild(2);
			} else if (R.id.btnGetResource == v.getId()) {
				ApplicationContext.jugeActivity = true;

				doFlag = "0";
				btnBack.setText("完     成");
				newIntent.setClass(getApplicationContext(),
						ChooseResourcesActivity.class);
				newIntent.putExtra("checkBoxFlag", true);

				if (type == ApplicationContext.PHOTO_TYPE) {
					newIntent.putExtra("type", "0");
				} else if (type == ApplicationContext.VIDEO_TYPE) {
					newIntent.putExtra("type", "2");
				} else if (type == ApplicationContext.AUDIO_TYPE) {
					newIntent.putExtra("type", "1");
				}
				
				// 中间传值
				ApplicationContext.getInstance().setAttribute("currentNews",news);
				newIntent.putExtra("doFlag", doFlag);
				selectExist = true;
				newIntent.putExtra("selectExist", selectExist);
				newIntent.putExtra("complete", true);
				startActivity(newIntent);
				finish();
			} else if (R.id.btnMakeResource == v.getId()) {
				if (type == ApplicationContext.PHOTO_TYPE) {
					newIntent.putExtra("mediaType", "photo");
					LogUtil.debug("NewsID is :" + currentNewsID);
					newIntent.putExtra("newsid", currentNewsID);
					newIntent.putExtra("forwardFlag", 1);
					newIntent.setClass(ChooseResourcesActivity.this,
							MediaActivity.class);
					startActivity(newIntent);
					finish();
				} else if (ApplicationContext.AUDIO_TYPE == type) {
					newIntent.putExtra("mediaType", "audio");
					newIntent.putExtra("newsid", currentNewsID);
					newIntent.putExtra("forwardFlag", 1);
					newIntent.setClass(ChooseResourcesActivity.this,
							MediaActivity.class);
					startActivity(newIntent);
					finish();
				} else if (ApplicationContext.VIDEO_TYPE == type) {
					newIntent.putExtra("mediaType", "video");
					newIntent.putExtra("newsid", currentNewsID);
					newIntent.putExtra("forwardFlag", 1);
					newIntent.setClass(ChooseResourcesActivity.this,
							MediaActivity.class);
					startActivity(newIntent);
					finish();
				}
			} else if (R.id.btnEditResouce == v.getId()) {
				// The kind sent to MediaDeleteActivity is chosen by the flipper's visible child,
				// not by type; children 0, 1 and 2 map to photo, audio and video.
				int disMedia = vifPer.getDisplayedChild();

				switch (disMedia) {
				case 0:
					newIntent.putExtra("mediaType", ApplicationContext.PHOTO_TYPE); // 编辑图片区域
					break;
				case 2:
					newIntent.putExtra("mediaType", ApplicationContext.VIDEO_TYPE);
					break;
				case 1:
					newIntent.putExtra("mediaType", ApplicationContext.AUDIO_TYPE);
					break;
				}

				newIntent.putExtra("news", news);
				newIntent.setClass(ChooseResourcesActivity.this,
						MediaDeleteActivity.class);
				startActivity(newIntent);
				finish();
			} else if (R.id.btnBack == v.getId()) {
				if (ApplicationContext.jugeActivity == true) {
					createNewsView = new CreateNewsView(ChooseResourcesActivity.this);
					// An id of 0 marks a news not saved yet. It gets the default title and content
					// from resources, and createNews assigns its id further down.
					if (news.getNewsID() == 0) {
						news.setTitle(getResources().getString(
								R.string.defaultTitle));
						news.setComment(getResources().getString(
								R.string.defaultContent));
					}
					
					//中间量
					currentUser = (User) ApplicationContext.getInstance().
							getAttribute("currentUser");
					
					// Falls back to UserManager when no user is stored under "currentUser".
					if(currentUser == null) {
						UserManager userManager = new UserManager(ChooseResourcesActivity.this);
						currentUser = userManager.getCurrentUser();
					}
					
					news.setCreaterID(currentUser.getServerID());
					news.setCreateTime(ApplicationContext
							.getLocalCurrentTime(ChooseResourcesActivity.this));
					
					// A saved news is updated. A new one is created first, and the returned id is
					// set on the news before the update.
					if (news.getNewsID() != 0) {
						newsManager.updateNews(news);
					} else {
						int newid = createNewsView.createNews();
						news.setNewsID(newid);
						newsManager.updateNews(news);
					}
					
					// Picked paths are appended to the news lists and inserted one at a time.
					// Photos are added only in mode "0"; audio and video are added in any mode.
					// The file name is the text after the last '/': "/sdcard/DCIM/a.jpg" splits
					// into "", "sdcard", "DCIM" and "a.jpg", giving "a.jpg", and a path without
					// '/' is used whole.
					if (ApplicationContext.photoFilePath.size() > 0 && "0".equals(doFlag)) {
						for (int i = 0;i < ApplicationContext.photoFilePath.size(); i++) {
							photoPath = new Photo();
							photoPath.setmNews(news);
							
							String filePath = ApplicationContext.photoFilePath.get(i).toString();
							String[] fileName = filePath.split("/");
							String filename = fileName[fileName.length - 1];
							
							photoPath.setPhotoName(filename);
							photoPath.setPath(filePath);
							photo.add(photoPath);
							newsManager.insertPhoto(photoPath);
						}
						
						news.setPhotoLst(photo);
					}

					if (ApplicationContext.audioFilePath.size() > 0) {
						for (int i = 0; i < ApplicationContext.audioFilePath.size(); i++) {
							audioPath = new Audio();
							audioPath.setNews(news);
							
							String filePath = ApplicationContext.audioFilePath.get(i).toString();
							String[] fileName = filePath.split("/");
							String filename = fileName[fileName.length - 1];
							
							audioPath.setAudioName(filename);
							audioPath.setPath(filePath);

							audio.add(audioPath);
							newsManager.insertAudio(audioPath);
						}
						
						news.setAudioLst(audio);
					}

					if (ApplicationContext.videoFilePath.size() > 0) {
						for (int i = 0; i < ApplicationContext.videoFilePath.size(); i++) {
							videoPath = new Video();
							videoPath.setmNews(news);
							
							String filePath = ApplicationContext.videoFilePath.get(i).toString();
							
							String[] fileName = filePath.split("/");
							String filename = fileName[fileName.length - 1];
							
							videoPath.setVideoName(filename);
							videoPath.setPath(filePath);
							
							video.add(videoPath);
							newsManager.insertVideo(videoPath);
						}
						news.setVideoLst(video);
					}

					// All four selection lists are cleared after the inserts, so the same files
					// are not inserted again on the next save.
					chooseGridView.chooseFilePath.clear();
					ApplicationContext.audioFilePath.clear();
					ApplicationContext.videoFilePath.clear();
					ApplicationContext.photoFilePath.clear();
					Intent intent = new Intent();
					
					// Reopens this screen in mode "1" with check boxes off, the updated news in
					// the intent, and the current type as an int extra.
					intent.putExtra("doFlag", "1");
					intent.putExtra("type", type);
					intent.putExtra("checkBoxFlag", false);
					intent.putExtra("news", news);
					
					if ("1".equals(doFlag)) {
						if (getIntent().getBooleanExtra("selectExist", false)) {
							newIntent.putExtra("selectExist", selectExist);
						}
					}
					
					// 创建新闻 回退到 无界面 按钮显示“我的新闻”
					btnBack.setText("我的新闻");
					// Clearing the flag sends the next back press to the navigation branch.
					ApplicationContext.jugeActivity = false;
					intent.setClass(getApplicationContext(),
							ChooseResourcesActivity.class);
					startActivity(intent);
					finish();
				} else {
					// Navigation branch: the incoming extras selectExist, complete and delete,
					// together with doFlag, choose the target. Combinations not handled below
					// leave the screen open.
					boolean selectExsit = getIntent().getBooleanExtra("selectExist", false);
					boolean complete = getIntent().getBooleanExtra("complete", false);
					boolean delete = getIntent().getBooleanExtra("delete", false);

					try {
						if ("1".equals(doFlag)) {
							Intent intent = new Intent();

							// Mode "1" with no pending selection: clears the selection lists and
							// opens DetailNewsActivity with the news id, storing the news under
							// "currentNews".
							if (!selectExsit && !complete) {
								chooseGridView.chooseFilePath.clear();
								ApplicationContext.audioFilePath.clear();
								ApplicationContext.videoFilePath.clear();
								ApplicationContext.photoFilePath.clear();
								intent.putExtra("newsID", news.getNewsID());
								intent.setClass(getApplicationContext(),
										DetailNewsActivity.class);
								
								ApplicationContext.getInstance().setAttribute("currentNews",news);
								
								startActivity(intent);
								finish();
							} else if (!selectExsit && complete) {
								chooseGridView.chooseFilePath.clear();
								ApplicationContext.audioFilePath.clear();
								ApplicationContext.videoFilePath.clear();
								ApplicationContext.photoFilePath.clear();
								intent.putExtra("news", news);
								intent.putExtra("type", type);
								intent.putExtra("doFlag", "1");
								intent.putExtra("checkBoxFlag", false);
								intent.setClass(getApplicationContext(),
										ChooseResourcesActivity.class);
								startActivity(intent);
								finish();
							}
						}

						if ("0".equals(doFlag)) {
							// In mode "0", delete is checked first and opens MediaDeleteActivity
							// for the visible child's kind.
							if (delete) {
								Intent intent = new Intent();
								intent.putExtra("mediaType",
										vifPer.getDisplayedChild());
								intent.putExtra("news", news);
								intent.setClass(getApplicationContext(),
										MediaDeleteActivity.class);
								startActivity(intent);
								finish();
							} else if (!complete && !selectExsit) {
								chooseGridView.chooseFilePath.clear();
								ApplicationContext.audioFilePath.clear();
								ApplicationContext.videoFilePath.clear();
								ApplicationContext.photoFilePath.clear();
								
								ApplicationContext.getInstance().setAttribute("currentNews",null);

								finish();
							} else if (selectExsit && complete) {
								Intent intent = new Intent();
								intent.putExtra("doFlag", "1");
								intent.putExtra("type", type);
								intent.putExtra("news", news);
								intent.setClass(getApplicationContext(),
										ChooseResourcesActivity.class);
								startActivity(intent);
								finish();
							} else if (!selectExsit && complete) {
								chooseGridView.chooseFilePath.clear();
								ApplicationContext.audioFilePath.clear();
								ApplicationContext.videoFilePath.clear();
								ApplicationContext.photoFilePath.clear();
								Intent intent = new Intent();
								intent.setClass(getApplicationContext(),
										DetailNewsActivity.class);
								
								ApplicationContext.getInstance().setAttribute("currentNews",news);
								
								startActivity(intent);
								finish();
							}
						}
					} catch (Exception e) {
						// Any exception while routing drops the shared news and closes the screen.
						ApplicationContext.getInstance().setAttribute("currentNews",null);
						finish();
					}
				}
			}
		}
	}

	/**
	 * Fills the grid for the current type. The background step lists files of that type under
	 * ApplicationContext.sdcardPath only when doFlag is 0, and returns null otherwise. The UI step
	 * then passes that list to chooseGridView.inite, or in mode 1 builds a path array from the
	 * news list and calls initeNoPath. type is read again in onPostExecute rather than captured at
	 * the start.
	 */
	public void loadFile(final int doFlag, final boolean checkBoxFlag) {

		new AsyncTask<Integer, Integer, String[]>() {
			String[] fileGroup = null;
			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {
				// The dialog opens before the background step and is dismissed first thing in
				// onPostExecute.
				dialog = ProgressDialog.show(ChooseResourcesActivity.this, "",
						"正在加载SD卡,请稍候....");
				chooseGridView.clearDisappearingChildren();
				super.onPreExecute();
			}

			@Override
			protected String[] doInBackground(Integer... params) {
				// params[0] is the doFlag given to execute; only mode 0 reads storage.
				if (params[0] == 0) {
					if (type == ApplicationContext.PHOTO_TYPE) {
						fileGroup = FileUtil.getFileByType(ApplicationContext.PHOTO_TYPE, ApplicationContext.sdcardPath);
					}
					
					if (type == ApplicationContext.AUDIO_TYPE) {
						fileGroup = FileUtil.getFileByType(ApplicationContext.AUDIO_TYPE, ApplicationContext.sdcardPath);
					}
					
					if (type == ApplicationContext.VIDEO_TYPE) {
						fileGroup = FileUtil.getFileByType(ApplicationContext.VIDEO_TYPE, ApplicationContext.sdcardPath);
					}
				}

				return fileGroup;

			}

			@Override
			protected void onPostExecute(String[] result) {
				// 进度显示bar
				dialog.dismiss();

				if (type == ApplicationContext.PHOTO_TYPE) {
					// Mode 0: fills the grid from the listed files, and the grid's count becomes
					// photoNumber.
					if (doFlag == 0) {
						chooseGridView.inite(result, checkBoxFlag, grdPhoto,
								false, ChooseResourcesActivity.this);

						LogUtil.debug("GridView :" + grdPhoto.getCount());
						photoNumber = grdPhoto.getCount();
					}

					// Mode 1: paths come from the news photo list. With an empty list the grid is
					// left unchanged and the count becomes 0.
					if (1 == doFlag) {
						if (news.getPhotoLst().size() > 0) {
							filePath = new String[news.getPhotoLst().size()];

							for (int i = 0; i < news.getPhotoLst().size(); i++) {
								filePath[i] = news.getPhotoLst().get(i)
										.getPath();
							}
							chooseGridView.initeNoPath(checkBoxFlag, 0,
									filePath, grdPhoto, false,
									ChooseResourcesActivity.this);
						}
						photoNumber = news.getPhotoLst().size();
					}

					// Updates the count label and marks the photo tab as loaded and selected, so a
					// later tab click does not reload it.
					btnResNumber.setText("共" + photoNumber + "项");
					initePhoto = true;

					btnPhoto.setBackgroundResource(R.drawable.mlist_label2);
					view = btnPhoto;
				}

				if (type == ApplicationContext.AUDIO_TYPE) {
					if (doFlag == 0) {
						chooseGridView.inite(result, checkBoxFlag, grdVoice,
								false, ChooseResourcesActivity.this);

						audioNumber = grdVoice.getCount();
					}

					// Audio follows the same steps as photos, with kind code 1 and grdVoice.
					if (1 == doFlag) {
						if (news.getAudioLst().size() > 0) {
							filePath = new String[audio.size()];
							for (int i = 0; i < news.getAudioLst().size(); i++) {
								filePath[i] = news.getAudioLst().get(i)
										.getPath();
							}
							chooseGridView.initeNoPath(checkBoxFlag, 1,
									filePath, grdVoice, false,
									ChooseResourcesActivity.this);
						}
						
						audioNumber = news.getAudioLst().size();
					}

					btnResNumber.setText("共" + audioNumber + "项");
					initeAudio = true;

					btnVoice.setBackgroundResource(R.drawable.mlist_label2);
					view = btnVoice;
				}

				if (type == ApplicationContext.VIDEO_TYPE) {
					if (doFlag == 0) {
						chooseGridView.inite(result, checkBoxFlag, grdAudio,
								false, ChooseResourcesActivity.this);
						// For video, the count comes from chooseGridView.fileNumber rather than
						// the grid's item count.
						videoNumber = chooseGridView.fileNumber;
					}

					if (1 == doFlag) {
						if (news.getVideoLst().size() > 0) {
							filePath = new String[news.getVideoLst().size()];

							for (int i = 0; i < news.getVideoLst().size(); i++) {
								filePath[i] = news.getVideoLst().get(i)
										.getPath();
							}
							// initeNoPath receives 2 for video, the same number as the flipper
							// child that holds grdAudio.
							chooseGridView.initeNoPath(checkBoxFlag, 2,
									filePath, grdAudio, false,
									ChooseResourcesActivity.this);
						}
						videoNumber = news.getVideoLst().size();
					}

					btnResNumber.setText("共" + videoNumber + "项");
					initeVideo = true;

					btnAudio.setBackgroundResource(R.drawable.mlist_label2);
					view = btnAudio;
				}

				super.onPostExecute(result);
			}

		}.execute(doFlag);
	}
}
