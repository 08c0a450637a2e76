/*
 * Builds a device identifier string from telephony IDs, the Android ID and a UUID kept in a file
 * on external storage. uniqueId reads each source, logs it, and joins the non-empty values as
 * "label:value" parts separated by "#". getUUID writes a random UUID through saveTextFile and
 * reads it back through readTextFile, so later calls return the same value while the file remains.
 * getLocalIpAddress separately returns the first non-loopback address of the device's network
 * interfaces.
 */
package com.ixlaren.xumingyu.util;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.UUID;

public class UniqueIdentifier {
	public static String uniqueId(Context mContext){
		// The telephony getters below need the phone-state permission.
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		String imsi = tm.getSubscriberId();
		String imei = tm.getDeviceId();
		String sn = tm.getSimSerialNumber();
		String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		String uuid = getUUID(mContext);
		String line1 = tm.getLine1Number();
		
		Log.v("unique", "imei:" + imei);
		Log.v("unique", "imsi:" + imsi);
		Log.v("unique", "androidId:" + androidId);
		Log.v("unique", "sn:" + sn);
		Log.v("unique", "uuid:" + uuid);
		Log.v("unique", "line1:" + line1);
		
		Boolean mix = true;
		String duid = null;
		boolean isHuaWeiPhone = false;
		if(mix){
			// Parts appear in a fixed order: imei, imsi, androidId, sn, uuid. For example, with
			// imei "111", no imsi and androidId "abc", the start is "imei:111#androidId:abc". If
			// every source is empty, the result is the empty string.
			duid = "";
			
			if(!TextUtils.isEmpty(imei)){
				duid += "imei:" + imei;
			}
			if(!TextUtils.isEmpty(imsi)){
				// The separator is added only when something already precedes it, so the result
				// never starts with "#".
				if(!TextUtils.isEmpty(duid)){
					duid += "#";
				}
				duid += "imsi:" + imsi;
			}
			if(!TextUtils.isEmpty(androidId)){
				if(!TextUtils.isEmpty(duid)){
					duid += "#";
				}
				duid += "androidId:" + androidId;
			}
			if(!TextUtils.isEmpty(sn)){
				if(!TextUtils.isEmpty(duid)){
					duid += "#";
				}
				duid += "sn:" + sn;
			}
			if(!TextUtils.isEmpty(uuid)){
				if(!TextUtils.isEmpty(duid)){
					duid += "#";
				}
				duid += "uuid:" + uuid;
			}
			
		}else{

			if(isHuaWeiPhone == false && !TextUtils.isEmpty(imei) ){ 
				duid = imei;
			}
			 if(duid == null && !TextUtils.isEmpty(imsi) ){ 
				duid = imsi;
			}
			if(duid == null && !TextUtils.isEmpty(androidId) ){ 
			    duid = androidId;
			}
		    if(duid == null && !TextUtils.isEmpty(sn) ){ 
			  	duid = sn;
			}
			if(duid == null && !TextUtils.isEmpty(uuid) ){ 
			  	duid = uuid;
			}

		}
				
		return duid;
    }

    /**
     * Reads the UUID stored on external storage, creating and saving a new one if none exists.
     * 
     * @param context
     * @return the UUID string, or null if external storage is unavailable or saving fails
     */
    static String  getUUID(Context context) { 
        String uuid = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	
        	String _path = "/Android/data/";
		    // The path is resolved against the external storage root by both readTextFile and
		    // saveTextFile, so the two always use the same file.
		    String filename = _path + ".system_data";
		    
		    String uuid_str = readTextFile(filename,context);
		    UUID uuid_tmp = null;
		    if(!TextUtils.isEmpty(uuid_str)){
		    	// The stored text must be a UUID in standard form; otherwise fromString throws and
		    	// the exception propagates out of uniqueId.
		    	uuid_tmp=UUID.fromString(uuid_str);
		    }else{
			    uuid_tmp = UUID.randomUUID();
			    // When the new UUID cannot be saved, null is returned instead. An unsaved value
			    // would differ on every call.
			    if(!saveTextFile(filename,uuid_tmp.toString(),context)){
			    	return uuid;
			    }
		    }
		    
		    uuid = uuid_tmp.toString(); 
        	
        }
        return uuid;
    }
    
    
    static Boolean saveTextFile(String filename,String filecontent,Context context) {
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
		    // FileOutputStream replaces any existing content of the file rather than appending to
		    // it.
		    File file = new File(Environment.getExternalStorageDirectory(), filename);
		    try {
		        FileOutputStream outStream = new FileOutputStream(file);
		        outStream.write(filecontent.getBytes("UTF-8"));
		        outStream.close();
		    }catch(Exception e) {
		        e.printStackTrace();
		        return false;
		    }   
		    return true;
		}else{
			return false;
		}
    }
    
    
    static String readTextFile(String filename,Context context){
		String returnStr="";
		FileInputStream in =null;
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		// A missing file gives null, while an empty file gives ""; getUUID treats both as absent
		// through isEmpty.
		if (!file.exists())
			returnStr = null;
		else {
			// Bytes are collected in 1024-byte chunks and decoded only once at the end, so
			// multi-byte UTF-8 characters split across chunks still decode correctly.
			byte[] buf = new byte[1024];
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			try {
				in = new FileInputStream(file);
				while (true) {
					int length = in.read(buf);
					if (length == -1)
						break;
					bout.write(buf, 0, length);
				}
				byte[] content = bout.toByteArray();
				returnStr = new String(content, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				// On any read error null is returned, which makes getUUID create and save a new
				// UUID over the file.
				returnStr = null;
			}
			try {in.close();bout.close();} catch (Exception e) {}
		}
		return returnStr;
	}
    
    static String getLocalIpAddress()
	 {
	     try
	     {
	         // Interfaces and addresses are walked in enumeration order, and the first
	         // non-loopback address is returned; it may be IPv4 or IPv6.
	         for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();en.hasMoreElements();)
	         {
	             NetworkInterface intf = en.nextElement();
	             for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();enumIpAddr.hasMoreElements();)
	             {
	                 InetAddress inetAddress = enumIpAddr.nextElement();
	                 if (!inetAddress.isLoopbackAddress())
	                 {
	                     return inetAddress.getHostAddress();
	                 }
	             }
	         }
	     }
	     catch (SocketException ex)
	     {
	         Log.e("WifiPreference IpAddress", ex.toString());
	     }
	     // Reached when only loopback addresses exist or after a SocketException has been logged.
	     return null;
	 }
}
