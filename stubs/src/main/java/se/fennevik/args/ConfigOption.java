// Stand-in for the maker's command-line library: the annotation that marks a config field as a command-line option.
package se.fennevik.args;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field as the option named like the field, e.g. <code>-bindPort 447</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigOption {
	/** An option that is not optional must be given unless it has a defaultValue. */
	boolean optional() default true;

	/** The value taken when the option is not given; "" means none. */
	String defaultValue() default "";

	String description() default "";
}
