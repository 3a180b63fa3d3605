/*
 * Represents a keyed action that carries an optional name. It is built from JSON by fromJson and
 * written back by writeToJson on top of the KeyedAction fields. All JSON keys and the type tag
 * come from a string table that the static initializer fills before any static or instance use of
 * the class.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedSetting extends KeyedAction {
  /**
   * Null when the parsed JSON had no name; writeToJson then emits an explicit JSON null marker
   * instead of the name.
   */
  final private String name;

  public NamedSetting(final String apiKey, final String name, final boolean wasEphemeral, final RuleSource applicability, final RuleContext context) {
    super(apiKey, wasEphemeral, applicability, context);
    this.name = name;
  }

  /**
   * Builds the instance from JSON; KeyedAction receives the key, flag, rule source and context,
   * and only the name is kept here.
   */
  static NamedSetting fromJson(final JSONObject json, final RuleSource applicability, final RuleContext context) throws JSONException {
    String name = null;
    // isNull is true both for a missing key and for JSONObject.NULL, so either case leaves name
    // null and skips the getString below.
    if (!json.isNull(strings[4])) {
      name = json.getString(strings[2]);
    }
    // getString throws JSONException when strings[3] is absent, while optBoolean yields false when
    // strings[5] is absent.
    return new NamedSetting(
            json.getString(strings[3]),
            name,
            json.optBoolean(strings[5]),
            applicability,
            context);
  }

  @Override
  public String getType() {
    // A fixed tag taken from the decoded table, the same for every instance.
    return strings[6];
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  protected void writeToJson(JSONObject json) throws JSONException {
    // Parent fields are written first, so a key written here replaces any parent entry with the
    // same key.
    super.writeToJson(json);
    if (this.name != null) {
      json.put(strings[0], this.name);
      // With Action.branchFlag at zero, this return skips the null marker; otherwise the marker
      // below is written as well.
      if (Action.branchFlag == 0) {
        return;
      }
    }
    // JSONObject.NULL keeps the key in the output, whereas putting a plain null would remove it.
    json.put(strings[1], JSONObject.NULL);
  }

  private static final String[] strings;

  static
  {
    // Decodes the string table; each character is XORed with a five-value key.
    final String[] table = new String[7];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // state selects the slot for the string being decoded: -1 fills slot 0, and each case k fills
    // slot k+1, so case 5 fills slot 6 and publishes the table.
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
            // The key is picked by position modulo 5; for example, position 7 uses the case-2 key.
            switch (position % 5)
            {
              case 0:
                key = 46;
                break;
              case 1:
                key = 88;
                break;
              case 2:
                key = 98;
                break;
              case 3:
                key = 110;
                break;
              default:
                key = 66;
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
              target = table;
              index = 5;
              encoded = "";
              state = 4;
              continue decode;
            case 4:
              target[index] = value;
              target = table;
              index = 6;
              encoded = "";
              state = 5;
              continue decode;
            case 5:
              target[index] = value;
              // Assigned once, only after the final slot is filled.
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
