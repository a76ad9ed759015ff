package com.bratania.newscollect.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 提示框: 一个"确定"按钮, 或"确定"和"取消"两个按钮
 */
public class MessageBox {

	public static void show(Context context, String message,
			DialogInterface.OnClickListener okListener) {
		builder(context, message, okListener).show();
	}

	public static void show(Context context, String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnClickListener cancelListener) {
		builder(context, message, okListener)
				.setNegativeButton("取消", cancelListener).show();
	}

	private static AlertDialog.Builder builder(Context context, String message,
			DialogInterface.OnClickListener okListener) {
		return new AlertDialog.Builder(context).setTitle("提示")
				.setMessage(message).setPositiveButton("确定", okListener);
	}
}
