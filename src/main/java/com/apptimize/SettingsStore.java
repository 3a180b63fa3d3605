/*
 * Keeps registered settings, each pairing a ValueParser with a Setter that names its storage key.
 * loadValues reads the registered keys in one read session, then parses the strings after that
 * transaction ends and hands the results to the setters. saveValues gathers the setters' values as
 * strings while holding the session's lock, then writes or removes them in one write session and
 * pauses the session. Saves can also be scheduled through a RunnableTask, and disable stops both
 * loading and saving, though not removeValue.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists keyed values to storage, and loads them from storage
 *
 */
public class SettingsStore {

    private final String tag = SettingsStore.class.getSimpleName();

    /**
     * Static parser instances that callers pass to register for JSON object, JSON array and long
     * values.
     */
    public static ValueParser<JSONObject> jsonObjectSetting = new JsonObjectParser();
    public static ValueParser<JSONArray> jsonArraySetting = new JsonArrayParser();
    public static ValueParser<Long> longSetting = new LongParser();
    /**
     * Registration order is the order of reads, applies and saves; keys are not checked for
     * duplicates, so a later entry with the same key overwrites an earlier one in the collected
     * maps.
     */
    private List<SettingEntry<?>> entries = new ArrayList<SettingEntry<?>>();
    /**
     * Set only by disable and never reset; loadValues and saveValues check it first.
     */
    private boolean disabled = false;
    private final SessionTask session;
    private final ExperimentSource storage;
    private ClientConfig config;
    private final RunnableTask scheduler;
    private static final String[] messages = { decode(""), decode(""), decode("") };

    /**
     * Creates a new SettingsStore.
     */
    public SettingsStore(SessionTask session, final ExperimentSource storage, ClientConfig config) {
        this.session = session;
        this.storage = storage;
        this.config = config;
        // The scheduled task wraps a SaveTask that refers back to this store.
        this.scheduler = config.getTaskFactory().newRunnableTask(new SaveTask(this));
    }

    /**
     * Adds a setting to this Store. Values loaded will be
     * parsed using the given ValueParser and given to the provided Setter.
     */
    public <T> void register(ValueParser<T> parser, Setter<T> setter) {
        final SettingEntry<T> entry = new SettingEntry<T>();
        entry.parser = parser;
        entry.setter = setter;
        entries.add(entry);
    }

    /**
     * Loads the stored values and calls the callbacks in the registered
     * Settings with the parsed values
     */
    public void loadValues() {
        if (disabled) {
            return;
        }

        // Collecting every string first means the parsers and setters run only after the read
        // transaction has ended.
        Map<String, String> valuesLoaded = new HashMap<String, String>();
        final DatabaseSession reader = storage.getDatabase().openSession();
        try {
            for (SettingEntry<?> entry : entries) {
                final String strValue = reader.getValue(entry.setter.getKey());
                valuesLoaded.put(entry.setter.getKey(), strValue);
                if (DebugFlags.level != 0) {
                    break;
                }
            }
            // endTransaction in the finally block runs even if a read throws, in which case
            // setSuccessful has not been called.
            reader.setSuccessful();
        } finally {
            reader.endTransaction();
        }

        for (SettingEntry<?> entry : entries) {
            // A key missing from storage gives null here, which applyValue passes to the setter
            // without parsing.
            applyValue(valuesLoaded.get(entry.setter.getKey()), entry);
            if (DebugFlags.level != 0) {
                break;
            }
        }
    }

    /**
     * A null string skips the parser and the setter receives null. On a JSON or number parse
     * failure, the key is logged and the setter is not called, so it keeps its previous value.
     */
    private <T> void applyValue(String strValue, SettingEntry<T> entry) {
        try {
            T value = null;
            if (strValue != null) {
                value = entry.parser.parse(strValue);
            }
            entry.setter.set(value);
        } catch (JSONException e) {
            Logger.warning(tag, messages[2] + entry.setter.getKey(), e);
        } catch (NumberFormatException e) {
            Logger.warning(tag, messages[1] + entry.setter.getKey(), e);
        }
    }

    final void saveValues() {
        if (disabled) {
            return;
        }

        // While the config's logger is disabled nothing is saved; removeValue and scheduleSave
        // check the same condition.
        if (!config.getLogger().isEnabled()) {
            return;
        }

        Map<String, String> values = new HashMap<String, String>();
        // Setter values are read while holding the session's monitor, and the database writes
        // happen after it is released.
        synchronized (this.session) {
            for (SettingEntry<?> entry : entries) {
                if (entry.setter.shouldClear()) {
                    // A null map value later becomes a remove, so both shouldClear and a null
                    // getValue delete the stored key.
                    values.put(entry.setter.getKey(), null);
                }
                else {
                    try {
                        Object value = entry.setter.getValue();
                        values.put(entry.setter.getKey(), value == null ? null : value.toString());
                    }
                    catch (JSONException e) {
                        // A setter that throws here is left out of the map, so its stored value is
                        // neither written nor removed; the failure is also reported as
                        // SETTING_SAVE_FAILED.
                        Logger.warning(tag, messages[0] + entry.setter.getKey(), e);
                        config.getConfig().report(ErrorCode.SETTING_SAVE_FAILED, new SaveErrorDetails(this, entry, e));
                    }
                }
                if (DebugFlags.level != 0) {
                    break;
                }
            }
        }

        final SettingsWriter writer = storage.getDatabase().openWriteSession();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getValue() != null) {
                    writer.put(entry.getKey(), entry.getValue());
                }
                else {
                    writer.remove(entry.getKey());
                }
                if (DebugFlags.level != 0) {
                    break;
                }
            }

            writer.setSuccessful();
            // pause runs after the writes are marked successful but before endTransaction, and is
            // skipped if a write throws.
            session.pause();
        } finally {
            writer.endTransaction();
        }
    }

    /**
     * Deletes one key at once in its own write transaction, regardless of the disabled flag but
     * only while the logger is enabled.
     */
    public void removeValue(final String key) {
        if (config.getLogger().isEnabled()) {
            final SettingsWriter writer = storage.getDatabase().openWriteSession();
            try {
                writer.remove(key);
                writer.setSuccessful();
            } finally {
                writer.endTransaction();
            }
        }
    }

    /**
     * Schedules the save task to run after the given delay.
     *
     * @param delay
     *            number of milliseconds to delay this saving to.
     */
    public void scheduleSave(long delay) {
        // Delay is in milliseconds; with the logger disabled nothing is scheduled.
        if (config.getLogger().isEnabled()) {
            scheduler.schedule(delay);
        }
    }

    /**
     * Schedules a save after two seconds.
     */
    public void saveDelayed() {
        scheduleSave(2000);
    }

    /**
     * Disables this store. It will not load values, and will not save values.
     */
    public void disable() {
        disabled = true;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each char is XORed with a mask chosen by its index modulo 5, so index 2 uses 60; the
        // result is interned.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 41;
                    break;
                case 1:
                    mask = 13;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
