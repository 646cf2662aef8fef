/*
 * Hosts two tab pages, the control page and the call page, and switches between them. onCreate
 * creates both fragments, or finds them again after a restore, under their class names as tags,
 * and hides them. initViews then selects tab 0. selectPage normalises the index, sets the tab
 * highlights, reports page end and start to the analytics agent, and shows one fragment while
 * hiding the other in a single transaction. Each tab click first logs VoIP out when the account
 * has it open, and permission results are forwarded to the visible page.
 */
package app.page;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.base.widget.HomeTab;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.UserAccount;

import app.base.BaseFragment;

import app.voip.VoipManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_ebsiphome)
public class EbSipHomeFragment extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.tab_tuoguan)
    public HomeTab tuoguanTab;
    @ViewInject(R.id.tab_call)
    public HomeTab callTab;

    /**
     * Same order as pageClassNames: index 0 is the control page and 1 is the call page.
     */
    public List<BaseFragment> pages;
    public int currentIndex;
    /**
     * Makes the first selectPage report a page start even though currentIndex already equals 0.
     */
    private boolean pageStarted;
    public String[] pageClassNames =
            new String[]{EbSipControlFragment.class.getName(), CallPhoneFragment.class.getName()};

    /**
     * Normalises the index. A negative value is mirrored (-1 → 1). A value at or above the length is
     * reduced to bits 13–15, e.g. 0x2000 (8192) → 1 and 5 → 0. The modulo then applies to anything
     * still at or above the length.
     */
    public void selectPage(int tabIndex) {
        if (tabIndex < 0) {
            tabIndex = 0 - tabIndex;
        }
        if (tabIndex >= pageClassNames.length) {
            tabIndex = (tabIndex & 0xe000) >> 13;
        }
        if (tabIndex >= pageClassNames.length) {
            tabIndex %= pageClassNames.length;
        }

        tuoguanTab.setActivated(tabIndex == 0);
        callTab.setActivated(tabIndex == 1);
        BaseFragment fragment = pages.get(tabIndex);
        // Read before currentIndex is updated, so this is the title of the page being left.
        String lastName = getString(pages.get(currentIndex).getTitleRes());
        String currentName = getString(fragment.getTitleRes());

        // onPageEnd fires only on an actual switch; onPageStart fires on a switch or on the first
        // selection, not when re-selecting the same tab.
        if (currentIndex != tabIndex) {
            MobclickAgent.onPageEnd(lastName);
        }
        if (currentIndex != tabIndex || !pageStarted) {
            MobclickAgent.onPageStart(currentName);
            pageStarted = true;
        }
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        for (int i = 0; i < pageClassNames.length; i++) {
            if (i == tabIndex) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(pages.get(i));
            }
        }
        // Allowing state loss keeps a switch after the state has been saved from throwing.
        fragmentTransaction.commitAllowingStateLoss();
        currentIndex = tabIndex;
    }

    @Override
    public void load(HttpManager client) {

    }

    @Override
    public void onClick(View v) {
        UserAccount account = App.requireInstance().getAccount();
        // Runs on every tab click, including a click on the tab already shown.
        if (account!=null&&account.isVoipOpend()) {
            VoipManager.getInstance().logoutVoip(null);
        }
        if (v.getId() == R.id.tab_tuoguan) {
            selectPage(0);
        } else {
            selectPage(1);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        pages = new ArrayList<>(pageClassNames.length);
        // After a restore the fragment manager already holds both pages under their class-name
        // tags, so they are looked up and hidden rather than created again, which would duplicate
        // them.
        if (savedInstanceState != null) {
            FragmentManager fragmentManager = getFragmentManager();
            for (String className : pageClassNames) {
                BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(className);
                fragmentTransaction.hide(fragment);
                pages.add(fragment);
            }

        } else {
            for (String className : pageClassNames) {
                BaseFragment fragment = (BaseFragment) BaseFragment.instantiate(getContext(), className, null);
                // The class-name tag added here is what the restore branch looks up.
                fragmentTransaction.add(android.R.id.tabcontent, fragment, className).hide(fragment);
                pages.add(fragment);

            }
        }
        fragmentTransaction.commit();
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        tuoguanTab.setOnClickListener(this);
        callTab.setOnClickListener(this);
        selectPage(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // DetailActivity hands permission results to this page; the tab that asked is the shown one.
        pages.get(currentIndex).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public int getStatsIdRes() {
        return 167;
    }
}
