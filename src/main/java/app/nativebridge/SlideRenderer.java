/*
 * Renders a slide described as JSON into a preview bitmap whose longer side is at most a given
 * pixel count. render parses the slide size and derives one scale from slide units to pixels. It
 * fills the bitmap white, draws the optional background, then draws each object in "items" in
 * array order, so later items paint over earlier ones. Each item gets its own saved canvas state
 * for rotation and flips and is sent by its "t" value to image, text box, shape or table drawing.
 * Text boxes and table cells share one paragraph path that turns runs into styled spans and
 * StaticLayout blocks. Decoded images are subsampled to near their drawn size and recycled right
 * after drawing.
 */
package app.nativebridge;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SlideRenderer {
    /**
     * Log tag used when an item is skipped and when media cannot be decoded.
     */
    private static final String TAG = "SlideRenderer";
    /**
     * Shared instance; the class keeps no per-call state in fields, and the static drawBorder
     * reaches parseColor through it.
     */
    public static final SlideRenderer INSTANCE = new SlideRenderer();

    private SlideRenderer() {
    }

    /**
     * Pairs the target canvas with the pixels-per-slide-unit factor, so every helper converts
     * positions, stroke widths and font sizes the same way.
     */
    private static final class ScaledCanvas {
        private final Canvas canvas;
        /**
         * Pixels per slide unit, fixed by render; for example 800 / 12192000 is about 0.0000656.
         */
        private final double scale;

        public ScaledCanvas(Canvas canvas, double scale) {
            this.canvas = canvas;
            this.scale = scale;
        }

        public final Canvas getCanvas() {
            return canvas;
        }

        public final double getScale() {
            return scale;
        }

        // Converts a length in slide units to bitmap pixels.
        public final float toPixels(double emu) {
            return (float) (emu * scale);
        }
    }

    /**
     * One laid-out paragraph plus its space before and after, all in pixels; drawParagraphs sums
     * the total heights to fit and anchor the text, then draws each layout after its top spacing.
     */
    private static final class TextBlock {
        private final StaticLayout layout;
        private final float topSpacing;
        private final float bottomSpacing;

        public TextBlock(StaticLayout layout, float topSpacing, float bottomSpacing) {
            this.layout = layout;
            this.topSpacing = topSpacing;
            this.bottomSpacing = bottomSpacing;
        }

        public final float getBottomSpacing() {
            return bottomSpacing;
        }

        public final float getTopSpacing() {
            return topSpacing;
        }

        public final StaticLayout getLayout() {
            return layout;
        }

        /**
         * Height the block takes in the stack; for example 6 + 40 + 4 gives 50 px.
         */
        public final float getTotalHeight() {
            return topSpacing + layout.getHeight() + bottomSpacing;
        }
    }

    /**
     * Returns a new bitmap that the caller owns. The spec must hold numeric "w" and "h", or the
     * JSONException escapes unchecked. Items that fail are logged and left out, so a partial slide
     * is still returned.
     */
    public final Bitmap render(String specJson, int previewMaxPixels) {
        try {
            JSONObject spec = new JSONObject(specJson);
            double slideW = spec.getDouble("w");
            double slideH = spec.getDouble("h");
            // The longer slide side maps to previewMaxPixels: w 12192000, h 6858000 and 800 give
            // width 800 and height 0.5625 * 800 = 450.
            double scale = previewMaxPixels / Math.max(slideW, slideH);
            // Rounding can give zero for extreme aspect ratios, so each side is kept at one pixel
            // or more, since createBitmap rejects zero sizes.
            int width = Math.max(1, MathKt.roundToInt(slideW * scale));
            int height = Math.max(1, MathKt.roundToInt(slideH * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // From here any failure, OutOfMemoryError included, recycles the bitmap before it
            // propagates, so its pixel memory is released at once.
            try {
                Canvas canvas = new Canvas(bitmap);
                // Opaque white shows wherever the background and items leave gaps.
                canvas.drawColor(Color.WHITE);
                ScaledCanvas sc = new ScaledCanvas(canvas, scale);

                JSONObject bgSpec = spec.optJSONObject("bg");
                if (bgSpec != null) {
                    drawBackground(sc, bgSpec, width, height);
                }

                // A missing items array counts as empty, which leaves only the white fill and the
                // background.
                JSONArray items = spec.optJSONArray("items");
                if (items == null) {
                    items = new JSONArray();
                }
                int length = items.length();
                for (int i = 0; i < length; i++) {
                    // Entries that are not JSON objects are passed over without a log line.
                    JSONObject item = items.optJSONObject(i);
                    if (item != null) {
                        try {
                            drawItem(sc, item);
                        } catch (OutOfMemoryError oom) {
                            throw oom;
                        } catch (Exception e) {
                            Log.w(TAG, "skipped " + item.optString("t") + ": " + e.getMessage());
                        }
                    }
                }
                return bitmap;
            } catch (Throwable th) {
                bitmap.recycle();
                throw th;
            }
        } catch (JSONException e) {
            // Reached when the spec cannot be parsed or lacks "w" or "h". The "throw" in front
            // lets the compiler treat the call as ending the method, while sneakyThrow itself
            // throws the original exception.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Converts the item's box to pixels, with missing coordinates taken as 0, then applies the
     * rotation and flips and sends the item on by its "t" value. Unknown types draw nothing.
     */
    private final void drawItem(ScaledCanvas sc, JSONObject item) throws JSONException {
        float x = sc.toPixels(item.optDouble("x", 0.0d));
        float y = sc.toPixels(item.optDouble("y", 0.0d));
        float w = sc.toPixels(item.optDouble("w", 0.0d));
        float h = sc.toPixels(item.optDouble("h", 0.0d));
        float rot = (float) item.optDouble("rot", 0.0d);
        boolean flipH = item.optBoolean("flipH", false);
        boolean flipV = item.optBoolean("flipV", false);
        Canvas canvas = sc.getCanvas();
        // Paired with the restore in finally, so one item's rotation, flip or clip never carries
        // over to the next, even when drawing throws.
        canvas.save();
        float cx = x + (w / 2.0f);
        float cy = y + (h / 2.0f);
        if (rot != 0.0f) {
            // Canvas.rotate takes degrees and turns about the box centre, so the item rotates in
            // place.
            canvas.rotate(rot, cx, cy);
        }
        if (flipH || flipV) {
            // Scaling by -1 about the centre mirrors the item inside its own box instead of moving
            // it elsewhere.
            canvas.scale(flipH ? -1.0f : 1.0f, flipV ? -1.0f : 1.0f, cx, cy);
        }
        try {
            // optString gives "" for a missing key, which matches no case.
            String t = item.optString("t");
            if (t != null) {
                switch (t) {
                    case "img":
                        drawImage(sc, item, x, y, w, h);
                        break;
                    case "text":
                        // Undo the flip so the text stays readable.
                        if (flipH || flipV) {
                            // Applying the same scale again cancels the mirror, since -1 * -1 = 1,
                            // while the rotation stays in force.
                            canvas.scale(flipH ? -1.0f : 1.0f, flipV ? -1.0f : 1.0f, cx, cy);
                        }
                        drawTextBox(sc, item, x, y, w, h);
                        break;
                    case "shape":
                        drawShape(sc, item, x, y, w, h);
                        break;
                    case "table":
                        // Only the origin is passed, because a table's size comes from its column
                        // widths and row heights.
                        drawTable(sc, item, x, y);
                        break;
                }
            }
        } finally {
            canvas.restore();
        }
    }

    /**
     * Width and height are bitmap pixels, not slide units. The colour is painted first, so a
     * decodable image covers it completely.
     */
    private final void drawBackground(ScaledCanvas sc, JSONObject bgSpec, int width, int height) {
        if (bgSpec.has("color")) {
            // An unparsable colour falls back to white, the same as the base fill.
            sc.getCanvas().drawColor(parseColor(bgSpec.optString("color"), Color.WHITE));
        }
        String image = bgSpec.optString("image", "");
        if (image.length() > 0) {
            // Decoded near the bitmap's own size, then stretched over all of it without keeping
            // the aspect ratio.
            Bitmap bitmap = loadBitmap(image, width, height, null);
            if (bitmap == null) {
                return;
            }
            try {
                sc.getCanvas().drawBitmap(bitmap, null, new RectF(0.0f, 0.0f, width, height), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } finally {
                bitmap.recycle();
            }
        }
    }

    /**
     * Boxes under one pixel on either side are skipped, which also keeps loadBitmap from receiving
     * a zero target. A missing "src" throws, and render logs and skips the item.
     */
    private final void drawImage(ScaledCanvas sc, JSONObject item, float x, float y, float w, float h) throws JSONException {
        Rect rect;
        if (w < 1.0f || h < 1.0f) {
            return;
        }
        JSONArray crop = item.optJSONArray("crop");
        String src = item.getString("src");
        // The crop is passed so the decode keeps enough resolution for the part that stays
        // visible.
        Bitmap bitmap = loadBitmap(src, MathKt.roundToInt(w), MathKt.roundToInt(h), crop);
        if (bitmap == null) {
            return;
        }
        try {
            if (crop != null) {
                // Crop entries are fractions cut from the left, top, right and bottom of the
                // decoded bitmap, and missing entries count as 0. For example width 1000 with
                // [0.1, 0, 0.2, 0] gives source columns 100 to 800.
                int left = MathKt.roundToInt(crop.optDouble(0, 0.0d) * bitmap.getWidth());
                int top = MathKt.roundToInt(crop.optDouble(1, 0.0d) * bitmap.getHeight());
                int right = bitmap.getWidth() - MathKt.roundToInt(crop.optDouble(2, 0.0d) * bitmap.getWidth());
                int bottom = bitmap.getHeight() - MathKt.roundToInt(crop.optDouble(3, 0.0d) * bitmap.getHeight());
                // The clamping keeps the source rect inside the bitmap and at least one pixel wide
                // and tall.
                int cl = RangesKt.coerceIn(left, 0, bitmap.getWidth() - 1);
                int ct = RangesKt.coerceIn(top, 0, bitmap.getHeight() - 1);
                int cr = RangesKt.coerceIn(right, left + 1, bitmap.getWidth());
                int cb = RangesKt.coerceIn(bottom, top + 1, bitmap.getHeight());
                rect = new Rect(cl, ct, cr, cb);
            } else {
                // A null source rect draws the whole bitmap into the box.
                rect = null;
            }
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            if (item.has("alpha")) {
                // The alpha fraction becomes a 0 to 255 paint alpha; for example 0.5 rounds to
                // 128.
                paint.setAlpha(RangesKt.coerceIn(MathKt.roundToInt(item.optDouble("alpha", 1.0d) * 255), 0, 255));
            }
            // An "ellipse" geometry clips the image to the oval inside its box. The save and
            // restore keep that clip to this one draw.
            if ("ellipse".equals(item.optString("geom"))) {
                sc.getCanvas().save();
                Canvas canvas = sc.getCanvas();
                Path clip = new Path();
                clip.addOval(new RectF(x, y, x + w, y + h), Path.Direction.CW);
                canvas.clipPath(clip);
                sc.getCanvas().drawBitmap(bitmap, rect, new RectF(x, y, x + w, y + h), paint);
                sc.getCanvas().restore();
            } else {
                sc.getCanvas().drawBitmap(bitmap, rect, new RectF(x, y, x + w, y + h), paint);
            }
        } finally {
            // Recycled right after drawing; each call decodes its image afresh.
            bitmap.recycle();
        }
    }

    private final Bitmap loadBitmap(String src, int targetW, int targetH, JSONArray crop) {
        String path = StringsKt.removePrefix(src, "file://");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This pass reads only the dimensions and allocates no pixel memory.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int srcW = bounds.outWidth;
        int srcH = bounds.outHeight;
        if (srcW <= 0 || srcH <= 0) {
            Log.w(TAG, "undecodable media " + path);
            return null;
        }
        // Share of the image left after cropping. The wanted size is divided by it so the visible
        // part still meets the target; for example target 500 with 0.25 cut from each side wants
        // 1000. The 0.01 floor keeps the division bounded when the crop removes everything.
        double visibleW = crop != null ? 1.0d - crop.optDouble(0, 0.0d) - crop.optDouble(2, 0.0d) : 1.0d;
        double visibleH = crop != null ? 1.0d - crop.optDouble(1, 0.0d) - crop.optDouble(3, 0.0d) : 1.0d;
        double wantW = Math.max(1.0d, targetW / Math.max(0.01d, visibleW));
        double wantH = Math.max(1.0d, targetH / Math.max(0.01d, visibleH));
        // Double the sample size while the decoded image still covers the wanted size.
        int sample = 1;
        // A 4000x3000 source for a 500x375 target steps 1, 2, 4, 8 and stops at 8, because 4000/16
        // = 250 is under 500. That gives 500x375, never smaller than wanted.
        while (srcW / (sample * 2) >= wantW && srcH / (sample * 2) >= wantH) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Paints the fill, then the pattern image, then the outline, in that order so the outline sits
     * on top. Geometries with no path are drawn as a single line instead.
     */
    private final void drawShape(ScaledCanvas sc, JSONObject item, float x, float y, float w, float h) {
        Paint stroke;
        String geom = item.optString("geom", "rect");
        String fill = item.optString("fill", "");
        JSONObject ln = item.optJSONObject("line");
        if (ln != null) {
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(parseColor(ln.optString("color"), Color.BLACK));
            // Line width defaults to 9525 slide units and is floored at one pixel so thin outlines
            // still show in small previews.
            stroke.setStrokeWidth(Math.max(1.0f, sc.toPixels(ln.optDouble("w", 9525.0d))));
        } else {
            stroke = null;
        }
        // The "adj" value is read only by roundRect.
        Path path = buildPath(geom, x, y, w, h, item.optDouble("adj", 0.0d));
        // With no path a diagonal runs from the box's top-left to its bottom-right; flips applied
        // in drawItem give the other directions. Without a "line" spec it uses a black stroke of
        // the same default width.
        if (path == null) {
            Paint linePaint = stroke;
            if (linePaint == null) {
                Paint fb = new Paint(Paint.ANTI_ALIAS_FLAG);
                fb.setStyle(Paint.Style.STROKE);
                fb.setColor(Color.BLACK);
                fb.setStrokeWidth(Math.max(1.0f, sc.toPixels(9525.0d)));
                linePaint = fb;
            }
            sc.getCanvas().drawLine(x, y, x + w, y + h, linePaint);
            return;
        }
        // An empty fill means no fill; an unparsable fill colour falls back to black.
        if (fill.length() > 0) {
            Canvas canvas = sc.getCanvas();
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(parseColor(fill, Color.BLACK));
            canvas.drawPath(path, fillPaint);
        }
        String pattern = item.optString("image", "");
        // The pattern image is stretched to the box and clipped to the shape's path; boxes under
        // one pixel get no pattern.
        if (pattern.length() > 0 && w >= 1.0f && h >= 1.0f) {
            Bitmap patBmp = loadBitmap(pattern, MathKt.roundToInt(w), MathKt.roundToInt(h), null);
            if (patBmp != null) {
                try {
                    sc.getCanvas().save();
                    sc.getCanvas().clipPath(path);
                    sc.getCanvas().drawBitmap(patBmp, null, new RectF(x, y, x + w, y + h), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    sc.getCanvas().restore();
                } finally {
                    patBmp.recycle();
                }
            }
        }
        if (stroke != null) {
            sc.getCanvas().drawPath(path, stroke);
        }
    }

    /**
     * Builds the outline in pixel coordinates inside the box. Returns null for line and connector
     * geometries, which have no area; "" and unknown names fall back to a rectangle.
     */
    private final Path buildPath(String geom, float x, float y, float w, float h, double adj) {
        Path path = new Path();
        float right = x + w;
        float bottom = y + h;
        switch (geom) {
            case "line":
                return null;
            case "rect":
                path.addRect(x, y, right, bottom, Path.Direction.CW);
                return path;
            case "":
                path.addRect(x, y, right, bottom, Path.Direction.CW);
                return path;
            case "ellipse":
                path.addOval(new RectF(x, y, right, bottom), Path.Direction.CW);
                return path;
            case "roundRect":
                // Radius is adj times the shorter side, or about one sixth of it when adj is 0 or
                // negative; a 200x100 box with adj 0 gets a radius of about 16.7.
                float r = (float) (Math.min(w, h) * (adj > 0.0d ? adj : 0.16667d));
                path.addRoundRect(new RectF(x, y, right, bottom), r, r, Path.Direction.CW);
                return path;
            case "triangle":
                // Apex at the top middle, base along the bottom edge.
                path.moveTo(x + (w / 2), y);
                path.lineTo(right, bottom);
                path.lineTo(x, bottom);
                path.close();
                return path;
            case "rtTriangle":
                path.moveTo(x, y);
                path.lineTo(right, bottom);
                path.lineTo(x, bottom);
                path.close();
                return path;
            case "diamond":
                float cx = x + (w / 2);
                float cy = y + (h / 2);
                path.moveTo(cx, y);
                path.lineTo(right, cy);
                path.lineTo(cx, bottom);
                path.lineTo(x, cy);
                path.close();
                return path;
            case "hexagon":
                // A quarter of the width is cut off at each end, so the top and bottom edges span
                // the middle half.
                float inset = w * 0.25f;
                float midY = y + (h / 2);
                path.moveTo(x + inset, y);
                path.lineTo(right - inset, y);
                path.lineTo(right, midY);
                path.lineTo(right - inset, bottom);
                path.lineTo(x + inset, bottom);
                path.lineTo(x, midY);
                path.close();
                return path;
            case "chevron":
                // The point and the matching notch on the left are both half the shorter side
                // deep.
                float depth = Math.min(w, h) * 0.5f;
                float midY2 = y + (h / 2);
                path.moveTo(x, y);
                path.lineTo(right - depth, y);
                path.lineTo(right, midY2);
                path.lineTo(right - depth, bottom);
                path.lineTo(x, bottom);
                path.lineTo(depth + x, midY2);
                path.close();
                return path;
            case "homePlate":
                // The same point as the chevron, but with a flat left end.
                float nose = Math.min(w, h) * 0.5f;
                float midY3 = y + (h / 2);
                path.moveTo(x, y);
                path.lineTo(right - nose, y);
                path.lineTo(right, midY3);
                path.lineTo(right - nose, bottom);
                path.lineTo(x, bottom);
                path.close();
                return path;
            case "parallelogram":
                // Top edge starts a quarter of the width in from the left, and the bottom edge
                // ends the same amount short of the right.
                float slant = w * 0.25f;
                path.moveTo(x + slant, y);
                path.lineTo(right, y);
                path.lineTo(right - slant, bottom);
                path.lineTo(x, bottom);
                path.close();
                return path;
            case "connector":
            case "straightConnector1":
                return null;
            case "rightArrow":
            case "leftArrow": {
                // The head is as long as half the width or the full height, whichever is less, and
                // the shaft fills the middle half of the height. A 200x80 right arrow gets an 80
                // px head and a shaft from y+20 to y+60.
                float head = Math.min(w * 0.5f, h);
                float shaftInset = h * 0.25f;
                float shaftTop = y + shaftInset;
                float shaftBottom = bottom - shaftInset;
                if ("rightArrow".equals(geom)) {
                    float rightNeck = right - head;
                    path.moveTo(x, shaftTop);
                    path.lineTo(rightNeck, shaftTop);
                    path.lineTo(rightNeck, y);
                    path.lineTo(right, y + h / 2);
                    path.lineTo(rightNeck, bottom);
                    path.lineTo(rightNeck, shaftBottom);
                    path.lineTo(x, shaftBottom);
                    path.close();
                    return path;
                }
                float leftNeck = x + head;
                path.moveTo(right, shaftTop);
                path.lineTo(leftNeck, shaftTop);
                path.lineTo(leftNeck, y);
                path.lineTo(x, y + h / 2);
                path.lineTo(leftNeck, bottom);
                path.lineTo(leftNeck, shaftBottom);
                path.lineTo(right, shaftBottom);
                path.close();
                return path;
            }
            case "upArrow":
            case "downArrow": {
                // The vertical version of the horizontal arrows: the head is as long as half the
                // height or the full width, and the shaft fills the middle half of the width.
                float head = Math.min(h * 0.5f, w);
                float shaftInset = w * 0.25f;
                float shaftLeft = x + shaftInset;
                float shaftRight = right - shaftInset;
                if ("downArrow".equals(geom)) {
                    float downNeck = bottom - head;
                    path.moveTo(shaftLeft, y);
                    path.lineTo(shaftRight, y);
                    path.lineTo(shaftRight, downNeck);
                    path.lineTo(right, downNeck);
                    path.lineTo(x + (w / 2), bottom);
                    path.lineTo(x, downNeck);
                    path.lineTo(shaftLeft, downNeck);
                    path.close();
                    return path;
                }
                float upNeck = y + head;
                path.moveTo(shaftLeft, bottom);
                path.lineTo(shaftRight, bottom);
                path.lineTo(shaftRight, upNeck);
                path.lineTo(right, upNeck);
                path.lineTo(x + (w / 2), y);
                path.lineTo(x, upNeck);
                path.lineTo(shaftLeft, upNeck);
                path.close();
                return path;
            }
            default:
                path.addRect(x, y, right, bottom, Path.Direction.CW);
                return path;
        }
    }

    /**
     * Lays out a grid from running sums of column widths and row heights, then gives each cell its
     * fill, paragraphs and four borders. A table without "cols" or "rows" draws nothing.
     */
    private final void drawTable(ScaledCanvas sc, JSONObject item, float x, float y) {
        JSONArray cols = item.optJSONArray("cols");
        if (cols == null) {
            return;
        }
        JSONArray rows = item.optJSONArray("rows");
        if (rows == null) {
            return;
        }
        int colCount = cols.length();
        // Edges hold one more entry than there are columns; widths of 100 and 200 px give x, x+100
        // and x+300.
        float[] edges = new float[colCount + 1];
        edges[0] = x;
        for (int i = 0; i < colCount; i++) {
            edges[i + 1] = edges[i] + sc.toPixels(cols.optDouble(i, 0.0d));
        }
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        // Top of the current row; it moves down only for rows that are JSON objects.
        float ry = y;
        int rowCount = rows.length();
        for (int r = 0; r < rowCount; r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row != null) {
                float rowHeight = sc.toPixels(row.optDouble("h", 0.0d));
                JSONArray cells = row.optJSONArray("cells");
                if (cells == null) {
                    cells = new JSONArray();
                }
                int col = 0;
                int cellCount = cells.length();
                for (int ci = 0; ci < cellCount; ci++) {
                    JSONObject cell = cells.optJSONObject(ci);
                    if (cell != null) {
                        // Spans below 1 count as 1.
                        int span = Math.max(1, cell.optInt("span", 1));
                        // Cells past the last column are dropped for the rest of the row.
                        if (col >= cols.length()) {
                            break;
                        }
                        float left = edges[col];
                        // The column moves on before the merged check, so merged placeholders
                        // still keep later cells in their columns.
                        col += span;
                        // A span running past the last column is clamped to the table's right
                        // edge.
                        float right = edges[Math.min(colCount, col)];
                        int down = Math.max(1, cell.optInt("rowSpan", 1));
                        float cellHeight = rowHeight;
                        // A row span adds the heights of the next rows; rows that are missing add
                        // nothing. A cell with rowSpan 2 in rows of 30 and 40 px is 70 px tall.
                        for (int k = 1; k < down; k++) {
                            JSONObject nextRow = rows.optJSONObject(r + k);
                            cellHeight += sc.toPixels(nextRow != null ? nextRow.optDouble("h", 0.0d) : 0.0d);
                        }
                        // Merged cells lie under a spanning neighbour, and drawing nothing keeps
                        // them from painting over it.
                        if (!cell.optBoolean("merged", false)) {
                            String fill = cell.optString("fill", "");
                            if (fill.length() > 0) {
                                Canvas canvas = sc.getCanvas();
                                Paint paint = new Paint();
                                paint.setColor(parseColor(fill, Color.BLACK));
                                canvas.drawRect(left, ry, right, ry + cellHeight, paint);
                            }
                            JSONArray paras = cell.optJSONArray("paras");
                            if (paras != null) {
                                JSONArray ins = cell.optJSONArray("ins");
                                String anchor = cell.optString("anchor", "t");
                                // Cell text starts at scale 1 and never autofits.
                                drawParagraphs(sc, paras, left, ry, right - left, cellHeight, ins, anchor, 1.0d, false);
                            }
                            JSONObject borders = cell.optJSONObject("borders");
                            float bottom = ry + cellHeight;
                            // Each cell strokes all four sides, so a shared edge is drawn twice
                            // and the later cell's border shows on top.
                            drawBorder(borders, stroke, sc, "l", left, ry, left, bottom);
                            drawBorder(borders, stroke, sc, "r", right, ry, right, bottom);
                            drawBorder(borders, stroke, sc, "t", left, ry, right, ry);
                            drawBorder(borders, stroke, sc, "b", left, bottom, right, bottom);
                        }
                    }
                }
                // Only this row's own height is added; spanning cells reach below into the next
                // rows.
                ry += rowHeight;
            }
        }
    }

    /**
     * Looks up the side's border spec. "none" draws nothing; a missing spec draws a grey line of
     * 12700 slide units, floored at one pixel. The shared paint is reset on every call, so one
     * cell's colour never carries into the next.
     */
    private static final void drawBorder(JSONObject borders, Paint stroke, ScaledCanvas sc, String side, float x1, float y1, float x2, float y2) {
        JSONObject border = borders != null ? borders.optJSONObject(side) : null;
        if (border != null && border.optBoolean("none", false)) {
            return;
        }
        String color = border != null ? border.optString("color") : null;
        stroke.setColor(INSTANCE.parseColor(color, Color.parseColor("#9AA5B4")));
        stroke.setStrokeWidth(Math.max(1.0f, sc.toPixels(border != null ? border.optDouble("w", 12700.0d) : 12700.0d)));
        sc.getCanvas().drawLine(x1, y1, x2, y2, stroke);
    }

    /**
     * The fill goes under the text. Without "paras" only the fill is drawn.
     */
    private final void drawTextBox(ScaledCanvas sc, JSONObject item, float x, float y, float w, float h) {
        String fill = item.optString("fill", "");
        if (fill.length() > 0) {
            Canvas canvas = sc.getCanvas();
            Paint paint = new Paint();
            paint.setColor(parseColor(fill, Color.BLACK));
            canvas.drawRect(x, y, x + w, y + h, paint);
        }
        JSONArray paras = item.optJSONArray("paras");
        if (paras == null) {
            return;
        }
        JSONArray ins = item.optJSONArray("ins");
        String anchor = item.optString("anchor", "t");
        // "scale" sets the starting font scale, and "autofit" allows shrinking it further to fit
        // the box.
        drawParagraphs(sc, paras, x, y, w, h, ins, anchor, item.optDouble("scale", 1.0d), item.optBoolean("autofit", false));
    }

    /**
     * Works out insets and layout width, builds the blocks with optional shrinking, picks a top
     * from the anchor and stacks the blocks downward from there.
     */
    private final void drawParagraphs(ScaledCanvas sc, JSONArray paras, float x, float y, float w, float h, JSONArray ins, String anchor, double scale, boolean autofit) {
        int iterations = 0;
        // The "ins" array is left, top, right, bottom in slide units; missing entries use 91440
        // sideways and 45720 vertically.
        float pl = sc.toPixels(ins != null ? ins.optDouble(0, 91440.0d) : 91440.0d);
        float pt = sc.toPixels(ins != null ? ins.optDouble(1, 45720.0d) : 45720.0d);
        float pr = sc.toPixels(ins != null ? ins.optDouble(2, 91440.0d) : 91440.0d);
        float pb = sc.toPixels(ins != null ? ins.optDouble(3, 45720.0d) : 45720.0d);
        // Kept at one pixel or more when the insets are wider than the box.
        int layoutWidth = MathKt.roundToInt(Math.max(1.0f, w - pl - pr));
        // May be zero or negative for small boxes, in which case autofit never runs.
        float innerH = h - pt - pb;
        double currentScale = scale;
        List<TextBlock> blocks = buildTextBlocks(sc, paras, layoutWidth, currentScale);
        double sum = 0.0d;
        for (TextBlock textBlock : blocks) {
            sum += textBlock.getTotalHeight();
        }
        float totalHeight = (float) sum;
        // Shrink the text by 10% per pass, at most six times, until it fits.
        while (autofit && totalHeight > innerH && innerH > 0.0f && iterations < 6) {
            // After six passes the scale is about 0.53 of the start; text that still overflows is
            // drawn at that size.
            currentScale *= 0.9d;
            blocks = buildTextBlocks(sc, paras, layoutWidth, currentScale);
            sum = 0.0d;
            for (TextBlock textBlock : blocks) {
                sum += textBlock.getTotalHeight();
            }
            totalHeight = (float) sum;
            iterations++;
        }
        float top;
        // "ctr" centres the text inside the insets, "b" rests it on the bottom inset, and any
        // other value starts it at the top inset.
        if ("ctr".equals(anchor)) {
            top = y + pt + (innerH - totalHeight) / 2.0f;
        } else if ("b".equals(anchor)) {
            top = y + h - pb - totalHeight;
        } else {
            top = y + pt;
        }
        // Overflowing text that is not top-anchored moves up by at most half the overflow.
        if (totalHeight > innerH && !"t".equals(anchor)) {
            float base = y + pt;
            // With innerH 100 and totalHeight 160, "b" first gives base - 60, and the clamp lifts
            // it to base - 30; "ctr" already gives base - 30. Other values start at base and stay
            // there.
            top = Math.max(base - (totalHeight - innerH) / 2.0f, Math.min(top, base));
        }
        for (TextBlock textBlock : blocks) {
            float blockTop = top + textBlock.getTopSpacing();
            sc.getCanvas().save();
            // Each layout draws from its own origin, so the canvas is moved to the left inset and
            // the block's top, then restored.
            sc.getCanvas().translate(x + pl, blockTop);
            textBlock.getLayout().draw(sc.getCanvas());
            sc.getCanvas().restore();
            // The next block starts below this layout and its space after.
            top = blockTop + (textBlock.getLayout().getHeight() + textBlock.getBottomSpacing());
        }
    }

    /**
     * Makes one TextBlock per paragraph that is a JSON object. Font sizes are converted to pixels
     * and multiplied by sourceFontScale, and one TextPaint is reused for every paragraph.
     */
    private final List<TextBlock> buildTextBlocks(ScaledCanvas sc, JSONArray paras, int layoutWidth, double sourceFontScale) {
        Layout.Alignment alignment;
        List<TextBlock> blocks = new ArrayList<>();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(Color.BLACK);
        int paraCount = paras.length();
        for (int p = 0; p < paraCount; p++) {
            JSONObject para = paras.optJSONObject(p);
            if (para != null) {
                JSONArray runs = para.optJSONArray("runs");
                if (runs == null) {
                    runs = new JSONArray();
                }
                SpannableStringBuilder text = new SpannableStringBuilder();
                // Taken from the first run object even when its text is empty; it sets the paint
                // size and the bullet size.
                float firstSz = 0.0f;
                float maxSz = 0.0f;
                int runCount = runs.length();
                for (int r = 0; r < runCount; r++) {
                    JSONObject run = runs.optJSONObject(r);
                    if (run != null) {
                        // The "sz" value is divided by 100, multiplied by 12700 to reach slide
                        // units, then scaled; 1800 at scale 0.001 gives 228.6 px.
                        float fontPx = (float) (((run.optDouble("sz", 1800.0d) / 100.0d) * 12700.0d * sc.getScale() * sourceFontScale));
                        if (firstSz == 0.0f) {
                            firstSz = fontPx;
                        }
                        maxSz = Math.max(maxSz, fontPx);
                        String t = run.optString("t", "");
                        if (t.length() != 0) {
                            int start = text.length();
                            text.append(t);
                            int end = text.length();
                            int sizePx = Math.max(1, MathKt.roundToInt(fontPx));
                            // Exclusive at both ends, so text inserted at either end, such as the
                            // bullet, does not take this run's style.
                            text.setSpan(new AbsoluteSizeSpan(sizePx), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // A missing or unparsable run colour falls back to black.
                            int color = parseColor(run.optString("color"), Color.BLACK);
                            text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new TypefaceSpan(mapFontFamily(run.optString("font", ""))), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            boolean bold = run.optBoolean("b", false);
                            boolean italic = run.optBoolean("i", false);
                            if (bold || italic) {
                                // Starts as italic and is replaced when bold is set, so the three
                                // cases give italic, bold or both.
                                int style = Typeface.ITALIC;
                                if (bold && italic) {
                                    style = Typeface.BOLD_ITALIC;
                                } else if (bold) {
                                    style = Typeface.BOLD;
                                }
                                text.setSpan(new StyleSpan(style), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            if (run.optBoolean("u", false)) {
                                text.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            if (run.optBoolean("strike", false)) {
                                text.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                }
                // Sizes a paragraph with no run objects, and sets the line height of an empty
                // paragraph.
                float fallbackSz = (float) ((para.optDouble("endSz", 1800.0d) / 100.0d) * 12700.0d * sc.getScale() * sourceFontScale);
                if (firstSz == 0.0f) {
                    firstSz = fallbackSz;
                }
                String bullet = para.optString("bullet", "");
                float indentPx = sc.toPixels(para.optDouble("marL", 0.0d));
                float hangingPx = sc.toPixels(para.optDouble("indent", 0.0d));
                // The bullet is added only to a paragraph with text. The no-break space keeps it
                // on the same line as the first word.
                if (bullet.length() > 0 && text.length() > 0) {
                    String bulletText = bullet + "\u00a0";
                    text.insert(0, bulletText);
                    int bulletSizePx = Math.max(1, MathKt.roundToInt(firstSz));
                    text.setSpan(new AbsoluteSizeSpan(bulletSizePx), 0, bulletText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Without "bulletColor", the bullet takes the first run colour that is set, or
                    // black.
                    int bulletColor = parseColor(para.optString("bulletColor"), firstBulletColor(runs));
                    text.setSpan(new ForegroundColorSpan(bulletColor), 0, bulletText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (text.length() == 0) {
                    // An empty paragraph gets one space sized from "endSz", so blank lines keep
                    // their height in the stack.
                    text.append(" ");
                    int endSizePx = Math.max(1, MathKt.roundToInt(fallbackSz));
                    text.setSpan(new AbsoluteSizeSpan(endSizePx), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The first line is indented by marL plus indent and later lines by marL, both
                // floored at 0. With marL 20 px and indent -20 px the bullet starts at 0 and
                // wrapped lines line up at 20.
                int firstLineLeft = MathKt.roundToInt(Math.max(0.0f, indentPx + hangingPx));
                int restLeft = MathKt.roundToInt(Math.max(0.0f, indentPx));
                if (firstLineLeft > 0 || restLeft > 0) {
                    // Inclusive at both ends, covering the whole paragraph.
                    text.setSpan(new LeadingMarginSpan.Standard(firstLineLeft, restLeft), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                // "ctr" centres, "r" right-aligns, and everything else, "just" included, starts
                // from normal alignment.
                String algn = para.optString("algn", "l");
                if ("ctr".equals(algn)) {
                    alignment = Layout.Alignment.ALIGN_CENTER;
                } else if ("r".equals(algn)) {
                    alignment = Layout.Alignment.ALIGN_OPPOSITE;
                } else {
                    alignment = Layout.Alignment.ALIGN_NORMAL;
                }
                // Spans set each run's size; the paint size governs any text without a size span.
                paint.setTextSize(firstSz);
                // Percent line spacing limited to 50 to 300 and used as a multiplier; 150 gives
                // 1.5 times the normal line height.
                double lineSpacingPct = RangesKt.coerceIn(para.optDouble("lnSpc", 100.0d), 50.0d, 300.0d) / 100.0d;
                // setIncludePad(false) leaves out the extra font padding, so block heights follow
                // the line metrics alone.
                StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, layoutWidth)).setAlignment(alignment).setIncludePad(false).setLineSpacing(0.0f, (float) lineSpacingPct);
                // Inter-word justification exists only from API 26; older devices keep "just"
                // paragraphs left-aligned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && "just".equals(para.optString("algn"))) {
                    builder.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
                }
                StaticLayout layout = builder.build();
                // Uses the same conversion as font sizes but without sourceFontScale, so autofit
                // shrinking leaves paragraph spacing unchanged.
                float topSpacing = (float) (((para.optDouble("spcBef", 0.0d) / 100.0d) * 12700.0d) * sc.getScale());
                float bottomSpacing = (float) (((para.optDouble("spcAft", 0.0d) / 100.0d) * 12700.0d) * sc.getScale());
                blocks.add(new TextBlock(layout, topSpacing, bottomSpacing));
            }
        }
        return blocks;
    }

    /**
     * Returns the colour of the first run whose "color" is not empty, parsed with black as the
     * fallback, or black when no run has one.
     */
    private final int firstBulletColor(JSONArray runs) {
        int count = runs.length();
        for (int i = 0; i < count; i++) {
            JSONObject run = runs.optJSONObject(i);
            String color = run != null ? run.optString("color") : null;
            if (color != null && color.length() > 0) {
                return parseColor(color, Color.BLACK);
            }
        }
        return Color.BLACK;
    }

    /**
     * Null, empty and unparsable strings all give the fallback, so a bad colour in the spec never
     * ends an item's drawing.
     */
    private final int parseColor(String raw, int fallback) {
        if (raw == null || raw.length() == 0) {
            return fallback;
        }
        try {
            return Color.parseColor(raw);
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Checks keywords in order on the lower-cased name. Monospace is tested first; "serif" counts
     * only when "sans" is absent, so a name with "sans serif" maps to sans-serif, as does anything
     * unmatched.
     */
    private final String mapFontFamily(String family) {
        String lower = family.toLowerCase(Locale.ROOT);
        if (lower.contains("courier") || lower.contains("consolas") || lower.contains("mono")) {
            return "monospace";
        }
        if (lower.contains("times") || lower.contains("georgia") || lower.contains("cambria") || lower.contains("garamond") || lower.contains("book antiqua") || lower.contains("palatino") || (lower.contains("serif") && !lower.contains("sans"))) {
            return "serif";
        }
        return "sans-serif";
    }
}
