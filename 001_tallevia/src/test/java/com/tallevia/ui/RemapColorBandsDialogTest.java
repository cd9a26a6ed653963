/*
 * Checks that Remap Color Bands recolours one slot of the blocks in one band that share a colour.
 * Band 2 takes in y = 36 and y = 164, but not y = 34. The test plants 0x35 in AUX1 of two band-2
 * blocks, in AUX1 of a band-1 block and in AUX0 of a band-2 block. It selects the band and slot,
 * then the list entry for the colour, and remaps that colour to 0x42. Only the two matching blocks
 * change, and Undo brings both back.
 */
package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import org.junit.jupiter.api.Test;

class RemapColorBandsDialogTest extends EditorTestCase {

    @Test
    void applyRemapsTheMatchingBlocksOfOneBandAndSlotAndUndoRestores() throws Exception {
        // The unchanged values are read first, so the asserts can tell that the other slot and
        // block stay as they were.
        int aux0 = pic.getAuxColorsAt(12, 36)[0];
        int aux1 = pic.getAuxColorsAt(16, 36)[1];
        pic.setAuxColorAt(12, 36, 1, 0x35);  // block 3,4 band 2 AUX1
        pic.setAuxColorAt(40, 164, 1, 0x35); // block 10,20 band 2 AUX1
        pic.setAuxColorAt(12, 34, 1, 0x35);  // band 1: stays
        pic.setAuxColorAt(20, 44, 0, 0x35);  // AUX0: stays

        JDialog dlg = clickForDialog(button(editor.getContentPane(), "Remap Color Bands"), "Remap Color Bands");
        onEdt(() -> {
            // As the results below show, item 3 of the five-entry box selects band 2 and item 1 of
            // the two-entry box selects AUX1.
            find(dlg, JComboBox.class, c -> c.getItemCount() == 5).setSelectedIndex(3);
            find(dlg, JComboBox.class, c -> c.getItemCount() == 2).setSelectedIndex(1);
        });
        // The entry counts two blocks: the ones at (12,36) and (40,164).
        clickIn(dlg, "$35  2 blocks");
        mouseClick(onEdt(() -> find(dlg, RecolorBlockDialog.Swatch.class, c -> true)));
        pickPaletteCell(0x42);
        clickIn(dlg, "Apply");
        waitClosed(dlg);

        assertArrayEquals(new int[]{aux0, 0x42}, pic.getAuxColorsAt(12, 36));
        // (43,165) lies in the same 4x2 block as (40,164).
        assertArrayEquals(new int[]{aux0, 0x42}, pic.getAuxColorsAt(43, 165));
        assertEquals(0x35, pic.getAuxColorsAt(12, 34)[1]);
        assertEquals(0x35, pic.getAuxColorsAt(20, 44)[0]);
        assertEquals(aux1, pic.getAuxColorsAt(16, 36)[1]);

        onEdt(() -> button(editor.getContentPane(), "Undo").doClick());
        assertArrayEquals(new int[]{aux0, 0x35}, pic.getAuxColorsAt(12, 36));
        assertArrayEquals(new int[]{aux0, 0x35}, pic.getAuxColorsAt(40, 164));
    }
}
