/*
 * Runtime-visible marker for a calculator command. The name, description, options and defaults
 * arrays run in parallel by alias position, and the runner falls back to entry 0 when one is
 * shorter. Options and defaults hold space-separated key=value pairs.
 */
package beldetia.calculator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Command {
	String[] name();
	String[] description();
	String example();
	Group group();
	String[] options() default "";
	String[] defaults() default "";
	String[] exclude() default {};
	
	/**
	 * toString keeps "NMR" as written and capitalises the other constants, so PROTONATION prints
	 * as "Protonation".
	 */
	public static enum Group { 
		OTHER, PROTONATION, NMR;
		 @Override
		public String toString() {
			switch (this) {
			case NMR :
				return "NMR";
			default:
				String result = super.toString();		
				String first = result.substring(0, 1).toUpperCase();
				return first + result.substring(1).toLowerCase();
			}
		}
	}
}
