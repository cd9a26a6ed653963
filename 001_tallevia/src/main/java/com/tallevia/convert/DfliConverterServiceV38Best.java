/*
 * Turns an image file into Plus/4 DFLI data at 160x200: two line colors ($FF15/$FF16) per line,
 * two aux colors per 4x2 block and a 2-bit code per pixel. convert letterboxes the image to
 * 320x200, optionally stretches contrast and lifts shades, averages pixel pairs down to 160 wide,
 * maps each pixel to a nearest palette index and builds a per-pixel error table. The 100 line
 * pairs are then solved top to bottom: candidate color quadruples are scored by picking the best
 * aux pair for all 40 blocks, the best starts are refined, and the winner biases the next pair.
 * Options, the error table and a block-choice cache live in static fields that each synchronized
 * convert call resets.
 */
package com.tallevia.convert;

import com.tallevia.model.Plus4Palette;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Plus/4 DFLI converter.
 *
 * Picks $FF15/$FF16 colors per line pair and two aux colors per 4x2 block,
 * then writes the 2bpp pixel codes for each block.
 */
public final class DfliConverterServiceV38Best {

    /**
     * Number of best-estimated ($FF15, $FF16) pairs kept per line in buildLinePairsForLine; with
     * injected pairs from the previous line pair, each line can offer up to 10, so up to 100 start
     * combinations are scored.
     */
    private static final int LINE_PAIR_CANDIDATE_LIMIT = 8;
    /**
     * Floor for candidate list sizes in buildLineColorCandidates: it gathers up to max(maxCount,
     * 8) + 4 colors and trims to max(maxCount, 8) + 2, so callers asking for 4 or 6 colors still
     * get up to 10.
     */
    private static final int LINE_COLOR_CANDIDATE_LIMIT = 8;
    private static final int LINE_COLOR_CANDIDATE_EXTRA = 4;
    /**
     * Cap on aux color candidates per block in buildAuxCandidatesForBlock and on the palette
     * top-up in rescoreSingleAuxColor; 10 candidates give up to 90 ordered aux pairs to score in
     * chooseBestBlockChoice.
     */
    private static final int AUX_CANDIDATE_LIMIT = 10;
    private static final int AUX_RESCORING_LIMIT = 10;
    private static final int ITERATIVE_REFINEMENT_PASSES = 3;
	/**
	 * How many distinct lowest-error start states pickTopTwoLineStates hands to refinement for
	 * each line pair.
	 */
	private static final int TWO_LINE_START_STATE_LIMIT = 4;


    /**
     * Only static methods are offered; no instance is ever created.
     */
    private DfliConverterServiceV38Best() {
    }

    /**
     * Stops on either a request flag or thread interruption, both reported as IOException.
     * isInterrupted does not clear the interrupt flag, so code further up the stack still sees it.
     * Loops call this only every 8 lines to keep the check cheap.
     */
    private static void checkCancelled(DfliConvertRequestV2 request) throws java.io.IOException {
        if (request != null && request.isCancellationRequested()) {
            throw new java.io.IOException("Conversion cancelled.");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new java.io.IOException("Conversion cancelled.");
        }
    }

    /* ========================================================= */
    /* Main                                                        */
    /* ========================================================= */

    public static synchronized DfliConversionResultV2 convert(DfliConvertRequestV2 request) throws IOException {
    	// Must run first: the block-choice cache is keyed by block position and line colors only,
    	// not by image, so entries left from an earlier conversion would be returned for the wrong
    	// picture. The class-level lock taken by static synchronized keeps two conversions from
    	// sharing these static fields at once.
    	resetBlockChoiceCache();

        // Checked before options are stored or the image is read, so a missing file fails at once.
        if (request == null || request.getSourceFile() == null) {
            throw new IOException("No source file selected.");
        }
        // Options go into static fields before anything else because colorErrorRgbToRgb reads the
        // white-guard flag and preprocessing reads the lift settings; the error table built below
        // bakes in whatever flag is set at that moment.
        beginConversionOptions(request);
        checkCancelled(request);

        // ImageIO.read returns null when no installed reader accepts the file, which becomes the
        // error below.
        BufferedImage src = ImageIO.read(request.getSourceFile());
        if (src == null) {
            throw new IOException("Unsupported or unreadable image format.");
        }

        // Fit and tone into a 320x200 image first, then halve the width by averaging pixel pairs
        // with a light luma sharpen; the 160x200 result is the picture every later score reads.
        BufferedImage logical320 = preprocessTo320x200(src, request);
        BufferedImage sampled160 = downsample320to160(logical320, request);

        // One $FF15 and $FF16 value per line, a code 0..3 per pixel of the 160x200 grid, and aux
        // colors indexed as [block column 0..39][8-line row 0..24][line pair within the row 0..3].
        byte[] ff15 = new byte[200];
        byte[] ff16 = new byte[200];
        byte[][] pixels2bpp = new byte[200][160];

        byte[][][] aux0 = new byte[40][25][4];
        byte[][][] aux1 = new byte[40][25][4];

        // Every distinct normalized index from Plus4Palette in first-seen order; many searches
        // walk this array front to back, so its order breaks their ties.
        int[] validPalette = buildValidPlus4PaletteIndices();
        // Precomputes each sampled pixel's error against all 128 indexes so pixelError becomes a
        // table read; pixelError computes the error directly when this field is null.
        currentPixelErrorLut = buildPixelErrorLut(sampled160, request);
        // Memo keyed by 24-bit RGB, so a color that repeats across the image is matched to the
        // palette only once.
        Map<Integer, Integer> nearestRgbCache = new HashMap<Integer, Integer>(4096);

        // Nearest palette index per sampled pixel. Later stages use it as a cheap proxy: candidate
        // colors come from voting over these indexes, and line-level estimates compare palette
        // colors rather than the real pixels.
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

        // Holds the colors chosen for the pair above; scoring adds a small penalty for moving away
        // from them and they are injected into candidate lists, which keeps line colors from
        // changing needlessly between pairs. Null for the first pair, where no penalty applies.
        TwoLineState previousState = null;

        // Lines are solved two at a time because aux colors belong to a 4x2 block spanning both
        // lines; py runs 0, 2, ..., 198, i.e. 100 pairs.
        for (int py = 0; py < 200; py += 2) {
            if ((py & 7) == 0) {
                checkCancelled(request);
            }
            // Up to four distinct start states taken from the grid of line-a pairs by line-b
            // pairs, each scored in full over all 40 blocks.
            List<TwoLineState> startStates =
                    pickTopTwoLineStates(sampled160, nearestColor, py, validPalette, request, previousState);

            // Local search from each start; the lowest-scoring refined state wins.
            TwoLineState state =
                    refineBestOfStartStates(sampled160, nearestColor, py, startStates, validPalette, request, previousState);

            ff15[py] = (byte) state.ff15a;
            ff16[py] = (byte) state.ff16a;
            ff15[py + 1] = (byte) state.ff15b;
            ff16[py + 1] = (byte) state.ff16b;

            // by is the 8-line row (0..24) and sub the line pair within it (0..3). For py = 42: by
            // = 5 and sub = (42 & 7) >> 1 = 1.
            int by = py >> 3;
            int sub = (py & 7) >> 1;

            for (int bx = 0; bx < 40; bx++) {
                // Same key as the final scoring of this state during refinement, so this normally
                // returns the cached choice instead of searching again.
                BlockChoice bc = chooseBestBlockChoice(sampled160, nearestColor, bx, py,
                        state.ff15a, state.ff16a, state.ff15b, state.ff16b, validPalette);

                aux0[bx][by][sub] = (byte) bc.aux0;
                aux1[bx][by][sub] = (byte) bc.aux1;

                // Blocks are written left to right and pairs top to bottom, so each pixel's left
                // and upper neighbours already hold their final codes when the context-aware
                // chooser reads them.
                writeBlockPixelsContextAware(sampled160, pixels2bpp, bx, py,
                        state.ff15a, state.ff16a, state.ff15b, state.ff16b,
                        bc.aux0, bc.aux1);
            }

            previousState = state;
        }

        // Output grid size, the arrays, then the source name and the source image's width and
        // height for the caller.
        return new DfliConversionResultV2(
                160, 200,
                pixels2bpp,
                ff15, ff16,
                aux0, aux1,
                request.getSourceFile().getName(),
                src.getWidth(), src.getHeight()
        );
    }

    /* ========================================================= */
    /* Preprocessing                                               */
    /* ========================================================= */

