/*
 * Hosts SelectLocalContactsFragment and returns its selection to the caller. onCreate adds the
 * fragment once under a fixed tag. The fragment asks this activity which list to show through
 * getContactListType. OK finds the fragment by that tag and returns its selected contacts under
 * "data" with RESULT_OK; Cancel finishes without setting a result.
 */
package com.nornevik.wp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import bnu.box.R;

import com.nornevik.lib.util.ContactsEntry;
import com.nornevik.wp.activity.fragment.SelectLocalContactsFragment;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

import java.util.ArrayList;

public class SelectLocalContact extends ActivityFragmentLoginBase
	implements View.OnClickListener, SelectLocalContactsFragment.GetContactListTypeCallBack {
    
    /**
     * The one tag used both to add the fragment in initView and to find it in getSelectedContacts,
     * so both must keep the same value.
     */
    private static final String TAG_LOCALCONTACTS_FRAGMENT = "com.nornevik.wp.activity.fragment.SelectLocalContactsFragment";
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.kb_selectlocalcontacts);
        initView();
    }

    private void initView() {
        UiUtilities.getView(this, R.id.btn_ok).setOnClickListener(this);
        UiUtilities.getView(this, R.id.btn_cancel).setOnClickListener(this);
        
        // After recreation, such as rotation, the fragment manager restores the fragment under
        // this tag. Returning here avoids adding a second copy.
        if (getSupportFragmentManager().findFragmentByTag(TAG_LOCALCONTACTS_FRAGMENT) != null) {
            return;
        }
        //java 反射创建fragment的方式
        Fragment sFragment = Fragment.instantiate(this, "com.nornevik.wp.activity.fragment.SelectLocalContactsFragment");
        FragmentManager sFragmentManager = getSupportFragmentManager();
        FragmentTransaction sFragmentTransaction = sFragmentManager.beginTransaction();
        // Puts the new fragment into the container under the shared tag so it can be found later.
        sFragmentTransaction.replace(R.id.ll_fragment_container, sFragment, TAG_LOCALCONTACTS_FRAGMENT);
        sFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        sFragmentTransaction.commit();
    }

    @Override
    public void onClick(View v) {
        int res_id = v.getId();
        switch (res_id) {
        case R.id.btn_cancel:
            finish();
            break;

        case R.id.btn_ok:
            setResult();
            break;

        default:
            break;
        }
    }
    
    private void setResult() {
        ArrayList<ContactsEntry> selectedContacts = getSelectedContacts();
        Intent sIntent = getIntent();
        // ArrayList has no Parcelable overload of putExtra, so this call resolves to the
        // Serializable overload. SelectContactsList stores its picks as a parcelable list instead.
        sIntent.putExtra("data", selectedContacts);
        setResult(Activity.RESULT_OK, sIntent);
        finish();
    }
    
    private ArrayList<ContactsEntry> getSelectedContacts() {
        SelectLocalContactsFragment sFragment = (SelectLocalContactsFragment) 
                getSupportFragmentManager().findFragmentByTag(TAG_LOCALCONTACTS_FRAGMENT);
        // Depends on initView having added the fragment under the tag; the cast assumes that
        // fragment type.
        return sFragment.getSelectedContacts();
    }

    @Override
    public int getContactListType() {
        //目前代表手机通讯录的联系人
        return 2;
    }

    /**
     * A plain intent with no extras; the result comes back through onActivityResult when it is
     * started for a result.
     */
    public static Intent actionSelectLocalContact(Context ctx) {
        Intent sIntent = new Intent(ctx, SelectLocalContact.class);
        return sIntent;
    }
}
