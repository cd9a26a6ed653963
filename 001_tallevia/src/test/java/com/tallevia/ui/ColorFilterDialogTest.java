package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.DFLIEditor;
import com.tallevia.model.PictureInfo;
import java.nio.file.Path;
import javax.swing.JDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Color Filter applied from the frame: aux colours of a DFLI block get the same colour as the lines. */
class ColorFilterDialogTest {

    @TempDir
    Path home;
    DFLIEditor editor;

    @AfterEach
    void close() throws Exception {
        if (editor != null) onEdt(editor::dispose);
    }

    /** Picks the filter in the frame's Color Filter dialog, applies it and waits for the dialog to close. */
    private void applyFilter(String filter) throws Exception {
        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Color Filter"), "Color Filter");
        onEdt(() -> button(dlg, filter).doClick());
        clickIn(dlg, "Apply");
        waitUntilClosed(dlg);
    }

    @Test
    void scanlineMoodDarkensAuxOnceLikeTheLine() throws Exception {
        editor = openEditor(home);
        PictureInfo pic = field(editor, "pic");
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
        editor = openEditor(home);
        PictureInfo pic = field(editor, "pic");
        // Blue Shadow Silhouette maps $35 to the dark blue $03, which itself maps to black.
        onEdt(() -> {
            pic.setAuxColorAt(4, 0, 1, 0x35);
            pic.getFF16Line()[0] = 0x35;
        });
        applyFilter("Blue Shadow Silhouette");
        assertEquals(0x03, pic.getFF16Line()[0] & 0xFF);
        assertEquals(0x03, pic.getAuxColorsAt(4, 0)[1]);
    }
}
