/*
 * Callbacks for a dialog's positive, neutral and negative button clicks.
 */
package com.nornevik.wp.activity.fragment;

interface DialogCallback {
	/**
	 * 点击ok回调函数
	 */
	void OnPositiveClickListener();

	void OnNeutralClickListener();

	/**
	 * 点击cancel回调函数
	 */
	void OnNegativeClickListener();
}
