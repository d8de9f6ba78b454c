/*
 * Handles uncaught exceptions for the whole process once init installs it as the default handler.
 * Each exception is printed and logged through the crash manager. A SocketException is reported
 * and shown as a network error toast, and the process keeps running. Any other exception shows a
 * toast and then goes to the handler that was default before init. When there was none, the
 * exception is reported, its trace is passed to onAppError, and the process ends. init must run
 * first, because the toasts use the stored context.
 */
package com.weltaria.common;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.weltaria.common.managers.DBTClient;
import com.weltaria.common.managers.FireCrashManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.SocketException;

public class AppExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "DBT-AppExceptionHandler";
	private Thread.UncaughtExceptionHandler defaultHandler;
	private Context context;
	private static AppExceptionHandler instance;

	/** 获取CrashHandler实例 ,单例模式 */
	public static AppExceptionHandler getInstance() {
		if (instance == null) {
			instance = new AppExceptionHandler();
		}
		return instance;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
		// Installs the handler unless it is already the default or keeps a previous one. Installing
		// it over itself would store it as its own default and loop forever when delegating (the
		// previous default may be null). Otherwise a call only replaces context.
		if (defaultHandler == null && Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();// 获取系统默认的UncaughtException处理器
			Thread.setDefaultUncaughtExceptionHandler(this);// 设置该CrashHandler为程序的默认处理器
		}
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// Catches every Throwable, so a failure inside handling is printed instead of escaping
		// from the handler.
		try {
			handleException(thread, ex);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 自定义错误处理,收集错误信息，发送错误报告等操作均在此完成
	 * 
	 * @param ex
	 */
	public void handleException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		DBTClient.getManager(FireCrashManager.class).logException(ex);
		// Builds the full stack trace as text. It is only used on the path with no previous
		// handler, as the argument to onAppError.
		String msg = "";
		{
			// 将堆栈信息写入字符串
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			msg = new String(baos.toByteArray());
		}

		if (ex instanceof SocketException) {
			Log.e(TAG, "网络连接出错");
			CrashReport.postCatchedException(ex);
			UserApp.showToastInThread(context, UserApp.curApp().getString(R.string.net_error), false);
		}
		else {
			
			showErrorToast(ex);
			if(defaultHandler != null) {
				defaultHandler.uncaughtException(thread, ex);
			}
			else {
				CrashReport.postCatchedException(ex);
				// 报告错误的堆栈信息,并且结束当前应用
				UserApp.curApp().onAppError(msg);
				try {
					// Waits 3000 ms before killing the process, which gives the toast thread from
					// showErrorToast that long to run.
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				BaseActivityHelper.onKillProcess(UserApp.curApp());
				UserApp.LogD("killing self 1");
				// 将该进程杀掉
				android.os.Process.killProcess(android.os.Process.myPid());
				UserApp.LogD("killing self 2");
				System.exit(0);
				UserApp.LogD("killing self 3");
			}
		}
	}

	private void showErrorToast(final Throwable ex) {
		if(ex == null)
			return;
		final String message = ex.getLocalizedMessage();
		// A toast needs a thread with a Looper, so this new thread prepares one. Looper.loop then
		// blocks and keeps the thread running.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Log.e(TAG, "程序出现异常：" + message);
				UserApp.showToastLong(context, UserApp.curApp().getString(R.string.exception_exist));
				Looper.loop();
			}

		}.start();
	}
}
