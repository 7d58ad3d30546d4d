package com.qualavel.gui;

import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockType;
import com.qualavel.macro.ParamSpec;
import com.qualavel.macro.ScriptStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Pure geometry for a block script: headers sized to their labels (inline params
 * embedded), C-blocks (header + bodies + dividers + footer), and the drop-gap targets
 * — including the gap at the end of every nested body, so empty bodies accept drops.
 * <p>
 * Translation helpers shift a subtree rigidly (a header carries its parameter boxes and
 * nested bodies along).
 */
public final class BlockLayout {

	/** Header box height. */
	public static final int HEADER_HEIGHT = 24;
	public static final int PAD_X = 8;
	public static final int GAP = 4;
	/** Body indentation inside a C-block. */
	public static final int BRANCH_INDENT = 16;
	/** Minimum body height per arm: empty bodies still take a line. */
	public static final int BRANCH_MIN_HEIGHT = 24;
	/** Label band between stacked arms. */
	public static final int DIVIDER_HEIGHT = 20;
	public static final int FOOTER_HEIGHT = 10;
	/** Inline parameter box height — centered vertically on the header. */
	public static final int PARAM_HEIGHT = 16;
	public static final int PARAM_PAD_X = 4;
	/** Headers never get narrower than this. */
	public static final int MIN_HEADER_WIDTH = 40;

	/** Puzzle notch: inset from the box's left edge, width, and height. */
	public static final int NOTCH_X = 8;
	public static final int NOTCH_WIDTH = 10;
	public static final int NOTCH_HEIGHT = 3;
	/** Vertical overlap between stacked statement blocks. */
	public static final int STACK_OVERLAP = 4;

	// Padding around a plugged reporter inside its slot, and the extra width of a boolean block's pointed ends.
	private static final int SLOT_PADDING = 3;
	private static final int BOOLEAN_POINT = 6;

	private BlockLayout() {
	}

	/** Text top for a line of text centered in a box band. */
	public static int textTop(int bandTop, int bandHeight, Font font) {
		// With a band of 24 and a lineHeight of 9, the text top is bandTop + 8, which leaves 8
		// pixels above the line and 7 below.
		return bandTop + (bandHeight - font.lineHeight + 1) / 2;
	}

	public record TextPart(String text, int x, int y) {
	}

	/** An inline parameter box — click target and render box are the same thing. */
	public static final class ParamBox {
		public final ParamSpec spec;
		public int x, y, width, height;
		/** When non-null, the box shows this plugged reporter instead of {@code spec}'s own box. */
		public Node nested;

		ParamBox(ParamSpec spec, int x, int y, int width, int height) {
			this.spec = spec;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public boolean contains(int mouseX, int mouseY) {
			// Half-open bounds: the right and bottom edges fall outside.
			return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
		}

		/** Slot kinds — the only boxes that accept a dropped reporter. */
		public boolean acceptsBlock() {
			return spec.kind() == ParamSpec.Kind.SLOT;
		}
	}

	public record Branch(int y, int height, List<Node> children) {
	}

	/** An empty gap where a dropped block would land: {@code list.add(index, _)}. */
	public static final class DropTarget {
		public final List<BlockInstance> list;
		public final int index;
		public int x, y;
		public final int width;

		DropTarget(List<BlockInstance> list, int index, int x, int y, int width) {
			this.list = list;
			this.index = index;
			this.x = x;
			this.y = y;
			this.width = width;
		}

		/** Distance for the editor's nearest-target pick; horizontally clamped to the gap's span. */
		public double distanceTo(int mouseX, int mouseY) {
			// dx is 0 anywhere inside the span. With x=100 and width=40, a mouse at 120 gives dx 0
			// and a mouse at 150 gives dx 10.
			double dx = Math.max(x - mouseX, Math.max(0, mouseX - (x + width)));
			double dy = mouseY - y;
			return Math.sqrt(dx * dx + dy * dy);
		}
	}

	/** A landing spot for a dropped reporter: inside {@code owner}'s parameter slot {@code spec}. */
	public static final class SlotTarget {
		public final BlockInstance owner;
		public final ParamSpec spec;
		public int x, y;
		public final int width, height;

		SlotTarget(BlockInstance owner, ParamSpec spec, int x, int y, int width, int height) {
			this.owner = owner;
			this.spec = spec;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/** Distance from the slot's center. */
		public double distanceTo(int mouseX, int mouseY) {
			double dx = mouseX - (x + width / 2.0);
			double dy = mouseY - (y + height / 2.0);
			return Math.sqrt(dx * dx + dy * dy);
		}
	}

