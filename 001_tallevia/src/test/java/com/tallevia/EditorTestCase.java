package com.tallevia;

import com.tallevia.model.PictureInfo;
import com.tallevia.ui.EditorCanvas;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that works in the editor frame as main shows it, with its picture and canvas. */
public abstract class EditorTestCase {

    @TempDir
    protected Path home;
    protected DFLIEditor editor;
    protected PictureInfo pic;
    protected EditorCanvas canvas;

    @BeforeEach
    void openEditorFrame() throws Exception {
        editor = EditorTestSupport.openEditor(home);
        pic = EditorTestSupport.field(editor, "pic");
        canvas = EditorTestSupport.field(editor, "canvas");
    }

    @AfterEach
    void closeWindows() throws Exception {
        EditorTestSupport.disposeAll();
    }
}
