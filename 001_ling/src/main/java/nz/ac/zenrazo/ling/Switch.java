package nz.ac.zenrazo.ling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a setter as a setting that a user may give, e.g. on a command line or an install form.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Switch
{
   /** Help text for the setting. */
   String value();
   /** Whether the setting must be given. */
   boolean compulsory() default false;
   /** Label for the setting; "" to use its name. */
   String label() default "";
} // end of annotation Switch
