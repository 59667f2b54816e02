/*
 * Checks, without the server, the helpers the engine's jobs rely on: joining and splitting paths
 * in Common, decoding wrapped Base64, and turning JSON replies into error numbers. The parse
 * helper encodes a JSON string as UTF-8 bytes and feeds it through AbstractParser.createJsonArray,
 * as a reply body would arrive. It then returns the parser's result so each case can read
 * getErrno.
 */
package com.nornevik.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.parsers.AbstractParser;
import com.nornevik.lib.parsers.UserInfoParser;
import com.nornevik.lib.parsers.UserSpaceInfoParser;
import com.nornevik.lib.util.Base64;
import com.nornevik.lib.util.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

/** The rules the file, account and transfer jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    private static NornevikType parse(com.nornevik.lib.parsers.Parser<?> parser, String json) throws Exception {
        return parser.parse(AbstractParser.createJsonArray(new ByteArrayInputStream(json.getBytes("UTF-8"))));
    }

    @Test
    public void serverPathsJoinAndSplitAtTheRoot() {
        assertEquals("/a", Common.getFileFullPath("/", "a"));
        assertEquals("/a/b", Common.getFileFullPath("/a", "b"));
        // With a null parent the name comes back unchanged, with no slash added.
        assertEquals("root", Common.getFileFullPath(null, "root"));
        assertEquals("/a", Common.getParentPathFromPath("/a/b"));
        // Splitting stops at the root. The parent of a top-level path is "/", and the name of "/"
        // is "/" itself rather than an empty string.
        assertEquals("/", Common.getParentPathFromPath("/a"));
        assertEquals("/", Common.getFileNameFromPath("/"));
        assertEquals("b", Common.getFileNameFromPath("/a/b"));
    }

    @Test
    public void base64DecodesTextWithLineBreaks() {
        // 100 bytes encode to 136 Base64 characters, which is longer than one line in Android's
        // DEFAULT mode, so the text is wrapped and the decoder must skip the line break.
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            // i * 7 cast to a byte wraps past 127, so negative byte values are covered as well.
            bytes[i] = (byte) (i * 7);
        }
        String wrapped = Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
        assertEquals(true, wrapped.trim().contains("\n"));
        assertArrayEquals(bytes, Base64.decode(wrapped));
    }

    @Test
    public void parsersCarryTheServersErrorNumbers() throws Exception {
        UserInfoParser login = new UserInfoParser();
        login.setType(UserInfoParser.USERINFO_LOGIN);
        assertEquals(10211, parse(login, "{\"ERRNO\":10211}").getErrno());

        UserSpaceInfoParser mobile = new UserSpaceInfoParser();
        // The reply's Ver "1" matches mProtocolV 1, so the ErrNo string comes back as the number
        // 10302.
        mobile.mProtocolV = 1;
        assertEquals(10302, parse(mobile, "{\"S2C_RC\":{\"Ver\":\"1\",\"ErrNo\":\"10302\"}}").getErrno());
        // a server speaking another protocol version refuses this client
        UserSpaceInfoParser newer = new UserSpaceInfoParser();
        newer.mProtocolV = 1;
        // Ver "2" against mProtocolV 1 gives ERROR_VERSION even though ErrNo is 0 and DATA is
        // present.
        assertEquals(NornevikType.ERROR_VERSION,
                parse(newer, "{\"S2C_RC\":{\"Ver\":\"2\",\"ErrNo\":\"0\"},\"DATA\":{}}").getErrno());
    }
}
