/*
 * Declares the operations a JSON tokenizer offers to a parser: advancing to the next token or
 * identifier, reporting the current token code and position, reading the current value as numbers,
 * strings or bytes, scanning a typed value up to a given separator character, and reporting
 * options, features, locale and time zone. It contains no implementation.
 */
package json.parse;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.TimeZone;

public interface JsonLexer {

    void nextToken(int expected);

    BigDecimal decimalValue();

    Enum<?> scanEnum(Class<?> enumClass, SymbolTable symbolTable, char separator);

    int scanInt(char separator);

    byte[] bytesValue();

    /**
     * The SymbolTable parameter lets an implementation return names through the table so that
     * equal names can share one stored String.
     */
    String scanSymbol(SymbolTable symbolTable);

    void nextIdentifier(int expected);

    String info();

    TimeZone getTimeZone();

    Number integerValue();

    float floatValue();

    int intValue();

    String scanString(char separator);

    int position();

    double scanDouble(char separator);

    char getCurrent();

    int token();

    boolean isOptionEnabled(ParserOption option);

    BigDecimal scanDecimal(char separator);

    void close();

    String stringValue();

    String scanSymbolUnquoted(SymbolTable symbolTable);

    void advanceToken();

    long longValue();

    boolean isRef();

    void skipWhitespace();

    boolean scanBoolean(char separator);

    boolean isEnabled(int feature);

    float scanFloat(char separator);

    String scanFieldSymbol(SymbolTable symbolTable);

    void advanceIdentifier();

    long scanLong(char separator);

    void resetStringPosition();

    void nextValue();

    String numberString();

    /**
     * The flag chooses between a BigDecimal result and another Number type.
     */
    Number decimalNumberValue(boolean useBigDecimal);

    char next();

    Locale getLocale();

    String scanSymbolQuoted(SymbolTable symbolTable, char quote);

    boolean isBlankInput();

    String defaultStringValue();

    int getFeatures();

    void skipComment();
}
