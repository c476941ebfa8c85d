/*
 * Marks a method or class for slow-request limiting: value caps slow requests per key, time sets
 * the slowness threshold in milliseconds, errorMsg overrides the default message, strategy chooses
 * the key.
 */
package io.github.tordavia.ratelimiter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 限制服务耗时过长的请求
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LongExecutionTimeRateLimit {

    int value() default 15;

    int time() default 1000;

    String errorMsg() default "";

    RateLimitStrategy strategy() default RateLimitStrategy.userAndUri;
}
