/*
 * Mutable value object carrying a name, number, photo Uri, an int type, a Date, a duration string
 * and a message. Every field is public and is also exposed through getters and setters, and
 * nothing validates or converts what is stored.
 */
package com.evrovan.ebauth.biz.bean;

import android.net.Uri;

import java.util.Date;

public class Record {
    public String name;
    public String number;
    public Uri photourl;
    public int type;
    public Date date;
    public String duration;
    public String msg;

    public Date getDate() {
        return this.date;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getMsg() {
        return this.msg;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public Uri getPhotourl() {
        return this.photourl;
    }

    public int getType() {
        return this.type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhotourl(Uri photourl) {
        this.photourl = photourl;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Record() {
    }

    /**
     * Sets all seven fields in declaration order.
     */
    public Record(String name, String number, Uri photourl, int type, Date date, String duration, String msg) {
        this.name = name;
        this.number = number;
        this.photourl = photourl;
        this.type = type;
        this.date = date;
        this.duration = duration;
        this.msg = msg;
    }

    /**
     * Takes duration first and leaves msg null. Its parameter order differs from the
     * seven-argument constructor, so calls that mix up the two constructors still compile when the
     * String arguments land in the wrong slots.
     */
    public Record(String duration, String name, String number, Uri photourl, int type, Date date) {
        this.duration = duration;
        this.name = name;
        this.number = number;
        this.photourl = photourl;
        this.type = type;
        this.date = date;
    }

}
