/*
 * Logs the user in and primes the news caches in one round trip. doLogin hashes the stored
 * password with a fixed suffix, builds a login URL merged with update-feed URLs, posts it as a
 * form, and splits the reply into sections. parseLoginJSON reads the first section, writing uid
 * and verify tokens into the User singleton or the server message into strErrMsg. The next four
 * sections are saved as news cache files under the user's uid. The result code and error text are
 * kept on the shared instance, and callers read getErrMsg after a failed doLogin.
 */
package com.alvoria.engine;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.alvoria.activity.R;
import com.alvoria.model.Setting;
import com.alvoria.model.User;
import com.alvoria.protocol.Protocol;
import com.alvoria.util.FileUtil;
import com.alvoria.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class LoginEngine extends KXEngine{
	/**
	 * 登录成功
	 */
	public static final int LOGIN_SUC = 0;
	/**
	 * 登录失败
	 */
	public static final int LOGIN_FAILED = -2001;
	
	public static final String TAG = "LoginEngine";
	/**
	 * 唯一实例
	 */
	private static LoginEngine instance = null;
	
	/**
	 * 错误消息
	 */
	protected String strErrMsg = "";
	
	/**
	 * 私有构造函数，防止其它地方创建实例
	 */
	private LoginEngine(){
	}
	
	/**
	 * 获取唯一实例
	 * @return LoginEngine实例
	 */
	public synchronized static LoginEngine getInstance(){ 
		if( null == instance )
			instance = new LoginEngine();
        return instance;
	}
	
	/**
	 * 用于执行登录过程
	 * @param context 调用此方法的窗口的上下文
	 * @param bIsAutoLogin 是否是系统读取上次登录信息的自动登录
	 * @return 返回LoginEngine.LOGIN_SUC、LOGIN_FAILED或其它错误码(-1001, -1002)
	 */
	public int doLogin(Context context, boolean bIsAutoLogin) throws SecurityErrorException{
		// A null context fails at once, before any network call.
		if (context == null) {
			return LOGIN_FAILED;
		}
		
		// Clears ret so that a value left by an earlier call cannot count as success.
		ret = 0;
		
		User user = User.getInstance();
		//对密码加密
		String strMD5 = StringUtil.MD5Encode(user.getPassword() + "PASSWORD_SALT_PLACEHOLDER");
		
		// The device IMEI is sent with the login request.
		TelephonyManager tm = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE)); 
		String imei = tm.getDeviceId();
		
		//创建登录的URL
		String strLoginUrl = Protocol.getInstance().makeLoginRequest(bIsAutoLogin, 
				user.getID(), strMD5, user.getVerify(), user.getUID(), 
				Setting.getInstance().getCType(), Setting.getInstance().getFrom(),
				imei);
		//把登录的URL和更新动态的URL合并
		String strUrl = Protocol.getInstance().getLoginUpdateUrls(strLoginUrl, 20);
		
		if (Setting.getInstance().isDebug()) {
			Log.d(TAG, "strUrl" + strUrl);
		}
		
		// 密码不放在地址里：这组URL以表单POST发送
		int iQuery = strUrl.indexOf("?urls=");
		String strUpdateContent = httpUtil.post(context, strUrl.substring(0, iQuery),
				Collections.singletonMap("urls", strUrl.substring(iQuery + "?urls=".length())), null, null);
		// 获取更新信息
		if (TextUtils.isEmpty(strUpdateContent)) {
			strErrMsg = context.getResources().getString(R.string.network_err);
			return -1002;
		}
		
		// 解析数据并把数据放入相应区域
		ArrayList<String> contentList = Protocol.getInstance().putServerData(strUpdateContent);
		// Section 0 holds the login reply; sections 1 to 4 are the news feeds cached below.
		if (contentList == null || contentList.size() == 0) {
			strErrMsg = context.getResources().getString(R.string.dataparse_err);
			return -1002;
		}
//		将返回的数据取出
		String strContent = contentList.get(0);
		if (!parseLoginJSON(context, strContent)) {
			strErrMsg = context.getResources().getString(R.string.dataparse_err);
			// -1001 marks an unreadable login reply, while -1002 marks a network or section-split
			// failure.
			return -1001;
		}
		// With fewer than five sections nothing is cached; for example, one section with ret 1
		// gives LOGIN_SUC, but ret 0 gives -1002 rather than LOGIN_FAILED.
		if (contentList.size() < 5) {
			return ret == 1? LOGIN_SUC : -1002;
		}
		
//		保存更新信息
		String strCacheDir = FileUtil.getKXCacheDir(context);
		// This reads the uid that parseLoginJSON just set, so the caches are filed under the newly
		// logged-in user.
		String strUid = user.getUID();
		FileUtil.setCacheData(strCacheDir, strUid, NewsEngine.NEWS_ALL_FILE, contentList.get(1));
		FileUtil.setCacheData(strCacheDir, strUid, NewsEngine.NEWS_STAR_FILE, contentList.get(2));
		FileUtil.setCacheData(strCacheDir, strUid, NewsEngine.NEWS_REPOST_FILE, contentList.get(3));
		FileUtil.setCacheData(strCacheDir, strUid, NewsEngine.NEWS_RECORD_FILE, contentList.get(4));
		
//		根据是否ret为1返回登录是否成功
		return ret == 1 ? LOGIN_SUC : LOGIN_FAILED;
	}

	/**
	 * 获取错误消息
	 * @return 错误消息
	 */
	public String getErrMsg() {
		return strErrMsg;
	}
	

	/**
	 * 用于解析登录服务器返回的内容
	 * @param context 调用此方法的窗口上下文
	 * @param strContent 服务器返回的内容
	 * @return 解析成功返回true，否则返回false
	 */
	public boolean parseLoginJSON(Context context, String strContent) throws SecurityErrorException{
		// Returns true even when ret is not 1, leaving doLogin to turn ret into the final code. A
		// missing "msg", "uid", "verify" or "wapverify" key throws and returns false, and fields
		// set before the throw stay in User.
		JSONObject jsonObj = super.parseJSON(context, strContent);
		if (jsonObj == null) {
			return false;
		}
		
		try {
			if (ret != 1) {
				strErrMsg = jsonObj.getString("msg");
			} else {
				User.getInstance().setUID(jsonObj.getString("uid"));
				User.getInstance().setVerify(jsonObj.getString("verify"));
				User.getInstance().setWapVerify(jsonObj.getString("wapverify"));
			}
		} catch (Exception ex) {
			Log.e("LoginEngine", "parseLoginJSON", ex);
			return false;
		}

		return true;
	}
}
