/*
 * Unchecked exception that only hands its message to RuntimeException.
 */
package errors;

public class NetworkException
		extends RuntimeException
{
	public NetworkException(String _msg)
	{
		super(_msg);
	}
}
