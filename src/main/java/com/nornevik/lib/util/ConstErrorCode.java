/*
 * Integer error codes, all compile-time constants and therefore inlined into callers. Values fall
 * into blocks by hundreds: 100xx for parameter, session, user, path, storage and upload failures,
 * 110xx to 112xx for events, history and search, 14xxx for sharing and groups, 40xxx for handset
 * timeouts, plus a lone 12301. Two pairs share a value, so a switch cannot list both members of a
 * pair as case labels.
 */
package com.nornevik.lib.util;

public class ConstErrorCode {

    /**
     * Only the three parameter codes below are derived from this base; every other code is a
     * literal, so changing the base moves just those three.
     */
    public static final int ERROR_BASE_NO = 10000;
    /**
     * Literal 10011 lies outside the derived 10001 to 10003 range, though it shares the 100xx
     * prefix.
     */
    public static final int ERORR_SERVER_INNER_ERROR = 10011;
    ////////////////////////////////////////////////////////////////////////////////////
    // 传入参数错误
    public static final int ERROR_INPUT_PARA_WRONG = ERROR_BASE_NO + 1;// 10001;
    public static final int ERROR_PARA_VALUE_ZERO = ERROR_BASE_NO + 2;// 10002;
    public static final int ERROR_PARA_VALUE_BELOW_ZERO = ERROR_BASE_NO + 3;//10003
    // 服务器执行错误
    public static final int ERROR_SERVER = 10101;
    /**
     * 10012 sits numerically next to 10011, not next to 10101 declared just above.
     */
    public static final int ERROR_COMMIT_TYPE_ERROR = 10012;
    ////////////////////////////////////////////////////////////////////////////////////
    // session id 验证出错
    public static final int ERROR_SESSIONID_TIMEOUT = 10301;
    /**
     * Codes 10301 to 10304 and 10311 to 10314 form two runs, split by the tens digit.
     */
    public static final int ERROR_SESSIONID_INVALID = 10302;
    public static final int ERROR_SESSIONID_LEN_INVALID = 10303;
    /**
     * The sessionId does not found in the database cause the client error or cache the sessionId beyond
     * the lifetime;
     */
    public static final int ERROR_SESSIONID_NOT_EXIST = 10304;

    // 验证码出错
    public static final int ERROR_AUTHCODE_TIMEOUT = 10311;
    public static final int ERROR_AUTHCODE_INVALID = 10312;
    public static final int ERROR_AUTHCODE_LEN_INVALID = 10313;
    /**
     * The AuthCode does not found in the database cause the client error or cache the authcode beyond
     * the lifetime
     */
    public static final int ERROR_MAX_NUM_NOT_EXIST = 10314;

    //部分用户相关错误码
    public static final int ERROR_USER_EXIST = 10201;
    /**
     * User codes 10201 to 10205 count up by one; the codes that follow restart at 10211 and then
     * 10221.
     */
    public static final int ERROR_USER_NAME_LEN_INVALID = 10202;
    public static final int ERROR_USER_NOT_EXIST = 10203;
    public static final int ERROR_USER_ID_INVALID = 10204;
    public static final int ERROR_USER_NAME_INVALID = 10205;

    // 修改密码错误码
    /* for client */
    public static final int ERROR_WRONG_PASSWD = 10211;
    /**
     * Codes 10211 to 10213 share the 102xx block with the user codes.
     */
    public static final int ERROR_PASSWD_LEN = 10212;
    /* for client,The passwd does not exist in the database(password exist in UserTbl) */
    public static final int ERROR_PASSWD_NOT_EXIST = 10213;
    /**
     * 10221 and 10245 are declared beside the password codes but sit in the 1022x and 1024x tens.
     */
    public static final int ERROR_LOGIN_REFUSED = 10221;
    public static final int ERROR_USER_ACCOUNT_NOT_ACTIVED = 10245;
    /**
     * These two 1002x codes are declared among the user codes but numerically belong beside 10011
     * and 10012.
     */
    public static final int ERROR_WEBCON_RECEIVE_RES_ERROR = 10021;
    public static final int ERROR_WEBCON_RES_LEN_INVALID = 10022;

    /* The decrypted code is not acceptable or get some exceptions in decryption; */
    public static final int ERROR_DECRYPT_ERROR = 10231;

    // ip地址验证
    /* used in differents IPs to inspect the same session; */
    public static final int ERROR_IP_NOT_MATCHED = 10401;
    /* could not get the ip address of the device; */
    public static final int ERROR_IP_NULL = 10402;
    /* The port is not valid in the POST message; */
    public static final int ERROR_PORT_INVALID = 10411;

