/*
 * Static helpers that Unity-side code can call to read device, locale, network, storage, memory,
 * notch and notification state, plus a few actions such as opening the app's settings or launching
 * the review flow. Several methods reach the current activity through UnityPlayer.currentActivity,
 * and many catch exceptions and fall back to "", false, 0, -1 or null. Two values are filled in
 * asynchronously and read later: the advertising ID, from a background task started in
 * Main.onCreate, and the FCM token, from Main's completion listener. getMCC and getMNC both split
 * the code returned by getSimOperator.
 */
package candy;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Platform {
    private static String TAG = "Platform";

    /**
     * Written on the background thread of StartGoogleAdidRetrive and read by getGoogleAdid. It
     * stays "" until a lookup succeeds, and a failed lookup keeps the previous value.
     */
    private static String _googleAdid = "";

    /**
     * Assigned by the completion listener in Main.onCreate, which can reach it because it is
     * protected and in the same package. Reads as "" until the token task succeeds.
     */
    protected static String FCM_TOKEN = "";

    /**
     * Returns the activity the Unity player currently records. Every caller in this class wraps
     * its use in a try block, so a missing activity yields that caller's fallback value.
     */
    private static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The mobile country code: the first three characters of the SIM operator code, e.g.
     * "310260" gives "310".
     * Returns "" when the code has fewer than three characters.
     */
    public static String getMCC() {
        String result = "";
        String operator = getSimOperator();
        if (operator.length() > 2) {
            result = operator.substring(0, 3);
        }
        return result;
    }

    /**
     * The mobile network code: everything after the third character of the SIM operator code,
     * e.g. "310260" gives "260". Returns "" when the
     * code has three characters or fewer.
     */
    public static String getMNC() {
        String result = "";
        String operator = getSimOperator();
        if (operator.length() > 3) {
            result = operator.substring(3);
        }
        return result;
    }

    public static String getGoogleAdid(){
        return _googleAdid;
    }
    public static String getFcmToken(){
        return FCM_TOKEN;
    }

    /**
     * Tries interface eth1 first and falls back to wlan0. Each hardware-address byte becomes two
     * uppercase hex digits plus a colon, the trailing colon is dropped and the result is
     * lowercased. For example, bytes 0x0A, 0x1B give "0A:1B:", then "0A:1B", then "0a:1b". Returns
     * "" when neither interface exists or any step throws.
     */
    public static String getMA() {
        String address = "";
        String result = "";
        try {
            NetworkInterface ni = NetworkInterface.getByName("eth1");
            if (ni == null) {
                ni = NetworkInterface.getByName("wlan0");
            }
            if (ni != null) {
                byte[] byteMac = ni.getHardwareAddress();
                StringBuffer buffer = new StringBuffer();
                for (byte byt : byteMac) {
                    buffer.append(String.format("%02X:", byt));
                }
                if (buffer.length() > 0) {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
                address = buffer.toString();
            }
        } catch (Exception e) {

        }
        if (!TextUtils.isEmpty(address)) {
            result = address.toLowerCase();
        }
        return result;
    }

    /**
     * Locale.toString joins language and country with an underscore, for example "en_US".
     * getCountry and getLanguage below return the separate parts, "US" and "en".
     */
    public static String getLocale() {
        Locale locale = Locale.getDefault();
        return locale.toString();
    }

    public static String getCountry() {
        Locale locale = Locale.getDefault();
        return locale.getCountry();
    }

    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks, so it runs in doInBackground. The result is
     * stored in _googleAdid from that background thread, and onPostExecute only logs it.
     */
    public static void StartGoogleAdidRetrive(Activity activity) {

        new AsyncTask<Void, Void, String>(){

            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info idInfo = null;
                try {
                    idInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // If the query threw, idInfo is still null. The NullPointerException is caught
                // here, so _googleAdid keeps its prior value, which is "" on the first run.
                try {
                    _googleAdid = idInfo.getId();
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                return _googleAdid;
            }

            @Override
            protected void onPostExecute(String s){
                Log.d(TAG,"get google advertiseid " + s);
            }
        }.execute();
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The operator code is read only when the SIM state is READY. Otherwise, or when there is no
     * activity or telephony service, the result is "".
     */
    public static String getSimOperator() {
        String simOperator = "";
        try {
            Activity activity = Platform.getActivity();
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephony != null && telephony.getSimState() == TelephonyManager.SIM_STATE_READY) {
                simOperator = telephony.getSimOperator();
            }
        } catch (Exception e) {

        }
        return simOperator;
    }


    /**
     * Looks up metaKey in the application's manifest meta-data first. Only when that yields
     * nothing and context is an Activity does it look in that activity's own meta-data. Non-string
     * values are converted with toString. Returns null when neither place has the key or a lookup
     * throws.
     */
    public static String getMetaValue(Context context, String metaKey) {
        String apiKey = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                Object metaObj = ai.metaData.get(metaKey);
                if (metaObj != null)
                    apiKey = metaObj.toString();
            }

            if (apiKey == null) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                    if (activityInfo != null && activityInfo.metaData != null) {
                        Object metaObj = activityInfo.metaData.get(metaKey);
                        if (metaObj != null)
                            apiKey = metaObj.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apiKey;
    }

    /**
     * The helper checks run in a fixed order and the first one that matches returns true. After
     * them the method falls back to the window's top safe inset. Any exception, including a null
     * activity, gives false.
     */
    public static boolean hasNotch() {
        boolean hasNotch = false;
        try {
            Activity activity = getActivity();
            //huawei
            if (ScreenAdaptationUtil.isHuaweiSupport()) {
                return true;
            }
            //oppo
            if(ScreenAdaptationUtil.isOppoSupport(activity)){
                return true;
            }
            //vivo
            if(ScreenAdaptationUtil.isVivoSupport()){
                return true;
            }
            //lenovo
            if(ScreenAdaptationUtil.isLenovoSupport(activity)){
                return true;
            }
            //xiaomi
            if(ScreenAdaptationUtil.hasNotchXiaoMi(activity)){
                return true;
            }
            //oneplus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("OnePlus".equals(Build.BRAND)) {
                    return true;
                }
            }
            //android P
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // getSafeInset returns -1 below API 28, for null insets or when there is no
                // cutout, and 0 when the cutout does not reach the top. Only a positive inset
                // therefore sets true. getRootWindowInsets is null while the decor view is not
                // attached.
                int safeInsetTop = ScreenAdaptationUtil.getSafeInset(activity.getWindow().getDecorView().getRootWindowInsets(), "top");
                hasNotch = safeInsetTop > 0;
            }
        } catch (Exception e) {

        }
        return hasNotch;
    }

    /**
     * Builds a package: URI from the current activity's package name so the system settings screen
     * shows this app's details. Failures are ignored.
     */
    public static void openAppSettings() {
        try {
            Activity activity = getActivity();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package",activity.getPackageName(),null);
            intent.setData(uri);
            activity.startActivity(intent);
        }catch (Exception e){
        }
    }

    /**
     * getPackageInfo throws when the package is not found, which is reported as false. Any other
     * exception, such as there being no current activity, also gives false.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            getActivity().getPackageManager().getPackageInfo(packageName,0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queries only this process's proportional set size. Multiplying by 1024L makes the product a
     * long; an int product would overflow above 2,097,151 KiB. For example, 150000 KiB gives
     * 153,600,000 bytes. A failure or a negative reading returns 0.
     */
    public static long getMemoryUsed(){
        try {
            ActivityManager activityManager = (ActivityManager) getActivity().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            int myProcessID = android.os.Process.myPid();
            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{myProcessID});

            if (memInfo.length > 0) {
                // from kibibyte to byte
                int mem = memInfo[0].getTotalPss();
                if (mem >= 0)
                    return mem * 1024L;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Bytes this app can still use on the data partition, or 0 if the call throws.
     * getTotalDiskSpaceInBytes below reports the partition's full size the same way.
     */
    public static long getRemainingDiskSpaceInBytes() {
        try {
            return Environment.getDataDirectory().getUsableSpace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public static long getTotalDiskSpaceInBytes() {
        try {
            return Environment.getDataDirectory().getTotalSpace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    public static void launchReviewFLow(){
        CandyReviewManager.getInstance().launchReviewFLow();
    }

    /**
     * Returns 0 below API 26, where StorageStatsManager is unavailable. A volume with no UUID
     * string maps to StorageManager.UUID_DEFAULT. An empty volume list also yields 0. If
     * queryStatsForUid throws IOException, stats stays null, and the exception from its use is
     * caught by the outer block, giving 0.
     */
    public static long getAppDataSize() {
        if (android.os.Build.VERSION.SDK_INT < 26) return 0;

        try {
            Context context = getActivity();

            final String packageName = context.getPackageName();

            final StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

            List<StorageVolume> list = ((StorageManager)context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes();
            // only the first storage volume is queried
            for (StorageVolume storageVolume : list) {
                String uuidStr = storageVolume.getUuid();
                UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);
                int uid =  getUid(context,packageName);
                StorageStats stats = null;
                try {
                    stats = storageStatsManager.queryStatsForUid(uuid, uid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return stats.getDataBytes();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the kernel user ID assigned to the package, or -1 when the package manager does not
     * know the package. Other exceptions propagate to the caller.
     */
    public static int getUid(Context context, String packageName){
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reports whether the user allows this app's notifications. Returns false when there is no
     * current activity or the check throws.
     */
    public static boolean isNotificationsEnabled(){
        try{
            Activity activity = getActivity();
            NotificationManagerCompat compat=NotificationManagerCompat.from(activity);
            return compat.areNotificationsEnabled();
        }catch (Exception e){

        }
        return false;
    }

}
