/*
 * Checks that a project round-trips through the Project I/O dialog and ProjectIoService: pixel
 * codes, per-line FF15/FF16, per-block AUX0/AUX1 and the undo history. The saved file starts with
 * a big-endian magic int and the version number 5. The second test cuts a saved file's tail and
 * rewrites its version field to fake versions 1 to 4. It checks that each loads, returning the
 * caller's fallback objects for the sections that version lacks. The third test checks that a bad
 * header makes loading throw, with the picture left unchanged.
 */
package com.tallevia.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tallevia.EditorTestCase;
import com.tallevia.EditorTestSupport;
import com.tallevia.model.PictureInfo;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import org.junit.jupiter.api.Test;

/** Job 25 (save and load a project through Project I/O) and the project file versions the loader takes. */
class ProjectIoServiceTest extends EditorTestCase {

    @Test
    void saveAndLoadThroughProjectIoRestoresPictureAndHistory() throws Exception {
        // One value goes into each kind of picture state, so the restore covers all of them.
        EditorTestSupport.onEdt(() -> {
            pic.setPixel2bpp(10, 20, 2);
            pic.getFF15Line()[20] = 0x35;
            pic.getFF16Line()[21] = 0x62;
            pic.setAuxColorAt(8, 16, 0, 0x46);
            pic.setAuxColorAt(8, 16, 1, 0x1C);
        });
        int[] beforeStroke = state(pic);
        paintStrokeAtCanvasCentre();
        int[] saved = state(pic);
        assertFalse(Arrays.equals(beforeStroke, saved));

        File file = home.resolve("pic.mdfli").toFile();
        runProjectIo("Save Project", "Save", file);
        ByteBuffer head = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        // ByteBuffer reads big-endian: the magic int sits at offset 0 and the version at offset 4.
        assertEquals(0x4D44464C, head.getInt(0));
        assertEquals(5, head.getInt(4));

        // Changes the picture and clears the history after saving, so only the file can bring back
        // both.
        EditorTestSupport.onEdt(() -> {
            pic.setPixel2bpp(10, 20, 1);
            pic.getFF15Line()[20] = 0x00;
            pic.setAuxColorAt(8, 16, 0, 0x71);
            canvas.clearUndoRedoHistory();
        });
        runProjectIo("Load Project", "Load", file);

        assertArrayEquals(saved, state(pic));
        AbstractButton undo = EditorTestSupport.button(editor.getContentPane(), "Undo");
        // The one stroke's undo step is read back from the file.
        assertEquals("Undo × 1", undo.getText());
        EditorTestSupport.onEdt(() -> undo.doClick());
        assertArrayEquals(beforeStroke, state(pic));
    }

    @Test
    void everyOlderVersionLoadsWithItsOwnSections() throws Exception {
        EditorTestSupport.onEdt(() -> pic.setPixel2bpp(33, 44, 3));
        paintStrokeAtCanvasCentre();
        int[] saved = state(pic);
        File v5 = home.resolve("v5.mdfli").toFile();
        ProjectIoService.saveProject(v5, pic, canvas);
        byte[] full = Files.readAllBytes(v5.toPath());
        // Saved without presets, Magic Raster or fill state, the tail is: history (two counts and
        // one snapshot), then 4 + 1 + 1 bytes. Version v ends before the sections it predates.
        int history = 4 + 4 + canvas.copyUndoSnapshotsForProject().get(0).length + 4;
        // Index v is how many bytes to cut from the end of the version 5 file to get version v;
        // index 0 is unused. Version 4 drops the last byte and version 3 the last two. Version 2
        // drops 6 bytes and version 1 drops history + 6.
        int[] cut = {0, history + 6, 6, 2, 1};
        // The loader should return these very objects when a section is absent, so identity is
        // compared below.
        ProjectIoService.ProjectColorPresetState[] fallbackPresets = new ProjectIoService.ProjectColorPresetState[5];
        ProjectIoService.ProjectMagicRasterState fallbackRaster = new ProjectIoService.ProjectMagicRasterState();

        for (int v = 4; v >= 1; v--) {
            File f = home.resolve("v" + v + ".mdfli").toFile();
            byte[] old = Arrays.copyOf(full, full.length - cut[v]);
            // Rewrites the version int at offset 4.
            ByteBuffer.wrap(old).putInt(4, v);
            Files.write(f.toPath(), old);
            // Clears the pixel so its restored value must come from the file.
            EditorTestSupport.onEdt(() -> pic.setPixel2bpp(33, 44, 0));

            ProjectIoService.ProjectLoadUiState st = EditorTestSupport.onEdt(
                    () -> ProjectIoService.loadProjectUiState(f, pic, canvas, fallbackPresets, fallbackRaster));
            assertArrayEquals(saved, state(pic), "version " + v);
            // Version 1 has no history: the step held before loading it is cleared.
            assertEquals(v == 1 ? 0 : 1, canvas.getUndoCount(), "version " + v);
            // Presets only exist from version 3 and Magic Raster state from version 4. Older files
            // return the fallbacks unchanged.
            assertEquals(v < 3, st.colorPresets == fallbackPresets, "version " + v);
            assertEquals(v < 4, st.magicRasterState == fallbackRaster, "version " + v);
        }
    }

