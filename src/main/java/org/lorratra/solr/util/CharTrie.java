package org.lorratra.solr.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Values stored under a key, looked up by the key without regard to case and then kept only where
 * the probe compares equal to them, so a value's own case rule decides.
 */
public class CharTrie<T extends Comparable<T>> {
  private final Map<Character, CharTrie<T>> children = new HashMap<>();
  private final List<T> values = new ArrayList<>();

  public void insert(String key, T value) {
    // Duplicates under one key are kept, in insert order.
    node(key, true).values.add(value);
  }

  /**
   * The first stored value under key that equals probe, or null.
   */
  public T search(String key, T probe) {
    List<T> found = searchAll(key, probe);
    return found.isEmpty() ? null : found.getFirst();
  }

  public List<T> searchAll(String key, T probe) {
    CharTrie<T> node = node(key, false);
    // Only the exact key counts: the values of longer keys below this node are not included.
    return node == null ? List.of() : node.values.stream().filter(v -> probe.compareTo(v) == 0).toList();
  }

  private CharTrie<T> node(String key, boolean create) {
    CharTrie<T> node = this;
    // An empty key stands for the root itself.
    for (int i = 0; i < key.length() && node != null; i++) {
      // Keys are lower-cased per char, so "CUI" and "cui" reach the same node.
      char c = Character.toLowerCase(key.charAt(i));
      node = create ? node.children.computeIfAbsent(c, k -> new CharTrie<>()) : node.children.get(c);
    }
    return node;
  }
}
