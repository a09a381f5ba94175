/*
 * Runtime-retained class annotation that gives a service its numeric type; AtomicService.getType
 * reads it by reflection and caches it.
 */
package app.skill;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface ServiceType {
    int type();
}