    @Test
    void unknownVersionOrForeignFileIsRefusedAndPictureKept() throws Exception {
        File good = home.resolve("good.mdfli").toFile();
        ProjectIoService.saveProject(good, pic, canvas);
        byte[] full = Files.readAllBytes(good.toPath());
        EditorTestSupport.onEdt(() -> pic.setPixel2bpp(5, 6, 2));
        int[] kept = state(pic);

        // The three headers are version 6 (above the newest), version 0, and a different magic
        // with a valid version.
        for (int[] header : new int[][]{{0x4D44464C, 6}, {0x4D44464C, 0}, {0x504B0304, 5}}) {
            byte[] bad = full.clone();
            ByteBuffer.wrap(bad).putInt(0, header[0]).putInt(4, header[1]);
            File f = home.resolve("bad.mdfli").toFile();
            Files.write(f.toPath(), bad);
            assertThrows(IOException.class, () -> EditorTestSupport.onEdt(() -> {
                ProjectIoService.loadProject(f, pic, canvas);
                return null;
            }));
            // A refused file leaves the picture as it was.
            assertArrayEquals(kept, state(pic));
        }
    }

    /** Presses and releases the left button in the middle of the canvas the frame built: a one-click brush stroke. */
    private void paintStrokeAtCanvasCentre() throws Exception {
        EditorTestSupport.onEdt(() -> {
            // Paint code 3, so the stroke changes a pixel whatever it held.
            pic.setCurrentPaint(3);
            int x = canvas.getWidth() / 2, y = canvas.getHeight() / 2;
            long t = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, false, MouseEvent.BUTTON1));
        });
        // Press and release at the same point make exactly one undo step.
        assertEquals(1, canvas.getUndoCount());
    }

    /** Project I/O ▶, then the Save/Load button, the file chooser with the given file, and OK on the message. */
    private void runProjectIo(String buttonText, String chooserTitle, File file) throws Exception {
        JDialog menu = EditorTestSupport.clickForDialog(EditorTestSupport.button(editor.getContentPane(), "Project I/O"), "Project I/O");
        EditorTestSupport.clickIn(menu, buttonText);
        JDialog chooserDialog = EditorTestSupport.waitForDialog(chooserTitle);
        EditorTestSupport.onEdt(() -> {
            // The chooser dialog's content pane is the JFileChooser itself.
            JFileChooser fc = (JFileChooser) chooserDialog.getContentPane();
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        JDialog info = EditorTestSupport.waitForDialog("Project I/O");
        try {
            EditorTestSupport.clickIn(info, "OK");
            // Waits up to 200 × 25 ms = 5 s for the message to close. The finally block disposes
            // of it even if it did not close.
            for (int i = 0; i < 200 && info.isShowing(); i++) Thread.sleep(25);
        } finally {
            EditorTestSupport.onEdt(info::dispose);
        }
    }

    /** Pixel codes, FF15/FF16 per line and AUX0/AUX1 per 4x2 block of the whole picture. */
    private static int[] state(PictureInfo pic) throws Exception {
        return EditorTestSupport.onEdt(() -> {
            // 160×200 pixel codes, plus 2×200 line colours, plus 2 AUX values for each of 40×100
            // blocks, gives 40400 ints.
            int[] s = new int[160 * 200 + 400 + 40 * 100 * 2];
            int i = 0;
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 160; x++) s[i++] = pic.getPixel2bpp(x, y);
                // Masked to the low 8 bits so the line colours compare as 0..255.
                s[i++] = pic.getFF15Line()[y] & 0xFF;
                s[i++] = pic.getFF16Line()[y] & 0xFF;
            }
            // Steps of 4 in x and 2 in y read one pixel in each 4x2 block.
            for (int y = 0; y < 200; y += 2) {
                for (int x = 0; x < 160; x += 4) {
                    s[i++] = pic.getAuxColorsAt(x, y)[0];
                    s[i++] = pic.getAuxColorsAt(x, y)[1];
                }
            }
            return s;
        });
    }
}
