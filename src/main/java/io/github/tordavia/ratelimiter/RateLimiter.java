package io.github.tordavia.ratelimiter;

/**
 * 请求限流器
 */
public interface RateLimiter {

    /**
     * 对key判断是否超过阈值
     * @param limitKey 限流key
     * @param num 限流次数
     * @return false-超过阈值
     */
    boolean limit(String limitKey, int num);

    default void quashLimit(String limitKey) {}

    /**
     * By default nothing is recorded, so count stays 0 and no request is rejected.
     */
    default int count(String limitKey) {
        return 0;
    }

    default void increment(String limitKey, int num) {}

}
