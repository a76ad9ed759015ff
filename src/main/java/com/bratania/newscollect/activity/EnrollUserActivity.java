/*
 * Collects a phone-number username and a password typed twice, checks them locally, then asks the
 * server to send an SMS code before moving on to InspectCodeActivity. On submit the checks run in
 * a fixed order: no empty field, exactly 11 characters, the jugeNumber prefix pattern, matching
 * passwords, then the checkbox ticked. The first failing check shows a message and stops. Only
 * when requestSMSMessage reports resultCode 100 are the credentials put into a User and stored in
 * ApplicationContext under "currentUser", which the next screen reads. The activity pushes itself
 * onto ScreenManager in onCreate and pops itself in onDestroy.
 */
package com.bratania.newscollect.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.ApplicationContext;
import com.bratania.newscollect.common.MessageBox;
import com.bratania.newscollect.common.ScreenManager;
import com.bratania.newscollect.model.User;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EnrollUserActivity extends Activity {

    private Button btnComite;
    private EditText editUsername;
    private EditText editPassword;
    private EditText editRepassword;
    private TextView txt_xieyi;
    private Context context;
    private CheckBox cheXieYi;
    /**
     * Filled and stored in ApplicationContext only after the SMS request succeeds.
     */
    User currentUser = new User();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScreenManager.getInstance().popActivity(this);
    }

    protected void onCreate(Bundle savedInstanceState) {
        ScreenManager.getInstance().pushActivity(this);
        // requestWindowFeature must run before setContentView, because Android rejects it once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_enroll_user);
        editUsername = (EditText) findViewById(R.id.edtName);
        editPassword = (EditText) findViewById(R.id.edtPassword);
        editRepassword = (EditText) findViewById(R.id.edtRePassword);
        btnComite = (Button) findViewById(R.id.btnComite);
        txt_xieyi = (TextView) findViewById(R.id.txt_xieyi);
        txt_xieyi.setText(Html.fromHtml("<u>用户协议</u>"));
        context = this;
        cheXieYi = (CheckBox) findViewById(R.id.cheXieYi);

        txt_xieyi.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context,EnrollXieYiActivity.class);
                startActivity(intent);
            }
        });
        btnComite.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Empty text in any of the three fields stops here, before any format check.
                if ("".equals(editPassword.getText().toString())
                        || "".equals(editUsername.getText().toString())
                        || "".equals(editRepassword.getText().toString())) {
                    MessageBox.show(context, "请完整填写注册信息！", null);
                    return;
                } else {
                    // A wrong length gets its own message, so only 11-character input reaches
                    // jugeNumber.
                    if(editUsername.getText().toString().length()!=11){
                        MessageBox.show(context, "用户名称错误！", null);
                        return;
                    }
                    if (!jugeNumber(editUsername.getText().toString())) {
                        MessageBox.show(context, "输入手机号码格式不正确！", null);
                        return;
                    }
                    if(!editPassword.getText().toString().equals(editRepassword.getText().toString())){
                        MessageBox.show(context, "密码输入不一致！", null);
                        return;
                    }
                    if(!cheXieYi.isChecked()){
                        MessageBox.show(context, "请选择用户协议！", null);
                        return;
                    }
                    try {
                        // The network call happens during the tap. On false, requestSMSMessage has
                        // already shown a message or got an unknown code, and the screen stays
                        // open.
                        boolean requestSMSMessageResult = requestSMSMessage();
                        if(requestSMSMessageResult){
                        currentUser.setPassword(editPassword.getText().toString());
                        currentUser.setUsername(editUsername.getText().toString());
                        // Stored before InspectCodeActivity starts, because its onCreate reads
                        // this key.
                        ApplicationContext.setAttribute("currentUser", currentUser);
                        Intent intent = new Intent();
                        intent.setClass(context, InspectCodeActivity.class);
                        startActivity(intent);
                        finish();
                        }
                    } catch (Exception e) {
                        MessageBox.show(context, "请求失败，请检查网络连接！", null);
                        LogUtil.error("Get Code Fail", e);
                    }
                }
            }
        });

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        LinearLayout lytShow = (LinearLayout) findViewById(R.id.lytShow);
        // Applies only on a display of exactly 320 by 480. The button shrinks to its content and
        // is centred, and a negative top padding moves lytShow up by 20 pixels.
        if (width == 320 && height == 480) {
            btnComite.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            btnComite.setGravity(Gravity.CENTER_HORIZONTAL);
            lytShow.setPadding(0, -20, 0, 0);
        }
    }

    /**
     * Dialog-button form of the success path. It saves the credentials, closes the dialog, opens
     * InspectCodeActivity and finishes this screen.
     */
    class ClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            currentUser.setPassword(editPassword.getText().toString());
            currentUser.setUsername(editUsername.getText().toString());
            ApplicationContext.setAttribute("currentUser", currentUser);
            dialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(context, InspectCodeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Needs a whole-string match. For example, 13912345678 passes, 15212345678 fails because 2 is
     * not in the 15x set, and 1391234567 fails on length.
     */
    private boolean jugeNumber(String number) {
        // mobile number prefix followed by 8 digits
        String telRegex = "^(13[0-9]|15[013546789]|18[26789])\\d{8}$";
        Pattern phones = Pattern.compile(telRegex);
        Matcher matcher = phones.matcher(number);
        return matcher.matches();
    }

    /**
     * Sends a GET to the newLoginOrEnroll URL with method sendSMS, the phone number and type 1.
     * resultCode 100 shows a toast and returns true, and 200 shows a failure message and returns
     * false. Any other code returns false with no message. Any exception (network, unparsable
     * JSON, missing resultCode) is logged, reported to the user and turned into false.
     */
    private boolean requestSMSMessage() {
        String url = getResources().getString(R.string.newLoginOrEnroll);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("method","sendSMS");
        param.put("phoneNumber", editUsername.getText().toString());
        param.put("type","1");
        try {
            String result = HttpClientUtil.getStringByGet(url, param);
            JSONObject jsons = new JSONObject(result);
            int state = jsons.getInt("resultCode");
            if(state == 100){
                Toast.makeText(this, "已将验证码发送到您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                return true;
            } else if(state == 200){
                MessageBox.show(context, "注册失败，请稍后重重试", null);
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            LogUtil.error("Error in send sms request", e);
            MessageBox.show(context, "注册失败，请稍后重重试", null);
            return false;
        }
    }
}