    private static BufferedImage preprocessTo320x200(BufferedImage src, DfliConvertRequestV2 request) throws IOException {
        // Letterboxes the source into 320x200 on black keeping its aspect ratio, then either keeps
        // tones (palette-like input) or stretches contrast, and finally applies the optional
        // shade-band lift. Palette-likeness is tested on the raw source and again on the fitted
        // image; either test passing is enough.
        final int targetW = 320;
        final int targetH = 200;
        checkCancelled(request);
        // Checked before scaling so palette-like art is drawn with nearest-neighbour sampling and
        // no antialiasing, which copies existing colors instead of blending new in-between ones.
        boolean sourcePaletteLike = isSourcePaletteLikeForPreserve(src);

        // 1) Aspect-correct fit into 320x200 on black background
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

            g.setColor(Color.BLACK);
            g.fillRect(0, 0, targetW, targetH);

            double srcAspect = src.getWidth() / (double) src.getHeight();
            double dstAspect = targetW / (double) targetH;

            int drawW;
            int drawH;
            int drawX;
            int drawY;

            // A source wider than 1.6:1 fills the width, otherwise the height. 640x480 (1.333)
            // draws at 267x200 with x = 26; 1920x800 (2.4) draws at 320x133 with y = 33.
            // Math.max(1, ...) keeps an extreme aspect from giving a zero-size draw.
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
        // Runs on the fitted image, so the black bars count among its samples.
        boolean fittedActPaletteLike = isPlus4ActPaletteLikeImage(fitted);
        boolean preservePaletteLike = sourcePaletteLike || fittedActPaletteLike;
        setCurrentInputActPaletteLike(preservePaletteLike);

        // 2) Contrast enhancement unless the input is already palette-like
        if (preservePaletteLike) {
            // Keep palette-derived art crisp: no adaptive contrast remap here.
            return applyPalettePreserveLiftAlways(fitted);
        }

        // Contrast is stretched first and the lift applied to the result, so the lift bands see
        // post-stretch luma.
        BufferedImage enhanced = enhancePreprocess320(fitted);
        return applyPalettePreserveLiftAlways(enhanced);
    }

    /**
     * Halves the width: each output pixel is the mean of source columns 2x and 2x+1, its luma is
     * nudged by a small unsharp term and pulled 10% toward the brighter of the two, and RGB is
     * scaled to reach that luma. Example: (100,100,100) and (200,200,200) with neighbour lumas
     * 100: mean 150, blur 116.67, detail 33.33 adds 9.33 (cap 10) for 159.33, then 0.9*159.33 +
     * 0.1*200 = 163.4, so every channel scales by 1.089 to 163.
     */
    private static BufferedImage downsample320to160(BufferedImage logical320, DfliConvertRequestV2 request) throws IOException {
        BufferedImage out = new BufferedImage(160, 200, BufferedImage.TYPE_INT_ARGB);
        checkCancelled(request);

        for (int y = 0; y < 200; y++) {
            if ((y & 7) == 0) {
                checkCancelled(request);
            }
            for (int x = 0; x < 160; x++) {
                int sx0 = x * 2;
                int sx1 = sx0 + 1;

                int rgb0 = logical320.getRGB(sx0, y);
                int rgb1 = logical320.getRGB(sx1, y);

                int r0 = (rgb0 >> 16) & 0xFF;
                int g0 = (rgb0 >> 8) & 0xFF;
                int b0 = rgb0 & 0xFF;

                int r1 = (rgb1 >> 16) & 0xFF;
                int g1 = (rgb1 >> 8) & 0xFF;
                int b1 = rgb1 & 0xFF;

                // Average the horizontal pair instead of picking a side sample.
                double r = (r0 + r1) * 0.5;
                double g = (g0 + g1) * 0.5;
                double b = (b0 + b1) * 0.5;

                // Brightness-aware local sharpen across neighboring macro-pair averages.
                double yAvg = rgbToLuma((int) Math.round(r), (int) Math.round(g), (int) Math.round(b));
                // Lumas of the pixels just outside the pair; at the image edges the clamped
                // sampler repeats the edge pixel, so x = -1 reads x = 0.
                double yLeft = sampleLumaClamped(logical320, sx0 - 1, y);
                double yRight = sampleLumaClamped(logical320, sx1 + 1, y);
                double yBlur = (yLeft + yAvg + yRight) / 3.0;
                double detail = yAvg - yBlur;

                double sharpenAmount = 0.28;
                double maxBoost = 10.0;
                double yTarget = yAvg + clamp(detail * sharpenAmount, -maxBoost, maxBoost);

                // Preserve a bit of solidity by remixing toward brighter neighbor.
                double y0 = rgbToLuma(r0, g0, b0);
                double y1 = rgbToLuma(r1, g1, b1);
                double yMax = Math.max(y0, y1);
                double preserve = 0.10;
                yTarget = yTarget * (1.0 - preserve) + yMax * preserve;

                // Scale RGB toward target luma.
                double curY = Math.max(0.0001, yAvg);
                double mul = yTarget / curY;

                r *= mul;
                g *= mul;
                b *= mul;

                int ri = clamp255((int) Math.round(r));
                int gi = clamp255((int) Math.round(g));
                int bi = clamp255((int) Math.round(b));

                out.setRGB(x, y, 0xFF000000 | (ri << 16) | (gi << 8) | bi);
            }
        }

        return out;
    }

    /**
     * Detect palette-derived art that should not be remapped by adaptive contrast.
     * If most colors are already very close to Plus/4 colors, treat as preserve-first.
     */
    private static boolean isSourcePaletteLikeForPreserve(BufferedImage img) {
        // Samples roughly a 96x96 grid (320x200 with steps 3 and 2 gives 107 x 100 = 10700
        // samples) and takes each sample's squared RGB distance to the nearest table color. Three
        // tiers accept: many near-exact hits (within 12, i.e. 144) with a low mean; a small set of
        // distinct colors with many hits within 24 (576); or an even smaller set with fewer hits
        // and a looser mean.
        if (img == null) {
            return false;
        }

        int w = img.getWidth();
        int h = img.getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }

        // Integer division with a floor of 1, so an image under 96 pixels in a direction is
        // sampled at every pixel in that direction.
        int stepX = Math.max(1, w / 96);
        int stepY = Math.max(1, h / 96);

        int samples = 0;
        int close12 = 0;     // squared-distance <= 12²
        int close24 = 0;     // squared-distance <= 24²
        double totalBestDist = 0.0;
        // Counts distinct sampled colors only, so the 256 and 160 limits below judge the sample
        // grid, not every pixel.
        java.util.HashSet<Integer> unique = new java.util.HashSet<Integer>(512);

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
                if (best <= 12.0 * 12.0) {
                    close12++;
                }
                if (best <= 24.0 * 24.0) {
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

        // Strong case: most colors exactly/almost exactly in palette.
        if (close12Ratio >= 0.58 && avgDist <= 180.0) {
            return true;
        }

        // Medium case: compact palette + many near-palette colors.
        if (uniqueCount <= 256 && close24Ratio >= 0.42 && avgDist <= 900.0) {
            return true;
        }

        // Softer fallback for palette-derived but noisy/scaled inputs.
        if (uniqueCount <= 160 && close24Ratio >= 0.30 && avgDist <= 1400.0) {
            return true;
        }

        return false;
    }

    /**
     * Per-conversion options held in static fields so the deep helper chain can read them without
     * passing the request; beginConversionOptions resets them at the start of each conversion.
     */
    private static boolean currentInputActPaletteLike = false;
    private static boolean palettePreserveLiftRequested = false;
    private static double[] currentPalettePreserveLiftBands =
            DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS.clone();
    private static boolean neutralWhiteGuardRequested = false;

