package org.lorratra.nlp.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Interval tree over half-open spans [low, high), built once by createTree as a balanced tree
 * sorted by (low, high). max is the largest high in the subtree.
 */
public final class TagSpanTree<T> implements Iterable<TagSpanTree<T>> {
	public int low;
	public int high;
	public int max;
	public boolean touched;
	public TagSpanTree<T> left;
	public TagSpanTree<T> right;
	public T attributeSource;
	public List<T> attributeSources;
	Predicate<? super T> canIgnore;

	/**	Creates a node that is intended to be inserted in a bigger tree.*/
	public TagSpanTree(int low, int high, T attributeSource, Predicate<? super T> canIgnore) {
		this.low = low;
		this.high = high;
		this.max = high;
		this.attributeSource = attributeSource;
		this.canIgnore = canIgnore;
	}

	/** Create a node for a single span that may match multiple attributes. */
	public TagSpanTree(TagSpanTree<T> node) {
		this.low = node.low;
		this.high = node.high;
		this.max = node.high;
		this.attributeSources = new ArrayList<>();
		this.attributeSources.add(node.attributeSource);
		this.canIgnore = node.canIgnore;
	}

	public TagSpanTree(int low, int high, T attributeSource) {
		this.low = low;
		this.high = high;
		this.max = high;
		this.attributeSource = attributeSource;
	}

	private boolean overlaps(int low, int high) {
		// Half-open: [0,5) and [5,8) do not overlap.
		return this.low < high && low < this.high;
	}

	/** Collect the attributes of all spans overlapping the window [low, high) and mark
	 * the overlapping nodes as touched. */
	private void addOverlapping(int low, int high, List<? super T> ret) {
		// No span in this subtree ends after low, so none can overlap.
		if (low >= this.max) {
			return;
		}
		if (this.left != null && low < this.left.max) {
			this.left.addOverlapping(low, high, ret);
		}
		if (this.overlaps(low, high)) {
			this.touched = true;
			ret.addAll(this.attributeSources);
		}
		if (this.right != null && low < this.right.max) {
			this.right.addOverlapping(low, high, ret);
		}
	}

	/**
	 * Collects spans that fully contain [low, high).
	 */
	private void addIfContains(int low, int high, List<? super T> ret) {
		if (this.left != null && high <= this.left.max) {
			this.left.addIfContains(low, high, ret);
		}

		if (this.low <= low && high <= this.high) {
			ret.addAll(this.attributeSources);
		}

		if (this.right != null && this.low <= low && high <= this.right.max) {
			this.right.addIfContains(low, high, ret);
		}
	}

	public static <T> List<T> contains(TagSpanTree<? extends T> root, int low, int high) {
		// Returns null, never an empty list, for no tree, an empty or inverted window, or no
		// match.
		if (root == null || low >= high) {
			return null;
		}

		ArrayList<T> ret = new ArrayList<>();
		root.addIfContains(low, high, ret);

		if (ret.size() == 0) return null;

		return ret;
	}

	/** Collect the attributes of all spans overlapping the window [low, high). Returns
	 * null if there are none. */
	public static <T> List<T> overlap(TagSpanTree<? extends T> root, int low, int high) {
		if (root == null || low >= high) {
			return null;
		}

		List<T> ret = new ArrayList<>();
		root.addOverlapping(low, high, ret);

		if (ret.size() == 0) return null;

		return ret;
	}

	public static <T> List<T> lowerBound(TagSpanTree<? extends T> node, int low) {
		if (node == null) {
			return null;
		}

		List<T> lb;
		if (node.low >= low) {
			lb = lowerBound(node.left, low);
		} else {
			lb = lowerBound(node.right, low);
		}

		// Returns a fresh list, so callers may modify it; a node starting before low is no answer.
		return lb == null && node.low >= low ? new ArrayList<>(node.attributeSources) : lb;
	}

	/**
	 * Sorts the caller's list in place. The returned tree consists of new nodes; the input nodes
	 * are not linked.
	 */
	public static <T> TagSpanTree<T> createTree(List<TagSpanTree<T>> nodes) {
		if (nodes == null || nodes.isEmpty()) return null;

		// Sort nodes and merge identical spans
		nodes.sort(Comparator.comparingInt((TagSpanTree<T> n) -> n.low).thenComparingInt(n -> n.high));
		List<TagSpanTree<T>> dedup = TagSpanTree.merge(nodes);

		// Recursively build the tree
		return TagSpanTree.createTree(dedup, 0, dedup.size() - 1);
	}

	private static <T> TagSpanTree<T> createTree(List<TagSpanTree<T>> nodes, int low, int high) {
		if (high < low) return null;
		int mid = low + ((high - low) / 2); // Trying to avoid overflow...
		TagSpanTree<T> root = nodes.get(mid);

		root.left = TagSpanTree.createTree(nodes, low, mid - 1);
		root.right = TagSpanTree.createTree(nodes, mid + 1, high);

		// max is filled bottom-up, after both children are built.
		if (root.left != null) root.max = Math.max(root.max, root.left.max);
		if (root.right != null) root.max = Math.max(root.max, root.right.max);

		return root;
	}

	private static <T> List<TagSpanTree<T>> merge(List<TagSpanTree<T>> nodes) {
		ArrayList<TagSpanTree<T>> merged = new ArrayList<>();
		merged.add(new TagSpanTree<>(nodes.getFirst()));

		for (int i = 1; i < nodes.size(); i++) {
			TagSpanTree<T> last = merged.getLast();
			TagSpanTree<T> node = nodes.get(i);

			// Add attributes to existing node
			if (last.low == node.low && last.high == node.high) {
				// The canIgnore of the first node in a group decides which later attributes are
				// dropped. The first attribute is always kept.
				if (last.canIgnore == null || !last.canIgnore.test(node.attributeSource)) {
					last.attributeSources.add(node.attributeSource);
				}
			} else {
				merged.add(new TagSpanTree<>(node));
			}
		}

		return merged;
	}

	@Override
	public Iterator<TagSpanTree<T>> iterator() {
		// Holds node and Integer marker pairs. The marker is pushed last so it pops first.
		Deque<Object> stack = new ArrayDeque<>();
		stack.push(this);
		stack.push(0);

		// In-order traversal: each node is pushed with position 0 (expand) or 1 (emit).
		return new Iterator<TagSpanTree<T>>() {
			@Override
			public boolean hasNext() {
				return !stack.isEmpty();
			}

			@Override
			public TagSpanTree<T> next() {
				while (true) {
					int position = (int) stack.pop();
					TagSpanTree<T> node = (TagSpanTree<T>) stack.pop();

					switch (position) {
						case 1: return node;
						case 0: {
							// Right is pushed before the node and left after, so left pops first
							// and the order ascends by (low, high). On an empty deque pop() throws
							// NoSuchElementException.
							if (node.right != null) {
								stack.push(node.right);
								stack.push(0);
							}
							stack.push(node);
							stack.push(1);
							if (node.left != null) {
								stack.push(node.left);
								stack.push(0);
							}
						}
					}
				}
			}
		};
	}
}
