/*
 * A Sequence that adds skip, which takes an int drop and returns another Sequence.
 */
package sequence;

public interface IndexedSequence<T> extends Sequence<T>{
  public Sequence<T> skip(int drop);
}
