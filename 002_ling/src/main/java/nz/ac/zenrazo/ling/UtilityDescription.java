package nz.ac.zenrazo.ling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a command-line utility, for its usage text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UtilityDescription
{
   /** What the utility does. */
   String value();
   /** The arguments that are not switches, e.g. "[file1.wav ...]". */
   String arguments() default "";
} // end of annotation UtilityDescription
