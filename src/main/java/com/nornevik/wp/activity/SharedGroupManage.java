/*
 * Shows one shared group across three tabs, each a fragment swapped into the same container.
 * actionSharedGroupManage passes the SharedGroupInfo parcelable as "data". onCreate reads it and
 * opens tab 0, and the hosted fragments can read it through getSharedGroupInfo. changeTab maps 0,
 * 1 and 2 to the detail, member-list and link-management fragment classes. It gets each one from
 * instantiateFragment, which reuses a fragment already found under its class-name tag.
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

import com.nornevik.wp.activity.fragment.SharedGroupList;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class SharedGroupManage extends ActivityFragmentLoginBase implements View.OnClickListener {
    /**
     * Read once in onCreate from the "data" extra; getParcelableExtra gives null if the extra is
     * missing.
     */
    private SharedGroupList.SharedGroupInfo mSharedGroupInfo;
    
    /**
     * Created on the first instantiateFragment call and reused by later calls; it is used only for
     * attach there, separate from the transaction that changeTab commits.
     */
    private FragmentTransaction mFragmentTransaction;
    
    private FragmentManager mFragmentManager;
    
    public static void actionSharedGroupManage(Context context, SharedGroupList.SharedGroupInfo info) {
        Intent sIntent = new Intent(context, SharedGroupManage.class);
        sIntent.putExtra("data", info);
        context.startActivity(sIntent);
    }
    
    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        
        setContentView(R.layout.kb_sharedgroupmanage);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        mSharedGroupInfo = getIntent().getParcelableExtra("data");
        initView();
        // Opens the details tab on every create, recreation included.
        changeTab(0);
    }
    
    private void initView() {
        UiUtilities.getView(this, R.id.tab_groupdetail).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tab_groupmembers).setOnClickListener(this);
        UiUtilities.getView(this, R.id.tab_grouplink_manage).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.tab_groupdetail:
            changeTab(0);
            break;
            
        case R.id.tab_groupmembers:
            changeTab(1);
            break;
            
        case R.id.tab_grouplink_manage:
            changeTab(2);
            break;

        default:
            break;
        }
    }
    
    private void changeTab(final int position) {
        FragmentManager sFragMng = getSupportFragmentManager();
        FragmentTransaction sFragmentTransaction = sFragMng.beginTransaction();
        Fragment sFragment = null;
        switch (position) {
        case 0:
            sFragment = instantiateFragment("com.nornevik.wp.activity.fragment.SharedGroupDetail");
            break;
            
        case 1:
            sFragment = instantiateFragment("com.nornevik.wp.activity.fragment.SharedGroupMemberList");
            break;
            
        case 2:
            sFragment = instantiateFragment("com.nornevik.wp.activity.fragment.SharedGroupLinkManage");
            break;

        default:
            break;
        }
        // The tag is the fragment's class name, which equals the name given to
        // instantiateFragment, so a later lookup by that name finds this fragment.
        sFragmentTransaction.replace(R.id.ll_fragment_container, sFragment, sFragment.getClass().getName());
        sFragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        sFragmentTransaction.commit();
    }

    /**
     * 
     * 这里处理Fragment的生命周期...
     */
    public Fragment instantiateFragment( String name) {
        // Both are created lazily on first use and kept for later tab changes.
        if (mFragmentManager == null) {
            mFragmentManager = getSupportFragmentManager();
        }
        if (mFragmentTransaction == null) {
            mFragmentTransaction = mFragmentManager.beginTransaction();
        }
        // A fragment already registered under this class name is attached and reused. Otherwise a
        // new one is built by Fragment.instantiate, which needs a public no-argument constructor.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
                mFragmentTransaction.attach(fragment);
        } else {
            fragment = newFragment(this, name);
        }
        return fragment;
    }
    
    private Fragment newFragment(Context context, String className) {
        return (Fragment)Fragment.instantiate(this, className);
    }
    
    /**
     * Lets the tab fragments read the group passed in at launch; it may be null as described for
     * the field.
     */
    public SharedGroupList.SharedGroupInfo getSharedGroupInfo() {
        return mSharedGroupInfo;
    }
    
}
