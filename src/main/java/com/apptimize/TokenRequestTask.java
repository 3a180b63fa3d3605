package com.apptimize;

class TokenRequestTask implements Runnable {
    final TokenRequest owner;
    private static final String logPrefix = decode("");
    
    TokenRequestTask(final TokenRequest request) {
        this.owner = request;
    }

    // Reverses the XOR obfuscation of the string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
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
        } while (i < chars.length);
        return new String(chars).intern();
    }

    public void run() {
        Logger.debug(DeviceInfo.LOG_TAG, logPrefix + this.owner.token);
        this.owner.apiClient.validateToken(this.owner.token, DeviceInfo.getCachedValue(this.owner.ctx, this.owner.env), new ValidationCallback(this));

    }
}
