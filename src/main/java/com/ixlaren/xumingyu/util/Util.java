/*
 * Static Android helpers that check whether a package is installed, launch it, report whether a
 * network is connected, and hand an APK file to the system installer, each acting through the
 * Context it is given.
 */
package com.ixlaren.xumingyu.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

public class Util {
	//判断应用是否已经安装
	public static boolean isInstalled(String packagename, Context context){
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, so
			// reaching the next line means it is installed.
			context.getPackageManager().getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	//启动已安装的应用
	public static void openApk(String packagename, Context context){
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packagename);
		// A null intent, for a package with no launcher activity or none installed, is ignored
		// without any error.
		if (intent != null) {
			// NEW_TASK lets the start succeed when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	//判断网络是否可用
	public static boolean isNetworkConnected(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as not connected.
		return info != null && info.isConnected();
	}
	
	//调用系统安装程序安装apk
	public static void installAPK(File file, Context context){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
