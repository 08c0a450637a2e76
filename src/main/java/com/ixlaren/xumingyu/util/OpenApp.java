/*
 * Opens an installed package by name, or downloads its APK into the app's external Downloads
 * folder on a background thread and hands the file to the system installer. The download thread
 * reports back through downloadHandler messages that carry "totalLength" and "fileSize". The
 * handler replaces the connecting dialog with a horizontal progress dialog and, when the count
 * reaches the size, calls downloadOver, which installs the APK and posts result 4 to the caller's
 * handler. Both open and installAPK store packageName and packageUrl before downloading(), because
 * downloadOver rebuilds the file path from packageName.
 */
package com.ixlaren.xumingyu.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.ixlaren.xumingyu.download.FileDownloader;

import java.io.File;

public class OpenApp {
	//下载进度窗口
	private ProgressDialog mProgressDialog = null;
	//建立连接窗口
	private ProgressDialog mConnectDialog = null;
	//上下文
	private Context mContext;
	//回调mHandler
	private Handler mHandler;
	
	//包名
	private String packageName;
	//包地址
	private String packageUrl;
	
	/**
	 * The handler may be null, in which case no completion message is sent.
	 */
	public OpenApp(Context context, Handler handler){
		mContext = context;
		mHandler = handler;
	}
	
	//启动应用程序
	public void open(String packagename, String url){
		packageName = packagename;
		packageUrl = url;
		
		//判断应用是否已经安装，安装则启动
		if (Util.isInstalled(packagename, mContext)) {
			//已经安装启动应用
			Util.openApk(packagename, mContext);
		}else{
			//下载安装应用
			downloading();
		}
	}
	
	//下载应用程序
	public void installAPK(String packagename, String url){
		packageName = packagename;
		packageUrl = url;
		
		//下载安装应用
		downloading();
	}
	
	//下载应用程序并安装
	private void downloading(){
		if (packageUrl==null || packageUrl.equals("")) {
			AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
			ab.setTitle("提示").setMessage("未安装应用").setPositiveButton("确定", null).show();
		}else{
			//判断网络
			if (!Util.isNetworkConnected(mContext)) {
				AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
				ab.setTitle("没有可用网络").setMessage("请检查网络").setPositiveButton("确定", null).show();
			}else{
				// The file name is the package name plus ".apk", for example "pkg" gives
				// "pkg.apk"; downloadOver rebuilds exactly this name to find the file.
				String apkname = packageName + ".apk";
				//取得外部私有储存空间
				final File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), apkname);
				
				// This dialog cannot be cancelled and stays open until the first progress message
				// or a failure message closes it.
				CreatDialog(0, "");

				// The download runs off the calling thread, and its results come back only through
				// downloadHandler messages.
				new Thread(){
					public void run(){

						FileDownloader loader = new FileDownloader(packageUrl, file, downloadHandler);
						loader.download();
					}
				}.start();	
			}
		}
		
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs OpenApp; dialogs are therefore touched only on that thread.
	 */
	Handler downloadHandler = new Handler(){
		public void handleMessage(Message msg) {
			//取得下载文件长度
			Bundle bundle = msg.getData();
			int num = bundle.getInt("totalLength");
			int length = bundle.getInt("fileSize");
			
			//下载失败, 关闭对话框
			if (num == -1) {
				cleanConnectDialog();
				if (mProgressDialog != null) mProgressDialog.dismiss();
				mProgressDialog = null;
				return;
			}
			
			//建立下载进度对话框
			if (mProgressDialog == null) {
				// The first progress message creates the bar with fileSize as its maximum, passed
				// as text and parsed back in CreatDialog.
				CreatDialog(1, ""+length);
			}
			
			//传递下载进度
			mProgressDialog.setProgress(num);
			//下载完成
			if (num == length) {
				mProgressDialog.dismiss();
				// Cleared so that a later download builds a fresh dialog with its own maximum.
				mProgressDialog = null;
	
				downloadOver();
			}
		};
	};
	
	private void downloadOver(){
		String apkname = packageName + ".apk";
		final File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), apkname);
		// Installation and the result message happen only if the downloaded file is present.
		if (file.exists()) {
			//安装应用
			Util.installAPK(file, mContext);
			
			sendOver();
		}
	}
	
	private void sendOver(){
		if (mHandler!=null) {
			Message message = new Message();
			Bundle bundle = new Bundle();
			// The caller's handler sees 4 under "result" once installation has been started.
			bundle.putInt("result", 4);
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Id 0 shows the connecting dialog, 1 shows the progress bar with text as its integer maximum
	 * (a non-numeric text throws NumberFormatException), and 2 asks for confirmation, where "ok"
	 * starts downloading(); other ids do nothing.
	 */
	public void CreatDialog(int id, String text){
		switch(id)
	    {
	    	case 0:
	    		mConnectDialog = new ProgressDialog(mContext);
	    		mConnectDialog.setTitle("建立连接！请不要退出");
	    		mConnectDialog.setMessage("正在连接");
	    		mConnectDialog.setCancelable(false);
	    		mConnectDialog.show();  
	            break;
	        case 1:
	        	// The connecting dialog is closed first, so only one dialog is on screen.
	        	cleanConnectDialog();
	        	mProgressDialog = new ProgressDialog(mContext);
	        	mProgressDialog.setTitle("下载中！请不要退出");
	        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        	mProgressDialog.setMax(Integer.parseInt(text));
	        	mProgressDialog.setCancelable(false);
	        	mProgressDialog.show(); 
	            break;
	        case 2:
	        	try{
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);      
					builder.setTitle("未安装应用(确定进行下载)").setMessage(text).setCancelable(false)
						   .setPositiveButton("ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//下载安装应用
									downloading();
								}
									   
						   })
						   .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int which) {
							    	
							    }
						    })
						   			   			   
						   .show();
			    
			    }catch(Exception e){
			    	e.printStackTrace();
			    }
	            break;
	    }
	}
	
	/**
	 * The null check makes repeated calls harmless, since both the failure path and case 1 call
	 * this.
	 */
	private void cleanConnectDialog(){
		if (mConnectDialog != null) {
			mConnectDialog.dismiss();
			mConnectDialog = null;
		}
	}
	
}
