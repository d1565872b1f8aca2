/*
 * Exposes the query element of a BindableSQLQuery annotation, taken from the inherited element map
 * when that map is set, else from the annotation.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public class FastBindableSQLQuery extends FastAnnotation <BindableSQLQuery> {


    public FastBindableSQLQuery(BindableSQLQuery annotation) {
        super(annotation);
    }

    public String query() {
        if (mAnnotationElements == null) {
            return mAnnotation.query();
        } else {
            return (String) mAnnotationElements.get("query");
        }
    }
}
