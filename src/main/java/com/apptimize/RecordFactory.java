/*
 * Turns conditions into actions and experiment records. buildItems maps each known condition
 * subtype to a one-element list holding a matching action, or to a list of ValueActions for a list
 * condition; it returns null when a string, int or double value is null and throws on any other
 * subtype. buildRecord wraps those actions in a record with empty rules, using the condition's
 * timestamp as the id and a type made of a fixed prefix plus that timestamp, and buildEntry pairs
 * the record with the entry's metadata. recordByTime and recordKeyed store results in
 * caller-supplied maps, keyed by timestamp or by action key.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RecordFactory {

    private static final String[] encodedStrings = new String[]{
            decode(""), decode("")
    };

    // Strings are stored XOR-ed with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Entries that build no record are skipped, and entries sharing a timestamp overwrite each
     * other, the last one put winning.
     */
    public static void recordByTime(NamedEntry record, Map<Long, StatePair> result) {
        final long time = record.condition.getTimestamp();
        final StatePair eventWrapper = buildEntry(record);
        if (eventWrapper != null) {
            result.put(time, eventWrapper);
        }
    }

    /**
     * Only the first action of the built record is used, and only when it is a KeyedAction; its
     * key indexes both maps, so a repeated key keeps the latest action and timestamp.
     */
    public static void recordKeyed(final NamedEntry record,
                                   Map<String, KeyedAction> results,
                                   Map<String, Long> timeStamps) {
        final String name = record.name;
        final long timestamp = record.condition.getTimestamp();
        final StatePair eventWrapper = buildEntry(record);
        if (eventWrapper != null && !eventWrapper.entity.getItems().isEmpty()) {
            final Action action = eventWrapper.entity.getItems().get(0);
            if (action instanceof KeyedAction) {
                KeyedAction keyedAction = (KeyedAction) action;
                results.put(keyedAction.getKey(), keyedAction);
                timeStamps.put(keyedAction.getKey(), timestamp);
            }
        }
    }

    // Collect items with matching keys
    public static Map<String, KeyedAction> collectByKeys(Container input, Set<String> keys) {
        final int c = Condition.stopFlag;
        // Returns an empty map when the container's experiment isn't a ListHolder. Entries are
        // chosen by their own key, but results are keyed by the built action's key, and entries
        // with a null condition or whose first built action isn't keyed are skipped.
        final Map<String, KeyedAction> results = new HashMap<>();
        if (input.getExperiment() instanceof ListHolder) {
            final List<NamedEntry> items = ((ListHolder) input.getExperiment()).getEntries();
            for (NamedEntry item : items) {
                if (keys.contains(item.getKey())) {
                    final Condition condition = item.getCondition();
                    if (condition != null) {
                        // An unrecognised condition subtype makes buildItems throw
                        // IllegalArgumentException, which propagates out of this method.
                        final List<Action> built = buildItems(condition, item.getKey());
                        final Action action = built == null || built.isEmpty() ? null : built.get(0);
                        if (action != null && action instanceof KeyedAction) {
                            final KeyedAction keyedAction = (KeyedAction) action;
                            results.put(keyedAction.getKey(), keyedAction);
                        }
                    }
                }
                if (c != 0) {
                    break;
                }
            }
        }
        return results;
    }

    /**
     * Null when buildItems returned null, that is for a string, int or double condition with no
     * value.
     */
    public static StatePair buildEntry(NamedEntry record) {
        final ExperimentRecord experimentRecord = buildRecord(record.condition, record.name);
        if (experimentRecord != null) {
            return new StatePair(experimentRecord, record.metadata);
        }
        return null;
    }

    // Create ExperimentRecord for a condition
    private static ExperimentRecord buildRecord(Condition condition, String name) {
        // The timestamp is both the record id and the suffix of its type; a timestamp of 42 gives
        // the fixed prefix followed by "42".
        final long timestamp = condition.getTimestamp();
        final String type = encodedStrings[1] + String.valueOf(timestamp);
        final List<Action> items = buildItems(condition, name);
        // Null items mean the condition had no value, so no record is made; an empty list from a
        // list condition with no clauses still yields a record.
        if (items != null) {
            return new ExperimentRecord(RuleSource.EMPTY, RuleContext.EMPTY,
                    timestamp, null, name, type, items, null);
        }
        return null;
    }

    // Build a list of Actions from a condition
    public static List<Action> buildItems(Condition condition, String name) {
        final int c = Condition.stopFlag;
        if (condition instanceof BooleanCondition) {
            BooleanCondition booleanCondition = (BooleanCondition) condition;
            return Collections.<Action>singletonList(new ObjectAction(name,
                    booleanCondition.getValue(), false, RuleSource.EMPTY, RuleContext.EMPTY));
        }
        if (condition instanceof StringCondition) {
            final String value = ((StringCondition) condition).getValue();
            if (value != null) {
                return Collections.<Action>singletonList(new TextAction(name,
                        value, false, RuleSource.EMPTY, RuleContext.EMPTY));
            }
            return null;
        }
        if (condition instanceof IntCondition) {
            final Integer value = ((IntCondition) condition).getValue();
            if (value != null) {
                return Collections.<Action>singletonList(new IntAction(name,
                        value, false, RuleSource.EMPTY, RuleContext.EMPTY));
            }
            return null;
        }
        if (condition instanceof DoubleCondition) {
            final Double value = ((DoubleCondition) condition).getValue();
            if (value != null) {
                return Collections.<Action>singletonList(new DoubleAction(name,
                        value, false, RuleSource.EMPTY, RuleContext.EMPTY));
            }
            return null;
        }
        // Produces one ValueAction per clause, walking the groups in order, each with empty rules.
        if (condition instanceof ListCondition) {
            ListCondition listCondition = (ListCondition) condition;
            List<Action> items = new ArrayList<>();
            final Iterable<Group> groups = listCondition.getValue();
            for (Group group : groups) {
                for (Clause clause : group.clauseSet.clauses) {
                    items.add(new ValueAction(clause, RuleSource.EMPTY, RuleContext.EMPTY));
                    if (c != 0) {
                        break;
                    }
                }
                if (c != 0) {
                    break;
                }
            }
            return items;
        }
        // Any other Condition subtype, and a null condition, since instanceof is false for null,
        // end here.
        throw new IllegalArgumentException(encodedStrings[0]);
    }
}
