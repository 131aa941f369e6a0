/*
 * Spring Boot entry point; @EnableScheduling activates scheduled methods, such as the daily 03:00
 * cron task the test checks.
 */
package com.api.BetStrat;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class BetStratApplication {

    public static void main(String[] args) {
        SpringApplication.run(BetStratApplication.class, args);
    }
}
