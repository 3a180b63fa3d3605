package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSource {
    public static final RuleSource EMPTY;
    private static final String[] strings;
    private final List<FilterRule> variants;
    private final List<FilterRule> otherVariants;
    private final List<FilterRule> allVariants;

    private RuleSource(List<FilterRule> variants, List<FilterRule> otherVariants) {
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
        this.otherVariants = Collections.unmodifiableList(new ArrayList<>(otherVariants));
        List<FilterRule> allVariants = new ArrayList<>(this.variants);
        allVariants.addAll(this.otherVariants);
        this.allVariants = Collections.unmodifiableList(allVariants);
    }

    static RuleSource fromJson(JSONObject jsonObject, ClientConfig config) throws JSONException {
        int flag = LoopFlags.singlePass;
        List<FilterRule> variants = new ArrayList<>();
        JSONArray array = jsonObject.optJSONArray(strings[2]);
        int i;
        int n;
        if (array != null) {
            i = 0;

            do {
                n = array.length();
                if (i == n) {
                    break;
                }

                JSONObject variantJson = array.getJSONObject(i);
                variants.add(FilterRule.parse(variantJson, config));
                ++i;
            } while (flag == 0);
        }

        List<FilterRule> otherVariants = new ArrayList<>();
        JSONArray otherArray = jsonObject.optJSONArray(strings[3]);
        if (otherArray != null) {
            i = 0;

            do {
                n = otherArray.length();
                if (i == n) {
                    break;
                }

                JSONObject otherVariantJson = otherArray.getJSONObject(i);
                otherVariants.add(FilterRule.parse(otherVariantJson, config));
                ++i;
            } while (flag == 0);
        }

        return new RuleSource(variants, otherVariants);
    }

    void writeJson(JSONObject object) throws JSONException {
        int flag = LoopFlags.singlePass;
        JSONArray array;
        Iterator<FilterRule> iterator;

        if (!this.variants.isEmpty()) {
            array = new JSONArray();
            iterator = this.variants.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                FilterRule variant = iterator.next();
                array.put(variant.toJson());
            } while (flag == 0);
            object.put(strings[0], array);
        }
        if (!this.otherVariants.isEmpty()) {
            array = new JSONArray();
            iterator = this.otherVariants.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                FilterRule otherVariant = iterator.next();
                array.put(otherVariant.toJson());
            } while (flag == 0);
            object.put(strings[1], array);
        }
    }

    List<FilterRule> getAllVariants() {
        return this.allVariants;
    }

    // Decodes the string table.
    static {
        String[] decoded = new String[4];
        String[] holder = decoded;
        int holder_index = 0;
        String str = "";
        int flag = -1;
        outer:
        while (true) {
            int currentFlag = flag;
            char[] chars = str.toCharArray();
            int len = chars.length;
            int idx = 0;
            int limit = len;
            char[] val = chars;
            boolean loop = (len == 1) ? false : true;
            while (true) {
                if (!loop) {
                    char[] current = val;
                    int position = idx;
                    while (true) {
                        char c = current[position];
                        int key;
                        switch (idx % 5) {
                            case 0:
                                key = 20;
                                break;
                            case 1:
                                key = 105;
                                break;
                            case 2:
                                key = 111;
                                break;
                            case 3:
                                key = 29;
                                break;
                            default:
                                key = 54;
                                break;
                        }
                        current[position] = (char) (c ^ key);
                        idx++;
                        if (limit != 0) {
                            break;
                        }
                        current = val;
                        position = limit;
                    }
                    loop = true;
                    continue;
                }
                if (limit <= idx) {
                    String appendValue = new String(val).intern();
                    switch (currentFlag) {
                        case 0:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 2;
                            str = "";
                            flag = 1;
                            continue outer;
                        case 1:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 3;
                            str = "";
                            flag = 2;
                            continue outer;
                        case 2:
                            holder[holder_index] = appendValue;
                            break outer;
                        default:
                            holder[holder_index] = appendValue;
                            holder = decoded;
                            holder_index = 1;
                            str = "";
                            flag = 0;
                            continue outer;
                    }
                }
                loop = false;
            }
        }
        strings = decoded;
        EMPTY = new RuleSource(Collections.emptyList(), Collections.emptyList());
    }
}
