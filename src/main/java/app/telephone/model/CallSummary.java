/*
 * Stores per-day call summaries in the xUtils database table and looks up contact names through
 * the Android contacts provider. save groups calls by phone number, by the local day string of the
 * call time and by UI colour. A matching row gets its count raised, its status list extended and
 * its latest timestamp kept; with no match, a new row with a fresh relation id is written.
 * queryCallAll reads the rows back for display, and getTime formats a row's timestamp. Both name
 * lookups need READ_CONTACTS and fall back when it is not granted.
 */
package app.telephone.model;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.util.AppSettings;
import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Each row covers one phone's calls on one local day for one colour group, and the id column marks
 * its key.
 */
@Table(name = "Telephone_Summary")
public class CallSummary {
    /**
     * 24 h × 60 min × 60 s × 1000 ms; getTime uses it as the width of the window that starts at
     * today's midnight.
     */
    public static final long ONE_DAY_MILLION = 86400000;
    public static final int UI_BLACK_STATUS = 1;
    public static final int UI_RED_STATUS = 0;
    /**
     * Makes the day key stored in begin_time, so every save on the same local calendar day gives
     * the same key and can merge into one row.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    /**
     * getTime uses this for timestamps outside today's window and hourFormat for those inside it.
     */
    public static SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
    public static SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Column(name = "begin_time")
    public String beginTime;

    /**
     * Call states joined by commas in save order, for example state 0 and then state 1 gives
     * "0,1".
     */
    @Column(name = "call_status")
    public String callStatus;
    /**
     * Epoch milliseconds of the latest call merged into the row; save keeps the larger of the old
     * and the new value.
     */
    @Column(name = "date")
    public long date;
    @Column(isId = true, name = "id")
    public int id;
    @Column(name = "nick_name")
    public String nickName;
    @Column(name = "phone")
    public String phone;
    /**
     * A 32-character key from getUUID, returned by save for both new and merged rows.
     */
    @Column(name = "relation_id")
    public String relationId;
    @Column(name = "ui_status")
    public int uistatus;

    /**
     * Number of calls merged into the row; a new row holds 1 after save's increment.
     */
    @Column(name = "count")
    public int count = 0;

