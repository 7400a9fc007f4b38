/*
 * Starts the context, then for each argument in turn calls place through the bean from the context
 * and checks Redis after it returns. The context is closed when main ends.
 */
package com.alratia.lock.example;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import com.alratia.lock.DistributeLock;

/**
 * Calls an annotated method once for each order id given as an argument and prints the lock it ran
 * under. Only the RedissonClient and the annotated bean are the caller's; the aspect comes from the
 * library's auto-configuration.
 */
@SpringBootApplication
public class ExampleApplication {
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
    Orders orders(RedissonClient redissonClient) {
        return new Orders(redissonClient);
    }

    public static class Orders {
        private final RedissonClient redissonClient;

        Orders(RedissonClient redissonClient) {
            this.redissonClient = redissonClient;
        }

        /**
         * keyExpression names the argument whose value becomes the key, so the lock is order#
         * followed by the orderId.
         */
        @DistributeLock(scene = "order", keyExpression = "#orderId")
        public boolean place(String orderId) {
            // True only if the aspect took this order's lock on the calling thread.
            return redissonClient.getLock("order#" + orderId).isHeldByCurrentThread();
        }
    }

    public static void main(String[] args) {
        try(ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            RedissonClient redissonClient = context.getBean(RedissonClient.class);
            for(String orderId : args) {
                // The bean is fetched from the context so that the call goes through the aspect's
                // proxy; an Orders built with new would run unlocked.
                boolean held = context.getBean(Orders.class).place(orderId);
                // Read after place returns, so true means the aspect released the lock.
                boolean free = !redissonClient.getLock("order#" + orderId).isLocked();
                System.out.println("order#" + orderId + " held during call: " + held + ", free after: " + free);
            }
        }
    }
}
