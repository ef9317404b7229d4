/*
 * Converts string lists to JSON arrays and splits a list into consecutive chunks of a fixed size.
 */
package com.normevio.lockpoint;

import com.eclipsesource.json.JsonArray;

import java.util.ArrayList;
import java.util.List;

public final class JsonListUtils {
    public static JsonArray toJsonArray(List<String> list) {
        JsonArray array = new JsonArray();
        for (var s : list) {
            array.add(s);
        }
        return array;
    }

    public static List<List<String>> partitionList(int size, List<String> list) {
        List<List<String>> partitions = new ArrayList<List<String>>();
        for (int i = 0; i < list.size(); i += size) {
            // Chunks are subList views, not copies; size 100 over 250 items gives ranges 0–100,
            // 100–200, 200–250, and size must be positive.
            partitions.add(list.subList(i, Math.min(list.size(), i + size)));
        }
        return partitions;
    }
}
