package com.bratania.android.utils;

/**
 * 上传进度回调: postAsMultipart 每写出一块数据就告知已发送的字节数
 */
public abstract class HttpClientPostCallbackHandler {

	public abstract void onPostData(int bytesSent);
}
