package beldetia.fixers;

import beldetia.checkers.StructureCheckerErrorType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a structure fixer: its name, description, the token naming it in action strings and
 * the error types it fixes.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FixerInfo {

    /** The name of the fixer. */
    String name();

    /** The description of the fixer. */
    String description() default "";

    /** The token naming the fixer in action strings. */
    String actionStringToken() default "";

    /** The error types the fixer is offered for. */
    StructureCheckerErrorType[] errorTypes() default {};
}