	public static final class Node {
		public final BlockInstance block;
		/** The list this block sits in. */
		public final List<BlockInstance> parentList;
		public final int indexInParent;
		/** Non-null when this block is nested inside another block's parameter slot. */
		public final BlockInstance slotOwner;
		public final String slotParamId;
		public int x, y;
		public int headerWidth = MIN_HEADER_WIDTH, headerHeight = HEADER_HEIGHT, height = HEADER_HEIGHT;
		public int footerY;
		public final List<TextPart> textParts = new ArrayList<>();
		public final List<ParamBox> params = new ArrayList<>();
		public final List<Branch> branches = new ArrayList<>();
		public final List<Integer> dividerYs = new ArrayList<>();

		Node(BlockInstance block, List<BlockInstance> parentList, int indexInParent,
				BlockInstance slotOwner, String slotParamId, int x, int y) {
			this.block = block;
			this.parentList = parentList;
			this.indexInParent = indexInParent;
			this.slotOwner = slotOwner;
			this.slotParamId = slotParamId;
			this.x = x;
			this.y = y;
		}

		public boolean isNestedInSlot() {
			return slotOwner != null;
		}

		public boolean headerContains(int mouseX, int mouseY) {
			if (!(mouseX >= x && mouseX < x + headerWidth && mouseY >= y && mouseY < y + headerHeight)) {
				return false;
			}
			// Event hats are arched: clicks in the empty corners beside the arch miss the block.
			if (block.type() != null && block.type().isEvent()) {
				// The two 3-pixel rows narrow the hit area across the 6-pixel hat offset that
				// layoutHeader adds above the band.
				if (mouseY < y + 3) return mouseX >= x + 9 && mouseX < x + 43;
				if (mouseY < y + 6) return mouseX >= x + 5 && mouseX < x + 47;
			}
			return true;
		}

		/** Shifts this block and everything inside it, rigidly. */
		void translate(int dx, int dy) {
			x += dx;
			y += dy;
			footerY += dy;
			// TextPart and Branch are records, so they are replaced rather than mutated.
			textParts.replaceAll(part -> new TextPart(part.text(), part.x() + dx, part.y() + dy));
			for (ParamBox param : params) {
				param.x += dx;
				param.y += dy;
				if (param.nested != null) {
					param.nested.translate(dx, dy);
				}
			}
			dividerYs.replaceAll(value -> value + dy);
			for (int i = 0; i < branches.size(); i++) {
				Branch branch = branches.get(i);
				for (Node child : branch.children()) {
					child.translate(dx, dy);
				}
				// The height is unchanged by a move, and the children were already shifted in
				// place above.
				branches.set(i, new Branch(branch.y() + dy, branch.height(), branch.children()));
			}
		}
	}

	public static final class Layout {
		public final List<Node> nodes = new ArrayList<>();
		public final List<DropTarget> targets = new ArrayList<>();
		public final List<SlotTarget> slotTargets = new ArrayList<>();
		BlockRenderer.EditTarget edit;
	}

	/** Lays out one stack whose first block's header starts at ({@code x}, {@code y}). */
	public static Layout compute(List<BlockInstance> script, int x, int y, Font font) {
		return compute(script, x, y, font, null);
	}

	/**
	 * Lays out a canvas's stacks at their anchors. Empty stacks are skipped; stacks whose
	 * anchors collide simply render overlapped (no forced repositioning).
	 */
	public static Layout compute(List<ScriptStack> stacks, Font font, BlockRenderer.EditTarget edit) {
		Layout layout = new Layout();
		layout.edit = edit;
		for (ScriptStack stack : stacks) {
			if (stack.isEmpty()) {
				continue;
			}
			// Stacks are appended in list order, so hitTest, which scans backwards, prefers later
			// stacks where they overlap.
			layout.nodes.addAll(layoutStack(stack.blocks(), stack.x(), stack.y(), font, layout));
		}
		// Slot targets are gathered after every stack is placed, including those inside bodies and
		// plugged reporters.
		collectSlotTargets(layout.nodes, layout);
		return layout;
	}

	public static Layout compute(List<BlockInstance> script, int x, int y, Font font, BlockRenderer.EditTarget edit) {
		Layout layout = new Layout();
		layout.edit = edit;
		layout.nodes.addAll(layoutStack(script, x, y, font, layout));
		collectSlotTargets(layout.nodes, layout);
		return layout;
	}

