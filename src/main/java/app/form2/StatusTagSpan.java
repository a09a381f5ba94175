/*
 * Replacement span that draws a variate inline as a tag: a rounded background, an icon, the
 * variate's name (or a fixed fallback label when the variate is null) and, if enabled, its type
 * label in grey. getSize measures the parts and stores the total in textWidth, and drawBackground
 * reads that field for its right edge, so getSize must run before draw, as text layout does. Sizes
 * are given in dp or sp and converted with the device's display metrics, and the tag's vertical
 * metrics follow the host text's paint.
 */
package app.form2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import app.resources.DrawableRes2;

import com.velsatro.rpa.variate.Variate;

import app.util.DeviceUtils;

import app.model.BaseVariate;

public class StatusTagSpan extends ReplacementSpan {
    public Context context;
    public BaseVariate variate;
    /**
     * Drawn at iconSize square; its bounds are set again on every draw.
     */
    public Drawable icon;
    public int iconSize;
    public Paint textPaint;
    public Paint bgPaint;
    /**
     * Off by default; setShowSubText turns on the grey type label after the name.
     */
    public boolean showSubText;
    public Paint subTextPaint;

    public int paddingInner;
    public int paddingVertical;
    public int paddingLeft;
    public int paddingRight;
    public int subTextGap;

    /**
     * Total tag width in pixels computed by getSize and read by drawBackground.
     */
    public int textWidth;

    public StatusTagSpan(Context context, BaseVariate variate) {
        this.context = context;
        this.variate = variate;
        this.iconSize = DeviceUtils.dpToPx(context, 16);

        icon = ResourcesCompat.getDrawable(this.context.getResources(),
                DrawableRes2.variate_tag_icon, null);

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, this.context.getResources().getDisplayMetrics()));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        subTextPaint = new TextPaint();
        // The sub text uses the same 16sp size as the main text, in grey.
        subTextPaint.setColor(Color.parseColor("#AAAAAA"));
        subTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, this.context.getResources().getDisplayMetrics()));
        subTextPaint.setStyle(Paint.Style.FILL);
        subTextPaint.setAntiAlias(true);

        bgPaint = new TextPaint();
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setAntiAlias(true);

        paddingLeft = DeviceUtils.dpToPx(this.context, 2);
        paddingRight = DeviceUtils.dpToPx(this.context, 2);
        paddingInner = DeviceUtils.dpToPx(this.context, 2);
        paddingVertical = DeviceUtils.dpToPx(this.context, 2);
        // The background is transparent until setBgColor sets a color.
        bgPaint.setColor(Color.TRANSPARENT);

        subTextGap = DeviceUtils.dpToPx(this.context, 2);
    }

    public final void drawBackground(Canvas canvas, float x, int y, Paint paint) {
        int width = canvas.getWidth();
        // The right edge is clamped to the canvas width minus paddingInner. For example, canvas
        // 500, x 400, textWidth 150 and padding 4 give 546, which is clamped to 496.
        float right = x + textWidth - paddingInner;
        if (right > width - paddingInner) {
            right = width - paddingInner;
        }
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Vertical extent comes from the host paint's metrics around baseline y, widened by
        // paddingVertical on each side.
        float top = y + fm.ascent - paddingVertical;
        float bottom = y + fm.descent + paddingVertical;
        // The left edge is inset by paddingInner, matching the two paddingInner that getSize adds
        // to the width.
        RectF rect = new RectF(x + paddingInner, top, right, bottom);
        // The corner radius is 6 raw pixels, not converted from dp.
        canvas.drawRoundRect(rect, 6, 6, bgPaint);

        // bound icon
        icon.setBounds((int)rect.left + paddingLeft, (int)(rect.top + (rect.height() - iconSize) / 2),
                (int)(rect.left + iconSize + paddingLeft), (int)(rect.top + (rect.height() - iconSize) / 2 + iconSize));
        icon.draw(canvas);
    }

    public final void drawTexts(Canvas canvas, float x, int y, Paint paint) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        Paint.FontMetricsInt tm = textPaint.getFontMetricsInt();
        // Centres the label on the host line: with y 100, ascent -30 and descent 10 the centre is
        // 90; with label ascent -24 and descent 6 the baseline is 90 - 15 + 24 = 99.
        int tagAreaCenterY = y + fm.ascent + ((fm.descent - fm.ascent) / 2);
        int textBaseline = tagAreaCenterY - ((tm.descent - tm.ascent) / 2) - tm.ascent;

        float textLabelX = x + iconSize + paddingLeft + paddingInner;
        // A null variate shows the fixed fallback label instead of a name.
        String text = variate != null ? variate.getName() : "已失效";
        canvas.drawText(text, textLabelX, textBaseline, textPaint);

        if (hasSubText()) {
            // hasSubText is true only for a non-null variate, since getSubText returns "" for
            // null, so getName() is reached only when a variate exists; the type label starts
            // after the name's width plus subTextGap.
            float textCodeX = textLabelX + textPaint.measureText(variate.getName(), 0, variate.getName().length()) + subTextGap;
            canvas.drawText(getSubText(), textCodeX, textBaseline, subTextPaint);
        }
    }

    public BaseVariate getRecord() {
        return variate;
    }

    public final String getSubText() {
        if (variate == null) {
            // The empty string makes hasSubText report no sub text for a null variate.
            return "";
        }
        return Variate.getTypeLabel(variate.getType());
    }


    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        drawBackground(canvas, x, y, paint);
        drawTexts(canvas, x, y, paint);
    }

    public final boolean hasSubText() {
        return showSubText && !TextUtils.isEmpty(getSubText());
    }

    public void setBgColor(int color) {
        bgPaint.setColor(color);
    }

    public void setShowSubText(boolean showSubText) {
        this.showSubText = showSubText;
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        String labelText = variate != null ? variate.getName() : "已失效";
        // Width is icon + label + paddingLeft + paddingRight + 2·paddingInner, for example 32 +
        // 100 + 4 + 4 + 8 = 148; the sub text adds its own width plus the gap.
        textWidth = iconSize + (int) textPaint.measureText(labelText, 0, labelText.length())
                + paddingLeft + paddingRight + paddingInner * 2;
        if (hasSubText()) {
            textWidth += (int) subTextPaint.measureText(getSubText(), 0, getSubText().length()) + subTextGap;
        }
        if (fm != null) {
            // Copies the host paint's metrics rather than textPaint's, so the tag does not change
            // the line height.
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            fm.ascent = (int) fontMetrics.ascent;
            fm.bottom = (int) fontMetrics.bottom;
            fm.descent = (int) fontMetrics.descent;
            fm.leading = (int) fontMetrics.leading;
            fm.top = (int) fontMetrics.top;
        }
        return textWidth;
    }

    public void setTextSize(float ts) {
        // Only the main label's size changes; setTextSizeUnit updates both paints.
        textPaint.setTextSize(ts);
    }

    public void setTextSizeUnit(int size, int unit) {
        textPaint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
        subTextPaint.setTextSize(TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics()));
    }
}
