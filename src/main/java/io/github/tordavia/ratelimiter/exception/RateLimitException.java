/*
 * Unchecked exception raised to refuse a limited call, carrying the configured message.
 */
package io.github.tordavia.ratelimiter.exception;

/**
 * 限流异常
 */
public class RateLimitException extends RuntimeException {

    public RateLimitException(String message) {
        super(message);
    }

}
