package io.github.tordavia.core.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * 注解工具
 */
public final class AnnotationUtils {

    private AnnotationUtils() {
    }

    /**
     * The method's annotation wins over the one on its class.
     */
    public static <A extends Annotation> A annotation(Method method, Class<A> annotationType) {
        A annotation = method.getAnnotation(annotationType);
        return annotation != null ? annotation : method.getDeclaringClass().getAnnotation(annotationType);
    }

}
