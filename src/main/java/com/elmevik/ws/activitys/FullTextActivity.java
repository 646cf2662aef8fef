/*
 * Shows the string from the "en_data_text" extra in a scrollable TextView, with an image button
 * that closes the screen.
 */
package com.elmevik.ws.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.elmevik.ws.myapp.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_full_text)
public class FullTextActivity extends BaseActivity {

    @ViewInject(android.R.id.text1)
    public TextView contentText;
    @ViewInject(R.id.btn_show_close)
    public ImageView closeButton;

    @Override
    public int getPageId() {
        return 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FullTextActivity.this.finish();
            }
        });
        // With this movement method the TextView scrolls its own text, so long content needs no
        // ScrollView around it.
        contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is missing, the view shows empty text.
            String content = intent.getStringExtra("en_data_text");
            contentText.setText(content);
        }
    }
}
