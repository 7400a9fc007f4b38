/*
 * Marks a method to run under a distributed lock named from scene plus the fixed key, or the
 * evaluated keyExpression when one is set. The default values act as sentinels that the aspect
 * reads as not set.
 */
package com.alratia.lock;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The aspect reads these attributes by reflection on each call, so RUNTIME retention is required.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributeLock {

    /**
     * @return 业务场景
     */
    String scene();

    /**
     * @return 加锁对象(优先keyExpression参数表达式)
     */
    String key() default DistributeLockConstant.DEFAULT_LOCK_KEY;

    /**
     * @return 获取锁超时时间
     */
    int waitTime() default DistributeLockConstant.DEFAULT_WAIT_TIME;

    /**
     * @return 锁释放时间
     */
    int releaseTime() default DistributeLockConstant.DEFAULT_RELEASE_TIME;

    /**
     * @return 锁对象参数表达式
     */
    String keyExpression() default DistributeLockConstant.DEFAULT_LOCK_KEY;
}
