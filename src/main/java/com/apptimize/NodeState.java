/*
 * A state is created at the root with an empty path. For each child view, resolve builds the
 * child's state by extending the path, while the full clause list and the setter pass down the
 * tree unchanged. At each step, every clause that matches the extended path has its actions
 * applied through the builder. The matches are ordered by SpecificityComparator, using each
 * clause's selector size. The actions and triggers lists start empty and are only handed out
 * through their getters.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// the visual changes that reach one node of the view tree: the enrolled clauses, matched against the node's path
public class NodeState {
    private final Integer id = null;
    private final Collection<Action> actions = new ArrayList<Action>();
    private final List<Trigger> triggers = new ArrayList<Trigger>();
    private final List<Clause> clauses;
    private final List<ViewSelector> path;
    private final ValueSetter setter;

    NodeState(List<Clause> clauses, List<ViewSelector> path, ValueSetter setter) {
        this.clauses = clauses;
        this.path = path;
        this.setter = setter;
    }

    /**
     * The empty state has no clauses and no setter, so resolving from it matches nothing and
     * records no variant.
     */
    public static NodeState empty() {
        return of(new ArrayList<Clause>(), null);
    }

    // the state at the root of a tree: a clause that picks a view counts as its variant's run through the setter
    static NodeState of(List<Clause> clauses, ValueSetter setter) {
        return new NodeState(clauses, new ArrayList<ViewSelector>(), setter);
    }

    /**
     * Clauses count too, so a state that still carries clauses is not empty even with no actions
     * or triggers.
     */
    public boolean isEmpty() {
        return actions.isEmpty() && triggers.isEmpty() && clauses.isEmpty();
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

    // the state of the child whose view has the selector: the clauses that pick it apply, the most specific last
    public NodeState resolve(ViewSelector selector, StateBuilder builder) {
        // A copy is extended, so the parent's path stays unchanged for its other children.
        List<ViewSelector> childPath = new ArrayList<>(path);
        childPath.add(selector);
        List<Clause> matched = new ArrayList<>();
        Map<MatchCandidate, Integer> specificities = new HashMap<>();
        for (Clause clause : clauses) {
            if (clause.matches(childPath)) {
                matched.add(clause);
                specificities.put(clause, clause.selector.size());
            }
        }
        Collections.sort(matched, new SpecificityComparator(this, specificities));
        for (Clause clause : matched) {
            for (Action action : clause.actions) {
                builder.apply(action);
            }
            // Every matched clause reports its variant id, so with several matches the one sorted
            // last leaves the final value in the setter.
            if (setter != null) {
                setter.setLongValue(clause.variantId);
            }
        }
        return new NodeState(clauses, childPath, setter);
    }
}
