/*
 * Sets up the slow-request interceptor with a RateLimiter over a one-minute window and a fallback
 * refusal message.
 */
package io.github.tordavia.ratelimiter.local;

import io.github.tordavia.ratelimiter.LongExecutionTimeRateLimiterInterceptor;

import java.time.Duration;

/**
 * 本地限制服务耗时过长的请求拦截器，慢请求按一分钟窗口计数
 */
public class LocalRateLimiterInterceptor extends LongExecutionTimeRateLimiterInterceptor {

    public LocalRateLimiterInterceptor() {
        // This message shows when the annotation sets no errorMsg, as the slow-default test shows.
        super(new RateLimiter(Duration.ofMinutes(1)), "Too many slow requests, please try again later");
    }

}
