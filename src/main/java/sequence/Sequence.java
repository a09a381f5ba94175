package sequence;

import java.util.Iterator;

/**
 * A collection of elements that is accessed sequentially through an {@link Iterator}.
 *
 * @param <T> the element type of the sequence
 */
public interface Sequence<T> {
  Iterator<T> iterator();
}
