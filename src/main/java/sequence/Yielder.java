/*
 * Abstract API for yielding single values, iterators or sequences from a Kotlin coroutine; each
 * method takes a Continuation and returns either the suspension marker or a result.
 */
package sequence;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public abstract class Yielder<T>{
  public abstract Object yieldValue(T t, Continuation<? super Unit> con);

  public abstract Object yieldAllIterator(Iterator<? extends T> iter, Continuation<? super Unit> con);

  /**
   * Delegates to the iterator form; the suspension marker is passed through, and any other result
   * becomes Unit.
   */
  final public Object yieldAllSequence(Sequence<? extends T> seq, Continuation<? super Unit> con){
    Object res = yieldAllIterator(seq.iterator(), con);
    return res == CoroutineSingletons.COROUTINE_SUSPENDED ? res : Unit.INSTANCE;
  }
}
