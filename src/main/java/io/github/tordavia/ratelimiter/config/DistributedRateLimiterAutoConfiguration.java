/*
 * Registers the distributed rate limiter aspect when Redisson is on the classpath and
 * dc.ratelimiter.type is distributed, and binds the dc.ratelimiter properties. The aspect is built
 * on the RedissonClient bean the application defines, so that bean must exist or the context fails
 * to start.
 */
package io.github.tordavia.ratelimiter.config;

import io.github.tordavia.ratelimiter.distributed.DistributedRateLimiterAop;
import io.github.tordavia.ratelimiter.properties.RateLimiterBuilder;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 分布式限流自动配置，使用应用提供的RedissonClient
 */
@ConditionalOnClass(value = RedissonClient.class)
@ConditionalOnProperty(value = "dc.ratelimiter.type", havingValue = "distributed")
@EnableConfigurationProperties(value = RateLimiterBuilder.class)
@Configuration(proxyBeanMethods = false)
public class DistributedRateLimiterAutoConfiguration {

    /**
     * No bean method here calls another, so proxyBeanMethods = false costs nothing.
     */
    @Bean
    public DistributedRateLimiterAop distributedRateLimiterAop(RedissonClient redissonClient) {
        return new DistributedRateLimiterAop(redissonClient);
    }

}
