package com.tallevia.convert;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import com.tallevia.model.Plus4Palette;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

/**
 * Job 24: Convert Image to DFLI (Fast, fixed FF15/FF16, whose buttons show their colours) applies the
 * image to the picture, and Undo brings the old picture back.
 */
class DfliConvertDialogV2Test extends EditorTestCase {

    @Test
    void twoColourImageGivesThosePaletteColoursAndUndoRestores() throws Exception {
        int red = Plus4Palette.getColor(0x32).getRGB();
        int blue = Plus4Palette.getColor(0x5D).getRGB();
        // Every 4x2 cell holds both colours: two red pixels, then two blue ones (a pixel is two image columns wide).
        BufferedImage img = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 320; x++) img.setRGB(x, y, (x / 4) % 2 == 0 ? red : blue);
        }
        File png = home.resolve("two.png").toFile();
        ImageIO.write(img, "png", png);

        onEdt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = 0x71;
                pic.getFF16Line()[y] = 0x45;
                for (int x = 0; x < 160; x++) {
                    pic.setPixel2bpp(x, y, (x + y) & 3);
                    pic.setAuxColorAt(x, y, 0, 0x68);
                    pic.setAuxColorAt(x, y, 1, 0x2D);
                }
            }
        });
        int[] before = shownPicture(pic);
        byte[] ff15Before = pic.getFF15Line().clone();
        byte[] ff16Before = pic.getFF16Line().clone();

        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Convert Image to DFLI"), "Convert Image to DFLI");
        onEdt(() -> {}); // lets the window-opened event queued by the show run first
        // The fixed FF15/FF16 buttons show their colours as soon as the dialog is open.
        assertEquals(Plus4Palette.getColor(0x00), onEdt(() -> button(dlg, "$00").getBackground()));
        assertEquals(Plus4Palette.getColor(0x01), onEdt(() -> button(dlg, "$01").getBackground()));
        clickIn(dlg.getContentPane(), "Browse");
        chooseFile(waitForDialog("Choose source image"), png);
        onEdt(() -> {
            button(dlg.getContentPane(), "Fast").doClick();
            button(dlg.getContentPane(), "Use fixed FF15").doClick(); // $00
            button(dlg.getContentPane(), "Use fixed FF16").doClick(); // $01
        });
        clickIn(dlg.getContentPane(), "Convert");
        waitClosed(dlg);

        for (int y = 0; y < 200; y++) {
            assertEquals(0x00, pic.getFF15Line()[y], "fixed FF15 of line " + y);
            assertEquals(0x01, pic.getFF16Line()[y], "fixed FF16 of line " + y);
            for (int x = 0; x < 160; x++) {
                assertEquals((x / 2) % 2 == 0 ? red : blue, Plus4Palette.getColor(shownIndex(pic, x, y)).getRGB(),
                        "colour at " + x + "," + y);
            }
        }

        onEdt(() -> button(editor.getContentPane(), "Undo").doClick());
        assertArrayEquals(before, shownPicture(pic));
        assertArrayEquals(ff15Before, pic.getFF15Line());
        assertArrayEquals(ff16Before, pic.getFF16Line());
    }
}
