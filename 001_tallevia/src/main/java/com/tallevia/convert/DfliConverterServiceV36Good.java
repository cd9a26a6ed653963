/*
 * Converts a picture file into Plus/4 DFLI-style data: two-bit codes for 200 rows of 160 pixels,
 * FF15/FF16 colors per row and AUX0/AUX1 colors per 4x2 block. convert reads the image, fits it
 * onto a black 320x200 canvas, may stretch contrast and lift shades, halves the width and maps
 * each pixel to a nearest palette index. Rows are then handled in pairs: a search picks both rows'
 * line colors, scoring each trial by the best aux colors of all 40 blocks, and pixel codes are
 * written with a smoothness bias. convert is synchronized because it resets and fills static
 * option flags and caches that every helper reads.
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
 * Holds only static members and has a private constructor, so it is never instantiated; all
 * per-conversion state lives in the static fields below.
 */
public final class DfliConverterServiceV36Good {

	// Candidate breadth for line colors, line pairs, aux candidates and refinement loops.
	private static final int LINE_PAIR_CANDIDATE_LIMIT = 8;
	private static final int LINE_COLOR_CANDIDATE_LIMIT = 8;
	/**
	 * Widens line-color collection beyond the kept list: with a requested count of 4,
	 * buildLineColorCandidates gathers max(4, 8) + 4 = 12 colors and keeps max(4, 8) + 2 = 10
	 * after sorting.
	 */
	private static final int LINE_COLOR_CANDIDATE_EXTRA = 4;
	private static final int AUX_CANDIDATE_LIMIT = 10;
	/**
	 * Caps the candidate list of rescoreSingleAuxColor once palette filler colors are appended.
	 */
	private static final int AUX_RESCORING_LIMIT = 10;
	private static final int ITERATIVE_REFINEMENT_PASSES = 3;

	// Current conversion speed caches. They contain only in-memory per-conversion data.
	private static double[][] currentPixelErrorLut = null;
	/**
	 * Maps a packed blockChoiceCacheKey to its refined BlockChoice; the key carries no image
	 * identity, so entries are valid only within the conversion that filled them.
	 */
	private static HashMap<Long, BlockChoice> currentBlockChoiceCache = null;

	// Current conversion option state.
	private static boolean neutralWhiteGuardRequested = false;
	/**
	 * Set by preprocessTo320x200 once palette-likeness is decided; beginConversionOptions clears
	 * it at the start of a conversion.
	 */
	private static boolean currentInputActPaletteLike = false;
	private static boolean palettePreserveLiftRequested = false;
	/**
	 * Eight multipliers indexed by the shade band that preserveLumaLiftByShadeBand derives from
	 * luma.
	 */
	private static double[] currentPalettePreserveLiftBands = DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS.clone();

	/**
	 * A null request leaves both options off and the default bands in place; otherwise the flags
	 * and bands come from the request.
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

	private DfliConverterServiceV36Good() {
	}

	/**
	 * Cancellation is reported as an IOException so it travels through the throws clauses already
	 * present; Thread.isInterrupted does not clear the interrupt flag, so callers further up can
	 * still see it.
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
	 * Only the block cache is allocated here. The LUT stays null until convert builds it, so
	 * pixelError computes directly until then.
	 */
	private static void resetSpeedCaches() {
		// Dropping the table first keeps pixelError on its direct path until convert builds a
		// table for the new image.
		currentPixelErrorLut = null;
		// A fresh map per conversion keeps choices scored against a previous image from being
		// reused.
		currentBlockChoiceCache = new HashMap<>(65536);
	}

	/**
	 * Packs six fields into 42 bits: bx in bits 0-5 (0..39 fits), py in bits 6-13 (0..199 fits)
	 * and four 7-bit normalized colors at bits 14, 21, 28 and 35. Colors are normalized first, so
	 * raw indices that normalize to the same value share one key.
	 */
	private static long blockChoiceCacheKey(int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b) {
		long key = 0L;
		key |= (long) (bx & 0x3F);
		key |= (long) (py & 0xFF) << 6;
		key |= (long) (normalizePlus4Index(ff15a) & 0x7F) << 14;
		key |= (long) (normalizePlus4Index(ff16a) & 0x7F) << 21;
		key |= (long) (normalizePlus4Index(ff15b) & 0x7F) << 28;
		key |= (long) (normalizePlus4Index(ff16b) & 0x7F) << 35;
		return key;
	}

	/**
	 * Row index is y * 160 + x and the column is the raw index 0..127; every column holds the
	 * error for the normalized index, so columns whose low nibble is 0 repeat column 0.
	 * Cancellation is checked every eighth row.
	 */
	private static double[][] buildPixelErrorLut(BufferedImage sampled160, DfliConvertRequestV2 request) throws IOException {
		double[][] lut = new double[200 * 160][128];
		for (int y = 0; y < 200; y++) {
			if ((y & 0x07) == 0) {
				checkCancelled(request);
			}
			for (int x = 0; x < 160; x++) {
				int rgb = sampled160.getRGB(x, y);
				int linear = y * 160 + x;
				for (int idx = 0; idx < 128; idx++) {
					int normalized = normalizePlus4Index(idx);
					lut[linear][idx] = colorErrorPlus4Index(rgb, normalized);
				}
			}
		}
		return lut;
	}

