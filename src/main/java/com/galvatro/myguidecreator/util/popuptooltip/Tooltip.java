/*
 * Builder collects an anchor, a content view, a Tip and two flags, and show() adds a new Tooltip
 * into the container at WRAP_CONTENT size. Measuring adds the tip to the content: its width on a
 * left or right side, or its height above or below. Layout then calls computeBounds to pick the
 * side actually used and the spot in the container. It places the content past the tip, rebuilds
 * the triangle path aimed at the anchor's centre, and moves the view there with setX and setY,
 * after which dispatchDraw paints the path. A flip only swaps a side for its opposite, so the axis
 * measured for is the axis laid out on.
 */
package com.galvatro.myguidecreator.util.popuptooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * A content view with a small triangle pointing at an anchor, added into a container. The anchor
 * is taken to sit in that container: its rectangle is getX/getY and its size, or its LayoutParams
 * size while it is not laid out yet. Position 0 puts the tooltip left of the anchor, 1 above,
 * 2 right and 3 below.
 */
public class Tooltip extends ViewGroup {

    private static final int LEFT = 0;
    private static final int TOP = 1;
    private static final int RIGHT = 2;
    private static final int BOTTOM = 3;

    private final View anchor;
    private final View content;
    private final Tip tip;
    /**
     * Turns on both the side flip and the clamp into the container in computeBounds; when false
     * the tooltip may extend past the container's edges.
     */
    private final boolean autoAdjust;
    /**
     * The asked side, kept so each computeBounds starts again from it rather than from a side an
     * earlier layout flipped to.
     */
    private final int position;
    private final Paint tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Rebuilt on each layout in the tooltip's own coordinates and drawn only in dispatchDraw.
     */
    private final Path tipPath = new Path();
    /** The side actually used, after autoAdjust may have flipped the asked one. */
    int side;

