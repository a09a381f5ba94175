/*
 * Declares a subclass of TextAlignBase that adds no members of its own.
 */
package app.text;

public class RegexText extends TextAlignBase {
}
