package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import com.tallevia.model.Plus4Palette;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import javax.swing.JComponent;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

/**
 * Job 14: Color Filter button, a filter chosen in the dialog, its preview and Apply; the aux colours
 * of a DFLI block get the same colour as the lines.
 */
class ColorFilterDialogTest extends EditorTestCase {

    /** Picks the filter in the frame's Color Filter dialog, applies it and waits for the dialog to close. */
    private void applyFilter(String filter) throws Exception {
        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Color Filter"), "Color Filter");
        onEdt(() -> button(dlg, filter).doClick());
        clickIn(dlg, "Apply");
        waitClosed(dlg);
    }

    @Test
    void scanlineMoodDarkensAuxOnceLikeTheLine() throws Exception {
        // Row 2 is a scanline row: $71 steps down once to $51.
        onEdt(() -> {
            pic.setAuxColorAt(0, 2, 0, 0x71);
            pic.getFF15Line()[2] = 0x71;
        });
        applyFilter("Scanline Mood");
        assertEquals(0x51, pic.getFF15Line()[2] & 0xFF);
        assertEquals(0x51, pic.getAuxColorsAt(0, 2)[0]);
    }

    @Test
    void mappedFilterMapsAuxOnceLikeTheLine() throws Exception {
        // Blue Shadow Silhouette maps $35 to the dark blue $03, which itself maps to black.
        onEdt(() -> {
            pic.setAuxColorAt(4, 0, 1, 0x35);
            pic.getFF16Line()[0] = 0x35;
        });
        applyFilter("Blue Shadow Silhouette");
        assertEquals(0x03, pic.getFF16Line()[0] & 0xFF);
        assertEquals(0x03, pic.getAuxColorsAt(4, 0)[1]);
    }

    @Test
    void grayscaleTurnsEveryShownColourGreyAsThePreviewShowedAndUndoRestores() throws Exception {
        // A colourful picture: red FF15, green FF16, blue AUX0 and orange AUX1, each on a quarter of the width.
        onEdt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = 0x32;
                pic.getFF16Line()[y] = 0x45;
                for (int x = 0; x < 160; x++) {
                    pic.setPixel2bpp(x, y, x / 40);
                    pic.setAuxColorAt(x, y, 0, 0x5D);
                    pic.setAuxColorAt(x, y, 1, 0x68);
                }
            }
        });

        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Color Filter"), "Color Filter");
        clickIn(dlg.getContentPane(), "Grayscale");
        JComponent preview = onEdt(() -> find(dlg.getContentPane(), JComponent.class,
                c -> c.getClass().getSimpleName().equals("PreviewPanel")));
        BufferedImage shown = onEdt(() -> {
            BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            preview.paint(g);
            g.dispose();
            return img;
        });
        clickIn(dlg.getContentPane(), "Apply");
        waitClosed(dlg);

        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                Color c = Plus4Palette.getColor(shownIndex(pic, x, y));
                assertEquals(c.getRed(), c.getGreen(), "grey at " + x + "," + y);
                assertEquals(c.getRed(), c.getBlue(), "grey at " + x + "," + y);
                assertEquals(c.getRGB(), shown.getRGB(x * 4, y * 2), "preview at " + x + "," + y);
            }
        }

        onEdt(() -> button(editor.getContentPane(), "Undo").doClick());
        assertEquals(0x32, pic.getFF15Line()[0]);
        assertEquals(0x45, pic.getFF16Line()[199]);
        assertEquals(0x5D, pic.getAuxColorsAt(80, 100)[0]);
        assertEquals(0x68, pic.getAuxColorsAt(159, 199)[1]);
    }
}
