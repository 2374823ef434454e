package org.lorratra.lucene;

import java.util.function.ToIntFunction;

import org.apache.lucene.search.uhighlight.DefaultPassageFormatter;
import org.apache.lucene.search.uhighlight.Passage;
import org.apache.lucene.util.BytesRef;

/**
 * Formats passages with pre and post tags around each match and the ellipsis between passages
 * that do not touch. With colours, a match of the positive search k is wrapped in a span styled
 * with colors[k] instead.
 */
public class CustomPassageFormatter extends DefaultPassageFormatter {

	private final String[] colors;

	/** Maps a matched term to the ordinal of its search; set by CustomHighlighter. */
	ToIntFunction<BytesRef> ordinals = term -> -1;

	public CustomPassageFormatter(String preTag, String postTag, String ellipsis, boolean escapeHtml, String[] colors) {
		super(preTag, postTag, ellipsis, escapeHtml);
		this.colors = colors;
	}

	@Override
	public String format(Passage[] passages, String content) {
		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (Passage passage : passages) {
			// No ellipsis goes before the first passage, or before a passage that starts where the
			// last one ended or earlier.
			if (passage.getStartOffset() > pos && pos > 0)
				sb.append(ellipsis);
			pos = passage.getStartOffset();
			for (int i = 0; i < passage.getNumMatches(); i++) {
				int start = passage.getMatchStarts()[i];
				int end = passage.getMatchEnds()[i];
				// In a run of overlapping matches, the first match's ordinal colours the merged
				// mark.
				int ordinal = ordinals.applyAsInt(passage.getMatchTerms()[i]);
				// Overlapping matches are marked as one.
				while (i + 1 < passage.getNumMatches() && passage.getMatchStarts()[i + 1] < end)
					end = Math.max(end, passage.getMatchEnds()[++i]);
				// A mark that runs past the passage end is cut at that end.
				end = Math.min(end, passage.getEndOffset());
				append(sb, content, pos, start);
				// Ordinal -1, an ordinal beyond colors, or no colors at all falls back to the pre
				// and post tags.
				boolean colored = colors != null && ordinal >= 0 && ordinal < colors.length;
				sb.append(colored ? "<span style=\"" + colors[ordinal] + "\">" : preTag);
				append(sb, content, start, end);
				sb.append(colored ? "</span>" : postTag);
				pos = end;
			}
			// Math.max keeps the tail empty when the last mark already reached the passage end.
			append(sb, content, pos, Math.max(pos, passage.getEndOffset()));
			pos = passage.getEndOffset();
		}
		return sb.toString();
	}
}
