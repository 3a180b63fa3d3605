/*
 * Builds a map with five entries for one call: the key, the rule id, the parameters as text, the
 * sender's stamp and the local stamp.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class StampMismatchReport extends HashMap<String, Object> {
    StampMismatchReport(ExperimentSyncer syncer, String key, String ruleId, Object[] params, long senderStamp, long myStamp) {
        put("key", key);
        put("ruleId", ruleId);
        put("params", Arrays.toString(params));
        put("senderStamp", senderStamp);
        put("stamp", myStamp);
    }
}
