package com.tallevia.convert;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.DFLIEditor;
import com.tallevia.model.Plus4Palette;
import java.nio.file.Path;
import javax.swing.JDialog;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DfliConvertDialogV2Test {

    @TempDir
    Path home;
    DFLIEditor editor;

    @AfterEach
    void close() throws Exception {
        if (editor != null) onEdt(editor::dispose);
    }

    @Test
    void fixedLineColourButtonsShowTheirColoursWhenOpened() throws Exception {
        editor = openEditor(home);
        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Convert Image to DFLI"), "Convert Image to DFLI");
        try {
            onEdt(() -> {}); // lets the window-opened event queued by the show run first
            assertEquals(Plus4Palette.getColor(0x00), onEdt(() -> button(dlg, "$00").getBackground()));
            assertEquals(Plus4Palette.getColor(0x01), onEdt(() -> button(dlg, "$01").getBackground()));
        } finally {
            onEdt(dlg::dispose);
        }
    }
}
