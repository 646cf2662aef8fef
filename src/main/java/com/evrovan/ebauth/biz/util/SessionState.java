/*
 * Guards three persisted session values (session id, nc and auth seed) with one read-write lock on
 * a lazily created singleton. Each read reloads the value from AuthPrefs into the matching field
 * under the read lock. Each write stores the value to AuthPrefs and the field under the write
 * lock, so readers can run together but never alongside a writer. getInstance(Context) must run
 * before any read or write, because every AuthPrefs call uses the static appContext it sets.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SessionState {
    /**
     * Overwritten on every getInstance call, so the last Context passed is the one used.
     */
    public static Context appContext = null;

    public Object sessionId = null;
    public Object authSeed = null;
    public Object extra = null;
    public int nc;

    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * The nested holder delays creating the instance until first access, and JVM class
     * initialization ensures it is created once.
     */
    public static class Holder {
        public static final SessionState INSTANCE = new SessionState();

        public static SessionState getInstance() {
            return INSTANCE;
        }
    }

    private SessionState() {
    }

    public static SessionState getInstance(Context context) {
        appContext = context;
        return Holder.getInstance();
    }

    public Object readSessionId() {
        lock.readLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to read SessionId!");
        sessionId = AuthPrefs.getSessionId(appContext);
        Log.i("Queue3", Thread.currentThread().getName()+"have read SessionId");
        lock.readLock().unlock();
        return sessionId;
    }

    public int readNc() {
        lock.readLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to read NC!");
        // The stored text must be a decimal integer, otherwise parseInt throws
        // NumberFormatException.
        nc = Integer.parseInt(AuthPrefs.getNc(appContext));
        Log.i("Queue3", Thread.currentThread().getName()+"have read NC :" + nc);
        lock.readLock().unlock();
        return nc;
    }

    public Object readAuthSeed() {
        lock.readLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to read AuthSeed!");
        authSeed = AuthPrefs.getAuthSeed(appContext);
        Log.i("Queue3", Thread.currentThread().getName()+"have read AuthSeed");
        lock.readLock().unlock();
        return authSeed;
    }

    public void writeSessionId(String sessionId) {
        lock.writeLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to write SessionId!");
        AuthPrefs.saveSessionId(sessionId, appContext);
        this.sessionId = sessionId;
        Log.i("Queue3", Thread.currentThread().getName()+" have write SessionId");
        lock.writeLock().unlock();
    }

    public void writeNc(int nc) {
        lock.writeLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to write NC!");
        // Stored as at least eight digits with leading zeros, e.g. 42 becomes "00000042", which
        // readNc parses back to 42.
        AuthPrefs.saveNc(String.format("%08d", nc), appContext);
        this.nc = nc;
        Log.i("Queue3", Thread.currentThread().getName()+" have write NC: " + nc);
        lock.writeLock().unlock();
    }

    public void writeAuthSeed(Object authSeed) {
        lock.writeLock().lock();
        Log.i("Queue3", Thread.currentThread().getName()+" be ready to write AuthSeed!");
        // Persisted through toString, so a later readAuthSeed returns what AuthPrefs gives back
        // for that string, not the original object.
        AuthPrefs.saveAuthSeed(authSeed.toString(), appContext);
        this.authSeed = authSeed;
        Log.i("Queue3", Thread.currentThread().getName()+" have write AuthSeed");
        lock.writeLock().unlock();
    }
}
