/*
 * Carries one file or folder record between server data and the local provider table. Fields are
 * filled through setters, or in bulk from a NornevikContent.File by conversionsToFileInfo, and
 * written out to a new NornevikContent.File by conversionsToFile. Both conversions move the same
 * fifteen fields, so a record survives a round trip except for its error code, which neither one
 * copies. getFullPath derives the full path from the parent path and the name.
 */
package com.nornevik.lib.entity;

import com.nornevik.lib.provider.NornevikContent;

/**
 * @Description:文件信息数据
 */
public class FileInfo implements NornevikType
{
    /**
     * Values for fileType: 0 marks a file, 1 a folder.
     */
    public final static int FILE = 0;
    public final static int DIR = 1;
    // 文件名
    private String fileName = "";
    // 父文件名
    private String filePath;
    // 文件类型
    private int fileType;
    // 服务器资源标识
    private String nodeID;
    // 服务器文件夹标识,在该文件夹的路径
    private String parentNodeID;
    // 文件gcid
    private String gcid;
    // 文件长度
    private long fileLength;
    // 文件最后修改时间
    private long lastModifyDate;
    // 预留字段
    private String shareId;
    // 预留字段
    private int lanShareId;
    // 预留字段
    private int hostId;
    // 错误码
    private int errNo;
    // Id
    private long mId;
    /**
     * No rules attach to these three here. They are stored as given and copied to and from the
     * provider record as fileLastModifyDate, outsideChain and writable.
     */
    private long mFileLastModifyDate;
    private long mOutsideChain;
    private int mWritable;

    public void setWritable(int writable) {
        mWritable = writable;
    }
    
    public int getWritable() {
        return mWritable;
    }
    
    public void setOutsideChain(long outsideChain) {
        mOutsideChain = outsideChain;
    }
    
    public long getOutsideChain() {
        return mOutsideChain;
    }
    
    public void setFileLastModifyDate(long time) {
        mFileLastModifyDate = time;
    }

    public long getFileLastModifyDate() {
        return mFileLastModifyDate;
    }

    /**
     * Sets mId, the row id carried into the provider record; getRecordId returns the same value.
     */
    public void setRecordId(long recordId) {
        mId = recordId;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
    
    public void setFilePath(String parentFolderPath)
    {
        this.filePath = parentFolderPath;
    }

    public void setFileType(int fileType)
    {
        this.fileType = fileType;
    }

    public void setNodeID(String nodeID)
    {
        this.nodeID = nodeID;
    }

    public void setParentNodeID(String parentFolderNodeID)
    {
        this.parentNodeID = parentFolderNodeID;
    }

    public void setGcid(String gcid)
    {
        this.gcid = gcid;
    }

    public void setFileLength(long fileLength)
    {
        this.fileLength = fileLength;
    }

    public void setLastModifyDate(long lastModifyDate)
    {
        this.lastModifyDate = lastModifyDate;
    }

    public void setShareId(String shareId)
    {
        this.shareId = shareId;
    }

    public void setLanShareId(int lanShareId)
    {
        this.lanShareId = lanShareId;
    }

    public void setHostId(int hostId)
    {
        this.hostId = hostId;
    }

    public long getRecordId() {
        return mId;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getFilePath()
    {
        return filePath;
    }
	
    public String getFullPath(){
    	// Without a parent path the name stands alone, so a record whose filePath was never set
    	// yields just its file name.
    	if (filePath==null){
    		return fileName;
    	}
        // A slash is added only when the parent lacks one: "/a" with "b" gives "/a/b", and "/a/"
        // with "b" also gives "/a/b".
        return filePath + (filePath.endsWith("/") ? "":  "/")+fileName;
    }

    public int getFileType()
    {
        return fileType;
    }

    public String getNodeID()
    {
        return nodeID;
    }

    public String getParentNodeID()
    {
        return parentNodeID;
    }

    public String getGcid()
    {
        return gcid;
    }

    public long getFileLength()
    {
        return fileLength;
    }

    public long getLastModifyDate()
    {
        return lastModifyDate;
    }

    public String getShareId()
    {
        return shareId;
    }

    public int getLanShareId()
    {
        return lanShareId;
    }

    public int getHostId()
    {
        return hostId;
    }

    @Override
    public void setErrno(int error)
    {
        errNo = error;
    }

    @Override
    public int getErrno()
    {
        return errNo;
    }
    
    /**
     * @return : providerFile object
     * */
    public NornevikContent.File conversionsToFile(){
        // Builds a fresh provider object on each call, so later assignments to its fields do not
        // touch this FileInfo.
        NornevikContent.File sFile = new NornevikContent.File();
        sFile.fileLength = fileLength;
        sFile.fileName = fileName;
        sFile.filePath = filePath;
        sFile.fileType = fileType;
        sFile.gcid = gcid;
        sFile.hostId = hostId;
        sFile.lanShareId = lanShareId;
        sFile.lastModifyDate = lastModifyDate;
        sFile.nodeID = nodeID;
        sFile.parentNodeID = parentNodeID;
        sFile.shareId = shareId;
        sFile.mId = mId;
        sFile.fileLastModifyDate = mFileLastModifyDate;
        sFile.writable = mWritable;
        sFile.outsideChain = mOutsideChain;
        return sFile;
    }
    
    /**
     * @param file : providerFile object
     * @return : FileInfo object
     * */
    public FileInfo conversionsToFileInfo(NornevikContent.File file){
        // Overwrites this object's fields in place rather than making a new one, and returns this
        // so the call can be chained. errNo keeps whatever it held before.
        NornevikContent.File sFile = file;
        fileLength = sFile.fileLength;
        fileName = sFile.fileName;
        filePath = sFile.filePath;
        fileType = sFile.fileType;
        gcid = sFile.gcid;
        hostId = sFile.hostId;
        lanShareId = sFile.lanShareId;
        lastModifyDate = sFile.lastModifyDate;
        nodeID = sFile.nodeID;
        parentNodeID = sFile.parentNodeID;
        shareId = sFile.shareId;
        mId = sFile.mId;
        mFileLastModifyDate = sFile.fileLastModifyDate;
        mWritable = sFile.writable;
        mOutsideChain = sFile.outsideChain;
        return this;
  }
}
