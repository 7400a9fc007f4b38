/*
 * Boots a minimal Spring context against Redis and drives each annotated job through the lock
 * aspect. Each job checks from inside its body, with isHeldByCurrentThread, which key was locked,
 * and the test checks from outside that it was released. The tests share one Redis, the Jobs bean,
 * a two-thread pool and the static runs counter, which records whether a body started; tests that
 * read runs reset it first. Lock names seen by a body take the form scene#key, so names such as
 * order#42 tie each annotation to the lock the aspect must take.
 */
package com.alratia.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import com.alratia.lock.config.DistributeLockConfiguration;

/**
 * One test a job, against the Redis at the setting redis.address. The aspect comes from the
 * library's auto-configuration; the application defines only a RedissonClient and its own bean.
 */
@SpringBootTest(classes = DistributeLockTest.App.class)
class DistributeLockTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
        /**
         * Falls back to a local Redis on the default port when redis.address is not set.
         */
        @Bean
        RedissonClient redissonClient(@Value("${redis.address:redis://127.0.0.1:6379}") String address) {
            Config config = new Config();
            config.useSingleServer().setAddress(address);
            return Redisson.create(config);
        }

        @Bean
        Jobs jobs(RedissonClient redissonClient) {
            return new Jobs(redissonClient);
        }
    }

    public static class Jobs {
        final RedissonClient redissonClient;
        /**
         * Static, so tests can read and reset it without the bean; every body goes through held,
         * so zero runs proves the aspect rejected a call before the method started.
         */
        static final AtomicInteger runs = new AtomicInteger();

        Jobs(RedissonClient redissonClient) {
            this.redissonClient = redissonClient;
        }

        /**
         * Only called from inside a locked body, so isHeldByCurrentThread shows whether the aspect
         * took this exact name on the calling thread; a different name or no lock gives false.
         */
        boolean held(String lockKey) {
            runs.incrementAndGet();
            return redissonClient.getLock(lockKey).isHeldByCurrentThread();
        }

        @DistributeLock(scene = "order", key = "42")
        public boolean fixed(boolean fail) {
            // Throwing after the lock is taken lets the test check that the lock is also released
            // on the exception path.
            if(fail) {
                throw new IllegalStateException("fail");
            }
            return held("order#42");
        }

        /**
         * True when it held order#orderId and the other caller of the latch ran at the same time.
         */
        @DistributeLock(scene = "order", key = "42", keyExpression = "#orderId")
        public boolean byExpression(String orderId, CountDownLatch latch) throws InterruptedException {
            // Both callers count down before waiting, so under different keys both see zero. Under
            // the same key the second is stuck in the aspect, the first's await times out after
            // one second and returns false, and only then does the second get in, find the count
            // at zero and return true.
            latch.countDown();
            return held("order#" + orderId) && latch.await(1, TimeUnit.SECONDS);
        }

        /**
         * The test expects a 10 second hold by another thread to make this fail and a 100
         * millisecond hold to let it succeed.
         */
        @DistributeLock(scene = "order", key = "busy", waitTime = 500)
        public boolean bounded() {
            return held("order#busy");
        }

        /**
         * True when it held the lock at first and the lock was gone before the method ended.
         */
        boolean outlived(String lockKey) throws InterruptedException {
            boolean first = held(lockKey);
            // Sleeping one second, longer than the releaseTime 300 of both callers, gives the
            // lease time to run out while the body is still running.
            Thread.sleep(1000);
            return first && !redissonClient.getLock(lockKey).isLocked();
        }

        @DistributeLock(scene = "order", key = "lease", releaseTime = 300)
        public boolean leased() throws InterruptedException {
            return outlived("order#lease");
        }

        /**
         * Same check as leased, but with waitTime set too, so the lease must also apply on the
         * bounded-wait path.
         */
        @DistributeLock(scene = "order", key = "leaseWait", waitTime = 200, releaseTime = 300)
        public boolean leasedAfterWait() throws InterruptedException {
            return outlived("order#leaseWait");
        }

        /**
         * No key and no keyExpression; the body would look for order#NONE, but the test expects
         * the aspect to throw first.
         */
        @DistributeLock(scene = "order")
        public boolean noKey() {
            return held("order#NONE");
        }
    }

    @Autowired
    ConfigurableApplicationContext context;
    @Autowired
    Jobs jobs;
    @Autowired
    RedissonClient redissonClient;
    /**
     * Locks are taken from pool threads because Redisson locks are reentrant per thread, so a lock
     * held by the test thread would not block a job called on it.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(2);

    @Test
    void autoConfigurationGivesOneAspectUnlessTheApplicationHasItsOwn() {
        assertThat(context.getBeansOfType(DistributeLockAspect.class)).containsOnlyKeys("distributeLockAspect");
        // The auto-configured aspect must come from a factory method on
        // DistributeLockConfiguration.
        assertThat(context.getBeanFactory().getBeanDefinition("distributeLockAspect").getFactoryBeanName())
                .isEqualTo(DistributeLockConfiguration.class.getName());
        // A second context built from App plus a user-defined aspect must contain only that
        // aspect, so the auto-configured one backs off.
        new ApplicationContextRunner().withUserConfiguration(App.class)
                .withBean("ownAspect", DistributeLockAspect.class, () -> new DistributeLockAspect(redissonClient))
                .run(own -> assertThat(own.getBeansOfType(DistributeLockAspect.class)).containsOnlyKeys("ownAspect"));
    }

    @Test
    void fixedKeyIsHeldDuringTheCallAndFreeAfterReturnOrThrow() {
        RLock lock = redissonClient.getLock("order#42");
        assertThat(jobs.fixed(false)).isTrue();
        assertThat(lock.isLocked()).isFalse();
        assertThatThrownBy(() -> jobs.fixed(true)).hasMessage("fail");
        // Checked after the normal return and again after the throw, since the lock must be
        // released on both exits.
        assertThat(lock.isLocked()).isFalse();
    }

    @Test
    void keyExpressionLocksPerArgument() throws Exception {
        assertThat(callTogether("7", "8")).containsExactly(true, true);
        // Equal ids share one key and run one after the other, giving one false and one true as
        // traced in byExpression.
        assertThat(callTogether("9", "9")).containsExactlyInAnyOrder(false, true);
    }

    List<Boolean> callTogether(String first, String second) throws Exception {
        CountDownLatch latch = new CountDownLatch(2);
        List<Boolean> results = new ArrayList<>();
        // invokeAll waits for both tasks and returns futures in list order; get rethrows a task
        // failure wrapped in ExecutionException.
        for(Future<Boolean> result : pool.invokeAll(List.<Callable<Boolean>>of(
                () -> jobs.byExpression(first, latch), () -> jobs.byExpression(second, latch)))) {
            results.add(result.get());
        }
        return results;
    }

    @Test
    void boundedWaitOutlastsABriefHoldAndFailsOnALongOne() throws Exception {
        RLock lock = redissonClient.getLock("order#busy");
        pool.submit(() -> lock.lock(10, TimeUnit.SECONDS)).get();
        Jobs.runs.set(0);
        try {
            assertThatThrownBy(jobs::bounded).isInstanceOf(DistributeLockException.class).hasMessage("lock fail");
            // Zero runs means the body never started once the lock could not be acquired.
            assertThat(Jobs.runs).hasValue(0);
            assertThat(lock.isLocked()).isTrue();
        }finally {
            // forceUnlock frees a lock owned by another thread; without it the next step would
            // wait out the 10 second lease.
            lock.forceUnlock();
        }
        // A 100 millisecond lease expires well within the 500 wait, so this call gets the lock.
        pool.submit(() -> lock.lock(100, TimeUnit.MILLISECONDS)).get();
        assertThat(jobs.bounded()).isTrue();
    }

    @Test
    void leaseEndsTheLockWhileTheMethodRuns() throws Exception {
        assertThat(jobs.leased()).isTrue();
        assertThat(jobs.leasedAfterWait()).isTrue();
    }

    @Test
    void missingKeyFailsBeforeTheBodyRuns() {
        Jobs.runs.set(0);
        assertThatThrownBy(jobs::noKey).isInstanceOf(DistributeLockException.class).hasMessage("unknown lock key");
        assertThat(Jobs.runs).hasValue(0);
    }
}
