/*
 * Parses, evaluates and serializes targeting rules built from JSON, where each rule pairs an
 * operator with an operand and a source that supplies the value to test. parse reads the source
 * field and operator, uses typeOf to pick a value type from the static typeRules table, and reads
 * the operand in the shape that type needs, recursing for groups. evaluate then sends each rule
 * down one branch by value type. The branches return true, false or null, and null means the rule
 * cannot be decided. JSON keys and log text come from the static strings table by index, so that
 * table must be filled before any other method runs.
 */
package com.apptimize;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rule's value type never changes after construction, and every evaluation branch casts the
 * operand to the collection shape that parse built for that type.
 */
public class FilterRule
{
  /**
   * Table of decoded JSON keys and log fragments, read only by index, such as strings[34] and
   * strings[26] in parse.
   */
  static final String[] strings;

  static
  {
    // Filled once at class load. Because all code reads entries by position, inserting or
    // reordering an entry silently changes which key or message each lookup gets.
    strings = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
  }

  /**
   * Used as the log tag for every Logger call in this class.
   */
  static final String className = FilterRule.class.getSimpleName();

  /**
   * Its matches give the numeric components that compareVersions walks, and the static block
   * further down compiles it from a decoded string.
   */
  private static final Pattern versionPattern;

  public static boolean debugMode = false;

  /**
   * typeOf reads this to pick a value type. Any operator with no entry here is given
   * ValueType.NONE.
   */
  private static final Map<Operator,ValueType> typeRules = new HashMap<Operator,ValueType>();

  // Maps each operator to the kind of operand it takes
  static {
    // Every operator in this block has one entry, so each one maps to a single operand shape that
    // parse and evaluate both rely on.
    typeRules.put(Operator.EQUALS,ValueType.SCALAR);
    typeRules.put(Operator.NOT_EQUALS,ValueType.SCALAR);
    typeRules.put(Operator.MATCHES,ValueType.SCALAR);
    typeRules.put(Operator.NOT_MATCHES,ValueType.SCALAR);
    typeRules.put(Operator.GREATER_THAN,ValueType.SCALAR);
    typeRules.put(Operator.GREATER_OR_EQUAL,ValueType.SCALAR);
    typeRules.put(Operator.LESS_THAN,ValueType.SCALAR);
    typeRules.put(Operator.LESS_OR_EQUAL,ValueType.SCALAR);
    typeRules.put(Operator.IS_TRUE,ValueType.SCALAR);
    typeRules.put(Operator.MAP_MATCHES,ValueType.MAP);
    typeRules.put(Operator.IN,ValueType.LIST);
    typeRules.put(Operator.NOT_IN,ValueType.LIST);
    typeRules.put(Operator.INTERSECTS,ValueType.SET);
    typeRules.put(Operator.AND,ValueType.GROUP);
    typeRules.put(Operator.OR,ValueType.GROUP);
    typeRules.put(Operator.NOT,ValueType.GROUP);
    typeRules.put(Operator.INDETERMINATE,ValueType.GROUP);
    typeRules.put(Operator.DETERMINATE,ValueType.GROUP);
    typeRules.put(Operator.UNDEFINED,ValueType.KEY);
    typeRules.put(Operator.DEFINED,ValueType.KEY);
    typeRules.put(Operator.HAS_VALUE,ValueType.KEY);
    typeRules.put(Operator.NO_VALUE,ValueType.KEY);
    typeRules.put(Operator.IS_VALID_OPERATOR,ValueType.KEY);
    typeRules.put(Operator.IS_UNKNOWN_OPERATOR,ValueType.KEY);
  }

  static {
    // Runs after the strings block, because class initializers run in text order and decode must
    // already be usable.
    versionPattern = Pattern.compile(decode(""));
  }

  private Operator operator;

  private ValueSource valueSource;

  /**
   * Its runtime type depends on valueType: an unmodifiable List of child rules for GROUP, an
   * unmodifiable List of strings and numbers for LIST, an unmodifiable Set of strings for SET, an
   * unmodifiable String map for MAP, and a String or Number for SCALAR and KEY. It can be null.
   */
  private Object operand;

  /**
   * Type of operand; each operator takes one type.
   */
  private ValueType valueType;

  private ClientConfig context;

  /**
   * Private, so rules are made through parse, which picks a valueType that matches the operator.
   */
  private FilterRule(ValueType valueType, ValueSource valueSource, Operator operator, Object operand, ClientConfig context)
  {
    this.valueType = valueType;
    this.valueSource = valueSource;
    this.operator = operator;
    this.operand = operand;
    this.context = context;
  }

