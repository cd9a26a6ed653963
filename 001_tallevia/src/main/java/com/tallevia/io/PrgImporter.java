package com.tallevia.io;

import com.tallevia.model.PictureInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a DFLI PRG in the istvanv layout that PrgExporter writes: a two-byte little-endian load
 * address of $1001, then the FF15/FF16 line tables, the bitmap and the four FF14 bands.
 */
public final class PrgImporter {

    private static final int LOAD_ADDR    = 0x1001;
    private static final int FF15_BASE    = 0x1A00;
    private static final int FF16_BASE    = 0x1B00;
    private static final int BITMAP_START = 0x20C0;

    /**
     * Band b keeps its luma table at $4018 + b*$800 and its chroma table $400 above it.
     */
    private static final int FF14_LUMA0   = 0x4018;
    private static final int FF14_STEP    = 0x800;
    private static final int CHROMA_DELTA = 0x400;

    private PrgImporter() {}

    public static void importPRG(PictureInfo pic, File file) throws IOException {
        byte[] prg = Files.readAllBytes(file.toPath());
        // The last byte read is the chroma entry of band 3, cell 999: $5C18 + 999 = $5FFF.
        checkLayout(prg, LOAD_ADDR, FF14_LUMA0 + 3 * FF14_STEP + CHROMA_DELTA + 999);

        readLineColors(pic, prg);
        readBitmap(pic, prg, offset(BITMAP_START));

        for (int band = 0; band < 4; band++) {
            int lumaBase = offset(FF14_LUMA0 + band * FF14_STEP);
            for (int row = 0; row < 25; row++) {
                for (int xChar = 0; xChar < 40; xChar++) {
                    int cell = row * 40 + xChar;
                    setAuxPair(pic, xChar * 4, row * 8 + band * 2,
                            prg[lumaBase + cell] & 0xFF, prg[lumaBase + CHROMA_DELTA + cell] & 0xFF);
                }
            }
        }
    }

    /**
     * FF15 and FF16 of line y at $1A00 + y and $1B00 + y.
     */
    static void readLineColors(PictureInfo pic, byte[] prg) {
        for (int y = 0; y < 200; y++) {
            pic.getFF15Line()[y] = prg[offset(FF15_BASE + y)];
            pic.getFF16Line()[y] = prg[offset(FF16_BASE + y)];
        }
    }

    /**
     * Inverse of the exporter's packing: luma holds aux0 high and aux1 low, chroma holds aux1 high
     * and aux0 low. Writes the band of line y in the cell of pixel x.
     */
    static void setAuxPair(PictureInfo pic, int x, int y, int luma, int chroma) {
        pic.setAuxColorAt(x, y, 0, (luma & 0x70) | (chroma & 0x0F));
        pic.setAuxColorAt(x, y, 1, ((luma & 0x07) << 4) | (chroma >> 4));
    }

    /**
     * Refuses a file whose load address is not loadAddr or that ends before lastAddr.
     */
    static void checkLayout(byte[] prg, int loadAddr, int lastAddr) throws IOException {
        if (prg.length < 2) {
            throw new IOException("Not a PRG file: shorter than its load address.");
        }
        int found = (prg[1] & 0xFF) << 8 | (prg[0] & 0xFF);
        if (found != loadAddr) {
            throw new IOException(String.format(
                    "Unexpected load address: $%04X (expected $%04X)", found, loadAddr));
        }
        if (prg.length < lastAddr - loadAddr + 3) {
            throw new IOException(String.format(
                    "PRG too short: ends at $%04X, the picture needs up to $%04X",
                    loadAddr + prg.length - 3, lastAddr));
        }
    }

    /**
     * File offset of an address: the two header bytes plus the distance from $1001.
     */
    private static int offset(int addr) {
        return addr - LOAD_ADDR + 2;
    }

    /**
     * Bitmap order: byte at base + row*320 + xChar*8 + yInChar holds four 2-bit pixel codes, the
     * leftmost pixel in the top two bits.
     */
    static void readBitmap(PictureInfo pic, byte[] data, int base) {
        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    int v = data[base + row * 320 + xChar * 8 + yInChar] & 0xFF;
                    int y = row * 8 + yInChar;
                    for (int p = 0; p < 4; p++) {
                        pic.setPixel2bpp(xChar * 4 + p, y, (v >> (6 - 2 * p)) & 3);
                    }
                }
            }
        }
    }
}
