package com.calveria.android.common;

import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Base for collection tasks. Since the result type is Void, call() returns null. The fields are
 * public and can also be set through the setters below.
 */
public abstract class CollectorTask implements Callable<Void> {

    public boolean cancelled;

    public String payloadKey;

    public String outputName;
    public boolean required;

    public Set<String> tags;

    public boolean enabled;

    public String endpoint;
    public String requestId;

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setPayloadKey(String payloadKey) {
        this.payloadKey = payloadKey;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

}
