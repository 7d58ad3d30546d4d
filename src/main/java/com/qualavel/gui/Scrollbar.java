package com.qualavel.gui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The vertical scrollbar on a list panel's right edge, drawn by {@link Panels}. It holds the scroll
 * position and handles clicks, drags and the mouse wheel. A host panel feeds it {@link #setTrack}
 * with its rect and content height, routes input through it and reads {@link #amount()} to scroll
 * its content.
 */
public final class Scrollbar {

    /** Floor of the drawn thumb's height, so it does not shrink to a sliver on long lists. */
    private static final int MIN_THUMB_HEIGHT = 32;

    /**
     * Track geometry is set by setTrack; contentHeight is the full pixel height of what the host
     * scrolls, and trackHeight is also the height of the visible view.
     */
    private int trackX, trackY, trackHeight, contentHeight;
    private double amount;
    private boolean dragging;

    /** Where on the thumb it was grabbed, so dragging keeps the thumb pinned to the cursor. */
    private double grabOffset;

    /**
     * Anchors the 6 pixel wide track to the right edge of a panel and sets the total height of the
     * content it scrolls through.
     */
    public void setTrack(int panelX, int panelY, int panelWidth, int panelHeight, int contentHeight) {
        this.trackX = panelX + panelWidth - Panels.SCROLLBAR_WIDTH;
        this.trackY = panelY;
        this.trackHeight = panelHeight;
        this.contentHeight = contentHeight;
        // The content may have shrunk - never leave the view hanging past the new, smaller end.
        amount = Math.clamp(amount, 0, maxScroll());
    }

    /** The current scroll position in pixels, {@code 0} through {@link #maxScroll()}. */
    public double amount() {
        return amount;
    }

    public void reset() {
        amount = 0;
    }

    /** Whether a thumb drag is in progress. */
    public boolean dragging() {
        return dragging;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - trackHeight);
    }

    /** Whether the content overflows at all; everything below is a no-op while this is false. */
    private boolean scrollable() {
        return trackHeight > 0 && maxScroll() > 0;
    }

    /** The thumb's height - the share of the content that is visible, floored at {@link #MIN_THUMB_HEIGHT}. */
    private int thumbHeight() {
        // Keeps the thumb at least 8 pixels shorter than the track, but never below 1 pixel on
        // very short tracks.
        int longest = Math.max(1, trackHeight - 8);
        // The multiply is done in long so large heights cannot overflow int. Example: a 200 pixel
        // track over 800 pixels of content gives 200 * 200 / 800 = 50, which is then clamped to
        // the range 32..192.
        long shareOfContent = (long) trackHeight * trackHeight / Math.max(1, contentHeight);
        // The lower bound is itself capped at longest, so a short track never gets a min greater
        // than its max.
        return Math.clamp(shareOfContent, Math.min(MIN_THUMB_HEIGHT, longest), longest);
    }

    private int thumbY() {
        // The only callers, render and mouseClicked (through isOver), run after scrollable() is
        // true, so maxScroll() is positive here. Example: amount 300 of a max 600 with 150 pixels
        // of travel puts the thumb 75 pixels down.
        return trackY + (int) (amount * (trackHeight - thumbHeight()) / maxScroll());
    }

    private boolean isOver(double mouseX, double mouseY) {
        return scrollable()
                && mouseX >= trackX && mouseX < trackX + Panels.SCROLLBAR_WIDTH
                && mouseY >= trackY && mouseY < trackY + trackHeight;
    }

    /**
     * Takes a click into the track. A press on the thumb grabs it where held; a press anywhere else
     * on the track jumps the thumb there and continues as a drag from its centre. Returns whether
     * the track was hit.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!isOver(mouseX, mouseY)) {
            return false;
        }
        // Reads the thumb before any change, since mouseDragged below moves amount and with it
        // thumbY().
        int grabbedHeight = thumbHeight();
        int grabbedY = thumbY();
        dragging = true;
        if (mouseY >= grabbedY && mouseY < grabbedY + grabbedHeight) {
            grabOffset = mouseY - grabbedY;
        } else {
            // A press outside the thumb pretends it was grabbed by its middle, so the jump centres
            // the thumb under the cursor.
            grabOffset = grabbedHeight / 2.0;
            mouseDragged(mouseY);
        }
        return true;
    }

    /** Tracks the cursor while the thumb is held. A no-op when there is no drag in progress. */
    public void mouseDragged(double mouseY) {
        // Travel is zero or less when the thumb fills the track; returning then avoids dividing by
        // zero below.
        int travel = trackHeight - thumbHeight();
        if (!dragging || !scrollable() || travel <= 0) {
            return;
        }
        // This is the inverse of thumbY(): the thumb's top relative to the track, scaled from
        // pixels of travel to pixels of scroll.
        double intoTrack = mouseY - grabOffset - trackY;
        amount = Math.clamp(intoTrack * maxScroll() / travel, 0, maxScroll());
    }

    public void mouseReleased() {
        dragging = false;
    }

    /**
     * Scrolls by {@code notches} wheel notches at {@code perNotch} pixels each (positive scrolls
     * toward the top), clamped so the view never hangs past either end of the content.
     */
    public void scrollBy(double notches, double perNotch) {
        amount = Math.clamp(amount - notches * perNotch, 0, maxScroll());
    }

    public void render(GuiGraphicsExtractor graphics) {
        if (!scrollable()) {
            return;
        }
        Panels.scrollbar(graphics, trackX, trackY, trackHeight, thumbY(), thumbHeight());
    }
}
