package beldetia.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a calculator option (a field), a selectable value of an option (an enum constant) or a
 * calculator class (its description heads the help text). Runtime retention is required because
 * CalculatorRunner reads these annotations by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface Parameter {
	String name() default "";
	String shortName() default "";
	String description() default "";
}
