/*
 * Holds the current settings for one user id. The constructor and updateConfig build the stored
 * settings through a ConfigBuilder that adds the user id as an attribute, and refresh goes through
 * updateConfig. updateConfig is registered with a proxy by name, and each update notifies the
 * command handler, if one is set, then dispatches through that proxy. Methods that touch the
 * settings or the listener are synchronized on the instance, while start, pause and stop do
 * nothing.
 */
package com.apptimize;

import org.json.JSONException;

public class Session implements SessionTask {
    private static final String tag;
    private CommandHandler listener;
    private DefaultSettings config;
    private SessionProxy proxy;
    private ClientConfig queue;
    private String userId;
    private static final String[] strings;

    static {
        String[] encoded = {"", "", "", ""};
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        tag = Session.class.getSimpleName();
    }

    // Reverses the XOR obfuscation applied to the string constants.
    private static String decode(String encoded) {
        // Each character is XORed with a key picked by its position modulo 5, so the key sequence
        // repeats every five characters.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 51;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public Session(ClientConfig queue, String userId) {
        this.queue = queue;
        this.userId = userId;
        // The user id is added before the first build, so every settings object stored in config
        // has passed through withAttribute with this user id.
        ConfigBuilder sb = new ConfigBuilder(DefaultSettings.DEFAULT);
        sb.withAttribute(this.userId);
        this.config = sb.build();
        try {
            // Looks up updateConfig by reflection so the proxy can be built with it registered
            // under a name; if the lookup fails, the error is logged and no proxy is created.
            this.proxy = new ProxyFactory(this).register(strings[2], Session.class.getDeclaredMethod("updateConfig", new Class[]{DefaultSettings.class})).create(queue.getLogger());
        } catch (NoSuchMethodException e) {
            Logger.errorTagged(tag, strings[1], e);
        }
    }

    @Override
    public long getChecksum() {
        try {
            // The checksum is computed from the stored settings' JSON converted to a map. A JSON
            // failure is reported as JSON_PARSE and returns 0, so a result of 0 can also mean an
            // error.
            return CryptoUtils.normalizeNumber(JsonConverter.toMap(this.config.toJson()));
        } catch (JSONException e) {
            this.queue.getConfig().report(ErrorCode.JSON_PARSE, e);
            return 0;
        }
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void stop() {
    }

    public synchronized void refresh() {
        // Starts from the current settings, merges in the defaults and reapplies the user id, then
        // goes through updateConfig so the listener and proxy see the result. Calling updateConfig
        // while already holding this monitor is allowed because Java locks are reentrant.
        ConfigBuilder sb = new ConfigBuilder(this.config);
        sb.merge(DefaultSettings.DEFAULT);
        sb.withAttribute(this.userId);
        updateConfig(sb.build());
    }

    public synchronized void updateConfig(DefaultSettings config) {
        ConfigBuilder sb = new ConfigBuilder(config);
        sb.withAttribute(this.userId);
        this.config = sb.build();
        // The listener is optional; with none set, only the proxy dispatch takes place.
        if (this.listener != null) {
            this.listener.onSettingsChanged();
        }
        // The settings passed in are dispatched, not the stored copy with the user id added, while
        // getChecksum is computed from the stored copy.
        this.proxy.dispatch(strings[0], getChecksum(), new Object[]{config});
    }

    public synchronized DefaultSettings getConfig() {
        return this.config;
    }

    public synchronized void setListener(CommandHandler listener) {
        // A second call logs an error and still replaces the earlier listener, since only one
        // listener is kept.
        if (this.listener != null) {
            Logger.error(tag, strings[3]);
        }
        this.listener = listener;
    }
}
