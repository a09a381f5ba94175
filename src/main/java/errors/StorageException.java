/*
 * Unchecked exception that only hands its message to RuntimeException.
 */
package errors;

public class StorageException
    extends RuntimeException
{
    public StorageException(String _msg)
    {
        super(_msg);
    }
}
