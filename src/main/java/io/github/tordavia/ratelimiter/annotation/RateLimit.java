package io.github.tordavia.ratelimiter.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 请求限流
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RateLimit {

    // Calls allowed per key in one window.
    int value();

    // MINUTES gives a one-minute window; any other unit gives one second.
    TimeUnit timeUnit() default TimeUnit.SECONDS;

    String errorMsg() default "Too many requests, please try again later";

    // With false, calls that throw are not counted.
    boolean errorLimit() default true;

    RateLimitStrategy strategy() default RateLimitStrategy.userAndMethod;
}
