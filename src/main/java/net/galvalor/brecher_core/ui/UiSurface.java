/*
 * Turns a node tree into a tree of positioned boxes and then draws and queries those boxes. layout
 * measures the root (preferred widths, cached per node instance, and heights found by running the
 * child layout without committing), then place builds the box tree top-down. render, buttonAt,
 * activate, tooltipAt, focusOrder and bounds all read the boxes from the last layout, so layout
 * must run first and again after the tree or width changes. Before any layout the root is null,
 * and the queries return null, false or an empty list.
 */
package net.galvalor.brecher_core.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.galvalor.brecher_core.ui.theme.UiTheme;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Lays out one node tree at a given width and draws it, answering hit tests for clicks, tooltips
 * and keyboard focus. Coordinates passed in and out are relative to the surface's top-left corner,
 * except for {@link #render}, which takes the on-screen origin.
 */
public final class UiSurface {
    /**
     * Used when a modifier leaves text padding unset: a button keeps 2 × 4 = 8 px beside its
     * label.
     */
    private static final int DEFAULT_TEXT_PADDING = 4;
    /**
     * A badge always keeps 2 × 3 = 6 px beside its text.
     */
    private static final int BADGE_PADDING = 3;

    private final UiTheme theme;
    private final Font font;
    /**
     * Keyed by node instance rather than equality; cleared on each layout, so widths never carry
     * over between trees or fonts.
     */
    private final Map<UiNode, Integer> preferredWidths = new IdentityHashMap<>();
    private Box root;
    private int width;
    private int height;

    public UiSurface(UiTheme theme, Font font) {
        this.theme = theme;
        this.font = font;
    }

    /** Lays out {@code node} in {@code availableWidth}; the node's own size constraints still apply. */
    public void layout(UiNode node, int availableWidth) {
        // The cache is cleared first so widths measured for an earlier tree are not reused.
        preferredWidths.clear();
        UiInsets m = node.modifier.margin();
        // The root's border box is the available width less its margin, then clamped: 200 px with
        // 5 px margins each side gives 190, but a minWidth of 250 would make it 250 and wider than
        // what was offered.
        int w = node.modifier.size().clampWidth(availableWidth - m.horizontal());
        int h = heightFor(node, w);
        // The root box starts at its top and left margin, so surface coordinates include that
        // margin.
        root = place(node, m.left(), m.top(), w, h);
        width = w + m.horizontal();
        height = h + m.vertical();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void render(GuiGraphics g, int originX, int originY, int mouseX, int mouseY, boolean hover,
                       UiKey focused, float partialTick) {
        // With hover off the mouse x becomes Integer.MIN_VALUE, which no box contains, so buttons
        // draw unhovered; custom painters receive that value too.
        if (root != null) draw(g, root, originX, originY, hover ? mouseX : Integer.MIN_VALUE, mouseY, focused, partialTick);
    }

    /** Key of the enabled button at (x, y), or null. */
    public UiKey buttonAt(int x, int y) {
        // The topmost button under the point is taken first; if it is disabled the result is null
        // even when an enabled button lies beneath it.
        Box box = deepest(root, x, y, b -> b.node.kind == UiNode.Kind.BUTTON);
        return box == null || !box.node.modifier.enabled() ? null : box.node.key;
    }

    /** Runs the action of the enabled button with {@code key}; false if there is none. */
    public boolean activate(UiKey key) {
        Box box = find(root, key);
        if (box == null || box.node.kind != UiNode.Kind.BUTTON || !box.node.modifier.enabled()) return false;
        // Runs the action synchronously on the caller's thread, against the tree from the last
        // layout.
        box.node.action.run();
        return true;
    }

    public Component tooltipAt(int x, int y) {
        // Takes the topmost node with its own tooltip, so an inner tooltip wins over an enclosing
        // one.
        Box box = deepest(root, x, y, b -> b.node.modifier.tooltip() != null);
        return box == null ? null : box.node.modifier.tooltip();
    }

    /** Keys of the enabled buttons, by tab order (unset last), then by position in the tree. */
    public List<UiKey> focusOrder() {
        List<Box> buttons = new ArrayList<>();
        collectButtons(root, buttons);
        // List.sort is stable, so buttons with equal tab order keep the tree order from
        // collectButtons; tab orders 2, unset, 0 come out as 0, 2, unset.
        buttons.sort(Comparator.comparingInt(b -> b.node.modifier.tabOrder() < 0 ? Integer.MAX_VALUE : b.node.modifier.tabOrder()));
        List<UiKey> keys = new ArrayList<>();
        for (Box b : buttons) keys.add(b.node.key);
        return keys;
    }

    /** {x, y, width, height} of the node with {@code key}, or null. */
    public int[] bounds(UiKey key) {
        Box box = find(root, key);
        // Returns the border box in surface coordinates, margins excluded; for duplicate keys it
        // is the first match in tree order.
        return box == null ? null : new int[] {box.x, box.y, box.w, box.h};
    }

    // ---- measuring --------------------------------------------------------------------------

    private UiInsets padding(UiNode n) {
        UiInsets p = n.modifier.padding();
        // An explicit padding, even ZERO, replaces the default.
        if (p != null) return p;
        // Only sections get default padding: 4 px on every side.
        return n.kind == UiNode.Kind.SECTION ? UiInsets.all(UiSpacing.SM.pixels()) : UiInsets.ZERO;
    }

    private int gap(UiNode n) {
        Integer gap = n.modifier.gap();
        if (gap != null) return gap;
        // Sections and forms default to a 2 px gap between children; other containers to none.
        return n.kind == UiNode.Kind.SECTION || n.kind == UiNode.Kind.FORM ? UiSpacing.XS.pixels() : 0;
    }

    /**
     * Text, heading, badge and spacer keep their preferred width by default; every other kind
     * stretches across its slot.
     */
    private static UiAlignment.Horizontal alignH(UiNode n) {
        UiAlignment.Horizontal a = n.modifier.horizontal();
        if (a != null) return a;
        return switch (n.kind) {
            case TEXT, HEADING, BADGE, SPACER -> UiAlignment.Horizontal.START;
            default -> UiAlignment.Horizontal.STRETCH;
        };
    }

    private static UiAlignment.Vertical alignV(UiNode n) {
        UiAlignment.Vertical a = n.modifier.vertical();
        if (a != null) return a;
        // Single-line nodes and buttons centre in a taller slot; spacers and wrapped text sit at
        // the top; the rest stretch.
        return switch (n.kind) {
            case TEXT, HEADING, BADGE, BUTTON -> UiAlignment.Vertical.CENTER;
            case SPACER, WRAPPED_TEXT -> UiAlignment.Vertical.START;
            default -> UiAlignment.Vertical.STRETCH;
        };
    }

    private int controlHeight(UiNode n) {
        int h = n.modifier.controlHeight();
        // Only used for a button's content height; padding is added on top.
        return h >= 0 ? h : theme.metrics().controlHeight();
    }

    private int textPadding(UiNode n) {
        int p = n.modifier.textPadding();
        return p >= 0 ? p : DEFAULT_TEXT_PADDING;
    }

    /** Horizontal room a badge or button keeps beside its label. */
    private int textInset(UiNode n) {
        return switch (n.kind) {
            case BADGE -> 2 * BADGE_PADDING;
            case BUTTON -> 2 * textPadding(n);
            default -> 0;
        };
    }

    private String string(UiNode n) {
        return n.text == null ? "" : n.text.getString();
    }

    private double scale(UiNode n) {
        return n.modifier.textScale();
    }

    private int preferredWidth(UiNode n) {
        Integer cached = preferredWidths.get(n);
        if (cached != null) return cached;
        UiSizeConstraints s = n.modifier.size();
        // An explicit preferred width wins; otherwise content plus horizontal padding, then
        // clamped: 50 px of text with 4 px padding each side gives 58, or 40 under a 40 px
        // maximum.
        int w = s.clampWidth(s.preferredWidth() >= 0 ? s.preferredWidth() : contentWidth(n) + padding(n).horizontal());
        preferredWidths.put(n, w);
        return w;
    }

    private int outerWidth(UiNode n) {
        // Margin lies outside the border box, so parents add it when summing child widths.
        return preferredWidth(n) + n.modifier.margin().horizontal();
    }

    private int contentWidth(UiNode n) {
        int g = gap(n);
        switch (n.kind) {
            case TEXT, HEADING, WRAPPED_TEXT, BADGE, BUTTON:
                // Scaled text width plus the kind's inset: a 30 px button label with default
                // padding measures 38.
                return UiDraw.textWidth(font, string(n), scale(n)) + textInset(n);
            case SPACER, DIVIDER, CUSTOM:
                return n.width;
            case ROW, TABLE_ROW: {
                int sum = 0;
                for (UiNode c : n.children) sum += outerWidth(c);
                // Children side by side plus gaps between them: widths 20, 30 and 10 with a 2 px
                // gap give 64.
                return sum + g * Math.max(0, n.children.size() - 1);
            }
            case GRID: {
                int max = 0;
                for (UiNode c : n.children) max = Math.max(max, outerWidth(c));
                // Never reserves more columns than there are children: 5 columns, 2 children,
                // widest 40, gap 4 gives 2 × 40 + 4 = 84.
                int cols = Math.min(n.columns, Math.max(1, n.children.size()));
                return cols * max + g * (cols - 1);
            }
            case TABLE: {
                int sum = 0;
                // A table's width comes only from its declared column widths and gaps, not from
                // its rows.
                for (UiTableColumn c : n.tableColumns) sum += c.width();
                return sum + g * Math.max(0, n.tableColumns.size() - 1);
            }
            // Columns, stacks, sections, forms and adaptive nodes measure as their widest child;
            // an adaptive node does this whatever arrangement it later picks.
            default: {
                int max = 0;
                for (UiNode c : n.children) max = Math.max(max, outerWidth(c));
                return max;
            }
        }
    }

    /** Border-box height of {@code n} at border-box width {@code w}. */
    private int heightFor(UiNode n, int w) {
        UiSizeConstraints s = n.modifier.size();
        UiInsets p = padding(n);
        // Content is measured at the inner width; a preferred height acts as a floor: preferred 20
        // with content 30 gives 30, and a 25 maximum then cuts it to 25.
        int content = contentHeight(n, w - p.horizontal()) + p.vertical();
        return s.clampHeight(s.preferredHeight() >= 0 ? Math.max(s.preferredHeight(), content) : content);
    }

    private int contentHeight(UiNode n, int w) {
        return switch (n.kind) {
            case TEXT, HEADING -> UiDraw.lineHeight(font, scale(n));
            case WRAPPED_TEXT -> wrappedHeight(n, w);
            case BADGE -> UiDraw.lineHeight(font, scale(n)) + 2;
            case BUTTON -> controlHeight(n);
            case SPACER, DIVIDER, CUSTOM -> n.height;
            default -> {
                // Containers measure by running the real child layout on a throwaway box with
                // commit false; h is 0 here because every layout returns before reading it when
                // not committing.
                Box probe = new Box(n, 0, 0, w, 0);
                yield layoutChildren(probe, 0, 0, w, 0, false);
            }
        };
    }

    private int wrappedHeight(UiNode n, int w) {
        // Three lines at line height 9 and scale 0.75 give ceil(20.25) = 21, which matches
        // drawing, where each line advances round(6.75) = 7.
        return (int) Math.ceil(wrap(n, w).size() * font.lineHeight * scale(n));
    }

    private List<String> wrap(UiNode n, int w) {
        // Lines are measured in unscaled font units, so the width is divided by the scale (100 px
        // at scale 2 allows 50); the width of "W" is a floor so very narrow boxes still fit
        // something.
        int max = Math.max(font.width("W"), (int) Math.floor(w / scale(n)));
        List<String> lines = new ArrayList<>();
        // The -1 limit keeps trailing empty paragraphs, so "a\n" wraps to two lines, the second
        // empty.
        for (String paragraph : string(n).split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate) <= max) {
                    line = candidate;
                    continue;
                }
                // The current line is closed before the word that would overflow it starts a new
                // one.
                if (!line.isEmpty()) lines.add(line);
                line = word;
                // A single word wider than the limit is split into pieces, each the longest prefix
                // that fits or one character; the last piece stays open for the words that follow.
                while (font.width(line) > max && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && font.width(line.substring(0, cut)) > max) cut--;
                    lines.add(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            // Every paragraph adds its last line even when empty, so empty text still wraps to one
            // empty line and takes one line of height.
            lines.add(line);
        }
        return lines;
    }

    // ---- arranging --------------------------------------------------------------------------

    private Box place(UiNode n, int x, int y, int w, int h) {
        Box box = new Box(n, x, y, w, h);
        box.lines = switch (n.kind) {
            // Wraps at the same inner width heightFor measured with, so the line count matches the
            // height the box was given.
            case WRAPPED_TEXT -> wrap(n, w - padding(n).horizontal());
            // Single-line text is cut with ".." to the box width less the inset, so a shrunk row
            // or cell shows shortened labels.
            case TEXT, HEADING, BADGE, BUTTON -> List.of(UiDraw.fit(font, string(n), w - textInset(n), scale(n)));
            default -> List.of();
        };
        if (!n.children.isEmpty()) {
            UiInsets p = padding(n);
            // Children are laid out in the box's inner rectangle, inside its padding.
            layoutChildren(box, x + p.left(), y + p.top(), w - p.horizontal(), h - p.vertical(), true);
        }
        return box;
    }

    /**
     * Positions the children of {@code box.node} in the inner rectangle and returns the content
     * height they need. With {@code commit} false only the height is computed.
     */
    private int layoutChildren(Box box, int x, int y, int w, int h, boolean commit) {
        UiNode n = box.node;
        return switch (n.kind) {
            case ROW, TABLE_ROW -> layoutRow(box, n.children, x, y, w, h, commit);
            case STACK -> layoutStack(box, x, y, w, h, commit);
            // A plain grid gives every child a span of 1.
            case GRID -> layoutGrid(box, n.children, n.columns, c -> 1, x, y, w, commit);
            case ADAPTIVE -> {
                // The arrangement is picked by inner width; measurement and placement pass the
                // same width, so both use the same arrangement.
                UiAdaptiveArrangement arrangement = n.adaptive.select(w);
                yield layoutGrid(box, arrangement.arrange(n.children), arrangement.columns(),
                        c -> arrangement.span(c.key), x, y, w, commit);
            }
            case TABLE -> layoutTable(box, x, y, w, commit);
            // Columns, sections and forms stack vertically; leaf kinds never get here from place,
            // since it only lays out nodes with children.
            default -> layoutColumn(box, x, y, w, h, commit);
        };
    }

    private int layoutColumn(Box box, int x, int y, int w, int h, boolean commit) {
        List<UiNode> children = box.node.children;
        int count = children.size();
        int gap = gap(box.node);
        int[] widths = new int[count];
        int[] heights = new int[count];
        int used = gap * Math.max(0, count - 1);
        float grow = 0;
        for (int i = 0; i < count; i++) {
            UiNode c = children.get(i);
            UiInsets m = c.modifier.margin();
            // Each child's width comes from the column's inner width less its margin, stretched or
            // kept at its preferred size by its own alignment.
            widths[i] = crossWidth(c, w - m.horizontal());
            heights[i] = heightFor(c, widths[i]);
            used += heights[i] + m.vertical();
            grow += c.modifier.size().grow();
        }
        // When measuring, the result is children plus margins plus gaps; free space only matters
        // once the column's real height is known.
        if (!commit) return used;
        // Free space appears when the box is taller than its content, for example when a parent
        // stretched it or its preferred height exceeds the content.
        int free = h - used;
        int cursor = y;
        if (free > 0 && grow > 0) {
            // Grow weights take the free space, so the cursor stays at the top; the returned
            // height is still the un-grown content height.
            distribute(children, heights, free, grow, false);
        } else if (free > 0) {
            // Without grow, the column's own vertical alignment moves the whole group; unset reads
            // as START, since no kind default is applied here.
            cursor += crossOffset(box.node.modifier.vertical(), free, 0);
        }
        for (int i = 0; i < count; i++) {
            // Each slot is exactly the child's height plus its margin, so vertical alignment
            // inside the slot has no effect in a column.
            int slot = heights[i] + children.get(i).modifier.margin().vertical();
            placeIn(box, children.get(i), x, cursor, w, slot, widths[i], heights[i]);
            cursor += slot + gap;
        }
        return used;
    }

    private int layoutRow(Box box, List<UiNode> children, int x, int y, int w, int h, boolean commit) {
        int count = children.size();
        int gap = gap(box.node);
        int[] widths = new int[count];
        int used = gap * Math.max(0, count - 1);
        float grow = 0;
        int shrinkable = 0;
        for (int i = 0; i < count; i++) {
            UiNode c = children.get(i);
            // Children start at their preferred widths; grow or shrink adjusts these below.
            widths[i] = preferredWidth(c);
            used += widths[i] + c.modifier.margin().horizontal();
            grow += c.modifier.size().grow();
            // Total width children can give up before hitting their minimum widths.
            shrinkable += Math.max(0, widths[i] - c.modifier.size().minWidth());
        }
        int free = w - used;
        int cursor = x;
        if (free > 0 && grow > 0) {
            distribute(children, widths, free, grow, true);
        } else if (free > 0) {
            // Without grow, the row's own horizontal alignment shifts all children together; unset
            // reads as START.
            cursor += crossOffset(box.node.modifier.horizontal(), free, 0);
        } else if (free < 0 && shrinkable > 0) {
            // Removes the overflow from children in proportion to their room above minimum, with
            // cumulative targets so the total removed is exact: overflow 10 with rooms 10 and 30
            // gives targets 2 and 10, taking 2 and 8. If the overflow exceeds all room, each child
            // stops at its minimum and the row still overflows.
            int take = Math.min(-free, shrinkable);
            int taken = 0;
            int seen = 0;
            for (int i = 0; i < count; i++) {
                int room = Math.max(0, widths[i] - children.get(i).modifier.size().minWidth());
                seen += room;
                // The product is computed in long so large widths cannot overflow int.
                int target = (int) ((long) take * seen / shrinkable);
                widths[i] -= target - taken;
                taken = target;
            }
        }
        int content = 0;
        int[] heights = new int[count];
        for (int i = 0; i < count; i++) {
            UiNode c = children.get(i);
            // Heights are measured at the final widths, so wrapped text in a shrunk row grows
            // taller.
            heights[i] = heightFor(c, widths[i]);
            content = Math.max(content, heights[i] + c.modifier.margin().vertical());
        }
        if (!commit) return content;
        for (int i = 0; i < count; i++) {
            int slot = widths[i] + children.get(i).modifier.margin().horizontal();
            // Every child's slot spans the row's full height, so each child's vertical alignment
            // applies within it; the slot width equals the child's width, so horizontal alignment
            // does not.
            placeIn(box, children.get(i), cursor, y, slot, h, widths[i], heights[i]);
            cursor += slot + gap;
        }
        return content;
    }

    private int layoutStack(Box box, int x, int y, int w, int h, boolean commit) {
        int content = 0;
        for (UiNode c : box.node.children) {
            UiInsets m = c.modifier.margin();
            // Each child is sized against the whole inner box and placed at the same origin,
            // overlapping the others; the stack's height is its tallest child.
            int cw = crossWidth(c, w - m.horizontal());
            int ch = heightFor(c, cw);
            content = Math.max(content, ch + m.vertical());
            if (commit) placeIn(box, c, x, y, w, h, cw, ch);
        }
        return content;
    }

    private int layoutGrid(Box box, List<UiNode> children, int columns, java.util.function.ToIntFunction<UiNode> span,
                           int x, int y, int w, boolean commit) {
        int gap = gap(box.node);
        int count = children.size();
        int[] cellX = new int[count];
        int[] cellW = new int[count];
        int[] row = new int[count];
        int[] widths = new int[count];
        int[] heights = new int[count];
        List<Integer> rowHeights = new ArrayList<>();
        int col = 0;
        for (int i = 0; i < count; i++) {
            UiNode c = children.get(i);
            int s = span.applyAsInt(c);
            // A child whose span does not fit the rest of the row starts a new row; spans never
            // exceed the column count, so it always fits a fresh row.
            if (col + s > columns) col = 0;
            // A new row starts at height 0 and grows to its tallest child.
            if (col == 0) rowHeights.add(0);
            row[i] = rowHeights.size() - 1;
            // With width 100, 3 columns and gap 5, columns start at 0, 35 and 70; a child at
            // column 1 spanning 2 gets 105 − 5 − 35 = 65, two columns plus the gap between them.
            cellX[i] = x + columnStart(col, columns, w, gap);
            cellW[i] = columnStart(col + s, columns, w, gap) - gap - columnStart(col, columns, w, gap);
            UiInsets m = c.modifier.margin();
            widths[i] = crossWidth(c, cellW[i] - m.horizontal());
            heights[i] = heightFor(c, widths[i]);
            // Row height is the tallest child slot, margins included.
            rowHeights.set(row[i], Math.max(rowHeights.get(row[i]), heights[i] + m.vertical()));
            col += s;
            // Filling the last column wraps the next child to a new row.
            if (col >= columns) col = 0;
        }
        // Sum of row heights plus gaps between rows.
        int content = gap * Math.max(0, rowHeights.size() - 1);
        for (int rh : rowHeights) content += rh;
        if (!commit) return content;
        int[] rowY = new int[rowHeights.size()];
        for (int r = 0, cursor = y; r < rowY.length; r++) {
            rowY[r] = cursor;
            cursor += rowHeights.get(r) + gap;
        }
        for (int i = 0; i < count; i++) {
            // Each child's slot is its cell at the full row height, so shorter children are
            // aligned inside it by their own vertical alignment.
            placeIn(box, children.get(i), cellX[i], rowY[row[i]], cellW[i], rowHeights.get(row[i]), widths[i], heights[i]);
        }
        return content;
    }

    private int layoutTable(Box box, int x, int y, int w, boolean commit) {
        UiNode table = box.node;
        int gap = gap(table);
        int cursor = y;
        int content = 0;
        for (UiNode r : table.children) {
            int rowHeight;
            // A child that is not a table row spans the table's full width, like a child of a
            // column, and is placed directly without aligning it inside a slot.
            if (r.kind != UiNode.Kind.TABLE_ROW) {
                UiInsets m = r.modifier.margin();
                int cw = crossWidth(r, w - m.horizontal());
                rowHeight = heightFor(r, cw) + m.vertical();
                if (commit) box.children.add(place(r, x + m.left(), cursor + m.top(), cw, rowHeight - m.vertical()));
            } else {
                // Cells beyond the declared columns are dropped; columns beyond the cells stay
                // empty.
                int cells = Math.min(r.children.size(), table.tableColumns.size());
                int[] widths = new int[cells];
                int[] heights = new int[cells];
                rowHeight = 0;
                for (int i = 0; i < cells; i++) {
                    UiInsets m = r.children.get(i).modifier.margin();
                    // Cell widths come from the declared column widths less margin, whatever the
                    // table's actual width and the cell's alignment.
                    widths[i] = table.tableColumns.get(i).width() - m.horizontal();
                    heights[i] = heightFor(r.children.get(i), widths[i]);
                    rowHeight = Math.max(rowHeight, heights[i] + m.vertical());
                }
                if (commit) {
                    // The row gets its own full-width box holding its cells, so bounds and hit
                    // tests can find a row by key.
                    Box rowBox = new Box(r, x, cursor, w, rowHeight);
                    box.children.add(rowBox);
                    for (int i = 0, cellX = x; i < cells; i++) {
                        int cell = table.tableColumns.get(i).width();
                        // Cells advance by column width plus the table's gap, the same spacing
                        // contentWidth measured.
                        placeIn(rowBox, r.children.get(i), cellX, cursor, cell, rowHeight, widths[i], heights[i]);
                        cellX += cell + gap;
                    }
                }
            }
            content += rowHeight;
            cursor += rowHeight + gap;
        }
        // Gaps are counted between rows, not after the last one.
        return content + gap * Math.max(0, table.children.size() - 1);
    }

    /**
     * Adds {@code c} to {@code parent}, at width {@code cw} and natural height {@code natural}, inside
     * the slot (sx, sy, sw, sh) less its margin, placed by its own alignment.
     */
    private void placeIn(Box parent, UiNode c, int sx, int sy, int sw, int sh, int cw, int natural) {
        UiInsets m = c.modifier.margin();
        // The child's height is measured inside the slot less its vertical margin, as is its
        // offset.
        int availH = sh - m.vertical();
        int ch = crossHeight(c, availH, natural);
        parent.children.add(place(c, sx + m.left() + crossOffset(alignH(c), sw - m.horizontal(), cw),
                sy + m.top() + crossOffset(alignV(c), availH, ch), cw, ch));
    }

    private static int columnStart(int column, int columns, int width, int gap) {
        // Shares the width left after gaps among the columns with integer division, so widths
        // differ by at most 1 px and the last column ends exactly at the given width; long
        // prevents overflow.
        return (int) ((long) column * (width - gap * (columns - 1)) / columns) + column * gap;
    }

    private int crossWidth(UiNode c, int avail) {
        UiSizeConstraints s = c.modifier.size();
        // A stretched child takes the whole available width within its own limits; otherwise its
        // preferred width, capped by what is available but never below its minimum.
        if (alignH(c) == UiAlignment.Horizontal.STRETCH) return s.clampWidth(avail);
        return Math.max(s.minWidth(), Math.min(preferredWidth(c), avail));
    }

    private int crossHeight(UiNode c, int avail, int natural) {
        // Stretching can make a child taller than its content but never shorter.
        return alignV(c) == UiAlignment.Vertical.STRETCH ? Math.max(natural, c.modifier.size().clampHeight(avail)) : natural;
    }

    private static int crossOffset(UiAlignment.Horizontal alignment, int avail, int size) {
        return justify(alignment == UiAlignment.Horizontal.CENTER, alignment == UiAlignment.Horizontal.END, avail - size);
    }

    private static int crossOffset(UiAlignment.Vertical alignment, int avail, int size) {
        return justify(alignment == UiAlignment.Vertical.CENTER, alignment == UiAlignment.Vertical.END, avail - size);
    }

    private static int justify(boolean center, boolean end, int free) {
        // START and unset give 0; when content is larger than the slot, free is negative and
        // CENTER or END moves the child up or left.
        return center ? free / 2 : end ? free : 0;
    }

    /** Adds {@code free} to {@code sizes} in proportion to grow weights, within each child's maximum. */
    private static void distribute(List<UiNode> children, int[] sizes, int free, float grow, boolean widths) {
        float seen = 0;
        int given = 0;
        for (int i = 0; i < children.size(); i++) {
            UiSizeConstraints s = children.get(i).modifier.size();
            seen += s.grow();
            // Cumulative rounding makes the added amounts sum to free: 10 px over three weights of
            // 1 gives targets 3, 7, 10, adding 3, 4 and 3. Space a child cannot take past its
            // maximum is not passed on to others.
            int target = Math.round(free * seen / grow);
            sizes[i] = widths ? s.clampWidth(sizes[i] + target - given) : s.clampHeight(sizes[i] + target - given);
            given = target;
        }
    }

    // ---- drawing ----------------------------------------------------------------------------

    private void draw(GuiGraphics g, Box b, int ox, int oy, int mx, int my, UiKey focused, float partialTick) {
        UiNode n = b.node;
        int x = ox + b.x;
        int y = oy + b.y;
        UiTheme.Palette p = theme.palette();
        // Text colour comes from the modifier's tone, while a badge's own colour comes from the
        // tone given to its factory.
        int color = theme.tone(n.modifier.tone());
        double scale = scale(n);
        switch (n.kind) {
            case SECTION -> UiDraw.panel(g, theme, x, y, b.w, b.h, p.surface(), p.border());
            // A single line is centred vertically in its box, which matters when stretching or a
            // preferred height makes the box taller than the line.
            case TEXT, HEADING -> drawLine(g, n, b.lines.get(0), x, y + (b.h - UiDraw.lineHeight(font, scale)) / 2, b.w, color);
            case WRAPPED_TEXT -> {
                int ly = y + padding(n).top();
                for (String line : b.lines) {
                    drawLine(g, n, line, x, ly, b.w, color);
                    // Lines advance by the rounded scaled line height, the same step wrappedHeight
                    // assumed when sizing the box.
                    ly += (int) Math.round(font.lineHeight * scale);
                }
            }
            case BADGE -> {
                int badgeColor = theme.tone(n.tone);
                // The badge fill is the surface colour moved 25% toward the tone colour, with the
                // tone colour as border and text.
                UiDraw.panel(g, theme, x, y, b.w, b.h, UiDraw.mix(p.surface(), badgeColor, 0.25), badgeColor);
                UiDraw.centered(g, font, b.lines.get(0), x, y, b.w, b.h, scale, badgeColor);
            }
            // Hover is tested against the button's on-screen box, using the same origin offsets as
            // the drawing.
            case BUTTON -> drawButton(g, b, x, y, mx >= x && mx < x + b.w && my >= y && my < y + b.h,
                    n.key != null && n.key.equals(focused));
            case DIVIDER -> g.fill(x, y, x + b.w, y + b.h, p.border());
            case CUSTOM -> n.painter.paint(g, x, y, b.w, b.h, mx, my, partialTick);
            default -> {
            }
        }
        // Children are drawn after their parent so they paint over it; deepest tests the
        // last-drawn child first, so the hit node is the one visible on top.
        for (Box child : b.children) draw(g, child, ox, oy, mx, my, focused, partialTick);
    }

    private void drawLine(GuiGraphics g, UiNode n, String line, int x, int y, int w, int color) {
        int tw = UiDraw.textWidth(font, line, scale(n));
        int offset = switch (alignH(n)) {
            case CENTER -> (w - tw) / 2;
            case END -> w - tw;
            default -> 0;
        };
        // START and STRETCH both draw at the left edge of the box.
        UiDraw.text(g, font, line, x + offset, y, scale(n), color);
    }

    private void drawButton(GuiGraphics g, Box b, int x, int y, boolean hovered, boolean focused) {
        UiNode n = b.node;
        UiTheme.Palette p = theme.palette();
        UiTone tone = n.modifier.tone();
        boolean enabled = n.modifier.enabled();
        int background;
        int border;
        int text;
        // A disabled button, or the DISABLED tone, overrides any other tone and ignores hover.
        if (!enabled || tone == UiTone.DISABLED) {
            background = p.controlDisabled();
            border = p.border();
            text = p.mutedText();
        } else if (tone == null || tone == UiTone.DEFAULT) {
            background = hovered ? p.controlHover() : p.control();
            border = p.border();
            text = p.text();
        } else {
            int accent = theme.tone(tone);
            // Accent buttons tint the control colour toward the tone: 35% normally and 50% when
            // hovered.
            background = UiDraw.mix(p.control(), accent, hovered ? 0.5 : 0.35);
            border = accent;
            text = p.text();
        }
        UiDraw.panel(g, theme, x, y, b.w, b.h, background, border);
        // The focus ring is drawn one pixel outside the box, so it does not cover the button's
        // border.
        if (focused) g.renderOutline(x - 1, y - 1, b.w + 2, b.h + 2, p.focus());
        UiDraw.centered(g, font, b.lines.get(0), x, y, b.w, b.h, scale(n), text);
    }

    // ---- hit testing ------------------------------------------------------------------------

    private static Box deepest(Box b, int x, int y, java.util.function.Predicate<Box> filter) {
        if (b == null) return null;
        // Children are tested even outside the parent's box, since a child may overflow it.
        for (int i = b.children.size() - 1; i >= 0; i--) {
            Box hit = deepest(b.children.get(i), x, y, filter);
            if (hit != null) return hit;
        }
        // A box matches only if it contains the point and passes the filter; otherwise the search
        // returns null for this branch, since its children were already tried.
        boolean inside = x >= b.x && x < b.x + b.w && y >= b.y && y < b.y + b.h;
        return inside && filter.test(b) ? b : null;
    }

    private static Box find(Box b, UiKey key) {
        if (b == null || key == null) return null;
        // Pre-order search, so with duplicate keys the first box in tree order wins.
        if (key.equals(b.node.key)) return b;
        for (Box child : b.children) {
            Box hit = find(child, key);
            if (hit != null) return hit;
        }
        return null;
    }

    private static void collectButtons(Box b, List<Box> out) {
        if (b == null) return;
        // Buttons without a key are left out, since focus and activation go by key.
        if (b.node.kind == UiNode.Kind.BUTTON && b.node.modifier.enabled() && b.node.key != null) out.add(b);
        for (Box child : b.children) collectButtons(child, out);
    }

    /**
     * One laid-out node: its border box in surface coordinates, its child boxes in drawing order,
     * and its text lines.
     */
    private static final class Box {
        final UiNode node;
        final int x;
        final int y;
        final int w;
        final int h;
        final List<Box> children = new ArrayList<>();
        /** Text as drawn, fitted or wrapped to the box at layout: one line, or a wrapped text's lines. */
        List<String> lines = List.of();

        Box(UiNode node, int x, int y, int w, int h) {
            this.node = node;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
