/*
 * Declares a subclass of CaseInsensitiveText that adds no members of its own.
 */
package app.text;

public class TrimmedText extends CaseInsensitiveText {
}
