package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

/** Told of each row as a list reply is parsed. */
public interface GroupParserItem {
    void ParserItem(NornevikType item);
}
