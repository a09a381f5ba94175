/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.velsatro.widget;

public final class EmptyStubG {
}
