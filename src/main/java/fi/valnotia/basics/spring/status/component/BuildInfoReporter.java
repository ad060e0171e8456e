/*
 * Reports a fixed build-information status that is built once at construction from git and build
 * properties, each defaulting to ? when the property is absent. The single ComponentStatus is
 * logged at startup, and the same immutable list is returned on every getStatus call; the
 * reporter's scope is INSTANCE.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;
import fi.valnotia.basics.spring.status.model.ReportableScope;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class BuildInfoReporter implements Reportable {

    private static final Logger LOG = LoggerFactory.getLogger(BuildInfoReporter.class);

    private final List<ComponentStatus> buildInfo;

    public BuildInfoReporter(@Value("${git.commit.id.abbrev:?}") String gitAbbrev,
                             @Value("${git.branch:?}") String gitBranch,
                             @Value("${git.build.time:?}") String buildTime,
                             @Value("${git.build.version:?}") String buildVersion) {
        buildInfo = initializeBuildInfo(gitAbbrev, gitBranch, buildTime, buildVersion);
    }

    private static List<ComponentStatus> initializeBuildInfo(String gitAbbrev,
                                                             String gitBranch,
                                                             String buildTime,
                                                             String buildVersion) {
        // Map.of throws on a null value, so it relies on each injected string being present, which
        // the ? defaults provide. Map.of gives no fixed iteration order, so the four entries may
        // be serialized in any order.
        ComponentStatus result = new ComponentStatus(
                "BuildInfo",
                BuildInfoReporter.class.getSimpleName(),
                Map.of(
                "Version", buildVersion,
                "GitAbbrev", gitAbbrev,
                "GitBranch", gitBranch,
                "BuildTime", buildTime
                )
        );
        LOG.info("Initialized build info: {}", result);
        return List.of(result);
    }

    @Override
    public List<ComponentStatus> getStatus() {
        return buildInfo;
    }

    @Override
    public ReportableScope getReportableScope() {
        return ReportableScope.INSTANCE;
    }
}
