/*
 * Runtime-retained marker for entity fields that describes the backing column: an optional name
 * and type, plus primary key, autoincrement and uniqueness flags that default to off.
 */
package com.velsatro.base.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Column {
    String name() default "";
    String type() default "";
    boolean isPrimaryKey() default false;
    boolean isAutoincrement() default false;
    boolean isUnique() default false;
}
