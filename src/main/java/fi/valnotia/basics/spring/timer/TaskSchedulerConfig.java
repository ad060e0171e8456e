/*
 * Customizes Spring Boot's thread pool task scheduler so that exceptions escaping @Scheduled
 * methods are logged at error level through this class's logger.
 */
package fi.valnotia.basics.spring.timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.task.ThreadPoolTaskSchedulerCustomizer;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Configuration
public class TaskSchedulerConfig implements ThreadPoolTaskSchedulerCustomizer {
  private final static Logger LOG = LoggerFactory.getLogger(TaskSchedulerConfig.class);

  @Override
  public void customize(ThreadPoolTaskScheduler taskScheduler) {
    taskScheduler.setErrorHandler(TaskSchedulerConfig::handleError);
  }

  /**
   * Logs the throwable and returns without rethrowing it.
   */
  private static void handleError(Throwable throwable) {
    LOG.error("Failed handling @Scheduled method", throwable);
  }
}
