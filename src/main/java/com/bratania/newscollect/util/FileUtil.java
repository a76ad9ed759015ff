package com.bratania.newscollect.util;

import android.media.MediaMetadataRetriever;

import com.bratania.android.utils.LogUtil;
import com.bratania.newscollect.model.Audio;
import com.bratania.newscollect.model.Photo;
import com.bratania.newscollect.model.Video;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * SD卡上的多媒体文件: 按类型查找, 统计大小和时长, 复制
 */
public class FileUtil {

	/** 各类型文件的扩展名: 0 图片, 1 音频, 2 视频 */
	private static final String[][] EXTENSIONS = {
			{ ".jpg", ".jpeg", ".png", ".gif", ".bmp" },
			{ ".amr", ".mp3", ".wav", ".aac", ".ogg" },
			{ ".3gp", ".mp4", ".avi" } };

	/** 最近一次 getFileByType 找到的文件名 */
	public static String[] fileName = new String[0];

	/**
	 * 查找目录下(含子目录)某一类型的所有文件
	 * 
	 * @return 文件路径
	 */
	public static String[] getFileByType(int type, String path) {
		List<File> files = new ArrayList<File>();
		findFiles(new File(path), EXTENSIONS[type], files);
		String[] paths = new String[files.size()];
		fileName = new String[files.size()];
		for (int i = 0; i < files.size(); i++) {
			paths[i] = files.get(i).getAbsolutePath();
			fileName[i] = files.get(i).getName();
		}
		return paths;
	}

	private static void findFiles(File dir, String[] extensions, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				findFiles(child, extensions, files);
			} else {
				for (String extension : extensions) {
					if (child.getName().toLowerCase(Locale.US).endsWith(extension)) {
						files.add(child);
					}
				}
			}
		}
	}

	/**
	 * 文件总大小, 单位M, 保留两位小数
	 */
	public static String getFileSize(ArrayList<Photo> photos,
			ArrayList<Audio> audios, ArrayList<Video> videos) {
		long size = 0;
		for (String path : paths(photos, audios, videos)) {
			size += new File(path).length();
		}
		return String.format(Locale.US, "%.2f", size / 1024.0 / 1024.0);
	}

	/**
	 * 音频和视频的总时长, 单位毫秒
	 */
	public static long getTimeByFile(ArrayList<Audio> audios,
			ArrayList<Video> videos) {
		long time = 0;
		for (String path : paths(null, audios, videos)) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				String duration = retriever
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (duration != null) {
					time += Long.parseLong(duration);
				}
			} catch (RuntimeException e) {
				LogUtil.error("Read media time " + path, e);
			}
		}
		return time;
	}

	/**
	 * 毫秒格式化为 时:分:秒
	 */
	public static String formatVideoTimeLength(long time) {
		long seconds = time / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600,
				seconds / 60 % 60, seconds % 60);
	}

	public static void copyFile(String from, String to) {
		try {
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			LogUtil.error("Copy file " + from, e);
		}
	}

	private static List<String> paths(ArrayList<Photo> photos,
			ArrayList<Audio> audios, ArrayList<Video> videos) {
		List<String> paths = new ArrayList<String>();
		if (photos != null) {
			for (Photo photo : photos) {
				paths.add(photo.getPath());
			}
		}
		if (audios != null) {
			for (Audio audio : audios) {
				paths.add(audio.getPath());
			}
		}
		if (videos != null) {
			for (Video video : videos) {
				paths.add(video.getPath());
			}
		}
		return paths;
	}
}
