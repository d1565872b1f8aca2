/*
 * Reads an annotation's element names and values directly from its runtime proxy's invocation
 * handler, without calling the element methods one by one. The handler must have an elements array
 * whose items have a name field and a validateValue method. Any other layout makes
 * getDeclaredField or getDeclaredMethod throw, and getElements passes that on.
 */
package bme.utils.annotations;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class FastAnnotationsReader {

    private static Field elementsField;
    private static Field nameField;
    private static Method validateValueMethod;

    public static HashMap<String, Object> getElements(Annotation annotation) throws Exception {
        HashMap<String, Object> elements = new HashMap<>();
        // get elements
        InvocationHandler invocationHandler = Proxy.getInvocationHandler(annotation);
        // The handles are looked up once and reused for every later annotation, so all handlers
        // and element items are assumed to share the classes seen first.
        if (elementsField == null) {
            elementsField = invocationHandler.getClass().getDeclaredField("elements");
            elementsField.setAccessible(true);
        }
        Object[] elementsArr = (Object[]) elementsField.get(invocationHandler);
        for (Object elementItem : elementsArr) {
            // get important values on first use
            if (nameField == null) {
                Class<?> elementItemClass = elementItem.getClass();
                nameField = elementItemClass.getDeclaredField("name");
                nameField.setAccessible(true);
                validateValueMethod = elementItemClass.getDeclaredMethod("validateValue");
                validateValueMethod.setAccessible(true);
            }
            // insert values to map
            elements.put((String) nameField.get(elementItem), validateValueMethod.invoke(elementItem));
        }
        return elements;
    }

}
