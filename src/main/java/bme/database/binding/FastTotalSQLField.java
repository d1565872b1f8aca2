/*
 * Reads the index element of a TotalSQLField annotation from the inherited element map when it is
 * set, otherwise from the annotation.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public class FastTotalSQLField extends FastAnnotation <TotalSQLField> {

    public FastTotalSQLField(TotalSQLField annotation) {
        super(annotation);
    }

    public int index() {
        if (mAnnotationElements == null) {
            return mAnnotation.index();
        } else {
            return (Integer) mAnnotationElements.get("index");
        }
    }
}
