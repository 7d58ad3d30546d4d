package com.qualavel.gui;

import com.qualavel.macro.BlockInstance;
import com.qualavel.macro.BlockType;
import com.qualavel.macro.ParamSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws blocks from a laid-out Node tree. Each block is a single-colour shape
 * coloured by its category: panels for statements, hats for events, hexagons
 * for booleans and rounded pills for other reporters.
 */
public final class BlockRenderer {

    /** Edit overlay state for this frame: which param box the user is typing into, where, and its key-capture flag. */
    public record EditTarget(BlockInstance block, String paramId, InlineTextField field) {
        boolean matches(BlockInstance candidate, ParamSpec spec) {
            // The block is compared by reference, so two blocks with the same content and param id
            // are never confused; only the param id uses equals.
            return candidate == block && spec.id().equals(paramId);
        }

        /**
         * A null field means the box is waiting for a key press rather than text, so field() must
         * not be read in this mode.
         */
        boolean capturing() {
            return field == null;
        }
    }

    public static final String KEY_PROMPT = "press a key";

    private BlockRenderer() {}

    /**
     * Nodes are drawn in list order, so later nodes paint over earlier ones.
     */
    public static void drawStack(GuiGraphicsExtractor graphics, Font font, List<BlockLayout.Node> nodes,
            BlockLayout.Node hovered, EditTarget edit) {
        for (BlockLayout.Node node : nodes) {
            draw(graphics, font, node, hovered, edit);
        }
    }

    public static void draw(GuiGraphicsExtractor graphics, Font font, BlockLayout.Node node, BlockLayout.Node hovered,
            EditTarget edit) {
        BlockType type = node.block.type();
        // A block of unknown type gets only its placeholder panel; no labels, params or branches
        // are drawn for it.
        if (type == null) {
            drawUnknown(graphics, font, node);
            return;
        }

        int fill = type.category().color();
        int border = Theme.BLOCK_BORDER;
        int accent = type.category().accent();

        if (type.isEvent()) {
            drawEvent(graphics, node, fill, border);
            drawConnector(graphics, node, fill, border);
        } else if (type.isBoolean()) {
            // pointed-ends hexagon for boolean blocks
            drawHexagon(graphics, node.x, node.y, node.x + node.headerWidth, node.y + node.headerHeight, fill, accent);
        } else if (type.isReporter()) {
            // pill body in the reporter's own category colour
            drawValueShape(graphics, node.x, node.y, node.x + node.headerWidth, node.y + node.headerHeight, fill, accent);
        } else {
            // Single-colour panel, or the banded C-block body when it has branches.
            if (node.branches.isEmpty()) {
                // The panel stops 3 px above the header height, the same depth the event body
                // leaves below its hat.
                fillPanel(graphics, node.x, node.y, node.x + node.headerWidth, node.y + node.headerHeight - 3, fill,
                        border);
            } else {
                drawContainer(graphics, node, fill, border);
            }

            // Notch cut into the top edge.
            graphics.fill(node.x + BlockLayout.NOTCH_X, node.y, node.x + BlockLayout.NOTCH_X + BlockLayout.NOTCH_WIDTH,
                    node.y + BlockLayout.NOTCH_HEIGHT, border);

            // Fill the notch with the colour of the block stacked above, if any.
            if (node.parentList != null && node.indexInParent > 0) {
                // Only a block with index above 0 has a neighbour above it. Reporters and unknown
                // types are skipped. The fill is inset 1 px on the left, right and bottom, so the
                // notch keeps its border.
                BlockType above = node.parentList.get(node.indexInParent - 1).type();
                if (above != null && !above.isReporter()) {
                    int sx = node.x + BlockLayout.NOTCH_X;
                    int ex = sx + BlockLayout.NOTCH_WIDTH;
                    graphics.fill(sx + 1, node.y, ex - 1, node.y + BlockLayout.NOTCH_HEIGHT - 1,
                            above.category().color());
                }
            }

            // Accent line along the top edge, on either side of the notch.
            int topL = node.x + BlockLayout.NOTCH_X;
            int topR = topL + BlockLayout.NOTCH_WIDTH;
            // The accent runs on row y + 1, from 1 px inside the left border up to the notch and
            // from the notch to 1 px inside the right border.
            graphics.fill(node.x + 1, node.y + 1, topL, node.y + 2, accent);
            graphics.fill(topR, node.y + 1, node.x + node.headerWidth - 1, node.y + 2, accent);

            drawConnector(graphics, node, fill, border);
        }

        // C-block sub-section labels.
        for (int i = 0; i < node.dividerYs.size(); i++) {
            // Divider i sits after branch i and introduces the next one, so labels are looked up
            // from 1. An empty label draws nothing.
            String label = type.branchLabel(i + 1);
            if (!label.isEmpty()) {
                int dividerY = node.dividerYs.get(i);
                // The label is centred in the 20 px band that bands() reserves for each divider.
                graphics.text(font, label, node.x + BlockLayout.PAD_X,
                        BlockLayout.textTop(dividerY, BlockLayout.DIVIDER_HEIGHT, font),
                        Theme.TEXT_ON_BLOCK);
            }
        }

        // Hover outline traced along the block's own shape in white.
        if (node == hovered) {
            // This is drawn before text and params, so labels and nested reporters paint over the
            // outline.
            outlineShape(graphics, node, type, Theme.BLOCK_HOVER);
        }

        // Label text pieces and parameter value boxes, already laid out; nested
        // reporters are drawn as their own full blocks.
        for (BlockLayout.TextPart part : node.textParts) {
            graphics.text(font, part.text(), part.x(), part.y(), Theme.TEXT_ON_BLOCK);
        }
        for (BlockLayout.ParamBox param : node.params) {
            // Nested reporters get the same hover and edit state, so hovering and editing work at
            // any depth.
            if (param.nested != null) {
                // A dropped reporter, drawn as its own coloured pill over the socket.
                draw(graphics, font, param.nested, hovered, edit);
            } else {
                drawParam(graphics, font, node.block, param, edit);
            }
        }

        // Branch contents of a C-block.
        for (BlockLayout.Branch branch : node.branches) {
            // Children are drawn after this block's bands, so they sit on top of the container
            // fill.
            drawStack(graphics, font, branch.children(), hovered, edit);
            // Fill the notch of each branch's first stacked child with this block's
            // colour; reporters have no notch and are skipped.
            if (!branch.children().isEmpty()) {
                BlockLayout.Node first = branch.children().getFirst();
                BlockType firstType = first.block.type();
                if (firstType != null && !firstType.isReporter()) {
                    int sx = first.x + BlockLayout.NOTCH_X;
                    // This runs after the children are drawn, because each child first paints its
                    // own notch in the border colour. The inset leaves a 1 px border on the left,
                    // right and bottom of the notch.
                    graphics.fill(sx + 1, first.y, sx + BlockLayout.NOTCH_WIDTH - 1, first.y + BlockLayout.NOTCH_HEIGHT - 1,
                            fill);
                }
            }
        }
    }

