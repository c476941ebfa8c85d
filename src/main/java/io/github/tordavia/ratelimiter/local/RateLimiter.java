/*
 * Fixed-window counter limiter: each key maps to an AtomicInteger in a size-bounded Caffeine
 * cache, and each entry expires a set time after it is created. The counter is changed in place,
 * so later calls never restart the window. limit counts and judges a call, quashLimit takes one
 * back, count reads the counter and increment adds to it.
 */
package io.github.tordavia.ratelimiter.local;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 基于Caffeine的简单计数器限流器
 */
public class RateLimiter implements io.github.tordavia.ratelimiter.RateLimiter {

    Cache<String, AtomicInteger> cache;

    /**
     * A single virtual-thread scheduler lets Caffeine remove expired entries on time, not only
     * during later cache activity.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1, Thread.ofVirtual().name("rate-limiter").factory());

    public RateLimiter(Duration duration) {
        // Windows are whole seconds: anything under 1s becomes 1s and fractions are dropped, so
        // 1.5s gives a 1s window.
        if (duration.getSeconds() < 1) {
            duration = Duration.ofSeconds(1);
        }
        // Beyond 50000 keys Caffeine evicts entries, which resets the counts for those keys.
        cache = Caffeine.newBuilder()
                .scheduler(Scheduler.forScheduledExecutorService(scheduledExecutorService))
                .maximumSize(50000)
                .expireAfterWrite(duration.getSeconds(), TimeUnit.SECONDS)
                .build();
    }

    public RateLimiter(Cache<String, AtomicInteger> cache) {
        this.cache = cache;
    }

    @Override
    public boolean limit(String limitKey, int limitNum) {
        // A new key starts at 1, and getAndIncrement reads the value before adding. With limitNum
        // 2, three calls return false, false, then true, and rejected calls still raise the count.
        AtomicInteger counter = cache.get(limitKey, key -> new AtomicInteger(1));
        return counter.getAndIncrement() > limitNum;
    }

    @Override
    public void quashLimit(String limitKey) {
        AtomicInteger counter = cache.getIfPresent(limitKey);
        // Absent or expired keys are skipped, so no entry is created.
        if (counter == null) return;
        counter.decrementAndGet();
    }

    @Override
    public int count(String limitKey) {
        AtomicInteger counter = cache.getIfPresent(limitKey);
        // After n calls to limit in one window this reads n+1, since limit starts the counter at
        // 1.
        return counter == null ? 0 : counter.get();
    }

    @Override
    public void increment(String limitKey, int num) {
        // A missing key starts at 0 here, unlike in limit, and adding to it does not extend its
        // expiry.
        cache.get(limitKey, key -> new AtomicInteger()).addAndGet(num);
    }

}
