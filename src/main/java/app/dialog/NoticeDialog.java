/*
 * Shows one bulletin in a dialog that switches between a text half and an image half. setupLayout
 * names the layout, bindViews looks up its views, and showNotice reads those view fields to pick a
 * half from the bulletin's type and fill it, so showNotice relies on bindViews having run first.
 */
package app.dialog;

import android.app.Activity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.model.Bulletin;

import org.xutils.x;

public class NoticeDialog extends BaseDialog<Bulletin> {
    public ImageView imageView;
    public TextView titleView, contentView;
    public LinearLayout backgroundLayout,imageLayout;
    public View textLayout;

    public NoticeDialog(Activity activity, View.OnClickListener listener) {
        super(activity, listener);
    }

    @Override
    public void bindViews(View v) {
        titleView = (TextView) findViewById(R.id.tv_notice_title);
        imageView = (ImageView) findViewById(R.id.iv_notice);
        contentView = (TextView) findViewById(R.id.tv_notice_content);
        imageLayout = (LinearLayout) findViewById(R.id.ll_ivNotice);
        textLayout = findViewById(R.id.ll_textNotice);
        // Lets long bulletin text scroll inside the content view.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        backgroundLayout = (LinearLayout) findViewById(R.id.ll_bg);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        inflateLayout(R.layout.dialog_textorimage);
    }

    public void showNotice(Bulletin notice) {
        // Type 1 shows title and text; every other type value falls to the image branch.
        if(notice.getBulletinType() == 1){
            textLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
            contentView.setText(notice.getTextContent());
            titleView.setText(notice.getTitle());
        } else{
            imageLayout.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);

            // Loads the image address into the view through xUtils; a tap on the image goes to the
            // constructor's listener when one was given.
            x.image().bind(imageView, notice.getImageContent());
            if (listener != null) {
                imageView.setOnClickListener(listener);
            }
            // The background is cleared only in image mode; the text branch leaves it as it was.
            backgroundLayout.setBackground(null);

        }

    }
}
