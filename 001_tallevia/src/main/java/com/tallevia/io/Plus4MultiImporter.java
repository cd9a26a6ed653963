package com.tallevia.io;

import com.tallevia.model.PictureInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Turns a plain Plus/4 multicolor picture (160x200, one attribute pair per 4x8 cell, one
 * background and one colour 3 for the whole screen) into the editor's DFLI picture. Pixel codes
 * keep their meaning; each cell's attribute pair goes into all four FF14 bands of the cell.
 */
public final class Plus4MultiImporter {

    // Multi Botticelli: luminance map, colour map and bitmap, loaded at $7800.
    private static final int MB_LOAD      = 0x7800;
    private static final int MB_LUMA      = 0x7800;
    private static final int MB_COLOR     = 0x7C00;
    private static final int MB_BITMAP    = 0x8000;
    private static final int MB_SIGNATURE = 0x7BFA;

    // Istvanv multicolor: the addresses of the DFLI PRG that PrgExporter writes, first FF14 band only.
    private static final int IV_LOAD      = 0x1001;
    private static final int IV_BITMAP    = 0x20C0;
    private static final int IV_LUMA      = 0x4018;
    private static final int IV_CHROMA    = 0x4418;

    private Plus4MultiImporter() {}

    public static void importMultiBotticelli(PictureInfo pic, File file) throws IOException {
        byte[] prg = Files.readAllBytes(file.toPath());
        PrgImporter.checkLayout(prg, MB_LOAD, MB_BITMAP + 7999);
        applyCells(pic, prg, MB_LUMA - MB_LOAD + 2, MB_COLOR - MB_LOAD + 2, MB_BITMAP - MB_LOAD + 2);

        // "MULT", then FF16 and FF15, each stored with its two nibbles swapped.
        int sig = MB_SIGNATURE - MB_LOAD + 2;
        if (prg[sig] == 'M' && prg[sig + 1] == 'U' && prg[sig + 2] == 'L' && prg[sig + 3] == 'T') {
            java.util.Arrays.fill(pic.getFF15Line(), (byte) swapNibbles(prg[sig + 5]));
            java.util.Arrays.fill(pic.getFF16Line(), (byte) swapNibbles(prg[sig + 4]));
        }
    }

    public static void importIstvanvMulticolor(PictureInfo pic, File file) throws IOException {
        byte[] prg = Files.readAllBytes(file.toPath());
        PrgImporter.checkLayout(prg, IV_LOAD, IV_CHROMA + 999);
        applyCells(pic, prg, IV_LUMA - IV_LOAD + 2, IV_CHROMA - IV_LOAD + 2, IV_BITMAP - IV_LOAD + 2);
        PrgImporter.readLineColors(pic, prg);
    }

    /**
     * Copies the bitmap and writes each cell's attribute pair (index row*40 + xChar) into all four
     * bands of the cell.
     */
    private static void applyCells(PictureInfo pic, byte[] prg, int lumaOff, int chromaOff, int bitmapOff) {
        PrgImporter.readBitmap(pic, prg, bitmapOff);
        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                int cell = row * 40 + xChar;
                for (int band = 0; band < 4; band++) {
                    PrgImporter.setAuxPair(pic, xChar * 4, row * 8 + band * 2,
                            prg[lumaOff + cell] & 0xFF, prg[chromaOff + cell] & 0xFF);
                }
            }
        }
    }

    private static int swapNibbles(byte b) {
        return ((b & 0x0F) << 4) | ((b & 0xF0) >> 4);
    }
}
