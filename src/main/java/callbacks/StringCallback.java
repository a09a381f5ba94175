/*
 * Narrows the generic Callback to String values without adding members.
 */
package callbacks;

import base.Callback;

public interface StringCallback
		extends Callback<String>
{
}
