/*
 * Draws a route-point icon made of a grey connector line, a grey disc or pin, and a white centre
 * dot, with the variant chosen by PointType. All geometry (centre, radii, pin path) is computed in
 * setBounds from the width, so draw depends on setBounds having run first. First draws its line
 * from the centre down, Middle draws it across the full height, Last draws it from the top to the
 * centre, and Undefined draws none. Last and Undefined fill the pin path, and the other types fill
 * a circle. Alpha and colour filter requests have no effect.
 */
package pro.bratedor.gruzer.activities.order;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class PointDrawable extends Drawable {

    PointType pointType;
    Rect bounds;
    /**
     * Opaque grey in ARGB, shared by the connector stroke and the disc or pin fill.
     */
    int greyColor = 0xFFC7C6C6;
    float cx;
    float cy;
    float innerRadius;
    float outerRadius;
    Paint fillPaint;
    Paint fillCenterPaint;
    Paint strokePaint;
    Path lastPointPath;

    public PointDrawable(Context context, PointType pointType) {
        float dpiFactor = context.getResources().getDisplayMetrics().density;
        this.pointType = pointType;
        fillPaint = new Paint();
        fillPaint.setColor(greyColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillCenterPaint = new Paint();
        fillCenterPaint.setColor(Color.WHITE);
        fillCenterPaint.setStyle(Paint.Style.FILL);
        fillCenterPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setColor(greyColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        // Line width of 3 dp, for example 6 px at density 2.
        strokePaint.setStrokeWidth(3.0f * dpiFactor);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        bounds = getBounds();
        int w = right - left;
        cx = (right + left) / 2f;
        if (pointType == PointType.Last) {
            cy = (bottom + top) / 2f - w * 0.062f;
        } else {
            cy = (bottom + top) / 2f;
        }
        outerRadius = w * 0.75f * 0.5f;
        innerRadius = w * 0.3f * 0.5f;

        // Pin outline points: x1/x5 sit just either side of the tip at 0.605w below centre, x6 is
        // the tip itself, x2/x4 are the side extremes at the outer radius, and the "a" points are
        // Bézier controls.
        float x1 = cx + w * 0.02f;
        float y1 = cy + w * 0.605f;
        float x5 = cx - w * 0.02f;
        float y5 = cy + w * 0.605f;
        float x6 = cx;
        float y6 = cy + w * 0.625f;
        float x1a = x1 + w * 0.03f;
        float y1a = y1 - w * 0.03f;
        float x2 = cx + w * 0.75f * 0.5f;
        float y2 = cy;
        float x2a = x2;
        float y2a = y2 + w * 0.4f * 0.5f;
        float x4 = cx - w * 0.75f * 0.5f;
        float y4 = cy;
        float x4a = x4;
        float y4a = y4 + w * 0.4f * 0.5f;
        float x5a = x5 - w * 0.03f;
        float y5a = y5 - w * 0.03f;

        // The outline goes from right of the tip, curves up to the right edge at centre height,
        // arcs over the top to the left edge, curves down to left of the tip, and rounds the tip
        // back to the start.
        lastPointPath = new Path();
        lastPointPath.moveTo(x1, y1);
        lastPointPath.cubicTo(x1a, y1a, x2a, y2a, x2, y2);
        RectF arcRect = new RectF(x4, cy - outerRadius, x2, cy + outerRadius);
        // In Android, angles run clockwise from the right. A sweep from 0 to -180 therefore passes
        // through the top. The arc starts at the current point (x2, cy), so no extra connecting
        // segment appears.
        lastPointPath.arcTo(arcRect, 0f, -180f);
        lastPointPath.cubicTo(x4a, y4a, x5a, y5a, x5, y5);
        lastPointPath.quadTo(x6, y6, x1, y1);
    }

    @Override
    public void draw(Canvas canvas) {
        if (pointType == PointType.Last) {
            canvas.drawLine(cx, bounds.top, cx, cy, strokePaint);
        } else if (pointType == PointType.Middle) {
            canvas.drawLine(cx, bounds.top, cx, bounds.bottom, strokePaint);
        } else if (pointType == PointType.First) {
            canvas.drawLine(cx, cy, cx, bounds.bottom, strokePaint);
        } else if (pointType == PointType.Undefined) {
            // do nothing
        } else {
            // Reached only when pointType is null, because every enum value has a branch above.
            throw new RuntimeException("WTF?");
        }
        if (pointType == PointType.Last || pointType == PointType.Undefined) {
            canvas.drawPath(lastPointPath, fillPaint);
        } else {
            canvas.drawCircle(cx, cy, outerRadius, fillPaint);
        }
        // Drawn last so the white dot sits on top of the disc or pin.
        canvas.drawCircle(cx, cy, innerRadius, fillCenterPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Anti-aliased shapes over an otherwise empty area leave the result partly transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
