/*
 * Holds an ExperimentRecord together with its ExperimentDetails, neither of which may be null, and
 * converts the pair to and from a two-key JSON object. Factories build a pair with fresh details,
 * or swap in a record with the same id while keeping the existing details. flushDetails chooses
 * how much of the details to flush from the types of the record's items. JSON keys and the
 * id-mismatch message come from a decoded string table.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/*
  Pairs an ExperimentRecord with its details.
*/
public class StatePair {
  /**
   * Both fields are final and checked in the constructor, so every constructed pair holds two
   * non-null parts.
   */
  public final ExperimentRecord entity;
  public final ExperimentDetails details;

  public StatePair(ExperimentRecord entity, ExperimentDetails details) {
    this.entity = entity;
    this.details = details;
    // The check runs after assignment, but the throw still keeps the object from being returned;
    // for example, new StatePair(record, null) throws NullPointerException.
    if (entity == null || details == null) {
      throw new NullPointerException();
    }
  }

  public static StatePair of(ExperimentRecord entity) {
    // Starts the pair with new details from ExperimentDetails.create().
    return new StatePair(entity, ExperimentDetails.create());
  }

  public static StatePair withEntity(ExperimentRecord entity, StatePair other) {
    // Rejects a record whose id differs from the existing pair's record, so details are never
    // moved to a record with another id; a null entity fails here with NullPointerException.
    if (entity.getId() != other.entity.getId()) {
      throw new IllegalStateException(strings[2]);
    }
    // The details object is shared rather than copied, so both pairs see any later change to it.
    return new StatePair(entity, other.details);
  }

  public static StatePair fromJson(JSONObject json, ClientConfig legacySource) throws JSONException {
    // Details are parsed before the record; a JSONException from either stops the method without
    // building a pair.
    final JSONObject details = json.getJSONObject(strings[1]);
    final ExperimentDetails parsedDetails = ExperimentDetails.fromJson(details);
    final JSONObject entity = json.getJSONObject(strings[0]);
    // legacySource is used only for parsing the record.
    final ExperimentRecord record = ExperimentRecord.fromJson(entity, legacySource);
    return new StatePair(record, parsedDetails);
  }

  public JSONObject toJson() throws JSONException {
    JSONObject json = new JSONObject();
    // Writes the record under strings[4] and the details under strings[3], each through its own
    // toJson.
    json.put(strings[4], entity.toJson());
    json.put(strings[3], details.toJson());
    return json;
  }

  // Flushes all details when every action is a value action, otherwise only part of them.
  void flushDetails() {
    // Read once. When non-zero, the scan stops after the first item, and flushPartial also runs
    // after flushAll.
    final int loopFlag = OpaqueFlags.loopFlag;
    // Starts true, so a record with no items counts as all value actions and gets flushAll.
    boolean allValueActions = true;
    for (final Action action: entity.getItems()) {
      if (!(action instanceof ValueAction)) {
        allValueActions = false;
      }
      if (loopFlag != 0) break;
    }
    if (allValueActions) {
      details.flushAll();
      if (loopFlag == 0) return;
    }
    details.flushPartial();
  }

  private static final String[] strings;

  static
  {
    // Decodes the string table; each character is XORed with a five-value key.
    final String[] table = new String[5];
    String[] target = table;
    int index = 0;
    String encoded = "";
    int state = -1;
    decode:
    while (true)
    {
      final int currentState = state;
      final char[] chars = encoded.toCharArray();
      final int length = chars.length;
      int position = 0;
      // A one-character input starts directly at the XOR step; other lengths reach it through the
      // reset at the bottom of the loop.
      int decoded = length == 1 ? 0 : 1;
      while (true)
      {
        if (decoded == 0)
        {
          int cursor = position;
          while (true)
          {
            final char c = chars[cursor];
            int key;
            // The key is picked by position modulo 5; for example, position 8 uses the case-3 key.
            switch (position % 5)
            {
              case 0:
                key = 3;
                break;
              case 1:
                key = 104;
                break;
              case 2:
                key = 38;
                break;
              case 3:
                key = 37;
                break;
              default:
                key = 25;
                break;
            }
            chars[cursor] = (char) (c ^ key);
            position++;
            if (length != 0)
            {
              // Exits after one character, so each pass advances position by exactly one.
              break;
            }
            cursor = length;
          }
          decoded = 1;
          continue;
        }
        // Once every character is transformed, the result is interned and routed by state to its
        // slot.
        if (length <= position)
        {
          final String value = new String(chars).intern();
          switch (currentState)
          {
            case 0:
              target[index] = value;
              target = table;
              index = 2;
              encoded = "";
              state = 1;
              continue decode;
            case 1:
              target[index] = value;
              target = table;
              index = 3;
              encoded = "";
              state = 2;
              continue decode;
            case 2:
              target[index] = value;
              target = table;
              index = 4;
              encoded = "";
              state = 3;
              continue decode;
            case 3:
              target[index] = value;
              // Assigned once, only after all five slots are filled.
              strings = table;
              break decode;
            default:
              target[index] = value;
              target = table;
              index = 1;
              encoded = "";
              state = 0;
              continue decode;
          }
        }
        // Characters remain, so the next pass transforms one more.
        decoded = 0;
      }
    }
  }
}
