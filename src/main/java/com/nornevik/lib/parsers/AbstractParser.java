package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;

/**
 * Base for the streaming parsers. Subclasses supply getNornevikType and parseInner, and mType
 * selects among a subclass's layouts.
 */
public abstract class AbstractParser<T extends NornevikType> implements Parser<T> {
    protected int mType;

    public int mProtocolV;

    /**
     * Parses the response; protocol version 1 reads the common S2C_RC/DATA envelope.
     */
    @Override
    public final T parse(JsonParser pParser) throws NornevikParseException, NornevikErrorException {
        try {
            // Protocol 1 reads the envelope, but returns null at once if getNornevikType gives null.
            // Any other version hands the parser straight to parseInner. Checked JSON errors are
            // rethrown as NornevikParseException carrying only the message; NumberFormatException
            // passes through.
            return mProtocolV == 1 ? (getNornevikType() == null ? null : parseCommon(pParser)) : parseInner(pParser);
        } catch (JsonParseException e) {
            throw new NornevikParseException(e.getMessage());
        } catch (IOException e) {
            throw new NornevikParseException(e.getMessage());
        } catch (JSONException e) {
            throw new NornevikParseException(e.getMessage());
        }
    }

    /**
     * The result is the object from getNornevikType. The value parseInner returns for DATA is not
     * used, so DATA reaches the caller only when parseInner fills that same object.
     */
    private T parseCommon(JsonParser pParser) throws IOException, NornevikErrorException, NornevikParseException, JSONException {
        T sNornevikType = getNornevikType();
        String skeyname;
        // Steps over the opening START_OBJECT.
        pParser.nextToken();
        while (pParser.nextToken() != JsonToken.END_OBJECT) {
            skeyname = pParser.getCurrentName();
            if (skeyname == null) {
                break;
            }
            pParser.nextToken();
            if (skeyname.equals("S2C_RC")) {
                String skeyData;
                while (pParser.nextToken() != JsonToken.END_OBJECT) {
                    skeyData = pParser.getCurrentName();
                    if (skeyData == null) {
                        break;
                    }
                    pParser.nextToken();
                    if (skeyData.equals("Ver")) {
                        // Any Ver other than "1" sets errno 100001 and returns at once, leaving
                        // the rest of the stream unread.
                        if (!pParser.getText().equals("1")) {
                            sNornevikType.setErrno(100001);
                            return sNornevikType;
                        }
                    } else if (skeyData.equals("ErrNo")) {
                        // ErrNo must be numeric text; anything else throws NumberFormatException.
                        sNornevikType.setErrno(Integer.parseInt(pParser.getText()));
                    }
                }
            } else if (skeyname.equals("DATA")) {
                parseInner(pParser);
            }
        }
        return sNornevikType;
    }

    protected abstract T getNornevikType();

    protected abstract T parseInner(JsonParser jsonElement) throws IOException, NornevikErrorException, NornevikParseException, JSONException;

    @Override
    public void setType(int pType) {
        mType = pType;
    }

    @Override
    public int getType() {
        return mType;
    }

    /**
     * Returns a parser that has not been advanced; parse expects its first nextToken to yield the
     * opening token.
     */
    public static final JsonParser createJsonArray(InputStream value) throws JsonParseException, IOException {
        try {

            JsonFactory sJsonFactory = new JsonFactory();
            JsonParser sParser = sJsonFactory.createJsonParser(value);

            return sParser;
        } catch (Throwable e) {
            throw e;
        }
    }
}
