/*
 * Gives the client IP as the servlet remote address, taken from a passed request or, through
 * RequestUtils, from the current thread's request.
 */
package io.github.tordavia.core.utils;

import jakarta.servlet.http.HttpServletRequest;

/**
 * 客户端IP工具
 */
public final class IPUtils {

    private IPUtils() {
    }

    public static String getIpAddr(HttpServletRequest request) {
        return request.getRemoteAddr();
    }

    public static String getIpAddr() {
        return getIpAddr(RequestUtils.getCurrRequest());
    }

}
