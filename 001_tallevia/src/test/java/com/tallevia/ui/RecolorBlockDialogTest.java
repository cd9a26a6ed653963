package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallevia.EditorTestCase;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job 6: Ctrl+click recolours one 4x2 colour block. */
class RecolorBlockDialogTest extends EditorTestCase {

    /** Ticks a row of the dialog and picks its new colour in the palette chooser the swatch opens. */
    private static void recolor(JDialog dlg, String row, int index) throws Exception {
        // The dialog's row controls are found by name: "cb" plus the row for the tick box and "sw"
        // plus the row for its swatch.
        JCheckBox tick = field(dlg, "cb" + row);
        onEdt(() -> tick.setSelected(true));
        mouseClick(field(dlg, "sw" + row));
        pickPaletteCell(index);
    }

    @Test
    void ctrlClickRecolorsTheBlockWithOneUndoStep() throws Exception {
        JSlider line = field(editor, "lineSlider");
        onEdt(() -> line.setValue(6));

        MouseEvent ctrlClick = onEdt(() -> atPixel(canvas, MouseEvent.MOUSE_PRESSED, 13, 7, MouseEvent.BUTTON1,
                InputEvent.CTRL_DOWN_MASK));
        // Posted with invokeLater instead of run and waited for, so the test thread is free to
        // find the dialog the press opens.
        SwingUtilities.invokeLater(() -> canvas.dispatchEvent(ctrlClick));
        JDialog dlg = waitForDialog("Recolor actual 4×2 colorblock");
        recolor(dlg, "Aux1", 0x55);
        recolor(dlg, "FF15r1", 0x2C);
        clickIn(dlg, "Apply");
        // An empty event-thread task lets pending updates finish before the status and badge are
        // read.
        onEdt(() -> {});
        // Read now, before the undo below, so they show the state after Apply.
        String status = ((JLabel) field(editor, "status")).getText();
        String badge = onEdt(() -> find(editor.getContentPane(), javax.swing.JButton.class,
                b -> b.getToolTipText() != null && b.getToolTipText().startsWith("0 ")).getToolTipText());

        // Scans a margin around the block. Only x 12–15 and y 6–7 may carry the new AUX1, and AUX0
        // stays 0 everywhere.
        for (int y = 4; y < 10; y++) {
            for (int x = 8; x < 20; x++) {
                boolean block = x >= 12 && x <= 15 && y >= 6 && y <= 7;
                assertEquals(block ? 0x55 : 0, pic.getAuxColorsAt(x, y)[1], "aux1 " + x + "," + y);
                assertEquals(0, pic.getAuxColorsAt(x, y)[0], "aux0 " + x + "," + y);
            }
        }
        assertEquals(0x2C, pic.getFF15Line()[6]);
        assertEquals(0, pic.getFF15Line()[7]);

        AbstractButton undo = button(editor.getContentPane(), "Undo");
        assertEquals("Undo × 1", undo.getText());
        onEdt(() -> undo.doClick());
        assertEquals(0, pic.getAuxColorsAt(13, 7)[1]);
        assertEquals(0, pic.getFF15Line()[6]);

        // The status line and the channel badge show the recoloured FF15 once the dialog closes.
        assertTrue(status.contains("FF15=2C"), status);
        assertTrue(badge.endsWith("$2C"), badge);
    }
}
