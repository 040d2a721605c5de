/*
 * Custom view that draws the launcher progress bar: a filled background, a stroked border and,
 * when progress is above zero, a gradient bar whose width follows progress. Sizes scale with
 * activity.scale, read on each draw.
 */
package app.voice;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.obvotro.client.LauncherActivity;

public final class ProgressBarView extends View {
    public final LauncherActivity activity;
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Kept within 0 to 1 when set through setProgress.
     */
    public float progress = 0f;
    /**
     * Height the gradient shader was built for; -1 forces it to be built on the first draw with
     * progress.
     */
    public int lastHeight = -1;

    public ProgressBarView(LauncherActivity activity, android.content.Context ctx) {
        super(ctx);
        this.activity = activity;
        backgroundPaint.setColor(0xFF050605);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0xFF272B26);
    }

    public void setProgress(float p) {
        // Clamps, e.g. 1.3 becomes 1 and -0.2 becomes 0; invalidate then schedules a redraw.
        progress = Math.max(0f, Math.min(1f, p));
        invalidate();
    }

    @Override public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // At least 1 pixel; e.g. scale 3 gives 0.66, raised to 1.
        float border = Math.max(1f, 0.22f * activity.scale);
        borderPaint.setStrokeWidth(border);
        canvas.drawRect(0, 0, w, h, backgroundPaint);
        // A stroke is centered on its path, so insetting by half its width keeps the whole border
        // inside the view.
        canvas.drawRect(border / 2f, border / 2f, w - border / 2f, h - border / 2f, borderPaint);
        if (progress <= 0f) return;
        float inset = 0.75f * activity.scale;
        float top = inset;
        float bottom = h - inset;
        // The vertical gradient depends only on height, so it is rebuilt only when the height
        // changes.
        if (lastHeight != getHeight()) {
            lastHeight = getHeight();
            fillPaint.setShader(new LinearGradient(0, top, 0, bottom,
                new int[]{0xFF2E8459, 0xFF379467, 0xFF5DBB8B, 0xFF4BA97A},
                new float[]{0f, 0.52f, 0.56f, 1f}, Shader.TileMode.CLAMP));
        }
        // Fill spans the width minus an inset on each side; e.g. width 200, inset 3, progress 0.5
        // gives a right edge of 3 + 194 × 0.5 = 100.
        float filled = inset + (w - inset * 2f) * progress;
        canvas.drawRect(inset, top, filled, bottom, fillPaint);
    }
}
