/*
 * Declares a subclass of TextSearchBase that adds no members of its own.
 */
package app.text;

public class PlainText extends TextSearchBase {
}
