/*
 * Declares a single method that maps one string to another.
 */
package app.service;

public interface StringTransformer {
    String transform(String val);
}
