/*
 * Stores the code passed to setErrno and returns it from getErrno, starting at zero.
 */
package com.nornevik.lib.entity;

/**
 * rest请求网络返回错误码基类
 */
public class BaseNornevikType implements NornevikType{

	protected int mError = 0;

	@Override
	public void setErrno(int error) {
		mError = error;	
	}

	@Override
	public int getErrno() {
		return mError;
	}
}
