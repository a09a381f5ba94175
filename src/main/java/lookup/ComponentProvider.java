/*
 * Declares a lookup that returns a Component for a given class.
 */
package lookup;

import pcg.talkbackplus.framework.Component;

public interface ComponentProvider {
    Component getComponent(Class<?> type);
}
