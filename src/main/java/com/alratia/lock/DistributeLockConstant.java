/*
 * Sentinel defaults that the aspect compares against to detect unset annotation attributes.
 */
package com.alratia.lock;

public interface DistributeLockConstant {
    String DEFAULT_LOCK_KEY = "NONE";
    int DEFAULT_WAIT_TIME = Integer.MIN_VALUE;
    int DEFAULT_RELEASE_TIME = -1;
}
