/*
 * Drives the editor frame through its buttons. It checks that every tool and I/O button exists and
 * that Undo starts disabled at zero. It opens and closes both fill choosers, runs the cut action
 * and exports a picture, then inspects the PRG bytes, the ASM and the PNG. It also checks that a
 * successful import clears undo history, while a rejected file leaves an undo step in place.
 */
package com.tallevia;

import static com.tallevia.EditorTestSupport.button;
import static com.tallevia.EditorTestSupport.chooseFile;
import static com.tallevia.EditorTestSupport.clickForDialog;
import static com.tallevia.EditorTestSupport.clickIn;
import static com.tallevia.EditorTestSupport.closeDialog;
import static com.tallevia.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallevia.io.PrgExporter;
import com.tallevia.model.PictureInfo;
import java.awt.event.ActionEvent;
import java.io.File;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

class DFLIEditorTest extends EditorTestCase {

    @Test
    void frameHasItsToolAndIoButtons() throws Exception {
        for (String text : new String[]{"Edit", "Remap Color Bands", "Brush", "Color Filter", "Bucket Fill",
                "Color Presets", "Magic Raster Tool", "Fill with Color or Pattern", "Draw", "Import PRG",
                "Export PRG+ASM+PNG", "Convert Image to DFLI", "Project I/O"}) {
            // button matches by text prefix and returns the first hit depth first, so a label that
            // starts another button's text can match either.
            assertNotNull(button(editor.getContentPane(), text), text);
        }
        AbstractButton undo = button(editor.getContentPane(), "Undo");
        assertEquals("Undo × 0", undo.getText());
        assertFalse(undo.isEnabled());
    }

    @Test
    void fillChoosersHaveTheirCancelAndClose() throws Exception {
        AbstractButton fill = button(editor.getContentPane(), "Fill with Color or Pattern");
        // Without a selection, Fill shows a dialog titled "First select an area."; once a
        // rectangle is set, it shows "Fill action" instead.
        JDialog type = clickForDialog(fill, "First select an area.");
        clickIn(type, "Cancel");
        onEdt(() -> canvas.restoreToolSelectionRectangle(0, 0, 7, 7));
        JDialog action = clickForDialog(fill, "Fill action");
        clickIn(action, "Close");
        // Waits up to 100 × 20 ms for both dialogs to close.
        for (int i = 0; i < 100 && (type.isShowing() || action.isShowing()); i++) Thread.sleep(20);
        assertFalse(type.isShowing());
        assertFalse(action.isShowing());
    }

    @Test
    void cutShortcutCopiesTheSelection() throws Exception {
        onEdt(() -> canvas.restoreToolSelectionRectangle(0, 0, 7, 7));
        // invokeLater, not invokeAndWait, because the action opens a modal "Fill with Color"
        // dialog that would block the EDT call. closeDialog dismisses it before the clipboard
        // check.
        SwingUtilities.invokeLater(() -> editor.getRootPane().getActionMap().get("cut_selection")
                .actionPerformed(new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, "cut")));
        closeDialog("Fill with Color");
        assertTrue(onEdt(canvas::hasClipboardStamp));
    }

    @Test
    void exportWritesPrgAsmAndPngInThePalettesColours() throws Exception {
        pic.setPixel2bpp(20, 30, 2);
        pic.setAuxColorAt(20, 30, 0, 0x32);
        pic.getFF16Line()[30] = 0x71;
        File prg = home.resolve("out.prg").toFile();

        SwingUtilities.invokeLater(button(editor.getContentPane(), "Export PRG+ASM+PNG")::doClick);
        chooseFile("Save as PRG", prg);
        closeDialog("Export OK");

        byte[] data = java.nio.file.Files.readAllBytes(prg.toPath());
        // 0x5001 bytes is the 2-byte header plus $1001..$5FFF, the last byte holding band 3's
        // chroma for cell 999.
        assertEquals(0x5001, data.length);
        assertEquals(0x71, data[0x1B00 - 0x1001 + 2 + 30]);
        // Pixel (20, 30) lies in xChar 5, row 3, yInChar 6. Code 2 in the top two bits with three
        // zero codes gives 0x80.
        assertEquals(0x80, data[0x20C0 - 0x1001 + 2 + 3 * 320 + 5 * 8 + 6] & 0xFF); // codes 2,0,0,0
        assertTrue(java.nio.file.Files.readString(home.resolve("out.asm")).contains("FF16_datas"));
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(home.resolve("out.png").toFile());
        // The PNG doubles pixels horizontally, so picture x 20 covers PNG columns 40 and 41, both
        // in the colour used for AUX0 $32.
        assertEquals(0x873334, png.getRGB(40, 30) & 0xFFFFFF);
        assertEquals(0x873334, png.getRGB(41, 30) & 0xFFFFFF);
    }

    @Test
    void dfliImportLeavesNoUndoStep() throws Exception {
        PictureInfo source = new PictureInfo(320, 200);
        source.setPixel2bpp(5, 5, 2);
        File prg = home.resolve("in.prg").toFile();
        PrgExporter.exportPRG(source, prg);
        // A snapshot is pushed first, so performUndo returning false after the import shows that
        // even this earlier step was dropped.
        onEdt(canvas::pushUndoSnapshot);

        JDialog chooser = clickForDialog(button(editor.getContentPane(), "Import PRG"), "Import PRG");
        clickIn(chooser, "Import PRG – Istvanv DFLI");
        chooseFile("Import DFLI PRG", prg);
        closeDialog("Import OK");

        assertEquals(2, pic.getPixel2bpp(5, 5));
        assertFalse(onEdt(canvas::performUndo));
        assertFalse(button(editor.getContentPane(), "Undo").isEnabled());
    }

    @Test
    void aFailedDfliImportCanBeUndone() throws Exception {
        pic.setPixel2bpp(5, 5, 2);
        File bad = home.resolve("bad.prg").toFile();
        // The load address $1001 is right, but three bytes are far short of the picture's end, so
        // the import is rejected before it writes anything.
        java.nio.file.Files.write(bad.toPath(), new byte[]{0x01, 0x10, 0x00});

        JDialog chooser = clickForDialog(button(editor.getContentPane(), "Import PRG"), "Import PRG");
        clickIn(chooser, "Import PRG – Istvanv DFLI");
        chooseFile("Import DFLI PRG", bad);
        closeDialog("Import error");

        // After the rejected import, undo still has a step, and pixel (5, 5) keeps code 2.
        assertTrue(onEdt(canvas::performUndo));
        assertEquals(2, pic.getPixel2bpp(5, 5));
    }
}
