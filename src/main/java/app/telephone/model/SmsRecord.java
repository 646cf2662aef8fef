package app.telephone.model;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.util.AppSettings;
import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

@Table(name = "Sms_Table")
public class SmsRecord {
    public static SimpleDateFormat format;
    /**
     * groupList holds the keys of child in the same order. A view can walk groupList and look up
     * each group.
     */
    public static class SmsGroups {
        public LinkedHashMap<String, List<SmsRecord>> child;
        public ArrayList<String> groupList;
    }
    @Column(name = "account_Id")
    public String accountId;
    @Column(name = "date")
    public long date;
    @Column(name = "group_date")
    public String group_date;
    @Column(isId = true, name = "id")
    public int id;
    @Column(name = "phone")
    public String phone;
    @Column(name = "seen")
    public int seen;
    @Column(name = "sms_content")
    public String smsContent;

    public static void dropSmsTable() {
        try {
            x.getDb(AppSettings.daoConfig).dropTable(SmsRecord.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts unread rows (seen 0) across all numbers. Any failure, not only DbException, reports
     * 0.
     */
    public static int getUnreadCount() {
        try {
            // intValue keeps only the low 32 bits of the count.
            return new Long(x.getDb(AppSettings.daoConfig).selector(SmsRecord.class).where("seen", "==", "0").count()).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Groups one number's messages by group_date. Keys keep their first-seen order over the
     * date-ascending query, and each group's list keeps that order too. Returns null on a database
     * error.
     */
    public static SmsGroups queryAllSms(String phone) {
        try {
            List<SmsRecord> list = x.getDb(AppSettings.daoConfig).selector(SmsRecord.class).where("phone", "=", phone).orderBy("date").findAll();
            LinkedHashMap<String, List<SmsRecord>> linkedHashMap = new LinkedHashMap<>();
            ArrayList<String> arrayList = new ArrayList<>();
            for (SmsRecord smsRecord : list) {
                // contains is a linear scan, so building the keys costs time proportional to
                // messages times groups.
                if (!arrayList.contains(smsRecord.group_date)) {
                    arrayList.add(smsRecord.group_date);
                }
            }
            Iterator<String> it = arrayList.iterator();
            while (it.hasNext()) {
                String next = it.next();
                List<SmsRecord> arrayList2 = new ArrayList<>();
                // This rescans the full list for each key. That keeps each group's messages in
                // date order.
                for (SmsRecord smsRecord2 : list) {
                    if (next.equals(smsRecord2.group_date)) {
                        arrayList2.add(smsRecord2);
                    }
                }
                linkedHashMap.put(next, arrayList2);
            }
            SmsGroups smsGroups = new SmsGroups();
            smsGroups.groupList = arrayList;
            smsGroups.child = linkedHashMap;
            return smsGroups;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on a database error.
     */
    public static List<SmsRecord> queryall() {
        try {
            return x.getDb(AppSettings.daoConfig).selector(SmsRecord.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<SmsRecord> querytest() {
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            List<SmsRecord> arrayList = new ArrayList<>();
            // Fills only phone, content, seen and date, newest first. id, group_date and accountId
            // keep their defaults.
            Cursor rawQuery = db.execQuery("select phone,sms_content,seen,date from (select * from Sms_Table order by date desc) ");
            while (rawQuery.moveToNext()) {
                SmsRecord smsRecord = new SmsRecord();
                String string = rawQuery.getString(rawQuery.getColumnIndex("phone"));
                String string2 = rawQuery.getString(rawQuery.getColumnIndex("sms_content"));
                int i = rawQuery.getInt(rawQuery.getColumnIndex("seen"));
                long j = rawQuery.getLong(rawQuery.getColumnIndex("date"));
                smsRecord.phone = string;
                smsRecord.smsContent = string2;
                smsRecord.seen = i;
                smsRecord.date = j;
                arrayList.add(smsRecord);
            }
            return arrayList;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveSms(String phone, long date, String content) {
        SmsRecord smsRecord = new SmsRecord();
        smsRecord.phone = phone;
        smsRecord.date = date;
        // New messages start unread. getUnreadCount counts them until updateSeen runs for the
        // number.
        smsRecord.seen = 0;
        // Created on the first save and reused afterwards. group_date has minute precision, so two
        // messages saved within the same minute share one key and fall into the same group in
        // queryAllSms. Rows already stored are grouped by the pattern that wrote them, so changing
        // the pattern splits new messages off from old groups.
        if (format == null) {
            format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        }
        // DateFormat.format takes a Number as epoch milliseconds and renders it in the default
        // time zone.
        smsRecord.group_date = format.format(date);
        smsRecord.smsContent = content;
        try {
            x.getDb(AppSettings.daoConfig).save(smsRecord);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static List<SmsRecord> selectList() {
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            List<SmsRecord> arrayList = new ArrayList<>();
            // one row per phone number: its newest message (SQLite takes the bare columns from the max row)
            Cursor rawQuery = db.execQuery("select phone,sms_content,seen,max(date) as date from Sms_Table group by phone ");
            while (rawQuery.moveToNext()) {
                SmsRecord smsRecord = new SmsRecord();
                String string = rawQuery.getString(rawQuery.getColumnIndex("phone"));
                String string2 = rawQuery.getString(rawQuery.getColumnIndex("sms_content"));
                int i = rawQuery.getInt(rawQuery.getColumnIndex("seen"));
                long j = rawQuery.getLong(rawQuery.getColumnIndex("date"));
                smsRecord.phone = string;
                smsRecord.smsContent = string2;
                smsRecord.seen = i;
                smsRecord.date = j;
                arrayList.add(smsRecord);
            }
            // newest first
            Collections.sort(arrayList, new Comparator<SmsRecord>() {
                @Override
                public int compare(SmsRecord smsRecord, SmsRecord smsRecord2) {
                    // Sorts by date, newest first. For dates 5 and 9 the comparison returns 1, so
                    // 9 comes first. Comparing the values directly, rather than subtracting two
                    // longs into an int, avoids overflow.
                    return smsRecord.date < smsRecord2.date ? 1 : smsRecord.date == smsRecord2.date ? 0 : -1;
                }
            });
            return arrayList;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Marks every message of this number as read in a single update.
     */
    public static void updateSeen(String phone) {
        try {
            x.getDb(AppSettings.daoConfig).update(SmsRecord.class, WhereBuilder.b("phone", "=", phone), new KeyValue("seen", "1"));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "SmsTable{id=" + this.id + ", phone='" + this.phone + '\'' + ", date=" + this.date + ", smsContent='" + this.smsContent + '\'' + ", group_date='" + this.group_date + '\'' + ", seen=" + this.seen + ", accountId='" + this.accountId + '\'' + '}';
    }
}
