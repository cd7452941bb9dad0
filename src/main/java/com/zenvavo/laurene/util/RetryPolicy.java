/*
 * Tracks how many retries a caller has used and how long to wait before each one; the caller does
 * the waiting and the new attempt. State changes only in retry(), so getCurrentTimeoutMS() reports
 * the wait for the retry just granted, and no call resets the policy.
 */
package com.zenvavo.laurene.util;

/**
 * A bounded count of retries with growing waits (exponential backoff). The wait before the first
 * retry is initialTimeoutMs; each later wait grows by backoffMultiplier times itself, so
 * RetryPolicy(2500, 5, 1) waits 2.5, 5, 10, 20 and 40 seconds and then gives up.
 *
 * Use: on a failure call retry(); if it returns true, try again after getCurrentTimeoutMS().
 */
public class RetryPolicy
{
    private final int maxNumRetries;
    private final float backoffMultiplier;
    private int currentTimeoutMs;
    private int currentRetryCount = 0;

    public RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
    {
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxNumRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    /**
     * Counts one more retry and sets the wait before it. Returns false, changing nothing, once
     * maxNumRetries retries have been counted.
     */
    public boolean retry()
    {
        // A maxNumRetries of zero or less refuses the very first call.
        if (currentRetryCount >= maxNumRetries)
        {
            return false;
        }
        if (currentRetryCount > 0)
        {
            // The growth is cut to an int: with 1000 ms and a multiplier of 0.5 the waits are
            // 1000, 1500 and 2250 ms.
            currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        }
        currentRetryCount++;
        return true;
    }

    /** The wait in milliseconds before the retry last counted by retry(). */
    public int getCurrentTimeoutMS()
    {
        return currentTimeoutMs;
    }
}
