/*
 * Declares an annotation kept at run time and placed on types, naming a build method and a with
 * prefix that default to build and with.
 */
package builder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BuilderSpec {

    String buildMethod() default "build";

    String withPrefix() default "with";
}
