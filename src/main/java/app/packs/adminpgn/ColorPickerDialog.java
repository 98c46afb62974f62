/*
 * Keeps the colour as HSV in one array shared by the dialog and its two inner views. Touches on
 * the square set saturation and value, touches on the bar set hue, and the reference swatch resets
 * all three to the colour in use. Every change goes through colorChanged, which repaints the new
 * swatch, hex text and both views. Those views exist only after onCreate, so colorChanged checks
 * each for null. OK hands getColor to the listener, then dismisses.
 */
package app.packs.adminpgn;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Colour picker built in code: a saturation/value square and a hue bar, the colour in use
 * (tap it to go back to it) next to the new colour, and OK. OK gives the listener the new colour,
 * always opaque, then closes. The view is built in onCreate so that callers may still call
 * requestWindowFeature after the constructor.
 */
class ColorPickerDialog extends Dialog {
    private final ColorSelectionListener listener;
    final String prefKey;
    private final int referenceColor;
    private final int sizeMode;
    // Hue 0..360, saturation 0..1, value 0..1.
    final float[] hsv = new float[3];
    private View newSwatch;
    private TextView hexText;
    private SatValView satValView;
    private HueBar hueBar;

    ColorPickerDialog(Context context, ColorSelectionListener listener, String prefKey,
                      int initialColor, int referenceColor, int sizeMode) {
        super(context);
        this.listener = listener;
        this.prefKey = prefKey;
        this.referenceColor = referenceColor;
        this.sizeMode = sizeMode;
        // Only hue, saturation and value are stored, so a translucent initial colour comes back
        // opaque.
        Color.colorToHSV(initialColor, hsv);
    }

    /** The colour now chosen, alpha 0xFF. */
    final int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        // sizeMode 1, 2 or 4 scales the picker; -1 (small screens) gives the smallest one.
        int side = sizeMode > 0 ? 200 * sizeMode : 150;
        int pad = side / 20;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        satValView = new SatValView(ctx);
        root.addView(satValView, new LinearLayout.LayoutParams(side, side));

        hueBar = new HueBar(ctx);
        LinearLayout.LayoutParams hueLp = new LinearLayout.LayoutParams(side, side / 6);
        hueLp.topMargin = pad;
        root.addView(hueBar, hueLp);

        LinearLayout swatches = new LinearLayout(ctx);
        swatches.setOrientation(LinearLayout.HORIZONTAL);
        View refSwatch = new View(ctx);
        // Alpha is forced to full so a translucent colour in use still shows on the swatch.
        refSwatch.setBackgroundColor(referenceColor | 0xFF000000);
        refSwatch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Restores the reference colour into the shared array, so the square, bar and new
                // swatch all follow.
                Color.colorToHSV(referenceColor, hsv);
                colorChanged();
            }
        });
        swatches.addView(refSwatch, new LinearLayout.LayoutParams(side / 2, side / 5));
        newSwatch = new View(ctx);
        // Left uncoloured here; the colorChanged call at the end of onCreate paints it.
        swatches.addView(newSwatch, new LinearLayout.LayoutParams(side / 2, side / 5));
        LinearLayout.LayoutParams swLp = new LinearLayout.LayoutParams(side, side / 5);
        swLp.topMargin = pad;
        root.addView(swatches, swLp);

        hexText = new TextView(ctx);
        root.addView(hexText);

        Button ok = new Button(ctx);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before dismiss, while the dialog is still showing.
                listener.onColorSelected(getColor());
                dismiss();
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(side, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        colorChanged();
    }

    final void colorChanged() {
        int c = getColor();
        if (newSwatch != null) newSwatch.setBackgroundColor(c);
        // Masking drops alpha so the text is always six digits: 0xFF336699 shows "#336699".
        if (hexText != null) hexText.setText(String.format("#%06X", c & 0xFFFFFF));
        if (satValView != null) satValView.invalidate();
        if (hueBar != null) hueBar.invalidate();
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Saturation left to right, value top to bottom, for the current hue. */
    private final class SatValView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);

        SatValView(Context ctx) {
            super(ctx);
            marker.setStyle(Paint.Style.STROKE);
            marker.setStrokeWidth(3);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // Three layers are drawn: the pure hue, a white-to-clear horizontal gradient for
            // saturation, and a clear-to-black vertical gradient for value. The shader is cleared
            // first so the solid fill is not drawn with the previous frame's gradient.
            paint.setShader(null);
            paint.setColor(Color.HSVToColor(new float[] {hsv[0], 1f, 1f}));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(new LinearGradient(0, 0, w, 0, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(new LinearGradient(0, 0, 0, h, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            // The marker is black on bright areas and white on dark ones. It sits at saturation
            // times width and (1 - value) times height: s 0.5 and v 0.25 on a 400 square put it at
            // (200, 300).
            marker.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
            canvas.drawCircle(hsv[1] * w, (1f - hsv[2]) * h, Math.max(4, w / 30), marker);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Avoids dividing by a zero size before layout, which would put NaN into the colour.
            if (getWidth() == 0 || getHeight() == 0) return true;
            // Drags past the edges clamp to 0..1, so the colour stays in range.
            hsv[1] = clamp(event.getX() / getWidth(), 0f, 1f);
            hsv[2] = 1f - clamp(event.getY() / getHeight(), 0f, 1f);
            colorChanged();
            return true;
        }
    }

    /** Hue 0..360 left to right. */
    private final class HueBar extends View {
        private final Paint paint = new Paint();
        private final Paint marker = new Paint();

        HueBar(Context ctx) {
            super(ctx);
            marker.setStyle(Paint.Style.STROKE);
            marker.setStrokeWidth(3);
            marker.setColor(Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            int[] colors = new int[7];
            // Seven stops at 0, 60, ..., 360 degrees; 360 % 360 is 0, so the bar ends on red as it
            // starts.
            for (int i = 0; i < 7; i++) colors[i] = Color.HSVToColor(new float[] {i * 60f % 360f, 1f, 1f});
            paint.setShader(new LinearGradient(0, 0, w, 0, colors, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            float x = hsv[0] / 360f * w;
            // A 4 px outline centred on the hue position.
            canvas.drawRect(x - 2, 0, x + 2, h, marker);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getWidth() == 0) return true;
            // Capped at 0.999 so hue stays below 360: a touch at the right edge gives 359.64.
            hsv[0] = clamp(event.getX() / getWidth(), 0f, 0.999f) * 360f;
            colorChanged();
            return true;
        }
    }
}
