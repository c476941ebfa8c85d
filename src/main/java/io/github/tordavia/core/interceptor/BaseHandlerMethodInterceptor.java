/*
 * Hands Spring MVC a preHandle that checks the handler type and passes controller methods to an
 * abstract overload for subclasses to decide on. Any other kind of handler is let through
 * unchecked.
 */
package io.github.tordavia.core.interceptor;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 只处理控制器方法的拦截器，其他处理器直接放行
 */
public abstract class BaseHandlerMethodInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull Object handler) throws Exception {
        if (handler instanceof HandlerMethod handlerMethod) {
            return preHandle(request, response, handlerMethod);
        }
        // Returning true lets the request go on whenever the handler is not a controller method.
        return true;
    }

    /**
     * The subclass result goes straight back to Spring, where false stops the request.
     */
    public abstract boolean preHandle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull HandlerMethod handlerMethod) throws Exception;

}
