/*
 * Reports how many processors the Java runtime says are available.
 */
package system;

public final class CpuUtils
{
    public static int getProcessorCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
