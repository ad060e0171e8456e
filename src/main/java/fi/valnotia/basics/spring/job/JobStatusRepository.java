/*
 * Spring Data repository for JobStatus rows, declared read-only at interface level; findByName
 * returns the row with that name, or null when none exists.
 */
package fi.valnotia.basics.spring.job;

import fi.valnotia.basics.spring.job.entity.JobStatus;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface JobStatusRepository extends JpaRepository<JobStatus, Long> {

    JobStatus findByName(String name);
}
