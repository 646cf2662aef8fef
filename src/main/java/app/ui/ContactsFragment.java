/*
 * Lists the device's phone contacts grouped by initial letter, lets the user jump to a letter from
 * the sidebar, filter by a typed keyword, and dial a tapped contact. initViews checks
 * READ_CONTACTS first; once it is granted, loadContacts reads every phone row, merges consecutive
 * rows of one contact into one ContactItem and gives the list to contactAdapter. It then sends
 * empty messages through the inherited handler, and handleLoadingMessage shows the sidebar,
 * rebuilds its sections from the adapter and redraws. Typing calls searchContacts, which either
 * restores the full list or swaps in keyword matches. A tap stores selectedNumber, and dialNumber
 * then reads it.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.base.ViewHolder;
import app.dialog.PhoneChooserDialog;
import app.model.ContactItem;
import app.page.BaseBindActivity;
import app.adapter.DataListAdapter;
import com.base.widget.SideBar;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 联系人界面
 */
@ContentView(R.layout.fragment_contact)
public class ContactsFragment extends BaseBindActivity implements View.OnClickListener {
    /**
     * Request code for READ_CONTACTS. onRequestPermissionsResult matches it to decide between
     * loading contacts and showing a toast.
     */
    private static final int REQUEST_CONTACTS_PERMISSION = 10;

    @ViewInject(android.R.id.list) public ListView contactList;
    @ViewInject(R.id.sidebar) public SideBar sideBar;
    @ViewInject(R.id.dialog) public TextView dialogText;
    @ViewInject(R.id.et_search_input) public EditText searchInput;
    @ViewInject(R.id.btn_search_clear) public View clearButton;

    /**
     * Uptime in milliseconds of the last full query. loadContacts skips any call within one second
     * of it, and searchContacts resets it to 0 to force a reload.
     */
    public long lastQueryTime;
    /**
     * The number picked by the last tap. dialNumber reads it, so every path sets it first.
     */
    public String selectedNumber;
    /**
     * loadContacts reads these columns by index: 0 label gives the initial, 1 contact id groups
     * rows, 2 name, 3 number, 4 phone type. The first two also form the sort order, so all rows of
     * one contact arrive together, ordered by label. Reordering this array changes both the reads
     * and the sort.
     */
    public String[] phoneProjection = {
            "phonebook_label",
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
    };

