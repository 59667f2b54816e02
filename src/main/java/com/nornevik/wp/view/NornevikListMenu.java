/*
 * Shows a menu as a one-row popup of equal-width buttons placed above or below an anchor view,
 * paging through long menus with a "more" button. setMenuItems fills the row and is called before
 * show, which wraps that row in a new PopupWindow. Tapping a submenu entry or "more" dismisses the
 * popup, rebuilds the row with initView and shows it again at the same anchor. mPopupMenuFlag
 * counts those internal dismissals so that onDismiss tells the dismiss listener only when the menu
 * really closes.
 */
package com.nornevik.wp.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import bnu.box.R;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nornevik.wp.activity.uiutilities.UiUtilities;

public class NornevikListMenu implements PopupWindow.OnDismissListener {

	public static final int TYPE_SHOW_ICON = 1;
	public static final int TYPE_UNSHOW_ICON = 2;
	
	private Menu mMenu;

	/**
	 * Count of dismissals started by paging that onDismiss has not yet absorbed; while above zero
	 * the dismiss listener is skipped.
	 */
	private int mPopupMenuFlag = 0;

	/**
	 * Index of the first menu item not yet shown, where the page opened by "more" starts.
	 */
	private int mCurrentShowItem;

	private SherlockFragmentActivity mActivity;

	private View mAnchorView;

	private LinearLayout mLinearLayout;

	private int mShowType;

	private PopupWindow mPopupWindow;

	private OnContextMenuClickListener mListener;

	private OnDismissListener mDismissListener;

	private LayoutInflater mLayoutInflater;

	public NornevikListMenu(SherlockFragmentActivity activity, int showType) {

		mShowType = showType;
		mActivity = activity;
		mLayoutInflater = LayoutInflater.from(mActivity);
		initView();
	}

	/**
	 * Creates a fresh empty row, full width and one list-item tall, with 15 pixel side margins;
	 * buttons are only ever added, so each new page needs this call first.
	 */
	private void initView() {

		// 内layout
		int popGeight = (int) mActivity.getResources().getDimension(R.dimen.kb_list_item_height);

		// horizontal insert layout
		LinearLayout.LayoutParams sLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, popGeight);
		sLayoutParams.leftMargin = 15;
		sLayoutParams.rightMargin = 15;

