/*
 * Spring Data repository with the standard CRUD methods for TaskStatusMetadata rows, declared
 * read-only at interface level; TaskStatusService stores new metadata entries through it.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.TaskStatusMetadata;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface TaskStatusMetadataRepository extends JpaRepository<TaskStatusMetadata, Long> {}
