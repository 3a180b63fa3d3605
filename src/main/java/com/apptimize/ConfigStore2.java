package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the visual changes for one node of the view tree, with those of its child selectors
public class ConfigStore2 {
    private final Integer id;
    private final Collection<Action> actions;
    private final List<Trigger> triggers;
    private final Map<ViewSelector, ConfigStore2> children;

    public ConfigStore2(Integer id, Collection<Action> actions, List<Trigger> triggers, Map<ViewSelector, ConfigStore2> children) {
        this.id = id;
        this.actions = actions;
        this.triggers = triggers;
        this.children = children;
    }

    public static ConfigStore2 empty() {
        return new ConfigStore2(null, new ArrayList<Action>(), new ArrayList<Trigger>(), new HashMap<ViewSelector, ConfigStore2>());
    }

    public boolean isEmpty() {
        return actions.isEmpty() && triggers.isEmpty() && children.isEmpty();
    }

    public Collection<Action> getActions() {
        return actions;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public Integer getId() {
        return id;
    }

    public ConfigStore2 resolve(ViewSelector selector, StateBuilder builder) {
        ConfigStore2 state = children.get(selector);
        if (state == null) {
            return empty();
        }
        for (Action action : state.actions) {
            builder.apply(action);
        }
        return state;
    }
}
