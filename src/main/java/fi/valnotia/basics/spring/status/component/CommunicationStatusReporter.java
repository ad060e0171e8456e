/*
 * Turns each stored message log statistic into one Communication status, computed when the request
 * arrives. Each entry carries the success rate as a rounded percentage, the milliseconds since the
 * last failure and last success when those are recorded, rounded durations, and the message type,
 * source and target systems with non-word characters replaced by hyphens. Those three cleaned
 * values also form the entry's name.
 */
package fi.valnotia.basics.spring.status.component;

import fi.valnotia.basics.spring.log.MessageLogStatisticRepository;
import fi.valnotia.basics.spring.log.entity.MessageLogStatistic;
import fi.valnotia.basics.spring.status.model.ComponentStatus;
import fi.valnotia.basics.spring.status.model.Reportable;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CommunicationStatusReporter implements Reportable {

    private final MessageLogStatisticRepository messageLogStatisticRepository;

    @Autowired
    public CommunicationStatusReporter(MessageLogStatisticRepository messageLogStatisticRepository) {
        this.messageLogStatisticRepository = messageLogStatisticRepository;
    }

    @Override
    public List<ComponentStatus> getStatus() {
        return messageLogStatisticRepository
                .findAll()
                .stream()
                .map(CommunicationStatusReporter::getStatus)
                .collect(Collectors.toList());
    }

    private static ComponentStatus getStatus(MessageLogStatistic statistic) {
        LocalDateTime now = LocalDateTime.now();
        Map<String, Object> properties = new LinkedHashMap<>();
        // The rate is scaled by 100 and rounded to a long, e.g. 0.9734 becomes 97.
        properties.put("SuccessRate", Math.round(statistic.getSuccessRate() * 100.0));
        if (statistic.getLastFailureStart() != null) {
            // Clamped at zero, so a start time later than now reports 0 instead of a negative
            // value.
            properties.put("TimeSinceFailureMs", Math.max(0, ChronoUnit.MILLIS.between(statistic.getLastFailureStart(), now)));
        }
        if (statistic.getLastSuccessStart() != null) {
            properties.put("TimeSinceSuccessMs", Math.max(0, ChronoUnit.MILLIS.between(statistic.getLastSuccessStart(), now)));
        }
        properties.put("SuccessDurationMs", Math.round(statistic.getSuccessDurationHt()));
        properties.put("FailureDurationMs", Math.round(statistic.getFailureDurationHt()));
        // \W matches any character outside letters, digits and underscore, so order.created/v2
        // becomes order-created-v2.
        properties.put("MessageType", statistic.getMessageType().replaceAll("\\W", "-"));
        properties.put("SourceSystem", statistic.getSourceSystem().replaceAll("\\W", "-"));
        properties.put("TargetSystem", statistic.getTargetSystem().replaceAll("\\W", "-"));
        // The name joins the three cleaned values with underscores, e.g. type Order, source ERP
        // and target CRM give Order_ERP_CRM.
        return new ComponentStatus(
                "Communication",
                String.format("%s_%s_%s",
                        statistic.getMessageType().replaceAll("\\W", "-"),
                        statistic.getSourceSystem().replaceAll("\\W", "-"),
                        statistic.getTargetSystem().replaceAll("\\W", "-")),
                properties
        );
    }

}
