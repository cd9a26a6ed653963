package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.DFLIEditor;
import com.tallevia.model.PictureInfo;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Fill with Color from the frame, on a selection drawn on the canvas. */
class FillDitherDialogTest {

    @TempDir
    Path home;
    DFLIEditor editor;

    @AfterEach
    void close() throws Exception {
        if (editor != null) onEdt(editor::dispose);
    }

    /** Sends a left-button mouse event at picture pixel (px, py) to the canvas, as the canvas maps it. */
    private static void mouse(EditorCanvas canvas, PictureInfo pic, int id, int px, int py) {
        double zoom = pic.getZoomPercent() / 100.0;
        int offX = (canvas.getWidth() - (int) Math.floor(160 * 2 * zoom)) / 2;
        int offY = (canvas.getHeight() - (int) Math.floor(200 * zoom)) / 2;
        int mx = offX + (int) (px * 2 * zoom) + 1;
        int my = offY + (int) (py * zoom) + 1;
        canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
                mx, my, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    void safeModeColorFillOnFF15WritesOnlyRowsOfTheSafeRegion() throws Exception {
        editor = openEditor(home);
        PictureInfo pic = field(editor, "pic");
        EditorCanvas canvas = field(editor, "canvas");
        // All pixels use FF16, except one outside pixel on row 11 that shows the FF15 colour $32.
        onEdt(() -> {
            for (int y = 0; y < 200; y++) for (int x = 0; x < 160; x++) pic.setPixel2bpp(x, y, 3);
            pic.setPixel2bpp(100, 11, 0);
            Arrays.fill(pic.getFF15Line(), (byte) 0x32);
        });
        JDialog select = clickForDialog(button(editor.getContentPane(), "Fill with Color or Pattern"), "First select an area.");
        clickIn(select, "Selection type: Rectangle");
        waitUntilClosed(select);
        onEdt(() -> {
            mouse(canvas, pic, MouseEvent.MOUSE_PRESSED, 0, 10);
            mouse(canvas, pic, MouseEvent.MOUSE_DRAGGED, 3, 12);
            mouse(canvas, pic, MouseEvent.MOUSE_RELEASED, 3, 12);
        });
        clickIn(waitForDialog("Fill action"), "Fill with Color");
        JDialog fill = waitForDialog("Fill with Color");
        onEdt(() -> find(fill, JComboBox.class, c -> true).setSelectedIndex(0)); // FF15 (BG), fill colour $00
        clickIn(fill, "Apply");
        clickIn(waitForDialog("Fill / Pattern collisions"), "Safe Mode");
        waitUntilClosed(fill);

        // Row 11 is left out by Safe Mode, so its line keeps $32; rows 10 and 12 are filled.
        assertEquals(0x32, pic.getFF15Line()[11] & 0xFF);
        assertEquals(0x00, pic.getFF15Line()[10] & 0xFF);
        assertEquals(0x00, pic.getFF15Line()[12] & 0xFF);
        assertEquals(0, pic.getPixel2bpp(3, 12));
        assertEquals(3, pic.getPixel2bpp(3, 11));
    }
}