    /**
     * A null request leaves every option off and uses a fresh copy of the default lift bands.
     */
    private static void beginConversionOptions(DfliConvertRequestV2 request) {
        neutralWhiteGuardRequested = (request != null && request.isUseNeutralWhiteBias());
        currentInputActPaletteLike = false;
        palettePreserveLiftRequested = (request != null && request.isUsePalettePreserveLift());
        // Stores whatever array the request returns; preserveLumaLiftByShadeBand uses the defaults
        // when it is null or has fewer than 8 entries.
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

    /**
     * With the lift option off the input image is returned as is. Otherwise a pixel whose largest
     * channel is 3 or less becomes pure black, and every other pixel has all three channels
     * multiplied by its luma band's factor, so channel ratios hold until clamping to 255.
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

                int rn = clamp255((int) Math.round(r * lift));
                int gn = clamp255((int) Math.round(g * lift));
                int bn = clamp255((int) Math.round(b * lift));

                out.setRGB(x, y, 0xFF000000 | (rn << 16) | (gn << 8) | bn);
            }
        }

        return out;
    }

    /**
     * Luma lift factor for one of eight shade bands, taken from the request's
     * bands or the defaults.
     */
    private static double preserveLumaLiftByShadeBand(double yy) {
        // Eight bands with bounds 20, 40, 64, 88, 116, 148 and 184: luma 100 falls in band 4
        // (88..116) and luma 184 in band 7. Returns 1.0, no change, when the lift option is off.
        if (!palettePreserveLiftRequested) {
            return 1.0;
        }
        int band;
        if (yy < 20.0) {
            band = 0;
        } else if (yy < 40.0) {
            band = 1;
        } else if (yy < 64.0) {
            band = 2;
        } else if (yy < 88.0) {
            band = 3;
        } else if (yy < 116.0) {
            band = 4;
        } else if (yy < 148.0) {
            band = 5;
        } else if (yy < 184.0) {
            band = 6;
        } else {
            band = 7;
        }

        if (currentPalettePreserveLiftBands != null && currentPalettePreserveLiftBands.length >= 8) {
            return currentPalettePreserveLiftBands[band];
        }
        return DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS[band];
    }

    /**
     * General detection: if most sampled pixels are already extremely close to the Plus/4 ACT palette,
     * preserve-mode should skip preprocessing.
     */
    private static boolean isPlus4ActPaletteLikeImage(BufferedImage img) {
        // Stricter test on the fitted 320x200 image: every 8th pixel in each direction (1000
        // samples), needing at least 78% within squared distance 144 of a table color and a mean
        // of at most 90.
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
                if (best <= 12.0 * 12.0) {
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
     * Squared RGB distance to the closest of the 121 table entries whose index is 0 or has a
     * nonzero low nibble; returns early on an exact match.
     */
    private static double nearestPlus4ActRgbDistanceSq(int r, int g, int b) {
        double best = Double.MAX_VALUE;
        for (int idx = 0; idx < 128; idx++) {
            // Ignore reserved gaps at 16,32,48,... but keep index 0.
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
            double d = dr * (double) dr + dg * (double) dg + db * (double) db;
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
     * Stretches luma between the darkest and brightest pixels above luma 3, so near-black
     * letterbox bars do not pin the minimum, shapes it with softContrastCurve and rebuilds RGB
     * with scaled chroma. An image with fewer than 32 such pixels is returned unchanged.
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
                    if (yy < minY) minY = yy;
                    if (yy > maxY) maxY = yy;
                    count++;
                }
            }
        }

        if (count < 32) {
            return src320;
        }

        double range = maxY - minY;
        // A range under 8 is widened by 6 on each side within 0..255, so a near-flat image is not
        // pushed to full contrast; lumas 100..104 become 94..110.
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
                // u and v are blue and red minus luma; scaling them and adding them back to the
                // new luma keeps hue while brightness changes.
                double u = (b - yy);
                double v = (r - yy);

                // Example: min 40, max 200 and pixel luma 120 give yNorm 0.5, which the curve
                // keeps, so yNew = 127.5 and chromaKeep = 1.0; at yShaped 0 or 1 chroma drops to
                // 72%.
                double yNorm = (yy - minY) / Math.max(1.0, range);
                if (yNorm < 0.0) yNorm = 0.0;
                if (yNorm > 1.0) yNorm = 1.0;

                double yShaped = softContrastCurve(yNorm);

                // Reassemble luma from 0..255 and mildly preserve color energy.
                double yNew = yShaped * 255.0;

                // Keep more chroma in midtones than at the extremes.
                double edgeFactor = 1.0 - Math.abs(yShaped * 2.0 - 1.0);
                double chromaKeep = 0.72 + 0.28 * edgeFactor;

                u *= chromaKeep;
                v *= chromaKeep;

                int rn = clamp255((int) Math.round(yNew + v));
                int bn = clamp255((int) Math.round(yNew + u));
                // Green is solved from the luma equation using the already clamped red and blue,
                // so the pixel's luma lands on yNew unless green itself has to clamp.
                int gn = clamp255((int) Math.round((yNew - 0.299 * rn - 0.114 * bn) / 0.587));

                out.setRGB(x, y, 0xFF000000 | (rn << 16) | (gn << 8) | bn);
            }
        }