		mLinearLayout = new LinearLayout(mActivity);
		mLinearLayout.setLayoutParams(sLayoutParams);
		mLinearLayout.setGravity(Gravity.CENTER);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLinearLayout.setBackgroundResource(R.drawable.kb_bg_contextmenu);
	}

	public void setOnMenuItemClickListener(OnContextMenuClickListener listener) {

		mListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {

		mDismissListener = listener;
	}

	/**
	 * Inflates the resource into a new MenuBuilder with the activity's support menu inflater, then
	 * lays it out as setMenuItems(Menu) does.
	 */
	public void setMenuItems(int menuId) {

		MenuBuilder sMenu = new MenuBuilder(mActivity);
		mActivity.getSupportMenuInflater().inflate(menuId, sMenu);

		setMenuItems(sMenu);
	}

	/**
	 * Appends buttons to the current row without clearing it, four slots at most: up to four items
	 * all show, while a longer menu shows its first three and "more" in the fourth slot. Example:
	 * six items give items 0 to 2 plus "more", and mCurrentShowItem becomes 3.
	 */
	public void setMenuItems(Menu menu) {

		mMenu = menu;

		int sMenuLength = mMenu.size();

		int sShowMenuCount = 4;

		for (int i = 0; i < sMenuLength; i++) {
			if (sMenuLength > sShowMenuCount && i + 1 == sShowMenuCount) {
				addMoreMenuItem();
				mCurrentShowItem = i;
				break;
			}
			addMenuItem(mMenu.getItem(i));
		}
	}

	/**
	 * 点击更多之后，显示剩余的菜单项。
	 */
	private void showOtherMenu() {
		// Raised before dismiss so that closing the current page is absorbed by onDismiss instead
		// of reaching the dismiss listener.
		mPopupMenuFlag++;
		dismiss();

		initView();

		int sMenuLength = mMenu.size();
		// Later pages are filled by width, not by four slots. Example: with a 200 pixel item width
		// and a 720 pixel window, items reach 600 after three; the fourth would make 800, so
		// "more" goes there and mCurrentShowItem moves to that item.
		for (int i = mCurrentShowItem; i < sMenuLength; i++) {
			int sWidth = (i - mCurrentShowItem + 1) * getMenuItemWidth();
			int windowWidth = mActivity.getWindow().getWindowManager().getDefaultDisplay().getWidth();

			if (sWidth >= windowWidth) {
				addMoreMenuItem();
				mCurrentShowItem = i;
				break;
			}

			addMenuItem(mMenu.getItem(i));
		}

		show(mAnchorView);
	}

	private void addMenuItem(final MenuItem menuItem) {

		View menuItemView;
		Button menuItemBtn;
		if (mShowType == TYPE_SHOW_ICON) {
			menuItemBtn = (Button) mLayoutInflater.inflate(R.layout.kb_contextmenu_item, null);
			menuItemView = menuItemBtn;
			menuItemBtn.setCompoundDrawablesWithIntrinsicBounds(null, menuItem.getIcon(), null, null);
		} else {
			menuItemView = mLayoutInflater.inflate(R.layout.kb_contextmenu_item_button, null);
			menuItemBtn = UiUtilities.getView(menuItemView, R.id.btn_menu);
		}

		// Weight 1 on every button makes the buttons share the row's width equally.
		menuItemView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		menuItemBtn.setText(menuItem.getTitle());
		mLinearLayout.addView(menuItemView);

		menuItemBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 子菜单、“更多”或普通菜单项。
				if (menuItem.hasSubMenu()) {
					showSubMenu(menuItem.getSubMenu());
				}  else if (menuItem.getItemId() == 0) {
					showOtherMenu();
				} else {
					dismiss();
					if (mListener != null) {
						mListener.onContextMenuItemClick(menuItem, mAnchorView);
					}
				}
			}
		});
	}

	private void addMoreMenuItem() {
		// "更多"的文案和图标。
		MenuItem menuItem = new ActionMenuItem(mActivity, 0, 0, 0, 0, mActivity.getString(R.string.menu_more));
		menuItem.setIcon(R.drawable.kb_ic_more);
		addMenuItem(menuItem);
	}

	private void showSubMenu(SubMenu menu) {
		mPopupMenuFlag++;
		dismiss();
		initView();
		setMenuItems(menu);
		show(mAnchorView);
	}

	/**
	 * 显示菜单
	 * 
	 * @param anchorView 定位的View
	 */
	public void show(View anchorView) {
		mAnchorView = anchorView;

		int popGeight = (int) mActivity.getResources().getDimension(R.dimen.kb_list_item_height);
		mPopupWindow = new PopupWindow(mLinearLayout,
				LinearLayout.LayoutParams.MATCH_PARENT,
				popGeight);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(this);
		// 绘制contentView
		mLinearLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// 调整位置
		int[] location = new int[2];

		// 将anchorView的位置存储
		anchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1],
				location[0],
				location[1] + anchorView.getHeight());

		// 显示在anchorView的上对齐还是下对齐。
		int rootHeight = popGeight;
		// 计算contentView的坐标值

		WindowManager mWindowManager = (WindowManager) anchorView.getContext().getSystemService(Context.WINDOW_SERVICE);

		// 屏幕的高
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// 获取表示屏幕的上侧和下侧的距离
		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;

		// 显示在上侧还是下侧
		boolean onTop = false;
		// Goes above when the popup is taller than the space below the anchor less one action bar
		// height. Example: screen 1280, anchor bottom 1200 and a 96 pixel bar give 80 − 96 = −16,
		// so the popup goes above.
		if (rootHeight > dyBottom - mActivity.getResources().getDimension(R.dimen.abs__action_bar_default_height)) {
			onTop = true;
		}

		int yPos;
		if (onTop) {
			// 显示在 anchorRect 之上。
			// 上方空间不足时贴近屏幕顶部。
			if (rootHeight > dyTop) {
				// With too little room above as well, the popup is pinned 15 pixels below the
				// screen top.
				yPos = 15;
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// 显示在 anchorRect 之下。
			yPos = anchorRect.bottom;
		}

		// 显示PopupWindow
		mPopupWindow.setContentView(mLinearLayout);
		mPopupWindow.showAtLocation(mAnchorView, Gravity.NO_GRAVITY, 0, yPos);
	}

	/**
	 * Dismiss内部的PopupWindow
	 */
	public void dismiss() {
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
		}
	}

	public View getAnchorView() {
		return mAnchorView;
	}

	/**
	 * Four times the text size plus horizontal padding; the button was just inflated and never
	 * laid out, so getWidth adds 0.
	 */
	private int getMenuItemWidth() {

		Button view = (Button) mLayoutInflater.inflate(R.layout.kb_contextmenu_item,
				null);
		int width = (int) (4 * view.getTextSize());
		return width + view.getPaddingLeft() + view.getPaddingRight()
				+ view.getWidth();
	}

	@Override
	public void onDismiss() {

		// Example: tapping "more" raises the flag to 1; the old page's dismissal then lands here,
		// skips the listener and brings it back to 0, so a later outside touch reaches the
		// listener.
		if (mPopupMenuFlag < 1 && mDismissListener != null) {

			mDismissListener.onNornevikListMenuDismiss(mAnchorView);
		}

		if (mPopupMenuFlag > 0) {
			mPopupMenuFlag--;
		}
	}

	public interface OnContextMenuClickListener {
		void onContextMenuItemClick(MenuItem item, View anchorView);
	}

	public interface OnDismissListener {
		void onNornevikListMenuDismiss(View anchorView);
	}
}
