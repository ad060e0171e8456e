/*
 * Exercises the shared configuration, control value and sequence endpoints through HTTP and their
 * repositories. It also checks message chain ids. Each test uses a random key or name, so rows
 * from other tests never match its filters.
 */
package fi.valnotia.basics.spring.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.basics.spring.ServiceTest;
import fi.valnotia.basics.spring.common.entity.Configuration;
import fi.valnotia.basics.spring.util.MessageChainUtils;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class CommonEndpointsTest extends ServiceTest {

    @Autowired
    private ConfigurationRepository configurationRepository;
    @Autowired
    private SequenceRepository sequenceRepository;

    @Test
    void configurationKeepsVersionsAndDeletesLogically() throws Exception {
        String key = "Key" + UUID.randomUUID();
        // Even with an id in the body, the post adds a version rather than replacing one, as the
        // three-row count below shows.
        assertEquals(204, post("/configuration", "application/json", "{\"id\":1,\"key\":\"" + key + "\",\"value\":\"a, ,b\"}").statusCode());
        assertEquals(204, post("/configuration", "application/json", "{\"key\":\"" + key + "\",\"value\":\"c\"}").statusCode());
        // The newest version by id is the one with value c.
        Configuration newest = configurationRepository.findFirstByKeyOrderByIdDesc(key);
        assertEquals("c", configurationRepository.getString(key).orElseThrow());
        assertTrue(get("/configuration?size=1000").body().contains("\"value\":\"c\""));
        // Only the newest version of a key appears in the list.
        assertFalse(get("/configuration?size=1000").body().contains("a, ,b"));
        // The earlier version is reached one id below the newest, since the two were inserted one
        // after the other.
        assertTrue(get("/configuration/" + (newest.getId() - 1)).body().contains("a, ,b"));

        // Deleting the newest version makes getString return empty.
        assertEquals(204, post("/configuration/" + newest.getId() + "/delete", "application/json", "").statusCode());
        assertTrue(configurationRepository.getString(key).isEmpty());
        // After deletion the key has three rows: the two versions and one more written by the
        // logical delete.
        assertEquals(3, configurationRepository.findAll().stream().filter(c -> c.getKey().equals(key)).count());
        // Id 0 matches no row, so the delete answers 404.
        assertEquals(404, post("/configuration/0/delete", "application/json", "").statusCode());
    }

    @Test
    void controlValueCrud() throws Exception {
        String key = "Cv" + UUID.randomUUID();
        assertEquals(204, post("/controlValue", "application/json", "{\"key\":\"" + key + "\",\"value\":\"1\"}").statusCode());
        String list = get("/controlValue?size=1000").body();
        assertTrue(list.contains(key));
        // The first replacement keeps only the braces-free object that holds the key, and the
        // second extracts its id. For example, [{"id":5,"key":"CvX","value":"1"}] becomes
        // "id":5,"key":"CvX","value":"1" and then 5.
        String id = list.replaceAll("(?s).*\\{([^{}]*\"" + key + "\"[^{}]*)\\}.*", "$1").replaceAll(".*\"id\":(\\d+).*", "$1");
        assertTrue(get("/controlValue/" + id).body().contains("\"value\":\"1\""));
        // The text endpoint returns the entity's toString form.
        assertEquals("ControlValue [id=" + id + ", key=" + key + ", value=1]", get("/controlValue/" + id + "/text").body());
        assertEquals(204, post("/controlValue/" + id + "/delete", "application/json", "").statusCode());
        // A control value is removed for real, so a second delete finds nothing and answers 404.
        assertEquals(404, post("/controlValue/" + id + "/delete", "application/json", "").statusCode());
        assertEquals(404, get("/controlValue/" + id).statusCode());
    }

    @Test
    void sequenceGivesConsecutiveValuesAndNumbersMessageChains() throws Exception {
        String name = "Seq" + UUID.randomUUID();
        // A new sequence name starts at 1 and each call advances it by one.
        assertEquals(1L, sequenceRepository.getNextValue(name));
        assertEquals(2L, sequenceRepository.getNextValue(name));
        // After two values, the stored next value is 3.
        assertTrue(get("/sequence?size=1000").body().contains("\"name\":\"" + name + "\",\"nextValue\":3"));

        try (var chain = MessageChainUtils.startMessageChain()) {
            long id = MessageChainUtils.getMessageChainId();
            assertTrue(id > 0);
            // Within one chain, repeated reads give the same id.
            assertEquals(id, MessageChainUtils.getMessageChainId());
        }
        try (var chain = MessageChainUtils.startMessageChain()) {
            // A new chain gets an id again, not -1.
            assertNotEquals(-1L, MessageChainUtils.getMessageChainId());
        }
    }
}
