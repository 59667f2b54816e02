/*
 * Holds the auto-backup settings in one shared instance that getInstances creates on first use and
 * dispose drops, so callers going through getInstances share one object until dispose runs. User
 * choices sit beside values pushed by the server. These include the on/off switch, the battery
 * threshold, the network mode, the upload folder and the prompt flags. Server values are kept in
 * separate fields, so they never overwrite the user ones. Reward space is tied to a prompt flag:
 * setRewardSpace raises it when the value changes and logout lowers it. The error-code methods do
 * nothing, so getErrno reports 0 whatever was passed in.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.log.Log;

/**
 * Description : 自动备份设置
 */
public class AutoBackupSettingInfo implements NornevikType
{
	private static final String TAG = AutoBackupSettingInfo.class.getName();
	
	/**
	 * Values for netLimit. Mode 0 is the default held in netLimit, and mode 3 stands for a
	 * connection that is neither Wi-Fi nor 3G.
	 */
	public static final int NET_MODE_WIFI = 0;
	public static final int NET_MODE_3G = 1;
	public static final int NET_MODE_GPRS = 2;
	//非 wifi与3g的状态
	public static final int NET_MODE_CONNECT_NET = 3;
	/**
	 * Shared instance; null before the first getInstances call and again after dispose.
	 */
	private static AutoBackupSettingInfo mInstances = null;

	private boolean openAutoBackup = false;
	
	/**
	 * Battery threshold for the user setting, defaulting to 60; the server-side counterpart below
	 * defaults to 100.
	 */
	private int electricLimit = 60;
	
	private int netLimit = NET_MODE_WIFI;
	
	private boolean notifyBackup = false;
	
	/**
	 * Default upload folder path, returned by getAutoUploadDir until setAutoUploadDir replaces it.
	 */
	private String autoUploadDir = "/导入的照片";
	
	private long lastPromptTime;
	
	private boolean closeSpacePrompt = false;
	
	private boolean closeConnectNetPrompt = false;
	
	private boolean closeStartUploadingPrompt = false;
	
	/**
	 * 
	 * 用于控制服务端推送关闭自动备份
	 */
	private boolean serverCloseAutoBackup = false;
	
	/**
	 * 
	 * 用于控制服务端推送电量禁止限制
	 */
	private int serverElectricLimit = 100;
	
	/**
	 * 用于记录是否收到推送不在显示空间不足的Prompt
	 */
	private boolean serverClosePrompt = false;
	
	/**
	 * 用于服务端奖励空间
	 */
	private long rewardSpace;
	
	//仅用于读取服务端自动备份设置时临时存储
	@Deprecated
	private long serverRewardSpace;
	
	/**
	 * 奖励空间变化后是否需要提示
	 */
	private boolean promptRewardSpace;
	
	/**
	 * 记录用户是否手动点击“立即备份”
	 */
	private boolean isBackupPhotoByHand;
	
	private boolean userSpaceFull;
	
	/**
	 * 记录提示打开的次数
	 */
	private int promptOpenTime;
	/**
	 *  记录用户连接非3g与wifi网络的时间 
	 */
	private long lastConnectNet;
	/**
	 *  该设置的版本
	 */
	private int mVersion;
	
	
	private AutoBackupSettingInfo(){}
	
	/**
	 * @return 单例模式的实例
	 */
	public static AutoBackupSettingInfo getInstances()
	{
		// A new instance starts from the field defaults, not from saved values, and each creation
		// is passed to Log.stackTrace under TAG.
		if(mInstances == null)
		{
			Log.stackTrace(TAG);
			mInstances = new AutoBackupSettingInfo();
		}
		return mInstances;
	}
	
	/**
	 * Clears only the reward-space prompt flag; every other setting, including rewardSpace itself,
	 * stays on this instance after logout.
	 */
	public void logout(){
		promptRewardSpace = false;
	}
	
	public int getVersion()
	{
		return mVersion;
	}
	
	public void setVersion(int mVersion)
	{
		this.mVersion = mVersion;
	}
	
	public boolean getUserSpaceFull(){
		return userSpaceFull;
	}
	
	public void setUserSpaceFull(boolean spacefull){
		userSpaceFull = spacefull;
	}
	
	public boolean isCloseStartUploadingPrompt()
	{
		return closeStartUploadingPrompt;
	}

	public void setCloseStartUploadingPrompt(boolean closeStartUploadingPrompt)
	{
		this.closeStartUploadingPrompt = closeStartUploadingPrompt;
	}
	
	public long getLastConnectNet()
	{
		return lastConnectNet;
	}

