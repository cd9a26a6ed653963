package com.tallevia;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JDialog;
import javax.swing.JPanel;
import org.junit.jupiter.api.Test;

/** Job 18: Edit > Clear GFX and Edit > ReFill Colors; Edit > Set is in EditorSettingsTest. */
class ClearRefillSetTest extends EditorTestCase {

    @Test
    void clearAndRefillChangeThePicture() throws Exception {
        // The setup runs on the EDT so it cannot race the frame's own painting.
        onEdt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = 0x32;
                pic.getFF16Line()[y] = 0x45;
                for (int x = 0; x < 160; x++) {
                    // (x + y) & 3 cycles through all four codes, so the clear is seen on each
                    // code.
                    pic.setPixel2bpp(x, y, (x + y) & 3);
                    pic.setAuxColorAt(x, y, 0, 0x5D);
                    pic.setAuxColorAt(x, y, 1, 0x68);
                }
            }
        });

        menu(editor, "Edit", "Edit", "Clear GFX");
        JDialog clear = waitForDialog("Clear GFX");
        clickIn(clear.getContentPane(), "Yes");
        waitClosed(clear);
        for (int y = 0; y < 200; y++) {
            assertEquals(0x00, pic.getFF15Line()[y]);
            assertEquals(0x71, pic.getFF16Line()[y]);
            for (int x = 0; x < 160; x++) {
                assertEquals(0, pic.getPixel2bpp(x, y));
                assertEquals(0, pic.getAuxColorsAt(x, y)[0]);
                assertEquals(0, pic.getAuxColorsAt(x, y)[1]);
            }
        }

        // ReFill: AUX0 picked from the palette, FF15 left out, so a line's own FF15 stays.
        onEdt(() -> pic.getFF15Line()[7] = 0x32);
        menu(editor, "Edit", "Edit", "ReFill Colors");
        JDialog refill = waitForDialog("ReFill Colors");
        // The four-swatch panel is found by its first child being a DFLIEditor.Swatch. Per the
        // AUX0 asserts below, its child 2 opens the palette for AUX0.
        JPanel swatches = onEdt(() -> find(refill.getContentPane(), JPanel.class,
                p -> p.getComponentCount() == 4 && p.getComponent(0) instanceof DFLIEditor.Swatch));
        mouseClick(swatches.getComponent(2));
        pickPaletteCell(0x5D);
        onEdt(() -> button(refill.getContentPane(), "$FF15").doClick());
        clickIn(refill.getContentPane(), "Apply");
        waitClosed(refill);
        assertEquals(0x32, pic.getFF15Line()[7]);
        assertEquals(0x71, pic.getFF16Line()[7]);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                assertEquals(0x5D, pic.getAuxColorsAt(x, y)[0]);
                // AUX1 was not picked, so it is compared with the current paint index 3 rather
                // than with a fixed value.
                assertEquals(pic.getColmapPaintIndex3(), pic.getAuxColorsAt(x, y)[1]);
            }
        }
    }
}
