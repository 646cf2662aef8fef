/*
 * Drives a dial-pad screen whose twelve-key grid inserts characters into a number field. Each
 * change to that field starts a contact search on a worker thread, whose list comes back through
 * handler message 0 into onMessage, where it replaces contacts and refreshes the list. When no
 * contacts show, the tips view stands in as the empty view; tapping it requests contacts access
 * and, via openPageOnGrant and onRequestPermissionsResult, opens the contacts page once access is
 * granted. Touch-scrolling the list slides the keypad out of view, and the delete button either
 * slides it back or deletes one character.
 */
package app.page;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.ContactAdapter;
import app.model.ContactItem;
import app.ui.ContactsFragment;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 拨打电话界面
 */
@ContentView(R.layout.fragment_callphone)
public class CallPhoneFragment extends BaseBindActivity implements View.OnClickListener {
    @ViewInject(R.id.iv_delete)
    public View deleteButton;
    @ViewInject(R.id.iv_icon)
    public ImageView iconView;
    @ViewInject(R.id.et_phone_number)
    public EditText phoneEdit;
    @ViewInject(R.id.gv_keybord)
    public GridView keyboardGrid;
    @ViewInject(R.id.tv_call_tips)
    public TextView tipsView;
    @ViewInject(R.id.ll_keyboard)
    public View keyboardLayout;
    @ViewInject(R.id.ll_call)
    public View callLayout;
    @ViewInject(R.id.ll_keyboard_root)
    public View keyboardRoot;
    @ViewInject(R.id.lv_call_list)
    public ListView contactList;

    public ContactAdapter contactAdapter;
    /**
     * Grid position indexes this array directly, so position 9 inserts "*" and position 10 inserts
     * "0"; the grid adapter reports its length as the key count.
     */
    public String keyNumbers[] = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
    /**
     * 联系人列表
     */
    public List<ContactItem> contacts = new ArrayList<>();
    /**
     * True after raiseKeypad has moved the keypad away; onClick reads it to decide whether the
     * delete button restores the keypad or deletes a character.
     */
    public boolean keypadRaised = false;
    /**
     * Set when the tips view asked for access, so the contacts page opens once it is granted.
     */
    private boolean openPageOnGrant = false;

