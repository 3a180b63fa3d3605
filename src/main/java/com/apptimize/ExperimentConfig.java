/*
 * Holds one parsed experiment configuration: target groups, a rule source and a rule context,
 * override records, event definitions and optional metadata. fromJson builds it from a JSON object
 * in which every section except the rules is optional. toJson writes it back and leaves out empty
 * lists and absent metadata. The source's and context's rules are exposed as active and pending
 * items. Overrides and events form the predicate children that a ProjectSettings visitor reaches
 * through matches.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExperimentConfig implements SnapshotSource, Predicate {
    private static final String[] strings;

    static {
        strings = new String[]{"", "", "", "", "", "", "", ""};
    }

    private final DefaultSettings metadata;
    private final RuleSource ruleSource;
    private final TargetGroups targetGroups;
    private final RuleContext ruleContext;
    private final List<ExperimentRecord> overrides;
    private final List<EventDefinition> events;

    private ExperimentConfig(TargetGroups targetGroups, RuleSource ruleSource,
                             RuleContext ruleContext,
                             List<ExperimentRecord> overrides, List<EventDefinition> events,
                             DefaultSettings metadata) {
        this.targetGroups = targetGroups;
        this.ruleSource = ruleSource;
        this.ruleContext = ruleContext;
        this.overrides = overrides;
        this.events = events;
        this.metadata = metadata;
    }

    /**
     * Missing target groups, overrides or events give empty lists, and missing metadata gives
     * null; an array element that is not an object makes getJSONObject throw JSONException, which
     * propagates.
     */
    public static ExperimentConfig fromJson(JSONObject json, ClientConfig warnings) throws JSONException {
        TargetGroups targetGroups = TargetGroups.empty();
        JSONArray encodedTargetGroups = json.optJSONArray(strings[1]);
        if (encodedTargetGroups != null) {
            targetGroups = TargetGroups.fromJson(encodedTargetGroups);
        }
        // Both read from the whole object rather than from a nested section, and get the warnings
        // object like the record and event parsers.
        RuleSource variants = RuleSource.fromJson(json, warnings);
        RuleContext context = RuleContext.fromJson(json, warnings);

        List<ExperimentRecord> overrides = new ArrayList<>();
        JSONArray encodedOverrides = json.optJSONArray(strings[3]);
        if (encodedOverrides != null) {
            for (int i = 0; i != encodedOverrides.length(); ++i) {
                overrides.add(ExperimentRecord.fromJson(encodedOverrides.getJSONObject(i), warnings));
            }
        }

        List<EventDefinition> events = new ArrayList<>();
        JSONArray encodedEvents = json.optJSONArray(strings[2]);
        if (encodedEvents != null) {
            for (int i = 0; i != encodedEvents.length(); ++i) {
                events.add(EventDefinition.fromJson(encodedEvents.getJSONObject(i), warnings));
            }
        }

        // Stays null when the section is absent, so callers of getMetadata must handle null.
        DefaultSettings metadata = null;
        JSONObject encodedMetadata = json.optJSONObject(strings[0]);
        if (encodedMetadata != null) {
            metadata = DefaultSettings.fromJson(encodedMetadata);
        }

        return new ExperimentConfig(targetGroups, variants, context, overrides, events, metadata);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Empty sections are left out instead of being written as empty arrays.
        if (!targetGroups.getRules().isEmpty()) {
            JSONArray encodedTargetGroups = targetGroups.toJson();
            json.put(strings[6], encodedTargetGroups);
        }

        // The rule source and context add their own fields directly to this object.
        ruleSource.writeJson(json);

        ruleContext.writeJson(json);

        if (!overrides.isEmpty()) {
            JSONArray encodedOverrides = new JSONArray();
            for (ExperimentRecord override : overrides) {
                encodedOverrides.put(override.toJson());
            }
            json.put(strings[4], encodedOverrides);
        }

        if (!events.isEmpty()) {
            JSONArray encodedEvents = new JSONArray();
            for (EventDefinition event : events) {
                encodedEvents.put(event.toJson());
            }
            json.put(strings[7], encodedEvents);
        }

        if (metadata != null) {
            json.put(strings[5], metadata.toJson());
        }

        return json;
    }

    @Override
    public List<FilterRule> getActiveItems() {
        return ruleSource.getAllRules();
    }

    @Override
    public List<FilterRule> getPendingItems() {
        return ruleContext.getRules();
    }

    public TargetGroups getTargetGroups() {
        return targetGroups;
    }

    public List<ExperimentRecord> getOverrides() {
        // Returns the stored list itself, so changes made by a caller alter this config.
        return overrides;
    }

    public List<EventDefinition> getEvents() {
        return events;
    }

    public DefaultSettings getMetadata() {
        return metadata;
    }

    @Override
    public boolean matches(ProjectSettings visitor) {
        // Hands itself to the visitor, which picks the overload for this type.
        return visitor.matches(this);
    }

    @Override
    public List<Predicate> getChildren() {
        // Overrides first, then events; each call builds a new snapshot, so later changes to
        // either list do not show in a list already returned.
        List<Predicate> children = new ArrayList<>();
        children.addAll(getOverrides());
        children.addAll(getEvents());
        return Collections.unmodifiableList(children);
    }
}
