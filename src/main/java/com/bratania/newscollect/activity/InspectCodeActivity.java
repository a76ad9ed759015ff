/*
 * Completes registration by checking an SMS code. It takes the User stored in ApplicationContext
 * by the enrollment screen, posts the typed code with that user's phone number and password, and
 * reacts to the server's resultCode. Code 100 opens QueDingDialog, whose confirm button logs in
 * through doLogin. Code 300 opens the same dialog in a second mode, where a phone number is sent
 * to the server with method getPassByPhoneNumber. doLogin runs checkUser on an AsyncTask
 * background thread, which turns the login reply into one integer code. A non-negative code makes
 * saveUser store the user with its server ID and ticket, and MainActivity opens; Cancel returns to
 * LoginActivity.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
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
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.manager.UserManager;
import com.bratania.newscollect.model.User;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class InspectCodeActivity extends Activity {

    private Button btn_inspectSure;
    private Button btn_inspectCancell;
    private EditText edt_inspectCode;
    /**
     * Held by the activity, but assigned only by QueDingDialog in its 300 mode.
     */
    private Button btnQueDing;

    private UserManager userManager;
    /**
     * Read from ApplicationContext in onCreate and left null if the attribute is absent.
     * Submitting the code and logging in both read its username and password.
     */
    User currentUser;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenManager.getInstance().popActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ScreenManager.getInstance().pushActivity(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.login_inspectcode);
        userManager = new UserManager(this);
        if (ApplicationContext.getAttribute("currentUser") != null) {
            currentUser = (User) ApplicationContext
                    .getAttribute("currentUser");
        }
        btn_inspectSure = (Button) findViewById(R.id.btn_inspectSure);
        btn_inspectCancell = (Button) findViewById(R.id.btn_inspectCancell);
        edt_inspectCode = (EditText) findViewById(R.id.edt_inspectCode);
        // Cancel opens LoginActivity and finishes this screen, so it leaves the back stack.
        btn_inspectCancell.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(InspectCodeActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        btn_inspectSure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ("".equals(edt_inspectCode.getText().toString())) {
                    MessageBox.show(InspectCodeActivity.this, "请输入验证码", null);
                } else {
                    String url = getResources().getString(R.string.newLoginOrEnroll);
                    // The registration request posts the password and phone number saved by the
                    // enrollment screen, together with the typed code.
                    HashMap<String, String> httpParam = new HashMap<String, String>();
                    httpParam.put("password",currentUser.getPassword());
                    httpParam.put("method", "registUser");
                    httpParam.put("codeWord",edt_inspectCode.getText().toString());
                    httpParam.put("phoneNumber",currentUser.getUsername());
                    try {
                        String backResult = HttpClientUtil.getStringByPost(url, httpParam);
                        JSONObject js = new JSONObject(backResult);
                        // resultCode is read as a string. Only 100, 200, 300 and 400 get a
                        // reaction; any other value leaves the screen unchanged.
                        String result = js.getString("resultCode");
                        if("100".equals(result)){
                            // On success, the dialog in mode 100 offers a button that logs in with
                            // the stored credentials.
                            QueDingDialog dialog = new QueDingDialog(InspectCodeActivity.this);
                            dialog.setState("100");
                            dialog.show();
                        }else if("200".equals(result)){
                            MessageBox.show(InspectCodeActivity.this, "验证码错误！", null);
                        }else if("300".equals(result)){
                            // Mode 300 reveals a number field in the dialog for the
                            // getPassByPhoneNumber request.
                            QueDingDialog dialog = new QueDingDialog(InspectCodeActivity.this);
                            dialog.setState("300");
                            dialog.show();
                        }else if("400".equals(result)){
                            MessageBox.show(InspectCodeActivity.this, "注册失败！", null);
                        }
                        } catch (Exception e) {
                        // Network failures and JSON errors, including a missing resultCode, end up
                        // here.
                        LogUtil.error("Enroll User Fail ",e);
                        MessageBox.show(InspectCodeActivity.this, "连接服务器异常", null);
                    }
                }
            }
        });
    }

    /**
     * Dialog with two modes chosen by state. State must be set, and non-null, before show(),
     * because onCreate runs on the first show and branches on getState().
     */
    class QueDingDialog extends Dialog implements View.OnClickListener {
        private int userID;
        private String state;
        private Button btn_Sure;
        private EditText edt_number;
        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public int getUserID() {
            return userID;
        }

        public void setUserID(int userID) {
            this.userID = userID;
        }

        public QueDingDialog(Context context) {
            super(context);
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.enroll_dialog);

            // Mode 100 wires only the confirm button. Mode 300 also swaps backgrounds, shows
            // lyt_number and wires the close button. Any other state leaves the buttons unwired.
            if (getState().equals("100")) {
                btn_Sure = (Button) (this.findViewById(R.id.btn_Queding));
                btn_Sure.setOnClickListener(this);

            } else if("300".equals(getState())){
                LinearLayout lyt_show = (LinearLayout) (this.findViewById(R.id.lyt_show));
                LinearLayout lyt_number = (LinearLayout) (this.findViewById(R.id.lyt_number));
                Button btn_close = (Button)this.findViewById(R.id.btn_close);
                btn_close.setOnClickListener(this);
                edt_number = (EditText)this.findViewById(R.id.edt_number);
                lyt_show.setBackgroundResource(R.drawable.dlg_ex_bg);
                // Assigns the activity's field, not a dialog field.
                btnQueDing = (Button)this.findViewById(R.id.btn_Queding);
                btnQueDing.setBackgroundResource(R.drawable.btn_back_passworg);
                btnQueDing.setOnClickListener(this);
                lyt_number.setVisibility(View.VISIBLE);
                
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are routed first by state, then by view id. In mode 100 the dialog is
            // dismissed before doLogin shows its progress dialog.
            if ("100".equals(getState())) {
                if (R.id.btn_Queding == v.getId()) {
                    dismiss();
                    doLogin();
                }
            } else if ("300".equals(getState())) {
                if (R.id.btn_close == v.getId()) {
                    dismiss();
                }
                if(R.id.btn_Queding == v.getId()){
                    // An empty number is rejected before any request is made.
                    if(edt_number.getText().toString()==null || "".equals(edt_number.getText().toString())){
                        MessageBox.show(InspectCodeActivity.this, "请填写手机号！", null);
                    }else{
                        String url = getResources().getString(R.string.newLoginOrEnroll);
                        HashMap<String, Object> param = new HashMap<String, Object>();
                        param.put("method","getPassByPhoneNumber");
                        param.put("phoneNumber",edt_number.getText().toString());
                        try {
                            // GET with method getPassByPhoneNumber. This reply is read from the
                            // key State, not resultCode.
                            String value = HttpClientUtil.getStringByGet(url, param);
                            JSONObject json = new JSONObject(value);
                            String passwordValue = json.getString("State");
                            // Empty or 200 reports an error, and 100 reports success with
                            // DiaLogOnclick attached. Any other value shows nothing.
                            if(passwordValue==null || "".equals(passwordValue) || "200".equals(passwordValue)){
                                MessageBox.show(InspectCodeActivity.this, "密码获取错误", null);
                            }else{
                                if("100".equals(passwordValue)){
                                    MessageBox.show(InspectCodeActivity.this, "密码发送成功，请注意查收！", new DiaLogOnclick());
                                }
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            MessageBox.show(InspectCodeActivity.this, "连接服务器异常", null);
                        }
                    }
                }
            }
        }
    }
    /**
     * Confirm handler for the success message. It closes the message, opens LoginActivity and
     * finishes this activity.
     */
    class DiaLogOnclick implements DialogInterface.OnClickListener{
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(InspectCodeActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        
    }
    /**
     * onPreExecute shows a progress dialog on the UI thread, and doInBackground runs the blocking
     * checkUser request. onPostExecute dismisses the dialog and turns the integer code into either
     * a message or a saved login.
     */
    private void doLogin() {
        try {
            new AsyncTask<Integer, Integer, HashMap<String, Object>>() {
                private ProgressDialog dialog;
                private String ticket;

                @Override
                protected void onPreExecute() {
                    dialog = ProgressDialog
                            .show(
                                    InspectCodeActivity.this,
                                    null,
                                    InspectCodeActivity.this.getResources()
                                            .getString(R.string.loginString));
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(HashMap<String, Object> result) {
                    dialog.dismiss();
                    if (result != null) {
                        // userID is stored as an Integer, so toString and then parseInt return the
                        // same number, for example -300 or a server ID such as 42.
                        int jugeResult = Integer.parseInt(result.get("userID")
                                .toString());
                        // The codes mean: -1 is a server or parse failure, -2 is a number rejected
                        // by jugeNumber, and -200 and -300 are server codes 200 and 300. These are
                        // separate ifs, but the values exclude each other, so at most one fires.
                        if (jugeResult == -1) {
                            MessageBox
                                    .show(
                                            InspectCodeActivity.this,
                                            getResources().getString(
                                                    R.string.serverError), null);
                        }
                        if (jugeResult == -2) {
                            MessageBox.show(InspectCodeActivity.this,
                                    getResources().getString(R.string.accFormteError), null);
                        }
                        if (jugeResult == -200) {
                            MessageBox.show(InspectCodeActivity.this,
                                    getResources().getString(R.string.accountError), null);
                        }
                        if (jugeResult == -300) {
                            MessageBox.show(InspectCodeActivity.this, "用户名不存在！", null);
                        }
                        // Any non-negative value is a server user ID. The user is saved with its
                        // ticket before MainActivity opens and this screen finishes.
                        if (jugeResult >= 0) {
                            saveUser(jugeResult, result.get("ticket")
                                    .toString());
                            Intent intent = new Intent();
                            intent.setClass(InspectCodeActivity.this,
                                    MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        MessageBox.show(InspectCodeActivity.this, "服务器连接错误！",
                                null);
                    }
                    super.onPostExecute(result);
                }

                @Override
                protected HashMap<String, Object> doInBackground(
                        Integer... params) {
                    HashMap<String, Object> checkFlag = checkUser();
                    return checkFlag;
                }
            }.execute(0);
        } catch (Exception e) {
            // Only exceptions thrown while starting the task reach this catch, including those
            // from onPreExecute, which execute runs synchronously. Failures inside checkUser are
            // already turned into codes.
            LogUtil.debug("Net Conntection Error!");
            MessageBox.show(this, getResources().getString(R.string.netError),
                    null);
        }
    }

    /**
     * Builds the appLogin POST from currentUser and returns a map holding userID and ticket.
     * userID folds every outcome into one integer: the server ID on 100, -200 on 200, -300 on 300,
     * and -1 on any other code or exception. It is -2 when the number fails jugeNumber, and then
     * no request is sent. The ticket is set only on 100.
     */
    public HashMap<String, Object> checkUser() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String httpUrl = getResources().getString(R.string.newLoginOrEnroll);
        Integer userID = 0;
        String ticket = null;
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("method", "appLogin");
        paramsMap.put("phoneNumber", currentUser.getUsername());
        paramsMap.put("password", currentUser.getPassword());
        if (jugeNumber(currentUser.getUsername())) {
            try {
                String resultString = HttpClientUtil.getStringByPost(httpUrl,
                        paramsMap);
                LogUtil.debug("Login Result received");
                JSONObject jsonObj = new JSONObject(resultString);
                String resultCode = jsonObj.getString("resultCode");
                if ("200".equals(resultCode)) {
                    userID = -200;
                } else if ("300".equals(resultCode)) {
                    userID = -300;
                } else if ("100".equals(resultCode)) {
                    // A non-numeric userId throws, falls into the catch and gives -1.
                    userID = Integer.parseInt(jsonObj.getString("userId"));
                    ticket = jsonObj.getString("ticket");
                } else {
                    userID = -1;
                }
            } catch (Exception e) {
                LogUtil.debug("Login Url:-----" + httpUrl);
                LogUtil.error("Login Exception ", e);
                userID = -1;
            }
        } else {
            userID = -2;
        }
        map.put("userID", userID);
        map.put("ticket", ticket);
        return map;
    }

    /**
     * Attaches the server ID and ticket to currentUser, passes it to userManager.insertUser, and
     * stores it again under "currentUser" in ApplicationContext.
     */
    private void saveUser(Integer serverid,String ticket) {
        currentUser.setServerID(serverid);
        currentUser.setPassword(currentUser.getPassword());
        currentUser.setUsername(currentUser.getUsername());
        currentUser.setTicket(ticket);
        userManager.insertUser(currentUser);
        ApplicationContext.setAttribute("currentUser", currentUser);
    }

    /**
     * Uses the same pattern as EnrollUserActivity.jugeNumber, so any number accepted at enrollment
     * also passes here. For example, 18612345678 passes, while 18112345678 fails and makes
     * checkUser return -2.
     */
    private boolean jugeNumber(String number) {
        // mobile number prefix followed by 8 digits
        String telRegex = "^(13[0-9]|15[013546789]|18[26789])\\d{8}$";
        Pattern phones = Pattern.compile(telRegex);
        Matcher matcher = phones.matcher(number);
        return matcher.matches();
    }

}
