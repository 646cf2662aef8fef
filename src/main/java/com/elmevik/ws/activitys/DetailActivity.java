/*
 * Hosts one fragment named by the "fragment_dst" extra. The fragment is built by reflection, gets
 * the whole extras bundle as its arguments, and is tagged with its canonical class name. That tag
 * is later used to route onActivityResult and onRequestPermissionsResult to the fragment before
 * the activity's own handling.
 */
package com.elmevik.ws.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.base.abs.BaseActivity;
import com.elmevik.ws.myapp.R;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;

/**
 * 单Fragment容器
 */
@ContentView(R.layout.activity_main)
public class DetailActivity extends BaseActivity {

    /**
     * Canonical class name of the hosted fragment. It is set only when "fragment_dst" is present
     * and names a loadable class.
     */
    public String fragmentTag;

    @Override
    public int getPageId() {
        return -12;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTrackingEnabled = false;
        try {
            String argument = getIntent().getStringExtra("fragment_dst");
            if (!TextUtils.isEmpty(argument)) {
                // The full extras bundle, including "fragment_dst" itself, becomes the fragment's
                // arguments.
                Bundle args = getIntent().getExtras();
                // If the class cannot be loaded, ClassNotFoundException is printed below and the
                // container stays empty.
                Class<?> clazz = Class.forName(argument);
                fragmentTag = clazz.getCanonicalName();
                Fragment f = Fragment.instantiate(this, clazz.getName());
                if (args != null) {
                    f.setArguments(args);
                }
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Runs on every onCreate, including recreation, so a newly built instance replaces
                // any fragment the manager restored into content_root.
                ft.replace(R.id.content_root, f, fragmentTag);
                ft.commit();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // If the tagged fragment exists it receives the result directly and the base handling is
        // skipped; otherwise the base class handles it.
        Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentTag);
        if (fragment != null) {
            LogUtil.d("targetFragment=" + fragmentTag);
            fragment.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentTag);
        // Permission results follow the same routing: the tagged fragment if present, otherwise
        // the base class.
        if (fragment != null) {
            LogUtil.d("targetFragment=" + fragmentTag);
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
