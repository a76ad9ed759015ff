/*
 * Inflates the news-creation screen and routes its seven buttons to other screens. The three
 * choose buttons set the shared Integer "type" attribute that ChooseGridView reads, store a fresh
 * News as "currentNews" and open ChooseResourcesActivity. The three new-media buttons open
 * MediaActivity with a "mediaType" extra, and the content button inserts a News through createNews
 * and opens DetailNewsActivity. setNewsAddress runs a location lookup in an AsyncTask and on
 * completion attaches an Address to whatever object the news field holds then, saving it to the
 * address table only for a news that already has a positive id.
 */
package com.bratania.newscollect.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.autonavi.mapapi.GeoPoint;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.util.LocationUtil;

public class CreateNewsView extends RelativeLayout {

    private Button btnNewPhoto;
    private Button btnChoosePhoto;
    private Button btnNewAudio;
    private Button btnChooseAudio;
    private Button btnNewVadeo;
    private Button btnChooseVadeo;
    private Button btnNewContent;
    private Context mcontext;
    /**
     * Created in initComponent; createNews uses it to insert, and the lookup callback uses it for
     * address ids and updates.
     */
    private NewsManager newsManager;
    private int newsID = 0;
    /**
     * Replaced with a new News at the start of every click, so a lookup that finishes after a
     * later click writes its address onto the newer object.
     */
    private News news = new News();
    private User currentUser = new User();

    /**
     * All three constructors call initComponent, so the layout is built however the view is
     * created.
     */
    public CreateNewsView(Context context) {
        super(context);
        mcontext = context;
        initComponent();
    }

