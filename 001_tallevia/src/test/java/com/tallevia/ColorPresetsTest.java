package com.tallevia;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallevia.model.PictureInfo;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import org.junit.jupiter.api.Test;

/** Job 15: Color Presets menu: capture the current colours, save and load a .medpreset, apply with F2. */
class ColorPresetsTest extends EditorTestCase {

    @Test
    void capturedPresetIsSavedLoadedBackAndAppliedByF2() throws Exception {
        onEdt(() -> setColours(pic, 50, 0x32, 0x5D, 0x68, 0x45));

        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Color Presets"), "Color Presets");
        onEdt(() -> find(dlg.getContentPane(), JTextField.class, t -> true).setText("Sunset"));
        clickIn(dlg.getContentPane(), "Capture Current");
        clickIn(dlg.getContentPane(), "Save Presets");
        // The name is given without an extension; the next line expects the saved file to gain
        // .medpreset.
        chooseFile(waitForDialog("Save Color Presets"), home.resolve("mine").toFile());
        File saved = home.resolve("mine.medpreset").toFile();
        // The save may finish after the click returns, so this polls for up to 200 × 25 ms = 5 s,
        // then flushes the EDT.
        for (int i = 0; i < 200 && !saved.isFile(); i++) Thread.sleep(25);
        onEdt(() -> { });
        List<String> lines = Files.readAllLines(saved.toPath(), StandardCharsets.UTF_8);
        // Values are written as two hex digits without "$", e.g. 0x5D becomes "5D". aux1 comes
        // from paint index 3 and aux0 from paint index 2, matching setColours.
        for (String line : new String[]{"preset.0.name=Sunset", "preset.0.ff15=32", "preset.0.aux1=5D",
                "preset.0.aux0=68", "preset.0.ff16=45"}) {
            assertTrue(lines.contains(line), line + " in " + lines);
        }

        // Capture other colours into the slot, then load the file back over them.
        onEdt(() -> setColours(pic, 50, 0x11, 0x22, 0x33, 0x44));
        clickIn(dlg.getContentPane(), "Capture Current");
        clickIn(dlg.getContentPane(), "Load Presets");
        chooseFile(waitForDialog("Load Color Presets"), saved);
        clickIn(dlg.getContentPane(), "Close");
        waitClosed(dlg);

        onEdt(() -> {
            pic.setCurY(120);
            JRootPane root = editor.getRootPane();
            // The F2 action is looked up in the WHEN_IN_FOCUSED_WINDOW map and run directly, so no
            // keyboard focus is needed.
            Object key = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
            root.getActionMap().get(key).actionPerformed(new ActionEvent(root, ActionEvent.ACTION_PERFORMED, "F2"));
        });
        assertEquals(0x32, pic.getFF15Line()[120]);
        assertEquals(0x45, pic.getFF16Line()[120]);
        assertEquals(0x5D, pic.getColmapPaintIndex3());
        assertEquals(0x68, pic.getColmapPaintIndex2());
    }

    /**
     * Argument order is ff15, aux1, aux0, ff16. aux1 goes into paint index 3 and aux0 into paint
     * index 2.
     */
    private static void setColours(PictureInfo pic, int y, int ff15, int aux1, int aux0, int ff16) {
        pic.setCurY(y);
        pic.getFF15Line()[y] = (byte) ff15;
        pic.getFF16Line()[y] = (byte) ff16;
        pic.setColmapPaintIndex3(aux1);
        pic.setColmapPaintIndex2(aux0);
    }
}
