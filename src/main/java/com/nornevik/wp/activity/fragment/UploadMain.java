/*
 * Shows a fixed menu of upload categories as a list and opens the matching screen when a row is
 * tapped. A static table is filled once when the class loads. It holds one entry per category: a
 * string resource, an icon resource (zero means no icon) and a category tag. Every fragment
 * instance builds its adapter over that same list. The adapter draws Group entries as section
 * headers and the others as normal rows. The click handler ignores headers and sends every other
 * category through actionStep, which starts the screen for that category.
 */
package com.nornevik.wp.activity.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import bnu.box.R;

import com.nornevik.lib.log.Log;
import com.nornevik.wp.activity.AutoUploadStatus;
import com.nornevik.wp.activity.BackupContact;
import com.nornevik.wp.activity.MainActivity;
import com.nornevik.wp.activity.UploadChildCategory;
import com.nornevik.wp.activity.UploadLocalPhoto;
import com.nornevik.wp.activity.UploadTask;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.statistices.NornevikUIAction;

import java.util.ArrayList;
import java.util.List;

public class UploadMain extends FragmentBase implements AdapterView.OnItemClickListener, MainActivity.IKeyPressListener {
    final private static String TAG = UploadMain.class.getSimpleName();
    private CategoryAdapter mCategoryAdapter ;
    /**
     * Filled only by the static block and shared by every instance; list order is the on-screen
     * row order.
     */
    private static ArrayList<UploadItemInfo> mListInfo = new ArrayList<UploadItemInfo>();
    private ListView mListview;
    
    static{
        // Order matters: a row's index here is the position onItemClick receives. Group,
        // AutoUpload and UploadTask pass icon 0, which getView treats as "no icon". Group sits
        // between Other and AutoUpload, so it shows as a header above the last two rows.
        mListInfo.add(getUploadItemInfo(R.string.kb_category_photo, R.drawable.kb_category_icon_photo, UploadCategory.Photo));
        mListInfo.add(getUploadItemInfo(R.string.kb_category_contacts, R.drawable.kb_category_icon_contacts, UploadCategory.Contacts));
        mListInfo.add(getUploadItemInfo(R.string.kb_category_other, R.drawable.kb_category_icon_other, UploadCategory.Other));
        mListInfo.add(getUploadItemInfo(R.string.kb_category_group, 0, UploadCategory.Group));
        mListInfo.add(getUploadItemInfo(R.string.kb_category_autoupload, 0, UploadCategory.AutoUpload));
        mListInfo.add(getUploadItemInfo(R.string.kb_category_uploadtask, 0, UploadCategory.UploadTask));
    }
    
    private static UploadItemInfo getUploadItemInfo(int name, int icon, UploadCategory category) {
        UploadItemInfo mItem=new UploadItemInfo();
        mItem.mIcon=icon;
        mItem.mName=name;
        mItem.mType=category;
        return mItem;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View sView = inflater.inflate(R.layout.uploadmain, container, false);
        mListview = (ListView)UiUtilities.getView(sView, R.id.uploadmain_listview);
        // The adapter is given the shared static list, so every instance of this fragment shows
        // the same rows.
        mCategoryAdapter = new CategoryAdapter(getActivity(), R.layout.kb_category_upload_item, mListInfo);
        mListview.setAdapter(mCategoryAdapter);
        mListview.setOnItemClickListener(this);
        return sView;
    }
 
    @Override
    public void	onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // Position maps straight into the shared list, for example position 3 is the Group entry.
        // Header rows are skipped, so tapping one does nothing.
        UploadItemInfo sItem = mCategoryAdapter.getItem(position);
        if (sItem != null && sItem.mType != UploadCategory.Group) {
            // Logs the row's display text, resolved from its string resource id.
            Log.info(TAG, getString(sItem.mName));
            actionStep(sItem);
        }
    }
    
    /**
     * Dispatches on the category tag. Photo, Other and UploadTask call static helpers with the
     * activity. Contacts and AutoUpload get an Intent back and start it here. Group has no branch,
     * so it does nothing even if it gets here. Photo and UploadTask record a UI action code before
     * navigating.
     */
    private void actionStep(UploadItemInfo item) {
        if (item.mType == UploadCategory.Photo) { // Local Photo
            NornevikUIAction.insertUIaction(1037);
            UploadLocalPhoto.actionUploadLocalPhoto(getActivity());
        } else if (item.mType == UploadCategory.Contacts) {
            startActivity(BackupContact.actionBackupContact(getActivity()));
        } else if (item.mType == UploadCategory.Other) { // Upload other file
            UploadChildCategory.actionUploadChildCategory(getActivity());
        } else if (item.mType == UploadCategory.AutoUpload) { // Auto Upload
            startActivity(AutoUploadStatus.actionAutoBackupStatus(getActivity(), 2));
        } else if (item.mType == UploadCategory.UploadTask) { // Upload Task
            NornevikUIAction.insertUIaction(1043);
            UploadTask.actionUploadTask(getActivity());
        }
    }
    
    public static enum UploadCategory {
        Photo,
        Contacts,
        Other,
        Group,
        AutoUpload,
        UploadTask
    }
    
    /**
     * mName and mIcon hold resource ids, not text or images; mIcon of 0 marks an entry without an
     * icon.
     */
    static class UploadItemInfo {
        public int mIcon;
        public int mName;
        public UploadCategory mType;
    }
    
    /**
     * Every row uses one layout with a header part (list_group) and a content part
     * (category_content); getView shows one part and hides the other.
     */
    class CategoryAdapter extends ArrayAdapter<UploadItemInfo> {
        private LayoutInflater mInflater;
        private Context mContext;

        public CategoryAdapter(Context context, int textViewResourceId, List<UploadItemInfo> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UploadItemInfo sUploadItemInfo = this.getItem(position);
            View view;
            // A recycled view may last have shown the other kind of row. Because of that, each
            // branch below sets the visibility of both the header part and the content part.
            if (convertView != null) {
                view = convertView;
            } else {
                view = mInflater.inflate(R.layout.kb_category_upload_item, parent, false);
            }
            if (sUploadItemInfo.mType == UploadCategory.Group) {
                UiUtilities.setText(view, R.id.list_group, mContext.getString(sUploadItemInfo.mName));
                UiUtilities.setVisibilitySafe(view, R.id.list_group, View.VISIBLE);
                UiUtilities.setVisibilitySafe(view, R.id.category_content, View.GONE);
            } else {
                UiUtilities.setText(view, R.id.category_name, mContext.getString(sUploadItemInfo.mName));
                UiUtilities.setVisibilitySafe(view, R.id.category_image_frame, View.VISIBLE);
                ImageView scategory_image = (ImageView)UiUtilities.getView(view, R.id.category_image);
                if (scategory_image != null) {
                    // An icon of 0 hides the icon container. Otherwise the container is made
                    // visible again, which a recycled view needs, and the image is loaded.
                    if (sUploadItemInfo.mIcon == 0) {
                        UiUtilities.setVisibilitySafe(view, R.id.fl_icon_type, View.GONE);
                    } else {
                        UiUtilities.setVisibilitySafe(view, R.id.fl_icon_type, View.VISIBLE);
                        scategory_image.setImageResource(sUploadItemInfo.mIcon);
                    }
                }
                UiUtilities.setVisibilitySafe(view, R.id.list_group, View.GONE);
                UiUtilities.setVisibilitySafe(view, R.id.category_content, View.VISIBLE);
            }
            return view;
        }
    }

    /**
     * Always returns false; this fragment acts on no key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
    
}
