/*
 * Draws a letter avatar. The builder makes a rounded-rectangle shape filled with the given colour,
 * and each draw paints that shape and then the text in white, centred in the current bounds. The
 * text size is set at draw time, so the letter scales with whatever bounds the view assigns.
 */
package ru.zenvotia.safecallpro.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * The picture of a conversation without a contact photo: its first letter in white on a rounded
 * rectangle of the given colour.
 */
public class LetterAvatar extends ShapeDrawable {

    private final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LetterAvatar(String text, int color, int radius) {
        // All eight radii are equal, so each corner gets the same circular arc; with no inset the
        // whole rectangle is filled.
        super(new RoundRectShape(new float[] { radius, radius, radius, radius, radius, radius, radius, radius }, null, null));
        this.text = text;
        getPaint().setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Drawable buildRoundRect(String text, int color, int radius) {
            return new LetterAvatar(text, color, radius);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        // Subtracting half of descent plus ascent centres the glyph box vertically: with ascent
        // -30 and descent 8 the baseline sits 11 below the centre.
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
