/*
 * Implements StringCallback without adding any members of its own.
 */
package callbacks;

public class DefaultStringCallback
		implements StringCallback
{
}
