/*
 * Searches message log summary rows through a JPA Criteria Specification built from a
 * MessageLogQuery, and deletes rows by start time. Each filter that yields a predicate narrows the
 * result, and all are combined with AND.
 */
package fi.valnotia.basics.spring.log;

import fi.valnotia.basics.spring.log.entity.MessageLogLite;
import fi.valnotia.basics.spring.log.entity.MessageLogMetadataLite;
import fi.valnotia.basics.spring.log.model.MessageLogQuery;
import fi.valnotia.basics.spring.util.QueryUtils;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface MessageLogLiteRepository extends JpaRepository<MessageLogLite, Long>, JpaSpecificationExecutor<MessageLogLite> {

	/**
	 * Casting to the intersection with Serializable makes the lambda serializable. Each QueryUtils
	 * helper returns an Optional, and only present predicates are added.
	 */
	private static Specification<MessageLogLite> createSpecification(MessageLogQuery params) {
		return (Specification<MessageLogLite> & Serializable) (messageLog, cq, cb) -> {
			List<Predicate> result = new ArrayList<>();
			QueryUtils.in(cb, messageLog.get("appVersion"), params.getV()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("appServer"), params.getSrv()).ifPresent(result::add);
			QueryUtils.between(cb, messageLog.get("durationMs"), params.getD()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("messageChainId"), params.getMci()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("messageType"), params.getM()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("protocol"), params.getP()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("requestingSystem"), params.getRqsn()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("respondingSystem"), params.getRpsn()).ifPresent(result::add);
			QueryUtils.between(cb, messageLog.get("requestSize"), params.getRqs()).ifPresent(result::add);
			QueryUtils.between(cb, messageLog.get("responseSize"), params.getRps()).ifPresent(result::add);
			QueryUtils.between(cb, messageLog.get("startTime"), params.getS()).ifPresent(result::add);
			QueryUtils.in(cb, messageLog.get("statusCode"), params.getC()).ifPresent(result::add);
			// Each metadata pair adds its own EXISTS subquery on this log's metadata rows with an
			// equal key and a matching value, so every pair must match. The match is
			// case-insensitive by uppercasing both sides, and because it uses LIKE, % and _ in the
			// value act as wildcards.
			params.getMetadata().forEach((k, v) -> {
				Subquery<MessageLogMetadataLite> subquery = cq.subquery(MessageLogMetadataLite.class);
				Root<MessageLogMetadataLite> mlMetadata = subquery.from(MessageLogMetadataLite.class);
				subquery
					.select(mlMetadata)
					.where(cb.and(
						cb.equal(mlMetadata.get("messageLog"), messageLog),
						cb.equal(mlMetadata.get("key"), k),
						cb.like(cb.upper(mlMetadata.get("value")), v.toUpperCase())));
				result.add(cb.exists(subquery));
			});
			// With no predicates this is an empty conjunction, which JPA treats as true, so every
			// row matches.
			return cb.and(result.toArray(new Predicate[result.size()]));
		};
	}

	/**
	 * Paging and sorting come entirely from the Pageable.
	 */
	default Page<MessageLogLite> search(MessageLogQuery params, Pageable page) {
		return findAll(createSpecification(params), page);
	}

	/**
	 * Derived query deleting rows whose startTime is strictly before the argument, returning the
	 * number deleted.
	 */
	int deleteByStartTimeLessThan(LocalDateTime startTime);
}
