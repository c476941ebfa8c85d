/*
 * Drives rate-limited endpoints through MockMvc with the default local limiter, using the
 * example's /hello and the three endpoints in Endpoints, which the distributed test also loads.
 * Each test uses its own endpoints, because the one-minute windows outlast a test and would carry
 * counts into other tests sharing the context.
 */
package io.github.tordavia.ratelimiter;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.github.tordavia.ratelimiter.annotation.RateLimit;
import io.github.tordavia.ratelimiter.annotation.RateLimitStrategy;
import io.github.tordavia.ratelimiter.example.ExampleApplication;
import io.github.tordavia.ratelimiter.exception.RateLimitException;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = {ExampleApplication.class, LocalRateLimitTest.Endpoints.class})
@AutoConfigureMockMvc
class LocalRateLimitTest {

    @Autowired
    MockMvc mvc;

    // MockMvc hands back controller exceptions wrapped, so the check looks at the root cause
    // rather than an HTTP status.
    static void refused(MockMvc mvc, String uri, String message) {
        assertThatThrownBy(() -> mvc.perform(get(uri))).hasRootCauseInstanceOf(RateLimitException.class).hasRootCauseMessage(message);
    }

    @Test
    void refusesTheCallAfterValueCalls() throws Exception {
        for (int i = 0; i < 3; i++) {
            mvc.perform(get("/hello")).andExpect(status().isOk());
        }
        // With value = 3 per minute, calls one to three pass and the fourth is refused.
        refused(mvc, "/hello", "hello is limited to 3 calls a minute");
    }

    @Test
    void countsFailedCallsOnlyWithErrorLimit() {
        for (int i = 0; i < 2; i++) {
            // Both calls fail with the method's own exception, because errorLimit = false keeps a
            // failure from using up the single permit.
            assertThatThrownBy(() -> mvc.perform(get("/fails-uncounted"))).hasRootCauseInstanceOf(IllegalStateException.class);
        }
        assertThatThrownBy(() -> mvc.perform(get("/fails-counted"))).hasRootCauseInstanceOf(IllegalStateException.class);
        // The one failed call used up the single permit on /fails-counted, so the second is
        // refused with the default errorMsg.
        refused(mvc, "/fails-counted", "Too many requests, please try again later");
    }

    @Test
    void keysAUserApartFromAnAnonymousCaller() throws Exception {
        mvc.perform(get("/per-user").principal(() -> "alice")).andExpect(status().isOk());
        // alice's second call within the minute is refused under the user strategy.
        assertThatThrownBy(() -> mvc.perform(get("/per-user").principal(() -> "alice"))).hasRootCauseInstanceOf(RateLimitException.class);
        // A call with no principal gets a key apart from alice's and still has its own permit.
        mvc.perform(get("/per-user")).andExpect(status().isOk());
    }

    // Each endpoint allows one call a minute, so a single call decides each outcome.
    @RestController
    static class Endpoints {

        @RateLimit(value = 1, timeUnit = TimeUnit.MINUTES, errorLimit = false)
        @GetMapping("/fails-uncounted")
        public String failsUncounted() {
            throw new IllegalStateException();
        }

        @RateLimit(value = 1, timeUnit = TimeUnit.MINUTES)
        @GetMapping("/fails-counted")
        public String failsCounted() {
            throw new IllegalStateException();
        }

        @RateLimit(value = 1, timeUnit = TimeUnit.MINUTES, strategy = RateLimitStrategy.user)
        @GetMapping("/per-user")
        public String perUser() {
            return "ok";
        }

    }

}
