package com.nornevik.lib.entity;

/**
 * @Descr : Kanbox实体类的接口，增加了写入错误信息功能
 */
public interface NornevikType
{
    /**
     * 描述 ：当前客户端的版本太低，服务端拒绝接受任何服务请求
     */
    public final static int ERROR_VERSION = 100001;

    /**
     * @param error : 错误码
     */
    public void setErrno(int error);

    /**
     * @return : 错误码
     */
    public int getErrno();
}
