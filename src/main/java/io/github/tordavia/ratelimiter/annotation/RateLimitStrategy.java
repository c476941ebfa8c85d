/*
 * Lists the choices of what a RateLimit counter is keyed by.
 */
package io.github.tordavia.ratelimiter.annotation;

/**
 * 限流key策略
 */
public enum RateLimitStrategy {
    userAndUri, ip, ipAndUri, user, uri, userAndMethod, ipAndMethod, method
}
