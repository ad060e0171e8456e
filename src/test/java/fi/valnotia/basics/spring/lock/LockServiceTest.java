/*
 * Checks that LockService refuses a held lock to others, frees it when the handle is closed, and
 * lets an expired lock be taken again. Random names keep tests from sharing a lock.
 */
package fi.valnotia.basics.spring.lock;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class LockServiceTest extends ServiceTest {

    @Autowired
    private LockService lockService;

    @Test
    void heldLockRefusesOthersUntilClosed() throws Exception {
        String name = "Lock" + UUID.randomUUID();
        try (LockHandle handle = lockService.takeLock(name, Duration.ofMinutes(1))) {
            assertTrue(handle.isValid());
            // The third argument bounds how long the second taker waits, so the test fails fast
            // with LockException.
            assertThrows(LockException.class, () -> lockService.takeLock(name, Duration.ofMinutes(1), Duration.ofSeconds(1)));
        }
        // Once the try block has closed the handle, the same name can be taken at once.
        lockService.takeLock(name, Duration.ofMinutes(1)).close();
    }

    @Test
    void expiredLockIsTakenOver() throws Exception {
        String name = "Lock" + UUID.randomUUID();
        // The handle is deliberately left open; its 1 ms lifetime runs out during the 10 ms sleep.
        lockService.takeLock(name, Duration.ofMillis(1));
        Thread.sleep(10);
        try (LockHandle handle = lockService.takeLock(name, Duration.ofMinutes(1))) {
            assertTrue(handle.isValid());
        }
    }
}