    /** One argument value box: a recessed socket shaped by what the param accepts, with its value or edit state. */
    private static void drawParam(GuiGraphicsExtractor graphics, Font font, BlockInstance block,
            BlockLayout.ParamBox param, EditTarget edit) {
        int px = param.x;
        int py = param.y;
        int pxe = px + param.width;
        int pye = py + param.height;

        // Only the box of this exact block instance and param id counts as being edited.
        boolean editing = edit != null && edit.matches(block, param.spec);
        boolean capturing = editing && edit.capturing();

        // Shape matches the accepted kind: an empty hexagonal socket for a boolean
        // slot, a recessed pill for a value slot, a flat well for other inputs.
        boolean valueSlot = param.acceptsBlock();
        // A boolean-only socket is only the empty hexagon. It shows no value, choice arrow, edit
        // outline or caret, even when it matches the edit target.
        if (param.spec.acceptsOnlyBoolean()) {
            drawHexagon(graphics, px, py, pxe, pye, Theme.PARAM_FILL, Theme.SLOT_BORDER);
            return;
        }
        if (valueSlot) {
            drawValueShape(graphics, px, py, pxe, pye, Theme.PARAM_FILL, Theme.SLOT_BORDER);
        } else {
            graphics.fill(px, py, pxe, pye, Theme.PARAM_FILL);
            graphics.outline(px, py, param.width, param.height, Theme.SLOT_BORDER);
        }
        if (editing) {
            graphics.outline(px, py, param.width, param.height, Theme.PARAM_FOCUSED);
        }

        // Capture mode shows a prompt instead of the (null) key name. field() is read only when not
        // capturing, since capture mode has no field.
        String shown = capturing ? KEY_PROMPT : editing ? edit.field().value() : block.arg(param.spec.id());
        int textX = px + BlockLayout.PARAM_PAD_X;
        int textY = BlockLayout.textTop(py, param.height, font);
        // There is 4 px of padding on each side: a 50 px box leaves 42 px, and longer text is cut
        // to fit.
        int available = param.width - BlockLayout.PARAM_PAD_X * 2;
        String fitted = font.plainSubstrByWidth(shown, available);
        graphics.text(font, fitted, textX, textY, capturing ? Theme.TEXT_MUTED : Theme.PARAM_TEXT);

        if (param.spec.kind() == ParamSpec.Kind.CHOICE) {
            graphics.text(font, "v", pxe - BlockLayout.PARAM_PAD_X - 6, textY, Theme.TEXT_MUTED);
        }

        if (editing && !capturing && edit.field().caretVisible()) {
            String beforeCaret = shown.substring(0, Math.min(edit.field().cursor(), shown.length()));
            // The caret is measured on the full value, which may be wider than the fitted text, so
            // it is clamped to 2 px inside the right edge.
            int caretX = Math.min(textX + font.width(beforeCaret), pxe - 2);
            graphics.fill(caretX, py + 2, caretX + 1, pye - 2, Theme.PARAM_TEXT);
        }
    }