    private Tooltip(Builder builder) {
        super(builder.context);
        anchor = builder.anchor;
        content = builder.content;
        tip = builder.tip;
        autoAdjust = builder.autoAdjust;
        position = builder.position;
        side = position;
        tipPaint.setColor(tip.color);
        addView(content);
        // A click anywhere on the tooltip removes it; the null check covers a click that arrives
        // after it has already been removed.
        if (builder.cancelable) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null) {
                        parent.removeView(Tooltip.this);
                    }
                }
            });
        }
    }

    private boolean isHorizontal() {
        return side == LEFT || side == RIGHT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tip takes width on a horizontal side and height on a vertical one; side TOP with a
        // 20x10 tip and 80x40 content measures 80x50.
        int tipW = isHorizontal() ? tip.width : 0;
        int tipH = isHorizontal() ? 0 : tip.height;
        measureChild(content, shrink(widthMeasureSpec, tipW), shrink(heightMeasureSpec, tipH));
        setMeasuredDimension(content.getMeasuredWidth() + tipW, content.getMeasuredHeight() + tipH);
    }

    /**
     * Takes the tip's room off a limit, never below 0, e.g. AT_MOST 400 less 10 gives AT_MOST 390;
     * UNSPECIFIED has no limit to shrink, so it passes through unchanged.
     */
    private static int shrink(int spec, int by) {
        int mode = MeasureSpec.getMode(spec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return spec;
        }
        return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(spec) - by), mode);
    }

    /**
     * The anchor's rectangle in the container's coordinates.
     */
    Rect anchorRect() {
        int w = anchor.getWidth();
        int h = anchor.getHeight();
        // Before the anchor is laid out its size is 0, so a positive LayoutParams size is used
        // instead; MATCH_PARENT and WRAP_CONTENT are negative and are skipped, leaving 0.
        LayoutParams lp = anchor.getLayoutParams();
        if (w == 0 && lp != null && lp.width > 0) {
            w = lp.width;
        }
        if (h == 0 && lp != null && lp.height > 0) {
            h = lp.height;
        }
        // getX and getY include translation, the same property this class sets on itself in
        // onLayout.
        int x = (int) anchor.getX();
        int y = (int) anchor.getY();
        return new Rect(x, y, x + w, y + h);
    }

    /**
     * Where a tooltip of the measured size goes in a container of the given size, and on which
     * side (stored in side). With autoAdjust it flips to the opposite side when the asked one has
     * no room but that one has, then is clamped into the container.
     */
    Rect computeBounds(int containerWidth, int containerHeight) {
        Rect a = anchorRect();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Reset on each call so a flip from an earlier layout does not persist once room has come
        // back.
        side = position;
        if (autoAdjust) {
            // Flips only when the asked side lacks room and the opposite side has it; if neither
            // fits, the asked side stays. Example: 80x50 above an anchor with top 10 and bottom 60
            // in a 400-high container: 10-50 is negative and 60+50 fits, so it goes below at y 60.
            if (side == TOP && a.top - h < 0 && a.bottom + h <= containerHeight) {
                side = BOTTOM;
            } else if (side == BOTTOM && a.bottom + h > containerHeight && a.top - h >= 0) {
                side = TOP;
            } else if (side == LEFT && a.left - w < 0 && a.right + w <= containerWidth) {
                side = RIGHT;
            } else if (side == RIGHT && a.right + w > containerWidth && a.left - w >= 0) {
                side = LEFT;
            }
        }
        int x;
        int y;
        if (side == LEFT) {
            x = a.left - w;
            y = a.centerY() - h / 2;
        } else if (side == RIGHT) {
            x = a.right;
            y = a.centerY() - h / 2;
        } else if (side == TOP) {
            x = a.centerX() - w / 2;
            y = a.top - h;
        } else {
            x = a.centerX() - w / 2;
            y = a.bottom;
        }
        // Pulls the centred position back inside, e.g. x 340 with width 80 in 400 becomes 320; if
        // the tooltip is larger than the container, the outer max wins and it starts at 0.
        if (autoAdjust) {
            x = Math.max(0, Math.min(x, containerWidth - w));
            y = Math.max(0, Math.min(y, containerHeight - h));
        }
        return new Rect(x, y, x + w, y + h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The parent's size is used instead of the l, t, r, b arguments because the position comes
        // from computeBounds and setX/setY, not from the parent's layout.
        View parent = (View) getParent();
        Rect bounds = computeBounds(parent.getWidth(), parent.getHeight());
        int cw = content.getMeasuredWidth();
        int ch = content.getMeasuredHeight();
        // On RIGHT the tip sits left of the content and on BOTTOM above it, so the content is
        // shifted past it; on LEFT and TOP the tip follows the content.
        int cx = side == RIGHT ? tip.width : 0;
        int cy = side == BOTTOM ? tip.height : 0;
        content.layout(cx, cy, cx + cw, cy + ch);

        // The tip points at the anchor's centre, kept within the content's edge.
        Rect a = anchorRect();
        tipPath.reset();
        if (isHorizontal()) {
            // mid is the anchor's centre relative to the tooltip, kept half a tip from each
            // content edge so the triangle's base stays on the content.
            float mid = clamp(a.centerY() - bounds.top, tip.height / 2f, ch - tip.height / 2f);
            // base is the content edge facing the anchor and the apex lies tip.width beyond it;
            // for RIGHT the content starts at tip.width, so the apex is at 0.
            float base = side == LEFT ? cw : tip.width;
            float apex = side == LEFT ? cw + tip.width : 0;
            tipPath.moveTo(base, mid - tip.height / 2f);
            tipPath.lineTo(apex, mid);
            tipPath.lineTo(base, mid + tip.height / 2f);
        } else {
            // Example: above an anchor centred at x 200 with bounds.left 160, mid is 40, inside
            // 10..70, so the triangle runs from (30,40) and (50,40) to the apex (40,50).
            float mid = clamp(a.centerX() - bounds.left, tip.width / 2f, cw - tip.width / 2f);
            float base = side == TOP ? ch : tip.height;
            float apex = side == TOP ? ch + tip.height : 0;
            tipPath.moveTo(mid - tip.width / 2f, base);
            tipPath.lineTo(mid, apex);
            tipPath.lineTo(mid + tip.width / 2f, base);
        }
        tipPath.close();
        // Set after computeBounds, so the position matches the side the tip path was built for.
        setX(bounds.left);
        setY(bounds.top);
    }

    private static float clamp(float value, float min, float max) {
        // When max is below min, as when the content is shorter or narrower than the tip, min is
        // returned: value 3, min 5, max 1 gives 5.
        return Math.max(min, Math.min(value, Math.max(min, max)));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is drawn after the children, in this view's coordinates, so it is painted over
        // anything they drew there.
        super.dispatchDraw(canvas);
        canvas.drawPath(tipPath, tipPaint);
    }

    /**
     * The triangle's size along and across the edge it sits on, and its fill colour.
     */
    public static class Tip {
        /**
         * Always the horizontal extent: the triangle's depth on LEFT or RIGHT and its base length
         * on TOP or BOTTOM; height is likewise always the vertical extent.
         */
        final int width;
        final int height;
        final int color;

        public Tip(int width, int height, int color) {
            this.width = width;
            this.height = height;
            this.color = color;
        }
    }

    public static class Builder {
        private final Context context;
        private View anchor;
        private int position;
        private View content;
        private ViewGroup container;
        private boolean autoAdjust;
        private boolean cancelable;
        private Tip tip;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchor(View anchor, int position) {
            this.anchor = anchor;
            this.position = position;
            return this;
        }

        public Builder content(View content) {
            this.content = content;
            return this;
        }

        public Builder into(ViewGroup container) {
            this.container = container;
            return this;
        }

        public Builder autoAdjust(boolean autoAdjust) {
            this.autoAdjust = autoAdjust;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder withTip(Tip tip) {
            this.tip = tip;
            return this;
        }

        /**
         * The constructor reads tip.color and container is used directly, so withTip and into must
         * have been called or show throws a NullPointerException; autoAdjust and cancelable
         * default to false.
         */
        public Tooltip show() {
            Tooltip tooltip = new Tooltip(this);
            container.addView(tooltip, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            return tooltip;
        }
    }
}
