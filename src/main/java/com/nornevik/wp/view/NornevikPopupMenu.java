/*
 * Shows a menu as a vertical list in a full-width popup anchored with showAsDropDown. A menu or
 * menu resource is handed to the inner adapter, which makes one title row per item. Tapping a row
 * passes that item to the activity's onOptionsItemSelected and then closes the popup. The window
 * and list are built once in the constructor, so the menu can be replaced before any showing.
 */
package com.nornevik.wp.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import bnu.box.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class NornevikPopupMenu {
	public static final int STYLE_POPUP_UP = 1;
	public static final int STYLE_POPUP_DOWN = 2;

	private SherlockFragmentActivity mContext;
	private View mContentView;
	private PopupWindow mPopupWindow;
	private ListAdapter mListAdapter;
	private ListView mListView;

	public NornevikPopupMenu(final SherlockFragmentActivity context) {
		this.mContext = context;
		this.mContentView = LayoutInflater.from(mContext).inflate(
				R.layout.popup_menu, null);
		// 生成popupWindow
		this.mPopupWindow = new PopupWindow(mContentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置popupWindow 背景
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// With a background drawable set, enabling outside touch lets a tap outside the list close
		// the popup.
		mPopupWindow.setOutsideTouchable(true);
		mListAdapter = new ListAdapter(mContext);
		mListView = (ListView) mContentView.findViewById(R.id.popup_menu_list);
		mListView.setAdapter(mListAdapter);
	}

	public void setMenuItems(Menu menu) {
		mListAdapter.setResource(menu);
	}

	public void setMenuItems(int menuRes) {
		MenuBuilder sNornevikMenu = new MenuBuilder(mContext);
		mContext.getSupportMenuInflater().inflate(menuRes, sNornevikMenu);
		mListAdapter.setResource(sNornevikMenu);
	}

	public void setAnimationStyle(int style) {
	}

	public void showAsDropDown(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	public boolean isShowing() {
		return mPopupWindow == null ? false : mPopupWindow.isShowing();
	}

	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	/**
	 * Backs the list with the current menu: it reports zero rows until a menu is set, and each
	 * setResource call refreshes the list.
	 */
	class ListAdapter extends BaseAdapter {
		private SherlockFragmentActivity mContext;
		private LayoutInflater mLayoutInflater;
		private Menu mMenu;

		public ListAdapter(SherlockFragmentActivity context) {
			this.mContext = context;
			this.mLayoutInflater = LayoutInflater.from(mContext);
		}

		public void setResource(Menu menu) {
			mMenu = menu;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMenu == null ? 0 : mMenu.size();
		}

		@Override
		public MenuItem getItem(int position) {
			return mMenu == null ? null : mMenu.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids, so the position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so the title and click listener are set again for every
			// position; otherwise a row would keep an earlier item's title and action.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.popup_menu_item, null);
			}
			final MenuItem sMenuItem = getItem(position);

			TextView textTitle = UiUtilities.getView(convertView, R.id.popupmenu_title);
			textTitle.setText(sMenuItem.getTitle());

			// 为每一个item项添加监听器
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The item goes to the same handler the activity uses for its options menu, so
					// the activity handles these entries there, then the popup closes.
					mContext.onOptionsItemSelected(sMenuItem);
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
					}
				}
			});
			return convertView;
		}
	}
	
}
