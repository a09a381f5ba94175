/*
 * Concrete subclass of AbstractYielder that adds no members of its own.
 */
package sequence;

public class YielderImpl extends AbstractYielder {

}