    /**
     * Columns for the keyword filter. searchContacts passes index 0 as the name and index 1 as the
     * second ContactItem argument.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String[] nameProjection = {
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.SearchSnippets.SNIPPET,
    };

    /**
     * 项目点击监听器
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions include header views, so they are subtracted to get the adapter
            // index. With one header, position 3 becomes item 2, and a tap on the header gives -1
            // and is ignored.
            int headerViewsCount = contactList.getHeaderViewsCount();
            int tmpPos = position - headerViewsCount;
            if (tmpPos < 0)
                return;

            final ContactItem contactItem = contactAdapter.getItem(tmpPos);
            // A contact with exactly one number is dialled directly, and one with none is ignored.
            // Two or more numbers open a chooser.
            switch (contactItem.size()) {
                case 1: // 呼叫该联系人唯一的号码
                    selectedNumber = contactItem.getPhone().get(0).number;
                    dialNumber();
                    break;

                case 0: // 该联系人无号码
                    break;

                // 该联系人有多个联系方式
                // 提示选择拨打方式
                default:
                    // The chooser's listener receives a position in the same getPhone() list
                    // passed to newInstance, so it can index that list directly.
                    PhoneChooserDialog dialog = PhoneChooserDialog.newInstance(contactItem.getPhone(),
                            new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    selectedNumber = contactItem.getPhone().get(position).number;
                                    dialNumber();
                                }
                            });
                    dialog.show(getFragmentManager(), PhoneChooserDialog.class.getName());
                    break;
            }
        }
    };

    public DataListAdapter<ContactItem> contactAdapter = new DataListAdapter<ContactItem>() {
        @Override
        public int getPositionForSection(int section) {
            // This is a linear scan for the first item with that initial. It returns -1 when none
            // has it, so the sidebar leaves the list where it is.
            for (int i = 0, len = getCount(); i < len; i++) {
                // The sidebar passes a char that is widened to int, so it compares directly with
                // the item's char initial.
                if (getItem(i).getInitial() == section) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            ContactItem item = getItem(position);
            // Returns -1 when getItem gives null for the position.
            return item != null ? item.getInitial() : -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A new row is inflated and its child views are cached in a ViewHolder tag only when
            // no recycled view is offered. The image is hidden once here, and recycled rows keep
            // it hidden.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_country,
                        null);
                holder = new ViewHolder();
                convertView.findViewById(R.id.iv_image).setVisibility(View.GONE);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_image_name);
                holder.indexText = (TextView) convertView.findViewById(R.id.tv_index);
                holder.indexLayout = convertView.findViewById(R.id.ll_index);
                holder.indexLine = convertView.findViewById(R.id.ll_index_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ContactItem mContent = getItem(position);
            holder.nameText.setText(mContent.getName());

            char catalog = mContent.getInitial();

            // For the first row, lastCatalog stays 0, so that row shows its letter header unless
            // its own initial is also 0.
            char lastCatalog = 0;
            if ((position - 1) >= 0) {
                lastCatalog = getItem(position - 1).getInitial();
            }
            // 同一首字母的,第一个才显示字母
            if (lastCatalog != catalog) {
                holder.indexLayout.setVisibility(View.VISIBLE);
                holder.indexText.setText(String.valueOf(catalog));
            } else {
                holder.indexLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
    };

    /**
     * 拨打号码
     */
    public final void dialNumber() {
        // Nothing has been picked, so there is nothing to dial.
        if (selectedNumber == null)
            return;

        int len = selectedNumber.length();
        // Numbers containing '#' or of two characters or fewer open the dialer instead of calling.
        // The '#' is encoded as %23 because in a URI it starts a fragment and would cut the number
        // short; for example, "*123#" becomes tel:*123%23. All other numbers go to callNumber.
        if (selectedNumber.contains("#") || len <= 2) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                    + selectedNumber.replaceAll("#", "%23")));
            // 指定由系统联系人应用处理
            intent.setPackage("com.android.contacts");
            startActivityForResult(intent, 0);
        } else {
            callNumber(selectedNumber);
        }
    }

    @Override
    public void initViews(View contentView) {
        // When permission is already granted, this loads contacts at once. Otherwise loading waits
        // for onRequestPermissionsResult.
        checkContactsPermission();
        super.initViews(contentView);

        statisticsEnabled = false;

        TextView emptyView = (TextView) contentView.findViewById(android.R.id.text1);
        if (emptyView != null) {
            emptyView.setText(R.string.tip_no_contact);
        }
        sideBar.setTextView(dialogText);
        contactList.setEmptyView(contentView.findViewById(android.R.id.empty));
        contactList.setAdapter(contactAdapter);
        contactList.setDividerHeight(0);
        contactList.setOnItemClickListener(itemClickListener);
        // Touching a letter scrolls to the first contact with that initial. A -1 from
        // getPositionForSection leaves the list where it is.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(char s) {
                int position = contactAdapter.getPositionForSection(s);
                if (position != -1) {
                    contactList.setSelection(position);
                }
            }
        });

        contentView.findViewById(R.id.ll_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While the box is empty, the sidebar shows and the clear button hides; any text
                // reverses both. Every change, including clearing the box, runs searchContacts.
                boolean isHide = s.length() <= 0;
                clearButton.setVisibility(isHide ? View.GONE : View.VISIBLE);
                sideBar.setVisibility(isHide ? View.VISIBLE : View.GONE);
                searchContacts(s.toString());
            }
        });
        clearButton.setOnClickListener(this);
    }

    /**
     * 查询联系人
     *
     * @param keyword 关键词
     */
    public final void searchContacts(String keyword) {
        // An empty keyword restores the full list through loadContacts, after clearing its
        // one-second window so the full query always runs.
        if (TextUtils.isEmpty(keyword)) {
            lastQueryTime = 0;
            loadContacts();
            return;
        }

        // The keyword is appended as the last path segment of the contacts filter URI, and the
        // provider does the matching.
        Uri baseUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
        Context context = getContext();
        Uri dataUri = baseUri.buildUpon().appendPath(keyword).build();
        Cursor cursor = null;
        try {
            // A SecurityException (no READ_CONTACTS) is caught and leaves cursor null, so the
            // current list stays unchanged.
            cursor = context.getContentResolver().
                    query(dataUri, nameProjection, null, null, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                // The row count is used as the initial list capacity.
                List<ContactItem> datas = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    datas.add(new ContactItem(name, number));
                }
                try {
                    contactAdapter.setData(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                // Runs in finally, so the sidebar refresh is requested even if reading rows or
                // setData throws.
                handler.sendEmptyMessage(0);
            }
        }
    }

    public final void checkContactsPermission() {
        // If the permission is not granted, it is requested and the answer arrives in
        // onRequestPermissionsResult.
        int has = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
        if (has != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_CONTACTS_PERMISSION);
        } else {
            loadContacts();
        }
    }

    public final void loadContacts() {
        // 防止1秒内重复查询，影响性能
        long now = SystemClock.uptimeMillis();
        // Skips calls less than one second after the last query. With lastQueryTime 5000, a call
        // at 5600 returns and one at 6000 runs. The now >= lastQueryTime check lets a
        // lastQueryTime later than now through.
        if (now >= lastQueryTime && now - lastQueryTime < DateUtils.SECOND_IN_MILLIS) {
            return;
        }
        lastQueryTime = now;

        Context context = getContext();
        // Returns when getContext() gives no context.
        if (context == null)
            return;

        Uri dataUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        ContentResolver reolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Sorts by "phonebook_label,contact_id", built from the first two projection columns.
            cursor = reolver.query(dataUri, phoneProjection, null, null,
                    String.format("%s,%s", phoneProjection[0], phoneProjection[1]));
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (cursor != null) {
            try {
                // Starts at -1 so the first row opens a new item unless its contact id is also -1.
                int lastContactId = -1;
                // 名字，号码，编号
                List<ContactItem> datas = new ArrayList<>(cursor.getCount());
                // Messages go out before the loop, after setData and in finally, so a successful
                // load sends three.
                handler.sendEmptyMessage(0);
                while (cursor.moveToNext()) {
                    String label = cursor.getString(0);
                    int contactId = cursor.getInt(1);
                    String name = cursor.getString(2);
                    String number = cursor.getString(3);
                    int type = cursor.getInt(4);
                    // Contacts with a null or empty label fall under '#'.
                    char catalog = '#';
                    // Converts the numeric phone type into a string resource id for its label.
                    int typeRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);

                    if (!TextUtils.isEmpty(label)) {
                        catalog = label.charAt(0);
                    }

                    // A new contact id starts a new item, and a repeated id adds the number to the
                    // last item. For example, rows (A,7,Ann,111), (A,7,Ann,222), (B,9,Bob,333)
                    // give two items, with Ann holding two numbers.
                    if (lastContactId != contactId) {
                        datas.add(new ContactItem(catalog, name, number, typeRes));
                    } else if (datas.size() > 0) {
                        datas.get(datas.size() - 1).addPhone(number, typeRes);
                    }
                    lastContactId = contactId;
                }
                try {
                    contactAdapter.setData(datas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendEmptyMessage(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back finishes the host activity and returns true to show it was handled.
        getActivity().finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Granted with this request code loads the contacts, and denied with this code shows a
        // toast. Other codes only reach super.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CONTACTS_PERMISSION) {
                loadContacts();
            }
        } else if (requestCode == REQUEST_CONTACTS_PERMISSION) {
            Toast.makeText(getContext(), R.string.tip_permission_contact, Toast.LENGTH_SHORT).show();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public int getStatsIdRes() {
        return 113;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public void load(HttpManager httpManager) {

    }

    @Override
    public void handleLoadingMessage(Message msg) {
        // Shows the sidebar and rebuilds its sections from the adapter's current items before the
        // list redraws.
        sideBar.setVisibility(View.VISIBLE);
        sideBar.initSection(contactAdapter, contactAdapter.getCount());
        contactAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged. That hides the clear button and calls
        // searchContacts with an empty keyword, which reloads every contact.
        if (v.getId() == R.id.btn_search_clear) {
            // 清除搜索词，并加载全部联系人
            searchInput.setText("");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.home_tab_contact;
    }
}
