package com.bratania.newscollect.util;

import com.bratania.android.utils.HttpClientPostCallbackHandler;
import com.bratania.android.utils.LogUtil;

/**
 * 上传新闻文件时记录已发送的字节数
 */
public class PostData extends HttpClientPostCallbackHandler {

	@Override
	public void onPostData(int bytesSent) {
		LogUtil.debug("Bytes sent: " + bytesSent);
	}
}
