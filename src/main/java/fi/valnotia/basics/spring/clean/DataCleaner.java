package fi.valnotia.basics.spring.clean;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes rows of an entity by id together with the rows of other entities that point at them.
 */
@Service
public class DataCleaner {

    @PersistenceContext
    private EntityManager em;

    /**
     * Runs in its own transaction, so each batch commits on its own; returns the number of rows of
     * the given entity deleted.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public int deleteBatch(Class<?> type, List<Long> ids) {
        // Returns before any query, since an empty IN list is not accepted by every database.
        if (ids.isEmpty()) {
            return 0;
        }
        // Rows pointing at the deleted rows go first, so the final delete leaves no references to
        // missing rows. Only single-valued associations typed exactly as the given class are
        // followed, and only one level deep.
        for (EntityType<?> entity : em.getMetamodel().getEntities()) {
            for (SingularAttribute<?, ?> attribute : entity.getSingularAttributes()) {
                if (attribute.isAssociation() && attribute.getJavaType() == type) {
                    em.createQuery("DELETE FROM %s e WHERE e.%s.id IN :ids".formatted(entity.getName(), attribute.getName()))
                            .setParameter("ids", ids)
                            .executeUpdate();
                }
            }
        }
        // The count covers only this entity's rows, not the referencing rows deleted above.
        return em.createQuery("DELETE FROM %s e WHERE e.id IN :ids".formatted(em.getMetamodel().entity(type).getName()))
                .setParameter("ids", ids)
                .executeUpdate();
    }
}
