/*
 * Lists contacts by name and first phone number, colouring the part of the number that matches the
 * current search keyword. setKeyword turns the typed text into a pattern of only digits and '#',
 * and getView applies it through highlightText on each row it binds. The highlight colour is read
 * from resources the first time a row is inflated.
 */
package app.adapter;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import app.model.ContactItem;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactAdapter extends DataListAdapter<ContactItem> {

    public Pattern pattern;
    public int highlightColor;

    public void setKeyword(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            // Every character other than digits and '#' is removed before compiling, so "12a3"
            // becomes the pattern "123"; an empty or null keyword clears the pattern and rows show
            // plain numbers.
            keyword = keyword.replaceAll("[^0123456789#]", "").trim();
            pattern = Pattern.compile(keyword);
        } else {
            pattern = null;
        }
    }

    public final SpannableString highlightText(int highlighColorId, String str) {
        SpannableString string = new SpannableString(str);
        Pattern p = pattern;
        if (p == null) {
            return string;
        }

        Matcher matcher = p.matcher(string);
        // Only the first match is coloured; with pattern "123" and number "0123123" the span
        // covers indices 1 to 4.
        if (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            string.setSpan(new ForegroundColorSpan(highlighColorId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return string;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_call_list, null);
            // Zero means the colour has not been resolved yet; it is loaded once from gc_blue and
            // kept for later rows.
            if (highlightColor == 0) {
                highlightColor = parent.getContext().getResources().getColor(R.color.gc_blue);
            }
        }

        // Both views are looked up on every bind, because no holder is stored in the tag.
        TextView tv_contact_name = (TextView) convertView.findViewById(R.id.tv_contact_name);
        TextView tv_contact_phone = (TextView) convertView.findViewById(R.id.tv_contact_phone);

        ContactItem data = getItem(position);
        tv_contact_name.setText(data.getName());

        String phone = data.getFirstPhoneNumber();
        if (pattern == null) {
            tv_contact_phone.setText(phone);
        } else {
            tv_contact_phone.setText(highlightText(highlightColor, phone));
        }
        return convertView;
    }
}
