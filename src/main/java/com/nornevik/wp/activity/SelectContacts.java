/*
 * Hosts two selection fragments in one container and switches between them by tag with changeTab.
 * Each switch replaces the container's content with the fragment found under that tag, or with a
 * new instance of it. OK asks the current tab's fragment for its selection and returns it in the
 * launching intent with RESULT_OK. Cancel finishes without setting a result. The "type" extra from
 * actionSelectContacts is read back through getContactListType for the local-contacts fragment.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import bnu.box.R;

import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.fragment.SelectNornevikFriendsFragment;
import com.nornevik.wp.activity.fragment.SelectLocalContactsFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

import java.util.ArrayList;

/**
 * Lets the user pick contacts from a Nornevik-friends tab or a local-contacts tab. OK returns the
 * current tab's selection in the "data" extra.
 */
public class SelectContacts extends ActivityFragmentLoginBase implements View.OnClickListener,
        SelectLocalContactsFragment.GetContactListTypeCallBack {
    /**
     * Each tag is the fragment's full class name, so the same string serves as the tag and as the
     * class name for Fragment.instantiate.
     */
    private static final String TAG_FRIENDS_FRAGMENT = "com.nornevik.wp.activity.fragment.SelectNornevikFriendsFragment";

    private static final String TAG_LOCALCONTACTS_FRAGMENT = "com.nornevik.wp.activity.fragment.SelectLocalContactsFragment";

    /**
     * Fetched lazily by instantiateFragment and getSelectedContacts.
     */
    private FragmentManager mFragmentManager;

    private FragmentTransaction mFragmentTransaction;

    /**
     * 0 means the friends tab and 1 the local-contacts tab; setResult uses it to pick which
     * fragment to ask.
     */
    private int mCurrTab;

    public static Intent actionSelectContacts(Context ctx, int contactListType) {
        Intent sIntent = new Intent(ctx, SelectContacts.class);
        // The caller must start the returned intent with startActivityForResult to receive the
        // "data" extra.
        sIntent.putExtra("type", contactListType);
        return sIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kb_selectcontacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initView();
        // The friends tab is always the one shown first.
        changeTab(0);
    }

    private void initView() {
        UiUtilities.getView(this, R.id.btn_ok).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_cancel).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tab_friends).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tab_localcontacts).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                setResult();
                break;
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.tab_friends:
                changeTab(0);
                break;
            case R.id.tab_localcontacts:
                changeTab(1);
                break;
        }
    }

    private void setResult() {
        // Only the current tab is asked. If its fragment is not found, the "data" extra is null.
        ArrayList<ContactsEntry> selectedContacts = getSelectedContacts(mCurrTab);
        Intent sIntent = getIntent();
        sIntent.putExtra("data", selectedContacts);
        setResult(RESULT_OK, sIntent);
        finish();
    }

    /**
     * mCurrTab is set before the transaction, so OK pressed after this call reads from the tab
     * just chosen.
     */
    private void changeTab(int position) {
        mCurrTab = position;
        FragmentManager sFragmentManager = getSupportFragmentManager();
        FragmentTransaction sFragmentTransaction = sFragmentManager.beginTransaction();
        String tag = null;
        switch (position) {
            case 0:
                tag = TAG_FRIENDS_FRAGMENT;
                break;
            case 1:
                tag = TAG_LOCALCONTACTS_FRAGMENT;
                break;
        }
        Fragment sFragment = instantiateFragment(tag);
        // replace removes whatever the container held, so only one tab's fragment is shown at a
        // time.
        sFragmentTransaction.replace(R.id.ll_fragment_container, sFragment, tag);
        sFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        sFragmentTransaction.commit();
    }

    public Fragment instantiateFragment(String name) {
        if (mFragmentManager == null) {
            mFragmentManager = getSupportFragmentManager();
        }
        if (mFragmentTransaction == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
        }
        // An existing fragment with this tag is reused; otherwise a new one is created from the
        // class name.
        Fragment f = mFragmentManager.findFragmentByTag(name);
        if (f != null) {
            mFragmentTransaction.attach(f);
        } else {
            f = newFragment(this, name);
        }
        return f;
    }

    private Fragment newFragment(Context context, String className) {
        return Fragment.instantiate(this, className);
    }

    private ArrayList<ContactsEntry> getSelectedContacts(int pos) {
        if (mFragmentManager == null) {
            mFragmentManager = getSupportFragmentManager();
        }
        ArrayList<ContactsEntry> selectedContacts = null;
        switch (pos) {
            case 0:
                SelectNornevikFriendsFragment fragment1 = (SelectNornevikFriendsFragment) mFragmentManager
                        .findFragmentByTag(TAG_FRIENDS_FRAGMENT);
                if (fragment1 != null) {
                    selectedContacts = fragment1.getSelectedContacts();
                }
                break;
            case 1:
                SelectLocalContactsFragment fragment2 = (SelectLocalContactsFragment) mFragmentManager
                        .findFragmentByTag(TAG_LOCALCONTACTS_FRAGMENT);
                if (fragment2 != null) {
                    selectedContacts = fragment2.getSelectedContacts();
                }
                break;
        }
        return selectedContacts;
    }

    @Override
    public int getContactListType() {
        // Falls back to 0 when the launching intent carries no "type" extra.
        int type = getIntent().getIntExtra("type", 0);
        return type;
    }
}
