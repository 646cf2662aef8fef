/*
 * Records one phone call and persists it to the call_log table through the xUtils DbManager. A
 * call is created with the direction constructor, then one of the on* methods sets its status, and
 * release stores a call summary first so the returned relation id is saved with the row. The
 * static helpers count and clear unseen missed incoming calls and fetch the rows that share a
 * relation id. Database errors are logged or printed and never thrown to the caller.
 */
package app.model;

import android.os.SystemClock;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;
import org.xutils.x;

import app.telephone.model.CallSummary;
import app.util.AppSettings;
import app.common.Logger;
import app.util.TextHelper;

@Table(name = "call_log")
public class CallLog{

	public final static int DIRECT_IN=0;
	public final static int DIRECT_OUT=1;
	
	public final static int ST_MISS=0;
	public final static int ST_TERM=1;
	public final static int ST_ANSWER=2;
	public final static int ST_DIAL=3;
	public final static int ST_END=4;
	
	@Column(name = "_id", isId = true)
	public int id;
	
	@Column(name = "date")
	public long date;
	
	@Column(name = "phone")
	public String phone;
	
	@Column(name = "nick_name")
	public String nickName;
	
	@Column(name = "status")
	public int status;
	
	@Column(name = "direct")
	public int direct;
	
	@Column(name = "duration")
	public long duration;
	
	@Column(name = "relation_id")
	public String relationId;
	
	@Column(name = "seen")
	public int seen;
	
	/**
	 * Has no Column annotation, so it is kept only in memory and is not stored with the row.
	 */
	public long beginTime;
	public CallLog() {
		status = ST_MISS;
		direct = DIRECT_IN;
		duration = 0;
		seen = 0;
	}

	/**
	 * Sets seen to 1 with no filter condition, which clears the count that getUnReadCount reports.
	 */
	public static void cleanUnReadCount(){
		DbManager db = x.getDb(AppSettings.daoConfig);
		try {
			db.update(CallLog.class, null, new KeyValue("seen", "1"));
		} catch (DbException e) {
			e.printStackTrace();
			Logger.error(e.getMessage());
		}
	}
	
	//not seen mark as new notification
	public static int getUnReadCount(){
		// Counts rows that are still unseen (seen 0), missed (ST_MISS) and incoming (DIRECT_IN);
		// on a database error the count stays 0.
		DbManager db = x.getDb(AppSettings.daoConfig);
		long count = 0;
		try {
			count = db.selector(CallLog.class).where("seen", "==", "0").and("status", "==", "0")
					.and("direct", "==", "0").count();//query by status, direct
		} catch (DbException e) {
			e.printStackTrace();
			Logger.error(e.getMessage());
		}
		
		return (int) count;
	}
		
	/**
	 * Returns the rows linked to one summary, ordered by date with the descending flag set, or
	 * null when the query fails.
	 */
	public static List<CallLog> queryByRealtionId(String relationId){
		List<CallLog> list=null;
	
		try {
			DbManager db = x.getDb(AppSettings.daoConfig);
			list = db.selector(CallLog.class).where("relation_id", "=", relationId).orderBy("date", true).findAll();
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		return list;
	}
	
	/**
	 * beginTime uses the monotonic elapsed clock for measuring, while date is wall-clock time;
	 * true gives DIRECT_IN (0) and false gives DIRECT_OUT (1).
	 */
	public CallLog(boolean direct_in) {
		this();
		
		beginTime = SystemClock.elapsedRealtime();
		date = System.currentTimeMillis();
		
		direct = direct_in?0:1;
	}
	
	public String getNickName(){
		return TextHelper.orDefault(nickName, phone);
	}
	
	/**
	 * Every status change except the initial ST_MISS marks the call seen, so only a call left as
	 * missed keeps seen 0 and counts as unread.
	 */
	public void onTerm() {
		seen = 1;//not seen--0, seen--1
		status = ST_TERM;
	}
	
	public void onCallOut(){
		seen = 1;
		status = ST_DIAL;		
	}
	
	public void onAnswer() {
		seen = 1;//not seen--0, seen--1
		status = ST_ANSWER;
	}
	
	public void onEnd() {
		seen = 1;
		status = ST_END;
	}
	
	/**
	 * CallSummary.save must run first because its result becomes relationId, which has to be set
	 * before this row is saved.
	 */
	public void release() {
		Logger.debug(status +"---");
		relationId = CallSummary.save(phone, status, date, nickName);
		
		try {
			DbManager db = x.getDb(AppSettings.daoConfig);
			db.save(this);
		} catch (DbException e) {
			e.printStackTrace();
		}		
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
	
}