    /**
     * 检查手机通讯录权限
     *
     * @param requestIfDenied 是否主动请求权限，如果未授权
     * @return 是否已经授权
     */
    public final boolean checkContactsPermission(boolean requestIfDenied) {
        // Returns true only when access is already held; when it is not, the return is false even
        // if a request was just issued, and the outcome arrives later in
        // onRequestPermissionsResult with request code 10.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (requestIfDenied) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.READ_CONTACTS},
                    10);
        }
        return false;
    }

    /**
     * 跳转到通讯录页面
     */
    public final void openCallPage() {
        startDetail(ContactsFragment.class, null);
    }

    /**
     * 缩小键盘
     */
    public final void raiseKeypad() {
        // The icon and flag change even when the animation below is skipped, so the delete button
        // always switches to restoring the keypad.
        iconView.setImageResource(R.drawable.number_top);
        keypadRaised = true;
        //动态向下移动键盘
        float startY = keyboardRoot.getTranslationY();
        // Sliding keyboardRoot down by the keypad's own measured height moves the keys out of
        // view; an unmeasured layout gives 0, which equals the resting translation and so returns
        // early.
        float endY = keyboardLayout.getMeasuredHeight();
        if (startY == endY) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(keyboardRoot, "translationY",
                new float[]{startY, endY});
        animator.setDuration(300);
        animator.start();
    }

    /**
     * 添加输入相关监听
     */
    public final void setupInputListeners() {
        // onMessage and the text watcher both use this adapter, so it is created before the
        // watcher can fire.
        contactAdapter = new ContactAdapter();
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String keyword = phoneEdit.getText().toString();
                // 根据当前输入框内容查询联系人信息
                if (keyword.length() <= 0) {
                    contacts.clear();
                    contactAdapter.setData(contacts);
                } else {
                    queryContacts(keyword);
                }
                // The keyword is set right away, before the asynchronous results for it arrive.
                contactAdapter.setKeyword(keyword);
            }
        });
        // With focus disabled, text reaches the field through the grid's inserts and the delete
        // key event.
        phoneEdit.setFocusable(false);

        // Whenever the adapter is empty the tips view shows instead, which is why it doubles as
        // the contacts-access button.
        contactList.setEmptyView(tipsView);
        contactList.setAdapter(contactAdapter);
    }

    /**
     * 联系人解析字段
     */
    @TargetApi(21)
    public String[] contactProjection = new String[]{
            "display_name",
            "snippet",
    };

    /**
     * 根据关键字查询联系人
     *
     * @param keyword 关键字
     */
    public final void queryContacts(final String keyword) {
        // Runs on `App.threadPool`. The worker fills a new list and posts it with message 0, so
        // `contacts` is replaced and the adapter refreshed on the handler's thread.
        App.threadPool.submit(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = getContext().getContentResolver();
                // The keyword is added as a path segment of the contacts filter URI, so the
                // provider does the matching.
                Uri uri = ContactsContract.Contacts.CONTENT_FILTER_URI.buildUpon().appendPath(keyword).build();
                Cursor cursor = resolver.query(uri, contactProjection, null, null, null);

                // A null cursor posts no message, so the previous results stay on screen.
                if (cursor != null) {
                    List<ContactItem> result = new ArrayList<>();
                    try {
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(0);// 联系人名称
                            String phoneNumber = cursor.getString(1);// 电话号码
                            ContactItem contact = new ContactItem(name, phoneNumber);
                            result.add(contact);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        cursor.close();
                        // Sending from finally means an exception mid-read still posts the rows
                        // read so far.
                        handler.sendMessage(handler.obtainMessage(0, result));
                    }
                }
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Message msg) {
        // Any List payload replaces contacts; other messages only re-apply the current list.
        if (msg.obj instanceof List) {
            contacts = (List<ContactItem>) msg.obj;
        }
        contactAdapter.setData(contacts);
    }

    /**
     * 放大键盘
     */
    public final void lowerKeypad() {
        iconView.setImageResource(R.drawable.number_delete);
        keypadRaised = false;
        // The reverse of raiseKeypad: slides keyboardRoot back to zero translation and shows the
        // delete icon again.
        float startY = keyboardRoot.getTranslationY();
        float endY = 0;
        if (endY == startY) {
            return;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(keyboardRoot, "translationY",
                new float[]{startY, endY});
        animator.setDuration(300);
        animator.start();
    }

    @Override
    public void bindViews() {
        super.bindViews();

        keyboardGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // getItem and getItemId return placeholders; the click listener below indexes
                // keyNumbers by position.
                return keyNumbers.length;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup parent) {
                if (view == null) {
                    // Recycled key views are reused and only their text is reset.
                    view = View.inflate(parent.getContext(), R.layout.item_number_keys, null);
                }
                TextView textView = view.findViewById(R.id.tv_number);
                textView.setText(keyNumbers[i]);
                return view;
            }
        });

        keyboardGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Inserting at the selection start places the key where the cursor is, not always
                // at the end.
                int selectPos = phoneEdit.getSelectionStart();
                Editable editable = phoneEdit.getText();
                editable.insert(selectPos, keyNumbers[pos]);
            }
        });
        // 不允许长按数字键盘
        keyboardGrid.setLongClickable(false);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // 将联系人列表里指定电话号码设置到输入的面板
                ContactItem contact = (ContactItem) parent.getItemAtPosition(pos);
                // Setting the text fires the text watcher, so picking a contact runs a new search
                // for that number; the selection then moves the cursor to its end.
                String phoneNumner = contact.getFirstPhoneNumber();
                phoneEdit.setText(phoneNumner);
                phoneEdit.setSelection(phoneNumner.length());
            }
        });
        // 联系人列表滚动时，自动隐藏拨号键盘
        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 开始触摸滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    raiseKeypad();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Asks for contacts access on bind without setting openPageOnGrant, so granting here does
        // not navigate.
        checkContactsPermission(true);
    }

    @Override
    public void loadData(HttpManager http) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ll_call:// 开始拨打电话
                String number = phoneEdit.getText().toString();
                // An empty field dials nothing.
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                dialNumber(number);
                break;
            case R.id.iv_delete://删除输入的内容
                // When the keypad is out of view, the first tap only brings it back.
                if (keypadRaised) {
                    lowerKeypad();
                } else {
                    // A DEL key-down event removes the character before the cursor, as a hardware
                    // delete would.
                    phoneEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DEL));
                }
                break;
            case R.id.tv_call_tips:// 申请权限成功后，跳转到通讯录页面
                if (checkContactsPermission(true)) {
                    openCallPage();
                } else {
                    // Remembered so that onRequestPermissionsResult opens the page once access is
                    // granted.
                    openPageOnGrant = true;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission is re-checked instead of reading grantResults, and the flag is cleared
        // whatever the request code or outcome, so one tap opens the page at most once.
        if (openPageOnGrant && checkContactsPermission(false)) {
            openCallPage();
        }
        openPageOnGrant = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void initView(View root) {
        super.initView(root);
        setTitle("");
        deleteButton.setOnClickListener(this);
        // The cursor is hidden because the field only displays what the grid inserts.
        phoneEdit.setCursorVisible(false);
        tipsView.setOnClickListener(this);
        callLayout.setOnClickListener(this);

        // Creates contactAdapter, which onMessage and the text watcher need.
        setupInputListeners();
    }

    @Override
    public int getStatsIdRes() {
        return 173;
    }
}
