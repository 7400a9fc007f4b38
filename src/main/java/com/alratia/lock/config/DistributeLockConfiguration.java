/*
 * Registers the lock aspect as a Spring bean built from the context's RedissonClient.
 * ConditionalOnMissingBean skips this bean when another DistributeLockAspect bean is already
 * defined.
 */
package com.alratia.lock.config;

import com.alratia.lock.DistributeLockAspect;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DistributeLockConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public DistributeLockAspect distributeLockAspect(RedissonClient redissonClient) {
        return new DistributeLockAspect(redissonClient);
    }
}
