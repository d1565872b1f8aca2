package bme.formats.csv;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The column titles (lower case) that a CSV import accepts for a field. A required field must
 * have one of them in the header.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CSVAvailableColumns {
	String[] names();
	boolean required() default false;
}