    public CreateNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mcontext = context;
        initComponent();
    }

    public CreateNewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mcontext = context;
        initComponent();
    }

    public void initComponent() {
        newsManager = new NewsManager(getContext());
        // Inflates with this view as root, so the buttons become children that findViewById finds
        // below.
        LayoutInflater.from(mcontext).inflate(R.layout.main_create_news, this);

        btnNewPhoto = (Button) findViewById(R.id.btnNewPhoto);
        btnChoosePhoto = (Button) findViewById(R.id.btnChoosePhoto);

        btnNewAudio = (Button) findViewById(R.id.btnNewAudio);
        btnChooseAudio = (Button) findViewById(R.id.btnChooseAudio);

        btnNewVadeo = (Button) findViewById(R.id.btnNewVadeo);
        btnChooseVadeo = (Button) findViewById(R.id.btnChooseVadeo);

        btnNewContent = (Button) findViewById(R.id.btnNewContent);

        // Each button gets its own listener instance; onClick tells them apart by view id.
        btnNewPhoto.setOnClickListener(new BtnOnClickListener());
        btnChoosePhoto.setOnClickListener(new BtnOnClickListener());

        btnNewAudio.setOnClickListener(new BtnOnClickListener());
        btnChooseAudio.setOnClickListener(new BtnOnClickListener());

        btnNewVadeo.setOnClickListener(new BtnOnClickListener());
        btnChooseVadeo.setOnClickListener(new BtnOnClickListener());

        btnNewContent.setOnClickListener(new BtnOnClickListener());
    }

    /**
     * Starts the location lookup and stores the news. The lookup ends after this method returns,
     * because onPostExecute runs on the same main thread, so it stores the place on the stored
     * news then.
     */
    public int createNews() {
        setNewsAddress();
        news.setTitle(getResources().getString(R.string.defaultTitle));
        news.setComment(getResources().getString(R.string.defaultContent));

        // Prefers the user cached in ApplicationContext and falls back to UserManager; one of them
        // must give a non-null user for getServerID.
        currentUser =
                (User) ApplicationContext.getInstance().getAttribute("currentUser");
        if (currentUser == null) {
            UserManager userManager = new UserManager(mcontext);
            currentUser = userManager.getCurrentUser();
        }
        news.setCreaterID(currentUser.getServerID());
        // 设置创建时间（本地当前时间）
        news.setCreateTime(ApplicationContext.getLocalCurrentTime(getContext()));
        news.setState(-1);
        // insertNews returns the stored id, which is written back on news so the lookup callback
        // can update this record's address.
        newsID = newsManager.insertNews(news);
        news.setNewsID(newsID);
        return newsID;
    }

    private class BtnOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent();

            news = new News();

            if (v.getId() == btnChooseAudio.getId()) {

                ApplicationContext.jugeActivity = true;

                setNewsAddress();

                // The string extra "1", "2" or "0" goes with the matching Integer "type" attribute
                // set for audio, video or photo.
                intent.putExtra("type", "1");
                ApplicationContext.getInstance().setAttribute("type", ApplicationContext.AUDIO_TYPE);
                intent.putExtra("doFlag", "0"); // 点击选择文件按钮
                intent.putExtra("checkBoxFlag", true);
                // currentNews is the fresh object from the start of this click, which the pending
                // lookup fills in later.
                ApplicationContext.getInstance().setAttribute("currentNews", news);
                // 跳转新的Activity来选择资源
                intent.setClass(mcontext, ChooseResourcesActivity.class);

            } else if (v.getId() == btnChooseVadeo.getId()) {

                ApplicationContext.jugeActivity = true;

                ApplicationContext.getInstance().setAttribute("type", ApplicationContext.VIDEO_TYPE);

                setNewsAddress();

                intent.putExtra("type", "2");
                intent.putExtra("doFlag", "0"); // 点击选择文件按钮
                intent.putExtra("checkBoxFlag", true);
                ApplicationContext.getInstance().setAttribute("currentNews", news);
                // 跳转新的Activity来选择资源
                intent.setClass(mcontext, ChooseResourcesActivity.class);

            } else if (v.getId() == btnChoosePhoto.getId()) {

                ApplicationContext.jugeActivity = true;
                ApplicationContext.getInstance().setAttribute("type", ApplicationContext.PHOTO_TYPE);
                setNewsAddress();
                intent.putExtra("type", "0");
                intent.putExtra("doFlag", "0"); // 点击选择文件按钮
                intent.putExtra("checkBoxFlag", true);
                ApplicationContext.getInstance().setAttribute("currentNews", news);
                // 跳转新的Activity来选择资源
                intent.setClass(mcontext, ChooseResourcesActivity.class);

            } else if (v.getId() == btnNewPhoto.getId()) {

                // New-media buttons start no lookup and leave the shared attributes untouched.
                intent.setClass(mcontext, MediaActivity.class);
                intent.putExtra("mediaType", "photo");


            } else if (v.getId() == btnNewAudio.getId()) {

                intent.setClass(getContext(), MediaActivity.class);
                intent.putExtra("mediaType", "audio");

            } else if (v.getId() == btnNewVadeo.getId()) {

                intent.setClass(getContext(), MediaActivity.class);
                intent.putExtra("mediaType", "video");

            } else if (v.getId() == btnNewContent.getId()) {

                // createNews already sets the id on news, so this setter writes the same value
                // again.
                news.setNewsID(createNews());
                intent.putExtra("newsID", news.getNewsID());
                intent.setClass(getContext(), DetailNewsActivity.class);

                ApplicationContext.getInstance().setAttribute("currentNews", news);
            }
            getContext().startActivity(intent);
        }

    }

    private void setNewsAddress() {
        new AsyncTask<String, Integer, GeoPoint>() {
            ProgressDialog prg = null;
            GeoPoint geo = null;

            @Override
            protected void onPreExecute() {
                // Shown on the main thread before the background work starts, and dismissed first
                // thing in onPostExecute.
                prg =
                        ProgressDialog.show(mcontext, null,
                                "\u6b63\u5728\u83b7\u53d6\u6570\u636e\u8bf7\u7a0d\u7b49.....");
                super.onPreExecute();
            }

            @Override
            protected GeoPoint doInBackground(String... params) {
                // Any exception is logged and leaves geo null, which leads to the warning toast.
                try {
                    geo = LocationUtil.getLocationInfo(mcontext);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.debug("Can't get the location");
                }

                return geo;
            }

            @Override
            protected void onPostExecute(GeoPoint result) {
                prg.dismiss();
                if (geo == null) {
                    // Shows a long toast and attaches no address.
                    mMakeTextToast("请打开定位服务！", true);
                } else {
                    // E6 values are millionths of a degree: 39904200 becomes 39.9042, and
                    // -33868800 becomes -33.8688.
                    float lat = geo.getLatitudeE6();
                    float lon = geo.getLongitudeE6();
                    lat = lat / 1000000;
                    lon = lon / 1000000;

                    Address address = new Address();
                    // Geocodes from the degree values as strings; this runs on the main thread
                    // inside onPostExecute.
                    address.setAddress(LocationUtil.geocodeAddr(lat + "", lon + "", mcontext));
                    // The new id is one past the last stored address id, for example 8 when the
                    // last is 7.
                    address.setId(newsManager.getLastAdddressID() + 1);
                    address.setLat(lat);
                    address.setLon(lon);
                    address.setNewsID(news.getNewsID());
                    news.setAddress(address);
                    // Only a news already inserted has a positive id; for the choose buttons the
                    // address stays only on the object.
                    if (news.getNewsID() > 0) {
                        newsManager.updateTbl_address(news, lat + "", lon + "");
                    }

                    super.onPostExecute(result);
                }
            }


            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }
        }.execute("");
    }

    /**
     * isLong picks LENGTH_LONG; otherwise the toast uses LENGTH_SHORT.
     */
    protected void mMakeTextToast(String str, boolean isLong) {
        if (isLong == true) {
            Toast.makeText(getContext(), str, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
        }
    }
}
