/*
 * Stores and reads app state in one private SharedPreferences file: a login token with a
 * first-login flag, the paired device's name, its IP as an eight-hex-digit string plus a dotted
 * decimal copy, a file-share flag and a casting flag. One instance is created on the first
 * getInstance call and keeps that call's Context. Every method opens the same file, and every
 * write uses a synchronous commit, so a boolean result tells whether the write reached storage.
 * putDeviceIP derives the decimal copy before storing the raw IP, and removePairedDeviceInfo
 * clears the device keys together.
 */
package com.quadator.kneura;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefHelper{

    private static SharePrefHelper mSharePrefHelper;
    /**
     * Set only on the first getInstance call; the context passed to later calls is ignored.
     */
    private static Context mContext;
    private static final String PREF_NAME = "COMPANION_PREF";
    private static final String PREF_KEY = "TOKEN_KEY";
    private static final String IS_FIRST_LOGIN = "IS_FIRST_LOGIN";
    private static final String CONNECTED_DEVICE_NAME = "CONNECTED_DEVICE_NAME";
    private static final String CONNECTED_DEVICE_IP = "CONNECTED_DEVICE_IP";
    private static final String CONNECTED_DEC_IP = "CONNECTED_DEC_IP";
    private static final String CONNECTED_SHARE_ENABLE_STATUS = "CONNECTED_SHARE_ENABLE_STATUS";
    private static final String IS_CASTING_ENABLE = "IS_CASTING_ENABLE";

    private SharePrefHelper() {
    }

    public static SharePrefHelper getInstance(Context context) {
        if(mSharePrefHelper == null) {
            mContext = context;
            mSharePrefHelper = new SharePrefHelper();
        }
        return mSharePrefHelper;
    }

    /**
     * Returns true only if the non-null token and the false first-login flag are both committed. A
     * null token, or a failed token commit, sets the flag to true and returns false. If the token
     * commits but the flag commit fails, it returns false and leaves the flag as it was.
     */
    public boolean putToken(String logInToken) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(logInToken!=null && pref.edit().putString(PREF_KEY, logInToken).commit()) {
            if (pref.edit().putBoolean(IS_FIRST_LOGIN, false).commit()) {
                return true;
            }
        }else{
            pref.edit().putBoolean(IS_FIRST_LOGIN, true).commit();
        }
        return false;
    }

    public String getToken() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(PREF_KEY, null);
    }

    public boolean isFirstLogin() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true when the flag has never been written.
        return pref.getBoolean(IS_FIRST_LOGIN, true);
    }

    public boolean setConnectedDeviceInfo(String deviceName, String deviceIP){
        // The name is written first; if that commit fails, the IP is not written. If the IP write
        // fails, the new name stays stored.
        if(putDeviceName(deviceName) && putDeviceIP(deviceIP)){
            return true;
        }else{
            return false;
        }
    }

    public boolean putDeviceName(String deviceName){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.edit().putString(CONNECTED_DEVICE_NAME, deviceName).commit()) {
            return true;
        }
        return false;
    }

    /**
     * deviceIP must be non-null, because its length is read. The decimal copy is updated or
     * removed before the raw string is committed, so it can change even when this method returns
     * false.
     */
    public boolean putDeviceIP(String deviceIP){
        putIPInDecimal(deviceIP);
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.edit().putString(CONNECTED_DEVICE_IP, deviceIP).commit()) {
            return true;
        }
        return false;
    }

    public boolean putFileShareStatus(Boolean shareFile){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.edit().putBoolean(CONNECTED_SHARE_ENABLE_STATUS, shareFile).commit()) {
            return true;
        }
        return false;
    }

    private void putIPInDecimal(String hexIP){
        if(hexIP.length() != 8){
            mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEC_IP).commit();
            return;
        }
        int index = 0;
        String decimalIP = "";
        int indexIncrement = 2;
        while(hexIP.length() == 8 && index < 8) {
            int i = Integer.parseInt(hexIP.substring(index, index + indexIncrement), 16);
            if(!decimalIP.isEmpty()){
                decimalIP +=".";
            }
            decimalIP += i;
            index += indexIncrement;
        }
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putString(CONNECTED_DEC_IP, decimalIP).commit();
    }

    public String getDecimalIP(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(CONNECTED_DEC_IP,null);
    }

    public String getPairedDeviceName(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(CONNECTED_DEVICE_NAME, null);
    }

    public String getPairedDeviceIP(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(CONNECTED_DEVICE_IP, null);
    }

    public Boolean getFileShareStatus(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true when no status has been stored.
        return pref.getBoolean(CONNECTED_SHARE_ENABLE_STATUS, true);
    }

    /**
     * Removes the four keys one by one, each with its own commit, and stops at the first failed
     * commit, leaving the later keys in place. The token, first-login and casting keys are not
     * touched.
     */
    public boolean removePairedDeviceInfo(){
        if(mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEVICE_IP).commit()){
            if(mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEVICE_NAME).commit()) {
                if(mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_DEC_IP).commit()) {
                    if(mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(CONNECTED_SHARE_ENABLE_STATUS).commit()) {
                        return true;
                    }
                }
            }}
        return false;
    }

    public void setCastingStatus(boolean isCastingEnable){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        pref.edit().putBoolean(IS_CASTING_ENABLE, isCastingEnable).commit();
    }

    public String getCastIP(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // This key is written by no method here; an empty string is returned when it is absent.
        return pref.getString("aircast_device_name","");
    }

    public boolean getCastingStatus(){
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false when never set.
        return pref.getBoolean(IS_CASTING_ENABLE, false);
    }
}
