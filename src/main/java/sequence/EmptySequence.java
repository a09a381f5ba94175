/*
 * Shared stateless sequence with no elements: its iterator is Kotlin's empty iterator, and skip
 * returns the same instance for any count.
 */
package sequence;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

public final class EmptySequence implements Sequence,IndexedSequence {
  public final static EmptySequence INSTANCE = new EmptySequence();

  @Override
  public Iterator iterator() { 
    return EmptyIterator.INSTANCE;
  }

  @Override
  public EmptySequence skip(int drop) {
    return INSTANCE;
  }
}
