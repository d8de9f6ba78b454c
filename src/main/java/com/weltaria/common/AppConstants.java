/*
 * Holds shared constant values: preference and parameter keys, dotted action identifiers, page and
 * language names, one request code, and two parallel lists of app store package names and channel
 * names.
 */
package com.weltaria.common;

public class AppConstants {

	public static final String CLIENT_INFO_DIR = "clientinfo";

	public static final String APP_SHOW_IMAGE = "app_show.png";

	public static final String LAST_USER_NAME = "lastUserName";
	public static final String LAST_PASSWORD = "lastPassword";

	public static final String USER_SESSION_ID = "usessionid";

	/**
	 * The main activities compare incoming activity results against this request code. A match,
	 * when the reputation feature is on, stores "1" under "done_comment".
	 */
	public static final int REQUEST_COMMENT = 119;
	
	public static final boolean DEBUG = false;
	
	/**
	 * Dotted identifiers under the app's own namespace. Other code sees only the string values, so
	 * changing one changes every match against it.
	 */
	public static final String ACT_GUIDE = "com.weltaria.app.guide";
	
	public static final String ACT_MAIN = "com.weltaria.app.main";
	
	public static final String ACT_FEEDBACK = "com.weltaria.app.feedback";
	
	public static final String ACT_ABOUT = "com.weltaria.app.about";
	
	public static final String ACT_HELP = "com.weltaria.app.help";
	
	public static final String ACT_PREFERENCES = "com.weltaria.app.preferences";
	
	public static final String ACT_POLICY = "com.weltaria.app.policy";
	

	public static final String ACT_LOGIN = "com.weltaria.app.login";

	public static final String ACT_REG = "com.weltaria.app.reg";

	//http url
	public static final String ACT_WEB = "com.weltaria.app.web";
	
	//exit app
	public static final String ACT_EXIT = "com.weltaria.app.exit";
	
	//remote page
	public static final String LANG_ZH_CN = "zh_CN";
	
	/**
	 * Locale names in language_COUNTRY form, the same shape Locale.toString produces.
	 */
	public static final String LANG_ZH_TW = "zh_TW";
	
	public static final String EMPTY_STRING = "";
	
	public static final String HELP_PAGE = "help";
	
	public static final String POLICY_PAGE = "policy";
	
	public static final String LAST_USE_VERSION = "LAST_USE_VERSION";

	/**
	 * Short lower-case keys for client details. Only the string values are visible outside the
	 * code, so renaming the fields is harmless but changing a value changes the key.
	 */
	public static final String DATA_VERSION = "dataver";
	public static final String CLIENT_VERSION = "clientver";
	public static final String CLIENT_TYPE = "clienttype";
	public static final String CLIENT_ID = "clientid";
	public static final String CLIENT_MAC = "clientmac";
	public static final String CLIENT_CPU = "clientcpu";
	public static final String CLIENT_IMEI = "clientimei";
	public static final String CLIENT_IMSI = "clientimsi";

	/**
	 * Holds 29 Android package names, each followed by a comment naming its store.
	 */
	public static final String[] MARKET_PACKAGES = { "app.aligame.cn",// 阿里游戏
			"cn.goapk.market",// 安智
			"com.baidu.appsearch",// 百度手机助手
			"com.aspire.mm",// 飞Young空间
			"com.egame",// 中国游戏中心
			"com.infinit.wostore.ui",// 联通应用助手
			"com.gionee.aora.market",// 金立应用商店
			"com.android.vending",// Google Play Store
			"com.hiapk.marketpho",// 安卓市场
			"com.huawei.appmarket",// 华为应用市场
			"com.qiyi.video",// 爱奇艺影视
			"com.lenovo.leos.appstore",// 联想开发者助手
			"com.letv.app.appstore",// 乐视应用商店
			"com.market2345",// 2345手机助手
			"com.qihoo.appstore",// 360手机助手
			"com.m4399.gamecenter",// 4399 手机游戏
			"com.meizu.store",// 应用商店
			"com.mumayi.market.ui",// 木蚂蚁手机助手
			"cn.ninegame.gamemanager.yz",// 九游
			"com.oppo.market",// OPPO应用分发管理器
			"com.sec.android.app.samsungapps",// 三星应用商店
			"com.sogou.androidtool",// 搜狗应用汇
			"com.tencent.android.qqdownloader",// 应用宝
			"com.bbk.appstore",// Vivo手机助手
			"com.wandoujia.phoenix2",// 豌豆荚
			"com.xiaomi.market",// 小米应用商店
			"com.yingyonghui.market",// 应用汇
			"com.joinme.maindaemon",// Mobimarket移动应用市场 
			"com.amazon.venezia", // Amazon
			
	};

	/**
	 * Holds 29 entries in the same store order as MARKET_PACKAGES, so index i in one array lines
	 * up with index i in the other. When adding or removing a store, change both arrays at the
	 * same position.
	 */
	public static final String[] CHANNEL_NAMES = { "ali",//阿里游戏 
			"anzhi",//安智
			"baidu",//百度手机助手
			"yidong",//飞Young空间  
			"tianyi",//中国游戏中心 
			"liantong",//联通应用助手 
			"jinli",//金立应用商店 
			"google",//Google        
			"anzhuo",//安卓市场   
			"huawei",//华为应用市场 
			"iqiyi",//爱奇艺 
			"lianxiang",//联想开发者助手
			"letv",//乐视应用商店  
			"2345",//2345手机助手 
			"360",//360手机助手 
			"4399",//4399手机游戏 
			"meizu",//魅族应用商店  
			"mumayi",//木蚂蚁手机助手 
			"jiuyou",//九游
			"oppo",//OPPO应用分发管理器 
			"samsung",//三星应用商店   
			"sougou",//搜狗应用汇 
			"tencent",//应用宝   
			"vivo",//vivo应用商店 
			"wandoujia",//豌豆荚  
			"xiaomi",//小米应用商店  
			"yingyonghui",//应用汇 
			"zte",//Mobimarket移动应用市场 
			"amazon"//亚马逊 
			
	};
}
