package bme.database.binding;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to process datasets bindings with ViewHolders
 * <p/>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ViewHolderSQLField {
  /**
   * @return cursor column index
   */
  int index() default 0;

  /**
   * @return is field contains currency values
   */
  boolean isMoney() default false;

  /**
   * @return is field contains balance values
   */
  boolean isBalance() default false;

  /**
   * @return if field contains percent values
   */
  boolean isPercent() default false;

  /**
   * @return is field contains scale values
   */
  boolean isScale() default false;

  /**
   * @return should be empty fields hided
   */
  boolean hideEmpty() default true;

  /**
   * Cursor index used to detect if empty, by default field index used
   *
   * @return empty column index
   */
  int emptyIndex() default -1;

  /**
   * @return minor field query
   */
  String query() default "";

  /**
   * @return is field fixed icon
   */
  String fixedIcon() default "";

  /**
   * @return field icon, by default does not used
   */
  int icon() default -1;

  /**
   * @return if field has complex query, by default is simple
   */
  boolean isComplex() default false;
}
