/*
 * Checks the slow-request limiter, which counts only calls running longer than time milliseconds
 * and refuses later calls once value of them have been counted. The ms parameter makes a call
 * slow: 600 ms against a 500 ms threshold. A nested class sets dc.ratelimiter.enabled=false to
 * show that nothing is refused then.
 */
package io.github.tordavia.ratelimiter;

import static io.github.tordavia.ratelimiter.LocalRateLimitTest.refused;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.github.tordavia.ratelimiter.annotation.LongExecutionTimeRateLimit;
import io.github.tordavia.ratelimiter.example.ExampleApplication;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = {ExampleApplication.class, LongExecutionTimeRateLimitTest.Endpoints.class})
@AutoConfigureMockMvc
class LongExecutionTimeRateLimitTest {

    @Autowired
    MockMvc mvc;

    @Test
    void refusesRequestsAfterValueSlowOnes() throws Exception {
        for (int i = 0; i < 2; i++) {
            mvc.perform(get("/slow?ms=600")).andExpect(status().isOk());
        }
        // Two slow calls reach the limit of 2 on /slow, so even a fast call is then refused with
        // that endpoint's message.
        refused(mvc, "/slow?ms=0", "too many slow calls to /slow");
    }

    @Test
    void countsOnlySlowRequestsAndFallsBackToTheDefaultMessage() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Fast calls are not counted, so all three pass despite value = 1.
            mvc.perform(get("/slow-default?ms=0")).andExpect(status().isOk());
        }
        mvc.perform(get("/slow-default?ms=600")).andExpect(status().isOk());
        // The single 600 ms call fills the limit, and with no errorMsg set the interceptor's
        // fallback message appears.
        refused(mvc, "/slow-default?ms=0", "Too many slow requests, please try again later");
    }

    @Nested
    @TestPropertySource(properties = "dc.ratelimiter.enabled=false")
    class Disabled {

        /**
         * The changed property gives this nested class a context of its own, with the interceptor
         * turned off.
         */
        @Autowired
        MockMvc disabledMvc;

        @Test
        void refusesNothing() throws Exception {
            for (int i = 0; i < 3; i++) {
                // All three slow calls pass even though /slow allows two.
                disabledMvc.perform(get("/slow?ms=600")).andExpect(status().isOk());
            }
        }

    }

    @RestController
    static class Endpoints {

        @LongExecutionTimeRateLimit(value = 1, time = 500)
        @GetMapping("/slow-default")
        public String slowDefault(@RequestParam long ms) throws InterruptedException {
            Thread.sleep(ms);
            return "ok";
        }

    }

}
