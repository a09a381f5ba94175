/*
 * Declares a subclass of TextBase that adds no members of its own.
 */
package app.text;

public class CaseInsensitiveText extends TextBase {
}
