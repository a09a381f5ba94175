/*
 * Turns the current JSON value into a java.sql.Time. When the lexer's current token code is 16, a
 * fixed token sequence is read straight from the lexer and its single long becomes the millisecond
 * count. Any other input is first parsed by the parser context and then converted according to its
 * runtime type. Strings are tried as a date the reader recognizes, then as an all-digit
 * millisecond count, and last through Time.valueOf.
 */
package deserializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Time;

import json.JsonParseException2;
import parser.JsonLexer;
import parser.JsonParserContext;
import parser.JsonStringReader;
import typeutil.NumberUtils;

public class SqlTimeDeserializer implements ObjectDeserializer {

    public final static SqlTimeDeserializer INSTANCE = new SqlTimeDeserializer();

    @Override
    public <T> T deserialze(JsonParserContext parser, Type clazz, Object fieldName) {
        final JsonLexer lexer = parser.lexer;

        // Fast path: after each advance the token must be 4, then 2, then 13, in that order, and
        // the first mismatch throws; the long value read at token 2 becomes the epoch
        // milliseconds.
        if (lexer.token() == 16) {
            lexer.nextToken(4);
            if (lexer.token() != 4) {
                throw new JsonParseException2("syntax error");
            }
            lexer.nextTokenAfterColon(2);
            if (lexer.token() != 2) {
                throw new JsonParseException2("syntax error");
            }
            long millis = lexer.longValue();
            lexer.nextToken(13);

            if (lexer.token() != 13) {
                throw new JsonParseException2("syntax error");
            }
            // One more advance so the lexer no longer sits on the last token this method consumed.
            lexer.nextToken(16);

            return (T) new Time(millis);
        }

        // All other input is parsed in full first; a null result yields null.
        Object val = parser.parse();
        if (val == null) {
            return null;
        }

        if (val instanceof Time) {
            return (T) val;
        }

        // BigDecimal is tested before the general Number branch, so it is converted through
        // NumberUtils.toLong rather than longValue().
        if (val instanceof BigDecimal) {
            return (T) new Time(NumberUtils.toLong((BigDecimal) val));
        }

        if (val instanceof Number) {
            return (T) new Time(((Number) val).longValue());
        }

        if (val instanceof String) {
            String strVal = (String) val;
            // An empty string maps to null rather than to an error.
            if (strVal.length() == 0) {
                return null;
            }

            JsonStringReader dateLexer = new JsonStringReader(strVal);

            long longVal;
            if (dateLexer.parseDate()) {
                longVal = dateLexer.getCalendar().getTimeInMillis();
            } else {
                // The text is not a date the reader recognizes: an all-digit string such as
                // "3600000" is taken as epoch milliseconds (one hour past the epoch); a digit
                // string too long for a long makes Long.parseLong throw NumberFormatException.
                boolean isDigit = true;
                for (int i = 0; i < strVal.length(); ++i) {
                    char ch = strVal.charAt(i);
                    if (ch < '0' || ch > '9') {
                        isDigit = false;
                        break;
                    }
                }

                if (isDigit) {
                    longVal = Long.parseLong(strVal);
                } else {
                    dateLexer.close();
                    // Any other text must match the hh:mm:ss form of Time.valueOf, e.g.
                    // "08:30:00"; anything else throws IllegalArgumentException.
                    return (T) Time.valueOf(strVal);
                }
            }
            dateLexer.close();

            return (T) new Time(longVal);
        }

        // Parsed values of any other runtime type are rejected.
        throw new JsonParseException2("parse error");
    }

    @Override
    public int getTokenType() {
        return 2;
    }

}
