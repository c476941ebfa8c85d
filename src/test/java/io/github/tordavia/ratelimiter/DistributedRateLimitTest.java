/*
 * Runs the /hello and /fails-uncounted checks against the distributed limiter. It loads the
 * example application with dc.ratelimiter.type=distributed, which makes the example build a
 * RedissonClient. Keys are wiped before each test, so counts left in the same Redis by earlier
 * runs do not spill over.
 */
package io.github.tordavia.ratelimiter;

import static io.github.tordavia.ratelimiter.LocalRateLimitTest.refused;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.github.tordavia.ratelimiter.example.ExampleApplication;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Needs a Redis server at the example's address (redis://127.0.0.1:6379 unless example.redis.address is set).
 */
@SpringBootTest(classes = {ExampleApplication.class, LocalRateLimitTest.Endpoints.class}, properties = "dc.ratelimiter.type=distributed")
@AutoConfigureMockMvc
class DistributedRateLimitTest {

    @Autowired
    MockMvc mvc;

    @Autowired
    RedissonClient redissonClient;

    @BeforeEach
    void clearLimiterKeys() {
        // Matches any key containing the package name, and keys without it survive between tests.
        redissonClient.getKeys().deleteByPattern("*io.github.tordavia.ratelimiter*");
    }

    @Test
    void refusesTheCallAfterValueCalls() throws Exception {
        for (int i = 0; i < 3; i++) {
            mvc.perform(get("/hello")).andExpect(status().isOk());
        }
        // The fourth call within the minute is refused with the errorMsg set on /hello.
        refused(mvc, "/hello", "hello is limited to 3 calls a minute");
    }

    @Test
    void failedCallsGiveTheirPermitBackWithoutErrorLimit() {
        for (int i = 0; i < 3; i++) {
            // The endpoint allows one call a minute. All three calls still reach the method and
            // fail with its own exception, not a RateLimitException, because errorLimit = false.
            assertThatThrownBy(() -> mvc.perform(get("/fails-uncounted"))).hasRootCauseInstanceOf(IllegalStateException.class);
        }
    }

}
