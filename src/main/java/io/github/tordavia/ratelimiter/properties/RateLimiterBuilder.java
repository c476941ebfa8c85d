package io.github.tordavia.ratelimiter.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * 限流配置
 *
 * @param type local or distributed
 * @param enabled false turns the slow-request interceptor off
 */
@ConfigurationProperties(prefix = "dc.ratelimiter")
public record RateLimiterBuilder(@DefaultValue("local") String type, @DefaultValue("true") boolean enabled) {
}
