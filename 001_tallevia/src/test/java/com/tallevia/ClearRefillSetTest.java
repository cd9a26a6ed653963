package com.tallevia;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.tallevia.model.Plus4Palette;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;

/** Job 18: Edit > Clear GFX, Edit > ReFill Colors and Edit > Set (outer area, rasterline colour, rasterline on/off). */
class ClearRefillSetTest extends EditorTestCase {

    @Test
    void clearRefillAndSetChangeThePictureAndTheKeptSettings() throws Exception {
        onEdt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = 0x32;
                pic.getFF16Line()[y] = 0x45;
                for (int x = 0; x < 160; x++) {
                    pic.setPixel2bpp(x, y, (x + y) & 3);
                    pic.setAuxColorAt(x, y, 0, 0x5D);
                    pic.setAuxColorAt(x, y, 1, 0x68);
                }
            }
        });

        clickIn(editMenu(), "Clear GFX");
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
        clickIn(editMenu(), "ReFill Colors");
        JDialog refill = waitForDialog("ReFill Colors");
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
                assertEquals(pic.getColmapPaintIndex3(), pic.getAuxColorsAt(x, y)[1]);
            }
        }

        clickIn(editMenu(), "Set");
        JDialog set = waitForDialog("Set");
        clickIn(set.getContentPane(), "Outer area color");
        pickPaletteCell(0x26);
        clickIn(set.getContentPane(), "Rasterline color");
        JDialog raster = waitForDialog("Rasterline color");
        onEdt(() -> find(raster.getContentPane(), JSpinner.class, s -> true).setValue(10));
        clickIn(raster.getContentPane(), "Apply");
        waitClosed(raster);
        clickIn(set.getContentPane(), "Rasterline ON/OFF");
        clickIn(set.getContentPane(), "Close");
        waitClosed(set);

        // The canvas shows the settings at once, and the next start of the editor keeps them.
        for (int run = 0; run < 2; run++) {
            assertEquals(Plus4Palette.getColor(0x26), canvas.getOuterAreaColor());
            assertEquals(new Color(10, 255, 255, 255), canvas.getRasterlineColor());
            assertFalse(canvas.isRasterlineEnabled());
            if (run == 0) {
                onEdt(editor::dispose);
                editor = onEdt(DFLIEditor::new);
            }
        }
    }

    private java.awt.Container editMenu() throws Exception {
        return clickForDialog(button(editor.getContentPane(), "Edit"), "Edit").getContentPane();
    }

    private static void pickPaletteCell(int index) throws Exception {
        JDialog chooser = waitForDialog("Choose Plus/4 color");
        Component cell = onEdt(() -> find(chooser.getContentPane(), JPanel.class,
                p -> p.getLayout() instanceof GridLayout && p.getComponentCount() == 128).getComponent(index));
        mouseClick(cell);
        waitClosed(chooser);
    }
}
