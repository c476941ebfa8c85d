/*
 * Fetches the HTTP request bound to the current thread by Spring's RequestContextHolder.
 */
package io.github.tordavia.core.utils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求工具
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    public static HttpServletRequest getCurrRequest() {
        // currentRequestAttributes throws IllegalStateException when no request is bound, and the
        // cast assumes a servlet request.
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

}
