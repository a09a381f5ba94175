/*
 * A message whose headers and resource can both be set.
 */
package http;

public interface MutableResource extends MutableMessage, HasResource{
    void setResource(String resource);
}
