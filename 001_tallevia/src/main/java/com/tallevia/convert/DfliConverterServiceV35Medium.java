/*
 * Converts an image file into a 160×200 multicolor screen with two per-line colors and two
 * per-cell auxiliary colors, all picked from a 128-entry 7-bit palette table. convert fits the
 * source onto a black 320×200 canvas, optionally stretches its luma, applies an optional
 * shade-band lift, averages pixel pairs down to 160×200, then fills a per-pixel error table and
 * maps each pixel to its nearest palette index. It then walks two-line bands top to bottom. A
 * candidate search plus coordinate-descent refinement picks the four line colors, each 4×2 block
 * gets its best aux pair, and 2-bit pixel codes are written with neighbour-aware scoring. The
 * options, the error table and the block-choice cache live in static fields that convert resets at
 * its start, which is why convert is synchronized.
 */
package com.tallevia.convert;

import com.tallevia.model.Plus4Palette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * All members are static and the constructor is private, so the class cannot be instantiated from
 * outside; the mutable static fields below carry the options and tables of the conversion in
 * progress to the helpers.
 */
public final class DfliConverterServiceV35Medium {
    /**
     * Per-pixel error table indexed [y*160+x][palette index]. It is null until convert builds it,
     * and pixelError computes errors directly while it is null.
     */
    private static double[][] currentPixelErrorLut = null;

    /**
     * Maps a packed (block, band, four line colors) key to the refined aux choice.
     * resetSpeedCaches recreates it empty for each conversion, so entries never carry over between
     * images.
     */
    private static HashMap<Long, BlockChoice> currentBlockChoiceCache = null;
    /**
     * Read by colorErrorRgbToRgb on every distance, so each error stored in the LUT depends on
     * this flag's value at the time the LUT is built.
     */
    private static boolean neutralWhiteGuardRequested = false;
    /**
     * Set by preprocessTo320x200 to whether the input was judged palette-like;
     * beginConversionOptions clears it first.
     */
    private static boolean currentInputActPaletteLike = false;

    /**
     * When false, applyPalettePreserveLiftAlways returns its input unchanged and
     * preserveLumaLiftByShadeBand returns 1.0.
     */
    private static boolean palettePreserveLiftRequested = false;
    /**
     * Eight multipliers, one per luma band in preserveLumaLiftByShadeBand; a null or shorter table
     * makes that method use the defaults instead.
     */
    private static double[] currentPalettePreserveLiftBands = DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS.clone();

    /**
     * Copies the request's options into the static fields; a null request turns both features off
     * and restores the default bands. Must run before any error is computed, because the guard
     * flag changes the distance metric.
     */
    private static void beginConversionOptions(DfliConvertRequestV2 request) {
        neutralWhiteGuardRequested = request != null && request.isUseNeutralWhiteBias();
        currentInputActPaletteLike = false;
        palettePreserveLiftRequested = request != null && request.isUsePalettePreserveLift();
        currentPalettePreserveLiftBands = request != null
                ? request.getPalettePreserveLiftBands()
                : DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS.clone();
    }

    private static void setCurrentInputActPaletteLike(boolean value) {
        currentInputActPaletteLike = value;
    }

    private static boolean isNeutralWhiteGuardActive() {
        return neutralWhiteGuardRequested;
    }

    private DfliConverterServiceV35Medium() {
    }

