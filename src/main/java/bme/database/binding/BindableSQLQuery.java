package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to bind a class (totals or ViewHolder) with the SQL query that fills it
 * <p/>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface BindableSQLQuery {
  /**
   * @return query, the selected ids (or id) are appended to its end
   */
  String query() default "";
}
