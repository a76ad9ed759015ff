/*
 * Hosts one capture round trip for a news item: it launches the system camera, sound recorder or
 * video recorder, then stores each returned item. Each item is copied into a media folder on
 * external storage, recorded in the database through NewsManager, and added to the shared
 * "currentNews" held in ApplicationContext. The newsid field links the steps: the first saved item
 * creates a news row, and later captures in the same activity reuse that id. After each save, a
 * dialog either starts another capture with the same request code or leaves for the edit or detail
 * screen and finishes.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.view.Window;

import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.model.Video;
import com.bratania.newscollect.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * 多媒体采集页面
 */
public class MediaActivity extends Activity{
	/**
	 * These values are compared with the "mediaType" intent extra; the request codes used with
	 * startActivityForResult are separate: 0 for photo, 1 for audio, 2 for video.
	 */
	private static final String MEDIA_TYPE_PHOTO = "photo";
	private static final String MEDIA_TYPE_AUDIO = "audio";
	private static final String MEDIA_TYPE_VIDEO = "video";
	
	boolean createFile;
	boolean createPath;
	private String mediaType="";
	private String fileRoot="";
	/**
	 * Starts as the relative path from the mediapath resource and becomes absolute the first time
	 * any save method prefixes it with fileRoot.
	 */
	private String filePath ="";
	private String photoType;
	private String audioType;
	private String videoType;
	int fileNum=0;
	
	/**
	 * Holds the source path read from the content provider; if a later query finds no row, the
	 * previous path is copied again.
	 */
	String strRecorderPath ="";
	String strVideoPath ="";
	
