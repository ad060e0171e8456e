/*
 * Builds dynamic JPA criteria searches over MessageLite rows and runs them either as a full list
 * or as a page. Both search overloads share one Specification, which ANDs together the optional
 * column filters from MessageQuery and one metadata existence test per requested key.
 */
package fi.valnotia.basics.spring.messaging;

import fi.valnotia.basics.spring.messaging.entity.MessageLite;
import fi.valnotia.basics.spring.messaging.entity.MessageMetadata;
import fi.valnotia.basics.spring.messaging.model.MessageQuery;
import fi.valnotia.basics.spring.util.QueryUtils;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageLiteRepository extends JpaRepository<MessageLite, Long>, JpaSpecificationExecutor<MessageLite> {
    List<MessageLite> findAllByMessageGroupId(String messageGroupId);

    /**
     * Returns every matching row unpaged; with no filters present the conjunction is empty and all
     * rows match.
     */
    default List<MessageLite> search(MessageQuery params) {
        return findAll(createSpecification(params));
    }

    default Page<MessageLite> search(MessageQuery params, Pageable page) {
        return findAll(createSpecification(params), page);
    }

    /**
     * Each QueryUtils helper returns an Optional, and only present predicates are kept, so a
     * filter whose helper returns empty adds no condition.
     */
    private static Specification<MessageLite> createSpecification(MessageQuery params) {
        return (message, cq, cb) -> {
            List<Predicate> result = new ArrayList<>();
            QueryUtils.equal(cb, message.get("state"), params.getS()).ifPresent(result::add);
            QueryUtils.in(cb, message.get("messageChainId"), params.getMci()).ifPresent(result::add);
            QueryUtils.between(cb, message.get("creationTime"), params.getCt()).ifPresent(result::add);
            QueryUtils.between(cb, message.get("lastUpdatedTime"), params.getLut()).ifPresent(result::add);
            QueryUtils.between(cb, message.get("failCount"), params.getFc()).ifPresent(result::add);
            QueryUtils.in(cb, message.get("messageGroupId"), params.getMgi()).ifPresent(result::add);
            QueryUtils.in(cb, message.get("priority"), params.getP()).ifPresent(result::add);

            // One EXISTS subquery is added per metadata entry, so all entries must match: the
            // metadata row must belong to the same message data, have exactly key k, and have a
            // value matching v case-insensitively with LIKE, so v may carry % and _ wildcards; for
            // example {"Specifier": "abc%"} matches a stored "ABCdef".
            params.getMetadata().forEach((k,v) -> {
                Subquery<MessageMetadata> subquery = cq.subquery(MessageMetadata.class);
                Root<MessageMetadata> mMetadata = subquery.from(MessageMetadata.class);
                subquery.select(mMetadata).where(
                        cb.and(
                                cb.equal(mMetadata.get("messageData").get("id"), message.get("messageDataId")),
                                cb.equal(mMetadata.get("key"), k),
                                cb.like(cb.upper(mMetadata.get("value")), v.toUpperCase())
                        ));
                result.add(cb.exists(subquery));
            });

            // An empty predicate array yields an always-true conjunction, returning all rows.
            return cb.and(result.toArray(new Predicate[result.size()]));
        };
    }
}