    private static void drawUnknown(GuiGraphicsExtractor graphics, Font font, BlockLayout.Node node) {
        fillPanel(graphics, node.x, node.y, node.x + node.headerWidth, node.y + node.headerHeight, 0xFF555560,
                0xFF33333A);
        // An unknown block has no notch or connector; only its type id is shown.
        graphics.text(font, "unknown block: " + node.block.typeId(), node.x + BlockLayout.PAD_X,
                BlockLayout.textTop(node.y, node.headerHeight, font),
                Theme.TEXT_MUTED);
    }

    /** Fill plus a 1px border - a flat single-colour panel. */
    private static void fillPanel(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int fill, int border) {
        g.fill(x1, y1, x2, y2, fill);
        // outline takes a width and a height, not a far corner.
        g.outline(x1, y1, x2 - x1, y2 - y1, border);
    }

    private static void drawEvent(GuiGraphicsExtractor g, BlockLayout.Node node, int fill, int border) {
        int x = node.x;
        int y = node.y;
        int xe = x + node.headerWidth;
        // These offsets must stay in step with outlineEvent.
        int ye = y + node.headerHeight - 3;
        // a stepped hat bump up top
        g.fill(x, y + 6, xe, ye, fill);
        g.fill(x + 6, y + 3, x + 46, y + 6, fill);
        g.fill(x + 10, y, x + 42, y + 3, fill);
        outlineEvent(g, node, border);
    }

    /** Traces the 1px outline of an event block around its hat silhouette. */
    private static void outlineEvent(GuiGraphicsExtractor g, BlockLayout.Node node, int c) {
        int x = node.x;
        int y = node.y;
        int xe = x + node.headerWidth;
        int ye = y + node.headerHeight - 3;
        // the 32px-wide bump's top
        g.fill(x + 10, y, x + 42, y + 1, c);
        // The bump's and band's side walls sit one pixel outside their fill (x + 9 and x + 42
        // around a fill of x + 10 to x + 42). The body's walls lie inside it.
        g.fill(x + 9, y, x + 10, y + 3, c);
        g.fill(x + 42, y, x + 43, y + 3, c);
        // the 40px-wide band under it
        g.fill(x + 6, y + 3, x + 10, y + 4, c);
        g.fill(x + 42, y + 3, x + 46, y + 4, c);
        g.fill(x + 5, y + 3, x + 6, y + 6, c);
        g.fill(x + 46, y + 3, x + 47, y + 6, c);
        // the full-width body's transition and rectangle
        g.fill(x, y + 6, x + 6, y + 7, c);
        g.fill(x + 46, y + 6, xe, y + 7, c);
        g.fill(x, y + 6, x + 1, ye, c);
        g.fill(xe - 1, y + 6, xe, ye, c);
        g.fill(x, ye - 1, xe, ye, c);
    }

    /**
     * Outline traced along the block's own shape: the panel rect or C-block
     * bands plus the connector tab, the event hat, or the boolean/value profile.
     */
    private static void outlineShape(GuiGraphicsExtractor g, BlockLayout.Node node, BlockType type, int c) {
        int xe = node.x + node.headerWidth;
        int ye = node.y + node.headerHeight;
        // These are the same shape tests in the same order as in draw, so the hover outline
        // follows the body that was actually drawn.
        if (type.isEvent()) {
            outlineEvent(g, node, c);
            outlineConnector(g, node, c);
        } else if (type.isBoolean()) {
            outlineHexagon(g, node.x, node.y, xe, ye, c);
        } else if (type.isReporter()) {
            outlineValueShape(g, node.x, node.y, xe, ye, c);
        } else {
            if (node.branches.isEmpty()) {
                g.outline(node.x, node.y, node.headerWidth, node.headerHeight - 3, c);
            } else {
                outlineContainer(g, node.x, bands(node), c);
            }
            outlineConnector(g, node, c);
        }
    }

