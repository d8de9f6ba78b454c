/*
 * Extends UserApp with server address selection, builders for the server's .do request URLs, and
 * user and session state kept in userProps and persisted. It also holds cache expiry constants and
 * a lazily created UrlCache. initApp sets the shared app context, makes a native call, picks the
 * server address and then restores the saved login. Most state is kept in static fields shared
 * across the process.
 */
package com.weltaria.common.net;

import android.content.SharedPreferences;

import com.weltaria.common.R;
import com.weltaria.common.UserApp;
import com.weltaria.common.UserAppEnv;
import com.weltaria.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NetUserApp extends UserApp {

	/**
	 * Casts the application from UserApp.curApp(null), so it throws ClassCastException if the
	 * running application is not a NetUserApp.
	 */
	public static NetUserApp curApp() {
		return (NetUserApp) curApp(null);
	}

	@Override
	public void initApp() {
		LogD("app init...");
		UserAppEnv.appContext = this;

		UserAppEnv.getAppEnv().jniCall("2", "1");
		initServerAddr();
		loadUserInfo();

		LogD("app init End...");
	}

	public void resetNetLogs() { NetUtils.resetLogs(); }

	//-------------------------------------------------------------------------------------------------------------------
	//缺省的服务器地址
	public void initServerAddr() {
		// Joins the resource array with newlines, e.g. {"a.com","b.com"} gives "a.com\nb.com", and
		// the first entry becomes serverAddr.
		String[] serverAddrs = getResources().getStringArray(R.array.servers_list);
		serverAddrList = "";
		for (String addr : serverAddrs) {
			if (serverAddrList.length()>0)
				serverAddrList += ("\n" + addr);
			else
				serverAddrList = addr;
		}
		serverSwitchList = serverAddrList;

		String[] addrs = serverAddrList.split("\n");
		// An empty array leaves serverAddrList as "", and "".split("\n") yields one empty element,
		// so serverAddr becomes "".
		if (addrs.length>0) {
			serverAddr = addrs[0];
		}

		// Release builds always reset to the first listed address and persist it, replacing any
		// saved choice; debug builds use a saved non-empty serverAddr instead and do not save it
		// again.
		if (!isDebugVersion()) {
			setServerAddr(serverAddr);
		} else {
			String addr = NetUserApp.curApp().getSharePrefParamValue("serverAddr", "");
			if (addr != null && addr.length()>0)
				serverAddr = addr;
		}
	}

	protected static String serverAddr = "";
	public static String serverSwitchList = "";
	public static String serverAddrList = "";

	public static int timeoutConnection = 20000;
	public static int timeoutSocket = 90000;
	public static String networkType = "cmnet";
	private static boolean autoSetServer = false;

	public static boolean isAutoSetServer() { return autoSetServer; }
	public static void setAutoSetServer(boolean autoSetServer) { NetUserApp.autoSetServer = autoSetServer; }

	public static String getServerAddr() { return serverAddr; }
	/**
	 * Also persists the address under "serverAddr" through curApp(), so it needs the running app
	 * to be a NetUserApp.
	 */
	public static void setServerAddr(String serverAddr) {
		NetUserApp.serverAddr = serverAddr;
		curApp().setSharePrefParamValue("serverAddr", NetUserApp.serverAddr);
	}

	public String getServerUrl() {
		return "https://" + serverAddr + "/";
	}
	//取服务器路径 用于私有协议
	public String getCtServerUrl() { return getServerUrl(); }
	public String getCtServerUrl_ne() {
		String url = getCtServerUrl();
		return url.substring(0, url.length()-1);
	}
	/**
	 * Appends the client identifiers as they are, without URL encoding; cvtData, signoff,
	 * uploadFile and downloadFile use the same parameter list.
	 */
	public String getCtServerCvUrl(){
		String url = getCtServerUrl()+"cvData.do?isWM=1"
				+"&dataver="+getDataVersion()
				+"&clientver="+getVersionName(null)
				+"&clientid="+getDeviceId(true)
				+"&clienttype="+getAppType()
				+"&clientmac="+getLocalMacAddress()
				+"&clientcpu="+getCpuId()
				+"&clientimei="+getIMEI()
				+"&clientimsi="+getIMSI();
		return url;
	}
	public String getCtServerCvtUrl(){
		String url = getCtServerUrl()+"cvtData.do?isWM=1"
				+"&dataver="+getDataVersion()
				+"&clientver="+getVersionName(null)
				+"&clientid="+getDeviceId(true)
				+"&clienttype="+getAppType()
				+"&clientmac="+getLocalMacAddress()
				+"&clientcpu="+getCpuId()
				+"&clientimei="+getIMEI()
				+"&clientimsi="+getIMSI();
		return url;
	}
	/**
	 * Unlike the other builders, this returns a relative path without the server URL, and
	 * clientinfo is the only URL-encoded value.
	 */
	public String getCtSignOnUrl(){
		return "signon.do?isWM=1" +
				"&dataver="+getDataVersion() +
				"&clientver="+getVersionName(null) +
				"&clientid="+getDeviceId(true) +
				"&clienttype="+getAppType() +
				"&clientmac="+getLocalMacAddress() +
				"&clientcpu="+getCpuId() +
				"&clientimei="+getIMEI() +
				"&clientimsi="+getIMSI() +
				"&clientinfo="+ NetUtils.urlEncode(getPhoneInfo());
	}
	public String getCtSignOffUrl(){
		String url = getCtServerUrl()+"signoff.do?isWM=1"
				+"&dataver="+getDataVersion()
				+"&clientver="+getVersionName(null)
				+"&clientid="+getDeviceId(true)
				+"&clienttype="+getAppType()
				+"&clientmac="+getLocalMacAddress()
				+"&clientcpu="+getCpuId()
				+"&clientimei="+getIMEI()
				+"&clientimsi="+getIMSI();
		return url;
	}
	/**
	 * Matches the endpoint names anywhere in the string; a null url throws NullPointerException.
	 */
	public static boolean isCtReqUrl(String url){
		return (url.indexOf("signon.do?")>-1
				|| url.indexOf("signoff.do?")>-1
				|| url.indexOf("cvData.do?")>-1
				|| url.indexOf("cvtData.do?")>-1);
	}

	/**
	 * Only the exact, case-sensitive names "CV" and "CVT" are known; any other name returns null.
	 */
	public String getSystemUrl(String srvName){
		if(srvName.equals("CV"))
			return this.getCtServerCvUrl();
		else if(srvName.equals("CVT"))
			return this.getCtServerCvtUrl();
		return null;
	}


	public String getCtServerUploadUrl(){
		String url = getCtServerUrl()+"uploadFile.do?isWM=1"
				+"&dataver="+getDataVersion()
				+"&clientver="+getVersionName(null)
				+"&clientid="+getDeviceId(true)
				+"&clienttype="+getAppType()
				+"&clientmac="+getLocalMacAddress()
				+"&clientcpu="+getCpuId()
				+"&clientimei="+getIMEI()
				+"&clientimsi="+getIMSI();
		return url;
	}
	public String getCtServerDownloadUrl(){
		String url = getCtServerUrl()+"downloadFile.do?isWM=1"
				+"&dataver="+getDataVersion()
				+"&clientver="+getVersionName(null)
				+"&clientid="+getDeviceId(true)
				+"&clienttype="+getAppType()
				+"&clientmac="+getLocalMacAddress()
				+"&clientcpu="+getCpuId()
				+"&clientimei="+getIMEI()
				+"&clientimsi="+getIMSI();
		return url;
	}


	/**
	 * Any failure while detecting the network type leaves networkType as "".
	 */
	public void checkNetworkType()
	{
		try {
			networkType = NetUtils.getNetworkType(this);
		} catch(Throwable e) {
			networkType = "";
		}
	}

	@Override
	public void doAppExit(){
		NetUtils.shutdown();
		if (cacheUtil!=null){
			cacheUtil.close();
			cacheUtil = null;
		}
		super.doAppExit();
	}

	@Override
	public void initDefUserProps() {
		// Guest defaults; USERID, ORGID and DEPTID are stored as Integer while the flags are the
		// strings "0", which isLoggedIn compares against "1". JSESSIONID and USESSIONID are not
		// among these keys, so loadUserInfo reads them only after something else has put them.
		userProps.clear();
		userProps.put("USERID", 0);
		userProps.put("USERNAME", "guest");
		userProps.put("REALNAME", "游客");
		userProps.put("PHONENUM", "");
		userProps.put("PASSWORD", "");
		userProps.put("SAVEPWD", "0");
		userProps.put("LOGGEDIN", "0");
		userProps.put("ROLENAMES", "");
		userProps.put("ORGID", 1);
		userProps.put("DEPTID", 1);
		userProps.put("ORGNAME", "");
		userProps.put("DEPTNAME", "");
		userProps.put("DEPTFULLNAME", "");
		userProps.put("MXCOOKIE", "");
		loginMXCookie="";
	}

	protected String loginETCookie = null;
	public String loginMXCookie="";
	public String clientInfo=null;
	public String sessionId="";
	public String usessionId="";

	/**
	 * Built once as appType@versionName and then reused.
	 */
	public String getLoginETCookie() {
		if(loginETCookie==null)
			loginETCookie = getAppType()+"@"+ getVersionName(null);
		return loginETCookie;
	}

	/**
	 * Each session setter updates its field and userProps and then persists everything through
	 * saveUserInfo.
	 */
	public void setLoginMXCookie(String mxCookie) {
		loginMXCookie = mxCookie;
		userProps.put("MXCOOKIE", mxCookie);
		saveUserInfo();
	}
	public void setLoginSessionId(String sid) {
		sessionId = sid;
		userProps.put("JSESSIONID", sessionId);
		saveUserInfo();
	}
	public void setUSessionId(String sid) {
		usessionId = sid;
		userProps.put("USESSIONID", usessionId);
		saveUserInfo();
	}
	public void clearSessionId() {
		usessionId="";
		userProps.put("USESSIONID", "");
		sessionId="";
		userProps.put("JSESSIONID", "");
		saveUserInfo();
	}

	public void loadUserInfo() {
		// Returns with no change when no USERNAME was saved.
		SharedPreferences sp = getSharedPreferences("USER_INFO", MODE_PRIVATE);
		String userName = sp.getString("USERNAME", null);
		if(userName==null || userName.length()==0)
			return;
		Map<String, String> newUserProps = new HashMap<String, String>();
		// Only keys already present in userProps are read, each as a string defaulting to "".
		for (String key : userProps.keySet()) {
			newUserProps.put(key, sp.getString(key, ""));
		}
		String saveFlag = newUserProps.get("SAVEPWD");
		String loggedFlag = newUserProps.get("LOGGEDIN");
		// The saved values are applied only when both SAVEPWD and LOGGEDIN were saved as "1";
		// otherwise the in-memory properties stay as they are.
		if(!"1".equals(saveFlag) || !"1".equals(loggedFlag))
			return;
		userProps.putAll(newUserProps);
		loginMXCookie = (String) userProps.get("MXCOOKIE");
	}

	@Override
	public void saveUserInfo() {
		// Copies the session fields into userProps first, so they replace any values put there
		// directly before the parent persists.
		userProps.put("JSESSIONID", sessionId);
		userProps.put("USESSIONID", usessionId);
		super.saveUserInfo();
	}

	//-------------------------------------------------------------------------------------------------------------------
	public boolean isLoggedIn() {
		Object loggedFlag = userProps.get("LOGGEDIN");
		return "1".equals(loggedFlag);
	}

	public void setIsLoggedIn(boolean flag) {
		if(flag)
			userProps.put("LOGGEDIN", "1");
		else
			userProps.put("LOGGEDIN", "0");
	}

	public String getUserName() {
		return getUserPropValue("USERNAME");
	}

	public String getUserRealName() {
		return getUserPropValue("REALNAME");
	}

	public String getUserPhoneNum() {
		String phoneNum = getUserPropValue("PHONENUM");
		if(phoneNum==null)
			phoneNum = "";
		return phoneNum;
	}

	@Override
	public int getUserId() { return StringUtils.toInt(getUserPropValue("USERID")); }

	public String getUserPropValue(String pname) {
		return StringUtils.toStr(userProps.get(pname));
	}

	//-------------------------------------------------------------------------------------------------------------------
	public String getUrlData(String url) {
		return getUrlData(url, null);
	}

	public String getUrlData(String url, Map<String, Object> map) {
		return NetUtils.getUrlData(url, map, this);
	}

	public JSONObject getUrlJsonData(String url, Map<String, Object> map, long expiredTm) {
		return NetUtils.getUrlJsonData(url, map, this, expiredTm);
	}

	/**
	 * Normalizes urlParams: null gives "", "a=1" gives "&a=1", and "&a=1" stays unchanged. With
	 * cvtId 5 the request becomes the CVT URL plus "&cvtid=5&a=1", cached for one minute;
	 * getCvData does the same with "&cvId=".
	 */
	public JSONObject getCvtList(int cvtId, String urlParams) {
		if(urlParams==null)
			urlParams = "";
		else if(urlParams.length()>0 && !urlParams.startsWith("&"))
			urlParams = "&"+urlParams;
		return NetUtils.getUrlJsonData(getSystemUrl("CVT")+"&cvtid="+Integer.toString(cvtId)+urlParams, null, this, CAHCE_EXPIRE_TIME_MINUTE);
	}

	public JSONObject getCvData(int cvId, String urlParams) {
		if(urlParams==null)
			urlParams = "";
		else if(urlParams.length()>0 && !urlParams.startsWith("&"))
			urlParams = "&"+urlParams;
		return NetUtils.getUrlJsonData(getSystemUrl("CV")+"&cvId="+Integer.toString(cvId)+urlParams, null, this, CAHCE_EXPIRE_TIME_MINUTE);
	}

	//-------------------------------------------------------------------------------------------------------------------
	public static final long CAHCE_EXPIRE_TIME_SHORT = 5 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_MINUTE = 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_HALFHOUR = 30 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_HOUR = 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_HALFDAY = 12 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_TWOHOURS = 2 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_DAY = 24 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_WEEK = 7 * 24 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_MONTH = 30L * 24 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_YEAR = 365L * 24 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_DECADE = 10L * 365 * 24 * 60 * 60 * 1000;
	public static final long CAHCE_EXPIRE_TIME_IMMEDIA = 0;

	/**
	 * cacheExpTms and cacheExpNames are parallel arrays of 12 entries each, so a new duration must
	 * go into both at the same index.
	 */
	public static final long[] cacheExpTms = {
			NetUserApp.CAHCE_EXPIRE_TIME_IMMEDIA, NetUserApp.CAHCE_EXPIRE_TIME_MINUTE, NetUserApp.CAHCE_EXPIRE_TIME_SHORT,
			NetUserApp.CAHCE_EXPIRE_TIME_HALFHOUR, NetUserApp.CAHCE_EXPIRE_TIME_HOUR,
			NetUserApp.CAHCE_EXPIRE_TIME_TWOHOURS, NetUserApp.CAHCE_EXPIRE_TIME_HALFDAY, NetUserApp.CAHCE_EXPIRE_TIME_DAY,
			NetUserApp.CAHCE_EXPIRE_TIME_WEEK, NetUserApp.CAHCE_EXPIRE_TIME_MONTH, NetUserApp.CAHCE_EXPIRE_TIME_YEAR,
			NetUserApp.CAHCE_EXPIRE_TIME_DECADE
	};

	public static final String[] cacheExpNames = {
			"IMMEDIA", "MINUTE", "SHORT", "HALFHOUR", "HOUR", "TWOHOURS", "HALFDAY", "DAY", "WEEK", "MONTH", "YEAR", "DECADE"
	};

	/**
	 * Matches names without regard to case, e.g. "hour" gives 3600000; any other text is parsed as
	 * a number of milliseconds, e.g. "15000" gives 15000.
	 */
	public static long getCacheExpireTm(String expType) {
		for (int i = 0; i < cacheExpNames.length; i++)
			if (cacheExpNames[i].equalsIgnoreCase(expType))
				return cacheExpTms[i];
		return StringUtils.toLong(expType);
	}

	UrlCache cacheUtil = null;

	/**
	 * The cache is created on first use and shared by all the cache helpers below.
	 */
	public UrlCache getCacheUtil(){
		if(cacheUtil==null)
			cacheUtil = new UrlCache(this);
		return cacheUtil;
	}

	public Object executeCacheUrl(String urlString, Map<String, Object> params) {
		return getCacheUtil().executeCacheUrl(urlString, params);
	}

	public Object executeCacheUrl(String urlString) {
		return getCacheUtil().executeCacheUrl(urlString);
	}

	public boolean isCacheTableInited(String tableName) {
		return getCacheUtil().isCacheTableInited(tableName);
	}

	public void putToCache(String tableName, String description, String key, Object value, long expiredTm) {
		getCacheUtil().putToCache(tableName, description, key, value, expiredTm);
	}

	public Object getFromCache(String tableName, String key) {
		return getCacheUtil().getFromCache(tableName, key);
	}

	public void removeFromCache(String tableName, String key, String tip) {
		getCacheUtil().removeFromCache(tableName, key, tip);
	}

	public Object getCommonCache(String key) {
		return getFromCache("ct_common_cache", key);
	}

	/**
	 * Stores into the ct_common_cache table with a null description and expiry 0, the value of
	 * CAHCE_EXPIRE_TIME_IMMEDIA.
	 */
	public void putCommonCache(String key, Object value) {
		putToCache("ct_common_cache", null, key, value, 0);
	}

	//-------------------------------------------------------------------------------------------------------------------
	@Override
	public void restoreUserInfo() {
		// After the parent reloads userProps, the session fields are brought back in line with it.
		super.restoreUserInfo();
		loginMXCookie = StringUtils.toStr(userProps.get("MXCOOKIE"));
		sessionId = StringUtils.toStr(userProps.get("JSESSIONID"));
		usessionId = StringUtils.toStr(userProps.get("USESSIONID"));
	}

	/**
	 * Parses usessionId as a number defaulting to 0 and adds one, e.g. "" gives "1" and "41" gives
	 * "42". It is synchronized so concurrent callers get distinct values, and the new value
	 * reaches storage only at the next saveUserInfo.
	 */
	public synchronized String getNewUsessionId() {
		long usessionNum = StringUtils.toLong(usessionId, 0) + 1;
		usessionId = StringUtils.toStr(usessionNum);
		return usessionId;
	}

	@Override
	public void clearSaveAppInfo() {
		// Also blanks both session ids and saves, so they do not come back on the next restore.
		super.clearSaveAppInfo();
		clearSessionId();
	}
}
