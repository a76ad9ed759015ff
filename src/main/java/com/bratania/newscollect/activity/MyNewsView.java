/*
 * Shows the signed-in user's stored news as a list and lets the user upload, share, refresh the
 * review state of, open or delete each item. initComponent inflates the layout, resolves the
 * current user and calls myNewsInit, which builds the row maps and the adapter on a background
 * task and then binds them to the list. Row i of the static myNewsListData always describes the
 * News at index i of myNewsLst, and every edit removes or appends in both lists together. An
 * upload starts from a row button, passes through MyDialogWeiboChoose, which stores the share
 * choices as ApplicationContext attributes, and then runs createServerNews off the UI thread: it
 * creates the record on the server, shares it, and sends the media files.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratania.android.utils.HttpClientPostCallbackHandler;
import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.manager.NewsManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.Address;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.News;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.SinaWeibo;
import com.bratania.newscollect.model.User;
import com.bratania.newscollect.model.Video;
import com.bratania.newscollect.util.FileUtil;
import com.bratania.newscollect.util.PostData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import weibo4andriod.WeiboException;

public class MyNewsView extends RelativeLayout {

    // 新闻列表数据
    public static List<HashMap<String, Object>> myNewsListData = new ArrayList<HashMap<String, Object>>();

    // 更新时
    public static List<HashMap<String, Object>> myNewsListIDData = new ArrayList<HashMap<String, Object>>();

    // 数据源
    MyNewsSimpleAdapter simpleAdapter;

    private AsyncTask<Integer, Integer, Integer> asy;

    /**
     * Upload tasks keyed by list position, so a row's stop button can cancel the task started for
     * that row. A second upload at the same position replaces the earlier entry.
     */
    HashMap<Integer, AsyncTask<Integer, Integer, Boolean>> asyncTaskList = new HashMap<Integer, AsyncTask<Integer, Integer, Boolean>>();

    private Button btn_my_back;
    private Button btn_newstate;

    // 展示listview
    private ListView listViewMyNews;

    private ProgressBar progressBar;
    /**
     * A single flag shared by all rows, so each tap on any row flips between showing and hiding
     * that row's edit bar.
     */
    private boolean isShowButton = true;
    /**
     * Set true once the first load finishes, and again when a delete is confirmed.
     */
    public boolean isInit = false;
    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * context passed to the constructor.
     */
    private NewsManager newsManager = new NewsManager(getContext());

    /**
     * The News objects behind the rows, kept index for index with myNewsListData. getMyNewsData
     * replaces the whole list.
     */
    ArrayList<News> myNewsLst = new ArrayList<News>();
    /**
     * Placeholder that initComponent replaces with the real signed-in user before any request uses
     * its server ID or ticket.
     */
    private User currentUser = new User();

    /**
     * Index of the row whose upload or delete button was tapped last. createServer and
     * updateServerNews replace the row at this index.
     */
    private int currentPostion;
    /**
     * Written by background upload tasks. Methods that return it right after starting a task
     * return whatever an earlier run left.
     */
    boolean isCreate = false;
    boolean isUploaded = false;
    private boolean updateFlag = false;
    // 新闻外链
    private static final String NEWS_SHARED_LINK = "http://203.0.113.10:8080/portal/index/news.jsp?contentId=";

    /**
     * None of the constructors inflates anything, so initComponent must be called before the view
     * is usable.
     */
    public MyNewsView(Context context) {
        super(context);
        this.context = context;
    }

    public MyNewsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public MyNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Row views keyed by position, updated on every getView call. The share dialog takes its row
     * view from here so the upload can toggle that row's progress layout.
     */
    HashMap<Integer, View> viewList = new HashMap<Integer, View>();

    /**
     * Blocking three-step upload, run from a background task. Step one posts the text fields with
     * no files to the create endpoint and reads the new ID from "newsId". Step two shares the
     * status. Step three posts the same fields plus "newId" and every media file to the update
     * endpoint. Only a step-three result of -200 saves the record locally and returns true. An ID
     * of 0 or any exception returns false.
     */
    @SuppressWarnings("deprecation")
    public boolean createServerNews(News currentNews) {
        String url = ApplicationContext.getCreateNewsUrl(getContext());
        Map<String, String> parmeMap = new HashMap<String, String>();
        parmeMap.put("title", currentNews.getTitle());
        parmeMap.put("content", currentNews.getComment());
        String createTime = currentNews.getCreateTime();
        // The morning and afternoon markers are removed and each '-' becomes '/', so the time
        // reaches the server in slash form without those markers.
        createTime = createTime.replace("上午", "");
        createTime = createTime.replace("-", "/");
        createTime = createTime.replace("下午", "");
        parmeMap.put("createtime", createTime);
        parmeMap.put("createtime", createTime);
        parmeMap.put("location", currentNews.getAddress().getAddress());
        parmeMap.put("lat", String.valueOf(currentNews.getAddress().getLat()));
        parmeMap.put("lon", String.valueOf(currentNews.getAddress().getLon()));
        LogUtil.debug("Current User ID: ---" + currentUser.getServerID());
        // Uses the server ID of currentUser, so initComponent must have resolved the user first.
        parmeMap.put("userId", String.valueOf(currentUser.getServerID()));
        parmeMap.put("sysTag", "2");
        ArrayList<Photo> mphotoLst = currentNews.getPhotoLst();
        ArrayList<Audio> maudioLst = currentNews.getAudioLst();
        ArrayList<Video> mvideoLst = currentNews.getVideoLst();
        // Parts are added in the order photos, audio, videos. Each part is named by the media
        // item's name and reads the file at its path. A null or empty list adds nothing.
        List<HttpClientUtil.FormFile> fileList = new ArrayList<HttpClientUtil.FormFile>();
        // 添加图片
        if (mphotoLst != null && mphotoLst.size() > 0) {
            for (int i = 0; i < mphotoLst.size(); i++) {
                Photo photoTemp = mphotoLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(photoTemp.getPhotoName());
                formFile.setFile(new File(photoTemp.getPath()));
                fileList.add(formFile);
            }
        }
        // 添加录音
        if (maudioLst != null && maudioLst.size() > 0) {
            for (int i = 0; i < maudioLst.size(); i++) {
                Audio audioTemp = maudioLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(audioTemp.getAudioName());
                formFile.setFile(new File(audioTemp.getPath()));
                fileList.add(formFile);
            }
        }
        // 添加视频
        if (mvideoLst != null && mvideoLst.size() > 0) {
            for (int i = 0; i < mvideoLst.size(); i++) {
                Video videoTemp = mvideoLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(videoTemp.getVideoName());
                formFile.setFile(new File(videoTemp.getPath()));
                fileList.add(formFile);
            }
        }
        boolean createFlag = false;
        try {
            // The combined media size comes back from FileUtil as a string. If it cannot be
            // parsed, the exception lands in the catch block and the method returns false before
            // any request is made.
            double total = Double.parseDouble(FileUtil.getFileSize(mphotoLst,
                    maudioLst, mvideoLst));
            UploadProgressHandler postData = new UploadProgressHandler();
            postData.setTotalFile(total);

            LogUtil.debug("Upload a news");

            // Step one sends an empty file list, so only the text fields reach the create
            // endpoint.
            byte[] b = HttpClientUtil.postAsMultipart(url, parmeMap,
                    new ArrayList<HttpClientUtil.FormFile>(0), postData);
            String resultString = new String(b);
            JSONObject jsonObj = new JSONObject(resultString);
            // The ID arrives as a string and is parsed to an int; a non-numeric value throws into
            // the catch block. A negative ID skips setting the creator but is still stored as the
            // server ID.
            int serverid = Integer.parseInt(jsonObj.getString("newsId"));
            if (serverid == 0) {
                createFlag = false;
                return createFlag;
            } else if (serverid > 0) {
                currentNews.setCreaterID(currentUser.getServerID());
            }
            currentNews.setServerID(serverid);

            LogUtil.debug("Upload step 1 finished, create a news: "
                    + currentNews.getServerID());

            // 上传发送微网志
            String sharedStatus = "@手机记者 分享: " + currentNews.getTitle() +
                    " " + NEWS_SHARED_LINK + currentNews.getServerID();

            // Each share method reads the flag the dialog stored in ApplicationContext and sets it
            // back to false, so one selection yields at most one share.
            shareToSinaWeibo(sharedStatus);
            shareToTencentWeibo(sharedStatus);

            LogUtil.debug("Upload step 2 finished, share to weibo");

            // 创建成功时
            String updateNewsUrl = ApplicationContext.getUpdateNewsUrl(getContext());
            // parmeMap is reused, so step three repeats every step-one field and adds the new
            // server ID under "newId".
            parmeMap.put("newId", String.valueOf(currentNews.getServerID()));
            byte[] b1 = HttpClientUtil.postAsMultipart(updateNewsUrl, parmeMap,
                    fileList, postData);
            String resultString1 = new String(b1);
            JSONObject jsonObj1 = new JSONObject(resultString1);
            int result = jsonObj1.getInt("result");

            LogUtil.debug("Upload step 3 finished, result: " + result);

            // Any result other than -200 leaves createFlag false and the local record unchanged,
            // even though the server record from step one exists.
            if (result == -200) {
                newsManager.updateNews(currentNews);
                createFlag = true;
            }
        } catch (Exception e) {
            LogUtil.error("Create News Server :", e);
            createFlag = false;
        }

        return createFlag;
    }

    /**
     * Blocking single-request update for a news that already has a server ID. It sends the text
     * fields, the user's ticket and every media file to the update endpoint. The result "-200"
     * returns true. "-100", any other value or an exception returns false.
     */
    @SuppressWarnings("static-access")
    public boolean updateNews(News currentNews) {
        boolean createFlag = false;
        String url = ApplicationContext.getUpdateNewsUrl(context);
        Map<String, String> parmeMap = new HashMap<String, String>();
        parmeMap.put("title", currentNews.getTitle());
        parmeMap.put("newId", String.valueOf(currentNews.getServerID()));
        parmeMap.put("content", currentNews.getComment());
        String createTime = currentNews.getCreateTime();
        createTime = createTime.replace("上午", "");
        createTime = createTime.replace("-", "/");
        createTime = createTime.replace("下午", "");
        parmeMap.put("createtime", createTime);
        parmeMap.put("location", currentNews.getAddress().getAddress());
        parmeMap.put("lat", String.valueOf(currentNews.getAddress().getLat()));
        parmeMap.put("lon", String.valueOf(currentNews.getAddress().getLon()));
        parmeMap.put("sysTag", "2");
        // Appending "" turns a null ticket into the text "null" instead of putting null into the
        // map.
        parmeMap.put("ticket", currentUser.getTicket() + "");
        ArrayList<Photo> mphotoLst = currentNews.getPhotoLst();
        ArrayList<Audio> maudioLst = currentNews.getAudioLst();
        ArrayList<Video> mvideoLst = currentNews.getVideoLst();
        List<HttpClientUtil.FormFile> fileList = new ArrayList<HttpClientUtil.FormFile>();
        // 添加图片
        if (mphotoLst != null && mphotoLst.size() > 0) {
            for (int i = 0; i < mphotoLst.size(); i++) {
                Photo photoTemp = mphotoLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(photoTemp.getPhotoName());
                formFile.setFile(new File(photoTemp.getPath()));
                fileList.add(formFile);
            }
        }
        // 添加录音
        if (maudioLst != null && maudioLst.size() > 0) {
            for (int i = 0; i < maudioLst.size(); i++) {
                Audio audioTemp = maudioLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(audioTemp.getAudioName());
                formFile.setFile(new File(audioTemp.getPath()));
                fileList.add(formFile);
            }
        }
        // 添加视频
        if (mvideoLst != null && mvideoLst.size() > 0) {
            for (int i = 0; i < mvideoLst.size(); i++) {
                Video videoTemp = mvideoLst.get(i);
                HttpClientUtil.FormFile formFile = new HttpClientUtil.FormFile();
                formFile.setName(videoTemp.getVideoName());
                formFile.setFile(new File(videoTemp.getPath()));
                fileList.add(formFile);
            }
        }
        try {
            PostData data = new PostData();
            byte[] b = HttpClientUtil.postAsMultipart(url, parmeMap, fileList,
                    data);
            String resultString = new String(b);
            JSONObject jsonObj = new JSONObject(resultString);
            String getResult = jsonObj.getString("result");
            if ("-100".equals(getResult)) {
                createFlag = false;

            } else if ("-200".equals(getResult)) {
                createFlag = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
            createFlag = false;
        }
        return createFlag;
    }

    /**
     * Blocking GET that asks the state endpoint for one news by ID with the user's ticket and
     * returns the integer "status" field. Any failure is logged and returns 0, so a caller cannot
     * tell a failure from a status of 0.
     */
    public int checkNewsState(int newsid) {
        int checkFlag = 0;
        String url = ApplicationContext.getNewsStateUrl(getContext());
        Map<String, String> httpParams = new HashMap<String, String>();
        httpParams.put("action", "getStatusById");
        httpParams.put("newsId", String.valueOf(newsid));
        httpParams.put("ticket", currentUser.getTicket());
        try {
            String resultString = HttpClientUtil
                    .getStringByGet(url, httpParams);
            JSONObject jsonObj = new JSONObject(resultString);
            checkFlag = jsonObj.getInt("status");
        } catch (Exception e) {
            LogUtil.error("Check News State", e.fillInStackTrace());
        }
        return checkFlag;

    }

    // 创建的任务没有执行，直接返回当前的创建状态
    public boolean loadUpdateNews(News currentNews) {
        new AsyncTask<Integer, Integer, Integer>() {

            @Override
            protected Integer doInBackground(Integer... params) {
                return null;
            }

        };
        return isCreate;
    }

    // 拟对单个数据进行重新初始化 删除初始化数据
    public void initMyNews(News doNews, int position) {
        // Replaces the row at position. The entry is removed from both lists and the rebuilt one
        // is appended, so the item moves to the end: in a three-row list, position 0 ends up at
        // index 2. The position must be valid in both lists, and the call must come from the UI
        // thread because it notifies the adapter.
        myNewsListData.remove(position);
        myNewsLst.remove(position);
        HashMap<String, Object> tempMap = new HashMap<String, Object>();
        tempMap.put("newsTitle", doNews.getTitle());
        tempMap.put("newsID", doNews.getNewsID());
        // A server ID of -1 marks the row type as -1; otherwise the row shows the news state.
        if (doNews.getServerID() == -1) {
            tempMap.put("newsType", -1);
        } else {
            tempMap.put("newsType", doNews.getState());
        }
        tempMap.put("address", doNews.getAddress().getAddress());
        tempMap.put("createTime", doNews.getCreateTime());
        myNewsLst.add(doNews);
        myNewsListData.add(tempMap);
        simpleAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server for the state first and updates only when it is 2 or 3. In any other state
     * nothing is sent, and the method returns updateFlag as an earlier call left it.
     */
    public boolean updateServerNews(News currentNews) {
        int newsState = checkNewsState(currentNews.getServerID());
        if (newsState == 2 || newsState == 3) {
            updateFlag = updateNews(currentNews);
            if (updateFlag) {
                initMyNews(currentNews, currentPostion);
            }
        }
        return updateFlag;
    }

    // 上传单条新闻
    public boolean uploadServerNews(News currentNews, View view, int position) {
        // Starts an upload task for one row and returns at once. The value returned is isUploaded
        // as a previous upload set it, not the result of this one.
        if (currentNews != null) {
            // onPreExecute hides the row's edit bar and shows its progress layout, doInBackground
            // runs createServerNews, and onPostExecute swaps the layouts back and updates the row
            // on the UI thread.
            AsyncTask<Integer, Integer, Boolean> asy = new AsyncTask<Integer, Integer, Boolean>() {

                TextView txt_shuju;
                ProgressBar pross_horizontal;
                LinearLayout lyotPrograss;
                LinearLayout lyotEdit;

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    isUploaded = result;
                    lyotPrograss = (LinearLayout) view
                            .findViewById(R.id.lyotPrograss);
                    lyotEdit = (LinearLayout) view.findViewById(R.id.lyotEdit);
                    lyotPrograss.setVisibility(View.GONE);
                    lyotEdit.setVisibility(View.VISIBLE);
                    if (result) {
                        // State -1 means never uploaded. On success the row moves to the end with
                        // type 2, and the news is marked 2 and saved locally. States 2, 3 and 4
                        // rebuild the row from the current state through initMyNews.
                        if (currentNews.getState() == -1) {
                            myNewsListData.remove(position);
                            myNewsLst.remove(position);
                            myNewsLst.add(currentNews);
                            HashMap<String, Object> tempMap = new HashMap<String, Object>();
                            tempMap.put("newsTitle", currentNews.getTitle());
                            tempMap.put("newsID", currentNews.getNewsID());
                            tempMap.put("newsType", 2);
                            tempMap.put("address", currentNews.getAddress()
                                    .getAddress());
                            tempMap.put("createTime",
                                    currentNews.getCreateTime());
                            myNewsListData.add(tempMap);
                            simpleAdapter.notifyDataSetChanged();
                            currentNews.setState(2);
                            newsManager.updateNews(currentNews);
                        } else if (currentNews.getState() == 3
                                || currentNews.getState() == 2
                                || currentNews.getState() == 4) {
                            initMyNews(currentNews, position);
                        }
                        Toast.makeText(getContext(), "上传新闻成功", Toast.LENGTH_LONG)
                                .show();
                    } else {
                        MessageBox.show(context, "上传新闻失败！", null);
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The layouts are looked up in the row view passed in, so the caller must pass
                    // the view drawn for this position.
                    lyotPrograss = (LinearLayout) view
                            .findViewById(R.id.lyotPrograss);
                    lyotEdit = (LinearLayout) view.findViewById(R.id.lyotEdit);
                    lyotEdit.setVisibility(View.GONE);
                    lyotPrograss.setVisibility(View.VISIBLE);

                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                }

                @Override
                protected Boolean doInBackground(Integer... params) {
                    // Runs the whole create, share and send sequence on the worker thread.
                    isCreate = createServerNews(currentNews);
                    return isCreate;
                }
            };
            asy.execute(currentNews.getState());
            // Registered under the row position so that row's stop button can cancel it.
            asyncTaskList.put(position, asy);
        }

        // Clearing the attribute stops getView from starting the same upload again the next time
        // the row is drawn.
        ApplicationContext.setAttribute("broadnewID", null);
        return isUploaded;
    }

    /**
     * Runs the same upload as uploadServerNews but shows a modal progress dialog instead of the
     * row's progress layout. On success the row at currentPostion moves to the end with the news'
     * current state. It returns isCreate at once, before the task finishes.
     */
    public boolean createServer(final News news) {
        AsyncTask<Integer, Integer, Boolean> asy = new AsyncTask<Integer, Integer, Boolean>() {
            private ProgressDialog proDialog;

            @Override
            protected void onPreExecute() {
                proDialog = ProgressDialog.show(context, "",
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
                    MessageBox.show(context, getResources().getString(
                            R.string.uploadSuc), null);
                    myNewsListData.remove(currentPostion);
                    myNewsLst.remove(currentPostion);
                    myNewsLst.add(news);
                    HashMap<String, Object> tempMap = new HashMap<String, Object>();
                    tempMap.put("newsTitle", news.getTitle());
                    tempMap.put("newsID", news.getNewsID());
                    tempMap.put("newsType", news.getState());
                    tempMap.put("address", news.getAddress().getAddress());
                    tempMap.put("createTime", news.getCreateTime());
                    myNewsListData.add(tempMap);
                    simpleAdapter.notifyDataSetChanged();
                    LogUtil.debug("Post Ex  -- State= " + news.getState());
                } else {
                    MessageBox.show(context, getResources().getString(
                            R.string.serverError), null);
                }
                super.onPostExecute(result);
            }
        };
        asy.execute(0);
        return isCreate;
    }

    /**
     * Blocking GET to the delete endpoint with the user and news IDs. It returns the JSON "flag".
     * On any failure it shows the server error message and returns false.
     */
    public boolean deleteServerNews(int newsid, int userid) {
        String url = ApplicationContext.getDeleNewsUrl(getContext());

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userid", String.valueOf(userid));
        paramsMap.put("newsId", String.valueOf(newsid));
        boolean isDelete = false;
        try {
            String resultString = HttpClientUtil.getStringByGet(url, paramsMap);
            // 检测删除结果
            JSONObject jsonObj = new JSONObject(resultString);
            isDelete = jsonObj.getBoolean("flag");
        } catch (Exception e) {
            LogUtil.error("Delete News ", e.fillInStackTrace());
            MessageBox.show(context, this.getResources().getString(
                    R.string.serverError), null);
        }
        return isDelete;
    }

    /**
     * Marks the load as started before the task runs, so isHasInitMyNews is true even while
     * loading. The background step builds the rows and the adapter, and the UI step binds the
     * adapter, shows a notice when there are no rows, and sets isInit.
     */
    public void myNewsInit() {
        // 初始化我的新闻线程
        hasInitMyNews = true;
        asy = new AsyncTask<Integer, Integer, Integer>() {
            private ProgressDialog deliog;

            @Override
            protected void onPreExecute() {
                deliog = ProgressDialog.show(MyNewsView.this.getContext(),
                        null, getResources().getString(R.string.myNewsInit));

                super.onPreExecute();

            }

            @Override
            protected Integer doInBackground(Integer... params) {
                // This replaces the static list reference. The adapter created next wraps the new
                // list, and getMyNewsData has already replaced myNewsLst, so both lists stay
                // aligned.
                myNewsListData = getMyNewsData();

                LogUtil.debug("MyNews List Size="
                        + MyNewsView.myNewsListData.size());

                simpleAdapter = new MyNewsSimpleAdapter(context,
                        MyNewsView.myNewsListData, R.layout.mynews_item,
                        new String[] { "newsTitle", "newsType", "address",
                                "createTime" }, new int[] { R.id.newsTitle,
                                R.id.newsType, R.id.address, R.id.createTime });
                return null;

            }

            @Override
            protected void onPostExecute(Integer result) {
                deliog.dismiss();
                // The adapter is bound only if initComponent has already found the list view.
                if (listViewMyNews != null) {
                    listViewMyNews.setAdapter(simpleAdapter);
                    if (listViewMyNews.getCount() == 0) {
                        Toast.makeText(getContext(),
                                getResources().getString(R.string.noNews),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                isInit = true;
                super.onPostExecute(result);
            }

        };
        asy.execute(0);
    }

    /**
     * Call once after construction. It inflates the layout into this view, wires the back and
     * refresh buttons, resolves the current user and starts the first load.
     */
    public void initComponent() {
        LayoutInflater factory = LayoutInflater.from(context);
        factory.inflate(R.layout.mynews_list, this);
        listViewMyNews = (ListView) findViewById(R.id.lvMyNews);
        btn_newstate = (Button) findViewById(R.id.btn_newstate);
        btn_my_back = (Button) findViewById(R.id.btn_my_back);
        btn_my_back.setOnClickListener(new Button.OnClickListener() {
            // The context is cast to Activity here and in several other places, so this view must
            // be created with an Activity context.
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();

            }
        });
        btn_newstate.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no rows nothing is sent. Otherwise the button stays disabled until the
                // refresh task finishes, so two refreshes cannot overlap.
                if (myNewsListData.size() == 0) {
                    Toast.makeText(context, "暂无新闻", Toast.LENGTH_SHORT).show();
                } else {
                    btn_newstate.setEnabled(false);
                    Toast.makeText(MyNewsView.this.getContext(),
                            "正在更新数据..请稍等", Toast.LENGTH_LONG).show();
                    ((Activity) context).setProgressBarVisibility(true);

                    // For each news, in list order, the task fetches the server status. The
                    // answers "100" or "1", or a failed request, keep the type the row already
                    // shows; any other answer becomes the new type. For example, "3" turns the row
                    // to 3, while "1" leaves a row showing 2 at 2. The results are then saved
                    // locally per user.
                    AsyncTask<Integer, Integer, Integer> asy = new AsyncTask<Integer, Integer, Integer>() {

                        String stateID = "";

                        @Override
                        protected void onProgressUpdate(Integer... values) {
                            super.onProgressUpdate(values);
                        }

                        @Override
                        protected Integer doInBackground(Integer... params) {
                            // 状态更新..根据ID将所有新闻状态进行更改
                            newsManager = new NewsManager(context);
                            myNewsListIDData.clear();
                            // newsList is the same list object as myNewsLst, so index i matches
                            // row i of myNewsListData.
                            newsList = myNewsLst;
                            for (int i = 0; i < newsList.size(); i++) {
                                // This URL is built from string resources, not from
                                // ApplicationContext as checkNewsState does.
                                String url = getResources().getString(
                                        R.string.newsCollectUrl)
                                        + getResources().getString(
                                                R.string.newsAction);
                                HashMap<String, Object> paramMap = new HashMap<String, Object>();
                                paramMap.put("action", "getStatusById");
                                paramMap.put("newsId", newsList.get(i).getServerID());
                                paramMap.put("ticket", currentUser.getTicket());
                                try {
                                    String getStateID = HttpClientUtil
                                            .getStringByGet(url, paramMap);
                                    JSONObject jat = new JSONObject(getStateID);
                                    stateID = jat.getString("status");
                                    if ("100".equals(stateID)
                                            || "1".equals(stateID)) {
                                        stateID = myNewsListData.get(i)
                                                .get("newsType").toString();
                                    }
                                } catch (Exception e) {
                                    // 取不到状态时保留当前显示的状态
                                    stateID = myNewsListData.get(i)
                                            .get("newsType").toString();
                                }
                                paramMap.put("serverID", newsList.get(i)
                                        .getServerID());
                                // The new type is stored as a String, while other paths store
                                // Integers. getView parses both through String.valueOf. The change
                                // appears on screen only after onPostExecute notifies the adapter.
                                myNewsListData.get(i).put("newsType", stateID);
                                paramMap.put("state", stateID);
                                paramMap.put("create",
                                        currentUser.getServerID());
                                paramMap.put("newsID", newsList.get(i)
                                        .getNewsID());
                                myNewsListIDData.add(paramMap);
                            }
                            newsManager.updateNewState(myNewsListIDData,
                                    currentUser.getServerID());

                            return null;

                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            super.onPostExecute(result);
                            // The adapter is notified on the UI thread because the row maps were
                            // changed in the background.
                            simpleAdapter.notifyDataSetChanged();
                            ((Activity) context)
                                    .setProgressBarIndeterminateVisibility(false);
                            btn_newstate.setEnabled(true);
                            Toast.makeText(getContext(), "数据更新完成",
                                    Toast.LENGTH_LONG).show();

                        }

                        @Override
                        protected void onPreExecute() {
                            ((Activity) context).setTitle("数据正在更新中，请稍候.....");
                            ((Activity) context)
                                    .setProgressBarIndeterminateVisibility(true);

                            super.onPreExecute();
                        }

                    };
                    asy.execute(0);
                }
            }
        });
        // 获取当前用户：
        // 这个代码不能删，平台对我的新闻的判断目前要依赖登录用户
        currentUser = (User) ApplicationContext.getAttribute("currentUser");
        // When ApplicationContext holds no user, or one whose server ID is 0 or less, the user
        // comes from UserManager. This must happen before myNewsInit, because loading queries news
        // by this user's server ID.
        if (currentUser == null || currentUser.getServerID() <= 0) {
            UserManager userManager = new UserManager(context);
            currentUser = userManager.getCurrentUser();
        }
        myNewsInit();

    }

    private List<News> newsList;

    /**
     * Replaces myNewsLst with the user's stored news and builds one row map per item. A news with
     * server ID 0 shows its local state. Any other news makes one blocking checkNewsState call, so
     * this must run off the UI thread, and a failed check shows 0. No news returns an empty list.
     */
    public List<HashMap<String, Object>> getMyNewsData() {
        myNewsLst = newsManager.getAllNewsByID(currentUser.getServerID());
        List<HashMap<String, Object>> newsList = new ArrayList<HashMap<String, Object>>();

        if (myNewsLst != null && myNewsLst.size() > 0) {
            for (int i = 0; i < myNewsLst.size(); i++) {
                HashMap<String, Object> tempMap = new HashMap<String, Object>();
                News tempNews = myNewsLst.get(i);
                Address address = tempNews.getAddress();
                tempMap.put("newsID", tempNews.getNewsID());
                tempMap.put("newsTitle", tempNews.getTitle());
                if (tempNews.getServerID() == 0) {
                    tempMap.put("newsType", tempNews.getState());
                } else {
                    tempMap.put("newsType",
                            checkNewsState(tempNews.getServerID()));
                }
                tempMap.put("address", address.getAddress());

                tempMap.put("createTime", tempNews.getCreateTime());
                newsList.add(tempMap);
            }
        }
        return newsList;
    }

    public boolean isHasInitMyNews() {
        return hasInitMyNews;
    }

    public boolean isInit() {
        return isInit;
    }

    public void setInit(boolean isInit) {
        this.isInit = isInit;
    }

    /**
     * Set by every constructor. The dialogs, toasts and Activity casts in this class use it.
     */
    private Context context;
    private boolean hasInitMyNews = false;

    // myNewsSimpleAdapter
    class MyNewsSimpleAdapter extends SimpleAdapter {
        /**
         * Draws each row itself instead of using SimpleAdapter's binding, and wires that row's
         * stop, upload, delete, detail and tap handlers. It keeps the list it was created with,
         * which is the static list at that moment.
         */
        private List<HashMap<String, Object>> newsLst = new ArrayList<HashMap<String, Object>>();

        public MyNewsSimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {

            super(context, data, resource, from, to);

            newsLst = (List<HashMap<String, Object>>) data;

        }

        @Override
        public int getCount() {
            // The count follows the static list, which myNewsInit also handed to the constructor.
            return myNewsListData.size();
        }

        @Override
        public Object getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {

            LinearLayout view = (LinearLayout) convertView;
            // The News is looked up at the same position as the row map, which relies on the two
            // lists staying aligned.
            final News doNews = myNewsLst.get(position);
            final Map<String, Object> newsMap = newsLst.get(position);
            // Recycled views are reused, but every listener is reattached on each call, so each
            // handler refers to the current position and news.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = (LinearLayout) inflater.inflate(R.layout.mynews_item,
                        null);
            }
            final View viewnew = view;
            Button btn_stop = (Button) view.findViewById(R.id.btn_stop);
            // Cancels the upload task registered for this position and restores the edit bar in
            // place of the progress layout.
            btn_stop.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    AsyncTask<Integer, Integer, Boolean> asy = asyncTaskList
                            .get(position);
                    asy.cancel(true);
                    LinearLayout lyotEdit = (LinearLayout) viewnew
                            .findViewById(R.id.lyotEdit);
                    LinearLayout lyotPrograss = (LinearLayout) viewnew
                            .findViewById(R.id.lyotPrograss);
                    lyotPrograss.setVisibility(View.GONE);
                    lyotEdit.setVisibility(View.VISIBLE);

                }
            });
            // 直接从Map中取出所有的数据
            TextView txtTitle = (TextView) view.findViewById(R.id.newsTitle);
            txtTitle.setText(String.valueOf(newsMap.get("newsTitle")));

            TextView txtType = (TextView) view.findViewById(R.id.newsType);
            String type = String.valueOf(newsMap.get("newsType"));
            // The stored type may be an Integer or a String. It is turned into text, trimmed,
            // parsed and mapped to a label by News.getNewsState.
            txtType.setText(News.getNewsState(getContext(), Integer
                    .parseInt(type.trim())));

            TextView txtAddres = (TextView) view.findViewById(R.id.address);
            txtAddres.setText(String.valueOf(newsMap.get("address")));

            TextView txtCreateTime = (TextView) view
                    .findViewById(R.id.createTime);
            txtCreateTime.setText(String.valueOf(newsMap.get("createTime")));

            Button btnUpload = (Button) view.findViewById(R.id.btnUpload);

            // Types 2 and 4 are refused with a message. Otherwise the position is remembered and
            // the share dialog opens in main-list mode, so confirming uploads straight from this
            // row.
            btnUpload.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    int type = Integer.parseInt(String.valueOf(newsMap
                            .get("newsType")));
                    if (2 == type || 4 == type) {
                        MessageBox.show(MyNewsView.this.context, "新闻正在等待审核,请勿修改!", null);
                        return;
                    }
                    currentPostion = position;
                    MyDialogWeiboChoose weiboChoose = new MyDialogWeiboChoose(
                            MyNewsView.this.context, doNews, ApplicationContext.WEIBO_MAINLIST);
                    // The dialog takes the row view last drawn for this position; uploadServerNews
                    // toggles that view's progress layout.
                    weiboChoose.setView(viewList.get(position));
                    weiboChoose.setPosition(position);
                    weiboChoose.show();

                }
            });

            Button btnDelete = (Button) view.findViewById(R.id.btnDelete);
            // Only the local record and the row are removed here; deleteServerNews is not called.
            // The positive slot carries the cancel label and does nothing, and the negative slot
            // performs the delete.
            btnDelete.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    currentPostion = position;
                    AlertDialog.Builder blg = new AlertDialog.Builder(context);
                    blg.setTitle("确定要删除当前记录吗?");
                    blg.setPositiveButton("取   消", null);
                    blg.setNegativeButton("确   定",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    isInit = true;
                                    boolean isDelete = true;
                                    if (isDelete) {
                                        newsManager.deleteNews(doNews
                                                .getNewsID());
                                        myNewsListData.remove(position);
                                        myNewsLst.remove(position);
                                        simpleAdapter
                                                .notifyDataSetChanged();
                                        viewList.remove(position);
                                        MessageBox.show(
                                                context,
                                                getResources()
                                                        .getString(
                                                                R.string.deleteSuc),
                                                null);

                                    } else {
                                        MessageBox.show(
                                                context,
                                                getResources()
                                                        .getString(
                                                                R.string.deleteError),
                                                null);
                                    }
                                }
                            });
                    blg.show();
                }
            });
            // 获取编辑按钮的根布局
            final LinearLayout lyotButton = ((LinearLayout) view
                    .findViewById(R.id.lyotEdit));
            Button btnShowDetail = (Button) view.findViewById(R.id.btnshowView);
            // Opens the detail screen only for states -1 and 3. The News is handed over through
            // the "currentNews" attribute of ApplicationContext, not through the Intent.
            btnShowDetail.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    News news = myNewsLst.get(position);

                    if (news.getState() == -1 || news.getState() == 3) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), DetailNewsActivity.class);
                        ApplicationContext.getInstance().setAttribute(
                                "currentNews", news);

                        getContext().startActivity(intent);
                    } else {

                        MessageBox.show(MyNewsView.this.context, "新闻正在等待审核,请勿修改!",
                                null);
                    }
                }
            });

            // Tapping the row toggles its edit bar using the flag shared by all rows.
            view.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    if (isShowButton) {

                        lyotButton.setVisibility(View.VISIBLE);
                        isShowButton = false;

                    } else {
                        lyotButton.setVisibility(View.GONE);
                        isShowButton = true;
                    }
                }
            });
            // Keeps the latest view for this position so the share dialog can find it.
            viewList.put(position, view);
            // 当在微博中发布新闻的时候会自动上传新闻
            if (ApplicationContext.getAttribute("broadnewID") != null) {
                // When the detail screen's share dialog has stored "broadnewID" and returned to
                // the main screen, the row whose news ID matches starts its upload as soon as it
                // is drawn. uploadServerNews clears the attribute so the upload starts only once.
                int newsID = Integer.parseInt(newsMap.get("newsID").toString());
                if (Integer.parseInt(ApplicationContext.getAttribute(
                        "broadnewID").toString()) == newsID) {
                    uploadServerNews(doNews, viewList.get(position), position);
                }
            }

            return view;

        }
    }

    /**
     * Dialog with one checkbox for Sina Weibo and one for Tencent Weibo. The choices go to the
     * "WeiBoIsChecked" and "TXWeiBoIsChecked" attributes, which the share methods read during
     * createServerNews. Confirming either hands the news to the main screen, in detail mode, or
     * uploads it at once, in main-list mode. In main-list mode the caller must call setView and
     * setPosition before show.
     */
    public class MyDialogWeiboChoose extends Dialog implements
            android.view.View.OnClickListener {

        private Context context;
        private Button btn_choose_cancell;
        private Button btn_choose_comite;
        private CheckBox chek;
        private CheckBox che_chooseTengxun;
        private News currentNews;
        private int weiboActivityType;
        private View view;
        private int position;

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public View getView() {
            return view;
        }

        public void setView(View view) {
            this.view = view;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The no-title feature must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_choose);
            btn_choose_comite = (Button) findViewById(R.id.btn_choose_comite);
            btn_choose_cancell = (Button) findViewById(R.id.btn_choose_cancell);
            che_chooseTengxun = (CheckBox) findViewById(R.id.che_chooseTengxun);
            che_chooseTengxun
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            // 将按钮是否被选置入缓存中
                            ApplicationContext.getInstance().setAttribute(
                                    "TXWeiBoIsChecked", isChecked);
                        }
                    });
            chek = (CheckBox) findViewById(R.id.che_choose);
            // Checking the Sina box records true only when an account is bound. Otherwise the user
            // is asked to bind one: declining unchecks the box, and confirming requests a token
            // and either records true or unchecks the box. Unchecking fires this listener again,
            // which stores false.
            chek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {
                    if (isChecked) {

                        final SinaWeibo sinaWeibo = new SinaWeibo(context);
                        if (sinaWeibo.isBinded()) {
                            ApplicationContext.getInstance().setAttribute(
                                    "WeiBoIsChecked", isChecked);
                        } else {
                            AlertDialog.Builder blg = new AlertDialog.Builder(
                                    context);
                            blg.setTitle("提示");
                            blg.setMessage("确认绑定新浪微博账号？");
                            blg.setPositiveButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            chek.setChecked(false);
                                            dialog.dismiss();
                                        }
                                    });
                            blg.setNegativeButton("确认",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();

                                            try {
                                                sinaWeibo.requestToken();

                                                if (!sinaWeibo.isBinded()) {
                                                    chek.setChecked(false);
                                                } else {
                                                    ApplicationContext.getInstance().setAttribute(
                                                            "WeiBoIsChecked", true);
                                                }
                                            } catch (WeiboException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            blg.show();
                        }
                    } else {
                        ApplicationContext.getInstance().setAttribute(
                                "WeiBoIsChecked", false);
                    }

                }
            });
            btn_choose_cancell.setOnClickListener(this);
            btn_choose_comite.setOnClickListener(this);
        }

        public MyDialogWeiboChoose(Context context, News currentNews, int weiboActivityType) {
            super(context);
            this.context = context;
            this.currentNews = currentNews;
            this.weiboActivityType = weiboActivityType;

        }

        @Override
        public void onClick(View v) {
            // Cancel clears both share flags, so a later upload does not share.
            if (R.id.btn_choose_cancell == v.getId()) {
                // 取消时不分享
                ApplicationContext.getInstance().setAttribute("WeiBoIsChecked", false);
                ApplicationContext.getInstance().setAttribute("TXWeiBoIsChecked", false);
                dismiss();
            } else if (R.id.btn_choose_comite == v.getId()) {
                dismiss();
                // Detail mode stores the news ID as "broadnewID", opens MainActivity with the
                // "juge" extra and closes the current activity. The list's getView then starts the
                // upload when it draws the matching row.
                if (weiboActivityType == ApplicationContext.WEIBO_DETAIL) {
                    // 当选中微博后跳转主界面并显示对应的界面
                    ApplicationContext.getInstance().setAttribute("broadnewID",
                            currentNews.getNewsID());
                    Intent intent = new Intent();
                    intent.putExtra("juge", true);
                    intent.setClass(context, MainActivity.class);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                } else if (ApplicationContext.WEIBO_MAINLIST == weiboActivityType) {

                    // Uses the row view and position set by the list's upload button.
                    uploadServerNews(currentNews, getView(), getPosition());
                }
            }

        }

    }

    /**
     * Called on the upload worker thread. When the stored flag reads true and an account is bound,
     * the status is posted. A failure is logged and reported with a toast posted through
     * runOnUiThread. Once the flag reads true it is reset to false, whatever the outcome.
     * Boolean.valueOf over toString accepts a stored Boolean or String.
     */
    @SuppressWarnings("deprecation")
    private void shareToSinaWeibo(String status) {
        // 获取微博是否被选
        if (null != (ApplicationContext.getAttribute("WeiBoIsChecked"))) {
            String checked = ApplicationContext.getAttribute("WeiBoIsChecked")
                    .toString();
            boolean weiBoIsChecked = Boolean.valueOf(checked);
            if (weiBoIsChecked) {

                SinaWeibo sinaWeibo = new SinaWeibo(getContext());

                if (sinaWeibo.isBinded()) {

                    try {
                        sinaWeibo.updateStatus(status);
                        LogUtil.debug("Share to sina weibo: " + status);
                    } catch (WeiboException e) {
                        LogUtil.error("Error when share to sina weibo", e);
                        // 上传在后台线程中进行, 提示放到界面线程显示
                        ((Activity) context).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getContext(), "新浪微博分享失败", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // 使用全局变量将用户选择微博时的状态最为空设置
                ApplicationContext.getInstance().setAttribute("WeiBoIsChecked",
                        false);
            }
        }
    }

    /**
     * When the flag reads true, this opens the Tencent share page in a browser with the
     * URL-encoded status as its title. Whenever the flag is present at all, it is reset to false,
     * even when it was already false.
     */
    private void shareToTencentWeibo(String status) {
        // 获取微博是否被选
        if (null != (ApplicationContext.getAttribute("TXWeiBoIsChecked"))) {
            String txChecked = ApplicationContext.getAttribute("TXWeiBoIsChecked")
                    .toString();
            boolean txWeiBoIsChecked = Boolean.valueOf(txChecked);
            if (txWeiBoIsChecked) {
                // 启动系统浏览器发微博，不调用客户端分享
                Uri uri = Uri
                        .parse("http://v.t.qq.com/share/share.php?title=" + Uri.encode(status));
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(it);

                LogUtil.debug("Share to Tencent weibo: " + status);
            }
            // 使用全局变量将用户选择微博时的状态最为空设置
            ApplicationContext.getInstance().setAttribute("TXWeiBoIsChecked",
                    false);
        }
    }

    /**
     * Progress callback passed to postAsMultipart. It holds the total media size that
     * createServerNews sets before the first request.
     */
    class UploadProgressHandler extends HttpClientPostCallbackHandler {

        private int count = 0;

        private ProgressBar bar;

        public ProgressBar getBar() {
            return bar;
        }

        public void setBar(ProgressBar bar) {
            this.bar = bar;
        }

        private double totalFile;

        public double getTotalFile() {
            return totalFile;
        }

        public void setTotalFile(double totalFile) {
            this.totalFile = totalFile;
        }

        @Override
        public void onPostData(int bytesSent) {
            // Turns bytes sent into a whole percentage of totalFile: 512 sent of 2048 gives 25. A
            // totalFile of 0 makes the double division yield infinity or NaN, which the int cast
            // turns into Integer.MAX_VALUE or 0.
            int i = (int) ((bytesSent / getTotalFile()) * 100);
        }
    }
}
