/*
 * Spring Boot auto-configuration for local, in-process rate limiting. It is active only when
 * Caffeine is on the classpath and dc.ratelimiter.type is "local" or unset. It binds the
 * RateLimiterBuilder properties and registers the LocalRateLimiterAop bean, and a nested
 * configuration adds a LocalRateLimiterInterceptor to Spring MVC.
 */
package io.github.tordavia.ratelimiter.config;

import com.github.benmanes.caffeine.cache.Caffeine;

import io.github.tordavia.ratelimiter.local.LocalRateLimiterAop;
import io.github.tordavia.ratelimiter.local.LocalRateLimiterInterceptor;
import io.github.tordavia.ratelimiter.properties.RateLimiterBuilder;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 本地限流自动配置
 */
@ConditionalOnClass(value = Caffeine.class)
@ConditionalOnProperty(value = "dc.ratelimiter.type", matchIfMissing = true, havingValue = "local")
@EnableConfigurationProperties(value = RateLimiterBuilder.class)
@Configuration(proxyBeanMethods = false)
public class LocalRateLimiterAutoConfiguration implements WebMvcConfigurer {

    /**
     * With proxyBeanMethods = false, calling this method directly returns a new instance each time
     * rather than the container's singleton.
     */
    @Bean
    public LocalRateLimiterAop localRateLimiterAop() {
        return new LocalRateLimiterAop();
    }

    /**
     * As a nested member class it is processed only together with the outer configuration, so the
     * outer conditions apply as well as this one.
     */
    @ConditionalOnProperty(value = "dc.ratelimiter.enabled", matchIfMissing = true, havingValue = "true")
    @Configuration(proxyBeanMethods = false)
    static class LocalRateLimiterInterceptorRegister implements WebMvcConfigurer {

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            // The interceptor is built with new, so it is not a Spring bean and receives no
            // injection.
            registry.addInterceptor(new LocalRateLimiterInterceptor());
        }

    }

}
