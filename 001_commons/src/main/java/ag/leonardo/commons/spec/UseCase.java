/*
 * Marks a method or type with a use-case id, an optional scenario and business rules; it is kept
 * at runtime so reflection can read it.
 */
package ag.leonardo.commons.spec;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface UseCase {

    String id();

    String scenario() default "";

    String[] businessRules() default {};
}
