/*
 * Limits requests whose handling runs too long. Before a handler runs, it finds
 * LongExecutionTimeRateLimit on the method or on its class and builds a key from the chosen
 * strategy. If the limiter's count for that key has already reached the annotation's value, it
 * throws RateLimitException. Otherwise it stores a timing callback as a request attribute, and
 * afterCompletion runs it. That callback increments the count only when the request took at least
 * the annotation's time, so only slow requests use up the allowance.
 */
package io.github.tordavia.ratelimiter;

import io.github.tordavia.core.interceptor.BaseHandlerMethodInterceptor;
import io.github.tordavia.core.utils.IPUtils;
import io.github.tordavia.ratelimiter.annotation.LongExecutionTimeRateLimit;
import io.github.tordavia.ratelimiter.exception.RateLimitException;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;

/**
 * 限制服务耗时过长的请求拦截器
 */
public class LongExecutionTimeRateLimiterInterceptor extends BaseHandlerMethodInterceptor {

    /**
     * Supplies the per-key counts through count and increment, shared by every request this
     * interceptor handles.
     */
    private final RateLimiter rateLimiter;

    /**
     * Fallback message, used when the annotation's errorMsg has no text.
     */
    private final String errorMsg;

    public LongExecutionTimeRateLimiterInterceptor(RateLimiter rateLimiter, String errorMsg) {
        this.rateLimiter = rateLimiter;
        this.errorMsg = errorMsg;
    }

    @Override
    public boolean preHandle(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull HandlerMethod handlerMethod) {
        // A method-level annotation takes precedence over one on the handler's class.
        LongExecutionTimeRateLimit rateLimit = handlerMethod.getMethod().getAnnotation(LongExecutionTimeRateLimit.class);
        if (rateLimit == null) {
            rateLimit = handlerMethod.getBeanType().getAnnotation(LongExecutionTimeRateLimit.class);
        }
        // A value below 1 turns limiting off for that handler.
        if (rateLimit == null || rateLimit.value() < 1) {
            return true;
        }
        // Parts are joined with no separator: for ipAndUri, address A, URI /orders and GET give
        // "A/ordersGET".
        String limitKey = switch (rateLimit.strategy()) {
            case userAndUri -> {
                Principal principal = request.getUserPrincipal();
                // Requests with no principal fall back to the client IP, so anonymous callers are
                // still limited.
                if (principal == null) {
                    yield IPUtils.getIpAddr(request) + request.getRequestURI() + request.getMethod();
                }
                yield principal.getName() + request.getRequestURI() + request.getMethod();
            }
            case ip -> IPUtils.getIpAddr(request);
            case ipAndUri -> IPUtils.getIpAddr(request) + request.getRequestURI() + request.getMethod();
            case user -> {
                Principal principal = request.getUserPrincipal();
                if (principal == null) {
                    yield IPUtils.getIpAddr(request);
                }
                yield principal.getName();
            }
            case uri -> request.getRequestURI() + request.getMethod();
            // A null strategy, and any constant not listed above, use IP plus URI plus method.
            case null, default -> IPUtils.getIpAddr(request) + request.getRequestURI() + request.getMethod();
        };
        // Returns true on every path; a rejection happens only through the exception thrown
        // inside.
        saveRecordSlowRequest(request, rateLimiter, rateLimit, limitKey);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // The attribute is absent when preHandle returned early, so unannotated or disabled
        // handlers record nothing.
        Runnable slowExecution = (Runnable) request.getAttribute(RECORD_SLOW_REQUEST);
        if (slowExecution != null) {
            slowExecution.run();
        }
    }

    private static final String RECORD_SLOW_REQUEST =
            LongExecutionTimeRateLimiterInterceptor.class.getName() + ".record_slow_execution";

    private void saveRecordSlowRequest(HttpServletRequest request, RateLimiter rateLimiter, final LongExecutionTimeRateLimit rateLimit, String limitKey) {
        // The check is against slow requests already recorded: with value 15, a count of 14 passes
        // and a count of 15 is rejected.
        if (rateLimiter.count(limitKey) >= rateLimit.value()) {
            throw new RateLimitException(StringUtils.hasText(rateLimit.errorMsg()) ? rateLimit.errorMsg() : errorMsg);
        }
        // Timing starts here and ends when afterCompletion runs the callback, so the handler's
        // whole processing is measured.
        long startTime = System.currentTimeMillis();
        request.setAttribute(RECORD_SLOW_REQUEST, (Runnable) () -> {
            // With time 1000, a request lasting 1200 ms adds one to the count, and one lasting 800
            // ms adds nothing.
            if ((System.currentTimeMillis() - startTime) >= rateLimit.time()) {
                rateLimiter.increment(limitKey, 1);
            }
        });
    }

}
