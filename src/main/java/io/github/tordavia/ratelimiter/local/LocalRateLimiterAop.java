/*
 * Around-advice that rate-limits RateLimit-annotated methods inside this JVM only, building keys
 * with the same strategies as the distributed aspect. handle finds and caches the method's
 * annotation, then limit builds a key, picks the one-minute or one-second limiter and asks it
 * whether the key is over the annotation's value. If it is, the call is refused with
 * RateLimitException before the target runs.
 */
package io.github.tordavia.ratelimiter.local;

import io.github.tordavia.core.utils.AnnotationUtils;
import io.github.tordavia.core.utils.IPUtils;
import io.github.tordavia.core.utils.RequestUtils;
import io.github.tordavia.ratelimiter.annotation.RateLimit;
import io.github.tordavia.ratelimiter.annotation.RateLimitStrategy;
import io.github.tordavia.ratelimiter.exception.RateLimitException;

import java.lang.reflect.Method;
import java.security.Principal;
import java.time.Duration;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.util.ConcurrentReferenceHashMap;

/**
 * 局部限流注解切面
 *
 */
@Aspect
public class LocalRateLimiterAop {

    /**
     * Chosen when timeUnit is MINUTES; every other unit uses the one-second limiter below. Each
     * limiter is shared by all annotated methods of this aspect instance.
     */
    RateLimiter minuteRateLimiter = new RateLimiter(Duration.ofMinutes(1));

    RateLimiter secondRateLimiter = new RateLimiter(Duration.ofSeconds(1));

    /**
     * Static and shared by all instances; entries are soft references by default and may be looked
     * up again after being dropped.
     */
    private static final ConcurrentMap<Method, RateLimit> methodRateLimitCache = new ConcurrentReferenceHashMap<>();

    @Around("@within(rateLimit) || @annotation(rateLimit)")
    public Object handle(ProceedingJoinPoint joinPoint, RateLimit rateLimit) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        return limit(methodRateLimitCache.computeIfAbsent(method, m -> AnnotationUtils.annotation(m, RateLimit.class)), signature.toString(), joinPoint);
    }

    private Object limit(RateLimit rateLimit, String methodSignature, ProceedingJoinPoint joinPoint) throws Throwable {
        String limitKey;
        RateLimitStrategy strategy = rateLimit.strategy();
        // Parts are joined with no separator, e.g. user u1 on signature String A.b() gives
        // u1String A.b(); with no principal the client IP replaces the name.
        if (strategy == RateLimitStrategy.userAndMethod) {
            Principal principal = RequestUtils.getCurrRequest().getUserPrincipal();
            if (principal == null) {
                limitKey = IPUtils.getIpAddr() + methodSignature;
            } else {
                limitKey = principal.getName() + methodSignature;
            }
        } else if (strategy == RateLimitStrategy.ip) {
            limitKey = IPUtils.getIpAddr();
        } else if (strategy == RateLimitStrategy.ipAndMethod) {
            limitKey = IPUtils.getIpAddr() + methodSignature;
        } else if (strategy == RateLimitStrategy.user) {
            Principal principal = RequestUtils.getCurrRequest().getUserPrincipal();
            if (principal == null) {
                limitKey = IPUtils.getIpAddr();
            } else {
                limitKey = principal.getName();
            }
        } else if (strategy == RateLimitStrategy.method) {
            limitKey = methodSignature;
        } else {
            // Any other strategy keys by IP plus signature.
            limitKey = IPUtils.getIpAddr() + methodSignature;
        }
        RateLimiter rateLimiter;
        if (rateLimit.timeUnit() == TimeUnit.MINUTES) {
            rateLimiter = minuteRateLimiter;
        } else {
            rateLimiter = secondRateLimiter;
        }
        // A true result means refuse. The allowed count is passed on every call, so two methods
        // sharing a key with different values share one limiter entry.
        if (rateLimiter.limit(limitKey, rateLimit.value())) {
            throw new RateLimitException(rateLimit.errorMsg());
        }
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            // With errorLimit false, quashLimit is called for the same key before the exception is
            // rethrown unchanged.
            if (!rateLimit.errorLimit()) {
                rateLimiter.quashLimit(limitKey);
            }
            throw e;
        }
    }

}
