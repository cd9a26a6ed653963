package com.tallevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import javax.swing.AbstractButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DFLIEditorTest {

    @TempDir
    Path home;
    DFLIEditor editor;

    @AfterEach
    void close() throws Exception {
        if (editor != null) EditorTestSupport.onEdt(editor::dispose);
    }

    @Test
    void frameHasItsToolAndIoButtons() throws Exception {
        editor = EditorTestSupport.openEditor(home);
        for (String text : new String[]{"Edit", "Remap Color Bands", "Brush", "Color Filter", "Bucket Fill",
                "Color Presets", "Magic Raster Tool", "Fill with Color or Pattern", "Draw", "Import PRG",
                "Export PRG+ASM+PNG", "Convert Image to DFLI", "Project I/O"}) {
            assertNotNull(EditorTestSupport.button(editor.getContentPane(), text), text);
        }
        AbstractButton undo = EditorTestSupport.button(editor.getContentPane(), "Undo");
        assertEquals("Undo × 0", undo.getText());
        assertFalse(undo.isEnabled());
    }
}
