package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.BaseNornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.json.JSONException;

public class BaseNornevikParser extends AbstractParser<BaseNornevikType> {

    /**
     * Protocol 1, so parse reads only the S2C_RC envelope. Each call returns a new BaseNornevikType
     * carrying just the errno.
     */
    public BaseNornevikParser() {
        super.mProtocolV = 1;
    }

    @Override
    protected BaseNornevikType getNornevikType() {
        return new BaseNornevikType();
    }

    @Override
    protected BaseNornevikType parseInner(JsonParser jsonElement) throws IOException,
            NornevikErrorException, NornevikParseException, JSONException {

        // Returns null; nothing from DATA is kept.
        return null;
    }
}
