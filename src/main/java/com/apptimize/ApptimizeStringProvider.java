/*
 * Supplies the current user id from the shared Apptimize manager, holding Apptimize.lock while it
 * reads configStore and manager. It returns an empty string when configStore exists and
 * logIfSwitchedOff returns true at VERBOSE level. It returns null with a warning when there is no
 * manager. Otherwise it returns the manager's user id.
 */
package com.apptimize;

final class ApptimizeStringProvider implements Supplier<String> {
    private static final String[] strings = {decode(""), decode("")};

    @Override
    public String get() {
        synchronized (Apptimize.lock) {
            if (Apptimize.configStore != null && Apptimize.configStore.logIfSwitchedOff(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.tag, strings[0])) {
                return "";
            }
            if (Apptimize.manager == null) {
                Logger.warningTagged(Apptimize.tag, strings[1]);
                // Callers must handle null here, which differs from the empty string returned by
                // the branch above.
                return null;
            }
            return Apptimize.manager.getUserId();
        }
    }

    // Reverses the XOR obfuscation of this class's string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters; for example, index 7 gives 7 % 5 = 2 and so
            // mask 125.
            switch (i % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 86;
                    break;
                case 2:
                    mask = 125;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }
}