	private static List<Node> layoutStack(List<BlockInstance> list, int x, int y, Font font, Layout out) {
		List<Node> nodes = new ArrayList<>();
		int cursorY = y;
		for (int i = 0; i < list.size(); i++) {
			Node node = layoutBlock(list.get(i), list, i, null, null, x, cursorY, font, out);
			// No gap above an event hat: hats open stacks.
			if (node.block.type() == null || !node.block.type().isEvent()) {
				// Gap i inserts before block i, at that block's top edge.
				out.targets.add(new DropTarget(list, i, x, cursorY, node.headerWidth));
			}
			nodes.add(node);
			cursorY += stackAdvance(node);
		}
		// The trailing gap is always added. An empty list gets MIN_HEADER_WIDTH, so empty bodies
		// still accept drops.
		out.targets.add(new DropTarget(list, list.size(), x, cursorY, nodes.isEmpty() ? MIN_HEADER_WIDTH : nodes.getLast().headerWidth));
		return nodes;
	}

	private static Node layoutBlock(BlockInstance block, List<BlockInstance> parentList, int index,
			BlockInstance slotOwner, String slotParamId, int x, int y, Font font, Layout out) {
		Node node = new Node(block, parentList, index, slotOwner, slotParamId, x, y);
		BlockType type = block.type();
		if (type == null) {
			// An unknown type gets a label-sized header with no params, bodies or inner targets.
			node.headerWidth = font.width("unknown block: " + block.typeId()) + PAD_X * 2;
			node.height = HEADER_HEIGHT;
			return node;
		}
		layoutHeader(node, block, type, font, out);
		if (type.branchCount() == 0) {
			node.height = node.headerHeight;
			node.footerY = y + node.headerHeight;
			return node;
		}
		int contentY = y + node.headerHeight - 4; // arm 0 tucks under the header's bottom edge
		for (int i = 0; i < type.branchCount(); i++) {
			List<BlockInstance> list = block.branch(i);
			List<Node> children = layoutStack(list, x + BRANCH_INDENT, contentY, font, out);
			// An empty body still reserves BRANCH_MIN_HEIGHT.
			int branchHeight = children.isEmpty() ? BRANCH_MIN_HEIGHT : stackHeight(children);
			node.branches.add(new Branch(contentY, branchHeight, children));
			contentY += branchHeight;
			if (i < type.branchCount() - 1) {
				node.dividerYs.add(contentY);
				// The next arm starts 16 pixels below the divider line.
				contentY += 16;
			}
		}
		node.footerY = contentY;
		// For a 24-high header with one empty arm: contentY = y+20+24 = y+44, so height = 44+10 =
		// 54.
		node.height = contentY + FOOTER_HEIGHT - y;
		return node;
	}

	private static void layoutHeader(Node node, BlockInstance block, BlockType type, Font font, Layout out) {
		List<String> segments = type.labelSegments();
		List<ParamSpec> paramSpecs = type.params();
		// Boolean blocks have pointed ends, so their content starts further in.
		int jaw = type.isBoolean() ? BOOLEAN_POINT : 0;
		// An event hat's arch sits above the header band, pushing its content down.
		int hatOffset = type.isEvent() ? 6 : 0;
		int cursorX = node.x + PAD_X + jaw;
		int bandHeight = HEADER_HEIGHT; // grows to fit plugged reporters
		int textTop = node.y + 3;  // provisional; text and boxes are re-centered below

		for (int i = 0; i < segments.size(); i++) {
			String label = segments.get(i).trim();
			if (!label.isEmpty()) {
				node.textParts.add(new TextPart(label, cursorX, textTop));
				cursorX += font.width(label) + GAP;
			}
			// Param i follows segment i. The loop runs over segments, so a param without a
			// matching segment is never placed.
			if (i < paramSpecs.size()) {
				ParamSpec spec = paramSpecs.get(i);
				// A filled slot hosts the plugged reporter at the reporter's own size;
				// everything else gets a plain box sized to its text.
				BlockInstance plugged = spec.kind() == ParamSpec.Kind.SLOT ? block.input(spec.id()) : null;
				if (plugged != null) {
					// A plugged reporter has no parent list. It is identified by its owner and
					// slot id.
					Node nested = layoutBlock(plugged, null, 0, block, spec.id(), cursorX, textTop, font, out);
					ParamBox box = new ParamBox(spec, cursorX, textTop, nested.headerWidth, nested.height);
					box.nested = nested;
					node.params.add(box);
					// The band grows to fit the reporter plus 3 pixels above and below. A 24-high
					// reporter gives a band of 30.
					bandHeight = Math.max(bandHeight, nested.height + 2 * SLOT_PADDING);
					cursorX += nested.headerWidth + GAP;
				} else {
					int width = paramWidth(font, spec, displayedText(out, block, spec));
					ParamBox box = new ParamBox(spec, cursorX, textTop, width, PARAM_HEIGHT);
					node.params.add(box);
					cursorX += width + GAP;
				}
			}
		}
		node.headerHeight = Math.max(HEADER_HEIGHT, bandHeight) + hatOffset;
		// Labels are centered vertically in the band below the hat.
		int labelTop = BlockLayout.textTop(node.y + hatOffset, node.headerHeight - hatOffset, font);
		node.textParts.replaceAll(part -> new TextPart(part.text(), part.x(), labelTop));
		// Param boxes are centered in the same band; nested reporters move with their box.
		for (ParamBox box : node.params) {
			// A 16-high box in a plain 24 header lands at y+4. In a hat (header 30, offset 6) it
			// lands at y+6+4 = y+10.
			int boxY = node.y + hatOffset + (node.headerHeight - hatOffset - box.height) / 2;
			int delta = boxY - box.y;
			if (box.nested != null) {
				// The same delta keeps the nested reporter inside its moved box.
				box.nested.translate(0, delta);
			}
			box.y = boxY;
		}
		// Drop the trailing gap after the last part and add the right padding.
		node.headerWidth = Math.max(MIN_HEADER_WIDTH, (cursorX - node.x) - GAP + PAD_X + jaw);
	}

