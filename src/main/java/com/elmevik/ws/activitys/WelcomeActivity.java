/*
 * Shows guide pages picked by the entry code in the en_id extra, one full-screen image per page,
 * and continues to MainActivity when the last page is tapped. When no image set is registered for
 * the code, it goes straight to MainActivity. The adapter serves the ImageViews already built in
 * views, so populateViews must run before the adapter is attached.
 */
package com.elmevik.ws.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.base.abs.BaseActivity;
import com.base.widget.ViewPager;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.MyBottomLine;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_welcom)
public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.view_pager)
    private ViewPager viewPager;
    @ViewInject(R.id.view_group_bottom_line)
    private MyBottomLine bottomLine;
    private ArrayList<View> views = new ArrayList<>();
    private int[] welcomeImages = new int[]{
            R.drawable.welcom_01,
            R.drawable.welcom_02,
            R.drawable.welcom_03,
            R.drawable.welcom_04,
    };

    /**
     * Maps entry codes to image sets; only 2000 is registered, so a code such as 2300 or 3000
     * finds no set.
     */
    private SparseArray<int[]> imagesById = new SparseArray<>();
    private int[] currentImages = new int[0];
    /**
     * Each page is the prebuilt view at the same index; the count follows currentImages, which
     * matches views once populateViews has run.
     */
    private PagerAdapter adapter = new PagerAdapter() {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return currentImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }
    };

    @Override
    public int getPageId() {
        return 9;
    }

    protected void populateViews() {
        adapter.notifyDataSetChanged();
        int num = currentImages.length;
        ImageView imageView;
        for (int id : currentImages) {
            imageView = new ImageView(this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            imageView.setImageResource(id);
            // num counts down to 0 on the last image, so only that page takes clicks; with four
            // images, it is the fourth.
            if ((--num) == 0)
                imageView.setOnClickListener(WelcomeActivity.this);
            views.add(imageView);
        }
    }

    @Override
    public void onClick(View v) {
        // Making the tapped view unclickable stops a second tap from starting MainActivity again;
        // v is null when called from onCreate.
        if (v != null) v.setClickable(false);
        // Reusing the incoming intent carries its extras, such as CHECK_UPDATE and en_id, on to
        // MainActivity.
        Intent intent = getIntent();
        intent.setClass(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, R.anim.fade_out);
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        featureFlags = 4;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcom);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        bottomLine = (MyBottomLine) findViewById(R.id.view_group_bottom_line);
        imagesById.put(2000, welcomeImages);
        int entrance = getIntent().getIntExtra("en_id", 0);
        currentImages = imagesById.get(entrance);
        // With no registered set, the guide is skipped as if the last page had been tapped.
        if (currentImages == null) {
            onClick(null);
            return;
        }
        populateViews();
        viewPager.setAdapter(adapter);
        if (bottomLine != null) bottomLine.bindViewPager(viewPager);
    }
}
