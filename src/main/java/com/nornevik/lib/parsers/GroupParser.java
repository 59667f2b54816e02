/*
 * Parses a JSON list by handing each element to a child parser. Each result is collected into one
 * Group and reported to GroupParserMonitor as it arrives. cancel stops the loop before the next
 * element.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikControllerListener;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class GroupParser extends AbstractParser<Group> implements NornevikControllerListener {

    /**
     * The same Group is returned and appended to on every parseInner call, and under protocol 1 it
     * also receives the errno.
     */
    private Group<NornevikType> group = new Group<>();
    private Parser<? extends NornevikType> mChildNodeParser;
    private boolean mcancel;

    public GroupParser(Parser<? extends NornevikType> childNodeParser) {
        mChildNodeParser = childNodeParser;
    }

    @Override
    protected Group getNornevikType() {
        return group;
    }

    @Override
    protected Group<NornevikType> parseInner(JsonParser jsonElement) throws IOException, JsonParseException, NornevikErrorException, NornevikParseException {
        //这些列表数据前先跳过两个token
        if (mChildNodeParser instanceof ShareGroupInfoParser || mChildNodeParser instanceof GroupMembersUserInfoParser || mChildNodeParser instanceof FriendInfoParser || mChildNodeParser instanceof FriendGroupInfoParser) {
            jsonElement.nextToken();
            // Other child parsers start reading at the very next token.
            jsonElement.nextToken();
        }
        while (true) {
            JsonToken n = jsonElement.nextToken();
            // The cancel flag is checked only between elements, so an element already being parsed
            // always completes and is added.
            if (n == JsonToken.END_ARRAY || n == JsonToken.END_OBJECT || n == null || mcancel) {
                break;
            }
            // The child parser consumes the element's tokens. Its exceptions propagate, leaving
            // earlier elements in the group.
            NornevikType t = mChildNodeParser.parse(jsonElement);
            group.add(t);

            //通知外部
            GroupParserMonitor.getInstance().notification(t);
        }
        return group;
    }

    @Override
    public void cancel(boolean cancel) {
        // The flag stays set on this instance, so a later parseInner call adds no elements.
        mcancel = true;
    }

}
