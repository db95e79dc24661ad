/*
 * Holds process-wide app state in one lazily created instance: the signed-in account, the admin
 * flag and user status, details of the latest created and deleted warnings, a few activity and
 * download flags, and an in-memory bitmap cache. The account is mirrored in SharedPreferences
 * under "AccountID" and reloaded from there on first access, and each change to it also updates
 * the Crashlytics user identifier, name and email. The admin flag and status live only in
 * SharedPreferences, while the remaining fields live only in memory.
 */
package com.renlelia.app.controller.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.renlelia.app.controller._library.util.SharedPreferencesUtil;
import com.renlelia.app.model.localDB.Account;
import com.renlelia.app.model.localDB.Warning;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;
import java.util.List;

public class AppManager {

    private static final String TAG = "AppManager";

    private static AppManager appManager;

    private Account account;

    private int last_created_warning_id;
    private Calendar last_warning_created_calendar;
    private int last_deleted_warning_id;
    private int new_warnings_notification_counter;
    private String last_created_warning_region;
    private int last_created_notification_warning_id;

    /**
     * Context from the first getInstance call; it is kept for the life of the instance and used
     * for every preference read and write.
     */
    private Context context;
    private boolean is_home_activity_running;
    private boolean downloadingPois;
    private boolean mLostLocationService = false;

    private LruCache<String, Bitmap> mMemoryCache;
    private List<Warning> warningsList;

    public List<Warning> getWarningsList() {
        return warningsList;
    }

    public void setWarningsList(List<Warning> warningsList) {
        this.warningsList = warningsList;
    }

    private AppManager(Context context) {
        this.context = context;

        // Each new instance resets the stored admin flag to false, so admin status does not carry
        // over into a new instance.
        SharedPreferencesUtil.put(context, "user_admin", false);

        this.downloadingPois = false;

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Example: a 64 MB heap gives maxMemory 65536 KB and a cache of 8192 KB. sizeOf charges a
        // 100x100 ARGB_8888 bitmap 40000/1024 = 39 KB. Least-recently-used entries are evicted
        // once the summed KB exceed the limit.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // ======== FOR CRASHLYTICS

        if (getAccount() != null) {
            // getAccount may load from SharedPreferences here, which works only because context
            // was assigned above.
            Crashlytics.setUserIdentifier(String.valueOf(getAccount().getId()));
            Crashlytics.setString("account_name", getAccount().getUserName());
            Crashlytics.setString("account_email", getAccount().getEmail());
        } else {
            Crashlytics.setUserIdentifier("");
            Crashlytics.setString("account_name", "");
            Crashlytics.setString("account_email", "");
        }

    }

    /**
     * The first caller's context is the one kept; later calls ignore their argument and return the
     * same instance.
     */
    public static AppManager getInstance(Context context) {
        if (appManager == null) {
            appManager = new AppManager(context);
        }

        return appManager;
    }

    public Account getAccount() {

        // While the field stays null, every call repeats the preference lookup.
        if (account == null) {
            // if there is not a Account signed in, try too get from
            // SharedPreferences.
            if (SharedPreferencesUtil.contains(context, "AccountID")) {
                long accountID = (Long) SharedPreferencesUtil.get(context, "AccountID", -1L);
                // -1 is the sentinel default, so a stored ID of -1 counts as no account.
                if (accountID != -1) {
                    account = Account.load(Account.class, accountID);
                }
            }
        }

        return account;
    }

    /**
     * Null signs out by removing the stored ID and blanking the Crashlytics fields; otherwise the
     * ID is persisted before the field is set.
     */
    public void setAccount(Account account) {

        if (account != null) {
            // Save to SharedPreferences too
            SharedPreferencesUtil.put(context, "AccountID", account.getId());

            // ======== FOR CRASHLYTICS
            Crashlytics.setUserIdentifier(String.valueOf(account.getId()));
            Crashlytics.setString("account_name", account.getUserName());
            Crashlytics.setString("account_email", account.getEmail());
        } else {
            // Remove from Shared Preferences too
            SharedPreferencesUtil.remove(context, "AccountID");

            // ======== FOR CRASHLYTICS
            Crashlytics.setUserIdentifier("");
            Crashlytics.setString("account_name", "");
            Crashlytics.setString("account_email", "");
        }

        this.account = account;
    }

    public boolean is_home_activity_running() {
        return is_home_activity_running;
    }

    public void setIs_home_activity_running(boolean is_home_activity_running) {
        this.is_home_activity_running = is_home_activity_running;
    }

    public boolean is_user_admin() {
        // Returns false when the preference is absent.
        return (Boolean) SharedPreferencesUtil.get(context, "user_admin", false);
    }

    public void setIs_user_admin(boolean is_user_admin) {
        SharedPreferencesUtil.put(context, "user_admin", is_user_admin);
    }

    public int getUser_status() {
        return (Integer) SharedPreferencesUtil.get(context, "user_status", 0);
    }

    public void setUser_status(int user_status) {
        SharedPreferencesUtil.put(context, "user_status", user_status);
    }

    public int getLast_created_warning_id() {
        return last_created_warning_id;
    }

    public void setLast_created_warning_id(int last_created_warning_id) {
        this.last_created_warning_id = last_created_warning_id;
    }

    public Calendar getLast_warning_created_calendar() {
        return last_warning_created_calendar;
    }

    public void setLast_warning_created_calendar(Calendar last_warning_created_calendar) {
        this.last_warning_created_calendar = last_warning_created_calendar;
    }

    public int getLast_deleted_warning_id() {
        return last_deleted_warning_id;
    }

    public void setLast_deleted_warning_id(int last_deleted_warning_id) {
        this.last_deleted_warning_id = last_deleted_warning_id;
    }

    public void setNew_warnings_notification_counter(int new_warnings_notification_counter) {
        this.new_warnings_notification_counter = new_warnings_notification_counter;
    }

    public String getLast_created_warning_region() {
        return last_created_warning_region;
    }

    public int getNew_warnings_notification_counter() {
        return new_warnings_notification_counter;
    }

    public void setLast_created_warning_region(String last_created_warning_region) {
        this.last_created_warning_region = last_created_warning_region;
    }

    public int getLast_created_notification_warning_id() {
        return last_created_notification_warning_id;
    }

    public void setLast_created_notification_warning_id(int last_created_notification_warning_id) {
        this.last_created_notification_warning_id = last_created_notification_warning_id;
    }

    public boolean isDownloadingPois() {
        return downloadingPois;
    }

    public void setDownloadingPois(boolean downloadingPois) {
        this.downloadingPois = downloadingPois;
    }

    public boolean ismLostLocationService() {
        return mLostLocationService;
    }

    public void setmLostLocationService(boolean mLostLocationService) {
        this.mLostLocationService = mLostLocationService;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // An existing entry for the key is kept, not replaced; this get also marks that entry as
        // recently used.
        if (getBitmapFromCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public void removeBitmapFromCache(String key) {
        // Removal happens only when the key is present.
        if (getBitmapFromCache(key) != null) {
            mMemoryCache.remove(key);
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }
}
