package beldetia.checkers;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a structure checker: its names, messages, severity, the token that names it in
 * action strings and the class name of its editor.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CheckerInfo {

    /** The name of the checker. */
    String name();

    /** The short name used in menus. */
    String localMenuName() default "";

    /** The description of the checker. */
    String description() default "";

    /** Message when no error is found. */
    String noErrorMessage() default "";

    /** Message following the count when one error is found. */
    String oneErrorMessage() default "";

    /** Message following the count when more errors are found. */
    String moreErrorMessage() default "";

    /** The severity of the detected problem. */
    CheckerSeverity severity() default CheckerSeverity.WARNING;

    /** The token naming the checker in action strings. */
    String actionStringToken() default "";

    /** The class name of the editor of the checker's options, empty if none. */
    String editorClassName() default "";
}
