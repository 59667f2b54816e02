/*
 * Holds fixed integer codes for user interface actions, all in the 1000s, plus one static helper
 * that records a code by handing it to NornevikContent.StatisticesLog.insertUIAction. The codes
 * are plain ints, so nothing checks that a value passed to insertUIaction is one of these
 * constants. Each constant's number is the only thing that identifies its action once recorded.
 */
package com.nornevik.wp.statistices;

import com.nornevik.lib.provider.NornevikContent;

public class NornevikUIAction {
	
	//1000开头
	public static final int UI_ACTION_AUTOTITLE = 1001; //自动备份标题
	public static final int UI_ACTION_CONTACTBACKUP = 1002; //备份通讯录按钮
	public static final int UI_ACTION_CONTACTRESTORE = 1003; //恢复通讯录按钮
	public static final int UI_ACTION_AUTOBUT = 1004; //自动备份按钮
	public static final int UI_ACTION_KANBOXLIST = 1005; //KANBOX列表
	public static final int UI_ACTION_DIRCLK = 1006; //文件夹点击
	public static final int UI_ACTION_DIROPERATE = 1007; //文件夹操作按钮
	public static final int UI_ACTION_DIRSHARE = 1008; //文件夹分享操作
	public static final int UI_ACTION_DIRRENAME = 1009; //文件夹重命名操作
	public static final int UI_ACTION_FILECLK = 1011;//文件点击
	public static final int UI_ACTION_FILEOPERATE = 1012; //文件操作
	public static final int UI_ACTION_FILEMAILSHARE = 1013; //文件邮件分享操作
	public static final int UI_ACTION_FILECOLLECT = 1014; //文件收藏操作
	public static final int UI_ACTION_FILERENAME = 1015; //文件重命名操作
	public static final int UI_ACTION_IMGCLK = 1017;//图片点击
	public static final int UI_ACTION_IMGOPERATE = 1018; //图片操作
	public static final int UI_ACTION_IMGSHAREWEIBO = 1020; //图片微博分享操作
	public static final int UI_ACTION_IMGSHAREEMAIL = 1021; //图片邮件分享操作
	public static final int UI_ACTION_IMGCOLLECT = 1022; //图片收藏操作
	public static final int UI_ACTION_IMGRENAME = 1023; //图片重命名操作
	public static final int UI_ACTION_COLLECTCANCEL = 1025;//取消收藏
	public static final int UI_ACTION_CREATEPHOTOT = 1026;//拍照创建菜单
	public static final int UI_ACTION_CREATEVIDEO = 1027;//录像创建菜单
	public static final int UI_ACTION_CREATEFOLDER = 1028;//创建文件夹菜单
	public static final int UI_ACTION_SORTNAME = 1029;//按名称排序
	public static final int UI_ACTION_SORTSIZE = 1030;//按大小排序
	public static final int UI_ACTION_SORTMODIFY = 1031;//按修改时间排序
	public static final int UI_ACTION_SPLITBARSEARCH = 1032;//搜索
	public static final int UI_ACTION_SPLITBAREDIT = 1033;//编辑
	public static final int UI_ACTION_SPLITBARCOPY = 1034;//复制
	public static final int UI_ACTION_SPLITBARMOVE = 1035;//移动
	public static final int UI_ACTION_SPLITBARDELETE = 1036;//删除
	/**
	 * These upload codes are distinct from the upload button codes at 1058 to 1063, so the two
	 * kinds of event can be told apart in the log.
	 */
	public static final int UI_ACTION_UPLIMG = 1037; //上传图片
	public static final int UI_ACTION_UPLVIDEO = 1038; //上传视频
	public static final int UI_ACTION_UPLAUDIO = 1039; //上传音频
	public static final int UI_ACTION_UPLDOC = 1040; //上传文档
	public static final int UI_ACTION_UPLAPK = 1041; //上传应用
	public static final int UI_ACTION_UPLOTHER = 1042; //上传其他文件
	public static final int UI_ACTION_UPLTASK = 1043; //上传任务
	/**
	 * UI_ACTION_COLLECT and UI_ACTION_SET_FAVORITE use different numbers, so entries recorded with
	 * each stay separate even though both concern favourites.
	 */
	public static final int UI_ACTION_COLLECT = 1044; //收藏夹
	public static final int UI_ACTION_UPDATEALL = 1045; //手动备份按钮
	public static final int UI_ACTION_SETTING = 1046; //设置
	public static final int UI_ACTION_SET_USERINFO = 1047; //用户信息
	public static final int UI_ACTION_SET_AUTOUPLOAD = 1048; //自动备份
	public static final int UI_ACTION_SET_FAVORITE = 1049; //收藏夹
	public static final int UI_ACTION_SET_ADDSPACE = 1050; //增加空间
	public static final int UI_ACTION_SET_ABOUT = 1051; //关于
	public static final int UI_ACTION_MSGBOX = 1052; //消息
	public static final int UI_ACTION_MSGOPEN = 1053; //打开消息 动作
	public static final int UI_ACTION_MSGDEL = 1054; //删除消息 动作
	public static final int UI_ACTION_HOME_ACCOUNT = 1055; //个人信息按钮
	public static final int UI_ACTION_LOGOUT = 1056;//登出按钮
	
	/**
	 * From 1057 the codes run without gaps up to 1070, the highest value in use. A new code would
	 * start at 1071 unless one of the earlier gaps is reused.
	 */
	public static final int UI_ACTION_UPLOAD = 1057; //上传界面
	public static final int UI_ACTION_UPLIMG_BUT = 1058; //上传图片按钮
	public static final int UI_ACTION_UPLVIDEO_BUT = 1059; //上传视频按钮
	public static final int UI_ACTION_UPLAUDIO_BUT = 1060; //上传音频按钮
	public static final int UI_ACTION_UPLDOC_BUT = 1061; //上传文档按钮
	public static final int UI_ACTION_UPLAPK_BUT = 1062; //上传应用按钮
	public static final int UI_ACTION_UPLOTHER_BUT = 1063; //上传其他文件按钮
	public static final int UI_ACTION_LIST_CLK_FAVORITES = 1064;//收藏夹首页右上角点击事件
	public static final int UI_ACTION_FAVORITESMAIN_ADD = 1065;//收藏夹Main_Activity添加内容点击事件
	public static final int UI_ACTION_FAVORITESMAIN_ADD_BUT = 1066;//收藏夹Main_Activity具体添加item点击按钮
	public static final int UI_ACTION_FAVORITESMAIN_ADD_BUT_COUNT = 1067;//收藏夹Main_Activity具体添加item次数统计
	public static final int UI_ACTION_LIST_LONG_FOLDER = 1068;//Nornevik_Main_Activity长按时弹出的item点击事件标示符(文件夹)
	public static final int UI_ACTION_LIST_LONG_PIC = 1069;//Nornevik_Main_Activity长按时弹出的item点击事件标示符(图片、视频)
	public static final int UI_ACTION_LIST_LONG_OTHER = 1070;//Nornevik_Main_Activity长按时弹出的item点击事件标示符(文件)
	
	
	/**
	 * Passes the code unchanged to the statistics log and returns nothing, so a caller cannot tell
	 * from here whether it was stored.
	 */
	public static void insertUIaction(int action){
		NornevikContent.StatisticesLog.insertUIAction(action);
	}

}