    // 文件系统
    public static final int ERROR_GCID_NOT_FOUND = 10601;
    public static final int ERROR_OLD_GCID_NOT_MATCHED = 10602;
    public static final int ERROR_GCID_NOT_FFFFF = 10603;
    public static final int ERROR_GCID_LEN = 10604;

    // UploadBlock
    public static final int ERROR_NEED_REUPLOAD_BLOCK = 10901;
    /**
     * 10901 and 10902 open the 109xx block that the GCID and CID codes below also use.
     */
    public static final int ERROR_NEED_REUPLOAD_FILE = 10902;

    // 通过rid下载块验证cid出错
    public static final int ERROR_GCID_NOT_SEC_KILLED = 10903;
    /**
     * GCID and CID alternate: 10903 and 10906 name GCID, 10904 and 10907 name CID, with 10905
     * between them.
     */
    public static final int ERROR_CID_NOT_SEC_KILLED = 10904;
    public static final int ERROR_FILE_FATAL_ERROR = 10905;
    public static final int ERROR_GCID_SEC_KILL_AGAIN = 10906;
    public static final int ERROR_CID_SEC_KILL_AGAIN = 10907;

    // 存储空间
    public static final int ERROR_CAPABITY_NOT_ENOUGH = 10801;	//用户剩余容量不足
    public static final int ERROR_OVER_MAX_EXTRA_SIZE = 10802;  //文件大小超过上限
    public static final int ERROR_UPLOAD_CAPA_NOT_ENOUGH = 10803; //用户容量不足

    //下面是重名验证及路径错误验证
    public static final int ERROR_SRC_FILE_NUM_TOO_MUCH = 10713;//待操作的文件数目太多
    ////////////////////////////////////////////////////////////////////////////////////

    public static final int ERROR_OPERATE_NUM_TOO_MUCH = 10711;
    /**
     * The 107xx codes are declared out of numeric order, with 10713 first and 10729 after 10735,
     * so scan the whole block before choosing a new value.
     */
    public static final int ERROR_OPERATE_NUM_ZERO = 10712;
    public static final int ERROR_SRC_DEST_PARENT = 10714;
    public static final int ERROR_SRC_DEST_SAME = 10715;
    public static final int ERROR_SRC_DEST_SAME_TOO_MUCH = 10716;
    public static final int ERROR_SRC_DEST_SAME_PARENT = 10717;
    public static final int ERROR_EXIST_SAME_DIR_NAME = 10730;
    public static final int ERROR_EXIST_SAME_FILE_NAME = 10731;
    public static final int ERROR_NODEID_NOT_EXIST = 10732;
    public static final int ERROR_NODEID_EMPTY = 10733;
    public static final int ERROR_SRC_DEST_NODEID_SAME = 10735;
    public static final int ERROR_NAME_NOT_ALLOWED = 10729;
    public static final int ERROR_ALL_NAME_TOOLONG = 10721;
    public static final int ERROR_SELF_NAME_TOOLONG = 10722;
    public static final int ERROR_PATH_NOT_EXIST = 10723;
    public static final int ERROR_PATH_EXIST = 10724;
    public static final int ERROR_PATH_NOT_ALLOWED = 10725;
    public static final int ERROR_TOTAL_PATH_EMPTY = 10726;
    public static final int ERROR_SELF_PATH_EMPTY = 10727;
    /**
     * Same value as ERROR_SRC_DEST_SAME, 10715, so == cannot tell the two apart and a switch may
     * carry only one of them.
     */
    public static final int ERROR_FILE_DIR_SAME = 10715;

    //文件目录是否为空
    public static final int ERROR_DIR_NOT_EMPTY = 10741;

    ////////////////////////////////////////////////////////////////////////////////////
    /* 获取广播事件错误 */
    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_EVENT_NOT_FOUND = 11001;
    /**
     * 11201 is the only 112xx code; 11001 above and 11101 below each start their own hundred.
     */
    public static final int ERROR_SEARCH_KEY_NUM_TOO_MUCH = 11201;

    ////////////////////////////////////////////////////////////////////////////////////
    /* 获取会话历史错误 */
    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_HISTORY_NOT_FOUND = 11101;

    ////////////////////////////////////////////////////////////////////////////////////
    // 共享文件操作错误
    public static final int ERROR_SHARE_ID_EXIT_SHARED = 14101; //文件夹已被共享
    /**
     * Share codes 14101 to 14107 continue at 14109 to 14115 further down; no constant here has the
     * value 14108.
     */
    public static final int ERROR_SHARE_ID_NOT_EXIST = 14102;
    public static final int ERROR_SHARE_USER_NUM_TOO_MUCH = 14103;
    public static final int ERROR_SHARE_ID_INVALID = 14104;	//格式错误
    public static final int ERROR_SHARE_STATUS_NOT_EXIST = 14105; //对应的路径是否在share_info表中存在状态为0
    public static final int ERROR_SHARE_NOT_SHARE_PATH = 14106; //对应的路径是否在share_info表中不存在
    public static final int ERROR_SHARE_PATH_NOT_DEL = 14107; //对应的路径是否在share_info表中存在状态不为0的
    public static final int ERROR_SHARE_OPT_TYEP_ERROR = 14401;	//共享管理操作类型错误
    public static final int ERROR_SHARE_PATH_FILE = 14402;		//共享文件夹路径是文件