    /** The 10 px connector tab hanging from the block's bottom edge. */
    private static void drawConnector(GuiGraphicsExtractor g, BlockLayout.Node node, int fill, int border) {
        // The tab has the notch's inset and width, so it fits the notch of the block below.
        int x = node.x + BlockLayout.NOTCH_X;
        int ye = node.y + node.height;
        int bulge = 3;
        // The fill covers bulge + 1 rows, while outlineConnector's side walls span only bulge
        // rows.
        g.fill(x, ye - bulge - 1, x + BlockLayout.NOTCH_WIDTH, ye, fill);
        outlineConnector(g, node, border);
    }

    /** Traces the 1px outline around a block's connector tab. */
    private static void outlineConnector(GuiGraphicsExtractor g, BlockLayout.Node node, int c) {
        int x = node.x + BlockLayout.NOTCH_X;
        int xe = x + BlockLayout.NOTCH_WIDTH;
        int ye = node.y + node.height;
        int top = ye - 3;
        g.fill(x, top, x + 1, ye, c);
        g.fill(xe - 1, top, xe, ye, c);
        g.fill(x, ye - 1, xe, ye, c);
    }

    /**
     * The C-block container: each band is filled from the block's left edge to
     * its own right edge, then the whole silhouette gets one continuous border.
     */
    private static void drawContainer(GuiGraphicsExtractor g, BlockLayout.Node node, int fill, int border) {
        List<int[]> bands = bands(node);
        for (int[] band : bands) {
            // Every band starts at the block's left edge, so the arm column is continuous from
            // header to footer.
            g.fill(node.x, band[0], band[2], band[1], fill);
        }
        outlineContainer(g, node.x, bands, border);
    }

    /** All of a C-block's bands, top to bottom, each as {top, bottom, right}. */
    private static List<int[]> bands(BlockLayout.Node node) {
        int fullX2 = node.x + node.headerWidth;
        int armX2 = node.x + BlockLayout.BRANCH_INDENT;
        List<int[]> bands = new ArrayList<>();
        // Each band is {top, exclusive bottom, right}. For node.x = 100 and headerWidth = 120,
        // full bands end at 220 and the arm bands beside branches end at 116.
        bands.add(new int[]{node.y, node.y + node.headerHeight - 3, fullX2});
        for (int i = 0; i < node.branches.size(); i++) {
            BlockLayout.Branch branch = node.branches.get(i);
            bands.add(new int[]{branch.y(), branch.y() + branch.height(), armX2});
            if (i < node.dividerYs.size()) {
                int dy = node.dividerYs.get(i);
                // The divider band is 20 px less 3, matching the 20 px height used to centre its
                // label in draw.
                bands.add(new int[]{dy, dy + BlockLayout.DIVIDER_HEIGHT - 3, fullX2});
            }
        }
        bands.add(new int[]{node.footerY, node.footerY + BlockLayout.FOOTER_HEIGHT - 3, fullX2});
        return bands;
    }

    /**
     * One continuous 1px border: the outer edges are the top band's top, the
     * bottom band's bottom, and the left wall; each band adds its own right
     * wall, and a horizontal step is drawn wherever consecutive bands differ
     * in width.
     */
    private static void outlineContainer(GuiGraphicsExtractor g, int armX, List<int[]> bands, int border) {
        // getFirst and getLast need a non-empty list; bands() always supplies at least the header
        // and footer bands.
        int[] first = bands.getFirst();
        int[] last = bands.getLast();
        // outer edges
        g.fill(armX, first[0], armX + 1, last[1], border);          // left wall, whole arm
        g.fill(armX, first[0], first[2], first[0] + 1, border);     // top
        g.fill(armX, last[1] - 1, last[2], last[1], border);        // bottom
        for (int[] b : bands) {
            g.fill(b[2] - 1, b[0], b[2], b[1], border);             // this band's right wall
        }
        // steps between consecutive bands of different width
        for (int i = 0; i + 1 < bands.size(); i++) {
            int wi = bands.get(i)[2];
            int wj = bands.get(i + 1)[2];
            int shelfY = bands.get(i)[1];
            // Going narrower, the step is drawn on the wider band's last row. Going wider, it is
            // drawn on the row at the narrower band's bottom. Either way it spans from the
            // narrower right wall to the wider one.
            if (wi > wj) {
                g.fill(wj - 1, shelfY - 1, wi, shelfY, border);
            } else if (wj > wi) {
                g.fill(wi - 1, shelfY, wj, shelfY + 1, border);
            }
        }
    }

