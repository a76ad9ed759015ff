/*
 * Fills a caller's GridView with one cell per file path and keeps the user's selection in the
 * three static path lists of ApplicationContext, one list per media type. inite or initeNoPath
 * must run first: they set the checkbox mode and type, then initedata builds a data list whose
 * rows all share one map keyed "filePath0", "filePath1" and so on, and attaches an ImageAdapter.
 * Each cell draws the photo itself, or a fixed icon for audio and video, in a WebView. A cell also
 * shows a file name label when type is non-zero and a checkbox when checkbox mode is on. With
 * checkboxes shown, toggles edit the shared lists; without them, a tap hands the file to an
 * external viewer.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.util.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseGridView extends RelativeLayout {

    /**
     * Keys "imgView0" onward, one per path, passed to SimpleAdapter; getView is overridden without
     * calling the superclass, so these keys do not bind anything on screen.
     */
    private String[] from;
    /**
     * Rebuilt by each initedata call that gets a non-null path array, then set on the grid.
     */
    public ImageAdapter adapter;
    private GridView grdView;
    /**
     * When true, cells show checkboxes that edit the selection lists and get no touch listener, so
     * taps never open files.
     */
    private boolean checkBoxFlag;
    /**
     * Media type compared with ApplicationContext.AUDIO_TYPE, VIDEO_TYPE and PHOTO_TYPE; set by
     * the init methods and overwritten from the "type" attribute near the end of each getView
     * call.
     */
    private int type;
    /**
     * Filled only by getChooseFilePath; it holds references to the shared lists, so a caller
     * changing a returned list changes the selection.
     */
    public HashMap<String, ArrayList<String>> chooseFilePath =
            new HashMap<String, ArrayList<String>>();
    /**
     * The one map that every data row points to; initedata replaces it with a new map on each
     * call.
     */
    public HashMap<String, Object> map = new HashMap<String, Object>();
    private String[] fileName;
    /**
     * Count of paths given to the last init call; initeNoPath leaves it unchanged when the array
     * is empty.
     */
    public int fileNumber = 0;
    /**
     * Shared by every cell: the first touch on any cell only sets it, and later touches can open a
     * file; nothing in this class resets it.
     */
    boolean isTouch = false;
    /**
     * When true, drawing a cell checks it and puts its path in the selection list. The first user
     * toggle of any checkbox clears it.
     */
    public boolean selectSign;
    /**
     * Cast to Activity when a cell is tapped, so with checkboxes hidden it must be an Activity;
     * initedata replaces the constructor's value.
     */
    private Context mContext;

    public ChooseGridView(Context context) {
        super(context);
        mContext = context;
    }

    public ChooseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ChooseGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Puts the three shared lists under "audio", "photo" and "video" on every call, so the
     * returned map reflects the current lists.
     */
    public HashMap<String, ArrayList<String>> getChooseFilePath() {
        chooseFilePath.put("audio", ApplicationContext.audioFilePath);
        chooseFilePath.put("photo", ApplicationContext.photoFilePath);
        chooseFilePath.put("video", ApplicationContext.videoFilePath);
        return chooseFilePath;
    }

    // 网格项的数据源
    public class ImageAdapter extends SimpleAdapter {
        /**
         * Rows from the constructor; each row is the same shared map, read by position in getView.
         */
        private ArrayList<HashMap<String, Object>> list =
                new ArrayList<HashMap<String, Object>>();
        private HashMap<String, Object> map = new HashMap<String, Object>();
        /**
         * Used only to get the LayoutInflater for each cell.
         */
        private Context context;

        /**
         * Acts on the outer view's bitmap field and skips it when absent or already recycled, so a
         * second call does nothing.
         */
        public void distoryBitmap() {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        /**
         * The data list must be an ArrayList at runtime or this cast throws ClassCastException;
         * the map type parameters are not checked.
         */
        @SuppressWarnings("unchecked")
        public ImageAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            list = (ArrayList<HashMap<String, Object>>) data;
            this.context = context;
        }


        /**
         * Inflates a fresh cell on every call and ignores convertView, so each redraw also
         * attaches fresh listeners bound to this position.
         */
        @SuppressWarnings("unchecked")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Every entry is the same map, so position only picks the "filePath" + position key.
            map = list.get(position);

            final TextView txtView;
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.gird_item, null);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.chkBox);

            // The label is looked up only for a non-zero type; type here is the value left by the
            // init method or the previous getView call, since it is re-read further down.
            if (type != 0) {
                txtView = (TextView) view.findViewById(R.id.txtView);
            } else
                txtView = null;

            if (checkBoxFlag) {
                checkBox.setVisibility(VISIBLE);
                // In select-all mode, the first drawing of position 0 empties the list for the
                // current type, and every position puts its path in once. A cell drawn again, by a
                // layout pass or a scroll, finds its path already there and changes nothing.
                String path = map.get("filePath" + position).toString();
                if (selectSign) {
                    checkBox.setChecked(true);
                    // With a list of [a, b] and paths [x, y, z]: drawing 0 finds x missing, clears
                    // the list and adds x; drawing 1 and 2 adds y and z, giving [x, y, z].
                    if (position == 0) {
                        if (ApplicationContext.AUDIO_TYPE == type && !ApplicationContext.audioFilePath.contains(path)) {
                            ApplicationContext.audioFilePath.clear();

                        } else if (ApplicationContext.VIDEO_TYPE == type && !ApplicationContext.videoFilePath.contains(path)) {
                            ApplicationContext.videoFilePath.clear();
                        } else if (type == ApplicationContext.PHOTO_TYPE && !ApplicationContext.photoFilePath.contains(path)) {
                            ApplicationContext.photoFilePath.clear();
                        }

                    }
                    if (ApplicationContext.AUDIO_TYPE == type && !ApplicationContext.audioFilePath.contains(path)) {
                        ApplicationContext.audioFilePath.add(path);
                    } else if (ApplicationContext.VIDEO_TYPE == type && !ApplicationContext.videoFilePath.contains(path)) {
                        ApplicationContext.videoFilePath.add(path);
                    } else if (type == ApplicationContext.PHOTO_TYPE && !ApplicationContext.photoFilePath.contains(path)) {
                        ApplicationContext.photoFilePath.add(path);
                    }
                } else {
                    // Not in select-all mode, the box is drawn checked when this cell's path is in
                    // the list, so a redrawn cell keeps the user's choice.
                    checkBox.setChecked(false);
                    if (ApplicationContext.AUDIO_TYPE == type) {
                        // Compares string forms, so a path stored in the list more than once still
                        // just checks the box.
                        for (int n = 0; n < ApplicationContext.audioFilePath.size(); n++) {
                            if (ApplicationContext.audioFilePath.get(n).toString()
                                    .equals(map.get("filePath" + position).toString())) {
                                checkBox.setChecked(true);
                            }
                        }
                    } else if (ApplicationContext.VIDEO_TYPE == type) {
                        for (int n = 0; n < ApplicationContext.videoFilePath.size(); n++) {
                            if (ApplicationContext.videoFilePath.get(n).toString()
                                    .equals(map.get("filePath" + position).toString())) {
                                checkBox.setChecked(true);
                            }
                        }
                    } else if (type == ApplicationContext.PHOTO_TYPE) {
                        for (int n = 0; n < ApplicationContext.photoFilePath.size(); n++) {
                            if (ApplicationContext.photoFilePath.get(n).toString()
                                    .equals(map.get("filePath" + position).toString())) {
                                checkBox.setChecked(true);
                            }
                        }
                    }
                }
                // Attached after the setChecked calls above, so drawing the initial state fires no
                // callback and does not clear selectSign.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {

                        // After any toggle, later getView calls take the branch above that draws
                        // the box from the list.
                        selectSign = false;
                        // Checking appends without testing whether the path is present, so the
                        // list may hold it more than once; the removal branch below removes every
                        // copy.
                        if (checkBox.isChecked()) {
                            if (type == ApplicationContext.AUDIO_TYPE) {
                                ApplicationContext.audioFilePath
                                        .add(map.get("filePath" + position).toString());
                            } else if (type == ApplicationContext.PHOTO_TYPE) {
                                ApplicationContext.photoFilePath
                                        .add(map.get("filePath" + position).toString());
                            } else if (type == ApplicationContext.VIDEO_TYPE) {
                                ApplicationContext.videoFilePath
                                        .add(map.get("filePath" + position).toString());
                            }
                        } else {
                            if (type == ApplicationContext.AUDIO_TYPE) {
                                for (int n = 0; n < ApplicationContext.audioFilePath
                                        .size(); n++) {
                                    if (ApplicationContext.audioFilePath.get(n).toString()
                                            .equals(map.get("filePath" + position).toString())) {
                                        ApplicationContext.audioFilePath.remove(n);
                                        // Stepping back after a removal keeps the next entry from
                                        // being skipped: with [a, b, a] and path a, index 0 is
                                        // removed, n returns to 0, b stays, then index 1 is
                                        // removed, leaving [b].
                                        n--;
                                        // The box is already unchecked here, so this raises no
                                        // further change callback.
                                        checkBox.setChecked(false);
                                    }
                                }
                            } else if (type == ApplicationContext.VIDEO_TYPE) {
                                for (int n = 0; n < ApplicationContext.videoFilePath
                                        .size(); n++) {
                                    if (ApplicationContext.videoFilePath.get(n).toString()
                                            .equals(map.get("filePath" + position).toString())) {
                                        ApplicationContext.videoFilePath.remove(n);
                                        n--;
                                        checkBox.setChecked(false);
                                    }
                                }
                            }
                            if (type == ApplicationContext.PHOTO_TYPE) {
                                for (int n = 0; n < ApplicationContext.photoFilePath
                                        .size(); n++) {
                                    if (ApplicationContext.photoFilePath.get(n).toString()
                                            .equals(map.get("filePath" + position).toString())) {
                                        ApplicationContext.photoFilePath.remove(n);
                                        n--;
                                        checkBox.setChecked(false);
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                checkBox.setVisibility(GONE);
            }
            WebView image = (WebView) view.findViewById(R.id.imgView);
            // Color 0 is fully transparent, so the page background picture shows without an opaque
            // WebView fill.
            image.setBackgroundColor(0);

            // Tap-to-open is attached only when checkboxes are hidden.
            if (!checkBoxFlag) {
                image.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The first touch after creation only sets isTouch; ACTION_DOWN on later
                        // touches opens the file.
                        if (isTouch == true) {
                            int eventaction = event.getAction();

                            switch (eventaction) {
                                case MotionEvent.ACTION_DOWN:

                                    // Prefixes the stored path to form a file URI for the viewer.
                                    String path =
                                            "file:///" + map.get("filePath" + position).toString();
                                    Uri uri = Uri.parse(path);
                                    // The "type" attribute must hold an Integer; null or another
                                    // type makes this cast and unboxing throw.
                                    int playerType =
                                            (Integer) ApplicationContext.getInstance()
                                                    .getAttribute("type");
                                    // Each branch starts ACTION_VIEW with a MIME wildcard for its
                                    // media type; any other type value opens nothing.
                                    if (playerType == ApplicationContext.PHOTO_TYPE) {
                                        Intent intent = new Intent();
                                        intent.setAction("android.intent.action.VIEW");
                                        intent.setDataAndType(uri, "image/*");
                                        ((Activity) mContext).startActivity(intent);
                                    } else if (ApplicationContext.AUDIO_TYPE == playerType) {
                                        Intent intent = new Intent("android.intent.action.VIEW");
                                        intent.setDataAndType(uri, "audio/*");
                                        ((Activity) mContext).startActivity(intent);
                                    } else if (ApplicationContext.VIDEO_TYPE == playerType) {
                                        Intent intent = new Intent("android.intent.action.VIEW");
                                        intent.setDataAndType(uri, "video/*");
                                        ((Activity) mContext).startActivity(intent);
                                    }
                                    break;
                            }
                        } else {
                            isTouch = true;
                        }
                        // False lets the WebView and grid still handle the touch.
                        return false;
                    }
                });
            }

            String value = "";
            // Read after the checkbox code above, so a changed value first affects the checkbox
            // handling of the next getView call.
            type = (Integer) ApplicationContext.getInstance().getAttribute("type");
            // Photos show the file itself; audio and video cells show a fixed asset icon.
            if (type == ApplicationContext.PHOTO_TYPE) {
                value = "file://" + map.get("filePath" + position).toString();
            } else if (type == ApplicationContext.AUDIO_TYPE) {
                value = "file:///android_asset/audio_voice.png";
            } else if (type == ApplicationContext.VIDEO_TYPE) {
                value = "file:///android_asset/create_vadeo1.png";
            }
            // Puts the image in the page as a centered, non-repeating body background, then loads
            // it with no base URL.
            String data =
                    "<html><head></head><body style=\"magin:0;padding:0;background:url("
                            + value + ") " + "no-repeat center center;\" height=\"600\" "
                            + "width=\"500\" onload=\"window.open(document.location, "
                            + "'big', 'fullscreen=yes')\">" + "</body></html>";
            image.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            // The label shows the last path segment: "/sdcard/DCIM/a.jpg" gives "a.jpg".
            if (txtView != null) {
                String content = map.get("filePath" + position).toString();
                String[] file = content.split("/");
                String name = file[file.length - 1];
                txtView.setText(name);
                txtView.setVisibility(View.VISIBLE);
            }
            return view;
        }

    }

    private Bitmap bitmap;

    /**
     * Uses the given type instead of the shared "type" attribute; path must not be null, and an
     * empty array returns at once, leaving grid, adapter and fileNumber as they were.
     */
    public void initeNoPath(boolean viewFlag, int type, String[] path, GridView gridView,
            boolean selectFlag, Context context) {
        this.checkBoxFlag = viewFlag;
        this.type = type;
        String[] pathName = new String[path.length];
        if (path.length > 0) {
            for (int i = 0; i < path.length; i++) {
                String[] name = path[i].split("/");
                pathName[i] = name[name.length - 1];

            }
            fileNumber = path.length;
            initedata(path, pathName, gridView, selectFlag, context);

        } else {
            return;
        }
    }

    /**
     * Does nothing for a null path; otherwise replaces mContext, grdView, selectSign and map,
     * builds one row per path that all reference the same new map, and installs a new adapter.
     */
    private void initedata(String[] path, String[] fileName, GridView gridView,
            boolean selectFlag, Context context) {
        this.mContext = context;
        if (path != null) {

            from = new String[path.length];
            grdView = gridView;
            selectSign = selectFlag;
            ArrayList<HashMap<String, Object>> dataList =
                    new ArrayList<HashMap<String, Object>>();

            map = new HashMap<String, Object>();
            try {
                // For three paths the map ends with "filePath0" to "filePath2" and dataList holds
                // three references to it, so row i reads key "filePath" + i.
                for (int i = 0; i < path.length; i++) {
                    map.put("filePath" + i, path[i].toString());
                    from[i] = "imgView" + i;
                    bitmap = null;
                    dataList.add(map);
                    distoryBitmap();
                }
            } catch (OutOfMemoryError e) {}

            // 获取ImageAdapter

            adapter =
                    new ImageAdapter(mContext, dataList, R.layout.gird_item, from, new int[] {
                            R.id.imgView,}
            );
            // Replaces any adapter set by an earlier init call.
            grdView.setAdapter(adapter);
            grdView.setClickable(true);
            adapter.notifyDataSetChanged();
        } else {
            return;
        }
    }

    /**
     * Takes the type from the shared "type" attribute, which must already hold an Integer, and
     * names from FileUtil.fileName; filePath must not be null, since its length is read before
     * initedata's null check.
     */
    public void inite(String[] filePath, boolean viewFlag, GridView gridView, boolean sign,
            Context context) {
        this.checkBoxFlag = viewFlag;
        type = (Integer) ApplicationContext.getInstance().getAttribute("type");
        fileNumber = filePath.length;
        fileName = FileUtil.fileName;
        initedata(filePath, fileName, gridView, sign, context);
    }

    /**
     * Recycles only a bitmap that is held and not yet recycled, so repeat calls do nothing.
     */
    public void distoryBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
