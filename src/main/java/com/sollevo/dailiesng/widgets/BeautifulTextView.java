/*
 * Renders text in which tags of the form [img src=name/] are replaced by inline drawables that are
 * sized to the line height and tinted with the current text colour. Every setText call sends the
 * text through toSpannable, which wraps it in a new Spannable and lets replaceImageTags attach a
 * DrawableSpan over each tag whose name matches a drawable resource. DrawableSpan then measures
 * and draws the drawable in place of the tag's characters, and it enlarges the line's font metrics
 * when the image is taller than the text.
 */
package com.sollevo.dailiesng.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BeautifulTextView extends AppCompatTextView {

    public BeautifulTextView(final Context context) {
        super(context);
    }

    public BeautifulTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BeautifulTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The boolean from replaceImageTags is not used here, so text without tags comes back
     * unchanged apart from now being spannable.
     */
    private static Spannable toSpannable(final Context context, final CharSequence text, int lineHeight, int color) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        replaceImageTags(context, spannable, lineHeight, color);
        return spannable;
    }

    /**
     * Create a new span for replacing with a drawable
     *
     * @param context          A context to grab the drawable from
     * @param drawableResource Identifier for the drawable
     * @return New span
     */
    private static DrawableSpan createDrawableSpan(final Context context, final int drawableResource, int lineHeight, int color) {
        final Drawable drawable = context.getResources().getDrawable(drawableResource);
        // Resource drawables can share state with other instances, so mutate gives this one its
        // own state before the colour filter is applied and the tint stays on this copy.
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        // The bounds become a lineHeight by lineHeight square, for example 48 by 48, and
        // DrawableSpan reads its advance width and its image height from these bounds.
        drawable.setBounds(0, 0, lineHeight, lineHeight);

        // normalizeAlignment returns ALIGN_CENTER unchanged for this input, so every image
        // inserted here is centred vertically on the text.
        return new DrawableSpan(drawable, DrawableSpan.normalizeAlignment(DrawableSpan.ALIGN_CENTER));
    }

    /**
     * Replace [img src=name/] tags with drawable spans
     *
     * @param context   A context for creating new spans and getting resources
     * @param spannable The spannable to search in
     * @return True if at least one image was replaced
     */
    private static boolean replaceImageTags(final Context context, final Spannable spannable, int lineHeight, int color) {
        // The \Q and \E quote the literal brackets, and group 1 captures a name made of letters,
        // digits and underscores, so "[img src=star_1/]" yields "star_1", while a name with a
        // space or a hyphen does not match and stays as text.
        final Pattern pattern = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        final Matcher matcher = pattern.matcher(spannable);
        boolean result = false;

        while (matcher.find()) {
            boolean canInsert = true;

            // Check if we can insert
            final ImageSpan[] existingSpans = spannable.getSpans(matcher.start(),
                    matcher.end(), ImageSpan.class);
            // An ImageSpan that lies wholly inside the tag is removed so the new span replaces it,
            // but one that reaches past the tag on either side blocks insertion for this tag;
            // DrawableSpan is not an ImageSpan, so spans added by this method are not found by
            // this check.
            for (ImageSpan existingSpan : existingSpans) {
                if (spannable.getSpanStart(existingSpan) >= matcher.start()
                        && spannable.getSpanEnd(existingSpan) <= matcher.end()) {
                    spannable.removeSpan(existingSpan);
                } else {
                    canInsert = false;
                    break;
                }
            }

            // Get resource ID
            final String id = spannable.subSequence(matcher.start(1), matcher.end(1)).toString()
                    .trim();
            // getIdentifier returns 0 when the app package has no drawable with this name.
            final int drawableResourceId = context.getResources().getIdentifier(id,
                    "drawable", context.getPackageName());

            // Insert; a name with no drawable leaves the tag as plain text
            if (canInsert && drawableResourceId != 0) {
                // SPAN_EXCLUSIVE_EXCLUSIVE over the whole tag range makes the replacement span
                // stand in for every character of the tag.
                spannable.setSpan(BeautifulTextView.createDrawableSpan(context,
                                drawableResourceId, lineHeight, color), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                result = true;
            }
        }
        return result;
    }

    @SuppressWarnings("hiding")
    @Override
    public void setText(final CharSequence text, final BufferType type) {
        // The text is always stored as SPANNABLE, whatever type the caller asks for, and line
        // height and colour are read only now, so images keep their size and tint until setText
        // runs again.
        super.setText(BeautifulTextView.toSpannable(getContext(), text, getLineHeight(), getCurrentTextColor()),
                BufferType.SPANNABLE);
    }

    /**
     * Replacement span whose width and height come from the drawable's bounds; fontMetrics is a
     * scratch object that draw reuses on each call.
     */
    public static class DrawableSpan extends ReplacementSpan {
        public static final int ALIGN_BOTTOM = 0;
        public static final int ALIGN_BASELINE = 1;
        /**
         * A constant indicating that this span should be centered vertically
         * within the surrounding text.
         */
        public static final int ALIGN_CENTER = 2;
        private final Drawable drawable;
        private final Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
        private final int alignment;
        private Rect bounds;
        private int width;
        private int height;

        public DrawableSpan(final Drawable drawable, final int alignment) {
            this.drawable = drawable;
            this.alignment = alignment;

            updateBounds();
        }

        /**
         * A value that is none of the three constants falls through default to ALIGN_BASELINE.
         */
        public static int normalizeAlignment(int alignment) {
            switch (alignment) {
                default:
                case ALIGN_BASELINE:
                    return ALIGN_BASELINE;
                case ALIGN_CENTER:
                    return ALIGN_CENTER;
                case ALIGN_BOTTOM:
                    return ALIGN_BOTTOM;
            }
        }

        /**
         * Returns the image's top edge relative to the baseline, where negative means above it;
         * for centring with ascent -40, descent 10 and height 48, centerOffset is (10 + 40 - 48) /
         * 2 = 1, so the image spans -39 to 9.
         */
        private int getVerticalOffset(Paint.FontMetricsInt fontMetrics) {
            switch (alignment) {
                default:
                case ALIGN_BOTTOM:
                    return fontMetrics.descent - height;
                case ALIGN_BASELINE:
                    return -height;
                case ALIGN_CENTER:
                    int centerOffset = (fontMetrics.descent - fontMetrics.ascent - height) / 2;
                    return fontMetrics.ascent + centerOffset;
            }
        }

        public void updateBounds() {
            // Bounds are read again on each getSize call, so a later change to the drawable's
            // bounds takes effect at the next measure.
            bounds = drawable.getBounds();
            width = bounds.width();
            height = bounds.height();
        }

        @Override
        public void draw(final Canvas canvas, final CharSequence text, final int start,
                         final int end, final float x, final int top, final int y, final int bottom,
                         final Paint paint) {
            paint.getFontMetricsInt(fontMetrics);
            int verticalOffset = y + getVerticalOffset(fontMetrics);

            // y is the baseline, so the canvas is moved to put the drawable's origin there, and
            // the reverse translate restores the canvas for the text drawn after the span.
            canvas.translate(x, verticalOffset);
            drawable.draw(canvas);
            canvas.translate(-x, -verticalOffset);
        }

        @Override
        public int getSize(final Paint paint, final CharSequence text, final int start,
                           final int end, final Paint.FontMetricsInt fm) {
            updateBounds();

            // fm may be null when only the width is wanted; otherwise the metrics only ever grow,
            // for example height 60 with ascent -40 and descent 10 gives offset -45 and bottom 15,
            // so ascent becomes -45 and descent becomes 15.
            if (fm != null) {
                int offset = getVerticalOffset(fm);
                int bottom = offset + height;

                if (offset < fm.ascent) {
                    fm.ascent = offset;
                }
                if (offset < fm.top) {
                    fm.top = offset;
                }
                if (bottom > fm.descent) {
                    fm.descent = bottom;
                }
                if (bottom > fm.bottom) {
                    fm.bottom = bottom;
                }
            }

            // The drawable's width becomes the advance for the whole tag range.
            return width;
        }
    }

}
