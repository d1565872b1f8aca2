package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to sum a totals field over the rows of a cursor
 * <p/>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface CumulativeSQLField {
  /**
   * @return cursor column index
   */
  int index() default 0;

  /**
   * @return sign of summed values: negative - only negative, positive - only positive, 0 - all
   */
  int signFilter() default 0;
}