    /**
     * Database errors are printed and swallowed, so the caller gets no sign that the delete
     * failed.
     */
    public static void deleteByObj(CallSummary telephoneSummary) {
        try {
            x.getDb(AppSettings.daoConfig).delete(telephoneSummary);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the whole table and every stored summary; errors are only printed.
     */
    public static void dropTable() {
        try {
            x.getDb(AppSettings.daoConfig).dropTable(CallSummary.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static String getNickName(String phone, Context context) {
        // Without READ_CONTACTS, the input comes back unchanged, even when it is null or empty.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return phone;
        }
        if (TextUtils.isEmpty(phone)) {
            return "";
        }
        // Appends the number to the phone lookup filter URI and asks only for the display name
        // column.
        Uri buildUri = PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(phone).build();
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Cursor cursor = contentResolver.query(buildUri, new String[]{Phone.DISPLAY_NAME}, (String) null, (String[]) null, (String) null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The first match's display name replaces the number; with no match the input
                // number is returned as it was.
                phone = cursor.getString(0);
            }
        } catch (Exception e) {
            // A failure while reading is printed, and the method still closes the cursor and
            // returns whatever phone holds.
            e.printStackTrace();
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            throw throwable;
        }
        if (cursor != null) {
            cursor.close();
        }
        return phone;
    }

    public static String getTime(long time) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(System.currentTimeMillis());
        // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so zeroing them gives
        // today's local midnight M.
        gregorianCalendar.set(11, 0);
        gregorianCalendar.set(12, 0);
        gregorianCalendar.set(13, 0);
        gregorianCalendar.set(14, 0);
        long timeInMillis = gregorianCalendar.getTimeInMillis();
        // Times from M up to M plus one day show as HH:mm, and earlier or later ones as
        // yyyy/MM/dd; for example M + 3 h gives an hour string, and M - 1 ms gives a date.
        return (time < timeInMillis || time - timeInMillis > ONE_DAY_MILLION) ? dayFormat.format(new Date(time)) : hourFormat.format(new Date(time));
    }

    public static String getUUID() {
        // A random UUID with its four dashes removed, which leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    // call states 0 and 1 are shown red, every other state black
    public static int getUiStatus(int callStatus) {
        return (callStatus == 0 || callStatus == 1) ? UI_RED_STATUS : UI_BLACK_STATUS;
    }

    public static List<CallSummary> queryCallAll() {
        try {
            // Returns every row with the newest date first, and null rather than an empty list on
            // a database error.
            return x.getDb(AppSettings.daoConfig).selector(CallSummary.class).orderBy("date", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null without READ_CONTACTS. phone must have at least 11 characters, or substring
     * throws. The plain form matches the whole input, while the formatted forms use only the first
     * 11 characters, for example 12345678901 becomes 123 4567 8901 and 123-4567-8901.
     */
    public static String queryNameByNum(String phone, Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Cursor cursor;
        String[] projection = new String[]{Phone.DISPLAY_NAME, "data1"};
        // the number as stored plainly, as "xxx xxxx xxxx" and as "xxx-xxxx-xxxx"
        String spaced = new StringBuffer(phone.subSequence(0, 3)).append(" ").append(phone.substring(3, 7)).append(" ").append(phone.substring(7, 11)).toString();
        String dashed = new StringBuffer(phone.subSequence(0, 3)).append("-").append(phone.substring(3, 7)).append("-").append(phone.substring(7, 11)).toString();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Phone.CONTENT_URI;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("data1 in(?,?,?)");
        // One query matches data1, the phone number column, against all three forms at once.
        cursor = contentResolver.query(uri, projection, stringBuilder.toString(), new String[]{phone, spaced, dashed}, null);
        String name = null;
        if (cursor != null) {
            try {
                // Returns the first non-empty display name; if every row's name is empty, the last
                // one read comes back, and with no rows the result is null.
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Records one call and returns the relation id of its row, or "" on a database error. Rows
     * match on phone, on the day string and on the colour of callStatus, so states 0 and 2 for one
     * number on the same day go to separate rows.
     */
    public static String save(String phone, int callStatus, long date, String nickName) {
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            String format = dateFormat.format(new Date(date));
            CallSummary callSummary = db.selector(CallSummary.class).where("phone", "=", phone).and("begin_time", "=", format).and("ui_status", "==", getUiStatus(callStatus)).findFirst();
            if (callSummary != null) {
                // Keeps the later timestamp, so an older call never moves date backwards: an
                // existing 5000 and a new 3000 leave 5000.
                if (callSummary.date > date) {
                    date = callSummary.date;
                }
                callSummary.date = date;
                callSummary.count++;
                // Extends the stored list, for example "0" plus state 1 becomes "0,1".
                callSummary.callStatus += "," + callStatus;
                db.saveOrUpdate(callSummary);
                return callSummary.relationId;
            }
            CallSummary telephoneSummary = new CallSummary();
            telephoneSummary.date = date;
            // count starts at 0, so the new row stores 1.
            telephoneSummary.count++;
            telephoneSummary.beginTime = format;
            telephoneSummary.phone = phone;
            telephoneSummary.nickName = nickName;
            // On a fresh object this yields just the state, for example "2".
            String status;
            if (telephoneSummary.callStatus == null) {
                status = "" + callStatus;
            } else {
                status = telephoneSummary.callStatus + "," + callStatus;
            }
            telephoneSummary.callStatus = status;
            telephoneSummary.uistatus = getUiStatus(callStatus);
            // Each new row gets its own key, while merged rows keep the one they already have.
            telephoneSummary.relationId = getUUID();
            db.save(telephoneSummary);
            return telephoneSummary.relationId;
        } catch (DbException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public String toString() {
        return "TelephoneSummary{id=" + this.id + ", phone='" + this.phone + '\'' + ", nickName='" + this.nickName + '\'' + ", date=" + this.date + ", uistatus=" + this.uistatus + ", callStatus='" + this.callStatus + '\'' + ", count=" + this.count + '}';
    }
}
