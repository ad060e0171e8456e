/*
 * Carries the fields of a message target config create or update request, plus the user and
 * comment of the change. The @NotNull constraints take effect only when a validator checks the
 * object. filters, throttling, retryLimit and maxConcurrency may be null, and properties is never
 * null.
 */
package fi.valnotia.basics.spring.messaging.model;

import fi.valnotia.basics.spring.messaging.entity.MessageTargetConfig;

import jakarta.validation.constraints.NotNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A message target config as created or updated, with who changed it and why.
 */
public class MessageTargetConfigRequestModel {
    /**
     * Checked only by bean validation, so code that builds this object by hand may still leave it
     * null; the same holds for messageType, targetSystem, uri and retryDelayMs.
     */
    @NotNull
    private MessageTargetConfig.TargetState state;
    private String filters;
    @NotNull
    private String messageType;
    @NotNull
    private String targetSystem;
    private String throttling;
    @NotNull
    private String uri;
    /**
     * Boxed, unlike what a primitive would allow, so null can mean the value was not given; the
     * same holds for maxConcurrency.
     */
    private Integer retryLimit;
    @NotNull
    private Long retryDelayMs;
    private Integer maxConcurrency;
    /**
     * Starts as an empty LinkedHashMap, which keeps properties in insertion order.
     */
    private Map<String, String> properties = new LinkedHashMap<>();
    private String modUser;
    private String modComment;

    public MessageTargetConfig.TargetState getState() {
        return state;
    }

    public void setState(MessageTargetConfig.TargetState state) {
        this.state = state;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getTargetSystem() {
        return targetSystem;
    }

    public void setTargetSystem(String targetSystem) {
        this.targetSystem = targetSystem;
    }

    public String getThrottling() {
        return throttling;
    }

    public void setThrottling(String throttling) {
        this.throttling = throttling;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Integer getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(Integer retryLimit) {
        this.retryLimit = retryLimit;
    }

    public Long getRetryDelayMs() {
        return retryDelayMs;
    }

    public void setRetryDelayMs(Long retryDelayMs) {
        this.retryDelayMs = retryDelayMs;
    }

    public Integer getMaxConcurrency() {
        return maxConcurrency;
    }

    public void setMaxConcurrency(Integer maxConcurrency) {
        this.maxConcurrency = maxConcurrency;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // Null becomes an empty LinkedHashMap, so getProperties never returns null. A map that is
        // passed in is stored as is, not copied.
        this.properties = properties == null ? new LinkedHashMap<>() : properties;
    }

    public String getModUser() {
        return modUser;
    }

    public void setModUser(String modUser) {
        this.modUser = modUser;
    }

    public String getModComment() {
        return modComment;
    }

    public void setModComment(String modComment) {
        this.modComment = modComment;
    }
}
