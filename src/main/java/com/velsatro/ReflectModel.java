/*
 * Marker annotation with no members, allowed only on type declarations.
 */
package com.velsatro;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
public @interface ReflectModel {

}
