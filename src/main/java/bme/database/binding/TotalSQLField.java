package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to bind a totals field with a column of the BindableSQLQuery row
 * <p/>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TotalSQLField {
  /**
   * @return cursor column index
   */
  int index() default 0;
}