    ////////////////////////////////////////////////////////////////////////////////////
    //共享管理错误
    public static final int ERROR_MAX_SHARED_FOLDER = 14601;	//超过共享目录的最大个数
    public static final int ERROR_MAX_SHARE_GROUP_USER = 14602;	//超过共享用户组中包含用户的最大个数
    public static final int ERROR_NO_EDIT_RIGHT = 14603;		//没有修改用户所属组的权限

    ////////////////////////////////////////////////////////////////////////////////////
    // 普通组管理
    ////////////////////////////////////////////////////////////////////////////////////
    /* 业务错误 */
    public static final int ERROR_SHARE_PATH_SHARED = 14201;	//该目录已经存在于创建的共享群组中。
    public static final int ERROR_SHARE_NSID_SHARED = 14202;    //不能再共享进行共享
    public static final int ERROR_SHARE_PATH_ERROR = 14203;		//源/目标路径错误(路径必须在root,普通目录下)

    /* 处理共享文件操作时的错误 */
    public static final int ERROR_SHARE_DEST_SRC_PATH_SHARED = 14501; //源路径或目标路径父路径不为共享根路径
    /**
     * Same value as the constant above, 14501, so a switch can hold only one of the two as a case
     * label and == cannot separate them.
     */
    public static final int ERROR_MOVE_SHARE_DIR = 14501;	//不能移动共享根文件夹

    /**
     * Codes 14301 to 14303 carry the ERROR_ prefix although two of the names say SUCCESS, so judge
     * each by its value, not by the prefix.
     */
    public static final int ERROR_JOIN_GROUP_SUCCESS = 14301;
    public static final int ERROR_EXIT_GROUP_SUCCESS = 14302; //退出普通组成功,
    public static final int ERROR_JOIN_GROUP_FAIL = 14303;

    /* 公开文件夹 */
    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SHARE_STATUS_CONFLECT = 14112; //拒绝的共享文件夹已经不存在
    /**
     * 14112 and 14113 belong to the 1411x run, which continues below with 14110, 14111, 14109,
     * 14114 and 14115, declared out of order.
     */
    public static final int ERROR_EXIT_GROUP_ERROR = 14113;

    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SHARE_PARENT_OR_CHILD_PATH_SHARED = 14110;	//共享的新文件夹和旧文件夹出现了父子文件或者文件夹包含的关系
    /* 共享文件重命名时出现的文件夹 */
    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SHARE_PATH_DELETED = 14111; //重命名的共享文件夹的路径被删除
    // 删除群组错误
    public static final int ERROR_SHARE_BREAKUP_NOT_ALLOW = 14109; //用户不是群组创建者不能删除群组
    // 公开文件夹水平共享入口检测
    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SHARE_FATHER_FOLDER_SAHRED = 14114; //如果在公开文件夹中转储文件夹，源路径的某个父路径共享了不允许转储操作

    ////////////////////////////////////////////////////////////////////////////////////
    public static final int ERROR_SHARE_INVITE_USER_ZERO = 14115;

    ////////////////////////////////////////////////////////////////////////////////////
    // 手机客户端错误码
    ////////////////////////////////////////////////////////////////////////////////////
    /* 调用接口时的错误 */
    public static final int ERROR_HANDSET_PROTOCAL_CONNECT_TIMEOUT = 40101;
    /**
     * Within 40101 to 40106, odd codes are connect timeouts and even codes are socket timeouts,
     * paired for protocol, upload and download in that order.
     */
    public static final int ERROR_HANDSET_PROTOCAL_SOCKET_TIMEOUT = 40102;
    public static final int ERROR_HANDSET_UPLOAD_CONNECT_TIMEOUT = 40103;
    public static final int ERROR_HANDSET_UPLOAD_SOCKET_TIMEOUT = 40104;
    public static final int ERROR_HANDSET_DOWNLOAD_CONNECT_TIMEOUT = 40105;
    public static final int ERROR_HANDSET_DOWNLOAD_SOCKET_TIMEOUT = 40106;
    ////////////////////////////////////////////////////////////////////////////////////
    //WatchPad
    public static final int ERROR_STRING_TO_NODE = 12301;
}
