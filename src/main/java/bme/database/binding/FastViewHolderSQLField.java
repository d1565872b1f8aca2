/*
 * Wraps a ViewHolderSQLField annotation and returns each of its elements through a matching
 * accessor. Every accessor follows one rule: while the inherited mAnnotationElements map is null,
 * the value comes straight from the annotation. Otherwise it is looked up in that map by the
 * element's exact name and cast to the element's type. So the map must hold an entry of the right
 * boxed type for each name that is read.
 */
package bme.database.binding;

import bme.utils.annotations.FastAnnotation;

public class FastViewHolderSQLField extends FastAnnotation <ViewHolderSQLField> {

    public FastViewHolderSQLField(ViewHolderSQLField annotation) {
        super(annotation);
    }

    /**
     * A missing int or boolean key yields null, and unboxing that null throws
     * NullPointerException; a value of another type throws ClassCastException.
     */
    public int index() {
        if (mAnnotationElements == null) {
            return mAnnotation.index();
        } else {
            return (Integer) mAnnotationElements.get("index");
        }
    }

    public boolean isMoney() {
        if (mAnnotationElements == null) {
            return mAnnotation.isMoney();
        } else {
            return (Boolean) mAnnotationElements.get("isMoney");
        }
    }

    public boolean isBalance() {
        if (mAnnotationElements == null) {
            return mAnnotation.isBalance();
        } else {
            return (Boolean) mAnnotationElements.get("isBalance");
        }
    }

    public boolean isPercent() {
        if (mAnnotationElements == null) {
            return mAnnotation.isPercent();
        } else {
            return (Boolean) mAnnotationElements.get("isPercent");
        }
    }

    public boolean isScale() {
        if (mAnnotationElements == null) {
            return mAnnotation.isScale();
        } else {
            return (Boolean) mAnnotationElements.get("isScale");
        }
    }

    public boolean hideEmpty() {
        if (mAnnotationElements == null) {
            return mAnnotation.hideEmpty();
        } else {
            return (Boolean) mAnnotationElements.get("hideEmpty");
        }
    }

    /**
     * Returns -1 unchanged when the element is left at its default; no fallback to index() happens
     * here.
     */
    public int emptyIndex() {
        if (mAnnotationElements == null) {
            return mAnnotation.emptyIndex();
        } else {
            return (Integer) mAnnotationElements.get("emptyIndex");
        }
    }

    /**
     * String elements return null, not the empty default, when the key is absent from the map.
     */
    public String query() {
        if (mAnnotationElements == null) {
            return mAnnotation.query();
        } else {
            return (String) mAnnotationElements.get("query");
        }
    }

    public String fixedIcon() {
        if (mAnnotationElements == null) {
            return mAnnotation.fixedIcon();
        } else {
            return (String) mAnnotationElements.get("fixedIcon");
        }
    }

    public int icon() {
        if (mAnnotationElements == null) {
            return mAnnotation.icon();
        } else {
            return (Integer) mAnnotationElements.get("icon");
        }
    }

    public boolean isComplex() {
        if (mAnnotationElements == null) {
            return mAnnotation.isComplex();
        } else {
            return (Boolean) mAnnotationElements.get("isComplex");
        }
    }
}
