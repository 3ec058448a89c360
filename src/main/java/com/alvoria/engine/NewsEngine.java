/*
 * Loads news feed pages into NewsModel, either from the server or from four cached JSON files kept
 * for the current user. Both paths end in parseNewsJSON. It checks the result code and converts
 * the news array through ParseNewsInfoUtil. It then replaces or appends the model's list for one
 * flag and type pair, and records the total and the size of the page just received.
 */
package com.alvoria.engine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.item.NewsInfo;
import com.alvoria.model.NewsModel;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.util.FileUtil;
import com.alvoria.util.ParseNewsInfoUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 新鲜事：从服务器取（/kxapi/home/index_kx.php），或读回登录时缓存的四个列表
 */
public class NewsEngine extends KXEngine {
	private static final String TAG = "NewsEngine";

	/**
	 * 登录时缓存的新鲜事文件（LoginEngine写入）：全部、星标好友、转帖、记录
	 */
	public static final String NEWS_ALL_FILE = "news_all.json";
	public static final String NEWS_STAR_FILE = "news_star.json";
	public static final String NEWS_REPOST_FILE = "news_repost.json";
	public static final String NEWS_RECORD_FILE = "news_record.json";

	/**
	 * 唯一实例
	 */
	private static NewsEngine instance = null;

	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private NewsEngine() {
	}

	/**
	 * 获取唯一实例
	 * @return NewsEngine实例
	 */
	public synchronized static NewsEngine getInstance() {
		if (null == instance) {
			instance = new NewsEngine();
		}
		return instance;
	}

	/**
	 * 取一页新鲜事放入model：第一页（start为0且没有before）替换该flag和type的列表，后面的页接在后面
	 * @param before 上一页最后一条的ctime，有它时不用start
	 * @param type 为空时取全部类型
	 * @param fuid 为空时取当前用户和好友的
	 * @return 成功返回true
	 */
	public boolean getNewsData(Context context, NewsModel model, String start, String num, String flag,
			String before, String type, String fuid) throws SecurityErrorException {
		String strUrl = Protocol.getInstance().makeNewsRequest(true, start, num, User.getInstance().getVerify(),
				User.getInstance().getUID(), flag, before, type, fuid);
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl=" + strUrl);
		}
		String strContent = httpUtil.get(context, strUrl);
		if (TextUtils.isEmpty(strContent)) {
			return false;
		}
		// A page counts as the first only when before is empty and start is empty or "0". For
		// example, start "20" with no before appends, and start "0" with before "123" also
		// appends.
		boolean bFirstPage = TextUtils.isEmpty(before) && (TextUtils.isEmpty(start) || "0".equals(start));
		return parseNewsJSON(context, model, strContent, flag, type, bFirstPage);
	}

	/**
	 * 把登录时缓存的四个新鲜事列表读回NewsModel
	 * @return 全部新鲜事读回时返回true
	 */
	public boolean loadNewsCache(Context context) throws SecurityErrorException {
		String strCacheDir = FileUtil.getKXCacheDir(context);
		String strUid = User.getInstance().getUID();
		NewsModel model = NewsModel.getInstance();
		// Only the all-news load decides the return value; failures in the other three caches are
		// ignored. Each load is treated as a first page, so it replaces its list.
		boolean result = parseNewsJSON(context, model, FileUtil.getCacheData(strCacheDir, strUid, NEWS_ALL_FILE), "all", "", true);
		parseNewsJSON(context, model, FileUtil.getCacheData(strCacheDir, strUid, NEWS_STAR_FILE), "star", "", true);
		// The repost and record caches reuse flag all, with type codes 1088 and 1018.
		// ObjCommentEngine documents these codes as repost and record.
		parseNewsJSON(context, model, FileUtil.getCacheData(strCacheDir, strUid, NEWS_REPOST_FILE), "all", "1088", true);
		parseNewsJSON(context, model, FileUtil.getCacheData(strCacheDir, strUid, NEWS_RECORD_FILE), "all", "1018", true);
		return result;
	}

	private boolean parseNewsJSON(Context context, NewsModel model, String strContent, String flag, String type,
			boolean bFirstPage) throws SecurityErrorException {
		JSONObject jsonObj = super.parseJSON(context, strContent);
		if (jsonObj == null || ret != 1) {
			return false;
		}
		try {
			ArrayList<NewsInfo> list = ParseNewsInfoUtil.parseNewsList(jsonObj.optJSONArray("news"));
			if (bFirstPage) {
				model.setNewsList(flag, type, list);
				// Only the unfiltered all-news first page clears the static new-news flag.
				if ("all".equals(flag) && TextUtils.isEmpty(type)) {
					NewsModel.setHasNew(false);
				}
			} else {
				model.addNewsList(flag, type, list);
			}
			// total falls back to the page size when the server omits it.
			model.setTotalNum(flag, type, jsonObj.optInt("total", list.size()));
			// 空的第一页（如星标好友）不结束其它列表的翻页
			if (!bFirstPage || !list.isEmpty()) {
				model.setRefreshNum(list.size());
			}
		} catch (Exception ex) {
			Log.e(TAG, "parseNewsJSON", ex);
			return false;
		}
		return true;
	}
}
