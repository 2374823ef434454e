/*
 * Pairs a CUI with one TUI, both as raw char arrays.
 */
package org.lorratra.ctakes;

public record CUI_TUI(char[] cui, char[] tui) {

}
