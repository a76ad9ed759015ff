package com.bratania.newscollect.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.bratania.android.utils.HttpClientUtil;
import com.bratania.android.utils.LogUtil;
import com.bratania.mobilereporter.R;
import com.bratania.newscollect.common.MessageBox;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 忘记密码: 输入手机号, 请服务器把密码发送到手机
 */
public class MyDialog extends Dialog {

	public MyDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_dialog);
		final EditText edtNumber = (EditText) findViewById(R.id.edit_login_number);
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = edtNumber.getText().toString().trim();
				if ("".equals(number)) {
					MessageBox.show(getContext(), "请填写手机号！", null);
					return;
				}
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("method", "getPassByPhoneNumber");
				param.put("phoneNumber", number);
				try {
					String value = HttpClientUtil.getStringByGet(getContext()
							.getString(R.string.newLoginOrEnroll), param);
					if ("100".equals(new JSONObject(value).getString("State"))) {
						dismiss();
						MessageBox.show(getContext(), "密码发送成功，请注意查收！", null);
					} else {
						MessageBox.show(getContext(), "该手机号尚未注册！", null);
					}
				} catch (Exception e) {
					LogUtil.error("Get password", e);
					MessageBox.show(getContext(), "连接服务器异常", null);
				}
			}
		});
	}
}
