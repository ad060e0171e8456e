/*
 * Hands out message chain ids, taken either from a database sequence or from the table-backed
 * counter in SequenceRepository. The evolver.message-chain.use-native-sequence property chooses
 * between them and defaults to false.
 */
package fi.valnotia.basics.spring.common;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MessageChainService {

    @PersistenceContext
    private EntityManager em;
    @Autowired
    private SequenceRepository sequenceRepository;
    @Value("${evolver.message-chain.use-native-sequence:false}")
    private boolean useNativeSequence;

    /**
     * REQUIRES_NEW commits the id allocation on its own, so a rollback in the caller does not hand
     * the number out again.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public long getNextValue() {
        if (useNativeSequence) {
            return getNextValueFromNativeSequence();
        } else {
            return sequenceRepository.getNextValue("MessageChainId");
        }
    }

    private long getNextValueFromNativeSequence() {
        // Uses PostgreSQL nextval syntax on the message_chain_id_seq sequence.
        Query query = em.createNativeQuery("SELECT nextval('message_chain_id_seq')");
        return (long) query.getSingleResult();
    }
}
