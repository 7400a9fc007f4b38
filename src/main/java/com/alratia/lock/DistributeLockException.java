/*
 * Unchecked exception the aspect throws for a missing lock key or a failed acquisition.
 */
package com.alratia.lock;

public class DistributeLockException extends RuntimeException {
    public DistributeLockException(String msg) {
        super(msg);
    }
}
