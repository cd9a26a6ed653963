package com.tallevia.io;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

/** Job 17: Edit > Optimize FF14/15/16 moves the background colour to FF15 and keeps every shown colour. */
class FFBackgroundOptimizerTest extends EditorTestCase {

    @Test
    void optimizeMovesTheLineBackgroundToFf15AndKeepsThePicture() throws Exception {
        // Each line: a green FF16 background, a blue AUX0 block and an orange AUX1 block; FF15 black unused.
        onEdt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = 0x00;
                pic.getFF16Line()[y] = 0x45;
                for (int x = 0; x < 160; x++) {
                    pic.setPixel2bpp(x, y, x < 4 ? 2 : x < 8 ? 1 : 3);
                    pic.setAuxColorAt(x, y, 0, 0x5D);
                    pic.setAuxColorAt(x, y, 1, 0x68);
                }
            }
        });
        int[] before = shownPicture(pic);

        menu(editor, "Edit", "Edit", "Optimize FF14/15/16");
        JDialog dlg = waitForDialog("Optimize FF14/FF15/FF16");
        clickIn(dlg.getContentPane(), "Run optimizer");
        waitClosed(dlg);

        assertArrayEquals(before, shownPicture(pic));
        for (int y = 0; y < 200; y++) {
            assertEquals(0x45, pic.getFF15Line()[y], "FF15 of line " + y);
            assertEquals(0, pic.getPixel2bpp(80, y), "background pixel of line " + y);
        }
    }
}