	public void setLastConnectNet(long lastConnectNet)
	{
		this.lastConnectNet = lastConnectNet;
	}
	
	public int getPromptOpenTime()
	{
		return promptOpenTime;
	}

	public void setPromptOpenTime(int promptOpenTime)
	{
		this.promptOpenTime = promptOpenTime;
	}
	
	public void increasePromptOpenTime()
	{
		promptOpenTime++;
	}

	public boolean getServerCloseAutoBackup() {
		return serverCloseAutoBackup;
	}

	public void setServerCloseAutoBackup(boolean serverCloseAutoBackup) {
		this.serverCloseAutoBackup = serverCloseAutoBackup;
	}

	public int getServerElectricLimit() {
		return serverElectricLimit;
	}

	public void setServerElectricLimit(int serverElectricLimit) {
		this.serverElectricLimit = serverElectricLimit;
	}
	
	public boolean isServerClosePrompt() {
		return serverClosePrompt;
	}

	public void setServerClosePrompt(boolean serverClosePrompt) {
		this.serverClosePrompt = serverClosePrompt;
	}
	
	public boolean isPromptRewardSpace() {
		return promptRewardSpace;
	}

	public void setPromptRewardSpace(boolean promptRewardSpace) {
		this.promptRewardSpace = promptRewardSpace;
	}
	
	public boolean isBackupPhotoByHand() {
		return isBackupPhotoByHand;
	}
	
	/**
	 * 仅用于设置服务端存储的奖励空间
	 */
	@Deprecated
	public void setServerRewardSpace(long rewardSpace) {
		// Stored apart from rewardSpace, so unlike setRewardSpace this never raises
		// promptRewardSpace.
		this.serverRewardSpace = rewardSpace;
	}
	
	/**
	 * 仅用于客户端读取服务端奖励空间
	 */
	@Deprecated
	public long getServerRewardSpace() {
		return serverRewardSpace;
	}
	
	public long getRewardSpace() {
		return rewardSpace;
	}

	public void setRewardSpace(long rewardSpace) {
		// Raises the prompt only on a real change. Starting from 0, setRewardSpace(1024) sets both
		// 1024 and the flag, and a second setRewardSpace(1024) leaves both as they are. A later
		// setPromptRewardSpace(false) is therefore not undone by repeats of the same value.
		if(this.rewardSpace != rewardSpace)
		{
			this.promptRewardSpace = true;
			this.rewardSpace = rewardSpace;
		}
		
	}

	public void setBackupPhotoByHand(boolean isBackupPhotoByHand) {
		this.isBackupPhotoByHand = isBackupPhotoByHand;
	}
	
	public long getLastPromptTime() {
		return lastPromptTime;
	}

	public boolean isCloseSpacePrompt() {
		return closeSpacePrompt;
	}

	public void setCloseSpacePrompt(boolean closeSpacePrompt) {
		this.closeSpacePrompt = closeSpacePrompt;
	}

	public boolean isCloseConnectNetPrompt() {
		return closeConnectNetPrompt;
	}

	public void setCloseConnectNetPrompt(boolean closeConnectNetPrompt) {
		this.closeConnectNetPrompt = closeConnectNetPrompt;
	}

	public void setLastPromptTime(long lastPromptTime) {
		this.lastPromptTime = lastPromptTime;
	}

	public boolean isOpenAutoBackup() {
		return openAutoBackup;
	}

	public void setOpenAutoBackup(boolean openAutoBackup) {
		this.openAutoBackup = openAutoBackup;
	}

	public int getElectricLimit() {
		return electricLimit;
	}

	public void setElectricLimit(int electricLimit) {
		this.electricLimit = electricLimit;
	}

	public int getNetLimit() {
		return netLimit;
	}

	public void setNetLimit(int netLimit) {
		this.netLimit = netLimit;
	}

	public boolean isNotifyBackup() {
		return notifyBackup;
	}

	public void setNotifyBackup(boolean notifyBackup) {
		this.notifyBackup = notifyBackup;
	}
	
	public String getAutoUploadDir() {
		return autoUploadDir;
	}

	public void setAutoUploadDir(String autoUploadDir) {
		this.autoUploadDir = autoUploadDir;
	}

	public void dispose()
	{
		// Drops the shared reference so the next getInstances builds a fresh object with default
		// values; references already held elsewhere keep pointing at the old one.
		mInstances = null;
	}

	/**
	 * Accepts an error code but stores nothing, which is why getErrno below is fixed at 0.
	 */
	@Override
	public void setErrno(int error) 
	{
	}

	@Override
	public int getErrno() 
	{
		return 0;
	}
}
