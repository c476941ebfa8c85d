/*
 * Small host application whose controller exercises both limiters. Only for the distributed type
 * does it also build the RedissonClient that the distributed configuration needs. The test classes
 * load it as their Spring Boot configuration.
 */
package io.github.tordavia.ratelimiter.example;

import io.github.tordavia.ratelimiter.annotation.LongExecutionTimeRateLimit;
import io.github.tordavia.ratelimiter.annotation.RateLimit;

import java.util.concurrent.TimeUnit;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: start it with mvn spring-boot:test-run.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * shutdown closes the Redisson connections when the context ends, and example.redis.address
     * overrides the default address.
     */
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(value = "dc.ratelimiter.type", havingValue = "distributed")
    RedissonClient redissonClient(@Value("${example.redis.address:redis://127.0.0.1:6379}") String address) {
        Config config = new Config();
        // Single-server mode talks to one Redis node at the given address.
        config.useSingleServer().setAddress(address);
        return Redisson.create(config);
    }

    @RestController
    static class ExampleController {

        /**
         * Three calls per one-minute window under the default key, and the fourth is refused with
         * this message.
         */
        @RateLimit(value = 3, timeUnit = TimeUnit.MINUTES, errorMsg = "hello is limited to 3 calls a minute")
        @GetMapping("/hello")
        public String hello() {
            return "hello\n";
        }

        /**
         * Only calls slower than 500 ms are counted, and once two have been counted, later calls
         * are refused.
         */
        @LongExecutionTimeRateLimit(value = 2, time = 500, errorMsg = "too many slow calls to /slow")
        @GetMapping("/slow")
        public String slow(@RequestParam(defaultValue = "0") long ms) throws InterruptedException {
            // The ms parameter lets a caller make the call slow on purpose.
            Thread.sleep(ms);
            return "slept " + ms + " ms\n";
        }

    }

}