	/**
	 * 多媒体文件路径
	 */
	private ArrayList<String> mediaLst		= new ArrayList<String>();
	/**
	 * 当前新闻ID
	 */
	int newsid=0;
	/**
	 * A single News instance shared by all saves; each save overwrites its title, comment, time
	 * and creator before an insert, so it is only written to the database while newsid is still 0.
	 */
	News news 								= new News();
	/**
	 * 获取当前新闻
	 */
	private News currentNews 				= new News();
	/**
	 * 获取当前用户
	 */
	private User currentUser 				= new User();
	/**
	 * 本地NewsManager
	 */
	private NewsManager newsManager;	
	/**
	 * 1 makes the "编辑新闻" button and the cancel paths open ChooseResourcesActivity; any other value
	 * opens DetailNewsActivity.
	 */
	private int forwardFlag = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the pushActivity call in onCreate so ScreenManager does not keep a reference to
		// a destroyed activity.
		ScreenManager.getInstance().popActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate, and requestWindowFeature must also come before any
		// content is set, as the platform requires.
		ScreenManager.getInstance().pushActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initComponent();
		
	}
	
	/**
	 * Must run before any result arrives, because the save methods rely on filePath, the type
	 * suffixes, fileRoot, currentUser and newsManager being set here. Missing context attributes
	 * are replaced with empty objects so later getters do not hit null.
	 */
	public void initComponent(){
		filePath=this.getResources().getString(R.string.mediapath);
		currentNews	=(News) ApplicationContext.getAttribute("currentNews");
		photoType=this.getResources().getString(R.string.photoType);
		audioType=this.getResources().getString(R.string.audioType);
		videoType=this.getResources().getString(R.string.videoType);
		if (currentNews==null) {
			currentNews=new News();
		}
		currentUser=(User) ApplicationContext.getAttribute("currentUser");
		if (currentUser==null) {
			currentUser=new User();
		}
		
		//获取SDCard的根目录
		fileRoot=Environment.getExternalStorageDirectory()+File.separator;
		
		Intent intent = this.getIntent();
		//判断从哪个页面跳转过来
		forwardFlag = intent.getIntExtra("forwardFlag", 0);
		newsManager = new NewsManager(this);
		//获取多媒体操作类型
		mediaType=intent.getStringExtra("mediaType");
		newsid=intent.getIntExtra("newsid", 0);
		// Calling equals on the constant means a null or unknown mediaType simply launches
		// nothing. The three checks cannot all match, so at most one capture starts.
		if (MEDIA_TYPE_PHOTO.equals(mediaType)) {
			//调用android系统摄像机
			Intent photointent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			photointent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(photointent, 0);	
		}
		if (MEDIA_TYPE_AUDIO.equals(mediaType)) {
			Intent audiointent=new Intent(Media.RECORD_SOUND_ACTION);  
			startActivityForResult(audiointent, 1);
		}
		if (MEDIA_TYPE_VIDEO.equals(mediaType)) {
			Intent videointent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			videointent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			startActivityForResult(videointent, 2);
		}
	}
	
	
	
	/**
	 * 存储照片文件
	 */
	public void savePhotoFile(Bundle bundle){
		//只在首次保存时加上SDCard根目录
		if (!filePath.startsWith(fileRoot)) {
			// Example: with fileRoot "/sdcard/" and filePath "media", the first save makes
			// "/sdcard/media"; later saves see the prefix and leave it unchanged.
			filePath=fileRoot+filePath;
		}
		File file=new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The current time in milliseconds plus the photoType suffix forms the file name, so two
		// photos saved in the same millisecond would share a name.
		long photoName=System.currentTimeMillis();			//获取新闻图片名称
		file=new File(filePath+"/"+photoName+photoType);
		mediaLst.add(file.getAbsolutePath());

		// Only the "data" extra of the result bundle is used. This is the bitmap the camera
		// returns, re-encoded here as JPEG at quality 100 before writing.
		Bitmap photoBmp=(Bitmap) bundle.get("data");
	
		ByteArrayOutputStream baos=new ByteArrayOutputStream();		
		photoBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bb=baos.toByteArray();
		// A write failure is only printed; the database row and the dialog below are still created
		// for the file path.
		try {
			FileOutputStream out=new FileOutputStream(file);
			try {
				out.write(bb);
			} finally {
				out.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		news.setTitle(this.getResources().getString(R.string.defaultTitle));
		news.setComment(this.getResources().getString(R.string.defaultContent));
		news.setCreateTime(ApplicationContext.getLocalCurrentTime(this));
		news.setCreaterID(currentUser.getServerID());
		//创建新闻id
		newsid=bundle.getInt("newsID");
		// onActivityResult put the field newsid into the bundle, so only the first photo inserts a
		// news row; for example, if insertNews returns 5, later photos reuse 5.
		if(newsid==0){newsid=newsManager.insertNews(news);}
		LogUtil.debug("News ID is---"+newsid);
		news.setNewsID(newsid);
		LogUtil.debug("The Last News ID---"+newsid);
		//新建照片对象用于存储新闻对应的照片
		Photo photo=new Photo();
		//将照片指定至最新新闻
		photo.setmNews(news);
		photo.setPath(filePath+"/"+photoName+photoType);
		photo.setPhotoName(photoName+photoType);
		//将照片信息存入数据库
		newsManager.insertPhoto(photo);
		// Updating the list and putting the object back keeps other screens that read
		// "currentNews" from ApplicationContext in step with the database.
		currentNews.getPhotoLst().add(photo);
		ApplicationContext.setAttribute("currentNews", currentNews);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("确定继续拍照么");
		// The positive button repeats the capture with request code 0, so each new photo comes
		// back through onActivityResult into this method.
		builder.setPositiveButton("继续拍照", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent photointent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Bundle bundle=new Bundle();
				bundle.putString("cascde", "19900000000");
				photointent.putExtras(bundle);
				startActivityForResult(photointent, 0);
			}
		}).setNegativeButton("编辑新闻", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only newsID is passed to DetailNewsActivity. The ChooseResourcesActivity route
				// also reloads the full news by id, so it carries the photos just inserted.
				Intent intent = new Intent();//从多媒体采集页面转向编辑新闻的页面
				//判断是从编辑页面还是从采集页面跳转过来
				if(1 == forwardFlag){
					//从详细新闻点击由采集转向编辑新闻
					intent.setClass(MediaActivity.this, ChooseResourcesActivity.class);
					//设置Tab栏设置为照片Tab栏
					intent.putExtra("type", "0");
					ApplicationContext.setAttribute("type", ApplicationContext.PHOTO_TYPE);
					intent.putExtra("doFlag", "1");
					//设置checkBoxFlag模式为false表示不显示checkBox按钮
					intent.putExtra("checkBoxFlag", false);
					//传递新闻对象至选择资源界面
					News mNews = newsManager.getNewsByID(newsid);
					intent.putExtra("news", mNews);
					LogUtil.debug(" News Photo List:" + mNews.getPhotoLst().size());
				}else{
					intent.setClass(MediaActivity.this, DetailNewsActivity.class);
				}
				//设置新闻ID以便下一步进行操作
				intent.putExtra("newsID", newsid);
				startActivity(intent);
				finish();
			}
		}).show();
	}
	
	/**
	 * 保存音频文件
	 */
	public void saveAudioFile(Intent data){
		
		// onActivityResult has already checked that this URI is not null. The path is resolved
		// from the provider's "_data" column before it is copied.
		Uri uriRecorder = data.getData();  
		//取得音频文件的实际路径
		Cursor cursor = getContentResolver().query(uriRecorder, null, null, null, null);
		// The real file path is read from the "_data" column. If there is no cursor or it has no
		// row, strRecorderPath keeps its previous value, "" on first use.
		if(cursor != null && cursor.moveToNext())
		{
			strRecorderPath = cursor.getString(cursor.getColumnIndex("_data"));
		}
		if (cursor != null) {
			cursor.close();
		}
		//只在首次保存时加上SDCard根目录
		if (!filePath.startsWith(fileRoot)) {
			filePath=fileRoot+filePath;
		}
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		//存储音频
		long audioName = System.currentTimeMillis();
		// The recording is copied rather than moved, so the recorder's own file stays where it
		// was.
		FileUtil.copyFile(strRecorderPath, filePath + "/" + audioName + audioType);
		newsid=data.getIntExtra("newsID", 0);
		news.setTitle(this.getResources().getString(R.string.defaultTitle));
		news.setComment(this.getResources().getString(R.string.defaultContent));
		news.setCreateTime(ApplicationContext.getLocalCurrentTime(this));
		news.setCreaterID(currentUser.getServerID());
		if(newsid==0){newsid=newsManager.insertNews(news);}
		// 新建音频对象用于存储新闻对应的音频
		Audio audio = new Audio();
		// Unlike the photo path, the audio row is linked to a fresh News carrying only the id, not
		// to the shared news field.
		News mNews = new News();
		mNews.setNewsID(newsid);
		audio.setNews(mNews);
		audio.setPath(filePath + "/" + audioName + audioType);
		audio.setAudioName(audioName + audioType);
		// 将音频信息存入数据库
		newsManager.insertAudio(audio);
		currentNews.getAudioLst().add(audio);
		ApplicationContext.setAttribute("currentNews", currentNews);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("提示").setMessage("确定继续录音么");
		builder.setPositiveButton("继续录音", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent audioIntent = new Intent(Media.RECORD_SOUND_ACTION);  
				startActivityForResult(audioIntent, 1); 
			}
		}).setNegativeButton("编辑新闻", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				if(1 == forwardFlag){
					intent.setClass(MediaActivity.this, ChooseResourcesActivity.class);
					//设置Tab栏设置为音频Tab栏
					intent.putExtra("type", "1");
					ApplicationContext.setAttribute("type", ApplicationContext.AUDIO_TYPE);
					intent.putExtra("doFlag", "1");
					//设置checkBoxFlag模式为false表示不显示checkBox按钮
					intent.putExtra("checkBoxFlag", false);	
					intent.putExtra("news", newsManager.getNewsByID(newsid));	
				}else{
					intent.setClass(MediaActivity.this, DetailNewsActivity.class);
				}
				intent.putExtra("newsID", newsid);
				startActivity(intent);
				finish();
			}
		}).show();
	}
	
	public void saveVideoFile(Intent data){
		Uri uriVideo = data.getData();
		// A video result without a URI is treated as a failed save. The user returns to the video
		// tab for the current newsid without storing anything.
		if (uriVideo == null) {
			//数据未正确保存，返回资源选择页面
			Intent intent = new Intent();
			intent.setClass(this,ChooseResourcesActivity.class);
			//设置Tab栏设置为视频Tab栏
			intent.putExtra("type", "2");
			ApplicationContext.setAttribute("type", ApplicationContext.VIDEO_TYPE);
			intent.putExtra("doFlag", "1");
			//设置checkBoxFlag模式为false表示不显示checkBox按钮
			intent.putExtra("checkBoxFlag", false);
			intent.putExtra("news", newsManager.getNewsByID(newsid));	
			startActivity(intent);
			finish();
		} else{
			Cursor cursor = getContentResolver().query(uriVideo,null,null,null,null);
			if (cursor != null && cursor.moveToNext()) {
				strVideoPath = cursor.getString(cursor.getColumnIndex("_data"));
			}
			if (cursor != null) {
				cursor.close();
			}
			//只在首次保存时加上SDCard根目录
			if (!filePath.startsWith(fileRoot)) {
				filePath = fileRoot + filePath;
			}
			File file = new File(filePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			long videoName = System.currentTimeMillis();
			// The copy runs before newsid is read from the intent, so the file exists even though
			// its row is inserted afterwards.
			FileUtil.copyFile(strVideoPath, filePath + "/" + videoName+ videoType);
			news.setTitle(this.getResources().getString(R.string.defaultTitle));
			news.setComment(this.getResources().getString(R.string.defaultContent));
			news.setCreateTime(ApplicationContext.getLocalCurrentTime(this));
			news.setCreaterID(currentUser.getServerID());
			//创建新闻id
			newsid=data.getIntExtra("newsID", 0);
			// The newsid extra from onActivityResult decides whether a new news row is needed,
			// following the same reuse rule as photos and audio.
			if(newsid==0){newsid=newsManager.insertNews(news);}
			// 新建视频对象用于存储新闻对应的视频
			Video video = new Video();
			// 将视频指定至最新新闻
			News mNew = new News();
			mNew.setNewsID(newsid);
			video.setmNews(mNew);
			video.setPath(filePath + "/" + videoName+ videoType);
			video.setVideoName(videoName + videoType);
			// 将视频信息存入数据库
			newsManager.insertVideo(video);
			currentNews.getVideoLst().add(video);
			ApplicationContext.setAttribute("currentNews", currentNews);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("确定继续录视频么");
			builder.setPositiveButton("继续录视频", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent videointent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
					videointent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
					startActivityForResult(videointent, 2);
					
				}
			}).setNegativeButton("编辑新闻", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					if(1 == forwardFlag){
						intent.setClass(MediaActivity.this, ChooseResourcesActivity.class);
						//设置Tab栏设置为视频Tab栏
						intent.putExtra("type", "2");
						ApplicationContext.setAttribute("type", ApplicationContext.VIDEO_TYPE);
						intent.putExtra("doFlag", "1");
						//设置checkBoxFlag模式为false表示不显示checkBox按钮
						intent.putExtra("checkBoxFlag", false);	
						intent.putExtra("news", newsManager.getNewsByID(newsid));	
					}else{
						intent.setClass(MediaActivity.this, DetailNewsActivity.class);
					}
					intent.putExtra("newsID", newsid);
					startActivity(intent);
					finish();
				}
			}).show();
		}
	}
	
	/**
	 * resultCode is not read; success or cancel is decided only from whether data, its URI or its
	 * extras are present. The three blocks test distinct request codes, so only one of them runs.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回的信息存放在data对象中
		// 判断采集到的元素为音频
		if (1 == requestCode) {
			// A result without a recording's URI is handled like a cancel.
			if (data != null && data.getData() != null) {
				// The current id travels inside the intent because saveAudioFile reads newsid back
				// from the "newsID" extra.
				data.putExtra("newsID", newsid);
				saveAudioFile(data);
				
			} else {
				if(newsid!=0){
					Intent intent=new Intent();
					intent.setClass(this,ChooseResourcesActivity.class);
					//设置Tab栏设置为音频Tab栏
					intent.putExtra("type", "1");
					ApplicationContext.setAttribute("type", ApplicationContext.AUDIO_TYPE);
					intent.putExtra("doFlag", "1");
					//设置checkBoxFlag模式为false表示不显示checkBox按钮
					intent.putExtra("checkBoxFlag", false);					
					intent.putExtra("news", newsManager.getNewsByID(newsid));					
					startActivity(intent);
				}
				finish();
			}

		}
		// Two cancel forms are handled: no data at all opens the photo tab even when newsid is 0,
		// while data without extras opens it only once a news row exists. Both forms finish.
		if (requestCode == 0 ) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle == null) {
					//返回图库资源当中
					if(newsid!=0){
					
						Intent intent=new Intent();
						intent.setClass(this,ChooseResourcesActivity.class);
						//设置Tab栏设置为照片Tab栏
						intent.putExtra("type", "0");
						ApplicationContext.setAttribute("type", ApplicationContext.PHOTO_TYPE);
						intent.putExtra("doFlag", "1");
						//设置checkBoxFlag模式为false表示不显示checkBox按钮
						intent.putExtra("checkBoxFlag", false);	
						intent.putExtra("news", newsManager.getNewsByID(newsid));
						startActivity(intent);
					}
					finish();
				}
				else {
					bundle.putInt("newsID", newsid);
					savePhotoFile(bundle);
				}
			} else {
				//跳转至照片选择页面
				//返回图库资源当中
				Intent intent=new Intent();
				// getNewsByID is called here even if newsid is still 0, for example when the very
				// first photo capture is cancelled.
				intent.setClass(this, ChooseResourcesActivity.class);
				//设置Tab栏设置为照片Tab栏
				intent.putExtra("type", "0");
				ApplicationContext.setAttribute("type", ApplicationContext.PHOTO_TYPE);
				intent.putExtra("doFlag", "1");
				//设置checkBoxFlag模式为false表示不显示checkBox按钮
				intent.putExtra("checkBoxFlag", false);		
				intent.putExtra("news", newsManager.getNewsByID(newsid));
				startActivity(intent);
				finish();
			}
		}

		// Any non-null data goes to saveVideoFile, which handles a missing URI itself.
		if(2==requestCode){
			//判断采集的元素为视频
			if (data != null) {
				data.putExtra("newsID", newsid);
				saveVideoFile(data);
			} 
			else {
				//跳转至视频选择页面
				//返回图库资源当中
				if(newsid!=0){
				
					Intent intent=new Intent();
					intent.setClass(this, ChooseResourcesActivity.class);
					//设置Tab栏设置为视频Tab栏
					intent.putExtra("type", "2");
					ApplicationContext.setAttribute("type", ApplicationContext.VIDEO_TYPE);
					intent.putExtra("doFlag", "1");
					//设置checkBoxFlag模式为false表示不显示checkBox按钮
					intent.putExtra("checkBoxFlag", false);					
					intent.putExtra("news", newsManager.getNewsByID(newsid));					
					startActivity(intent);
				}
				finish();
			}

		}

	}
	
	/**
	 * 检查SDCard是否存在
	 * @return
	 */
	public boolean checkHasSdCard() {
		// Returns false, after showing a message, for any external storage state other than
		// MEDIA_MOUNTED, including read-only mounts.
		boolean flag = true;
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			MessageBox.show(this, "未检测到SD卡,暂不能执行此操作!", null);
			flag = false;
		}
		return flag;
	}
}
