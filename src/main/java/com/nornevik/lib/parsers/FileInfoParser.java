/*
 * Reads one file entry, sent as a positional JSON array, into a new FileInfo. mType picks the
 * layout: 0 for file-info arrays, 1 for search results. A counter maps each element's index to a
 * field, so meaning depends only on position. Because mProtocolV stays 0, parse passes the parser
 * straight to parseInner.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import com.nornevik.lib.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class FileInfoParser extends AbstractParser<FileInfo> {
    //文件信息类型
    public static final int FILE_GETFILEINFO = 0x00;
    //普通搜索类型
    public static final int FILE_SEARCHFILE = 0x01;

    /**
     * mProtocolV stays 0, so parse calls parseInner directly. Under protocol 1, the null from
     * getNornevikType would make parse return null.
     */
    protected FileInfoParser() {
        // File-info layout is the default. A subclass switches to search layout with
        // setType(FILE_SEARCHFILE).
        mType = FILE_GETFILEINFO;
    }

    @Override
    protected FileInfo getNornevikType() {
        return null;
    }

    @Override
    protected FileInfo parseInner(JsonParser jsonElement) throws IOException,
            NornevikErrorException, NornevikParseException {
        // Any mType other than 0 or 1 yields null without reading a token.
        switch (mType) {
            case FILE_GETFILEINFO:
                return getFileInfo(jsonElement);
            case FILE_SEARCHFILE:
                return getSearchFileInfo(jsonElement);
        }
        return null;
    }

    private FileInfo getFileInfo(JsonParser pParser) throws IOException {
        FileInfo sFInfo = new FileInfo();
        int flag = 0;
        while (true) {
            JsonToken n = pParser.nextToken();
            // The first nextToken reads the first element, so the caller must already be
            // positioned on the array's opening token. The entry ends at a closing array or object
            // token, or at end of input.
            if (n == JsonToken.END_ARRAY || n == JsonToken.END_OBJECT || n == null) {
                break;
            }
            // Postfix increment, so the first element is case 0. Elements past index 11 match no
            // case and are read but ignored.
            switch (flag++) {
                case 0:
                    //文件名
                    sFInfo.setFileName(new String(Base64.decode(pParser.getText(), 0)));
                    break;
                case 1:
                    //文件类型
                    sFInfo.setFileType(Integer.parseInt(pParser.getText()));
                    break;
                case 2:
                    //未使用
                    break;
                case 3:
                    //未使用
                    break;
                case 4:
                    //文件gcid
                    sFInfo.setGcid(pParser.getText());
                    break;
                case 5:
                    //文件size
                    sFInfo.setFileLength(Long.parseLong(pParser.getText()));
                    break;
                case 6:
                    //文件创建时间,目录为0
                    sFInfo.setLastModifyDate(sFInfo.getFileType() == 1 ? 0 : (Long.parseLong(pParser.getText())));
                    break;
                case 7:
                    //文件共享ID
                    sFInfo.setShareId(pParser.getText());
                    break;
                case 8:
                    //文件所属主机ID
                    sFInfo.setHostId(Integer.parseInt(pParser.getText()));
                    break;
                case 9:
                    //文件更新时间,目录为0
                    sFInfo.setFileLastModifyDate(sFInfo.getFileType() == 1 ? 0 : (Long.parseLong(pParser.getText())));
                    break;
                case 10:
                    //文件外链
                    sFInfo.setOutsideChain(Long.parseLong(pParser.getText()));
                    break;
                case 11:
                    //文件是否可写
                    sFInfo.setWritable(Integer.parseInt(pParser.getText()));
                    break;
            }
        }
        return sFInfo;
    }

    private FileInfo getSearchFileInfo(JsonParser pParser) throws IOException {
        FileInfo sFInfo = new FileInfo();
        int flag = 0;
        // Search layout: the name is plain text rather than Base64, the gcid moves to index 3, the
        // path is added at index 8, and the loop ends only at END_ARRAY.
        while (pParser.nextToken() != JsonToken.END_ARRAY) {
            switch (flag++) {
                case 0:
                    //文件名
                    sFInfo.setFileName(pParser.getText());//文件名未经base64
                    break;
                case 1:
                    //文件类型
                    sFInfo.setFileType(Integer.parseInt(pParser.getText()));
                    break;
                case 2:
                    //未使用
                    break;
                case 3:
                    //文件gcid
                    sFInfo.setGcid(pParser.getText());
                    break;
                case 4:
                    //文件size
                    sFInfo.setFileLength(Long.parseLong(pParser.getText()));
                    break;
                case 5:
                    //文件创建时间
                    sFInfo.setLastModifyDate(Long.parseLong(pParser.getText()));
                    break;
                case 6:
                    //文件共享ID
                    sFInfo.setShareId(pParser.getText());
                    break;
                case 7:
                    //文件所属主机ID
                    sFInfo.setHostId(Integer.parseInt(pParser.getText()));
                    break;
                case 8:
                    //获取文件在网盘的绝对路径
                    sFInfo.setFilePath(new String(Base64.decode(pParser.getText(), 0)).trim());
                    break;
                case 9:
                    //文件更新时间,目录为0
                    sFInfo.setFileLastModifyDate(sFInfo.getFileType() == 1 ? 0 : (Long.parseLong(pParser.getText())));
                    break;
                case 10:
                    //文件外链
                    sFInfo.setOutsideChain(Long.parseLong(pParser.getText()));
                    break;
                case 11:
                    //文件是否可写
                    sFInfo.setWritable(Integer.parseInt(pParser.getText()));
                    break;
            }
        }
        return sFInfo;
    }
}