	/**
	 * The table stores errors of the sampled160 pixel at (x, y), so the table and direct paths
	 * agree only when fallbackRgb is that pixel; the callers here pass sampled160.getRGB(x, y).
	 * Coordinates outside 160x200 fall back to the direct computation.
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
		// Normalization above already keeps the index within 0..127; the mask only mirrors the
		// table width.
		return lut[y * 160 + x][plus4Index & 0x7F];
	}

	public static synchronized DfliConversionResultV2 convert(DfliConvertRequestV2 request) throws IOException {
		// Runs before the null check so a rejected request still leaves caches from an earlier run
		// cleared.
		resetSpeedCaches();

		if (request == null || request.getSourceFile() == null) {
			throw new IOException("No source file selected.");
		}
		// Options must be set before preprocessing, since the preserve-lift and the neutral white
		// guard inside the color error read these statics.
		beginConversionOptions(request);
		checkCancelled(request);

		BufferedImage src = ImageIO.read(request.getSourceFile());
		if (src == null) {
			throw new IOException("Unsupported or unreadable image format.");
		}

		// Fitting first and halving second keeps the 320x200 aspect while producing one sample per
		// double-width pixel.
		BufferedImage logical320 = preprocessTo320x200(src, request);
		BufferedImage sampled160 = downsample320to160(logical320, request);

		// ff15 and ff16 hold one color per row; pixels2bpp holds a code 0..3 per pixel; the aux
		// arrays are indexed [block column 0..39][block row 0..24][two-row pair 0..3 within the
		// 8-row block].
		byte[] ff15 = new byte[200];
		byte[] ff16 = new byte[200];
		byte[][] pixels2bpp = new byte[200][160];
		byte[][][] aux0 = new byte[40][25][4];
		byte[][][] aux1 = new byte[40][25][4];

		int[] validPalette = buildValidPlus4PaletteIndices();
		// About 32000 x 128 doubles, or roughly 32 MB. From here on, pixelError reads the
		// table instead of recomputing the color error.
		currentPixelErrorLut = buildPixelErrorLut(sampled160, request);
		// Keyed by 24-bit RGB, so a color repeated across the image is matched against the palette
		// once.
		Map<Integer, Integer> nearestRgbCache = new HashMap<>(4096);
		// Palette indices nearest to each sampled pixel; the candidate builders vote with these
		// instead of the RGB image.
		int[][] nearestColor = new int[200][160];

		for (int y = 0; y < 200; y++) {
			if ((y & 0x07) == 0) {
				checkCancelled(request);
			}
			for (int x = 0; x < 160; x++) {
				int rgb = sampled160.getRGB(x, y) & 0xFFFFFF;
				nearestColor[y][x] = findNearestPlus4ColorCached(rgb, validPalette, nearestRgbCache);
			}
		}

		TwoLineState previousState = null;

		// Rows go in pairs because one state fixes the line colors of rows py and py + 1 together;
		// previousState from the pair above steers the next search toward continuity.
		for (int py = 0; py < 200; py += 2) {
			if ((py & 0x07) == 0) {
				checkCancelled(request);
			}
			TwoLineState state = pickBestTwoLineState(sampled160, nearestColor, py, validPalette, request, previousState);
			// Refinement starts from the pair-search winner and only replaces it with a lower
			// score, so the result is never worse than the search.
			state = refineTwoLineStateIterative(sampled160, nearestColor, py, state, validPalette, request, previousState);
			ff15[py] = (byte) state.ff15a;
			ff16[py] = (byte) state.ff16a;
			ff15[py + 1] = (byte) state.ff15b;
			ff16[py + 1] = (byte) state.ff16b;

			// Example: py = 10 gives block row 10 >> 3 = 1 and sub-pair (10 & 7) >> 1 = 1, the
			// second two-row slot of that 8-row block.
			int by = py >> 3;
			int sub = (py & 7) >> 1;

			for (int bx = 0; bx < 40; bx++) {
				// Scoring the chosen state during refinement already ran chooseBestBlockChoice for
				// these same keys, so this call is normally served from the block cache.
				BlockChoice bc = chooseBestBlockChoice(sampled160, nearestColor, bx, py,
						state.ff15a, state.ff16a, state.ff15b, state.ff16b, validPalette);
				aux0[bx][by][sub] = (byte) bc.aux0;
				aux1[bx][by][sub] = (byte) bc.aux1;

				// Must follow left-to-right and top-to-bottom order, because the context-aware
				// writer reads the codes already written to the left and above.
				writeBlockPixelsContextAware(sampled160, pixels2bpp, bx, py,
						state.ff15a, state.ff16a, state.ff15b, state.ff16b,
						bc.aux0, bc.aux1);
			}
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
	 * Letterboxes the source into 320x200 on black, then either leaves palette-like input
	 * unenhanced or runs contrast enhancement, applying the optional preserve-lift in both cases.
	 */
	private static BufferedImage preprocessTo320x200(BufferedImage src, DfliConvertRequestV2 request) throws IOException {
		final int targetW = 320;
		final int targetH = 200;

		checkCancelled(request);

		// Non-square sources are letterboxed instead of being stretched.
		// Palette-like Plus/4 source graphics are resized with nearest-neighbor so colors remain clean.
		boolean sourcePaletteLike = isSourcePaletteLikeForPreserve(src);

		BufferedImage fitted = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = fitted.createGraphics();
		try {
			if (sourcePaletteLike) {
				// PNG/ACT-like pictures: keep exact palette colors and crisp pixel shapes.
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
			// The black fill becomes the letterbox or pillarbox bars wherever the scaled source
			// does not cover.
			g.fillRect(0, 0, targetW, targetH);

			double srcAspect = (double) src.getWidth() / (double) src.getHeight();
			double dstAspect = (double) targetW / (double) targetH;

			int drawW;
			int drawH;
			int drawX;
			int drawY;

			// Example: an 800x400 source has aspect 2.0 > 1.6, giving drawW 320, drawH round(320 /
			// 2.0) = 160 and drawY 20; a 640x400 source ties at 1.6 and takes the other branch at
			// 320x200 with no bars.
			if (srcAspect > dstAspect) {
				// Source is wider than 320x200: fit width, letterbox top/bottom.
				drawW = targetW;
				// Math.max keeps an extremely wide source at least one pixel tall.
				drawH = Math.max(1, (int) Math.round(targetW / srcAspect));
				drawX = 0;
				drawY = (targetH - drawH) / 2;
			} else {
				// Source is taller than/equal to 320x200: fit height, pillarbox left/right.
				drawH = targetH;
				// Math.max keeps an extremely tall source at least one pixel wide.
				drawW = Math.max(1, (int) Math.round(targetH * srcAspect));
				drawX = (targetW - drawW) / 2;
				drawY = 0;
			}

			g.drawImage(src, drawX, drawY, drawW, drawH, null);
		} finally {
			g.dispose();
		}

		checkCancelled(request);

		// Also treat images that become palette-like after resizing as ACT/PNG inputs.
		boolean fittedActPaletteLike = isPlus4ActPaletteLikeImage(fitted);
		boolean preservePaletteLike = sourcePaletteLike || fittedActPaletteLike;

		// Recorded for the conversion before returning, so it reflects the combined source and
		// fitted decision.
		setCurrentInputActPaletteLike(preservePaletteLike);

		if (preservePaletteLike) {
			// Palette-like inputs skip the contrast enhancement but still get the preserve-lift.
			return applyPalettePreserveLiftAlways(fitted);
		}

		BufferedImage enhanced = enhancePreprocess320(fitted);
		return applyPalettePreserveLiftAlways(enhanced);
	}

	/**
	 * Halves each row by pairing columns 2x and 2x + 1, averaging color and then scaling the
	 * result so its luma moves 18% of the way from the pair average toward the brighter pixel.
	 */
	private static BufferedImage downsample320to160(BufferedImage logical320, DfliConvertRequestV2 request) throws IOException {
		BufferedImage out = new BufferedImage(160, 200, BufferedImage.TYPE_INT_ARGB);

		checkCancelled(request);

		for (int y = 0; y < 200; y++) {
			if ((y & 0x07) == 0) {
				checkCancelled(request);
			}
			for (int x = 0; x < 160; x++) {
				int rgb0 = logical320.getRGB(x * 2, y);
				int rgb1 = logical320.getRGB(x * 2 + 1, y);

				int r0 = (rgb0 >> 16) & 255, g0 = (rgb0 >> 8) & 255, b0 = rgb0 & 255;
				int r1 = (rgb1 >> 16) & 255, g1 = (rgb1 >> 8) & 255, b1 = rgb1 & 255;

				double r = (r0 + r1) * 0.5;
				double g = (g0 + g1) * 0.5;
				double b = (b0 + b1) * 0.5;

				double y0 = rgbToLuma(r0, g0, b0);
				double y1 = rgbToLuma(r1, g1, b1);
				double yAvg = (y0 + y1) * 0.5;
				double yMax = Math.max(y0, y1);

				double keep = 0.18;
				// Example: lumas 40 and 120 give yAvg 80, yMax 120 and targetY 80 * 0.82 + 120 *
				// 0.18 = 87.2; with curY near 80 the channels are scaled by about 1.09.
				double targetY = yAvg * (1.0 - keep) + yMax * keep;

				double curY = rgbToLuma((int) Math.round(r), (int) Math.round(g), (int) Math.round(b));
				// Skipping a near-zero luma avoids dividing by zero and leaves a black pair black.
				if (curY > 0.0001) {
					double mul = targetY / curY;
					r *= mul;
					g *= mul;
					b *= mul;
				}

				// Clamping is needed because a multiplier above 1 can push a bright channel past
				// 255; alpha is not carried over and the output is opaque.
				int ri = clamp255((int) Math.round(r));
				int gi = clamp255((int) Math.round(g));
				int bi = clamp255((int) Math.round(b));
				out.setRGB(x, y, 0xFF000000 | (ri << 16) | (gi << 8) | bi);
			}
		}
		return out;
	}

	/**
	 * Samples a grid of about 96 by 96 points, e.g. stepX = 20 for a 1920-wide image, and measures
	 * squared RGB distance to the nearest palette color. Three alternative rules accept the image:
	 * many exact-ish matches, or a limited unique-color count with looser closeness.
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

		int stepX = Math.max(1, w / 96);
		int stepY = Math.max(1, h / 96);
		int samples = 0;
		int close12 = 0;
		int close24 = 0;
		double totalBestDist = 0.0;
		HashSet<Integer> unique = new HashSet<>(512);

		for (int y = 0; y < h; y += stepY) {
			for (int x = 0; x < w; x += stepX) {
				int rgb = img.getRGB(x, y) & 0x00FFFFFF;
				unique.add(rgb);
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;
				double best = nearestPlus4ActRgbDistanceSq(r, g, b);
				samples++;
				totalBestDist += best;
				// 12 squared is 144; the thresholds and avgDist below are in squared RGB units, so
				// an average of 180 is about 13.4 units per sample.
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

		// Exact raw Plus/4 PNG/ACT artwork should dominate the nearest Plus/4 palette.
		// Anti-aliased resizes are caught by the moderately stricter unique-color checks.
		return (close12Ratio >= 0.58 && avgDist <= 180.0)
				|| (uniqueCount <= 256 && close24Ratio >= 0.42 && avgDist <= 900.0)
				|| (uniqueCount <= 160 && close24Ratio >= 0.30 && avgDist <= 1400.0);
	}

	/**
	 * Returns the input unchanged when the lift is not requested; otherwise each pixel's channels
	 * are multiplied by one factor chosen from its luma band, keeping channel ratios.
	 */
	private static BufferedImage applyPalettePreserveLiftAlways(BufferedImage src320) {
		if (!palettePreserveLiftRequested) {
			return src320;
		}
		BufferedImage out = new BufferedImage(src320.getWidth(), src320.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src320.getHeight(); y++) {
			for (int x = 0; x < src320.getWidth(); x++) {
				int argb = src320.getRGB(x, y);
				int rgb = argb & 0x00FFFFFF;
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;
				int max = Math.max(r, Math.max(g, b));
				// Pixels whose brightest channel is 3 or less become exact black instead of being
				// scaled.
				if (max <= 3) {
					// Keep a true black as true black. Otherwise Plus/4 cannot distinguish
					// the "black" palette entry from many blue/dark-blue entries.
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
	 * Maps luma to one of eight bands with edges 20, 40, 64, 88, 116, 148 and 184; for example
	 * luma 100 falls in band 4. Returns 1.0, meaning no change, when the lift is off.
	 */
	private static double preserveLumaLiftByShadeBand(double yy) {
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
		// A missing or short band array falls back to the defaults so indexing up to band 7 stays
		// in range.
		if (currentPalettePreserveLiftBands == null || currentPalettePreserveLiftBands.length < 8) {
			return DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS[band];
		}
		return currentPalettePreserveLiftBands[band];
	}

	/**
	 * Samples every 8th pixel both ways, 1000 samples on the 320x200 canvas it is given, and
	 * requires at least 78% within 12 RGB units and an average squared distance of at most 90.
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
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;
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
	 * Plain squared RGB distance, not the weighted error used elsewhere. Indices with low nibble
	 * 0, other than 0 itself, resolve to entry 0 and are skipped as repeats; an exact match
	 * returns immediately.
	 */
	private static double nearestPlus4ActRgbDistanceSq(int r, int g, int b) {
		double best = Double.MAX_VALUE;
		for (int idx = 0; idx < 128; idx++) {
			if (idx != 0 && (idx & 0x0F) == 0) {
				continue;
			}
			int p = actRgbForPlus4Index(idx);
			int pr = (p >> 16) & 255;
			int pg = (p >> 8) & 255;
			int pb = p & 255;
			int dr = r - pr;
			int dg = g - pg;
			int db = b - pb;
			double d = dr * dr + dg * dg + db * db;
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
	 * Stretches luma between the darkest and brightest non-black pixels, reshapes it with
	 * softContrastCurve and rebuilds RGB from the new luma and the original color differences.
	 * Pixels with luma 3 or less are left out of the range so black bars do not pin the minimum.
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
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;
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

		// With fewer than 32 non-black pixels there is too little to measure a range, so the image
		// is returned as is.
		if (count < 32) {
			return src320;
		}

		double range = maxY - minY;
		// A range under 8 is widened by 6 on each side so near-flat images are not blown up into
		// harsh contrast.
		if (range < 8.0) {
			minY = Math.max(0.0, minY - 6.0);
			maxY = Math.min(255.0, maxY + 6.0);
			range = Math.max(1.0, maxY - minY);
		}

		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = src320.getRGB(x, y);
				int r = (rgb >> 16) & 255;
				int g = (rgb >> 8) & 255;
				int b = rgb & 255;

				double yy = rgbToLuma(r, g, b);
				double u = b - yy;
				double v = r - yy;

				double yNorm = (yy - minY) / Math.max(1.0, range);
				if (yNorm < 0.0) {
					yNorm = 0.0;
				}
				if (yNorm > 1.0) {
					yNorm = 1.0;
				}

				double yShaped = softContrastCurve(yNorm);
				double yNew = yShaped * 255.0;

				// Chroma is scaled from 0.72 at the luma extremes to 1.0 at mid-gray: yShaped 0.5
				// gives edgeFactor 1 and chromaKeep 1.0, while 0 or 1 gives 0.72.
				double edgeFactor = 1.0 - Math.abs(yShaped * 2.0 - 1.0);
				double chromaKeep = 0.72 + 0.28 * edgeFactor;
				u *= chromaKeep;
				v *= chromaKeep;

				int rn = clamp255((int) Math.round(yNew + v));
				int bn = clamp255((int) Math.round(yNew + u));
				// Green is solved from the luma equation using the already clamped red and blue,
				// so the pixel's luma stays near yNew.
				int gn = clamp255((int) Math.round((yNew - 0.299 * rn - 0.114 * bn) / 0.587));

				out.setRGB(x, y, 0xFF000000 | (rn << 16) | (gn << 8) | bn);
			}
		}
		return out;
	}

	/**
	 * Blends 55% of the input with 45% of smoothstep; 0, 0.5 and 1 map to themselves, while 0.25
	 * maps to about 0.208, darkening lower mids and brightening upper mids.
	 */
	private static double softContrastCurve(double t) {
		double a = t * t * (3.0 - 2.0 * t);
		return t * 0.55 + a * 0.45;
	}

	/**
	 * Rec. 601 luma weights, used by every luma and chroma computation here.
	 */
	private static double rgbToLuma(int r, int g, int b) {
		return 0.299 * r + 0.587 * g + 0.114 * b;
	}

	private static int clamp255(int v) {
		return v < 0 ? 0 : (v > 255 ? 255 : v);
	}

	/**
	 * Channel averages round down through the shift, and alpha is forced opaque.
	 */
	private static int averageRgb(int a, int b) {
		int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
		int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
		int r = (ar + br) >> 1;
		int g = (ag + bg) >> 1;
		int bl = (ab + bb) >> 1;
		return 0xFF000000 | (r << 16) | (g << 8) | bl;
	}

	/**
	 * Normalizes every index below Plus4Palette.size() and drops repeats while keeping first-seen
	 * order, so index 0 comes first; the fallback helpers that take the first allowed entry
	 * therefore prefer 0.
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
	 * Keeps 7 bits and folds every index with low nibble 0 onto 0; examples: 0x35 stays 0x35, 0x30
	 * becomes 0 and 0x95 becomes 0x15.
	 */
	private static int normalizePlus4Index(int idx) {
		int v = idx & 0x7F;
		if ((v & 0x0F) == 0) {
			v = 0;
		}
		return v;
	}

	/**
	 * Takes up to six most frequent nearest colors on row y, skipping exclude, and returns the one
	 * with the lowest summed palette error across the row; ties keep the earlier, more frequent
	 * candidate.
	 */
	private static int pickDominantLineColor(int[][] nearestColor, int y, int[] validPalette, int exclude) {
		Map<Integer, Integer> freq = new HashMap<>();
		for (int x = 0; x < 160; x++) {
			int c = normalizePlus4Index(nearestColor[y][x]);
			if (c != exclude) {
				freq.put(c, freq.getOrDefault(c, 0) + 1);
			}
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
	 * Counts nearest colors in the 4x2 block at columns bx*4..bx*4+3 of rows py and py + 1, and
	 * returns the most frequent allowed one, then the first allowed palette entry, and 0 when
	 * everything is forbidden.
	 */
	private static int pickBlockDominantColor(int[][] nearestColor, int bx, int py, Set<Integer> forbidden, int[] validPalette) {
		Map<Integer, Integer> freq = new HashMap<>();
		for (int dy = 0; dy < 2; dy++) {
			int y = py + dy;
			for (int dx = 0; dx < 4; dx++) {
				int x = bx * 4 + dx;
				int c = normalizePlus4Index(nearestColor[y][x]);
				if (!forbidden.contains(c)) {
					freq.put(c, freq.getOrDefault(c, 0) + 1);
				}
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
	 * Tries up to six AUX0 candidates; for each, builds AUX1 candidates excluding the line colors
	 * and that AUX0, and keeps the pair with the lowest 4x2 error. Starting values 0 and 1 are
	 * replaced by the first scored pair.
	 */
	private static int[] pickBestAuxPairForBlock(BufferedImage sampled160, int[][] nearestColor,
												 int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b,
												 int[] validPalette) {
		Set<Integer> forbidden = new HashSet<>();
		forbidden.add(ff15a);
		forbidden.add(ff16a);
		forbidden.add(ff15b);
		forbidden.add(ff16b);

		Map<Integer, Integer> freq = new HashMap<>();
		for (int dy = 0; dy < 2; dy++) {
			int y = py + dy;
			for (int dx = 0; dx < 4; dx++) {
				int x = bx * 4 + dx;
				int c = normalizePlus4Index(nearestColor[y][x]);
				if (!forbidden.contains(c)) {
					freq.put(c, freq.getOrDefault(c, 0) + 1);
				}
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
			List<Integer> aux1Candidates = buildAux1CandidatesForBlock(
					nearestColor, bx, py, forbidden2, roughAux1, validPalette
			);

			for (int candAux1 : aux1Candidates) {
				if (candAux1 == candAux0) {
					continue;
				}

				double err = calculate4x2BlockError(sampled160, bx, py,
						ff15a, ff16a, ff15b, ff16b, candAux0, candAux1);

				if (err < bestErr) {
					bestErr = err;
					bestAux0 = candAux0;
					bestAux1 = candAux1;
				}
			}
		}

		// Guards the case where no pair was scored and the starting values were kept, so the
		// returned colors differ.
		if (bestAux0 == bestAux1) {
			bestAux1 = findFallbackDistinctColor(bestAux0, validPalette);
		}

		return new int[]{bestAux0, bestAux1};
	}

	/**
	 * Puts preferred first when allowed, then the block's most frequent allowed colors, then
	 * palette entries until the list reaches at least six.
	 */
	private static List<Integer> buildAux1CandidatesForBlock(int[][] nearestColor, int bx, int py,
															 Set<Integer> forbidden, int preferred, int[] validPalette) {
		Map<Integer, Integer> freq = new HashMap<>();
		for (int dy = 0; dy < 2; dy++) {
			int y = py + dy;
			for (int dx = 0; dx < 4; dx++) {
				int x = bx * 4 + dx;
				int c = normalizePlus4Index(nearestColor[y][x]);
				if (!forbidden.contains(c)) {
					freq.put(c, freq.getOrDefault(c, 0) + 1);
				}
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
	 * Each pixel takes the lowest error among its row's FF15 and FF16 and the two aux colors; row
	 * 0 of the block uses the a-line colors and row 1 the b-line colors.
	 */
	private static double calculate4x2BlockError(BufferedImage sampled160, int bx, int py,
												 int ff15a, int ff16a, int ff15b, int ff16b,
												 int aux0, int aux1) {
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
				if (e1 < best) {
					best = e1;
				}
				if (e2 < best) {
					best = e2;
				}
				if (e3 < best) {
					best = e3;
				}
				err += best;
			}
		}
		return err;
	}

	/**
	 * Sorts counts in descending order; List.sort is stable, so ties keep the map's iteration
	 * order. An empty result is filled from validPalette up to max(1, maxCount) entries that
	 * differ from exclude.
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

	// Plus/4 ACT palette RGB values, 16 colors per luminance level, indexed by palette index.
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
	 * Static initializers run in textual order, so these tables must stay below PLUS4_ACT_RGB and
	 * the RGB table must precede the luma table that reads it.
	 */
	private static final int[] PLUS4_ACT_RGB_BY_INDEX = buildActRgbByIndexLut();
	private static final double[] PLUS4_ACT_LUMA_BY_INDEX = buildActLumaByIndexLut();

	/**
	 * Entries whose index has low nibble 0 copy entry 0, so lookups need no further normalization.
	 */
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
			int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
			out[i] = rgbToLuma(r, g, b);
		}
		return out;
	}

	/**
	 * Any int is accepted, since normalization masks it to 0..127 before the lookup.
	 */
	private static int actRgbForPlus4Index(int idx) {
		return PLUS4_ACT_RGB_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
	}

	private static double actLumaForPlus4Index(int idx) {
		return PLUS4_ACT_LUMA_BY_INDEX[normalizePlus4Index(idx) & 0x7F];
	}

	/**
	 * Compares the palette color of srcIndex with dstIndex through the weighted error; with the
	 * neutral white guard on, the penalty depends on the source, so swapping the arguments can
	 * change the result.
	 */
	private static double paletteIndexError(int srcIndex, int dstIndex) {
		int srcRgb = actRgbForPlus4Index(srcIndex);
		return colorErrorPlus4Index(srcRgb, dstIndex);
	}

	/**
	 * Returns the first palette entry unlike exclude after normalizing both; 1 is returned only
	 * when no such entry exists.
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

	// Uses the code table order:
	// 00=FF15, 01=AUX1, 10=AUX0, 11=FF16.
	private static int findNearestCodeProjectOrder(int rgb, int cFF15, int cAUX1, int cAUX0, int cFF16) {
		double e0 = colorErrorPlus4Index(rgb, cFF15);
		double e1 = colorErrorPlus4Index(rgb, cAUX1);
		double e2 = colorErrorPlus4Index(rgb, cAUX0);
		double e3 = colorErrorPlus4Index(rgb, cFF16);

		int code = 0;
		double best = e0;
		if (e1 < best) { best = e1; code = 1; }
		if (e2 < best) { best = e2; code = 2; }
		if (e3 < best) { code = 3; }
		return code;
	}

	private static int findNearestPlus4ColorCached(int rgb, int[] validPalette, Map<Integer, Integer> cache) {
		// Masking drops alpha so colors differing only in alpha share a cache entry.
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
	 * Scans every palette entry with the weighted error; errors within 1e-6 are treated as equal
	 * and the candidate whose luma is closer to the source wins.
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

			// If two palette entries have nearly identical color error,
			// prefer the one with closer luminance. This avoids black-vs-blue
			// confusions in dark image areas.
			if (err < bestErr - 1e-6 || (Math.abs(err - bestErr) <= 1e-6 && lumaDelta < bestLumaDelta)) {
				bestErr = err;
				bestLumaDelta = lumaDelta;
				best = c;
			}
		}
		return best;
	}

	private static double colorErrorPlus4Index(int rgb, int plus4Index) {
		plus4Index = normalizePlus4Index(plus4Index);
		return colorErrorRgbToRgb(rgb, actRgbForPlus4Index(plus4Index));
	}

	private static double colorError(int rgb, Color c) {
		int targetRgb = ((c.getRed() & 255) << 16) | ((c.getGreen() & 255) << 8) | (c.getBlue() & 255);
		return colorErrorRgbToRgb(rgb, targetRgb);
	}

	/**
	 * Combines luma and color-difference terms with an RGB term. Example: black against white
	 * gives dy 255 with du and dv 0, so 65025 * 1.85 = 120296.25 plus 3 * 65025 * 0.10 = 19507.5,
	 * totalling 139803.75.
	 */
	private static double colorErrorRgbToRgb(int rgb, int targetRgb) {
		int r0 = (rgb >> 16) & 255, g0 = (rgb >> 8) & 255, b0 = rgb & 255;
		int r1 = (targetRgb >> 16) & 255, g1 = (targetRgb >> 8) & 255, b1 = targetRgb & 255;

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

		// Luma is weighted above hue/chroma, plus a small plain RGB term.
		double err = dy * dy * 1.85 + du * du * 0.72 + dv * dv * 0.72;
		err += dr * dr * 0.10 + dg * dg * 0.10 + db * db * 0.10;

		if (isNeutralWhiteGuardActive()) {
			err += neutralWhiteGuardPenalty(r0, g0, b0, r1, g1, b1, y0);
		}

		return err;
	}

	/**
	 * Neutrality is the largest channel spread. Only sources with luma at least 170 and spread at
	 * most 18 are guarded. Example: source (240, 240, 240) gives brightness factor 70 / 85 = 0.82
	 * and neutrality factor 1, so a target with spread 40 costs (40 * 2.3 * 0.82) squared, about
	 * 5740, while a gray target costs 0.
	 */
	private static double neutralWhiteGuardPenalty(int srcR, int srcG, int srcB,
												   int dstR, int dstG, int dstB,
												   double srcLuma) {
		double srcNeutrality = Math.max(Math.abs(srcR - srcG), Math.max(Math.abs(srcR - srcB), Math.abs(srcG - srcB)));
		double dstNeutrality = Math.max(Math.abs(dstR - dstG), Math.max(Math.abs(dstR - dstB), Math.abs(dstG - dstB)));

		// Only guard bright AND neutral source pixels (white/silver/gray):
		// chromatic target colors are penalized, neutral targets are not.
		if (srcLuma >= 170.0 && srcNeutrality <= 18.0) {
			double brightnessFactor = (srcLuma - 170.0) / 85.0;
			if (brightnessFactor < 0.0) {
				brightnessFactor = 0.0;
			}
			if (brightnessFactor > 1.0) {
				brightnessFactor = 1.0;
			}

			double neutralityFactor = (18.0 - srcNeutrality) / 18.0;
			if (neutralityFactor < 0.0) {
				neutralityFactor = 0.0;
			}
			if (neutralityFactor > 1.0) {
				neutralityFactor = 1.0;
			}

			double chromaPenalty = dstNeutrality * 2.3 * brightnessFactor * neutralityFactor;
			return chromaPenalty * chromaPenalty;
		}

		return 0.0;
	}

	private static double rgbToActLuma(int rgb) {
		int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
		return rgbToLuma(r, g, b);
	}

	/**
	 * Colors are kept as masked ints; masking to 8 bits keeps normalized 0..127 indices unchanged.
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
	 * The a fields belong to row py and the b fields to row py + 1; error is the score from
	 * scoreTwoLineState for those four colors.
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
	 * error is the scoreBlockChoice value, which refinement compares against and scoreTwoLineState
	 * sums over 40 blocks.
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

	// Pair-based line-state search.
	// It evaluates full pair combinations for line A and line B, respecting fixed FF15/FF16 locks.
	private static TwoLineState pickBestTwoLineState(BufferedImage sampled160, int[][] nearestColor, int py, int[] validPalette,
													 DfliConvertRequestV2 request, TwoLineState previousState) {
		List<LinePair> line0Pairs = buildLinePairsForLine(nearestColor, py, validPalette,
				request.isUseFixedFF15(), request.getFixedFF15(),
				request.isUseFixedFF16(), request.getFixedFF16());
		List<LinePair> line1Pairs = buildLinePairsForLine(nearestColor, py + 1, validPalette,
				request.isUseFixedFF15(), request.getFixedFF15(),
				request.isUseFixedFF16(), request.getFixedFF16());

		// Previous pairs are moved or inserted at the front, in same-line and swapped-line forms;
		// since the loop accepts only strictly lower scores, a front pair wins ties.
		if (previousState != null) {
			injectPreferredLinePair(line0Pairs, previousState.ff15a, previousState.ff16a);
			injectPreferredLinePair(line1Pairs, previousState.ff15b, previousState.ff16b);
			injectPreferredLinePair(line0Pairs, previousState.ff15b, previousState.ff16b);
			injectPreferredLinePair(line1Pairs, previousState.ff15a, previousState.ff16a);
		}

		TwoLineState best = null;
		for (LinePair p0 : line0Pairs) {
			for (LinePair p1 : line1Pairs) {
				double totalErr = scoreTwoLineState(sampled160, nearestColor, py,
						p0.ff15, p0.ff16, p1.ff15, p1.ff16, validPalette, previousState);
				if (best == null || totalErr < best.error) {
					best = new TwoLineState(p0.ff15, p0.ff16, p1.ff15, p1.ff16, totalErr);
				}
			}
		}

		// Builds a state from the locked colors, or 0 and 1, forcing the two roles apart if a lock
		// makes them equal.
		if (best == null) {
			int a0 = request.isUseFixedFF15() ? normalizePlus4Index(request.getFixedFF15()) : 0;
			int a1 = request.isUseFixedFF16() ? normalizePlus4Index(request.getFixedFF16()) : 1;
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
	 * Without locks both roles draw from the same candidate list, so ordered pairs (a, b) and (b,
	 * a) both appear; pairs with equal colors are skipped. With 10 candidates that is 90 pairs,
	 * sorted by estimateLinePairError and cut to eight.
	 */
	private static List<LinePair> buildLinePairsForLine(int[][] nearestColor, int y, int[] validPalette,
														boolean fixedFF15, int fixedFF15Value,
														boolean fixedFF16, int fixedFF16Value) {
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

		// Only reached when locks leave no distinct pair, such as FF15 and FF16 locked to the same
		// index; the FF16 color is then replaced.
		if (pairs.isEmpty()) {
			int c15 = fixedFF15 ? normalizePlus4Index(fixedFF15Value)
					: buildLineColorCandidates(nearestColor, y, validPalette, -1, 1).get(0);
			int c16 = fixedFF16 ? normalizePlus4Index(fixedFF16Value)
					: findFallbackDistinctColor(c15, validPalette);
			if (c15 == c16) {
				c16 = findFallbackDistinctColor(c15, validPalette);
			}
			pairs.add(new LinePair(c15, c16));
		}

		// The comparator recomputes both row errors per comparison; the estimate is symmetric in
		// the roles, so the two orders of a pair sort as ties.
		pairs.sort((a, b) -> Double.compare(
				estimateLinePairError(nearestColor, y, a.ff15, a.ff16),
				estimateLinePairError(nearestColor, y, b.ff15, b.ff16)
		));

		if (pairs.size() > LINE_PAIR_CANDIDATE_LIMIT) {
			return new ArrayList<>(pairs.subList(0, LINE_PAIR_CANDIDATE_LIMIT));
		}
		return pairs;
	}

	/**
	 * Votes count row y five times, rows one away three times, two away twice and three away once.
	 * Every call here asks for at most 8, so 12 colors are gathered, including listed seed
	 * indices, and the 10 with the lowest error on row y alone are kept.
	 */
	private static List<Integer> buildLineColorCandidates(int[][] nearestColor, int y, int[] validPalette,
														  int exclude, int maxCount) {
		// Collect line ownership over a wider vertical neighborhood;
		// nearer lines get a higher vote weight.
		Map<Integer, Integer> freq = new HashMap<>();
		accumulateLineColorVotes(nearestColor, y, exclude, 5, freq);
		accumulateLineColorVotes(nearestColor, y - 1, exclude, 3, freq);
		accumulateLineColorVotes(nearestColor, y + 1, exclude, 3, freq);
		accumulateLineColorVotes(nearestColor, y - 2, exclude, 2, freq);
		accumulateLineColorVotes(nearestColor, y + 2, exclude, 2, freq);
		accumulateLineColorVotes(nearestColor, y - 3, exclude, 1, freq);
		accumulateLineColorVotes(nearestColor, y + 3, exclude, 1, freq);

		List<Integer> out = topColorsFromFrequency(freq, Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + LINE_COLOR_CANDIDATE_EXTRA, exclude, validPalette);
		int[] preferred = new int[] {0, 0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x13, 0x23, 0x33, 0x43, 0x53, 0x63};
		for (int c : preferred) {
			c = normalizePlus4Index(c);
			if (c != exclude && !out.contains(c)) {
				out.add(c);
			}
			if (out.size() >= Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + LINE_COLOR_CANDIDATE_EXTRA) {
				break;
			}
		}

		out.sort((a, b) -> Double.compare(
				estimateSingleLineColorError(nearestColor, y, a),
				estimateSingleLineColorError(nearestColor, y, b)
		));

		// The gather limit adds the full extra of 4 but the keep limit adds half of it, so sorting
		// drops the two weakest entries when twelve were collected.
		int finalLimit = Math.max(maxCount, LINE_COLOR_CANDIDATE_LIMIT) + LINE_COLOR_CANDIDATE_EXTRA / 2;
		if (out.size() > finalLimit) {
			out = new ArrayList<>(out.subList(0, finalLimit));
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
	 * Approximates a line pair by letting each nearest color take the closer of the two, ignoring
	 * aux colors; used only to rank pairs cheaply.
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

	// 4x2 block search.
	// It chooses AUX0/AUX1 as a pair jointly, rather than greedily choosing AUX0 first and AUX1 later.
	private static BlockChoice chooseBestBlockChoice(BufferedImage sampled160, int[][] nearestColor,
													 int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b,
													 int[] validPalette) {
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

		for (int aux0 : auxCandidates) {
			// The candidate builder already skips forbidden colors; this check also covers
			// fallback entries appended to the list.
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

		// Reached when fewer than two allowed candidates exist; picks distinct colors through
		// firstAllowed and scores them so refinement has a baseline error.
		if (best == null) {
			int aux0 = firstAllowed(validPalette, forbidden, 0x11);
			Set<Integer> forbidden2 = new HashSet<>(forbidden);
			forbidden2.add(aux0);
			int aux1 = firstAllowed(validPalette, forbidden2, 0x21);
			best = new BlockChoice(aux0, aux1, scoreBlockChoice(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1));
		}

		best = refineBlockChoiceIterative(sampled160, nearestColor, bx, py, ff15a, ff16a, ff15b, ff16b,
				best, forbidden, validPalette);

		if (cache != null) {
			cache.put(cacheKey, best);
		}
		return best;
	}

	// Block scoring in the code-table order (FF15, AUX1, AUX0, FF16).
	private static double calculate4x2BlockErrorProjectOrder(BufferedImage sampled160, int bx, int py,
															 int ff15a, int ff16a, int ff15b, int ff16b,
															 int aux0, int aux1) {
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
	 * A small cost, 1.5% of the palette error, for giving a role different colors on the two rows
	 * of a pair.
	 */
	private static double continuityPenalty(int a, int b) {
		return paletteIndexError(a, b) * 0.015;
	}

	/**
	 * Returns preferred when allowed, else the first allowed palette entry, else 0.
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
	 * Runs up to three passes of six moves: single-color swaps for each role on each row, then
	 * joint swaps of one role on both rows. A move is taken only when it lowers the score by more
	 * than 1e-4, and locked roles are never touched. A pass with no gain ends the loop.
	 */
	private static TwoLineState refineTwoLineStateIterative(BufferedImage sampled160, int[][] nearestColor,
															int py, TwoLineState initialState, int[] validPalette,
															DfliConvertRequestV2 request, TwoLineState previousState) {
		 TwoLineState current = initialState;
		 double currentErr = scoreTwoLineState(sampled160, nearestColor, py,
				 current.ff15a, current.ff16a, current.ff15b, current.ff16b, validPalette, previousState);
		for (int pass = 0; pass < ITERATIVE_REFINEMENT_PASSES; pass++) {
			if (request != null && request.isCancellationRequested()) {
				// Stop refining once cancellation is requested; the caller checks again afterwards.
				return current;
			}
			boolean improved = false;

			if (!request.isUseFixedFF15()) {
				TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 0, 0, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}
			if (!request.isUseFixedFF16()) {
				TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 0, 1, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}
			if (!request.isUseFixedFF15()) {
				TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 1, 0, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}
			if (!request.isUseFixedFF16()) {
				TwoLineState candidate = rescoreSingleLineColor(sampled160, nearestColor, py, current, validPalette, 1, 1, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}

			if (!request.isUseFixedFF15()) {
				TwoLineState candidate = rescoreDualSameRole(sampled160, nearestColor, py, current, validPalette, 0, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}
			if (!request.isUseFixedFF16()) {
				TwoLineState candidate = rescoreDualSameRole(sampled160, nearestColor, py, current, validPalette, 1, previousState);
				double err = candidate.error;
				if (err + 1e-4 < currentErr) {
					current = candidate;
					currentErr = err;
					improved = true;
				}
			}

			if (!improved) {
				break;
			}
		}
		// Rebuilt with currentErr so the returned error matches the accepted score.
		return new TwoLineState(current.ff15a, current.ff16a, current.ff15b, current.ff16b, currentErr);
	}

	/**
	 * Replaces one color, chosen by lineIndex and roleIndex, from that row's candidates while
	 * excluding its partner on the same row; e.g. lineIndex 1 and roleIndex 0 replace ff15b and
	 * exclude ff16b. The baseline is the current score, so the result is never worse.
	 */
	private static TwoLineState rescoreSingleLineColor(BufferedImage sampled160, int[][] nearestColor, int py,
													   TwoLineState current, int[] validPalette,
													   int lineIndex, int roleIndex, TwoLineState previousState) {
		int y = py + lineIndex;
		int exclude = -1;
		if (lineIndex == 0 && roleIndex == 0) exclude = current.ff16a;
		if (lineIndex == 0 && roleIndex == 1) exclude = current.ff15a;
		if (lineIndex == 1 && roleIndex == 0) exclude = current.ff16b;
		if (lineIndex == 1 && roleIndex == 1) exclude = current.ff15b;

		List<Integer> candidates = buildLineColorCandidates(nearestColor, y, validPalette, exclude, 6);
		if (previousState != null) {
			int preferred = -1;
			if (lineIndex == 0 && roleIndex == 0) preferred = previousState.ff15a;
			if (lineIndex == 0 && roleIndex == 1) preferred = previousState.ff16a;
			if (lineIndex == 1 && roleIndex == 0) preferred = previousState.ff15b;
			if (lineIndex == 1 && roleIndex == 1) preferred = previousState.ff16b;
			// The previous state's color for the same slot goes first so it is tried even if
			// voting missed it.
			injectPreferredColor(candidates, preferred);
		}

		int bestFf15a = current.ff15a, bestFf16a = current.ff16a, bestFf15b = current.ff15b, bestFf16b = current.ff16b;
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
	 * Changes one role on both rows at once; the continuity penalty ties ff15a to ff15b, so a
	 * joint move can escape a state that single-row moves cannot improve.
	 */
	private static TwoLineState rescoreDualSameRole(BufferedImage sampled160, int[][] nearestColor, int py,
													TwoLineState current, int[] validPalette,
													int roleIndex, TwoLineState previousState) {
		// roleIndex 0 = FF15, 1 = FF16
		List<Integer> cand0 = buildLineColorCandidates(nearestColor, py, validPalette, roleIndex == 0 ? current.ff16a : current.ff15a, LINE_COLOR_CANDIDATE_LIMIT / 2);
		List<Integer> cand1 = buildLineColorCandidates(nearestColor, py + 1, validPalette, roleIndex == 0 ? current.ff16b : current.ff15b, LINE_COLOR_CANDIDATE_LIMIT / 2);

		if (previousState != null) {
			if (roleIndex == 0) {
				injectPreferredColor(cand0, previousState.ff15a);
				injectPreferredColor(cand1, previousState.ff15b);
			} else {
				injectPreferredColor(cand0, previousState.ff16a);
				injectPreferredColor(cand1, previousState.ff16b);
			}
		}

		int bestFf15a = current.ff15a, bestFf16a = current.ff16a, bestFf15b = current.ff15b, bestFf16b = current.ff16b;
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
	 * Sums the best block errors of all 40 blocks for these four colors, then adds the penalties
	 * tying the two rows together and to the previous pair.
	 */
	private static double scoreTwoLineState(BufferedImage sampled160, int[][] nearestColor, int py,
											int ff15a, int ff16a, int ff15b, int ff16b, int[] validPalette,
											TwoLineState previousState) {
		double totalErr = 0.0;
		for (int bx = 0; bx < 40; bx++) {
			// Line-state search scores the best AUX block choice, not only the two line colors.
			BlockChoice bc = chooseBestBlockChoice(sampled160, nearestColor, bx, py,
					ff15a, ff16a, ff15b, ff16b, validPalette);
			totalErr += bc.error;
		}
		totalErr += continuityPenalty(ff15a, ff15b);
		totalErr += continuityPenalty(ff16a, ff16b);
		totalErr += previousPairPenalty(ff15a, ff16a, ff15b, ff16b, previousState);
		return totalErr;
	}

	// Context-aware pixel writing.
	// Keeps the block colors, but chooses neighboring pixels with an additional
	// smoothness preference to reduce checkerboard / mosaic artifacts in gradients.
	private static void writeBlockPixelsContextAware(BufferedImage sampled160, byte[][] pixels2bpp, int bx, int py,
													 int ff15a, int ff16a, int ff15b, int ff16b, int aux0, int aux1) {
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

				int code = choosePixelCodeContextAware(sampled160, x, y, cFF15, aux1, aux0, cFF16, leftCode, upCode);
				pixels2bpp[y][x] = (byte) (code & 0x03);
			}
		}
	}

	// 00=FF15, 01=AUX1, 10=AUX0, 11=FF16
	private static int choosePixelCodeContextAware(BufferedImage sampled160, int x, int y,
												   int c0, int c1, int c2, int c3,
												   int leftCode, int upCode) {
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
				horizEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x - 1, y));
			}
			if (y > 0) {
				vertEdge = rgbDistance(sampled160.getRGB(x, y), sampled160.getRGB(x, y - 1));
			}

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

			// Extra bonus on odd columns for repeating the left code, to avoid
			// alternating colors every single pixel in flat areas.
			if ((x & 1) == 1 && leftCode >= 0 && code == leftCode) {
				score -= 5.0 * horizFlatness;
			}

			double edgeBoost = (horizEdge + vertEdge) * 0.06;
			score -= edgeBoost * 0.0; // edge boost intentionally unused

			// On strong edges, lower the score of codes that differ from the neighbors,
			// so the smoothness bonus does not blur the edge.
			score += edgeAwareCodePenalty(code, leftCode, upCode, horizEdge, vertEdge);

			if (score < bestScore) {
				bestScore = score;
				bestCode = code;
			}
		}

		return bestCode;
	}

	/**
	 * Strength ramps from 0 at an RGB distance of 22 to 1 at 62; e.g. horizEdge 42 gives 0.5 and a
	 * differing code gets -2 from the left side.
	 */
	private static double edgeAwareCodePenalty(int code, int leftCode, int upCode, double horizEdge, double vertEdge) {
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
		int ar = (rgbA >> 16) & 255, ag = (rgbA >> 8) & 255, ab = rgbA & 255;
		int br = (rgbB >> 16) & 255, bg = (rgbB >> 8) & 255, bb = rgbB & 255;
		int dr = ar - br, dg = ag - bg, db = ab - bb;
		return Math.sqrt(dr * dr + dg * dg + db * db);
	}

	private static double clamp01(double v) {
		if (v < 0.0) {
			return 0.0;
		}
		return v > 1.0 ? 1.0 : v;
	}

	/**
	 * Weighs each color against the same slot of the pair above at 1%, and the a-line against the
	 * previous b-line at 0.3%, since that b-line is the row directly above line a.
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
	 * Removes any existing copy before inserting at the front, so the list holds no duplicate; the
	 * color may equal an excluded partner, which callers skip through their equality checks.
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
	 * Moves an existing equal pair to the front or inserts a new one there; a pair with equal
	 * colors is ignored.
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
	 * Votes for nearest colors that are not line colors: block pixels count 5, the adjoining
	 * columns and the rows directly above and below count 2, and columns two away count 1. A color
	 * filling the whole block scores 40. Seed indices and then palette entries fill the list up to
	 * ten.
	 */
	private static List<Integer> buildAuxCandidatesForBlock(int[][] nearestColor, int bx, int py,
															Set<Integer> forbidden, int[] validPalette) {
		Map<Integer, Integer> freq = new HashMap<>();

		// Core block area gets the highest weight.
		for (int dy = 0; dy < 2; dy++) {
			int y = py + dy;
			for (int dx = 0; dx < 4; dx++) {
				int x = bx * 4 + dx;
				int c = normalizePlus4Index(nearestColor[y][x]);
				if (!forbidden.contains(c)) {
					freq.put(c, freq.getOrDefault(c, 0) + 5);
				}
			}
		}

		// Adjacent left/right columns get medium weight.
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

		// Adjacent rows above and below get medium weight.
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

		// Wider coherence neighborhood gets low weight.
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

		// Ensure some coherent fallback candidates are present
		int[] preferred = new int[] {0x11, 0x21, 0x31, 0x41, 0x51, 0x61, 0x71, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x13, 0x23, 0x33, 0x43, 0x53};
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

	/**
	 * Alternates single-aux moves, AUX0 then AUX1, for up to three passes; a move needs a gain
	 * over 1e-4, and a pass without gain stops the loop.
	 */
	private static BlockChoice refineBlockChoiceIterative(BufferedImage sampled160, int[][] nearestColor,
														  int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b,
														  BlockChoice initial, Set<Integer> forbidden, int[] validPalette) {
		BlockChoice current = initial;
		double currentErr = current.error;

		for (int pass = 0; pass < ITERATIVE_REFINEMENT_PASSES; pass++) {
			boolean improved = false;

			BlockChoice cand0 = rescoreSingleAuxColor(sampled160, nearestColor, bx, py,
					ff15a, ff16a, ff15b, ff16b, current, forbidden, validPalette, 0);
			if (cand0.error + 1e-4 < currentErr) {
				current = cand0;
				currentErr = cand0.error;
				improved = true;
			}

			BlockChoice cand1 = rescoreSingleAuxColor(sampled160, nearestColor, bx, py,
					ff15a, ff16a, ff15b, ff16b, current, forbidden, validPalette, 1);
			if (cand1.error + 1e-4 < currentErr) {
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
	 * Varies one aux color, chosen by which, keeping the other fixed. Candidates are the block's
	 * frequent colors without the partner, the current color placed first, and palette filler up
	 * to ten; the baseline is the current error, so the result is never worse.
	 */
	private static BlockChoice rescoreSingleAuxColor(BufferedImage sampled160, int[][] nearestColor,
													 int bx, int py, int ff15a, int ff16a, int ff15b, int ff16b,
													 BlockChoice current, Set<Integer> forbidden, int[] validPalette,
													 int which) {
		int exclude = (which == 0) ? current.aux1 : current.aux0;
		Map<Integer, Integer> freq = new HashMap<>();
		for (int dy = 0; dy < 2; dy++) {
			int y = py + dy;
			for (int dx = 0; dx < 4; dx++) {
				int x = bx * 4 + dx;
				int c = normalizePlus4Index(nearestColor[y][x]);
				if (!forbidden.contains(c) && c != exclude) {
					freq.put(c, freq.getOrDefault(c, 0) + 1);
				}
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
			if (candidates.size() >= AUX_RESCORING_LIMIT) {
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
			if (aux0 == aux1 || forbidden.contains(aux0) || forbidden.contains(aux1)) {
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
	 * Adds 1% of the palette error between the two aux colors, nudging close scores toward aux
	 * pairs that resemble each other.
	 */
	private static double scoreBlockChoice(BufferedImage sampled160, int bx, int py,
										   int ff15a, int ff16a, int ff15b, int ff16b,
										   int aux0, int aux1) {
		double err = calculate4x2BlockErrorProjectOrder(sampled160, bx, py, ff15a, ff16a, ff15b, ff16b, aux0, aux1);
		err += paletteIndexError(aux0, aux1) * 0.010;
		return err;
	}

	/**
	 * Rows outside 0..199 are ignored, so lines near the top and bottom edges gather fewer votes.
	 */
	private static void accumulateLineColorVotes(int[][] nearestColor, int y, int exclude, int weight, Map<Integer, Integer> freq) {
		if (y < 0 || y >= 200 || weight <= 0) {
			return;
		}
		for (int x = 0; x < 160; x++) {
			int c = normalizePlus4Index(nearestColor[y][x]);
			if (c != exclude) {
				freq.put(c, freq.getOrDefault(c, 0) + weight);
			}
		}
	}

	/**
	 * Sums the palette error of every nearest color on row y against a single candidate; used to
	 * sort line-color candidates.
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
