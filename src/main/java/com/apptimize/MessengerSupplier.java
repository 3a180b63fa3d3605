/*
 * Supplies the service Messenger by asking the global Apptimize client on every get call. When the
 * client has none, it logs an error under the service tag and still returns null to the caller.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerSupplier implements Supplier<Messenger> {

    final ApptimizeService service;
    /**
     * Decoded once at class load, so every failed lookup logs the same interned message.
     */
    private static final String logMessage = decode("");

    MessengerSupplier(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger get() {
        // Nothing is cached, so a messenger that appears on the client later is returned by the
        // next call.
        final Messenger messenger = Apptimize.getClient().getServiceMessenger();
        if (messenger == null) {
            Logger.error(ApptimizeService.TAG, logMessage);
        }
        return messenger;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each char is XORed with one of five masks chosen by its index modulo 5; index 3, for
        // example, uses mask 13.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 68;
                    break;
                case 2:
                    mask = 107;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