  // Strings are stored XOR-ed with a repeating five-character key
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int key;
      switch (index % 5)
      {
        case 0:
          key = 47;
          break;
        case 1:
          key = 47;
          break;
        case 2:
          key = 10;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 25;
          break;
      }
      // The same constant is chosen for indexes that are equal mod 5, so index 7 uses the constant
      // from the index-2 case.
      chars[index] = (char) (chars[index] ^ key);
    }
    // Interning makes equal decoded entries share one String instance.
    return new String(chars).intern();
  }

  /**
   * Builds a rule from its JSON form.
   */
  public static FilterRule parse(JSONObject obj, ClientConfig context) throws JSONException
  {
    // The five source fields are checked in order and a later one overwrites an earlier one. That
    // never matters in practice, because the count check at the end throws whenever more than one
    // is present.
    ValueSource valueSource = null;

    String literal = obj.optString(strings[34], null);
    if (literal != null)
    {
      valueSource = new LiteralSource(literal);
    }
    String resource = obj.optString(strings[32], null);
    if (resource != null)
    {
      valueSource = new ResourceSource(resource);
    }
    String path = obj.optString(strings[22], null);
    if (path != null)
    {
      valueSource = new PathSource(path);
    }
    String scoped = obj.optString(strings[33], null);
    if (scoped != null)
    {
      valueSource = new ScopedSource(scoped, context);
    }
    String key = obj.optString(strings[29], null);
    if (key != null)
    {
      valueSource = new KeySource(key);
    }

    // A missing or unrecognised operator string goes through parseOperator, which yields UNKNOWN.
    // typeOf then gives NONE, and the final else branch below handles it.
    Operator operator = parseOperator(obj.optString(strings[26]));
    ValueType valueType = typeOf(operator);

    Object o = null;

    if (valueType == ValueType.GROUP)
    {
      JSONArray jsonArray = obj.optJSONArray(strings[31]);

      if (jsonArray != null)
      {
        List<FilterRule> valueAsList = new ArrayList<FilterRule>();

        int i = 0;
        for (; i != jsonArray.length(); ++i)
        {
          // A child that fails to parse for any reason becomes a null entry instead of failing the
          // whole group. evaluateGroup treats that entry as indeterminate.
          try
          {
            valueAsList.add(parse(jsonArray.getJSONObject(i), context));
          }
          catch (Exception e)
          {
            valueAsList.add(null);
          }
        }

        // The list is wrapped as unmodifiable so the parsed operand cannot be altered afterwards.
        // The other collection branches do the same.
        o = Collections.unmodifiableList(valueAsList);
      }
    }
    else if (valueType == ValueType.LIST)
    {
      JSONArray jsonArray = obj.optJSONArray(strings[35]);

      if (jsonArray != null)
      {
        List<Object> valueAsList = new ArrayList<Object>();

        int i = 0;
        for (; i != jsonArray.length(); ++i)
        {
          if (jsonArray.isNull(i))
          {
            valueAsList.add(null);
          }
          else
          {
            Object element = jsonArray.get(i);
            // Only strings and numbers are kept. Booleans, objects and arrays become null entries,
            // and evaluateContains counts those as indeterminate.
            if (element instanceof String
                || element instanceof Number)
            {
              valueAsList.add(jsonArray.get(i));
            }
            else
            {
              valueAsList.add(null);
            }
          }
        }

        o = Collections.unmodifiableList(valueAsList);
      }
    }
    else if (valueType == ValueType.SET && operator == Operator.INTERSECTS)
    {
      JSONArray jsonArray = obj.optJSONArray(strings[27]);

      if (jsonArray != null)
      {
        Set<String> valueAsSet = new HashSet<String>();

        int i = 0;
        for (; i != jsonArray.length(); ++i)
        {
          if (jsonArray.isNull(i))
          {
            valueAsSet.add(null);
          }
          else
          {
            Object element = jsonArray.get(i);
            if (element instanceof String)
            {
              valueAsSet.add((String)jsonArray.get(i));
            }
            else if (element instanceof Integer || element instanceof Number)
            {
              valueAsSet.add(jsonArray.get(i).toString());
            }
            else
            {
              valueAsSet.add(null);
            }
          }
        }

        o = Collections.unmodifiableSet(valueAsSet);
      }
    }
    else if (valueType == ValueType.MAP && operator == Operator.MAP_MATCHES)
    {
      JSONObject jsonObject = obj.optJSONObject(strings[28]);

      if (jsonObject == null)
      {
        o = null;
      }
      else
      {
        // JsonConverter.toTypedMap turns the JSON object into a String-to-String map for
        // evaluateMapMatch.
        Map<String, String> sanitizedMap = JsonConverter.toTypedMap(jsonObject, String.class);
        o = Collections.unmodifiableMap(sanitizedMap);
      }
    }
    else if (valueType == ValueType.SCALAR || valueType == ValueType.KEY)
    {
      o = obj.isNull(strings[25]) ? null : obj.get(strings[21]);

      // Only strings and numbers are kept as operands
      if (!(o instanceof String || o instanceof Number))
      {
        o = null;
      }
    }
    else
    {
      // This branch is reached when typeOf gave NONE, because typeRules maps only INTERSECTS to
      // SET and only MAP_MATCHES to MAP. The raw operand is kept as is.
      Logger.info(className, strings[24]);
      o = obj.opt(strings[30]);
    }

    // Checked after the operand is built, so a rule with two sources is rejected even if
    // everything else parsed.
    if (DeviceIds.countNonNull(literal, resource, path, scoped, key) > 1)
    {
      throw new JSONException(strings[23]);
    }

    return new FilterRule(valueType,valueSource,operator,o,context);
  }

  /**
   * Serializes the rules in list order.
   */
  public static JSONArray toJsonArray(List<FilterRule> filterRules) throws JSONException
  {
    JSONArray jsonArray = new JSONArray();
    for (FilterRule filterRule : filterRules)
    {
      jsonArray.put(filterRule.toJson());
    }
    return jsonArray;
  }

  /**
   * Group rules include the JSON of their child rules.
   */
  public JSONObject toJson() throws JSONException
  {
    JSONObject retval = new JSONObject();

    // The source writes its own field into the object, so the key used depends on the source's
    // subclass.
    if (valueSource != null)
    {
      this.valueSource.writeTo(retval);
    }

    retval.put(strings[10], operatorName(operator));

    // A rule with no operand is written with only its source and operator.
    if (operand == null)
    {
      return retval;
    }

    if (valueType == ValueType.GROUP)
    {
      List<FilterRule> filterRules = (List<FilterRule>)operand;
      JSONArray jsonArray = new JSONArray();
      for (FilterRule filterRule : filterRules)
      {
        // A null child is written as JSONObject.NULL, so the child positions stay the same as in
        // the operand list.
        if (filterRule == null)
        {
          jsonArray.put(JSONObject.NULL);
        }
        else
        {
          jsonArray.put(filterRule.toJson());
        }
      }
      retval.put(strings[12],jsonArray);
    }
    else if (valueType == ValueType.LIST)
    {
      List<Object> values = (List<Object>)operand;
      JSONArray jsonArray = new JSONArray();
      for (Object value : values)
      {
        jsonArray.put(value);
      }
      retval.put(strings[8],jsonArray);
    }
    else if (valueType == ValueType.SET)
    {
      Set<String> keys = (Set<String>)operand;
      JSONArray jsonArray = new JSONArray();
      for (String key : keys)
      {
        jsonArray.put(key);
      }
      retval.put(strings[9],jsonArray);
    }
    else if (valueType == ValueType.MAP)
    {
      if (operator == Operator.MAP_MATCHES)
      {
        Map<String, String> map = (Map<String, String>)operand;
        retval.put(strings[7],new JSONObject(map));
      }
      else
      {
        retval.put(strings[11],this.operand);
      }
    }
    else
    {
      retval.put(strings[11],this.operand);
    }

    return retval;
  }

  /**
   * @return the rule's JSON with the value resolved from the context, or null for other value types
   */
  public JSONObject toJsonForContext(SyncContext syncContext) throws JSONException
  {
    // Only SCALAR and LIST rules have a value that resolveOperand can fetch. Calling it for other
    // types would throw IllegalStateException.
    if (valueType == ValueType.SCALAR || valueType == ValueType.LIST)
    {
      JSONObject jsonObject = this.toJson();
      // Resolving the value can call the source's onMissingValue when the value is absent.
      Object obj = resolveOperand(syncContext);
      jsonObject.put(strings[64], obj);
      return jsonObject;
    }
    return null;
  }

  /**
   * JSON-ifies the rules that have a resolved form for this context.
   */
  public static JSONArray toJsonArrayFor(Collection<FilterRule> collection, SyncContext syncContext) throws JSONException
  {
    // Rules of other value types return null from toJsonForContext and are left out, so the result
    // can be shorter than the input.
    JSONArray jsonArray = new JSONArray();
    for (FilterRule filterRule : collection)
    {
      JSONObject json = filterRule.toJsonForContext(syncContext);
      if (json != null)
      {
        jsonArray.put(json);
      }
    }
    return jsonArray;
  }

  /**
   * Returns true or false when the rule can be decided for the context,
   * null when the match is indeterminate.
   */
  public Boolean evaluate(SyncContext syncContext)
  {
    // NONE comes from an operator that typeRules does not map.
    if (this.valueType == ValueType.NONE)
    {
      Logger.info(className,strings[16]);
      return null;
    }

    // GROUP and KEY rules do not read a value from the source. KEY rules instead test the
    // context's lookup for the key held in the operand.
    if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST
        && this.valueType != ValueType.MAP && this.valueType != ValueType.SET)
    {
      if (this.valueType == ValueType.GROUP)
      {
        return evaluateGroup(syncContext);
      }
      if (this.valueType == ValueType.KEY)
      {
        ValueLookup lookup = syncContext.getLookup();
        return evaluateFilter(lookup);
      }
      Logger.error(className,strings[15] + valueType);
      return null;
    }

    if (this.valueSource == null)
    {
      Logger.warningTagged(className, strings[14]);
      return null;
    }

    // Asked before the value is read, so string comparisons know whether to order the strings as
    // versions.
    boolean isVersion = valueSource.isVersionSource(syncContext);

    // Get the value needed from where it sits
    Object value = resolveOperand(syncContext);
    // A missing value makes the rule indeterminate rather than false.
    if (value == null)
    {
      return null;
    }

    if (this.valueType == ValueType.SCALAR)
    {
      return evaluateScalar(value, isVersion);
    }
    else if (this.valueType == ValueType.LIST)
    {
      return evaluateContains(value, isVersion);
    }
    else if (this.valueType == ValueType.SET)
    {
      return evaluateIntersects(value);
    }
    else
    {
      return evaluateMapMatch(value);
    }
  }

  private Boolean evaluateScalar(Object value, boolean isVersion)
  {
    // Guards the precondition that only SCALAR rules reach this branch. The other evaluate helpers
    // check their types the same way.
    if (valueType != ValueType.SCALAR)
    {
      throw new IllegalStateException();
    }

    if (value == null)
    {
      Logger.info(className, strings[0]);
      return null;
    }

    return compareValues(value,operator, operand, isVersion);
  }

  /**
   * Compares a context value with an operand, turning a numeric string into a double when the
   * other side is a Number. For example, lhs 3 and rhs "2.5" become 3 and 2.5, so GREATER_THAN
   * gives true. If the string does not parse, it stays a String, and the later type checks log a
   * warning and return null.
   */
  private static Boolean compareValues(Object lhs, Operator operator, Object rhs, boolean isVersion)
  {
    if (lhs == null)
    {
      return null;
    }

    if (lhs instanceof Number && rhs instanceof String)
    {
      try
      {
        rhs = Double.valueOf((String)rhs).doubleValue();
      }
      catch (NumberFormatException e)
      {
        // do nothing
      }
    }

    if (lhs instanceof String && rhs instanceof Number)
    {
      try
      {
        lhs = Double.valueOf((String)lhs).doubleValue();
      }
      catch (NumberFormatException e)
      {
        // do nothing
      }
    }

    if (lhs instanceof String)
    {
      if (rhs == null)
      {
        Logger.warning(className,strings[80]);
        return null;
      }
      else if (rhs instanceof String)
      {
        return compareStrings((String)lhs, operator, (String)rhs, isVersion);
      }
      else
      {
        Logger.warning(className,strings[86] + rhs + strings[87] + rhs.getClass() + strings[77]);
        return null;
      }
    }

    if (lhs instanceof Number)
    {
      if (rhs == null)
      {
        Logger.warning(className,strings[84]);
        return null;
      }
      else if (rhs instanceof Number)
      {
        return compareDoubles(((Number)lhs).doubleValue(), operator, ((Number)rhs).doubleValue());
      }
      else
      {
        Logger.warning(className,strings[82] + rhs + strings[79] + rhs.getClass() + strings[85]);
        return null;
      }
    }

    // A Boolean value with no operand is decided only by IS_TRUE, which returns the value itself.
    // Any other operator falls through to the checks below.
    if (lhs instanceof Boolean && rhs == null)
    {
      if (operator == Operator.IS_TRUE)
      {
        return (Boolean)lhs;
      }
    }

    if (!(lhs instanceof Boolean))
    {
      return null;
    }

    if (!(rhs instanceof String))
    {
      return null;
    }

    String rhsString = (String)rhs;
    boolean rhsValue;
    // A Boolean value is compared only with an operand string equal to strings[81] (true) or
    // strings[78] (false). Any other string makes the rule indeterminate.
    if (rhsString.equals(strings[81]))
    {
      rhsValue = true;
    }
    else if (rhsString.equals(strings[78]))
    {
      rhsValue = false;
    }
    else
    {
      Logger.warning(className, strings[83] + rhs);
      return null;
    }

    return compareBooleans(((Boolean)lhs).booleanValue(), operator, rhsValue);
  }

  private static Boolean compareBooleans(boolean lhs, Operator operator, boolean rhs)
  {
    Logger.verboseTagged(className,strings[73] + operatorName(operator) + strings[72] + lhs + strings[71] + rhs);

    // Only EQUALS is defined for booleans. Ordering operators return null.
    if (operator == Operator.EQUALS)
    {
      return lhs == rhs;
    }
    else
    {
      Logger.warning(className,strings[74] + operator);
      return null;
    }
  }

  private static Boolean compareDoubles(double lhs, Operator operator, double rhs)
  {
    Logger.verboseTagged(className, strings[65] + operatorName(operator) + strings[66] + lhs + strings[67] + rhs);

    // to deal with round off errors
    final double epsilon = 0.00000001;

    double difference = lhs - rhs;
    if (operator == Operator.EQUALS)
    {
      return Math.abs(difference) < epsilon;
    }
    else if (operator == Operator.NOT_EQUALS)
    {
      return Math.abs(difference) > epsilon;
    }
    else if (operator == Operator.GREATER_THAN)
    {
      return difference > epsilon;
    }
    else if (operator == Operator.GREATER_OR_EQUAL)
    {
      return difference > -epsilon;
    }
    else if (operator == Operator.LESS_THAN)
    {
      return difference < -epsilon;
    }
    else if (operator == Operator.LESS_OR_EQUAL)
    {
      return difference < epsilon;
    }
    else
    {
      return null;
    }
  }

  private static Boolean compareStrings(String lhs,  Operator operator, String rhs, boolean isVersion)
  {
    Logger.verboseTagged(className,strings[2]+operatorName(operator)+strings[4]+lhs+strings[3]+rhs);

    // Regex operators are checked first, so MATCHES and NOT_MATCHES work the same whether or not
    // the value is a version.
    if (operator == Operator.MATCHES)
    {
      return matchesRegex(lhs, rhs);
    }
    else if (operator == Operator.NOT_MATCHES)
    {
      Boolean match = matchesRegex(lhs, rhs);

      // An invalid regex gives null. That null is passed on, not inverted, so NOT_MATCHES stays
      // indeterminate.
      if (match == null)
      {
        return null;
      }

      return !match;
    }
    else if (!isVersion)
    {
      // Plain strings support only case-insensitive equality. GREATER_THAN and the other ordering
      // operators return null unless the source is a version source.
      if (operator == Operator.EQUALS)
      {
          return lhs.toLowerCase().equals(rhs.toLowerCase());
      }
      else if (operator == Operator.NOT_EQUALS)
      {
          return !lhs.toLowerCase().equals(rhs.toLowerCase());
      }
      else
      {
        return null;
      }
    }
    else
    {
      try
      {
        if (operator == Operator.EQUALS)
        {
          return compareVersions(lhs, rhs) == 0;
        }
        else if (operator == Operator.NOT_EQUALS)
        {
          return compareVersions(lhs, rhs) != 0;
        }
        else if (operator == Operator.GREATER_THAN)
        {
          return compareVersions(lhs, rhs) > 0;
        }
        else if (operator == Operator.GREATER_OR_EQUAL)
        {
          return compareVersions(lhs, rhs) >= 0;
        }
        else if (operator == Operator.LESS_THAN)
        {
          return compareVersions(lhs, rhs) < 0;
        }
        else if (operator == Operator.LESS_OR_EQUAL)
        {
          return compareVersions(lhs, rhs) <= 0;
        }
        else
        {
          return null;
        }
      }
      catch (NumberFormatException e)
      {
        Logger.error(className, strings[1], e);
        return null;
      }
    }
  }

  private static Boolean matchesRegex(String value, String regex)
  {
    try
    {
      // Compiled on each call, with case ignored. matches() needs the whole value to match, so
      // regex "ab" does not match "abc".
      Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(value);
      return matcher.matches();
    }
    catch (PatternSyntaxException e)
    {
      Logger.errorTagged(className, strings[13] + regex);
      return null;
    }
  }

  /**
   * Builds the request URL for a key source from the context's templates.
   *
   * @return null if the value source is not a key source
   */
  private String lookupStringValue(SyncContext syncContext)
  {
    // Any other source type gives null, which resolveValues turns into an empty set.
    if (!(this.valueSource instanceof KeySource))
    {
      return null;
    }

    KeySource valueSource = (KeySource)this.valueSource;

    String key = KeySource.getKey(valueSource);
    String requestTemplate = null;
    if (key != null)
    {
      requestTemplate = syncContext.getConfig().getUrlTemplates().get(key);
    }

    // A missing key or missing template throws SdkException through rethrow, even though this
    // method declares no checked exceptions.
    if (requestTemplate == null)
    {
      throw rethrow(new SdkException(strings[55]));
    }
    else
    {
      return buildRequestUrl(requestTemplate, syncContext.getRunParams(), syncContext.getTaskId());
    }
  }

  /**
   * Returns null when the template names a run parameter that runParams lacks. Otherwise it
   * returns the substituted URL with the task id appended as a query parameter under the key
   * strings[56].
   */
  static public String buildRequestUrl(String template, Map<String, Object> runParams, int taskId)
  {
    String result = substituteParams(template, runParams);
    if (result == null)
    {
      return null;
    }
    URL url;
    try {
      url = new URL(result);
    } catch (MalformedURLException e) {
      // A template that substitutes into an invalid URL propagates MalformedURLException
      // unchecked, through rethrow.
      throw rethrow(e);
    }

    return appendQueryParams(url, strings[56], Integer.toString(taskId)).toString();
  }

  /**
   * Replaces each match of the pattern at strings[88] with the URL-encoded value of the run
   * parameter named by its first group. It gives up with null on the first parameter that is
   * missing or null.
   */
  static String substituteParams(String template, Map<String, Object> runParams)
  {
    String retval = template;

    Pattern pattern = Pattern.compile(strings[88]);

    Matcher matcher = pattern.matcher(retval);


    while (matcher.find())
    {
      String key = matcher.group(1);
      Object o = runParams.get(key);
      if (o == null)
      {
        return null;
      }
      String param = o.toString();
      String encoded;
      try
      {
        encoded = URLEncoder.encode(param, strings[89]);
      }
      catch (UnsupportedEncodingException e)
      {
        throw rethrow(e);
      }
      // replaceFirst resets the matcher and rewrites the first match in the whole current string.
      retval = matcher.replaceFirst(encoded);

      // A fresh matcher is made for the rewritten string, and its region starts just after the
      // inserted text, so the search moves forward past the value just placed.
      int index = matcher.start(0) + encoded.length();

      matcher = pattern.matcher(retval);
      matcher.region(index, retval.length());
    }

    return retval;
  }

  /**
   * Both the key and the value are URL-encoded before being added to the URL string. The catch
   * covers both UnsupportedEncodingException and MalformedURLException, since each is an
   * IOException.
   */
  static URL appendQueryParams(URL baseURL, String key, String value)
  {
    try
    {
      String query = baseURL.getQuery();
      String startingQueryificationString;
      if (query != null && query.length() != 0)
      {
        //this URI already has a query
        startingQueryificationString = "";
      }
      else
      {
        //this URI does not have a query
        startingQueryificationString = "";
      }
      String encodedQueryString = startingQueryificationString
          + URLEncoder.encode(key.toString(), strings[17])
          + ""
          + URLEncoder.encode(value.toString(), strings[18]);

      return new URL(baseURL.toString() + encodedQueryString);
    }
    catch (IOException e)
    {
      throw rethrow(e);
    }
  }


  /**
   * Returns a set holding at most one request URL. The declared checked exceptions can in fact
   * come from lookupStringValue and buildRequestUrl through rethrow.
   */
  public Set<String> resolveValues(SyncContext syncContext) throws MalformedURLException, UnsupportedEncodingException, SdkException
  {
    Set<String> s = new HashSet<String>();

    String requestUrl = lookupStringValue(syncContext);

    // Make sure not to add a blank entry
    if (requestUrl == null || "".compareTo(requestUrl) == 0)
    {
      return s;
    }
    else
    {
      s.add(requestUrl);
    }

    return s;
  }

  /**
   * Walks the pattern matches of both strings in step, parsing each as an int, and counts a side
   * with no match left as 0. For example, components 1,10 against 1,9 return +1 on the second
   * round, and 1,0 against 1 return 0.
   */
  static int compareVersions(String lhs, String rhs)
  {
    Matcher mleft = versionPattern.matcher(lhs);
    Matcher mright = versionPattern.matcher(rhs);
    boolean isLeftFinished = true;
    boolean isRightFinished = true;
    do
    {
      int mn1 = 0;
      isLeftFinished = mleft.find();
      if (isLeftFinished) {
        mn1 = Integer.parseInt(mleft.group());
      }

      int mn2 = 0;
      isRightFinished = mright.find();
      if (isRightFinished) {
        mn2 = Integer.parseInt(mright.group());
      }

      if (mn1 < mn2) return -1;
      if (mn1 > mn2) return +1;
    } while (isLeftFinished || isRightFinished);
    return 0;
  }

  private Boolean evaluateContains(Object value, boolean isVersion)
  {
    if (this.valueType != ValueType.LIST)
    {
      throw new IllegalStateException();
    }

    // A LIST rule whose JSON had no array has a null operand and is indeterminate.
    if (this.operand == null)
    {
      return null;
    }

    List<Object> operandList = (List<Object>)this.operand;

    if (value == null)
    {
      Logger.info(className,strings[44]);
      return null;
    }
    else
    {
      Logger.verboseTagged(className,strings[48] + operatorName(operator) + strings[45] + value + strings[46] + operandList);
    }

    // Start with false (so if all the comparisons are false, we return false)
    Boolean state = Boolean.FALSE;

    for (Object item : operandList)
    {
      // A null entry makes the result indeterminate, but the loop goes on, so a later exact match
      // can still give true. For example, operand ["a", null] gives true for "a" and null for "b".
      if (item == null)
      {
        state = null;
        Logger.verboseTagged(className,strings[41] + value + strings[42]);
        continue;
      }

      // equals catches exact matches cheaply. compareValues then tries looser equality, such as
      // "5" against 5 or case-insensitive strings.
      if (value.equals(item))
      {
        state = Boolean.TRUE;
        Logger.verboseTagged(className,strings[47] + value + strings[43] + item);
        break;
      }

      Boolean compare = compareValues(value, Operator.EQUALS, item, isVersion);
      if (compare == null)
      {
        state = null;
      }
      else if (compare)
      {
        state = Boolean.TRUE;
        break;
      }
    }

    if (state == null)
    {
      return null;
    }

    // The inversion comes after the indeterminate check, so NOT_IN stays null whenever IN would be
    // null.
    if (operator == Operator.NOT_IN)
    {
      return !state;
    }
    else if (operator == Operator.IN)
    {
      return state;
    }

    return null;
  }

  private Boolean evaluateIntersects(Object value)
  {
    if (this.valueType != ValueType.SET)
    {
      throw new IllegalStateException();
    }

    if (this.operand == null)
    {
      return null;
    }

    Set<String> operandSet = (Set<String>)this.operand;

    if (value == null)
    {
      Logger.info(className,strings[57]);
      return null;
    }
    else
    {
      Logger.verboseTagged(className,strings[58] + operatorName(operator) + strings[60] + value + strings[59] + operandSet);
    }

    // The source value must be a Set of strings. Any other type throws ClassCastException here.
    Set<String> valueSet = (Set<String>)value;

    // This code runs the intersection
    Set<String> valueSetCopy = new HashSet<String>(operandSet);
    valueSetCopy.retainAll(valueSet);
    boolean isNonZeroLength = !valueSetCopy.isEmpty();
    return new Boolean(isNonZeroLength);
  }

  private Boolean evaluateMapMatch(Object value)
  {
    // This runs when the value type is a Map

    if (this.valueType != ValueType.MAP)
    {
      throw new IllegalStateException();
    }
    if (this.operator != Operator.MAP_MATCHES)
    {
      Logger.warningTagged(className,strings[37] + this.operator);
      return null;
    }

    if (this.operand == null)
    {
      return null;
    }

    // The source value is treated as a list of string maps. The rule is true as soon as any one
    // element has an index of 0 or more from MapPattern.indexOfMatch.
    Map<String, String> operandMap = (Map<String, String>)this.operand;

    List<Map<String, String>> valueList = (List<Map<String, String>>)value;

    if (value == null)
    {
      Logger.info(className,strings[40]);
      return null;
    }
    else
    {
      Logger.verboseTagged(className,strings[38] + operatorName(operator) + strings[36] + value + strings[39] + operandMap);
    }

    MapPattern operandPattern = new MapPattern(operandMap);

    int resultIndex = -1;


    for (Map<String, String> valueElement : valueList)
    {
      MapPattern valuePattern = new MapPattern(valueElement);
      int index = operandPattern.indexOfMatch(valuePattern, new VersionComparator());
      if (index >= 0)
      {
        resultIndex = index;
        break;
      }
    }

    return resultIndex >= 0;
  }

  private Boolean evaluateGroup(SyncContext syncContext)
  {
    if (this.valueType != ValueType.GROUP)
    {
      throw new IllegalStateException();
    }

    if (this.operand == null)
    {
      return null;
    }

    List<FilterRule> items = (List<FilterRule>)this.operand;

    // An empty group is indeterminate for every operator.
    if (items.size() < 1)
    {
      Logger.debugTagged(className,strings[50]);
      return null;
    }

    // Three-valued AND: any false wins, even after an indeterminate child, while a null child or
    // null result without any false leaves null. For example, children giving [null, false] return
    // false, and [true, null] return null.
    if (this.operator == Operator.AND)
    {
      Boolean gathered = Boolean.TRUE;
      for (FilterRule rule : items)
      {
        if (rule == null)
        {
          gathered = null;
          continue;
        }
        Boolean itemMatch = rule.evaluate(syncContext);
        if (itemMatch == null)
        {
          gathered = null;
        }
        else
        {
          if (!itemMatch)
          {
            gathered = Boolean.FALSE;
            break;
          }
        }
      }
      return gathered;
    }
    else if (this.operator == Operator.OR)
    {
      // Three-valued OR, the mirror of AND: any true wins, an indeterminate child without a true
      // leaves null, and all false gives false.
      Boolean gathered = Boolean.FALSE;
      for (FilterRule rule : items)
      {
        if (rule == null)
        {
          gathered = null;
          continue;
        }
        Boolean itemMatch = rule.evaluate(syncContext);
        if (itemMatch == null)
        {
          gathered = null;
        }
        else
        {
          if (itemMatch)
          {
            gathered = Boolean.TRUE;
            break;
          }
        }
      }
      return gathered;
    }
    else if (this.operator == Operator.NOT)
    {
      // NOT needs exactly one child, and an indeterminate child stays indeterminate.
      if (items.size() != 1)
      {
        Logger.error(className, strings[52]);
        return null;
      }

      FilterRule rule = items.get(0);
      if (rule == null)
      {
        return null;
      }

      Boolean itemMatch = rule.evaluate(syncContext);
      if (itemMatch == null)
      {
        return null;
      }
      else
      {
        return !itemMatch;
      }
    }
    else if (this.operator == Operator.INDETERMINATE || this.operator == Operator.DETERMINATE)
    {
      // These two operators never return null for a single child. INDETERMINATE is true when the
      // child is null or evaluates to null, and DETERMINATE is true otherwise.
      if (items.size() != 1)
      {
        Logger.error(className, strings[49] + operatorName(this.operator) + strings[51]);
        return null;
      }
      FilterRule rule = items.get(0);
      if (rule == null)
      {
        return this.operator == Operator.INDETERMINATE;
      }
      Boolean itemMatch = rule.evaluate(syncContext);
      if (itemMatch == null)
      {
        return this.operator == Operator.INDETERMINATE;
      }
      else
      {
        return this.operator != Operator.INDETERMINATE;
      }
    }
    else
    {
      return null;
    }
  }

  private Boolean evaluateFilter(ValueLookup lookup)
  {
    // The operand is the key to look up. A Number operand, which parse also allows, skips this
    // branch.
    if (this.operand != null && this.operand instanceof String)
    {
      if (this.operator == Operator.UNDEFINED)
      {
        // fetchValue gives null when the key is absent, when it is present with a null value, or
        // when the lookup throws, so UNDEFINED is true in all three cases.
        return fetchValue((String) this.operand, lookup) == null;
      }
      else if (operator == Operator.DEFINED)
      {
        return fetchValue((String) this.operand, lookup) != null;
      }
      else if (operator == Operator.HAS_VALUE)
      {
        // HAS_VALUE checks only presence. A key stored with a null value passes HAS_VALUE but
        // fails DEFINED.
        return hasValue((String) this.operand, lookup);
      }
      else if (operator == Operator.NO_VALUE)
      {
        return !hasValue((String) this.operand, lookup);
      }
      else if (operator == Operator.IS_VALID_OPERATOR)
      {
        // Tests whether the operand string is itself an operator name, without using the lookup.
        return parseOperator((String)this.operand) != Operator.UNKNOWN;
      }
      else if (operator == Operator.IS_UNKNOWN_OPERATOR)
      {
        return parseOperator((String)this.operand) == Operator.UNKNOWN;
      }
      else
      {
        Logger.warning(className, strings[5] + operatorName(operator));
        return null;
      }
    }
    else if (this.operator == Operator.UNDEFINED || this.operator == Operator.DEFINED
        || this.operator == Operator.HAS_VALUE || this.operator == Operator.NO_VALUE
        || this.operator == Operator.IS_VALID_OPERATOR || this.operator == Operator.IS_UNKNOWN_OPERATOR)
    {
      // Without a string key the checks that expect a missing value succeed
      return this.operator == Operator.UNDEFINED || this.operator == Operator.NO_VALUE
          || this.operator == Operator.IS_UNKNOWN_OPERATOR ? Boolean.TRUE : Boolean.FALSE;
    }
    else
    {
      Logger.warning(className, strings[6] + operatorName(operator));
      return null;
    }
  }

  /**
   * The caller must supply a data value type. evaluate and toJsonForContext ensure this before
   * calling.
   */
  private Object resolveOperand(SyncContext syncContext)
  {
    if (!(valueType == ValueType.SCALAR || valueType == ValueType.LIST || valueType == ValueType.MAP || valueType == ValueType.SET))
    {
      throw new IllegalStateException(strings[68]);
    }
    Object operand = valueSource.getValue(syncContext);
    if (operand == null) {
      // Gives the source a chance to react to an absent value. The null is still returned to the
      // caller.
      valueSource.onMissingValue();
    }
    return operand;
  }

  /**
   * @return may be null
   */
  private static Object fetchValue(String key, ValueLookup lo)
  {
    if (!hasValue(key, lo))
    {
      return null;
    }

    // Failures inside the lookup are logged and turned into null, so one faulty key does not break
    // evaluation.
    try
    {
      Object value = lo.get(key);
      if (value == null)
      {
        Logger.debugTagged(className, strings[61] + key);
      }
      return value;
    }
    catch (RuntimeException e)
    {
      Logger.error(className, strings[63] + key, e);
      Logger.debugTagged(className, strings[62] + key);
      return null;
    }
  }

  private static boolean hasValue(String key, ValueLookup lo)
  {
    boolean hasValue = lo.has(key);
    if(!hasValue)
    {
      Logger.debugTagged(className,strings[54] + key + strings[53]);
    }
    return hasValue;
  }

  static Operator parseOperator(String operatorString)
  {
    Operator rval = Operator.fromString(operatorString);
    // Unrecognised names are only logged, and UNKNOWN is returned to the caller.
    if(rval == Operator.UNKNOWN)
    {
      Logger.warningTagged(className, strings[70] + operatorString + strings[69]);
    }
    return rval;
  }

  static String operatorName(Operator op)
  {
    if(op == Operator.UNKNOWN)
    {
      Logger.warning(className, strings[75] + op + strings[76]);
    }
    return op.toString();
  }

  /**
   * Operators without an entry in typeRules, such as UNKNOWN from a failed parse, are given NONE
   * after a warning.
   */
  static ValueType typeOf(Operator operator)
  {
    if ( typeRules.containsKey(operator) )
    {
      return typeRules.get(operator);
    }
    else
    {
      Logger.warning(className,strings[19] + operator + strings[20]);
      return ValueType.NONE;
    }
  }

  /**
   * @return the rules that evaluate to true for the given SyncContext
   */
  public static Set<FilterRule> filterMatching(List<FilterRule> filterRules, SyncContext syncContext) {
    Set<FilterRule> ret = new HashSet<FilterRule>();
    for (FilterRule rule : filterRules) {
      // Rules that evaluate to false or null are both left out of the result.
      Boolean eval = rule.evaluate(syncContext);
      if (eval != null && eval) {
        ret.add(rule);
      }
    }
    return ret;
  }

  /**
   * Return the subset of the input filters that doesn't match with the given
   * SyncContext
   */
  public static Set<FilterRule> filterNonMatching(List<FilterRule> availableRules, SyncContext syncContext) {
    // Every rule not in filterMatching's result is returned, including indeterminate ones, and
    // duplicates in the list collapse into one entry.
    Set<FilterRule> nonMatchingRules = new HashSet<FilterRule>(availableRules);
    Set<FilterRule> ret = filterMatching(availableRules, syncContext);
    nonMatchingRules.removeAll(ret);
    return nonMatchingRules;
  }

  // Throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast lets a checked exception be thrown without declaring it. The method never
    // returns normally, and callers write "throw rethrow(e)" so the compiler sees that path end.
    throw (T) thrown;
  }
}
