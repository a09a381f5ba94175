/*
 * Unchecked exception that only hands its message to RuntimeException.
 */
package errors;

public class ConfigException
    extends RuntimeException
{
    public ConfigException(String _msg)
    {
        super(_msg);
    }
}