	private static void collectSlotTargets(List<Node> nodes, Layout out) {
		for (Node node : nodes) {
			for (ParamBox box : node.params) {
				if (box.acceptsBlock()) {
					// Filled slots are listed too, sized to the plugged reporter.
					out.slotTargets.add(new SlotTarget(node.block, box.spec, box.x, box.y, box.width, box.height));
				}
				if (box.nested != null) {
					// Recursion makes slots inside plugged reporters valid targets.
					collectSlotTargets(List.of(box.nested), out);
				}
			}
			for (Branch branch : node.branches) {
				collectSlotTargets(branch.children(), out);
			}
		}
	}

	private static String displayedText(Layout out, BlockInstance block, ParamSpec spec) {
		if (out.edit != null && out.edit.matches(block, spec)) {
			// Without an attached text field, the edited box shows a prompt in place of its value.
			return out.edit.field() == null ? BlockRenderer.KEY_PROMPT : out.edit.field().value();
		}
		return block.arg(spec.id());
	}

	/** Inline box width for a param: the spec's minimum, growing to fit the text. */
	public static int paramWidth(Font font, ParamSpec spec, String text) {
		// Null text measures as width 0, so the box falls back to the larger of minWidth and the
		// padding.
		int textWidth = font.width(text == null ? "" : text);
		if (spec.kind() == ParamSpec.Kind.CHOICE) {
			textWidth += 10; // extra room on choice boxes
		}
		return Math.max(spec.minWidth(), textWidth + PAD_X);
	}

	public static int stackHeight(List<Node> nodes) {
		int height = 0;
		for (Node node : nodes) {
			height += stackAdvance(node);
		}
		return height;
	}

	/** Vertical advance of a stacked block: its height minus the stacking overlap. */
	private static int stackAdvance(Node node) {
		// Reporters keep their full height; only statement blocks overlap the block below.
		BlockType type = node.block.type();
		// Unknown types (null) also keep their full height.
		return node.height - (type != null && !type.isReporter() ? STACK_OVERLAP : 0);
	}

	/**
	 * The innermost block under the cursor — inner bodies beat their containers, and a reporter
	 * plugged into a slot beats the block hosting it.
	 */
	public static Node hitTest(List<Node> nodes, int mouseX, int mouseY) {
		// Later nodes win over earlier ones where they overlap.
		for (int i = nodes.size() - 1; i >= 0; i--) {
			Node hit = hitTestNode(nodes.get(i), mouseX, mouseY);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private static Node hitTestNode(Node node, int mouseX, int mouseY) {
		// Plugged reporters are checked first, then bodies, and the node's own header last.
		for (ParamBox box : node.params) {
			if (box.nested != null) {
				Node hit = hitTestNode(box.nested, mouseX, mouseY);
				if (hit != null) return hit;
			}
		}
		for (Branch branch : node.branches) {
			Node hit = hitTest(branch.children(), mouseX, mouseY);
			if (hit != null) return hit;
		}
		return node.headerContains(mouseX, mouseY) ? node : null;
	}

	/** The param box under the cursor within {@code node}'s own header (hosted reporters excluded). */
	public static ParamBox paramAt(Node node, int mouseX, int mouseY) {
		for (ParamBox box : node.params) {
			// Boxes hosting a reporter are skipped. Clicks there resolve to the reporter through
			// hitTest.
			if (box.nested == null && box.contains(mouseX, mouseY)) {
				return box;
			}
		}
		return null;
	}
}
