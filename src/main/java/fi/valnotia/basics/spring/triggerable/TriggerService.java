/*
 * Registers every Triggerable bean by the simple name of its unproxied class and runs one by that
 * name, either on the calling thread or through AsyncTriggerService. Both run paths first check
 * the name against the "TriggersDisabled" configuration list, then look the triggerable up, and
 * throw IllegalArgumentException for an unknown name. The synchronous path records the run in a
 * task opened by TaskStatusService.start and closed by try-with-resources. The async path creates
 * a TaskStatus up front and hands it to the async service. The dispatch methods only delegate to
 * TriggerDispatchService, which is injected as a lazy proxy and resolved on first use.
 */
package fi.valnotia.basics.spring.triggerable;

import fi.valnotia.basics.spring.common.ConfigurationRepository;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.TaskStatusService;
import fi.valnotia.basics.spring.job.entity.TaskStatus;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.arg.Arg;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.util.ProxyUtils;
import org.springframework.stereotype.Service;

@Service
public class TriggerService {

    private static final Logger LOG = LoggerFactory.getLogger(TriggerService.class);

    private final AsyncTriggerService asyncTriggerService;
    private final ConfigurationRepository configurationRepository;
    private final TaskStatusService taskStatusService;
    private final TriggerDispatchService triggerDispatchService;

    /**
     * Sorted by name through TreeMap, so listTriggerNames iterates alphabetically, and read-only
     * after construction; two beans with the same simple name in different packages collide, and
     * the later one in the injected list wins.
     */
    private final Map<String, Triggerable> triggerables;

    @Autowired
    public TriggerService(AsyncTriggerService asyncTriggerService, ConfigurationRepository configurationRepository,
            TaskStatusService taskStatusService, List<Triggerable> triggerables,
            @Lazy TriggerDispatchService triggerDispatchService) {
        this.asyncTriggerService = asyncTriggerService;
        this.configurationRepository = configurationRepository;
        this.taskStatusService = taskStatusService;
        this.triggerDispatchService = triggerDispatchService;

        final Map<String, Triggerable> map = new TreeMap<>();
        for (Triggerable triggerable : triggerables) {
            // getUserClass strips any generated proxy subclass, so the key is the declared class
            // name that callers pass as triggerName.
            map.put(ProxyUtils.getUserClass(triggerable).getSimpleName(), triggerable);
        }
        this.triggerables = Collections.unmodifiableMap(map);
    }

    /**
     * A disabled trigger returns nothingToDo without creating a task; otherwise the triggerable's
     * result is stored on the task and returned, and the task is closed whether the call succeeds
     * or throws.
     */
    public ResultState trigger(String triggerName, Map<String, Object> arguments) throws TriggerableException {
        if (!isEnabled(triggerName)) {
            LOG.info("Trigger {} is disabled: NOT RUN", triggerName);
            return ResultState.nothingToDo("Trigger disabled: %s", triggerName);
        }

        Triggerable triggerable = getTriggerable(triggerName);
        if (triggerable == null) {
            throw new IllegalArgumentException("Unknown trigger: " + triggerName);
        }

        Class<?> type = ProxyUtils.getUserClass(triggerable);
        try (TaskStatusService.Task task = taskStatusService.start(type, "Triggered " + triggerName, arguments)) {
            try {
                task.setResultState(triggerable.trigger(arguments));
                LOG.info("{} - {}", triggerName, task.getResultState().getMessage());
            } catch (RuntimeException e) {
                task.setResultState(ResultState.failed("Failed: %s", e.getMessage()));
                throw new TriggerableException(e, "Triggering %s failed", triggerName);
            }
            return task.getResultState();
        }
    }

    /**
     * Returns empty when the trigger is disabled; otherwise returns the id of the status record,
     * which exists before the async run starts.
     */
    public Optional<Long> triggerAsync(String triggerName, Map<String, Object> arguments) {
        return triggerAsync(triggerName, arguments, null);
    }

    public Optional<Long> triggerAsync(String triggerName, Map<String, Object> arguments,
            AsyncTriggerService.AsyncTriggerCallback callBack) {
        if (!isEnabled(triggerName)) {
            LOG.info("Trigger {} is disabled: NOT RUN", triggerName);
            return Optional.empty();
        }

        Triggerable triggerable = getTriggerable(triggerName);
        if (triggerable == null) {
            throw new IllegalArgumentException("Unknown trigger: " + triggerName);
        }

        Class<?> type = ProxyUtils.getUserClass(triggerable);
        // The description uses the class simple name, which equals triggerName because the map is
        // keyed by that same name.
        TaskStatus taskStatus = taskStatusService.initialize(type, "Triggered " + type.getSimpleName(), arguments);
        // The current context is captured here on the calling thread and passed along with the
        // status record and optional callback.
        asyncTriggerService.runAsync(triggerable, type.getSimpleName(), arguments, taskStatus, ContextUtils.getContext(),
                Optional.ofNullable(callBack));

        return Optional.of(taskStatus.getId());
    }

    public void dispatch(String task, Map<String, ?> parameters) {
        triggerDispatchService.dispatch(task, parameters);
    }

    public void dispatch(List<String> triggers, Map<String, ?> parameters) {
        triggerDispatchService.dispatch(triggers, parameters);
    }

    /**
     * Each configured entry is a regex that must match the whole name via String.matches, e.g.
     * "Import.*" disables "ImportUsers" but not "DoImport"; an empty list leaves every trigger
     * enabled, and the list is fetched on every call.
     */
    private boolean isEnabled(String triggerName) {
        List<String> list = configurationRepository.getList("TriggersDisabled");
        for (String criteria : list) {
            if (triggerName.matches(criteria)) {
                return false;
            }
        }
        return true;
    }

    public Set<String> listTriggerNames() {
        return triggerables.keySet();
    }

    public Triggerable getTriggerable(final String name) {
        return triggerables.get(name);
    }

    /**
     * Unlike the run methods, an unknown name is not checked here, so the null lookup result fails
     * on the getArgs call.
     */
    public List<Arg<?>> getArgs(String name) {
        return getTriggerable(name).getArgs();
    }

}
