/*
 * Logs the owner's token after a fixed prefix, then asks owner.apiClient to validate that token
 * for the device GUID from DeviceInfo.getGuid(ctx, env). The result goes to a ValidationCallback
 * built with this task. All owner fields are read when run executes, not when the task is created.
 */
package com.apptimize;

class TokenRequestTask implements Runnable {
    final VerificationTask owner;
    private static final String logPrefix = decode("");
    
    TokenRequestTask(final VerificationTask request) {
        this.owner = request;
    }

    // Reverses the XOR obfuscation of the string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 91;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }

    public void run() {
        Logger.debug(DeviceInfo.TAG, logPrefix + this.owner.token);
        // The GUID is looked up again on each run instead of being kept from an earlier one.
        this.owner.apiClient.validateToken(this.owner.token, DeviceInfo.getGuid(this.owner.ctx, this.owner.env), new ValidationCallback(this));

    }
}
