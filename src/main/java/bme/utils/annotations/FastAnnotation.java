/*
 * Wraps an annotation together with a map from its element names to their values, read once at
 * construction through FastAnnotationsReader.
 */
package bme.utils.annotations;

import java.lang.annotation.Annotation;
import java.util.HashMap;

public class FastAnnotation<T extends Annotation> {
    protected final T mAnnotation;
    protected HashMap<String, Object> mAnnotationElements;

    public FastAnnotation(T annotation) {
        mAnnotation = annotation;
        // get all values from annotation
        try {
            mAnnotationElements = FastAnnotationsReader.getElements(annotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
