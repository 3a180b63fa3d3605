/*
 * Acts as a front door to the experiment runtime, passing work to the ExperimentManager,
 * DashboardConnector and ClientConfig it is built with. It picks and runs a test's variant method
 * by reflection, falling back to baseline() when lookup or access fails, and resolves typed
 * variables that fall back to their defaults on any mismatch. Metric, event and attribute calls
 * are passed on; attribute changes also push keys through the connector. Static helpers check and
 * read settings from a Properties object against a whitelist and two alias tables. These tables
 * and every message or name text come from masked strings that decode unmasks at class load.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {
    /**
     * Shared text table read only by position, as strings[n], from every method; entries 0 through
     * 70 are used, so inserting or reordering entries shifts every lookup.
     */
    private static final String[] strings = {
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")), decode(prepareChars("")),
            decode(prepareChars(""))
    };
    private static final String TAG = ApptimizeManager.class.getSimpleName();
    public static String label = decode(prepareChars(""));
    /**
     * Whitelist checked by trimProperties; any property name missing from it makes that method
     * throw.
     */
    static final Set<String> allowedKeys;
    /**
     * Alias table used by getAppKey through lookupAlias; a property value that is not one of its
     * keys is rejected with an exception rather than returned as null.
     */
    static final Map<String, String> keyAliases;
    /**
     * Alias table that getRegion applies to its fallback property; getCacheTimeout and
     * getUpdateInterval depend on it indirectly through getRegion.
     */
    static final Map<String, String> valueAliases;
    private final Context context;
    private final DashboardConnector connector;
    private final ExperimentSource mainSource;
    private final ClientConfig engine;
    private final ExperimentManager experimentManager;
    private final Properties properties;
    private final ApptimizeOptions options;
    private final String apiKey;
    private final ExperimentSource cancelledSource;

    static {
        // The static initializer runs after strings, TAG and label in source order. Each
        // collection is wrapped unmodifiable, so the shared tables cannot change after class init.
        HashSet hashSet = new HashSet();
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        hashSet.add(decode(prepareChars("")));
        allowedKeys = Collections.unmodifiableSet(hashSet);
        HashMap hashMap = new HashMap();
        hashMap.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap.put(decode(prepareChars("")), decode(prepareChars("")));
        keyAliases = Collections.unmodifiableMap(hashMap);
        HashMap hashMap2 = new HashMap();
        hashMap2.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap2.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap2.put(decode(prepareChars("")), decode(prepareChars("")));
        hashMap2.put(decode(prepareChars("")), decode(prepareChars("")));
        valueAliases = Collections.unmodifiableMap(hashMap2);
    }

    /**
     * Only stores its collaborators. When ClientConfig.stopOnError is set, each construction
     * inverts the global Logger.forceLog flag, so two such constructions restore its earlier
     * value.
     */
    public ApptimizeManager(ExperimentManager experimentManager, DashboardConnector connector, ClientConfig taskEngine, Context context, String apiKey, ExperimentSource mainSource, ExperimentSource cancelledSource, ApptimizeOptions options, Properties properties) {
        this.experimentManager = experimentManager;
        this.connector = connector;
        this.engine = taskEngine;
        this.context = context;
        this.apiKey = apiKey;
        this.mainSource = mainSource;
        this.cancelledSource = cancelledSource;
        this.options = options;
        this.properties = properties;
        if (ClientConfig.stopOnError) {
            Logger.forceLog = !Logger.forceLog;
        }
    }

    /**
     * Returns, rather than throws, any RuntimeException raised by the variant, by baseline() or by
     * this code; it returns null on success or on a handled fallback. A null action means the
     * default name strings[27] is used and no enrollment is recorded.
     */
    public static RuntimeException runTestMethod(ApptimizeTest test, NamedSetting action, String featureName, ExperimentManager experimentManager) {
        boolean stopOnError = ClientConfig.stopOnError;
        String methodName = strings[27];
        try {
            if (action != null) {
                methodName = action.getName();
            }
            Method method;
            try {
                // getMethod finds only public, zero-argument methods, inherited ones included.
                method = test.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e2) {
                method = null;
                // Fall back to an alternative spelling of the method name
                String baselineMethodName = null;
                String reportName = methodName;
                // The name is rewritten once by substring replacement, based on which marker it
                // contains. The first branch still reports the original name in the error; the
                // second reports the rewritten one.
                if (methodName.contains(strings[9])) {
                    baselineMethodName = methodName.replace(strings[3], strings[14]);
                } else if (methodName.contains(strings[22])) {
                    baselineMethodName = methodName.replace(strings[26], strings[19]);
                    reportName = baselineMethodName;
                }
                if (baselineMethodName != null) {
                    try {
                        method = test.getClass().getMethod(baselineMethodName);
                        methodName = baselineMethodName;
                    } catch (NoSuchMethodException e3) {
                        method = null;
                    }
                }
                // Neither spelling resolved, so baseline() runs. If baseline throws, the outer
                // catch returns that exception, and its log uses the methodName set below.
                if (method == null) {
                    Logger.errorTagged(TAG, strings[10] + reportName + strings[23] + featureName + strings[30]);
                    // reported if the baseline itself fails
                    methodName = strings[16];
                    test.baseline();
                    return null;
                }
            }
            if (action != null) {
                Logger.infoTagged(TAG, strings[1] + featureName + strings[12] + methodName + strings[8]);
            }
            // A method that declares any checked exception is never invoked, because its result
            // could not be returned as a RuntimeException; baseline() runs instead. With
            // stopOnError set, only the first declared type is examined before the loop exits.
            Class<?>[] exceptions = method.getExceptionTypes();
            for (Class<?> exception : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.errorTagged(TAG, strings[29] + methodName + strings[32] + featureName + strings[5]);
                    methodName = strings[24];
                    test.baseline();
                    return null;
                }
                if (stopOnError) {
                    break;
                }
            }
            if (action != null && experimentManager != null) {
                // Enrollment happens before invoke, so participation is recorded even if the
                // variant then throws.
                experimentManager.enroll(Action.buildKey(strings[13], null, featureName));
            }
            try {
                method.invoke(test);
                return null;
            } catch (IllegalAccessException e5) {
                Logger.errorTagged(TAG, strings[6] + methodName + strings[20] + featureName + strings[15], e5);
                methodName = strings[4];
                test.baseline();
                return null;
            } catch (InvocationTargetException ite) {
                // A RuntimeException cause is unwrapped and handed back to the caller. Other
                // causes, such as an Error or a checked exception, are logged and swallowed with a
                // null result, and baseline() is not run in this case.
                if (ite.getCause() instanceof RuntimeException) {
                    Logger.errorTagged(TAG, strings[28] + methodName + strings[7] + featureName + strings[18], ite);
                    return (RuntimeException) ite.getCause();
                }
                Logger.errorTagged(TAG, strings[11] + methodName + strings[31] + featureName + strings[17], ite);
                return null;
            }
        } catch (RuntimeException e6) {
            Logger.errorTagged(TAG, strings[2] + methodName + strings[21] + featureName + strings[25], e6);
            return e6;
        }
    }

    /**
     * Only a NamedSetting found under the feature's key supplies the method to run. Any other
     * result leaves action null, so runTestMethod falls back to the default method name without
     * enrolling. A failure during the lookup skips runTestMethod and calls baseline() directly.
     */
    public RuntimeException runTest(String featureName, ApptimizeTest test) {
        NamedSetting action = null;
        try {
            KeyedAction variable = this.experimentManager.getVariable(Action.buildKey(strings[64], null, featureName));
            if (variable == null) {
                Logger.debugTagged(TAG, strings[61] + featureName + strings[62]);
            }
            // With stopOnError set, a missing variable also enters this branch and logs the info
            // message, but action still stays null.
            if (variable != null || ClientConfig.stopOnError) {
                if (variable instanceof NamedSetting) {
                    action = (NamedSetting) variable;
                } else {
                    Logger.infoTagged(TAG, strings[63] + featureName + strings[65]);
                }
            }
        } catch (Exception e) {
            Logger.warning(TAG, strings[60], e);
            try {
                test.baseline();
                return null;
            } catch (RuntimeException e2) {
                return e2;
            }
        }
        return runTestMethod(test, action, featureName, this.experimentManager);
    }

    public ExperimentManager getExperimentManager() {
        return this.experimentManager;
    }

    public DashboardConnector getConnector() {
        return this.connector;
    }

    public void trackEvent(String userAction) {
        this.experimentManager.logEvent(userAction);
    }

    public void setNumber(String key, double number) {
        this.experimentManager.setMetric(key, number);
    }

    public void addNumber(String key, double number) {
        this.experimentManager.trackMetric(key, number);
    }

    public void trackAction(String action, SyncKey eventGroupKey, Map<String, Object> eventSignificance) {
        // The copy shields the logged event from later changes the caller makes to its map; a null
        // map makes the HashMap constructor throw NullPointerException.
        HashMap copy = new HashMap(eventSignificance);
        this.experimentManager.logTrackedEvent(action, eventGroupKey, copy);
    }

    /**
     * Checks run in order: the variable exists, its type matches, then its nested type matches
     * when one is declared. Every mismatch reports VARIABLE_TYPE_MISMATCH and returns the default
     * without enrolling, so enrollment happens only for values that pass all checks.
     */
    public <T> T getVariable(ApptimizeVar<T> variable) {
        boolean stopOnError = ClientConfig.stopOnError;
        T defaultValue = (T) VarAccessors.getDefaultValue(variable);
        String name = VarAccessors.getQualifiedName(variable);
        KeyedAction action = this.experimentManager.getVariable(name);
        if (action == null) {
            Logger.debugTagged(TAG, strings[45] + Action.describe(name) + strings[52]);
            return defaultValue;
        }
        if (!action.getType().equals(VarAccessors.getType(variable))) {
            Logger.errorTagged(TAG, strings[50] + Action.describe(name) + strings[51] + action.getType() + strings[48]);
            this.engine.getConfig().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
            return defaultValue;
        }
        String typeName = VarAccessors.getNestedType(variable);
        if (typeName != null) {
            if (!(action instanceof NestedTypeAction)) {
                Logger.errorTagged(TAG, strings[47] + Action.describe(name) + strings[54]);
                this.engine.getConfig().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }
            String jsonName = ((NestedTypeAction) action).getNestedType();
            if (!typeName.equals(jsonName)) {
                Logger.errorTagged(TAG, strings[49] + Action.describe(name) + strings[43] + jsonName + strings[46]);
                this.engine.getConfig().report(ErrorCode.VARIABLE_TYPE_MISMATCH);
                return defaultValue;
            }
        }
        this.experimentManager.enroll(name);
        T value;
        // When the action asks for the default, the caller's default wins unless stopOnError was
        // set at entry, in which case the action's own value is returned.
        if (action.useDefaultValue()) {
            value = defaultValue;
            if (stopOnError) {
                value = (T) action.getValue();
            }
        } else {
            value = (T) action.getValue();
        }
        Logger.infoTagged(TAG, strings[53] + Action.describe(name) + strings[44] + value + "");
        // With Logger.forceLog set, the global stopOnError becomes the inverse of the value read
        // at the start of this call.
        if (Logger.forceLog) {
            ClientConfig.stopOnError = !stopOnError;
        }
        return value;
    }

    public void setValue(String key, Object value) {
        this.experimentManager.setAttribute(key, value);
        // Each attribute mutation is followed by sendKeys when a connector exists; the three
        // methods below repeat this order so the change is pushed right after it is stored.
        DashboardConnector scopedAttributesClient = getConnector();
        if (scopedAttributesClient != null) {
            scopedAttributesClient.sendKeys();
        }
    }

    public void setValueFor(AttributeType scope, String key, Object value) {
        this.experimentManager.setScopedAttribute(scope, key, value);
        DashboardConnector scopedAttributesClient = getConnector();
        if (scopedAttributesClient != null) {
            scopedAttributesClient.sendKeys();
        }
    }

    public void setValues(AttributeType scope, Map<String, Object> values) {
        this.experimentManager.setAttributes(scope, values);
        DashboardConnector scopedAttributesClient = getConnector();
        if (scopedAttributesClient != null) {
            scopedAttributesClient.sendKeys();
        }
    }

    public void clearFor(AttributeType scope) {
        this.experimentManager.clearAttributes(scope);
        DashboardConnector scopedAttributesClient = getConnector();
        if (scopedAttributesClient != null) {
            scopedAttributesClient.sendKeys();
        }
    }

    public Map<String, Object> getDataFor(AttributeType scope) {
        return this.experimentManager.getAttributesByScope(scope);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return this.experimentManager.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return this.experimentManager.getExperimentDetails();
    }

    /**
     * Returns the experiment manager's getApiKey result, not this instance's apiKey field.
     */
    public String getUserId() {
        return this.experimentManager.getApiKey();
    }

    /**
     * Passes the listener to a setter on the experiment manager, unlike the processed listeners,
     * which use add and remove.
     */
    public void addRunListener(Apptimize.OnExperimentRunListener listener) {
        this.experimentManager.setExperimentRunListener(listener);
    }

    public void addProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.experimentManager.addProcessedListener(processedListener);
    }

    public void removeProcessedListener(Apptimize.OnExperimentsProcessedListener processedListener) {
        this.experimentManager.removeProcessedListener(processedListener);
    }

    /**
     * Checks each property name against allowedKeys and trims whitespace around its value in
     * place. The first name that fails, or whose getProperty is null, throws with the key
     * appended; keys already handled stay trimmed. With stopOnError set, only the first enumerated
     * key is handled.
     */
    public static void trimProperties(Properties properties) {
        boolean stopOnError = ClientConfig.stopOnError;
        Enumeration<?> keys = properties.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = properties.getProperty(key);
            if (value == null || !allowedKeys.contains(key)) {
                throw new InvalidPropertyException(strings[55] + key);
            }
            properties.setProperty(key, value.trim());
            if (stopOnError) {
                break;
            }
        }
    }

    public static String getAppKey(Properties properties) {
        // When the property at strings[57] is present, the value of strings[56] is returned
        // unchanged. Otherwise the other property is mapped through keyAliases, and the result is
        // null when that property is absent too.
        return properties.containsKey(strings[57]) ? properties.getProperty(strings[56]) : lookupAlias(properties, strings[58], keyAliases);
    }

    /**
     * Gives a direct value priority, as getAppKey does; the fallback goes through valueAliases and
     * may throw on an unknown value.
     */
    public static String getRegion(Properties properties) {
        if (properties.containsKey(strings[42])) {
            return properties.getProperty(strings[40]);
        }
        String alias = lookupAlias(properties, strings[41], valueAliases);
        return alias;
    }

    public static String getPlatform(Properties properties) {
        return properties.containsKey(strings[34]) ? properties.getProperty(strings[33]) : null;
    }

    /**
     * Absent key gives null, while a present key with an unlisted value throws. For example, with
     * a map of "a" to "A", value "a" returns "A" and value "b" throws InvalidPropertyException
     * naming the key and the value.
     */
    private static String lookupAlias(Properties properties, String key, Map<String, String> map) {
        if (!properties.containsKey(key)) {
            return null;
        }
        String value = properties.getProperty(key);
        if (!map.containsKey(value)) {
            throw new InvalidPropertyException(strings[36] + key + strings[35] + value);
        }
        String canonicalString = map.get(value);
        return canonicalString;
    }

    /**
     * Read only when getRegion resolves to non-null; otherwise null is returned even if the
     * timeout property is set. Text that does not parse as a long throws. Values below 3000 are
     * raised to 3000 with a warning, so "1500" or "-1" gives 3000 and "5000" gives 5000.
     */
    public static Long getCacheTimeout(Properties properties) {
        Long returnTime;
        if (getRegion(properties) == null) {
            return null;
        }
        String propertyString = properties.getProperty(strings[70]);
        if (propertyString == null) {
            return null;
        }
        try {
            returnTime = Long.valueOf(Long.parseLong(propertyString));
        } catch (NumberFormatException e) {
            throw new InvalidPropertyException(strings[68]);
        }
        if (returnTime == null) {
            return null;
        }
        if (returnTime.longValue() < 3000) {
            returnTime = 3000L;
            Logger.warningTagged(TAG, strings[69]);
        }
        return returnTime;
    }

    /**
     * Follows getCacheTimeout's rules exactly: it needs a region, throws on bad numbers and raises
     * values under 3000 to 3000, but uses its own property and messages.
     */
    public static Long getUpdateInterval(Properties properties) {
        Long returnTime;
        if (getRegion(properties) == null) {
            return null;
        }
        String propertyString = properties.getProperty(strings[38]);
        if (propertyString == null) {
            return null;
        }
        try {
            returnTime = Long.valueOf(Long.parseLong(propertyString));
        } catch (NumberFormatException e) {
            throw new InvalidPropertyException(strings[39]);
        }
        if (returnTime == null) {
            return null;
        }
        if (returnTime.longValue() < 3000) {
            returnTime = 3000L;
            Logger.warningTagged(TAG, strings[37]);
        }
        return returnTime;
    }

    /**
     * Tri-state result: null when the property is unset. Boolean.valueOf yields true only for
     * "true" in any letter case, so text like "yes" gives false.
     */
    public static Boolean getDebugMode(Properties properties) {
        String debugMode = properties.getProperty(strings[59]);
        if (debugMode != null) {
            return Boolean.valueOf(debugMode);
        }
        return null;
    }

    public static String getAppVersion(Properties properties) {
        return properties.getProperty(strings[66]);
    }

    /**
     * An unset property means false, and so does any text other than "true" in any case.
     */
    public static boolean isLoggingEnabled(Properties properties) {
        String loggingEnabledOverride = properties.getProperty(strings[0]);
        if (loggingEnabledOverride != null) {
            return Boolean.valueOf(loggingEnabledOverride).booleanValue();
        }
        return false;
    }

    /**
     * Uses the same parsing as isLoggingEnabled: true only when the property is present and reads
     * "true" ignoring case.
     */
    public static boolean isOfflineMode(Properties properties) {
        String isOfflineModeOverride = properties.getProperty(strings[67]);
        if (isOfflineModeOverride != null) {
            return Boolean.valueOf(isOfflineModeOverride).booleanValue();
        }
        return false;
    }

    public Context getContext() {
        return this.context;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public ApptimizeOptions getOptions() {
        return this.options;
    }

    public Properties getProperties() {
        return this.properties;
    }

    /**
     * Returns the engine's logger, despite the method's name.
     */
    public TaskLogger getConfig() {
        return this.engine.getLogger();
    }

    /**
     * Skips the variable lookup of runTest and always passes a fresh NamedSetting. The method name
     * therefore comes from that setting's getName, and enrollment runs whenever the method
     * resolves without checked exceptions.
     */
    public RuntimeException runNamedTest(ApptimizeTest test, String featureName, String scopeVersionedRule) {
        return runTestMethod(test, new NamedSetting(featureName, scopeVersionedRule, false, null, null), featureName, this.experimentManager);
    }

    // Unmasks the first character of strings shorter than two characters
    private static char[] prepareChars(String s) {
        // Returns the fresh array from toCharArray, which decode then changes in place. Strings of
        // length zero or two and up pass through unchanged here.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x51;
        }
        return chars;
    }

    // XORs each character with a key cycling over five values
    private static String decode(char[] chars) {
        // For example, index 6 uses the key chosen by 6 % 5 = 1, which is 35, and index 10 wraps
        // back to 47.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 47;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 70;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance across the table and the
        // alias maps.
        return new String(chars).intern();
    }
}
