/*
 * Exposes two numbered int values as static, non-final fields.
 */
package app.resources2;

public final class ResourceIds {
    public static int RESOURCE_1 = 2131886122;
    public static int RESOURCE_2 = 2131886125;
}
