/*
 * Checks the status endpoints: the combined /status holds entries from each kind of reporter, a
 * reporter can be asked for by name, an unknown name gives an empty array, and the reportables
 * lists separate per-instance reporters. Also checks that /tcp reports both a successful
 * connection and a refused one.
 */
package fi.valnotia.basics.spring.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;

import org.junit.jupiter.api.Test;

class StatusEndpointsTest extends ServiceTest {

    @Test
    void statusReportsEveryReporter() throws Exception {
        String status = get("/status").body();
        assertTrue(status.contains("\"type\":\"DataSource\""), status);
        assertTrue(status.contains("\"type\":\"DbTableGroup\",\"name\":\"Total\""), status);
        assertTrue(status.contains("\"name\":\"MessageSender\""), status);
        assertTrue(status.contains("\"type\":\"ServerStatus\""), status);

        // Every build property reads "?" in this run.
        assertEquals("[{\"type\":\"BuildInfo\",\"name\":\"BuildInfoReporter\",\"properties\":{\"BuildTime\":\"?\",\"GitAbbrev\":\"?\",\"GitBranch\":\"?\",\"Version\":\"?\"}}]",
                get("/status/BuildInfoReporter").body());
        assertEquals("[]", get("/status/NoSuchReporter").body());
        assertTrue(get("/status/reportables").body().contains("\"MessagingStatusReporter\""));
        // The INSTANCE list includes HikariStatusReporter but not MessagingStatusReporter.
        String instance = get("/status/reportables/INSTANCE").body();
        assertTrue(instance.contains("\"HikariStatusReporter\""));
        assertFalse(instance.contains("\"MessagingStatusReporter\""));
    }

    @Test
    void tcpTestConnectsOrTellsWhyNot() throws Exception {
        assertTrue(get("/tcp?host=127.0.0.1&port=5432").body().contains("\"connected\":true"));
        String refused = get("/tcp?host=127.0.0.1&port=1").body();
        assertTrue(refused.contains("\"connected\":false") && refused.contains("refused"), refused);
    }
}