    /**
     * A pointed-ends hexagon filling the given bounds - the boolean block and
     * boolean socket shape. Row i (from the top) is inset |i - mid| px each
     * side, with mid = (height-1)/2 shared exactly with outlineHexagon so fill
     * and outline agree at every row.
     */
    private static void drawHexagon(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int fill, int border) {
        int h = y2 - y1;
        if (h <= 0) {
            return;
        }
        double mid = (h - 1) / 2.0;
        for (int i = 0; i < h; i++) {
            // Math.round rounds halves up. For h = 10, mid is 4.5 and the rows step 5, 4, 3, 2, 1,
            // 1, 2, 3, 4, 5. For h = 9 they step 4 down to 0 and back up to 4.
            int inset = (int) Math.round(Math.abs(i - mid));
            // Clamping keeps a no further right than x2, and b no further left than a. A box
            // narrower than twice the inset therefore draws an empty row instead of an inverted
            // one.
            int a = Math.min(x1 + inset, x2);
            int b = Math.max(x2 - inset, a);
            g.fill(a, y1 + i, b, y1 + i + 1, fill);
        }
        // With equal colours the fill already covers the outline pixels.
        if (border != fill) {
            outlineHexagon(g, x1, y1, x2, y2, border);
        }
    }

    /**
     * 1px hexagon border: each slanted side stepped one row per row, plus caps
     * top and bottom inset by mid rounded exactly like the fill.
     */
    private static void outlineHexagon(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int c) {
        int h = y2 - y1;
        if (h <= 0) {
            return;
        }
        double mid = (h - 1) / 2.0;
        for (int i = 0; i < h; i++) {
            int inset = (int) Math.round(Math.abs(i - mid));
            int a = Math.min(x1 + inset, x2);
            int b = Math.max(x2 - inset, a);
            g.fill(a, y1 + i, a + 1, y1 + i + 1, c);
            g.fill(b - 1, y1 + i, b, y1 + i + 1, c);
        }
        // Row 0's inset is round(mid) too, so the caps meet the slanted sides exactly.
        int cap = (int) Math.round(mid);
        g.fill(x1 + cap, y1, x2 - cap, y1 + 1, c);
        g.fill(x1 + cap, y2 - 1, x2 - cap, y2, c);
    }

    /**
     * A rectangle with cut corners: the reporter block body and the value-slot
     * recess. Row i is inset by the corner radius (at most 3 px) minus its
     * distance from the nearer of the top/bottom edges.
     */
    private static void drawValueShape(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int fill, int border) {
        int h = y2 - y1;
        if (h <= 0) {
            return;
        }
        for (int i = 0; i < h; i++) {
            int inset = valueInset(h, x2 - x1, i);
            g.fill(x1 + inset, y1 + i, x2 - inset, y1 + i + 1, fill);
        }
        if (border != fill) {
            outlineValueShape(g, x1, y1, x2, y2, border);
        }
    }

    /** 1px outline of the value shape: each row's own silhouette edge, stepped to the neighbouring rows' insets. */
    private static void outlineValueShape(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int c) {
        int h = y2 - y1;
        int w = x2 - x1;
        if (h <= 0) {
            return;
        }
        for (int i = 0; i < h; i++) {
            int inset = valueInset(h, w, i);
            // Each edge is widened to the neighbouring rows' insets so the diagonal steps join
            // without gaps. For h = 12 in a wide box, row 1 has inset 2 with neighbours 3 and 1,
            // so its edge spans x1 + 2 to x1 + 3.
            int wide = Math.max(inset + 1, Math.max(valueInset(h, w, Math.max(0, i - 1)),
                    valueInset(h, w, Math.min(h - 1, i + 1))));
            g.fill(x1 + inset, y1 + i, x1 + wide, y1 + i + 1, c);
            g.fill(x2 - wide, y1 + i, x2 - inset, y1 + i + 1, c);
        }
        // top and bottom caps at the first row's inset
        int capInset = valueInset(h, w, 0);
        g.fill(x1 + capInset, y1, x2 - capInset, y1 + 1, c);
        g.fill(x1 + capInset, y2 - 1, x2 - capInset, y2, c);
    }

    /** The value shape's inset for one row: a corner radius clamped to 3 px and to half the height and width. */
    private static int valueInset(int h, int w, int i) {
        // For h = 12 and w = 40 the radius is 3, and rows 0 to 11 get insets 3, 2, 1, 0 ... 0, 1,
        // 2, 3. A box 1 px tall or wide has radius 0 and stays rectangular.
        int radius = Math.min(3, Math.min(h / 2, w / 2));
        return Math.max(0, radius - Math.min(i, h - 1 - i));
    }
}
