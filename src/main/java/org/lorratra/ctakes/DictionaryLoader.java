/*
 * Loads the concept script once into two shared lookups: a case-insensitive map from rare word to
 * its concepts, and a digit trie from CUI to its TUIs. Both lookups are built in locals and
 * assigned to the volatile fields only after the whole script has been read and sorted, so a
 * failed load leaves the previous lookups in place. The getBest methods then pick a semantic group
 * for a CUI from its TUIs.
 */
package org.lorratra.ctakes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.util.ResourceLoader;
import org.lorratra.nlp.util.DigitCharTrie;

public class DictionaryLoader {

  public volatile static CharArrayMap<List<UmlsConcept>> CONCEPT_DICTIONARY;

  public volatile static DigitCharTrie CUI_TO_TUI;

  private static String loadedPath;

  /**
   * Repeated calls with the same path return at once; the path is recorded only after success, so
   * a failed load can be retried. A null resourceLoader means path is read from the file system.
   */
  public synchronized static void load(String path, ResourceLoader resourceLoader) throws Exception {

    if (Objects.equals(path, loadedPath)) {
      return;
    }

    System.out.println("Loading UMLS concepts");

    try(CTAKEScriptReader reader = resourceLoader == null ? new CTAKEScriptReader(Path.of(path), 1024) : new CTAKEScriptReader(resourceLoader, path, 1024)) {

      CharArrayMap<List<UmlsConcept>> dict = new CharArrayMap<>(100000, true);

      DigitCharTrie cuiTuiMap = new DigitCharTrie();

      while (reader.hasNext()) {

        UmlsConcept concept;

        if ((concept = reader.nextUmlsConcept()) != null) {

          char[] key = concept.rareWord;

          List<UmlsConcept> concepts = dict.get(key);

          if (concepts == null) {
            concepts = new ArrayList<>();
            dict.put(key, concepts);
          }

          // save some memory
          concept.rareWord = null;

          concepts.add(concept);

        } else {

          CUI_TUI cui_tui;

          if ((cui_tui = reader.nextCUI_TUI()) != null) {
            cuiTuiMap.add(cui_tui.cui(), cui_tui.tui());
          }
        }
      }

      sortDict(dict);

      CONCEPT_DICTIONARY = dict;

      CUI_TO_TUI = cuiTuiMap;

      loadedPath = path;
    }
  }

  /**
   * Orders each list by ascending count minus index, with ties going to the higher index: (count
   * 3, index 1) and (count 2, index 0) both give 2, so index 1 comes first.
   */
  private static void sortDict(CharArrayMap<List<UmlsConcept>> dict) {

    dict.forEach((k, v) -> v.sort((c1, c2) -> {

      int dist1 = c1.count - c1.index;
      int dist2 = c2.count - c2.index;
      int ret = Integer.compare(dist1, dist2);
      return ret != 0 ? ret : -1 * Integer.compare(c1.index, c2.index);
    }));
  }

  /**
   * cuiEnd is exclusive. load must have run first, since CUI_TO_TUI is used directly. For a CUI
   * starting with X, the last TUI stored for it is returned as is; otherwise the TUIs are mapped
   * to groups and the best group's charName is returned, or null when no group is known.
   */
  public static char[] getBestSemanticGroup(char[] cui, int cuiStart, int cuiEnd) {

    DigitCharTrie payload = CUI_TO_TUI.get(cui, cuiStart, cuiEnd - cuiStart);

    if (payload != null) {

      if (cui[cuiStart] == 'X') {

        // TUIs are stored end to end in data, and ends holds each one's end offset: with ends [3,
        // 6] and size 2, the last value spans offsets 3 to 6.
        int[] ends = payload.ends;
        int size = payload.size;
        int start = size == 1 ? 0 : ends[size - 2];
        int len = ends[size - 1] - start;
        char[] lastValue = new char[len];
        System.arraycopy(payload.data, start, lastValue, 0, len);
        return lastValue;

      } else {
        CTAKESSemanticGroup group = getCuiGroup(payload);
        return group == null ? null : group.charName;
      }
    }

    return null;
  }

  /**
   * Same lookup as getBestSemanticGroup for a String CUI; it returns the group's longName, or the
   * last raw TUI as a String for X CUIs.
   */
  public static String getBestSemanticGroupLabel(String cui, int cuiStart, int cuiEnd) {

    DigitCharTrie payload = CUI_TO_TUI.get(cui, cuiStart, cuiEnd - cuiStart);

    if (payload != null) {

      if (cui.charAt(cuiStart) == 'X') {

        int[] ends = payload.ends;
        int size = payload.size;
        int start = size == 1 ? 0 : ends[size - 2];
        int len = ends[size - 1] - start;
        return new String(payload.data, start, len);

      } else {
        CTAKESSemanticGroup group = getCuiGroup(payload);
        return group == null ? null : group.longName;
      }
    }

    return null;
  }

  /**
   * Walks every TUI segment and keeps the group that compares greatest, starting from UNKNOWN; if
   * no group ranks above UNKNOWN, the result is null.
   */
  private static CTAKESSemanticGroup getCuiGroup(DigitCharTrie payload) {

    char[] data = payload.data;
    int[] ends = payload.ends;
    int size = payload.size;
    CTAKESSemanticGroup bestGroup = CTAKESSemanticGroup.UNKNOWN;
    int start = 0;

    for (int i = 0; i < size; i++) {

      CTAKESSemanticGroup group = CTAKESSemanticTUI.getGroup(data, start, ends[i] - start);

      if (bestGroup.compareTo(group) < 0) {
        bestGroup = group;
      }

      start = ends[i];
    }

    return bestGroup == CTAKESSemanticGroup.UNKNOWN ? null : bestGroup;
  }
}