        return out;
    }

    /**
     * Soft contrast shaping to avoid duplicate shades collapsing into the same bin later.
     */
    private static double softContrastCurve(double t) {
        // Blend of linear and smoothstep.
        double a = t * t * (3.0 - 2.0 * t);
        // Keeps 0, 0.5 and 1 in place, darkens below the middle and brightens above it. t = 0.25:
        // smoothstep gives 0.15625, so the result is 0.55*0.25 + 0.45*0.15625 = 0.208.
        return t * 0.55 + a * 0.45;
    }

    /**
     * The weights sum to 1, so a gray (v,v,v) has luma v.
     */
    private static double rgbToLuma(int r, int g, int b) {
        return 0.299 * r + 0.587 * g + 0.114 * b;
    }

    private static int clamp255(int v) {
        return (v < 0) ? 0 : (v > 255 ? 255 : v);
    }

    /* ========================================================= */
    /* Palette + color helpers                                     */
    /* ========================================================= */

    private static int averageRgb(int a, int b) {
        // Per-channel mean of two packed colors with truncation, returned fully opaque; (1,1,1)
        // and (2,2,2) give (1,1,1).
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
     * Normalizes every Plus4Palette position; the LinkedHashSet collapses positions that normalize
     * alike into one entry while keeping first-seen order.
     */
    private static int[] buildValidPlus4PaletteIndices() {
        LinkedHashSet<Integer> values = new LinkedHashSet<Integer>();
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
     * Maps any int to a 0..127 index, folding each index with a zero low nibble to 0: 0x85 becomes
     * 0x05, and 0x90 becomes 0x10 and then 0. Tables and cache keys rely on this, so indexes that
     * normalize alike are treated as one color.
     */
    private static int normalizePlus4Index(int idx) {
        int v = idx & 0x7F;
        if ((v & 0x0F) == 0) {
            v = 0;
        }
        return v;
    }

    /**
     * Picks one color for line y: take up to six most frequent nearest indexes other than exclude,
     * then keep the one whose table color is closest in total to every pixel's nearest index, the
     * first candidate winning ties. Falls back to any palette color other than exclude when no
     * candidate exists.
     */
    private static int pickDominantLineColor(int[][] nearestColor, int y, int[] validPalette, int exclude) {
        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();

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
     * Most frequent allowed nearest index in the 4x2 block. When the block has no allowed color,
     * topColorsFromFrequency refills from the palette, so the later loops matter only if that
     * refill is all forbidden. Returns 0 when no palette color is allowed.
     */
    private static int pickBlockDominantColor(int[][] nearestColor, int bx, int py, Set<Integer> forbidden, int[] validPalette) {
        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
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
     * Uncached aux search: for each of up to six aux0 candidates from the block's allowed colors,
     * aux1 candidates are built around the block's dominant remaining color and the pair with the
     * lowest raw 4x2 error is kept. Starts from 0 and 1 so a result exists even if no pair is
     * scored, and forces the two to differ at the end.
     */
    private static int[] pickBestAuxPairForBlock(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int[] validPalette
    ) {
        Set<Integer> forbidden = new HashSet<Integer>();
        forbidden.add(ff15a);
        forbidden.add(ff16a);
        forbidden.add(ff15b);
        forbidden.add(ff16b);

        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();
        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);
                if (forbidden.contains(c)) {
                    continue;
                }
                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> aux0Candidates = topColorsFromFrequency(freq, 6, -1, validPalette);
        if (aux0Candidates.isEmpty()) {
            aux0Candidates = new ArrayList<Integer>();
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
            Set<Integer> forbidden2 = new HashSet<Integer>(forbidden);
            forbidden2.add(candAux0);

            int roughAux1 = pickBlockDominantColor(nearestColor, bx, py, forbidden2, validPalette);
            List<Integer> aux1Candidates = buildAux1CandidatesForBlock(
                    nearestColor, bx, py, forbidden2, roughAux1, validPalette
            );

            for (int candAux1 : aux1Candidates) {
                if (candAux1 == candAux0) {
                    continue;
                }

                double err = calculate4x2BlockError(
                        sampled160, bx, py,
                        ff15a, ff16a, ff15b, ff16b,
                        candAux0, candAux1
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
     * Ordered list: preferred first if allowed, then the block's most frequent allowed colors,
     * then palette colors until the list reaches six.
     */
    private static List<Integer> buildAux1CandidatesForBlock(
            int[][] nearestColor,
            int bx,
            int py,
            Set<Integer> forbidden,
            int preferred,
            int[] validPalette
    ) {
        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();
        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);
                if (forbidden.contains(c)) {
                    continue;
                }
                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> out = new ArrayList<Integer>();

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
                    return out;
                }
            }
        }

        return out;
    }



    private static double calculate4x2BlockError(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int aux0, int aux1
    ) {
        double err = 0.0;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            int cFF15 = (dy == 0) ? ff15a : ff15b;
            int cFF16 = (dy == 0) ? ff16a : ff16b;

            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int rgb = sampled160.getRGB(x, y);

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
     * Keys sorted by count, highest first; equal counts keep HashMap iteration order because the
     * sort is stable. If nothing survives, the first maxCount palette colors other than exclude
     * (at least one) are returned instead, so callers get candidates unless the palette holds only
     * exclude.
     */
    private static List<Integer> topColorsFromFrequency(Map<Integer, Integer> freq, int maxCount, int exclude, int[] validPalette) {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(freq.entrySet());
        entries.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));

        List<Integer> out = new ArrayList<Integer>();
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
                        return out;
                    }
                }
            }
        }

        return out;
    }

    /**
     * Error of every sampled pixel against every index, filled by buildPixelErrorLut in each
     * conversion and read by pixelError.
     */
    private static float[][] currentPixelErrorLut = null;
    /**
     * Maps a packed block key to its best aux choice; one map per conversion, created by
     * resetBlockChoiceCache.
     */
    private static HashMap<Long, BlockChoice> currentBlockChoiceCache = null;

    /**
     * Presized large because every distinct line-color quadruple scored within a pair can add up
     * to 40 entries.
     */
    private static void resetBlockChoiceCache() {
        currentBlockChoiceCache = new HashMap<Long, BlockChoice>(65536);
    }

    private static long blockChoiceCacheKey(
            int bx,
            int py,
            int ff15a,
            int ff16a,
            int ff15b,
            int ff16b
    ) {
        // Packs position and the four normalized line colors into 42 bits: bx in bits 0..5 (0..39
        // fits), py in bits 6..13 (0..198 fits), then 7 bits per color. bx = 3, py = 10 gives 3 |
        // 10 << 6 = 643 before colors. The picture itself is not in the key, hence the reset per
        // conversion.
        long key = 0L;
        key |= (long) (bx & 63);                            // 6 bits
        key |= ((long) (py & 255)) << 6;                    // 8 bits
        key |= ((long) (normalizePlus4Index(ff15a) & 127)) << 14; // 7 bits
        key |= ((long) (normalizePlus4Index(ff16a) & 127)) << 21; // 7 bits
        key |= ((long) (normalizePlus4Index(ff15b) & 127)) << 28; // 7 bits
        key |= ((long) (normalizePlus4Index(ff16b) & 127)) << 35; // 7 bits
        return key;
    }

    /**
     * A 32000x128 float table (160*200 pixels, about 16 MB). Row y*160 + x holds that pixel's
     * error for each raw index, so indexes that normalize alike repeat one value; pixel (x = 5, y
     * = 2) is row 325.
     */
    private static float[][] buildPixelErrorLut(BufferedImage sampled160, DfliConvertRequestV2 request) throws IOException {
        float[][] lut = new float[32_000][128];

        for (int y = 0; y < 200; y++) {
            if ((y & 7) == 0) {
                checkCancelled(request);
            }
            for (int x = 0; x < 160; x++) {
                int rgb = sampled160.getRGB(x, y);
                int linear = y * 160 + x;
                for (int idx = 0; idx < 128; idx++) {
                    int normalized = normalizePlus4Index(idx);
                    lut[linear][idx] = (float) colorErrorPlus4Index(rgb, normalized);
                }
            }
        }

        return lut;
    }

    /**
     * Reads the table when it exists and (x, y) lies inside 160x200, otherwise computes from
     * fallbackRgb; callers pass the rgb of pixel (x, y) so both paths give the same value.
     */
    private static double pixelError(int x, int y, int plus4Index, int fallbackRgb) {
        plus4Index = normalizePlus4Index(plus4Index);
        float[][] lut = currentPixelErrorLut;
        if (lut == null) {
            return colorErrorPlus4Index(fallbackRgb, plus4Index);
        }
        if (x >= 0 && x < 160 && y >= 0 && y < 200) {
            return lut[y * 160 + x][plus4Index & 127];
        }
        return colorErrorPlus4Index(fallbackRgb, plus4Index);
    }

    /**
     * Find the nearest Plus/4 color for a given RGB pixel, memoized per RGB value.
     */
    private static int findNearestPlus4ColorCached(int rgb, int[] validPalette, Map<Integer, Integer> cache) {
        // Alpha is dropped before the lookup so ARGB values of the same color share one entry.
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
     * Lowest colorErrorPlus4Index wins; errors within 1e-6 of the best go to the index whose table
     * luma is closer to the pixel's. The first entry is always taken at the start because bestErr
     * begins at the maximum.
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

            // Primary: color error
            // Secondary: when error is near-identical, prefer closer brightness
            if (err < bestErr - 1e-6
                    || (Math.abs(err - bestErr) <= 1e-6 && lumaDelta < bestLumaDelta)) {
                bestErr = err;
                bestLumaDelta = lumaDelta;
                best = c;
            }
        }
        return best;
    }

    /**
     * Plus/4 color error against the ACT RGB entry of the given index.
     */
    private static double colorErrorPlus4Index(int rgb, int plus4Index) {
        // Compares against the table color of the normalized index, so 0x10 and 0x00 score alike.
        plus4Index = normalizePlus4Index(plus4Index);
        return colorErrorRgbToRgb(rgb, actRgbForPlus4Index(plus4Index));
    }

    /**
     * Same metric against a java.awt.Color; the Color's alpha plays no part.
     */
    private static double colorError(int rgb, Color c) {
        int targetRgb = ((c.getRed() & 0xFF) << 16)
                | ((c.getGreen() & 0xFF) << 8)
                | (c.getBlue() & 0xFF);
        return colorErrorRgbToRgb(rgb, targetRgb);
    }

    /**
     * Weighted difference in luma and two chroma axes (blue and red minus luma), luma at 1.85
     * against 0.72 for each chroma axis, plus 0.10 per squared RGB channel difference. Example:
     * black against (10,10,10) gives 100*1.85 = 185 for luma, 0 for chroma and 3*100*0.10 = 30 for
     * RGB, total 215. Argument order matters: the optional white-guard term depends on the first
     * color's brightness and neutrality.
     */
    private static double colorErrorRgbToRgb(int rgb, int targetRgb) {
        int r0 = (rgb >> 16) & 0xFF;
        int g0 = (rgb >> 8) & 0xFF;
        int b0 = rgb & 0xFF;

        int r1 = (targetRgb >> 16) & 0xFF;
        int g1 = (targetRgb >> 8) & 0xFF;
        int b1 = targetRgb & 0xFF;

        // Compare in perceptual-ish Y'UV-like space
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

        // Weighted luma/chroma error plus a small raw RGB term.
        double err = dy * dy * 1.85 + du * du * 0.72 + dv * dv * 0.72;
        err += dr * dr * 0.10 + dg * dg * 0.10 + db * db * 0.10;

        if (isNeutralWhiteGuardActive()) {
            err += neutralWhiteGuardPenalty(r0, g0, b0, r1, g1, b1, y0);
        }
        return err;
    }

    /**
     * Scoped penalty: whiteish neutrals must not jump to strong chroma in bright areas.
     */
    private static double neutralWhiteGuardPenalty(int srcR, int srcG, int srcB, int dstR, int dstG, int dstB, double srcLuma) {
        // Neutrality is the largest pairwise channel spread: 0 for grays and larger for saturated
        // colors.
        double srcNeutrality = Math.max(Math.abs(srcR - srcG), Math.max(Math.abs(srcR - srcB), Math.abs(srcG - srcB)));
        double dstNeutrality = Math.max(Math.abs(dstR - dstG), Math.max(Math.abs(dstR - dstB), Math.abs(dstG - dstB)));

        // Only sources at luma 170 or above with a spread of 18 or less are penalized; everything
        // else returns 0.
        if (srcLuma < 170.0 || srcNeutrality > 18.0) {
            return 0.0;
        }

        double brightFactor = (srcLuma - 170.0) / 85.0;
        if (brightFactor < 0.0) brightFactor = 0.0;
        if (brightFactor > 1.0) brightFactor = 1.0;

        double neutralityFactor = (18.0 - srcNeutrality) / 18.0;
        if (neutralityFactor < 0.0) neutralityFactor = 0.0;
        if (neutralityFactor > 1.0) neutralityFactor = 1.0;

        // Squared so strong chroma costs far more than mild chroma. Example: source (240,240,240)
        // gives brightFactor 70/85 = 0.824 and neutralityFactor 1; a target with spread 40 costs
        // (40*2.3*0.824)^2, about 5740.
        double chromaPenalty = dstNeutrality * 2.30 * brightFactor * neutralityFactor;
        return chromaPenalty * chromaPenalty;
    }

    private static double rgbToActLuma(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return rgbToLuma(r, g, b);
    }
    /**
     * One candidate ($FF15, $FF16) pair for a single line, each value masked to a byte.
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
     * Four line colors for a pair (a = line py, b = line py + 1) plus the score they carry: a full
     * scoreTwoLineState total where it is built from scoring, 0.0 in the pickTopTwoLineStates
     * fallback.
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
     * The lowest-error start state, with no refinement.
     */
    private static TwoLineState pickBestTwoLineState(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        List<TwoLineState> states =
                pickTopTwoLineStates(sampled160, nearestColor, py, validPalette, request, previousState);
        return states.get(0);
    }


    private static List<LinePair> buildLinePairsForLine(
            int[][] nearestColor,
            int y,
            int[] validPalette,
            boolean fixedFF15,
            int fixedFF15Value,
            boolean fixedFF16,
            int fixedFF16Value
    ) {
        // A fixed register contributes its single normalized value; otherwise up to 10 voted
        // colors are used. The cross product skips equal colors and contains both orders of each
        // pair, which tie under estimateLinePairError, and the stable sort keeps the
        // best-estimated 8.
        List<Integer> ff15Candidates;
        if (fixedFF15) {
            ff15Candidates = new ArrayList<Integer>();
            ff15Candidates.add(normalizePlus4Index(fixedFF15Value));
        } else {
            ff15Candidates = buildLineColorCandidates(nearestColor, y, validPalette, -1, 4);
        }

        List<Integer> ff16Candidates;
        if (fixedFF16) {
            ff16Candidates = new ArrayList<Integer>();
            ff16Candidates.add(normalizePlus4Index(fixedFF16Value));
        } else {
            ff16Candidates = buildLineColorCandidates(nearestColor, y, validPalette, -1, 4);
        }

        List<LinePair> pairs = new ArrayList<LinePair>();

        for (int c15 : ff15Candidates) {
            for (int c16 : ff16Candidates) {
                if (c15 == c16) {
                    continue;
                }
                pairs.add(new LinePair(c15, c16));
            }
        }

        // Empty only when both lists hold the same single color, e.g. both registers fixed to one
        // value; then a fixed $FF16 equal to $FF15 is replaced by another palette color.
        if (pairs.isEmpty()) {
            int c15 = fixedFF15 ? normalizePlus4Index(fixedFF15Value) : buildLineColorCandidates(nearestColor, y, validPalette, -1, 1).get(0);
            int c16 = fixedFF16 ? normalizePlus4Index(fixedFF16Value) : findFallbackDistinctColor(c15, validPalette);
            if (c15 == c16) {
                c16 = findFallbackDistinctColor(c15, validPalette);
            }
            pairs.add(new LinePair(c15, c16));
        }

        // Ranked by the cheap nearest-index estimate; full block scoring happens only for the
        // pairs that survive the cut.
        pairs.sort((a, b) -> Double.compare(
                estimateLinePairError(nearestColor, y, a.ff15, a.ff16),
                estimateLinePairError(nearestColor, y, b.ff15, b.ff16)
        ));

        if (pairs.size() > LINE_PAIR_CANDIDATE_LIMIT) {
            return new ArrayList<LinePair>(pairs.subList(0, LINE_PAIR_CANDIDATE_LIMIT));
        }
        return pairs;
    }


    private static List<Integer> buildLineColorCandidates(int[][] nearestColor, int y, int[] validPalette, int exclude, int maxCount) {
        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();

        // Heavy weight on the current line
        accumulateLineColorVotes(nearestColor, y, exclude, 5, freq);

        // Neighbor lines get smaller weights the farther away they are.
        accumulateLineColorVotes(nearestColor, y - 1, exclude, 3, freq);
        accumulateLineColorVotes(nearestColor, y + 1, exclude, 3, freq);
        accumulateLineColorVotes(nearestColor, y - 2, exclude, 2, freq);
        accumulateLineColorVotes(nearestColor, y + 2, exclude, 2, freq);
        accumulateLineColorVotes(nearestColor, y - 3, exclude, 1, freq);
        accumulateLineColorVotes(nearestColor, y + 3, exclude, 1, freq);

        List<Integer> out = topColorsFromFrequency(freq, Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + LINE_COLOR_CANDIDATE_EXTRA, exclude, validPalette);

        // Fixed fallback indexes appended after the voted ones, never past the gather limit and
        // never equal to exclude.
        int[] preferred = {
                0x00, 0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71,
                0x12, 0x22, 0x32, 0x42, 0x52, 0x62,
                0x13, 0x23, 0x33, 0x43, 0x53, 0x63
        };

        for (int c : preferred) {
            c = normalizePlus4Index(c);
            if (c != exclude && !out.contains(c)) {
                out.add(c);
            }
            if (out.size() >= Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + LINE_COLOR_CANDIDATE_EXTRA) {
                break;
            }
        }

        // Ordered by how well each color alone fits line y, so neighbour votes decide membership
        // but not rank.
        out.sort((a, b) -> Double.compare(
                estimateSingleLineColorError(nearestColor, y, a),
                estimateSingleLineColorError(nearestColor, y, b)
        ));

        int finalLimit = Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + 2;
        if (out.size() > finalLimit) {
            out = new ArrayList<Integer>(out.subList(0, finalLimit));
        }

        // Reached only when every voted and fixed color was excluded.
        if (out.isEmpty()) {
            for (int c : validPalette) {
                if (c != exclude) {
                    out.add(c);
                    if (out.size() >= Math.max(1, maxCount)) {
                        return out;
                    }
                }
            }
        }

        return out;
    }

    /**
     * For each pixel of line y, the lower of the two table-color errors from its nearest index: a
     * rough fit of the line using only its two line colors, without aux colors.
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
     * An aux pair for one block with its scoreBlockChoice total; these are what the block cache
     * stores.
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


    private static BlockChoice chooseBestBlockChoice(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int[] validPalette
    ) {
        // Returns the cached result when this block and these four line colors were already solved
        // in this conversion. Otherwise each ordered pair of distinct allowed candidates (up to
        // 10, so up to 90 pairs) is scored, the best is polished by refineBlockChoiceIterative and
        // cached. Aux colors are never any of the four line colors.
        long cacheKey = blockChoiceCacheKey(bx, py, ff15a, ff16a, ff15b, ff16b);
        HashMap<Long, BlockChoice> cache = currentBlockChoiceCache;
        if (cache != null) {
            BlockChoice cached = cache.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }

        Set<Integer> forbidden = new HashSet<Integer>();
        forbidden.add(ff15a);
        forbidden.add(ff16a);
        forbidden.add(ff15b);
        forbidden.add(ff16b);

        List<Integer> auxCandidates = buildAuxCandidatesForBlock(nearestColor, bx, py, forbidden, validPalette);

        BlockChoice best = null;

        for (int aux0 : auxCandidates) {
            if (forbidden.contains(aux0)) {
                continue;
            }

            for (int aux1 : auxCandidates) {
                if (forbidden.contains(aux1) || aux0 == aux1) {
                    continue;
                }

                double err = scoreBlockChoice(
                        sampled160, bx, py,
                        ff15a, ff16a, ff15b, ff16b,
                        aux0, aux1
                );

                if (best == null || err < best.error) {
                    best = new BlockChoice(aux0, aux1, err);
                }
            }
        }

        // No candidate pair was possible; take the first allowed colors, trying 0x11 for aux0 and
        // 0x21 for aux1 first, with forbidden2 keeping aux1 different from aux0.
        if (best == null) {
            int aux0 = firstAllowed(validPalette, forbidden, 0x11);
            Set<Integer> forbidden2 = new HashSet<Integer>(forbidden);
            forbidden2.add(aux0);
            int aux1 = firstAllowed(validPalette, forbidden2, 0x21);
            best = new BlockChoice(aux0, aux1, scoreBlockChoice(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1));
        }

        best = refineBlockChoiceIterative(
                sampled160, nearestColor, bx, py,
                ff15a, ff16a, ff15b, ff16b,
                best, forbidden, validPalette
        );

        if (cache != null) {
            cache.put(cacheKey, best);
        }

        return best;
    }


    private static double calculate4x2BlockErrorProjectOrder(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int aux0, int aux1
    ) {
        // Same per-pixel minimum as calculate4x2BlockError, with the colors tried in code order
        // 0..3: $FF15, aux1, aux0, $FF16.
        double err = 0.0;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            int cFF15 = (dy == 0) ? ff15a : ff15b;
            int cFF16 = (dy == 0) ? ff16a : ff16b;

            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int rgb = sampled160.getRGB(x, y);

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


    private static double continuityPenalty(int a, int b) {
        // 1.5% of the table-color error between two indexes, pulling the two lines of a pair
        // toward similar colors in the same register.
        return paletteIndexError(a, b) * 0.015;
    }


    private static int firstAllowed(int[] validPalette, Set<Integer> forbidden, int preferred) {
        // Preferred color if allowed, else the first allowed palette color; returns 0 when nothing
        // is allowed, even if 0 is forbidden.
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


    private static TwoLineState refineTwoLineStateIterative(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            TwoLineState initialState,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        // Coordinate descent on the four line colors: each pass tries replacing $FF15 then $FF16
        // of line a, then of line b, then $FF15 on both lines together, then $FF16 on both.
        // Registers the request fixes are left alone. A move is kept only if it beats the current
        // score by more than 0.0001; a pass with no kept move ends the loop, and at most three
        // passes run. Cancellation returns the current state at once.
        TwoLineState current = initialState;
        double currentErr = scoreTwoLineState(
                sampled160, nearestColor, py,
                current.ff15a, current.ff16a, current.ff15b, current.ff16b,
                validPalette, previousState
        );

        for (int pass = 0; pass < 3; pass++) {
            if (request != null && request.isCancellationRequested()) {
                return current;
            }

            boolean improved = false;

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreSingleLineColor(
                        sampled160, nearestColor, py, current, validPalette, 0, 0, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreSingleLineColor(
                        sampled160, nearestColor, py, current, validPalette, 0, 1, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreSingleLineColor(
                        sampled160, nearestColor, py, current, validPalette, 1, 0, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreSingleLineColor(
                        sampled160, nearestColor, py, current, validPalette, 1, 1, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF15()) {
                TwoLineState candidate = rescoreDualSameRole(
                        sampled160, nearestColor, py, current, validPalette, 0, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!request.isUseFixedFF16()) {
                TwoLineState candidate = rescoreDualSameRole(
                        sampled160, nearestColor, py, current, validPalette, 1, previousState
                );
                double err = candidate.error;
                if (err + 0.0001 < currentErr) {
                    current = candidate;
                    currentErr = err;
                    improved = true;
                }
            }

            if (!improved) {
                break;
            }
        }

        return new TwoLineState(current.ff15a, current.ff16a, current.ff15b, current.ff16b, currentErr);
    }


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
        // Tries every candidate for one slot (lineIndex picks line a or b, roleIndex picks $FF15
        // or $FF16) with the other three held. Candidates exclude the other register on the same
        // line, and the previous pair's color for this slot goes to the front. Scoring starts from
        // the current state's own score, so the result is never worse than the input.
        int y = py + lineIndex;
        int exclude = -1;

        if (lineIndex == 0 && roleIndex == 0) {
            exclude = current.ff16a;
        } else if (lineIndex == 0 && roleIndex == 1) {
            exclude = current.ff15a;
        } else if (lineIndex == 1 && roleIndex == 0) {
            exclude = current.ff16b;
        } else if (lineIndex == 1 && roleIndex == 1) {
            exclude = current.ff15b;
        }

        // Asks for 6, but the floor in buildLineColorCandidates still yields up to 10 candidates.
        List<Integer> candidates = buildLineColorCandidates(nearestColor, y, validPalette, exclude, 6);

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
        double bestErr = scoreTwoLineState(
                sampled160, nearestColor, py,
                current.ff15a, current.ff16a, current.ff15b, current.ff16b,
                validPalette, previousState
        );

        for (int c : candidates) {
            int ff15a = current.ff15a;
            int ff16a = current.ff16a;
            int ff15b = current.ff15b;
            int ff16b = current.ff16b;

            if (lineIndex == 0 && roleIndex == 0) ff15a = c;
            if (lineIndex == 0 && roleIndex == 1) ff16a = c;
            if (lineIndex == 1 && roleIndex == 0) ff15b = c;
            if (lineIndex == 1 && roleIndex == 1) ff16b = c;

            // An injected previous color can equal the excluded partner, so a line with equal
            // $FF15 and $FF16 is skipped here.
            if (ff15a == ff16a || ff15b == ff16b) {
                continue;
            }

            double err = scoreTwoLineState(
                    sampled160, nearestColor, py,
                    ff15a, ff16a, ff15b, ff16b,
                    validPalette, previousState
            );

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


    private static TwoLineState rescoreDualSameRole(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            TwoLineState current,
            int[] validPalette,
            int roleIndex,
            TwoLineState previousState
    ) {
        // Changes the same register on both lines at once over the grid of line-a by line-b
        // candidates (up to 10 each plus an injected previous color, about 100 combinations).
        // Moving both lines together avoids the in-between state a single-slot move would pass
        // through, where the lines differ and continuityPenalty rises.
        List<Integer> cand0 = buildLineColorCandidates(
                nearestColor, py, validPalette,
                (roleIndex == 0) ? current.ff16a : current.ff15a,
                LINE_COLOR_CANDIDATE_LIMIT / 2
        );

        List<Integer> cand1 = buildLineColorCandidates(
                nearestColor, py + 1, validPalette,
                (roleIndex == 0) ? current.ff16b : current.ff15b,
                LINE_COLOR_CANDIDATE_LIMIT / 2
        );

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
        double bestErr = scoreTwoLineState(
                sampled160, nearestColor, py,
                current.ff15a, current.ff16a, current.ff15b, current.ff16b,
                validPalette, previousState
        );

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

                double err = scoreTwoLineState(
                        sampled160, nearestColor, py,
                        ff15a, ff16a, ff15b, ff16b,
                        validPalette, previousState
                );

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


    private static double scoreTwoLineState(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int[] validPalette,
            TwoLineState previousState
    ) {
        // Full score of a pair's four line colors: the best aux-choice error summed over all 40
        // blocks, plus continuity between the two lines and drift from the previous pair. Each
        // block call goes through the cache, so rescoring a state already seen in this pair costs
        // only 40 lookups.
        double totalErr = 0.0;

        for (int bx = 0; bx < 40; bx++) {
            BlockChoice bc = chooseBestBlockChoice(
                    sampled160, nearestColor, bx, py,
                    ff15a, ff16a, ff15b, ff16b,
                    validPalette
            );

            totalErr += bc.error;
        }

        totalErr += continuityPenalty(ff15a, ff15b);
        totalErr += continuityPenalty(ff16a, ff16b);
        totalErr += previousPairPenalty(ff15a, ff16a, ff15b, ff16b, previousState);

        return totalErr;
    }


    private static void writeBlockPixelsContextAware(
            BufferedImage sampled160,
            byte[][] pixels2bpp,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int aux0, int aux1
    ) {
        // Writes the block's 8 codes line by line. Each pixel reads the code already written to
        // its left (possibly in the previous block) and above (possibly in the previous pair); -1
        // means no neighbour at the image edge. Neighbours are compared by code, not by the color
        // that code gives on their line.
        int baseX = bx * 4;

        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            int cFF15 = (dy == 0) ? ff15a : ff15b;
            int cFF16 = (dy == 0) ? ff16a : ff16b;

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

                // Colors are passed in code order: 0 = this line's $FF15, 1 = aux1, 2 = aux0, 3 =
                // this line's $FF16.
                int code = choosePixelCodeContextAware(
                        sampled160, x, y,
                        cFF15, aux1, aux0, cFF16,
                        leftCode, upCode
                );

                pixels2bpp[y][x] = (byte) (code & 0x03);
            }
        }
    }


    private static int choosePixelCodeContextAware(
            BufferedImage sampled160,
            int x,
            int y,
            int c0, int c1, int c2, int c3,
            int leftCode,
            int upCode
    ) {
        // Starts each code at its pixel error and biases it toward repeating neighbour codes where
        // the source is flat; flatness falls linearly from 1 at zero RGB distance to 0 at 52. In a
        // fully flat area a code matching the left neighbour drops by 14 and a different one rises
        // by 6, so a 20 error gap (25 on odd columns) is needed to change code; for the upper
        // neighbour the gap is 14. Lowest score wins; code 0 wins ties.
        int rgb = sampled160.getRGB(x, y);

        double bestScore = Double.MAX_VALUE;
        int bestCode = 0;

        for (int code = 0; code < 4; code++) {
            int paletteIndex;
            switch (code) {
                case 0: paletteIndex = c0; break;
                case 1: paletteIndex = c1; break;
                case 2: paletteIndex = c2; break;
                default: paletteIndex = c3; break;
            }

            double score = pixelError(x, y, paletteIndex, rgb);

            double horizEdge = 0.0;
            double vertEdge = 0.0;

            if (x > 0) {
                // Edge strengths depend only on the pixel, not on the code, so they are the same
                // for all four codes tried.
                horizEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x - 1, y));
            }
            if (y > 0) {
                vertEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x, y - 1));
            }

            double horizFlatness = 1.0 - clamp01(horizEdge / 52.0);
            double vertFlatness = 1.0 - clamp01(vertEdge / 52.0);

            // Flat areas: strongly prefer repeated neighboring codes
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

            // Extra repeat preference on odd columns in flat-ish areas
            if ((x & 1) == 1 && leftCode >= 0 && code == leftCode) {
                score -= 5.0 * horizFlatness;
            }

            // Edge boost is currently weighted to zero
            double edgeBoost = (horizEdge + vertEdge) * 0.06;
            score -= edgeBoost * 0.0;

            // On strong edges, reward code changes
            score += edgeAwareCodePenalty(code, leftCode, upCode, horizEdge, vertEdge);

            if (score < bestScore) {
                bestScore = score;
                bestCode = code;
            }
        }

        return bestCode;
    }


    private static double edgeAwareCodePenalty(int code, int leftCode, int upCode, double horizEdge, double vertEdge) {
        // Rewards code changes across strong edges: strength ramps from 0 at an RGB distance of 22
        // to 1 at 62. A left edge of 42 gives strength 0.5, so each code other than the left one
        // gets 2 off its score.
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
     * Plain Euclidean RGB distance, from 0 up to about 441.7.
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

        return Math.sqrt(dr * dr + dg * dg + db * db);
    }


    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    private static double previousPairPenalty(
            int ff15a, int ff16a, int ff15b, int ff16b,
            TwoLineState previousState
    ) {
        // Drift from the previous pair: 1% of the table-color error per register on the same line
        // slot, plus 0.3% comparing this pair's line a with the previous pair's line b, which is
        // the line directly above.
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


    private static void injectPreferredColor(List<Integer> candidates, int preferred) {
        // Moves preferred to the front, removing any earlier copy so it is not tried twice; the
        // value is normalized first.
        preferred = normalizePlus4Index(preferred);
        if (preferred < 0) {
            return;
        }

        candidates.remove(Integer.valueOf(preferred));
        candidates.add(0, preferred);
    }


    private static void injectPreferredLinePair(List<LinePair> pairs, int ff15, int ff16) {
        // Moves an identical pair to the front or inserts a new one there; pairs with equal colors
        // are ignored, matching the rule kept elsewhere that a line's two colors differ.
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

    private static List<Integer> buildAuxCandidatesForBlock(
            int[][] nearestColor,
            int bx,
            int py,
            Set<Integer> forbidden,
            int[] validPalette
    ) {
        // Votes weigh 5 for the block's own 8 pixels, 2 for the columns just left and right (lines
        // py-1..py+2) and the lines just above and below, and 1 for the columns two pixels outside
        // (lines py-2..py+3). Forbidden colors never get votes. The top 10 are kept, then fixed
        // indexes and palette colors fill the list to 10.
        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();

        // Heavy weight: block itself
        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);
                if (forbidden.contains(c)) {
                    continue;
                }
                freq.put(c, freq.getOrDefault(c, 0) + 5);
            }
        }

        // Medium weight: direct left/right neighborhood
        for (int dy = -1; dy <= 2; dy++) {
            int y = py + dy;
            if (y < 0 || y >= 200) {
                continue;
            }

            int xLeft = bx * 4 - 1;
            int xRight = bx * 4 + 4;

            if (xLeft >= 0) {
                int c = normalizePlus4Index(nearestColor[y][xLeft]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 2);
                }
            }

            if (xRight < 160) {
                int c = normalizePlus4Index(nearestColor[y][xRight]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 2);
                }
            }
        }

        // Medium weight: above/below immediate lines
        for (int dx = 0; dx < 4; dx++) {
            int x = bx * 4 + dx;

            int yUp = py - 1;
            int yDown = py + 2;

            if (yUp >= 0) {
                int c = normalizePlus4Index(nearestColor[yUp][x]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 2);
                }
            }

            if (yDown < 200) {
                int c = normalizePlus4Index(nearestColor[yDown][x]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 2);
                }
            }
        }

        // Small weight: extended neighborhood
        for (int dy = -2; dy <= 3; dy++) {
            int y = py + dy;
            if (y < 0 || y >= 200) {
                continue;
            }

            int xFarLeft = bx * 4 - 2;
            int xFarRight = bx * 4 + 5;

            if (xFarLeft >= 0) {
                int c = normalizePlus4Index(nearestColor[y][xFarLeft]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }

            if (xFarRight < 160) {
                int c = normalizePlus4Index(nearestColor[y][xFarRight]);
                if (!forbidden.contains(c)) {
                    freq.put(c, freq.getOrDefault(c, 0) + 1);
                }
            }
        }

        List<Integer> out = topColorsFromFrequency(freq, AUX_CANDIDATE_LIMIT, -1, validPalette);

        // Add a few fixed Plus/4 colors if space remains
        int[] preferred = {0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x13, 0x23, 0x33, 0x43, 0x53};
        for (int c : preferred) {
            c = normalizePlus4Index(c);
            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);
            }
            if (out.size() >= AUX_CANDIDATE_LIMIT) {
                break;
            }
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c) && !out.contains(c)) {
                out.add(c);
            }
            if (out.size() >= AUX_CANDIDATE_LIMIT) {
                break;
            }
        }

        return out;
    }



    private static BlockChoice refineBlockChoiceIterative(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            BlockChoice initial,
            Set<Integer> forbidden,
            int[] validPalette
    ) {
        // Re-picks aux0 with aux1 held, then aux1 with aux0 held, keeping a change only when it
        // beats the current error by more than 0.0001; stops after a pass with no change or after
        // three passes.
        BlockChoice current = initial;
        double currentErr = current.error;

        for (int pass = 0; pass < 3; pass++) {
            boolean improved = false;

            // Rescore aux0 while keeping aux1
            BlockChoice cand0 = rescoreSingleAuxColor(
                    sampled160, nearestColor, bx, py,
                    ff15a, ff16a, ff15b, ff16b,
                    current, forbidden, validPalette, 0
            );
            if (cand0.error + 0.0001 < currentErr) {
                current = cand0;
                currentErr = cand0.error;
                improved = true;
            }

            // Rescore aux1 while keeping aux0
            BlockChoice cand1 = rescoreSingleAuxColor(
                    sampled160, nearestColor, bx, py,
                    ff15a, ff16a, ff15b, ff16b,
                    current, forbidden, validPalette, 1
            );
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


    private static BlockChoice rescoreSingleAuxColor(
            BufferedImage sampled160,
            int[][] nearestColor,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            BlockChoice current,
            Set<Integer> forbidden,
            int[] validPalette,
            int which
    ) {
        // Candidates for the slot being changed: the block's most frequent allowed colors other
        // than the partner aux, the slot's current color at the front if missing, then palette
        // colors up to 10. Scoring starts from current.error, so only strictly lower scores
        // replace the input.
        int exclude = (which == 0) ? current.aux1 : current.aux0;

        Map<Integer, Integer> freq = new HashMap<Integer, Integer>();
        for (int dy = 0; dy < 2; dy++) {
            int y = py + dy;
            for (int dx = 0; dx < 4; dx++) {
                int x = bx * 4 + dx;
                int c = normalizePlus4Index(nearestColor[y][x]);

                if (forbidden.contains(c)) {
                    continue;
                }
                if (c == exclude) {
                    continue;
                }

                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }
        }

        List<Integer> candidates = topColorsFromFrequency(freq, 6, exclude, validPalette);

        int currentColor = (which == 0) ? current.aux0 : current.aux1;
        if (!candidates.contains(currentColor) && currentColor != exclude && !forbidden.contains(currentColor)) {
            candidates.add(0, currentColor);
        }

        for (int c : validPalette) {
            if (!forbidden.contains(c) && c != exclude && !candidates.contains(c)) {
                candidates.add(c);
            }
            if (candidates.size() >= AUX_CANDIDATE_LIMIT) {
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

            double err = scoreBlockChoice(
                    sampled160, bx, py,
                    ff15a, ff16a, ff15b, ff16b,
                    aux0, aux1
            );

            if (err < bestErr) {
                bestErr = err;
                bestAux0 = aux0;
                bestAux1 = aux1;
            }
        }

        return new BlockChoice(bestAux0, bestAux1, bestErr);
    }


    private static double scoreBlockChoice(
            BufferedImage sampled160,
            int bx,
            int py,
            int ff15a, int ff16a, int ff15b, int ff16b,
            int aux0, int aux1
    ) {
        // For equal block errors the aux term below settles ties toward aux pairs with closer
        // colors.
        double err = calculate4x2BlockErrorProjectOrder(
                sampled160, bx, py,
                ff15a, ff16a, ff15b, ff16b,
                aux0, aux1
        );

        // Small penalty that grows with the distance between aux0 and aux1.
        err += paletteIndexError(aux0, aux1) * 0.010;

        return err;
    }

    private static void accumulateLineColorVotes(int[][] nearestColor, int y, int exclude, int weight, Map<Integer, Integer> freq) {
        // Adds weight to each pixel's normalized nearest index on line y, skipping exclude; lines
        // outside 0..199 and non-positive weights add nothing.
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

    private static double estimateSingleLineColorError(int[][] nearestColor, int y, int candidate) {
        // Total table-color error if line y were painted in this one color; used only to rank
        // single candidates.
        double err = 0.0;
        for (int x = 0; x < 160; x++) {
            int src = nearestColor[y][x];
            err += paletteIndexError(src, candidate);
        }
        return err;
    }


    private static List<TwoLineState> pickTopTwoLineStates(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        // Pairs for each line are built independently, so line b's colors can differ from line
        // a's. The previous pair's two line pairs are injected into both lists in both positions,
        // so keeping the colors from above is always among the tried states. Every combination is
        // scored in full.
        List<LinePair> line0Pairs = buildLinePairsForLine(
                nearestColor, py, validPalette,
                request.isUseFixedFF15(), request.getFixedFF15(),
                request.isUseFixedFF16(), request.getFixedFF16()
        );

        List<LinePair> line1Pairs = buildLinePairsForLine(
                nearestColor, py + 1, validPalette,
                request.isUseFixedFF15(), request.getFixedFF15(),
                request.isUseFixedFF16(), request.getFixedFF16()
        );

        if (previousState != null) {
            injectPreferredLinePair(line0Pairs, previousState.ff15a, previousState.ff16a);
            injectPreferredLinePair(line1Pairs, previousState.ff15b, previousState.ff16b);
            injectPreferredLinePair(line0Pairs, previousState.ff15b, previousState.ff16b);
            injectPreferredLinePair(line1Pairs, previousState.ff15a, previousState.ff16a);
        }

        List<TwoLineState> all = new ArrayList<TwoLineState>();

        for (LinePair p0 : line0Pairs) {
            for (LinePair p1 : line1Pairs) {
                double totalErr = scoreTwoLineState(
                        sampled160, nearestColor, py,
                        p0.ff15, p0.ff16, p1.ff15, p1.ff16,
                        validPalette, previousState
                );

                all.add(new TwoLineState(p0.ff15, p0.ff16, p1.ff15, p1.ff16, totalErr));
            }
        }

        // Only when a pair list came back empty: fixed values or 0 and 1, a distinct second color
        // when they match, and a zero error.
        if (all.isEmpty()) {
            int a0 = request.isUseFixedFF15() ? normalizePlus4Index(request.getFixedFF15()) : 0;
            int a1 = request.isUseFixedFF16() ? normalizePlus4Index(request.getFixedFF16()) : 1;
            int b0 = a0;
            int b1 = a1;
            if (a0 == a1) {
                a1 = findFallbackDistinctColor(a0, validPalette);
                b1 = a1;
            }
            all.add(new TwoLineState(a0, a1, b0, b1, 0.0));
        }

        // Ascending by error; duplicate color quadruples are dropped so the starts differ.
        all.sort(Comparator.comparingDouble(s -> s.error));

        List<TwoLineState> top = new ArrayList<TwoLineState>();
        for (TwoLineState s : all) {
            boolean duplicate = false;
            for (TwoLineState t : top) {
                if (sameTwoLineState(s, t)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                top.add(s);
            }
            if (top.size() >= TWO_LINE_START_STATE_LIMIT) {
                break;
            }
        }

        if (top.isEmpty()) {
            top.add(all.get(0));
        }

        return top;
    }


    private static TwoLineState refineBestOfStartStates(
            BufferedImage sampled160,
            int[][] nearestColor,
            int py,
            List<TwoLineState> startStates,
            int[] validPalette,
            DfliConvertRequestV2 request,
            TwoLineState previousState
    ) {
        // Refines each start and keeps the lowest result; the refined state is rescored, a cheap
        // cache hit, so every candidate is compared on the same scoring against the same previous
        // state. A cancellation before a start returns that start unrefined.
        TwoLineState best = null;

        for (TwoLineState start : startStates) {
            if (request != null && request.isCancellationRequested()) {
                return start;
            }
            TwoLineState refined = refineTwoLineStateIterative(
                    sampled160, nearestColor, py, start, validPalette, request, previousState
            );

            double err = scoreTwoLineState(
                    sampled160, nearestColor, py,
                    refined.ff15a, refined.ff16a, refined.ff15b, refined.ff16b,
                    validPalette, previousState
            );

            refined = new TwoLineState(refined.ff15a, refined.ff16a, refined.ff15b, refined.ff16b, err);

            if (best == null || refined.error < best.error) {
                best = refined;
            }
        }

        if (best == null) {
            return startStates.get(0);
        }

        return best;
    }

    private static boolean sameTwoLineState(TwoLineState a, TwoLineState b) {
        // Equality by the four colors only; the stored error is ignored.
        return a.ff15a == b.ff15a
                && a.ff16a == b.ff16a
                && a.ff15b == b.ff15b
                && a.ff16b == b.ff16b;
    }

    /* ========================================================= */
    /* Utility                                                     */
    /* ========================================================= */

    private static double sampleLumaClamped(BufferedImage img, int x, int y) {
        // Clamps coordinates to the image, so reads past an edge repeat the edge pixel.
        if (x < 0) x = 0;
        else if (x >= img.getWidth()) x = img.getWidth() - 1;

        if (y < 0) y = 0;
        else if (y >= img.getHeight()) y = img.getHeight() - 1;

        int rgb = img.getRGB(x, y);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return rgbToLuma(r, g, b);
    }

    private static double clamp(double v, double lo, double hi) {
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }

    // ------------------------------------------------------------------------
    // Plus/4 ACT RGB palette, 128 entries indexed by Plus/4 color index.
    // ------------------------------------------------------------------------
    
    private static final int[] PLUS4_ACT_RGB = new int[] {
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
     * Built at class load from the table above: entry i holds the color of the normalized index,
     * so each index with a zero low nibble shares entry 0's color. These initializers must stay in
     * this order, since each reads the array declared before it.
     */
    private static final int[] PLUS4_ACT_RGB_BY_INDEX = buildActRgbByIndexLut();
    /**
     * Luma of each index's table color, the tie-breaker in findNearestPlus4Color.
     */
    private static final double[] PLUS4_ACT_LUMA_BY_INDEX = buildActLumaByIndexLut();

    private static int actRgbForPlus4Index(int idx) {
        // Normalizes before the lookup, so any int maps to one of the 128 entries.
        return PLUS4_ACT_RGB_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
    }

    private static int[] buildActRgbByIndexLut() {
        int[] out = new int[128];
        for (int i = 0; i < out.length; i++) {
            int idx = normalizePlus4Index(i);
            out[i] = PLUS4_ACT_RGB[idx & 0x7F];
        }
        return out;
    }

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

    private static double actLumaForPlus4Index(int idx) {
        return PLUS4_ACT_LUMA_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
    }

    private static double paletteIndexError(int srcIndex, int dstIndex) {
        // Compares two indexes by their table colors with the full metric, white guard included
        // when it is on; the line estimates and every drift and continuity penalty go through
        // here.
        int srcRgb = actRgbForPlus4Index(srcIndex);
        return colorErrorPlus4Index(srcRgb, dstIndex);
    }

    private static int findFallbackDistinctColor(int exclude, int[] validPalette) {
        // First palette entry that differs from exclude after normalization; 0x01 when the palette
        // has no such entry.
        exclude = normalizePlus4Index(exclude);
        for (int c : validPalette) {
            c = normalizePlus4Index(c);
            if (c != exclude) {
                return c;
            }
        }
        return 0x01;
    }


    // --------------------------------------------------------------------
    // Nearest 2bpp code for a pixel:
    // CODE=0 -> $FF15
    // CODE=1 -> aux1
    // CODE=2 -> aux0
    // CODE=3 -> $FF16
    // On ties, the lower code wins.
    // --------------------------------------------------------------------
    private static int findNearestCodeProjectOrder(int x, int y, int rgb, int cFF15, int cAUX1, int cAUX0, int cFF16) {
        // Strict less-than comparisons give the tie rule above; it uses the same table-backed
        // error as the block search, so it picks the code the block score assumed for this pixel.
        double e0 = pixelError(x, y, cFF15, rgb);
        double e1 = pixelError(x, y, cAUX1, rgb);
        double e2 = pixelError(x, y, cAUX0, rgb);
        double e3 = pixelError(x, y, cFF16, rgb);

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

}
