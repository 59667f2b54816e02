package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import org.codehaus.jackson.JsonParser;

/** Turns a server reply, read as a JSON stream, into an entity; the type selects among a parser's layouts. */
public interface Parser<T extends NornevikType> {
    T parse(JsonParser parser) throws NornevikParseException, NornevikErrorException;

    void setType(int type);

    int getType();
}