    /**
     * Checks the request's flag first, then the thread's interrupt status. isInterrupted does not
     * clear the status, so an interrupted thread fails every later check too. Both cases raise the
     * same IOException.
     */
    private static void checkCancelled(DfliConvertRequestV2 request) throws IOException {
        if (request != null && request.isCancellationRequested()) {
            throw new IOException("Conversion cancelled.");
        }

        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("Conversion cancelled.");
        }
    }

    /**
     * Called first in convert, before the request is validated, so even a rejected request drops
     * the previous image's large table and cached choices.
     */
    private static void resetSpeedCaches() {
        currentPixelErrorLut = null;
        currentBlockChoiceCache = new HashMap<>(65_536);
    }

    /**
     * Packs the inputs into 42 bits: bx in bits 0-5 (0..39 fits), py in bits 6-13 (0..199 fits),
     * then four normalized 7-bit indices at bits 14, 21, 28 and 35. Example: bx=3, py=10, ff15a=1
     * and the rest 0 gives 3 + (10<<6) + (1<<14) = 17027. Indices whose color nibble is 0 share a
     * key because they all normalize to 0.
     */
    private static long blockChoiceCacheKey(int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b) {
        long key = 0L;
        key |= ((long) (bx & 0x3f));
        key |= ((long) (py & 0xff)) << 6;
        key |= ((long) (normalizePlus4Index(ff15a) & 0x7f)) << 14;
        key |= ((long) (normalizePlus4Index(ff16a) & 0x7f)) << 21;
        key |= ((long) (normalizePlus4Index(ff15b) & 0x7f)) << 28;
        key |= ((long) (normalizePlus4Index(ff16b) & 0x7f)) << 35;
        return key;
    }

    /**
     * Precomputes colorErrorPlus4Index for every pixel of the 160×200 image against all 128
     * indices: 32,000 rows of 128 doubles, about 32.8 MB. Indices with a zero color nibble
     * normalize to 0, so their columns repeat column 0. Cancellation is polled every 8 rows.
     */
    private static double[][] buildPixelErrorLut(BufferedImage sampled160, DfliConvertRequestV2 request) throws IOException {
        double[][] lut = new double[32_000][128];

        for (int y = 0; y < 200; y++) {
            if ((y & 7) == 0) {
                checkCancelled(request);
            }

            for (int x = 0; x < 160; x++) {
                int rgb = sampled160.getRGB(x, y);

                int linear = (y * 160) + x;

                for (int idx = 0; idx < 128; idx++) {
                    int normalized = normalizePlus4Index(idx);
                    lut[linear][idx] = colorErrorPlus4Index(rgb, normalized);
                }
            }
        }

        return lut;
    }

    /**
     * Returns the tabled error when the LUT exists and (x,y) lies on the 160×200 grid; otherwise
     * it computes the error from fallbackRgb. Callers pass the pixel's own color as fallbackRgb,
     * so both paths give the same value.
     */
    private static double pixelError(int x, int y, int plus4Index, int fallbackRgb) {
        plus4Index = normalizePlus4Index(plus4Index);

        double[][] lut = currentPixelErrorLut;

        if (lut == null) {
            return colorErrorPlus4Index(fallbackRgb, plus4Index);
        }

        if (x < 0 || x >= 160 || y < 0 || y >= 200) {
            return colorErrorPlus4Index(fallbackRgb, plus4Index);
        }

        return lut[(y * 160) + x][plus4Index & 0x7f];
    }

    /**
     * Runs the whole pipeline for one request at a time; it is synchronized because every helper
     * shares the static options, LUT and cache. Throws IOException for a missing file, an
     * unreadable format or a cancellation.
     */
    public static synchronized DfliConversionResultV2 convert(DfliConvertRequestV2 request) throws IOException {
        resetSpeedCaches();

        if (request == null || request.getSourceFile() == null) {
            throw new IOException("No source file selected.");
        }

        beginConversionOptions(request);

        checkCancelled(request);

        // ImageIO.read returns null when no installed reader recognizes the file, which becomes
        // the unsupported-format error below.
        BufferedImage src = ImageIO.read(request.getSourceFile());

        if (src == null) {
            throw new IOException("Unsupported or unreadable image format.");
        }

        BufferedImage logical320 = preprocessTo320x200(src, request);
        BufferedImage sampled160 = downsample320to160(logical320, request);

        // Output layout: one $FF15 and one $FF16 byte per line, a 2-bit code per pixel of the
        // 160×200 grid, and aux colors per cell as [40 columns][25 eight-line rows][4 two-line
        // bands within each row].
        byte[] ff15 = new byte[200];
        byte[] ff16 = new byte[200];
        byte[][] pixels2bpp = new byte[200][160];
        byte[][][] aux0 = new byte[40][25][4];
        byte[][][] aux1 = new byte[40][25][4];

        // Distinct normalized indices in first-seen order; every palette fallback in this class
        // draws from this list.
        int[] validPalette = buildValidPlus4PaletteIndices();

        // Built after downsampling and after the options are set. From here on pixelError
        // reads this table instead of recomputing the error for every candidate.
        currentPixelErrorLut = buildPixelErrorLut(sampled160, request);

        // Keyed on 24-bit RGB, so a color that repeats, as in flat or palette-like images,
        // searches the palette only once.
        Map<Integer, Integer> nearestRgbCache = new HashMap<>(4096);
        // Holds each pixel's nearest index. Line and block candidate votes count these indices,
        // while final scoring uses the real pixel colors through pixelError.
        int[][] nearestColor = new int[200][160];

        for (int y = 0; y < 200; y++) {
            if ((y & 7) == 0) {
                checkCancelled(request);
            }

            for (int x = 0; x < 160; x++) {
                int rgb = sampled160.getRGB(x, y) & 0xFFFFFF;
                nearestColor[y][x] = findNearestPlus4ColorCached(rgb, validPalette, nearestRgbCache);
            }
        }

        TwoLineState previousState = null;

        // Bands run top to bottom because each band's search is biased toward previousState and
        // pixel codes look at the row above.
        for (int py = 0; py < 200; py += 2) {
            if ((py & 7) == 0) {
                checkCancelled(request);
            }

            TwoLineState state = pickBestTwoLineState(sampled160, nearestColor, py, validPalette, request, previousState);
            // Refinement starts from the best enumerated state and accepts only changes that lower
            // the score, so the result is never worse than pickBestTwoLineState's.
            state = refineTwoLineStateIterative(sampled160, nearestColor, py, state, validPalette, request, previousState);

            ff15[py] = (byte) state.ff15a;
            ff16[py] = (byte) state.ff16a;
            ff15[py + 1] = (byte) state.ff15b;
            ff16[py + 1] = (byte) state.ff16b;

            // by selects the 8-line row and sub the two-line band inside it; for py=10, by=1 and
            // sub=1.
            int by = py >> 3;
            int sub = (py & 7) >> 1;

            for (int bx = 0; bx < 40; bx++) {
                // Every state that refinement can return was scored through scoreTwoLineState,
                // which called this method with the same arguments, so these calls are cache hits.
                BlockChoice bc = chooseBestBlockChoice(sampled160, nearestColor, bx, py, state.ff15a, state.ff16a, state.ff15b, state.ff16b, validPalette);

                aux0[bx][by][sub] = (byte) bc.aux0;
                aux1[bx][by][sub] = (byte) bc.aux1;

                // Must follow the aux assignment for this block and run in bx order, since the
                // context scoring reads codes already written to the left and in the line above.
                writeBlockPixelsContextAware(sampled160, pixels2bpp, bx, py, state.ff15a, state.ff16a, state.ff15b, state.ff16b, bc.aux0, bc.aux1);
            }

            // The finished band becomes the continuity reference for the next band's search.
            previousState = state;
        }

        return new DfliConversionResultV2(
                160,
                200,
                pixels2bpp,
                ff15,
                ff16,
                aux0,
                aux1,
                request.getSourceFile().getName(),
                src.getWidth(),
                src.getHeight()
        );
    }

    /**
     * Letterboxes or pillarboxes the source onto a black 320×200 canvas. It uses nearest-neighbor
     * scaling for palette-like sources and bicubic scaling with antialiasing otherwise.
     * Palette-like results skip the contrast enhancement, and every result then passes through the
     * optional lift.
     */
    private static BufferedImage preprocessTo320x200(BufferedImage src, DfliConvertRequestV2 request) throws IOException {
        final int targetW = 320;
        final int targetH = 200;

        checkCancelled(request);

        // Decided before scaling, since the scaling mode depends on it.
        boolean sourcePaletteLike = isSourcePaletteLikeForPreserve(src);

        BufferedImage fitted = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = fitted.createGraphics();

        try {
            if (sourcePaletteLike) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            } else {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            }

            // Areas outside the drawn image stay pure black, and transparent source areas are
            // drawn over this black.
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, targetW, targetH);

            double srcAspect = (double) src.getWidth() / (double) src.getHeight();
            double dstAspect = 320.0 / 200.0;

            int drawW;
            int drawH;
            int drawX;
            int drawY;

            // A source wider than 16:10 fills the width and is centered vertically; otherwise it
            // fills the height. Example: 1920×1080 (1.78) draws 320×180 at y=10, while 640×480
            // (1.33) draws 267×200 at x=26.
            if (srcAspect > dstAspect) {
                drawW = targetW;
                drawH = Math.max(1, (int) Math.round(targetW / srcAspect));
                drawX = 0;
                drawY = (targetH - drawH) / 2;
            } else {
                drawH = targetH;
                drawW = Math.max(1, (int) Math.round(targetH * srcAspect));
                drawY = 0;
                drawX = (targetW - drawW) / 2;
            }

            g.drawImage(src, drawX, drawY, drawW, drawH, null);
        } finally {
            g.dispose();
        }

        checkCancelled(request);

        // Re-checked on the scaled result with the stricter 1000-sample test; passing either test
        // is enough to keep the palette-like path.
        boolean fittedActPaletteLike = isPlus4ActPaletteLikeImage(fitted);
        boolean preservePaletteLike = sourcePaletteLike || fittedActPaletteLike;

        setCurrentInputActPaletteLike(preservePaletteLike);

        // Palette-like images keep their colors apart from the lift, while all others get the luma
        // stretch first. Both branches return through the lift, which changes nothing unless it
        // was requested.
        if (preservePaletteLike) {
            return applyPalettePreserveLiftAlways(fitted);
        }

        BufferedImage enhanced = enhancePreprocess320(fitted);

        return applyPalettePreserveLiftAlways(enhanced);
    }

    /**
     * 320x200 -> 160x200 with anti-blur luma-preserving downsample.
     */
    private static BufferedImage downsample320to160(BufferedImage logical320, DfliConvertRequestV2 request) throws IOException {
        BufferedImage out = new BufferedImage(160, 200, BufferedImage.TYPE_INT_ARGB);

        checkCancelled(request);

        // Each output pixel averages the horizontal pair (2x, 2x+1) of the 320-wide image. It then
        // rescales RGB so the pair's luma moves 18% of the way from its average toward the
        // brighter pixel's luma.
        for (int y = 0; y < 200; y++) {
            if ((y & 7) == 0) {
                checkCancelled(request);
            }

            for (int x = 0; x < 160; x++) {
                int rgb0 = logical320.getRGB(x * 2, y);
                int rgb1 = logical320.getRGB((x * 2) + 1, y);

                int r0 = (rgb0 >> 16) & 0xFF;
                int g0 = (rgb0 >> 8) & 0xFF;
                int b0 = rgb0 & 0xFF;

                int r1 = (rgb1 >> 16) & 0xFF;
                int g1 = (rgb1 >> 8) & 0xFF;
                int b1 = rgb1 & 0xFF;

                double r = (r0 + r1) * 0.5;
                double g = (g0 + g1) * 0.5;
                double b = (b0 + b1) * 0.5;

                double y0 = rgbToLuma(r0, g0, b0);
                double y1 = rgbToLuma(r1, g1, b1);
                double yAvg = (y0 + y1) * 0.5;
                double yMax = Math.max(y0, y1);

                // Pull the averaged luma slightly toward the brighter of the two pixels.
                double keep = 0.18;
                double targetY = (yAvg * (1.0 - keep)) + (yMax * keep);
                double curY = rgbToLuma((int) Math.round(r), (int) Math.round(g), (int) Math.round(b));

                // Example: a (200,200,200) pixel beside black averages to grey 100 with luma 100.
                // targetY = 100×0.82 + 200×0.18 = 118, so mul = 1.18 and the output is grey 118. A
                // near-zero luma is left as is to avoid dividing by zero.
                if (curY > 0.0001) {
                    double mul = targetY / curY;
                    r *= mul;
                    g *= mul;
                    b *= mul;
                }

                // Scaling can push a dominant channel past 255, so each result is clamped.
                int ri = clamp255((int) Math.round(r));
                int gi = clamp255((int) Math.round(g));
                int bi = clamp255((int) Math.round(b));

                out.setRGB(x, y, 0xFF000000 | (ri << 16) | (gi << 8) | bi);
            }
        }

        return out;
    }

    /**
     * Samples a grid of about 96×96 points, measures each point's squared RGB distance to the
     * nearest palette entry and counts distinct sampled colors. Any of three rules makes the image
     * palette-like: many very close matches, or few colors with moderately close matches at two
     * strictness levels. Returns false for null or empty images.
     */
    private static boolean isSourcePaletteLikeForPreserve(BufferedImage img) {
        if (img == null) {
            return false;
        }

        int w = img.getWidth();
        int h = img.getHeight();

        if (w <= 0 || h <= 0) {
            return false;
        }

        // The step is at least 1, so images smaller than 96 pixels on an axis are sampled at every
        // pixel on that axis.
        int stepX = Math.max(1, w / 96);
        int stepY = Math.max(1, h / 96);

        int samples = 0;
        int close12 = 0;
        int close24 = 0;
        double totalBestDist = 0.0;

        HashSet<Integer> unique = new HashSet<>(512);

        for (int y = 0; y < h; y += stepY) {
            for (int x = 0; x < w; x += stepX) {
                int rgb = img.getRGB(x, y) & 0xFFFFFF;
                unique.add(rgb);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                double best = nearestPlus4ActRgbDistanceSq(r, g, b);

                samples++;
                totalBestDist += best;

                // Thresholds are squared distances: 144 is an RGB Euclidean distance of 12 and 576
                // a distance of 24.
                if (best <= 144.0) {
                    close12++;
                }

                if (best <= 576.0) {
                    close24++;
                }
            }
        }

        if (samples <= 0) {
            return false;
        }

        double close12Ratio = close12 / (double) samples;
        double close24Ratio = close24 / (double) samples;
        double avgDist = totalBestDist / (double) samples;
        int uniqueCount = unique.size();

        // Most samples lie very close to a palette entry.
        if (close12Ratio >= 0.58 && avgDist <= 180.0) {
            return true;
        }

        // Few distinct colors, moderately close to the palette.
        if (uniqueCount <= 256 && close24Ratio >= 0.42 && avgDist <= 900.0) {
            return true;
        }

        // Even fewer distinct colors, with a looser distance limit.
        if (uniqueCount <= 160 && close24Ratio >= 0.30 && avgDist <= 1400.0) {
            return true;
        }

        return false;
    }

    /**
     * Multiplies each pixel's RGB by its luma band's multiplier and drops alpha, or returns the
     * input itself when the lift is off. Pixels whose largest channel is at most 3 become pure
     * black, so letterbox bars and near-black noise stay exactly black.
     */
    private static BufferedImage applyPalettePreserveLiftAlways(BufferedImage src320) {
        if (!palettePreserveLiftRequested) {
            return src320;
        }

        BufferedImage out = new BufferedImage(src320.getWidth(), src320.getHeight(), BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < src320.getHeight(); y++) {
            for (int x = 0; x < src320.getWidth(); x++) {
                int argb = src320.getRGB(x, y);
                int rgb = argb & 0xFFFFFF;

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int max = Math.max(r, Math.max(g, b));

                if (max <= 3) {
                    out.setRGB(x, y, 0xFF000000);
                    continue;
                }

                double yy = rgbToLuma(r, g, b);
                double lift = preserveLumaLiftByShadeBand(yy);

                // Using the same factor on all three channels keeps the hue while moving luma.
                // Each channel is clamped at 255 separately, which can shift the hue of bright
                // saturated colors.
                int rn = clamp255((int) Math.round(r * lift));
                int gn = clamp255((int) Math.round(g * lift));
                int bn = clamp255((int) Math.round(b * lift));

                out.setRGB(x, y, 0xFF000000 | (rn << 16) | (gn << 8) | bn);
            }
        }

        return out;
    }

    /**
     * Returns the luma multiplier for the shade band of yy, taken from the
     * configured band table (or the defaults if that table is missing or short).
     */
    private static double preserveLumaLiftByShadeBand(double yy) {
        if (!palettePreserveLiftRequested) {
            return 1.0;
        }

        int band;

        // Bands split luma at 20, 40, 64, 88, 116, 148 and 184; for example, luma 50 falls in band
        // 2 and luma 200 in band 7.
        if (yy < 20.0) {
            band = 0; // 0..19
        } else if (yy < 40.0) {
            band = 1; // 20..39
        } else if (yy < 64.0) {
            band = 2; // 40..63
        } else if (yy < 88.0) {
            band = 3; // 64..87
        } else if (yy < 116.0) {
            band = 4; // 88..115
        } else if (yy < 148.0) {
            band = 5; // 116..147
        } else if (yy < 184.0) {
            band = 6; // 148..183
        } else {
            band = 7; // 184..255
        }

        // A null or short table falls back to the default band values instead of failing with an
        // index error.
        if (currentPalettePreserveLiftBands == null || currentPalettePreserveLiftBands.length < 8) {
            return DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS[band];
        }

        return currentPalettePreserveLiftBands[band];
    }

    /**
     * Samples every 8th pixel in each direction, which on the 320×200 canvas gives 40×25 = 1000
     * samples. It requires at least 78% of samples within distance 12 of an entry and a mean
     * squared distance of at most 90. Black bars count as exact matches, since table entry 0 is 0.
     */
    private static boolean isPlus4ActPaletteLikeImage(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();

        int samples = 0;
        int close = 0;
        double totalBestDist = 0.0;

        for (int y = 0; y < h; y += 8) {
            for (int x = 0; x < w; x += 8) {
                int rgb = img.getRGB(x, y);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                double best = nearestPlus4ActRgbDistanceSq(r, g, b);

                samples++;
                totalBestDist += best;

                // Very close to a real Plus/4 ACT entry.
                if (best <= 144.0) {
                    close++;
                }
            }
        }

        if (samples <= 0) {
            return false;
        }

        double closeRatio = close / (double) samples;
        double avgDist = totalBestDist / (double) samples;

        return closeRatio >= 0.78 && avgDist <= 90.0;
    }

    /**
     * Plain squared RGB distance to the nearest table entry, unlike the weighted metric used for
     * conversion. Returns as soon as an exact match is found.
     */
    private static double nearestPlus4ActRgbDistanceSq(int r, int g, int b) {
        double best = Double.MAX_VALUE;

        for (int idx = 0; idx < 128; idx++) {
            // Indices 16, 32, ..., 112 normalize to 0 and would only repeat entry 0's distance, so
            // they are skipped.
            if (idx != 0 && (idx & 0x0F) == 0) {
                continue;
            }

            int p = actRgbForPlus4Index(idx);

            int pr = (p >> 16) & 0xFF;
            int pg = (p >> 8) & 0xFF;
            int pb = p & 0xFF;

            int dr = r - pr;
            int dg = g - pg;
            int db = b - pb;

            double d = (dr * dr) + (dg * dg) + (db * db);

            if (d < best) {
                best = d;
                if (best == 0.0) {
                    return 0.0;
                }
            }
        }

        return best;
    }

    /**
     * Stretches luma between the darkest and brightest pixels above luma 3 and reshapes it with
     * softContrastCurve. It then rebuilds RGB, keeping between 72% and 100% of the chroma. The
     * near-black cutoff stops black bars from setting the low end of the stretch.
     */
    private static BufferedImage enhancePreprocess320(BufferedImage src320) {
        int w = src320.getWidth();
        int h = src320.getHeight();

        double minY = 255.0;
        double maxY = 0.0;
        int count = 0;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src320.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                double yy = rgbToLuma(r, g, b);

                if (yy > 3.0) {
                    if (yy < minY) {
                        minY = yy;
                    }

                    if (yy > maxY) {
                        maxY = yy;
                    }

                    count++;
                }
            }
        }

        // With fewer than 32 qualifying pixels, as in an almost black image, the input is returned
        // unchanged.
        if (count < 32) {
            return src320;
        }

        double range = maxY - minY;

        // A nearly flat image would otherwise be blown up to the full range, so its window is
        // first widened by 6 on each side: minY 100 and maxY 104 become 94 and 110, a range of 16.
        if (range < 8.0) {
            minY = Math.max(0.0, minY - 6.0);
            maxY = Math.min(255.0, maxY + 6.0);
            range = Math.max(1.0, maxY - minY);
        }

        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src320.getRGB(x, y);

                int r = (rgb >> 16) & 0xFF;
                int g = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                double yy = rgbToLuma(r, g, b);
                // u and v are the blue and red differences from luma; they are scaled apart from
                // the new luma.
                double u = b - yy;
                double v = r - yy;

                // Example: with minY 40 and maxY 200, a pixel of luma 120 gives yNorm 0.5, shaped
                // 0.5, yNew 127.5, edgeFactor 1 and chromaKeep 1.0. At yShaped 0 or 1, chromaKeep
                // drops to 0.72. Pixels below minY, black bars included, clamp to 0.
                double yNorm = (yy - minY) / Math.max(1.0, range);

                if (yNorm < 0.0) yNorm = 0.0;
                if (yNorm > 1.0) yNorm = 1.0;

                // Mid-tone contrast boost.
                double yShaped = softContrastCurve(yNorm);
                double yNew = yShaped * 255.0;

                // Keep more chroma in mid tones than near black or white.
                double edgeFactor = 1.0 - Math.abs((yShaped * 2.0) - 1.0);
                double chromaKeep = 0.72 + (0.28 * edgeFactor);

                u *= chromaKeep;
                v *= chromaKeep;

                int rn = clamp255((int) Math.round(yNew + v));
                int bn = clamp255((int) Math.round(yNew + u));
                // Green is solved from the luma equation using the already clamped red and blue,
                // so the rebuilt luma matches yNew unless green itself has to clamp.
                int gn = clamp255((int) Math.round((yNew - (0.299 * rn) - (0.114 * bn)) / 0.587));

                out.setRGB(x, y, 0xFF000000 | (rn << 16) | (gn << 8) | bn);
            }
        }

        return out;
    }

    private static double softContrastCurve(double t) {
        // Blend of linear and smoothstep; the endpoints 0 and 1 stay fixed.
        double a = t * t * (3.0 - (2.0 * t));
        // Example: t 0.25 gives a = 0.15625 and a result of 0.1375 + 0.0703 ≈ 0.208, while t 0.75
        // gives about 0.792. The curve therefore darkens lower mid tones and brightens upper ones
        // symmetrically around 0.5.
        return (t * 0.55) + (a * 0.45);
    }

    /**
     * The weights sum to 1.0, so any grey (v,v,v) has luma v.
     */
    private static double rgbToLuma(int r, int g, int b) {
        return (0.299 * r) + (0.587 * g) + (0.114 * b);
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /**
     * Per-channel mean of two RGB values, rounded down, with full alpha.
     */
    private static int averageRgb(int a, int b) {
        int ar = (a >> 16) & 0xFF;
        int ag = (a >> 8) & 0xFF;
        int ab = a & 0xFF;

        int br = (b >> 16) & 0xFF;
        int bg = (b >> 8) & 0xFF;
        int bb = b & 0xFF;

        int r = (ar + br) >> 1;
        int g = (ag + bg) >> 1;
        int bl = (ab + bb) >> 1;

        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * Normalizes every index below Plus4Palette.size() and drops duplicates while keeping
     * first-seen order, so all zero-nibble indices collapse into a single 0 entry.
     */
    private static int[] buildValidPlus4PaletteIndices() {
        LinkedHashSet<Integer> values = new LinkedHashSet<>();

        int total = Plus4Palette.size();

        for (int i = 0; i < total; i++) {
            values.add(normalizePlus4Index(i));
        }

        int[] out = new int[values.size()];
        int p = 0;

        for (Integer v : values) {
            out[p++] = v;
        }

        return out;
    }

    /**
     * Keeps the low 7 bits of the index (bits 0-3 color, bits 4-6 luminance).
     * Every entry whose color nibble is 0 is black, so all of them collapse to
     * the canonical index 0.
     */
    private static int normalizePlus4Index(int idx) {
        int v = idx & 0x7F;

        // Example: 0x95 becomes 0x15, while 0x20 and 0x70 become 0.
        if ((v & 0x0F) == 0) {
            return 0;
        }

        return v;
    }

    /**
     * Counts the line's nearest indices other than exclude and takes up to six of the most
     * frequent. It returns the one with the smallest summed palette error over the whole line, or
     * a color distinct from exclude when the candidate list is empty.
     */
    private static int pickDominantLineColor(int[][] nearestColor, int y, int[] validPalette, int exclude) {
        Map<Integer, Integer> freq = new HashMap<>();

        for (int x = 0; x < 160; x++) {
            int c = normalizePlus4Index(nearestColor[y][x]);

            if (c == exclude) {
                continue;
            }

            freq.put(c, freq.getOrDefault(c, 0) + 1);
        }

        List<Integer> candidates = topColorsFromFrequency(freq, 6, exclude, validPalette);

        if (candidates.isEmpty()) {
            return findFallbackDistinctColor(exclude, validPalette);
        }

        int best = candidates.get(0);
        double bestErr = Double.MAX_VALUE;

        for (int candidate : candidates) {
            double err = 0.0;

            for (int x = 0; x < 160; x++) {
                int srcC = nearestColor[y][x];
                err += paletteIndexError(srcC, candidate);
            }

            if (err < bestErr) {
                bestErr = err;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Returns the most frequent allowed nearest index in the 4×2 block. If there is none, it
     * returns the first allowed palette entry, and failing that, 0. Frequency alone decides; no
     * error is computed.
     */
    private static int pickBlockDominantColor(int[][] nearestColor, int bx, int py, Set<Integer> forbidden, int[] validPalette) {
        Map<Integer, Integer> freq = new HashMap<>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;

                int c = normalizePlus4Index(nearestColor[y][x]);

                if (forbidden.contains(c)) {
                    continue;
                }

                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> candidates = topColorsFromFrequency(freq, 5, -1, validPalette);

        for (int c : candidates) {
            if (!forbidden.contains(c)) {
                return c;
            }
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c)) {
                return c;
            }
        }

        return 0;
    }

    /**
     * Searches for an aux pair given the four line colors. It takes up to six aux0 candidates from
     * the block's frequent colors and, for each, an aux1 list led by the dominant remaining color,
     * scoring each pair with calculate4x2BlockError. If the winners end up equal, aux1 is replaced
     * by a distinct palette color.
     */
    private static int[] pickBestAuxPairForBlock(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int[] validPalette
    ) {
        Set<Integer> forbidden = new HashSet<>();
        forbidden.add(ff15a);
        forbidden.add(ff16a);
        forbidden.add(ff15b);
        forbidden.add(ff16b);

        Map<Integer, Integer> freq = new HashMap<>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;

                int c = normalizePlus4Index(nearestColor[y][x]);

                if (forbidden.contains(c)) {
                    continue;
                }

                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> aux0Candidates = topColorsFromFrequency(freq, 6, -1, validPalette);

        if (aux0Candidates.isEmpty()) {
            aux0Candidates = new ArrayList<>();

            for (int c : validPalette) {
                if (!forbidden.contains(c)) {
                    aux0Candidates.add(c);

                    if (aux0Candidates.size() >= 6) {
                        break;
                    }
                }
            }
        }

        int bestAux0 = 0;
        int bestAux1 = 1;
        double bestErr = Double.MAX_VALUE;

        for (int candAux0 : aux0Candidates) {

            Set<Integer> forbidden2 = new HashSet<>(forbidden);
            forbidden2.add(candAux0);

            int roughAux1 = pickBlockDominantColor(nearestColor, bx, py, forbidden2, validPalette);

            List<Integer> aux1Candidates = buildAux1CandidatesForBlock(nearestColor, bx, py, forbidden2, roughAux1, validPalette);

            for (int candAux1 : aux1Candidates) {
                if (candAux1 == candAux0) {
                    continue;
                }

                double err = calculate4x2BlockError(
                        sampled160,
                        bx,
                        py,
                        ff15a,
                        ff16a,
                        ff15b,
                        ff16b,
                        candAux0,
                        candAux1
                );

                if (err < bestErr) {
                    bestErr = err;
                    bestAux0 = candAux0;
                    bestAux1 = candAux1;
                }
            }
        }

        if (bestAux0 == bestAux1) {
            bestAux1 = findFallbackDistinctColor(bestAux0, validPalette);
        }

        return new int[]{bestAux0, bestAux1};
    }

    /**
     * Builds aux1 candidates: the preferred color first if allowed, then the block's most frequent
     * allowed colors, then allowed palette entries until the list holds six. The list can exceed
     * six when the first two sources already fill it.
     */
    private static List<Integer> buildAux1CandidatesForBlock(
            int[][] nearestColor,
            int bx,
            int py,
            Set<Integer> forbidden,
            int preferred,
            int[] validPalette
    ) {
        Map<Integer, Integer> freq = new HashMap<>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;

                int c = normalizePlus4Index(nearestColor[y][x]);

                if (forbidden.contains(c)) {
                    continue;
                }

                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> out = new ArrayList<>();

        if (preferred >= 0 && !forbidden.contains(preferred)) {
            out.add(preferred);
        }

        List<Integer> top = topColorsFromFrequency(freq, 6, -1, validPalette);

        for (int c : top) {
            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);
            }
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);

                if (out.size() >= 6) {
                    break;
                }
            }
        }

        return out;
    }

    /**
     * Sums, over the block's 8 pixels, the smallest error among the line's two colors and the two
     * aux colors, that is, the error when each pixel takes its best 2-bit code.
     */
    private static double calculate4x2BlockError(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int aux0,
            int aux1
    ) {
        double err = 0.0;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            int cFF15 = dy == 0 ? ff15a : ff15b;
            int cFF16 = dy == 0 ? ff16a : ff16b;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;

                int rgb = sampled160.getRGB(x, y);

                /*
                 * FLI cell order:
                 *   00 -> $FF15
                 *   01 -> aux1
                 *   10 -> aux0
                 *   11 -> $FF16
                 */
                double e0 = pixelError(x, y, cFF15, rgb);
                double e1 = pixelError(x, y, aux1, rgb);
                double e2 = pixelError(x, y, aux0, rgb);
                double e3 = pixelError(x, y, cFF16, rgb);

                double best = e0;
                if (e1 < best) best = e1;
                if (e2 < best) best = e2;
                if (e3 < best) best = e3;

                err += best;
            }
        }

        return err;
    }

    /**
     * Sorts by descending count; List.sort is stable, so equal counts keep the map's iteration
     * order. When nothing survives, the first palette entries other than exclude are returned
     * instead: up to maxCount of them, and at least one.
     */
    private static List<Integer> topColorsFromFrequency(Map<Integer, Integer> freq, int maxCount, int exclude, int[] validPalette) {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<>(freq.entrySet());

        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        List<Integer> out = new ArrayList<>();

        for (Map.Entry<Integer, Integer> e : entries) {
            int c = e.getKey();

            if (c == exclude) {
                continue;
            }

            out.add(c);

            if (out.size() >= maxCount) {
                break;
            }
        }

        if (out.isEmpty()) {
            for (int c : validPalette) {
                if (c != exclude) {
                    out.add(c);
                    if (out.size() >= Math.max(1, maxCount)) {
                        break;
                    }
                }
            }
        }

        return out;
    }

    // Plus/4 palette RGB values, one entry per 7-bit color index.
    private static final int[] PLUS4_ACT_RGB = {
        0, 2500134, 6294798, 16190, 5309789, 18176, 1776755, 2830848,
        5445888, 4269056, 1457152, 6357820, 17951, 76900, 2888563, 279552,
        0, 3618615, 7413279, 20559, 6362734, 743424, 2894979, 3949312,
        6564354, 5453312, 2575616, 7410766, 22320, 1195637, 4072579, 1398016,
        0, 3881787, 7741987, 21587, 6691441, 1072132, 3158664, 4212480,
        6827526, 5716480, 2838784, 7739729, 23604, 1458553, 4270216, 1661184,
        0, 5000268, 8860468, 1140068, 7809923, 2125077, 4277145, 5330944,
        7946007, 6834951, 3957505, 8858211, 1011013, 2577290, 5453977, 2779403,
        0, 8355711, 12215911, 4495511, 11165366, 5546056, 7632588, 8620848,
        11301193, 10190394, 7312948, 12213654, 4300920, 5867197, 8809676, 6135102,
        0, 10592673, 14452873, 6732473, 13402328, 7783017, 9869550, 10923347,
        13538156, 12427356, 9549910, 14450616, 6603418, 8169695, 11046638, 8372064,
        0, 12303291, 16097698, 8442835, 15112946, 9427843, 11579903, 12633965,
        15183493, 14072437, 11260271, 16095441, 8248243, 9814521, 12757247, 10082425,
        0, 16777215, 16770534, 12845055, 16768767, 13893575, 15988223, 16777137,
        16773833, 16776889, 15728563, 16768255, 12713976, 14286847, 16772351, 14548925
    };

    /**
     * Static fields initialize in textual order, so these two must stay after PLUS4_ACT_RGB and in
     * this order, because the luma table reads the RGB-by-index table.
     */
    private static final int[] PLUS4_ACT_RGB_BY_INDEX = buildActRgbByIndexLut();
    private static final double[] PLUS4_ACT_LUMA_BY_INDEX = buildActLumaByIndexLut();

    /**
     * Entry i holds the table color of normalize(i), so all zero-nibble indices read entry 0.
     */
    private static int[] buildActRgbByIndexLut() {
        int[] out = new int[128];

        for (int i = 0; i < out.length; i++) {
            int idx = normalizePlus4Index(i);
            out[i] = PLUS4_ACT_RGB[idx & 0x7F];
        }

        return out;
    }

    /**
     * Luma per index, using the same weights as rgbToLuma, for the luma tie-break in
     * findNearestPlus4Color.
     */
    private static double[] buildActLumaByIndexLut() {
        double[] out = new double[128];

        for (int i = 0; i < out.length; i++) {
            int rgb = PLUS4_ACT_RGB_BY_INDEX[i & 0x7F];
            int r = (rgb >> 16) & 0xFF;
            int g = (rgb >> 8) & 0xFF;
            int b = rgb & 0xFF;
            out[i] = rgbToLuma(r, g, b);
        }

        return out;
    }

    private static int actRgbForPlus4Index(int idx) {
        return PLUS4_ACT_RGB_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
    }

    private static double actLumaForPlus4Index(int idx) {
        return PLUS4_ACT_LUMA_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
    }

    /**
     * Error between two palette colors under the same metric as pixel errors; used for candidate
     * estimates and the small continuity penalties.
     */
    private static double paletteIndexError(int srcIndex, int dstIndex) {
        int srcRgb = actRgbForPlus4Index(srcIndex);
        return colorErrorPlus4Index(srcRgb, dstIndex);
    }

    /**
     * Returns the first palette entry that differs from exclude after normalization, or 1 when
     * every entry equals it.
     */
    private static int findFallbackDistinctColor(int exclude, int[] validPalette) {
        exclude = normalizePlus4Index(exclude);

        for (int c : validPalette) {
            c = normalizePlus4Index(c);
            if (c != exclude) {
                return c;
            }
        }

        return 1;
    }

    /**
     * Returns the 2-bit code of the closest of the four colors: 0 for $FF15, 1 for aux1, 2 for
     * aux0, 3 for $FF16. On ties the lower code wins, because only a strictly smaller error
     * replaces the best.
     */
    private static int findNearestCodeProjectOrder(int rgb, int cFF15, int cAUX1, int cAUX0, int cFF16) {
        double e0 = colorErrorPlus4Index(rgb, cFF15);
        double e1 = colorErrorPlus4Index(rgb, cAUX1);
        double e2 = colorErrorPlus4Index(rgb, cAUX0);
        double e3 = colorErrorPlus4Index(rgb, cFF16);

        int code = 0;
        double best = e0;

        if (e1 < best) {
            best = e1;
            code = 1;
        }

        if (e2 < best) {
            best = e2;
            code = 2;
        }

        if (e3 < best) {
            best = e3;
            code = 3;
        }

        return code;
    }

    /**
     * Results are kept in the caller's map, which is local to one convert call.
     */
    private static int findNearestPlus4ColorCached(int rgb, int[] validPalette, Map<Integer, Integer> cache) {
        rgb &= 0xFFFFFF;

        Integer cached = cache.get(rgb);

        if (cached != null) {
            return cached;
        }

        int nearest = findNearestPlus4Color(rgb, validPalette);
        cache.put(rgb, nearest);

        return nearest;
    }

    /**
     * Scans the palette linearly with the conversion metric. Errors within 1e-6 count as equal,
     * and then the candidate whose table luma is closer to the source luma wins.
     */
    private static int findNearestPlus4Color(int rgb, int[] validPalette) {
        int best = normalizePlus4Index(validPalette[0]);
        double bestErr = Double.MAX_VALUE;
        double bestLumaDelta = Double.MAX_VALUE;

        double srcY = rgbToActLuma(rgb);

        for (int c : validPalette) {
            c = normalizePlus4Index(c);

            double err = colorErrorPlus4Index(rgb, c);
            double lumaDelta = Math.abs(srcY - actLumaForPlus4Index(c));

            if (
                    err < bestErr - 0.000001
                            || (Math.abs(err - bestErr) <= 0.000001 && lumaDelta < bestLumaDelta)
            ) {
                bestErr = err;
                bestLumaDelta = lumaDelta;
                best = c;
            }
        }

        return best;
    }

    /**
     * The common entry point for pixel-to-palette error; its results depend on the neutral white
     * guard flag.
     */
    private static double colorErrorPlus4Index(int rgb, int plus4Index) {
        plus4Index = normalizePlus4Index(plus4Index);

        return colorErrorRgbToRgb(rgb, actRgbForPlus4Index(plus4Index));
    }

    /**
     * Same metric measured against an AWT Color, ignoring its alpha.
     */
    private static double colorError(int rgb, Color c) {
        int targetRgb = ((c.getRed() & 0xFF) << 16) | ((c.getGreen() & 0xFF) << 8) | (c.getBlue() & 0xFF);
        return colorErrorRgbToRgb(rgb, targetRgb);
    }

    /**
     * Weighted distance in luma/color-difference space plus a small RGB term. Example: white
     * against black gives dy 255 and no u or v difference, so 65025×1.85 + 3×65025×0.10 =
     * 120296.25 + 19507.5 = 139803.75. Without the guard the metric is symmetric in its two
     * arguments.
     */
    private static double colorErrorRgbToRgb(int rgb, int targetRgb) {
        int r0 = (rgb >> 16) & 0xFF;
        int g0 = (rgb >> 8) & 0xFF;
        int b0 = rgb & 0xFF;

        int r1 = (targetRgb >> 16) & 0xFF;
        int g1 = (targetRgb >> 8) & 0xFF;
        int b1 = targetRgb & 0xFF;

        double y0 = rgbToLuma(r0, g0, b0);
        double y1 = rgbToLuma(r1, g1, b1);

        double u0 = b0 - y0;
        double v0 = r0 - y0;
        double u1 = b1 - y1;
        double v1 = r1 - y1;

        double dy = y0 - y1;
        double du = u0 - u1;
        double dv = v0 - v1;

        int dr = r0 - r1;
        int dg = g0 - g1;
        int db = b0 - b1;

        // Weighted YUV distance, luma weighted highest.
        double err = (dy * dy) * 1.85 + (du * du) * 0.72 + (dv * dv) * 0.72;

        // Small plain RGB term on top.
        err += (dr * dr) * 0.10 + (dg * dg) * 0.10 + (db * db) * 0.10;

        // The guard depends on the first argument's brightness and channel spread, so with it
        // active the result is no longer symmetric.
        if (isNeutralWhiteGuardActive()) {
            err += neutralWhiteGuardPenalty(r0, g0, b0, r1, g1, b1, y0);
        }

        return err;
    }

    /**
     * Penalizes chromatic destination colors for bright, near-neutral source
     * pixels; the penalty grows with source brightness and neutrality.
     */
    private static double neutralWhiteGuardPenalty(
            int srcR,
            int srcG,
            int srcB,
            int dstR,
            int dstG,
            int dstB,
            double srcLuma
    ) {
        // The largest pairwise channel difference; it is 0 for a grey and grows with saturation.
        double srcNeutrality = Math.max(
                Math.abs(srcR - srcG),
                Math.max(
                        Math.abs(srcR - srcB),
                        Math.abs(srcG - srcB)
                )
        );

        double dstNeutrality = Math.max(
                Math.abs(dstR - dstG),
                Math.max(
                        Math.abs(dstR - dstB),
                        Math.abs(dstG - dstB)
                )
        );

        // Only sources with luma of at least 170 and a channel spread of at most 18 are penalized.
        if (srcLuma < 170.0 || srcNeutrality > 18.0) {
            return 0.0;
        }

        // Example: source (230,230,226) has luma ≈ 229.5 and spread 4, giving factors 0.70 and
        // 0.78. A destination with spread 40 gets (40×2.3×0.70×0.78)² ≈ 2500, while a grey
        // destination gets 0.
        double brightnessFactor = (srcLuma - 170.0) / 85.0;
        if (brightnessFactor < 0.0) brightnessFactor = 0.0;
        if (brightnessFactor > 1.0) brightnessFactor = 1.0;

        double neutralityFactor = (18.0 - srcNeutrality) / 18.0;
        if (neutralityFactor < 0.0) neutralityFactor = 0.0;
        if (neutralityFactor > 1.0) neutralityFactor = 1.0;

        double chromaPenalty = dstNeutrality * 2.3 * brightnessFactor * neutralityFactor;
        return chromaPenalty * chromaPenalty;
    }

    private static double rgbToActLuma(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        return rgbToLuma(r, g, b);
    }

    /**
     * A candidate ($FF15, $FF16) color pair for one line; both values are masked to 8 bits.
     */
    private static final class LinePair {
        final int ff15;
        final int ff16;

        LinePair(int ff15, int ff16) {
            this.ff15 = ff15 & 0xFF;
            this.ff16 = ff16 & 0xFF;
        }
    }

    /**
     * Line colors for the even line py (suffix a) and the odd line py+1 (suffix b), plus the
     * scoreTwoLineState score that produced them.
     */
    private static final class TwoLineState {
        final int ff15a;
        final int ff16a;
        final int ff15b;
        final int ff16b;
        final double error;

        TwoLineState(int ff15a, int ff16a, int ff15b, int ff16b, double error) {
            this.ff15a = ff15a & 0xFF;
            this.ff16a = ff16a & 0xFF;
            this.ff15b = ff15b & 0xFF;
            this.ff16b = ff16b & 0xFF;
            this.error = error;
        }
    }

    /**
     * Aux colors for one 4×2 block and their scoreBlockChoice error.
     */
    private static final class BlockChoice {
        final int aux0;
        final int aux1;
        final double error;

        BlockChoice(int aux0, int aux1, double error) {
            this.aux0 = aux0 & 0xFF;
            this.aux1 = aux1 & 0xFF;
            this.error = error;
        }
    }

    /**
     * Builds up to six ranked color pairs for each of the two lines and moves the previous band's
     * pairs from both of its lines to the front of both lists. It then scores every combination
     * with scoreTwoLineState and keeps the first lowest. Injection can grow each list to eight, so
     * at most 64 states are scored, each costing 40 block choices.
     */
    private static TwoLineState pickBestTwoLineState(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        List<LinePair> line0Pairs = buildLinePairsForLine(
                nearestColor,
                py,
                validPalette,
                request.isUseFixedFF15(),
                request.getFixedFF15(),
                request.isUseFixedFF16(),
                request.getFixedFF16()
        );

        List<LinePair> line1Pairs = buildLinePairsForLine(
                nearestColor,
                py + 1,
                validPalette,
                request.isUseFixedFF15(),
                request.getFixedFF15(),
                request.isUseFixedFF16(),
                request.getFixedFF16()
        );

        if (previousState != null) {
            injectPreferredLinePair(line0Pairs, previousState.ff15a, previousState.ff16a);
            injectPreferredLinePair(line1Pairs, previousState.ff15b, previousState.ff16b);

            // These later injections end up at index 0; list order only matters for ties, since
            // strict < keeps the first of equal scores.
            injectPreferredLinePair(line0Pairs, previousState.ff15b, previousState.ff16b);
            injectPreferredLinePair(line1Pairs, previousState.ff15a, previousState.ff16a);
        }

        TwoLineState best = null;

        for (LinePair p0 : line0Pairs) {
            for (LinePair p1 : line1Pairs) {

                double totalErr = scoreTwoLineState(
                        sampled160,
                        nearestColor,
                        py,
                        p0.ff15,
                        p0.ff16,
                        p1.ff15,
                        p1.ff16,
                        validPalette,
                        previousState
                );

                if (best == null || totalErr < best.error) {
                    best = new TwoLineState(p0.ff15, p0.ff16, p1.ff15, p1.ff16, totalErr);
                }
            }
        }

        // Fallback state: the fixed colors when requested, otherwise 0 and 1, with $FF16 replaced
        // if it would equal $FF15. Both lines get the same pair, with a score of 0.
        if (best == null) {
            int a0 = request.isUseFixedFF15() ? normalizePlus4Index(request.getFixedFF15()) : 0x00;
            int a1 = request.isUseFixedFF16() ? normalizePlus4Index(request.getFixedFF16()) : 0x01;
            int b0 = a0;
            int b1 = a1;

            if (a0 == a1) {
                a1 = findFallbackDistinctColor(a0, validPalette);
                b1 = a1;
            }

            best = new TwoLineState(a0, a1, b0, b1, 0.0);
        }

        return best;
    }

    /**
     * Combines up to six candidates per role, or one when that role is fixed, into pairs of
     * distinct colors, ranks them by estimateLinePairError and keeps the best six. If every pair
     * is rejected, for instance when both roles are fixed to the same color, one fallback pair
     * with distinct colors is built.
     */
    private static List<LinePair> buildLinePairsForLine(
            int[][] nearestColor,
            int y,
            int[] validPalette,
            boolean fixedFF15,
            int fixedFF15Value,
            boolean fixedFF16,
            int fixedFF16Value
    ) {
        List<Integer> ff15Candidates;

        if (fixedFF15) {
            ff15Candidates = new ArrayList<>();
            ff15Candidates.add(normalizePlus4Index(fixedFF15Value));
        } else {
            ff15Candidates = buildLineColorCandidates(nearestColor, y, validPalette, -1, 4);
        }

        List<Integer> ff16Candidates;

        if (fixedFF16) {
            ff16Candidates = new ArrayList<>();
            ff16Candidates.add(normalizePlus4Index(fixedFF16Value));
        } else {
            ff16Candidates = buildLineColorCandidates(nearestColor, y, validPalette, -1, 4);
        }

        List<LinePair> pairs = new ArrayList<>();

        for (int c15 : ff15Candidates) {
            for (int c16 : ff16Candidates) {
                if (c15 == c16) {
                    continue;
                }

                pairs.add(new LinePair(c15, c16));
            }
        }

        if (pairs.isEmpty()) {
            int c15 = fixedFF15 ? normalizePlus4Index(fixedFF15Value) : buildLineColorCandidates(nearestColor, y, validPalette, -1, 1).get(0);
            int c16 = fixedFF16 ? normalizePlus4Index(fixedFF16Value) : findFallbackDistinctColor(c15, validPalette);

            if (c15 == c16) {
                c16 = findFallbackDistinctColor(c15, validPalette);
            }

            pairs.add(new LinePair(c15, c16));
        }

        pairs.sort((a, b) -> {
            double ea = estimateLinePairError(nearestColor, y, a.ff15, a.ff16);
            double eb = estimateLinePairError(nearestColor, y, b.ff15, b.ff16);
            return Double.compare(ea, eb);
        });

        if (pairs.size() > 6) {
            return new ArrayList<>(pairs.subList(0, 6));
        }

        return pairs;
    }

    /**
     * Votes nearest indices over five lines with weights 4, 2, 2, 1 and 1 (this line, ±1, ±2) and
     * keeps the top maxCount+2. It appends fixed indices up to maxCount+4, sorts all of them by
     * estimateSingleLineColorError on this line and returns the best maxCount+2. Example with
     * maxCount 4: six voted colors, filled to eight, six returned. exclude is left out at every
     * step.
     */
    private static List<Integer> buildLineColorCandidates(
            int[][] nearestColor,
            int y,
            int[] validPalette,
            int exclude,
            int maxCount
    ) {
        Map<Integer, Integer> freq = new HashMap<>();

        accumulateLineColorVotes(nearestColor, y, exclude, 4, freq);
        accumulateLineColorVotes(nearestColor, y - 1, exclude, 2, freq);
        accumulateLineColorVotes(nearestColor, y + 1, exclude, 2, freq);
        accumulateLineColorVotes(nearestColor, y - 2, exclude, 1, freq);
        accumulateLineColorVotes(nearestColor, y + 2, exclude, 1, freq);

        List<Integer> out = topColorsFromFrequency(freq, maxCount + 2, exclude, validPalette);

        // These fixed indices are appended in this order until the list reaches maxCount+4, so
        // colors with few votes are still tried; 0x00 normalizes to 0.
        int[] preferred = {
                0x00,
                0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71,
                0x12, 0x22, 0x32, 0x42, 0x52, 0x62
        };

        for (int c : preferred) {
            c = normalizePlus4Index(c);

            if (c != exclude && !out.contains(c)) {
                out.add(c);
            }

            if (out.size() >= maxCount + 4) {
                break;
            }
        }

        out.sort((a, b) -> {
            double ea = estimateSingleLineColorError(nearestColor, y, a);
            double eb = estimateSingleLineColorError(nearestColor, y, b);
            return Double.compare(ea, eb);
        });

        if (out.size() > maxCount + 2) {
            out = new ArrayList<>(out.subList(0, maxCount + 2));
        }

        if (out.isEmpty()) {
            for (int c : validPalette) {
                if (c != exclude) {
                    out.add(c);
                    if (out.size() >= Math.max(1, maxCount)) {
                        break;
                    }
                }
            }
        }

        return out;
    }

    /**
     * Coarse estimate: each pixel's nearest index, taken as a palette color, is measured against
     * the closer of the two line colors, ignoring aux colors and the real pixel colors.
     */
    private static double estimateLinePairError(int[][] nearestColor, int y, int ff15, int ff16) {
        double err = 0.0;

        for (int x = 0; x < 160; x++) {
            int src = nearestColor[y][x];

            double e0 = paletteIndexError(src, ff15);
            double e1 = paletteIndexError(src, ff16);

            err += Math.min(e0, e1);
        }

        return err;
    }

    /**
     * Returns the cached choice if present. Otherwise it tries every ordered pair of distinct
     * allowed candidates from buildAuxCandidatesForBlock (up to 8×7 = 56 scorings), then refines
     * the winner and caches it. The four line colors are forbidden as aux colors.
     */
    private static BlockChoice chooseBestBlockChoice(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int[] validPalette
    ) {
        long cacheKey = blockChoiceCacheKey(bx, py, ff15a, ff16a, ff15b, ff16b);

        HashMap<Long, BlockChoice> cache = currentBlockChoiceCache;

        if (cache != null) {
            BlockChoice cached = cache.get(cacheKey);

            if (cached != null) {
                return cached;
            }
        }

        Set<Integer> forbidden = new HashSet<>();
        forbidden.add(ff15a);
        forbidden.add(ff16a);
        forbidden.add(ff15b);
        forbidden.add(ff16b);

        List<Integer> auxCandidates = buildAuxCandidatesForBlock(nearestColor, bx, py, forbidden, validPalette);

        BlockChoice best = null;

        // Swapped pairs give the same four-color minimum and, without the neutral white guard, the
        // same pair term, so in that case the first order found wins.
        for (int aux0 : auxCandidates) {
            if (forbidden.contains(aux0)) {
                continue;
            }

            for (int aux1 : auxCandidates) {
                if (forbidden.contains(aux1) || aux0 == aux1) {
                    continue;
                }

                double err = scoreBlockChoice(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1);

                if (best == null || err < best.error) {
                    best = new BlockChoice(aux0, aux1, err);
                }
            }
        }

        // Reached when fewer than two allowed candidates exist; firstAllowed prefers 0x11 and then
        // 0x21, and aux1 avoids aux0.
        if (best == null) {
            int aux0 = firstAllowed(validPalette, forbidden, 0x11);

            Set<Integer> forbidden2 = new HashSet<>(forbidden);
            forbidden2.add(aux0);

            int aux1 = firstAllowed(validPalette, forbidden2, 0x21);

            best = new BlockChoice(
                    aux0,
                    aux1,
                    scoreBlockChoice(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1)
            );
        }

        // Refinement runs before caching, so later lookups get the refined choice.
        best = refineBlockChoiceIterative(
                sampled160,
                nearestColor,
                bx,
                py,
                ff15a,
                ff16a,
                ff15b,
                ff16b,
                best,
                forbidden,
                validPalette
        );

        if (cache != null) {
            cache.put(cacheKey, best);
        }

        return best;
    }

    /**
     * Sum over the block's 8 pixels of the smallest of the four color errors, matching the best
     * code each pixel could take; during convert the values come from the LUT.
     */
    private static double calculate4x2BlockErrorProjectOrder(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int aux0,
            int aux1
    ) {
        double err = 0.0;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            int cFF15 = dy == 0 ? ff15a : ff15b;
            int cFF16 = dy == 0 ? ff16a : ff16b;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;

                int rgb = sampled160.getRGB(x, y);

                /*
                 * FLI cell order:
                 *   00 -> $FF15
                 *   01 -> aux1
                 *   10 -> aux0
                 *   11 -> $FF16
                 */
                double e0 = pixelError(x, y, cFF15, rgb);
                double e1 = pixelError(x, y, aux1, rgb);
                double e2 = pixelError(x, y, aux0, rgb);
                double e3 = pixelError(x, y, cFF16, rgb);

                double best = e0;
                if (e1 < best) best = e1;
                if (e2 < best) best = e2;
                if (e3 < best) best = e3;

                err += best;
            }
        }

        return err;
    }

    /**
     * 1.5% of the palette error between the same role's colors on the band's two lines, nudging
     * the two lines toward matching colors.
     */
    private static double continuityPenalty(int a, int b) {
        return paletteIndexError(a, b) * 0.015;
    }

    /**
     * Returns preferred when it is allowed, otherwise the first allowed palette entry, and 0 if
     * there is none.
     */
    private static int firstAllowed(int[] validPalette, Set<Integer> forbidden, int preferred) {
        preferred = normalizePlus4Index(preferred);

        if (!forbidden.contains(preferred)) {
            return preferred;
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c)) {
                return c;
            }
        }

        return 0;
    }

    /**
     * Coordinate descent over the four line colors for up to two passes. Each pass tries
     * single-color changes for each line and role, then joint changes of one role on both lines. A
     * move is taken only if it lowers the score by more than 0.0001, and roles fixed by the
     * request are never touched.
     */
    private static TwoLineState refineTwoLineStateIterative(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            TwoLineState initialState,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        TwoLineState current = initialState;
        double currentErr = scoreTwoLineState(sampled160, nearestColor, py, current.ff15a, current.ff16a, current.ff15b, current.ff16b, validPalette, previousState);

        for (int pass = 0; pass < 2; pass++) {
            boolean improved = false;

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 0, 0, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 0, 1, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 1, 0, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 1, 1, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreDualSameRole(sampled160, nearestColor, py, current, validPalette, 0, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreDualSameRole(sampled160, nearestColor, py, current, validPalette, 1, previousState);
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            // A pass with no accepted move ends the loop early; otherwise the loop stops after the
            // second pass.
            if (!improved) {
                break;
            }
        }

        return new TwoLineState(current.ff15a, current.ff16a, current.ff15b, current.ff16b, currentErr);
    }

    /**
     * Tries replacing one color (lineIndex 0 or 1; roleIndex 0 for $FF15, 1 for $FF16) with each
     * candidate for that line. Candidates that would equal the other color on the same line are
     * skipped. The current state's own score is the baseline, so the returned state is never
     * worse.
     */
    private static TwoLineState rescoreSingleLineColor(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            TwoLineState current,
            int[] validPalette,
            int lineIndex,
            int roleIndex,
            TwoLineState previousState
    ) {
        int y = py + lineIndex;

        // The other role's current color on the same line is left out of the candidate list.
        int exclude = -1;
        if (lineIndex == 0 && roleIndex == 0) exclude = current.ff16a;
        if (lineIndex == 0 && roleIndex == 1) exclude = current.ff15a;
        if (lineIndex == 1 && roleIndex == 0) exclude = current.ff16b;
        if (lineIndex == 1 && roleIndex == 1) exclude = current.ff15b;

        List<Integer> candidates = buildLineColorCandidates(nearestColor, y, validPalette, exclude, 6);

        // The previous band's color in the same slot is moved to the front of the list.
        if (previousState != null) {
            int preferred = -1;
            if (lineIndex == 0 && roleIndex == 0) preferred = previousState.ff15a;
            if (lineIndex == 0 && roleIndex == 1) preferred = previousState.ff16a;
            if (lineIndex == 1 && roleIndex == 0) preferred = previousState.ff15b;
            if (lineIndex == 1 && roleIndex == 1) preferred = previousState.ff16b;

            injectPreferredColor(candidates, preferred);
        }

        int bestFf15a = current.ff15a;
        int bestFf16a = current.ff16a;
        int bestFf15b = current.ff15b;
        int bestFf16b = current.ff16b;
        double bestErr = scoreTwoLineState(sampled160, nearestColor, py, current.ff15a, current.ff16a, current.ff15b, current.ff16b, validPalette, previousState);

        for (int c : candidates) {
            int ff15a = current.ff15a;
            int ff16a = current.ff16a;
            int ff15b = current.ff15b;
            int ff16b = current.ff16b;

            if (lineIndex == 0 && roleIndex == 0) ff15a = c;
            if (lineIndex == 0 && roleIndex == 1) ff16a = c;
            if (lineIndex == 1 && roleIndex == 0) ff15b = c;
            if (lineIndex == 1 && roleIndex == 1) ff16b = c;

            if (ff15a == ff16a || ff15b == ff16b) {
                continue;
            }

            double err = scoreTwoLineState(sampled160, nearestColor, py, ff15a, ff16a, ff15b, ff16b, validPalette, previousState);

            if (err < bestErr) {
                bestErr = err;
                bestFf15a = ff15a;
                bestFf16a = ff16a;
                bestFf15b = ff15b;
                bestFf16b = ff16b;
            }
        }

        return new TwoLineState(bestFf15a, bestFf16a, bestFf15b, bestFf16b, bestErr);
    }

    /**
     * Changes the same role on both lines together, pairing every candidate of line py with every
     * candidate of line py+1 (up to 6×6, plus injected colors). Each candidate list excludes the
     * other role's color on its line. This finds improvements that need both lines to change at
     * once.
     */
    private static TwoLineState rescoreDualSameRole(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            TwoLineState current,
            int[] validPalette,
            int roleIndex,
            TwoLineState previousState
    ) {
        List<Integer> cand0 = buildLineColorCandidates(nearestColor, py, validPalette, roleIndex == 0 ? current.ff16a : current.ff15a, 4);
        List<Integer> cand1 = buildLineColorCandidates(nearestColor, py + 1, validPalette, roleIndex == 0 ? current.ff16b : current.ff15b, 4);

        if (previousState != null) {
            if (roleIndex == 0) {
                injectPreferredColor(cand0, previousState.ff15a);
                injectPreferredColor(cand1, previousState.ff15b);
            } else {
                injectPreferredColor(cand0, previousState.ff16a);
                injectPreferredColor(cand1, previousState.ff16b);
            }
        }

        int bestFf15a = current.ff15a;
        int bestFf16a = current.ff16a;
        int bestFf15b = current.ff15b;
        int bestFf16b = current.ff16b;
        double bestErr = scoreTwoLineState(sampled160, nearestColor, py, current.ff15a, current.ff16a, current.ff15b, current.ff16b, validPalette, previousState);

        for (int c0 : cand0) {
            for (int c1 : cand1) {
                int ff15a = current.ff15a;
                int ff16a = current.ff16a;
                int ff15b = current.ff15b;
                int ff16b = current.ff16b;

                if (roleIndex == 0) {
                    ff15a = c0;
                    ff15b = c1;
                } else {
                    ff16a = c0;
                    ff16b = c1;
                }

                if (ff15a == ff16a || ff15b == ff16b) {
                    continue;
                }

                double err = scoreTwoLineState(sampled160, nearestColor, py, ff15a, ff16a, ff15b, ff16b, validPalette, previousState);

                if (err < bestErr) {
                    bestErr = err;
                    bestFf15a = ff15a;
                    bestFf16a = ff16a;
                    bestFf15b = ff15b;
                    bestFf16b = ff16b;
                }
            }
        }

        return new TwoLineState(bestFf15a, bestFf16a, bestFf15b, bestFf16b, bestErr);
    }

    /**
     * Band score: the 40 block errors under these line colors, plus the two in-band continuity
     * penalties and the penalty against the previous band. Block errors come from
     * chooseBestBlockChoice, so scoring the same colors again hits the cache.
     */
    private static double scoreTwoLineState(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int[] validPalette,
            TwoLineState previousState
    ) {
        double totalErr = 0.0;

        for (int bx = 0; bx < 40; bx++) {
            BlockChoice bc = chooseBestBlockChoice(sampled160, nearestColor, bx, py, ff15a, ff16a, ff15b, ff16b, validPalette);

            totalErr += bc.error;
        }

        totalErr += continuityPenalty(ff15a, ff15b);
        totalErr += continuityPenalty(ff16a, ff16b);
        totalErr += previousPairPenalty(ff15a, ff16a, ff15b, ff16b, previousState);

        return totalErr;
    }

    /**
     * Writes one 4×2 block's 2-bit codes row by row, left to right. For x>0 the left code comes
     * from this block or from the block just written. For y>0 the code above comes from this
     * band's first line or from the previous band, so every neighbour read is already final.
     */
    private static void writeBlockPixelsContextAware(
            BufferedImage sampled160,
            byte[][] pixels2bpp,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int aux0,
            int aux1
    ) {
        int baseX = bx * 4;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            int cFF15 = dy == 0 ? ff15a : ff15b;
            int cFF16 = dy == 0 ? ff16a : ff16b;

            for (int dx = 0; dx < 4; dx++) {
                int x = baseX + dx;

                int leftCode = -1;
                int upCode = -1;

                if (x > 0) {
                    leftCode = pixels2bpp[y][x - 1] & 0x03;
                }

                if (y > 0) {
                    upCode = pixels2bpp[y - 1][x] & 0x03;
                }

                int code = choosePixelCodeContextAware(
                        sampled160,
                        x,
                        y,
                        cFF15,
                        aux1,
                        aux0,
                        cFF16,
                        leftCode,
                        upCode
                );

                pixels2bpp[y][x] = (byte) (code & 0x03);
            }
        }
    }

    /**
     * Picks the code with the smallest color error after neighbour adjustments. In flat areas,
     * where the RGB difference to the left or upper pixel is low, matching that neighbour's code
     * earns a bonus and differing costs a penalty. Codes are compared, not colors, and ties keep
     * the lower code.
     */
    private static int choosePixelCodeContextAware(
            BufferedImage sampled160,
            int x,
            int y,
            int c0,
            int c1,
            int c2,
            int c3,
            int leftCode,
            int upCode
    ) {
        int rgb = sampled160.getRGB(x, y);

        double bestScore = Double.MAX_VALUE;
        int bestCode = 0;

        for (int code = 0; code < 4; code++) {
            int paletteIndex;

            switch (code) {
                case 0:
                    paletteIndex = c0;
                    break;
                case 1:
                    paletteIndex = c1;
                    break;
                case 2:
                    paletteIndex = c2;
                    break;
                default:
                    paletteIndex = c3;
                    break;
            }

            double score = pixelError(x, y, paletteIndex, rgb);

            double horizEdge = 0.0;
            double vertEdge = 0.0;

            if (x > 0) {
                horizEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x - 1, y));
            }

            if (y > 0) {
                vertEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x, y - 1));
            }

            // Flatness falls linearly from 1 at distance 0 to 0 at distance 52. Example: at a flat
            // spot, matching the left code scores 20 points better than differing (−14 against
            // +6); at distance 26 the gap is 10.
            double horizFlatness = 1.0 - clamp01(horizEdge / 52.0);
            double vertFlatness = 1.0 - clamp01(vertEdge / 52.0);

            if (leftCode >= 0) {
                if (code == leftCode) {
                    score -= 14.0 * horizFlatness;
                } else {
                    score += 6.0 * horizFlatness;
                }
            }

            if (upCode >= 0) {
                if (code == upCode) {
                    score -= 10.0 * vertFlatness;
                } else {
                    score += 4.0 * vertFlatness;
                }
            }

            // Odd columns get an extra bonus for repeating the code to their left, pulling each
            // even/odd column pair toward one code.
            if ((x & 1) == 1 && leftCode >= 0 && code == leftCode) {
                score -= 5.0 * horizFlatness;
            }

            double edgeBoost = (horizEdge + vertEdge) * 0.06;
            score -= edgeBoost * 0.0;

            score += edgeAwareCodePenalty(code, leftCode, upCode, horizEdge, vertEdge);

            if (score < bestScore) {
                bestScore = score;
                bestCode = code;
            }
        }

        return bestCode;
    }

    /**
     * Lowers the score of codes that differ from a neighbour across a strong edge. The strength
     * ramps from 0 at distance 22 to full at 62, for up to −4 horizontally and −3 vertically.
     * Example: horizEdge 42 gives strength 0.5 and −2.
     */
    private static double edgeAwareCodePenalty(
            int code,
            int leftCode,
            int upCode,
            double horizEdge,
            double vertEdge
    ) {
        double penalty = 0.0;

        double horizStrong = clamp01((horizEdge - 22.0) / 40.0);
        double vertStrong = clamp01((vertEdge - 22.0) / 40.0);

        if (leftCode >= 0 && code != leftCode) {
            penalty -= 4.0 * horizStrong;
        }

        if (upCode >= 0 && code != upCode) {
            penalty -= 3.0 * vertStrong;
        }

        return penalty;
    }

    /**
     * Euclidean RGB distance, from 0 up to about 441.7 for black against white.
     */
    private static double rgbDistance(int rgbA, int rgbB) {
        int ar = (rgbA >> 16) & 0xFF;
        int ag = (rgbA >> 8) & 0xFF;
        int ab = rgbA & 0xFF;

        int br = (rgbB >> 16) & 0xFF;
        int bg = (rgbB >> 8) & 0xFF;
        int bb = rgbB & 0xFF;

        int dr = ar - br;
        int dg = ag - bg;
        int db = ab - bb;

        return Math.sqrt((dr * dr) + (dg * dg) + (db * db));
    }

    private static double clamp01(double v) {
        if (v < 0.0) {
            return 0.0;
        }

        return Math.min(v, 1.0);
    }

    /**
     * A small pull toward the previous band: 1% of the palette error between matching slots, plus
     * 0.3% per role between this band's even line and the previous band's odd line. It is zero for
     * the first band.
     */
    private static double previousPairPenalty(int ff15a, int ff16a, int ff15b, int ff16b, TwoLineState previousState) {
        if (previousState == null) {
            return 0.0;
        }

        double p = 0.0;

        p += paletteIndexError(ff15a, previousState.ff15a) * 0.010;
        p += paletteIndexError(ff16a, previousState.ff16a) * 0.010;
        p += paletteIndexError(ff15b, previousState.ff15b) * 0.010;
        p += paletteIndexError(ff16b, previousState.ff16b) * 0.010;

        p += paletteIndexError(ff15a, previousState.ff15b) * 0.003;
        p += paletteIndexError(ff16a, previousState.ff16b) * 0.003;

        return p;
    }

    /**
     * Moves preferred to the front after normalization, removing any existing copy so the list
     * holds it once.
     */
    private static void injectPreferredColor(List<Integer> candidates, int preferred) {
        preferred = normalizePlus4Index(preferred);

        if (preferred < 0) {
            return;
        }

        candidates.remove(Integer.valueOf(preferred));
        candidates.add(0, preferred);
    }

    /**
     * Moves a matching pair to index 0 or inserts it there; pairs of equal colors are ignored, so
     * injected pairs keep the distinct-color rule.
     */
    private static void injectPreferredLinePair(List<LinePair> pairs, int ff15, int ff16) {
        ff15 = normalizePlus4Index(ff15);
        ff16 = normalizePlus4Index(ff16);

        if (ff15 == ff16) {
            return;
        }

        for (int i = 0; i < pairs.size(); i++) {
            LinePair p = pairs.get(i);

            if (p.ff15 == ff15 && p.ff16 == ff16) {
                pairs.remove(i);
                pairs.add(0, p);
                return;
            }
        }

        pairs.add(0, new LinePair(ff15, ff16));
    }

    /**
     * Weighted votes for aux candidates: 4 per pixel inside the block and 1 per pixel in the ring
     * around it (the columns to the left and right over rows py-1..py+2, plus the rows above and
     * below). Returns the top six, then fills to eight with the fixed indices and then palette
     * entries, skipping forbidden colors while filling.
     */
    private static List<Integer> buildAuxCandidatesForBlock(int[][] nearestColor, int bx, int py, Set<Integer> forbidden, int[] validPalette) {
        Map<Integer, Integer> freq = new HashMap<>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);

                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 4);
                }
            }
        }

        for (int dy = -1; dy <= 2; dy++) {
            int y = py + dy;

            // Rows and columns outside the 160×200 grid are skipped, so edge blocks get fewer
            // neighbour votes.
            if (y < 0 || y >= 200) {
                continue;
            }

            int xLeft = (bx * 4) - 1;
            int xRight = (bx * 4) + 4;

            if (xLeft >= 0) {
                int c = normalizePlus4Index(nearestColor[y][xLeft]);

                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }

            if (xRight < 160) {
                int c = normalizePlus4Index(nearestColor[y][xRight]);

                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }
        }

        for (int dx = 0; dx < 4; dx++) {
            int x = (bx * 4) + dx;

            int yUp = py - 1;
            int yDown = py + 2;

            if (yUp >= 0) {
                int c = normalizePlus4Index(nearestColor[yUp][x]);

                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }

            if (yDown < 200) {
                int c = normalizePlus4Index(nearestColor[yDown][x]);

                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }
        }

        List<Integer> out = topColorsFromFrequency(freq, 6, -1, validPalette);

        int[] preferred = {
                0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71,
                0x12, 0x22, 0x32, 0x42, 0x52, 0x62
        };

        for (int c : preferred) {
            c = normalizePlus4Index(c);

            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);
            }

            if (out.size() >= 8) {
                break;
            }
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);
            }

            if (out.size() >= 8) {
                break;
            }
        }

        return out;
    }

    /**
     * Alternates single aux replacements, first aux0 and then aux1, for up to two passes. A change
     * is accepted only when it lowers the error by more than 0.0001.
     */
    private static BlockChoice refineBlockChoiceIterative(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            BlockChoice initial,
            Set<Integer> forbidden,
            int[] validPalette
    ) {
        BlockChoice current = initial;
        double currentErr = current.error;

        for (int pass = 0; pass < 2; pass++) {
            boolean improved = false;

            BlockChoice cand0 = rescoreSingleAuxColor(sampled160, nearestColor, bx, py, ff15a, ff16a, ff15b, ff16b, current, forbidden, validPalette, 0);

            if (cand0.error + 0.0001 < currentErr) {
                current = cand0;
                currentErr = cand0.error;
                improved = true;
            }

            BlockChoice cand1 = rescoreSingleAuxColor(sampled160, nearestColor, bx, py, ff15a, ff16a, ff15b, ff16b, current, forbidden, validPalette, 1);

            if (cand1.error + 0.0001 < currentErr) {
                current = cand1;
                currentErr = cand1.error;
                improved = true;
            }

            if (!improved) {
                break;
            }
        }

        return new BlockChoice(current.aux0, current.aux1, currentErr);
    }

    /**
     * Replaces one aux color (which 0 for aux0, 1 for aux1) with each candidate in turn.
     * Candidates are the block's most frequent colors, the current color placed in front, then
     * palette entries up to eight in all. Candidates equal to the other aux color or to a line
     * color are skipped, and the current error is the baseline.
     */
    private static BlockChoice rescoreSingleAuxColor(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            BlockChoice current,
            Set<Integer> forbidden,
            int[] validPalette,
            int which
    ) {
        int exclude = which == 0 ? current.aux1 : current.aux0;

        Map<Integer, Integer> freq = new HashMap<>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;

            for (int dx = 0; dx < 4; dx++) {
                int x = (bx * 4) + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);

                if (!forbidden.contains(c) && c != exclude) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }
        }

        List<Integer> candidates = topColorsFromFrequency(freq, 6, exclude, validPalette);

        int currentColor = which == 0 ? current.aux0 : current.aux1;

        if (!candidates.contains(currentColor) && currentColor != exclude && !forbidden.contains(currentColor)) {
            candidates.add(0, currentColor);
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c) && c != exclude && !candidates.contains(c)) {
                candidates.add(c);
            }

            if (candidates.size() >= 8) {
                break;
            }
        }

        int bestAux0 = current.aux0;
        int bestAux1 = current.aux1;
        double bestErr = current.error;

        for (int c : candidates) {
            int aux0 = current.aux0;
            int aux1 = current.aux1;

            if (which == 0) {
                aux0 = c;
            } else {
                aux1 = c;
            }

            if (aux0 == aux1) {
                continue;
            }

            if (forbidden.contains(aux0) || forbidden.contains(aux1)) {
                continue;
            }

            double err = scoreBlockChoice(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1);

            if (err < bestErr) {
                bestErr = err;
                bestAux0 = aux0;
                bestAux1 = aux1;
            }
        }

        return new BlockChoice(bestAux0, bestAux1, bestErr);
    }

    /**
     * Block error plus 1% of the palette error between the two aux colors, a small term that
     * separates pairs with nearly equal block errors.
     */
    private static double scoreBlockChoice(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b,
            int aux0,
            int aux1
    ) {
        double err = calculate4x2BlockErrorProjectOrder(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1);
        err += paletteIndexError(aux0, aux1) * 0.010;

        return err;
    }

    /**
     * Adds weight for each nearest index on line y except exclude. Lines outside 0..199 add
     * nothing, which handles the top and bottom bands.
     */
    private static void accumulateLineColorVotes(int[][] nearestColor, int y, int exclude, int weight, Map<Integer, Integer> freq) {
        if (y < 0 || y >= 200 || weight <= 0) {
            return;
        }

        for (int x = 0; x < 160; x++) {
            int c = normalizePlus4Index(nearestColor[y][x]);

            if (c == exclude) {
                continue;
            }

            freq.put(c, freq.getOrDefault(c, 0) + weight);
        }
    }

    /**
     * Sums the palette error between each pixel's nearest index and the candidate across line y; a
     * cheap ranking that ignores how the candidate pairs with other colors.
     */
    private static double estimateSingleLineColorError(int[][] nearestColor, int y, int candidate) {
        double err = 0.0;

        for (int x = 0; x < 160; x++) {
            int src = nearestColor[y][x];
            err += paletteIndexError(src, candidate);
        }

        return err;
    }
}
