/*
 * Intercepts methods carrying DistributeLock and runs each one only while holding a Redisson lock
 * named scene#value. The value is the fixed key or, when keyExpression is set, a SpEL expression
 * evaluated against the method's arguments by name. The wait and release sentinels choose between
 * a blocking lock and a timed tryLock. The finally block releases the lock only if this thread
 * still owns it.
 */
package com.alratia.lock;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.core.annotation.Order;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * Highest precedence makes this advice wrap other aspects, so the lock is taken before them and
 * released after them.
 */
@Aspect
@Order(Ordered.HIGHEST_PRECEDENCE)
public class DistributeLockAspect {
    private static final Logger log = LoggerFactory.getLogger(DistributeLockAspect.class);
    private final RedissonClient redissonClient;

    @Around("@annotation(com.alratia.lock.DistributeLock)")
    public Object process(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        MethodSignature methodSignature = (MethodSignature)proceedingJoinPoint.getSignature();
        Method method = methodSignature.getMethod();
        DistributeLock annotation = method.getAnnotation(DistributeLock.class);

        String scene = annotation.scene();
        String key = annotation.key();
        int waitTime = annotation.waitTime();
        int releaseTime = annotation.releaseTime();

        // At least one of key or keyExpression must differ from the NONE sentinel. If both are
        // unset, the call is rejected before any lock is created.
        if(key.equals(DistributeLockConstant.DEFAULT_LOCK_KEY)
                && DistributeLockConstant.DEFAULT_LOCK_KEY.equals(annotation.keyExpression())) {
            throw new DistributeLockException("unknown lock key");
        }

        String value;
        if(DistributeLockConstant.DEFAULT_LOCK_KEY.equals(annotation.keyExpression())) {
            // 未配置参数表达式时使用固定的key
            value = key;
        } else {
            //方法参数解析器
            Object[] args = proceedingJoinPoint.getArgs();
            StandardReflectionParameterNameDiscoverer discoverer = new StandardReflectionParameterNameDiscoverer();
            // Names exist only when the code is compiled with parameter metadata. Without it the
            // discoverer returns null, no variables are bound, and a reference such as #id
            // evaluates to null.
            String[] parameterNames = discoverer.getParameterNames(method);
            StandardEvaluationContext context = new StandardEvaluationContext();

            if(parameterNames != null) {
                for(int i=0;i<parameterNames.length;i++) {
                    context.setVariable(parameterNames[i], args[i]);
                }
            }

            SpelExpressionParser parser = new SpelExpressionParser();
            Expression expression = parser.parseExpression(annotation.keyExpression());
            // The result must be a String. For example, keyExpression "#orderId" with orderId "42"
            // and scene "order" gives the lockKey "order#42".
            value = (String) expression.getValue(context);
        }

        String lockKey = scene + "#" + value;
        RLock lock = redissonClient.getLock(lockKey);

        try {
            boolean locked = false;
            // A wait time of MIN_VALUE means no wait limit. lock() blocks until the lock is
            // acquired, so locked is then set true unconditionally.
            if(waitTime == DistributeLockConstant.DEFAULT_WAIT_TIME) {
                if(releaseTime == DistributeLockConstant.DEFAULT_RELEASE_TIME) {
                    log.info("lock key:{}", lockKey);
                    // With no lease time, Redisson's watchdog keeps renewing the lock until it is
                    // unlocked.
                    lock.lock();
                } else {
                    log.info("lock key:{}, expire time:{}", lockKey, releaseTime);
                    // Times are in milliseconds. The lock expires after releaseTime even if the
                    // method is still running.
                    lock.lock(releaseTime, TimeUnit.MILLISECONDS);
                }

                locked = true;
            }else {
                if(releaseTime == DistributeLockConstant.DEFAULT_RELEASE_TIME) {
                    log.info("lock key:{}, wait time:{}", lockKey, waitTime);
                    // tryLock returns false once waitTime milliseconds pass without acquiring the
                    // lock, which leads to the failure branch below.
                    locked = lock.tryLock(waitTime, TimeUnit.MILLISECONDS);
                }else {
                    log.info("lock key:{}, expire time:{}, wait time:{}", lockKey, releaseTime, waitTime);
                    locked = lock.tryLock(waitTime, releaseTime, TimeUnit.MILLISECONDS);
                }
            }

            if(locked) {
                return proceedingJoinPoint.proceed();
            }else {
                log.warn("distribute lock fail, key:{}, expire:{}, wait_time:{}", lockKey, releaseTime, waitTime);
                // The method body is not run, and callers receive DistributeLockException.
                throw new DistributeLockException("lock fail");
            }
        }finally {
            // 未获取到锁时不释放,避免覆盖加锁失败的异常
            if(lock.isHeldByCurrentThread()) {
                // If the lease expired during proceed, the ownership check is false and this
                // unlock is skipped.
                lock.unlock();
            }
        }
    }

    /**
     * The aspect has no component annotation, so DistributeLockConfiguration registers it and
     * supplies the client here.
     */
    public DistributeLockAspect(final RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }
}
