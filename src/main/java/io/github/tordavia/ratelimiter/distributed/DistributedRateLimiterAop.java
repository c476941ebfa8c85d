/*
 * Around-advice that rate-limits methods carrying RateLimit, on the method or its class, with a
 * Redisson rate limiter kept in Redis. handle finds the method's annotation through a shared cache
 * and passes it, with the signature text, to limit. limit builds a key from the strategy, sets the
 * rate on first use and takes one permit, then runs the target. A call with no permit left is
 * refused with RateLimitException before the target runs.
 */
package io.github.tordavia.ratelimiter.distributed;

import io.github.tordavia.core.utils.AnnotationUtils;
import io.github.tordavia.core.utils.IPUtils;
import io.github.tordavia.core.utils.RequestUtils;
import io.github.tordavia.ratelimiter.annotation.RateLimit;
import io.github.tordavia.ratelimiter.annotation.RateLimitStrategy;
import io.github.tordavia.ratelimiter.exception.RateLimitException;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.springframework.util.ConcurrentReferenceHashMap;

/**
 * 分布式限流注解切面
 *
 */
@Aspect
public class DistributedRateLimiterAop {

    private final RedissonClient redissonClient;

    public DistributedRateLimiterAop(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    /**
     * Static, so every instance shares it; Spring's ConcurrentReferenceHashMap holds soft
     * references by default, so entries may be dropped under memory pressure and looked up again.
     */
    private static final ConcurrentMap<Method, RateLimit> methodRateLimitCache = new ConcurrentReferenceHashMap<>();

    @Around("@within(rateLimit) || @annotation(rateLimit)")
    public Object handle(ProceedingJoinPoint joinPoint, RateLimit rateLimit) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Method method = signature.getMethod();
        // The annotation is read again from the method and cached rather than taken from the bound
        // rateLimit parameter.
        return limit(methodRateLimitCache.computeIfAbsent(method, m -> AnnotationUtils.annotation(m, RateLimit.class)), signature.toString(), joinPoint);
    }

    private Object limit(RateLimit rateLimit, String methodSignature, ProceedingJoinPoint joinPoint) throws Throwable {
        String limitKey;
        RateLimitStrategy strategy = rateLimit.strategy();
        // Parts are joined with no separator, e.g. user u1 on a method whose signature text is
        // String A.b() gets key u1String A.b(); with no principal the client IP takes the name's
        // place.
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
            // Any other strategy keys by IP plus signature, as ipAndMethod does.
            limitKey = IPUtils.getIpAddr() + methodSignature;
        }
        RRateLimiter rateLimiter = redissonClient.getRateLimiter(limitKey);
        // Only MINUTES gives a per-minute rate; every other TimeUnit becomes per-second.
        // trySetRate stores a rate only when the key has none yet, so a key keeps the first rate
        // set for it.
        if (rateLimit.timeUnit() == TimeUnit.MINUTES) {
            rateLimiter.trySetRate(RateType.PER_CLIENT, rateLimit.value(), 1, RateIntervalUnit.MINUTES);
        } else {
            rateLimiter.trySetRate(RateType.PER_CLIENT, rateLimit.value(), 1, RateIntervalUnit.SECONDS);
        }
        if (!rateLimiter.tryAcquire()) {
            throw new RateLimitException(rateLimit.errorMsg());
        }
        try {
            return joinPoint.proceed();
        } catch (Throwable e) {
            // With errorLimit false, tryAcquire is called with -1 before the exception is rethrown
            // unchanged.
            if (!rateLimit.errorLimit()) {
                rateLimiter.tryAcquire(-1);
            }
            throw e;
        }
    }

}
