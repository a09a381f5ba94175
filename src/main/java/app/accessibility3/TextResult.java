/*
 * Mutable holder pairing an integer code with text; setters return the same instance for chaining,
 * and getText turns a null text into an empty string.
 */
package app.accessibility3;

public class TextResult {
    public int code;
    public CharSequence text;

    public TextResult() {
        code = 0;
        text = "";
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text != null ? text.toString() : "";
    }

    public TextResult setCode(int code) {
        this.code = code;
        return this;
    }

    public TextResult setText(CharSequence text) {
        this.text = text;
        return this;
    }
}
