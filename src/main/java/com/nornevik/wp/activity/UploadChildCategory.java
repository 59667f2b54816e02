/*
 * Lists five fixed local-file categories and opens the matching upload screen when one is tapped.
 * The list is built once in a static initializer and shared by every instance. It feeds
 * CategoryAdapter, which draws each row's name and icon from resource ids. onItemClick logs the
 * chosen name, records a UI action code, and starts UploadLocalFile with the matching
 * FileCategory, or UploadLocalOtherFile for Other.
 */
package com.nornevik.wp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import bnu.box.R;

import com.nornevik.lib.log.Log;
import com.nornevik.wp.activity.uiutilities.UiUtilities;
import com.nornevik.wp.localfile.FileCategoryHelper;
import com.nornevik.wp.statistices.NornevikUIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件上传页面
 * 
 * 
 */
public class UploadChildCategory extends ActivityFragmentLoginBase implements
		AdapterView.OnItemClickListener {

	private static final String TAG = UploadChildCategory.class
			.getSimpleName();
	/**
	 * 分类
	 */
	static public enum UploadCategory {
		/**
		 * The order of these constants does not set the row order; the static block does.
		 */
		Video, Music, Document, Apk, Other
	};

	private CategoryAdapter mCategoryAdapter;

	/**
	 * Filled once when the class loads. Rows appear in the order of the adds: video, music,
	 * document, apk, other.
	 */
	private static ArrayList<UploadItemInfo> mListInfo = new ArrayList<UploadItemInfo>();

	private ListView mListview;

	static {
		mListInfo.add(getUploadItemInfo(R.string.kb_category_child_video,
				R.drawable.kb_category_child_icon_video, UploadCategory.Video));
		mListInfo.add(getUploadItemInfo(R.string.kb_category_child_music,
				R.drawable.kb_category_child_icon_music, UploadCategory.Music));
		mListInfo
				.add(getUploadItemInfo(R.string.kb_category_child_document,
						R.drawable.kb_category_child_icon_document,
						UploadCategory.Document));
		mListInfo.add(getUploadItemInfo(R.string.kb_category_child_apk,
				R.drawable.kb_category_child_icon_apk, UploadCategory.Apk));
		mListInfo
				.add(getUploadItemInfo(R.string.kb_category_child_other,
						R.drawable.kb_category_child_icon_other,
						UploadCategory.Other));
	}

	/**
	 * NEW_TASK lets a non-Activity context start it. CLEAR_TOP brings an existing instance forward
	 * and closes the activities above it.
	 */
	public static void actionUploadChildCategory(Context context) {
		Intent intent = new Intent(context, UploadChildCategory.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.kb_uploadchildcategory);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListview = (ListView) UiUtilities.getView(this,
				R.id.childcategory_listview);
		mCategoryAdapter = new CategoryAdapter(this,
				R.layout.kb_uploadchildcategory_item, mListInfo);
		mListview.setAdapter(mCategoryAdapter);

		mListview.setOnItemClickListener(this);
	}
	
	/**
	 * Stores resource ids rather than strings; the text is resolved in getView with the current
	 * context.
	 */
	private static UploadItemInfo getUploadItemInfo(int name, int icon,
			UploadCategory category) {
		UploadItemInfo mItem = new UploadItemInfo();
		mItem.mIcon = icon;
		mItem.mName = name;
		mItem.mType = category;
		return mItem;
	}

	/**
	 * mName is a string resource id and mIcon a drawable resource id; mType picks the action in
	 * actionStep.
	 */
	static class UploadItemInfo {
		public int mName;
		public int mIcon;
		public UploadCategory mType;
	}

	class CategoryAdapter extends ArrayAdapter<UploadItemInfo> {
		private LayoutInflater mInflater;
		private Context mContext;

		public CategoryAdapter(Context context, int textViewResourceId,
				List<UploadItemInfo> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UploadItemInfo sUploadItemInfo = getItem(position);
			View view;
			// Reuses a recycled row when the ListView offers one. Otherwise it inflates without
			// attaching to the parent, which the ListView does itself.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.kb_uploadchildcategory_item,
						parent, false);
			}
			UiUtilities.setText(view, R.id.category_name,
					mContext.getString(sUploadItemInfo.mName));
			// Forces the image frame visible on each bind, so a recycled row never keeps another
			// state.
			UiUtilities.setVisibilitySafe(view,
					R.id.category_image_frame, View.VISIBLE);
			ImageView scategory_image = (ImageView) UiUtilities
					.getView(view, R.id.category_image);
			// The null check lets a row layout without category_image still bind its name.
			if (scategory_image != null) {
				scategory_image.setImageResource(sUploadItemInfo.mIcon);
			}
			return view;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UploadItemInfo sItem = mCategoryAdapter.getItem(position);
		// Taps are ignored when the adapter has no item at the position.
		if (sItem != null) {
			Log.info(TAG, getString(sItem.mName));
			actionStep(sItem);
		}
	}

	/**
	 * Video, Music, Document and Apk map to the FileCategory values Video, Music, Doc and Apk.
	 * Other opens a separate screen with no category. Each branch first records its action code.
	 */
	private void actionStep(UploadItemInfo item) {
		if (item.mType == UploadCategory.Video) {
			NornevikUIAction.insertUIaction(1038);
			UploadLocalFile.actionUploadLocalFile(this,
					FileCategoryHelper.FileCategory.Video);
		} else if (item.mType == UploadCategory.Music) {
			NornevikUIAction.insertUIaction(1039);
			UploadLocalFile.actionUploadLocalFile(this,
					FileCategoryHelper.FileCategory.Music);
		} else if (item.mType == UploadCategory.Other) {
			NornevikUIAction.insertUIaction(1042);
			UploadLocalOtherFile.actionUploadLocalOtherFile(this);
		} else if (item.mType == UploadCategory.Document) {
		    NornevikUIAction.insertUIaction(1042);
		    UploadLocalFile.actionUploadLocalFile(this, FileCategoryHelper.FileCategory.Doc);
		} else if (item.mType == UploadCategory.Apk) {
		    NornevikUIAction.insertUIaction(1041);
		    UploadLocalFile.actionUploadLocalFile(this, FileCategoryHelper.FileCategory.Apk);
        }
	}

}
