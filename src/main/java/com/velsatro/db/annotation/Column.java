/*
 * Annotation that marks a field as a table column, kept at runtime so reflection can read its
 * column name, primary-key, autoincrement and uniqueness flags and type.
 */
package com.velsatro.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";
    boolean isPrimaryKey() default false;
    boolean isAutoincrement() default false;
    boolean isUnique() default false;
    String type() default "";
}
