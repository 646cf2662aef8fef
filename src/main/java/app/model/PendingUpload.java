/*
 * Queues SIM-related changes for later upload by storing them in the wait_upload table through
 * xUtils. A caller builds an entry with one of the two factories and then calls save; every
 * database error is silently dropped.
 */
package app.model;

import android.text.TextUtils;

import org.xutils.DbManager;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;
import org.xutils.x;

import app.util.AppSettings;

@Table(name = "wait_upload")
public class PendingUpload {
    public static final int TYPE_BIND_SIMID = 0;
    public static final int TYPE_NUMBER_WRITE = 1;
    public static final int TYPE_NUMBER_CHANGE = 2;
    public static final int TYPE_NUMBER_CURRENT = 3;
    
    @Column(name = "_id", isId = true)
    public int _id;

    @Column(name = "sim_id")
    public String simId;

    @Column(name = "id")
    public String id;

    @Column(name = "type")
    public int type;

    @Column(name = "pos")
    public int pos;

    @Column(name = "timestamp")
    public long time;
    
    /**
     * Rejects an empty simId, or a position outside 0..15, by returning null. For a valid call it
     * looks up the existing TYPE_NUMBER_CURRENT row for that SIM and reuses it, keeping its _id,
     * so only the position and timestamp change; if no row exists or the lookup fails, a new entry
     * is made.
     */
    public static PendingUpload build(String simId, int position) {
        if (TextUtils.isEmpty(simId) || position<0 || position>15) {
            return null;
        }
        PendingUpload pb = null;
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            pb = db.selector(PendingUpload.class).where("sim_id", "==", simId).and("type", "==", TYPE_NUMBER_CURRENT).findFirst();
        } catch (DbException e) {
        }
        if (pb == null) {
            pb = new PendingUpload();
            pb.simId = simId;
            pb.type = TYPE_NUMBER_CURRENT;
        }
        pb.time = System.currentTimeMillis();
        pb.pos = position;
        return pb;
    }
    
    /**
     * Copies the SIM id, record id and position from the record and stamps the current time; the
     * type is taken as given, without checking it against the TYPE constants.
     */
    public static PendingUpload build(int type, SimRecord record) {
        if (record == null) {
            return null;
        }
        PendingUpload pu = new PendingUpload();
        pu.type = type;
        pu.simId = record.getSimId();
        pu.id = record.getId();
        pu.pos = record.getPosition();
        pu.time = System.currentTimeMillis();
        return pu;
    }
    
    /**
     * Nothing reports failure, so callers cannot tell whether the entry was stored.
     */
    public void save() {
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            db.save(this);
        } catch (DbException e) {
        }
    }
}
