package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.button;
import static com.tallevia.EditorTestSupport.clickForDialog;
import static com.tallevia.EditorTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import org.junit.jupiter.api.Test;

class RemapColorBandsDialogTest extends EditorTestCase {

    @Test
    void applyRemapsTheMatchingBlocksOfOneBandAndSlotAndUndoRestores() throws Exception {
        int aux0 = pic.getAuxColorsAt(12, 36)[0];
        int aux1 = pic.getAuxColorsAt(16, 36)[1];
        pic.setAuxColorAt(12, 36, 1, 0x35);  // block 3,4 band 2 AUX1
        pic.setAuxColorAt(40, 164, 1, 0x35); // block 10,20 band 2 AUX1
        pic.setAuxColorAt(12, 34, 1, 0x35);  // band 1: stays
        pic.setAuxColorAt(20, 44, 0, 0x35);  // AUX0: stays

        RemapColorBandsDialog dlg = (RemapColorBandsDialog) clickForDialog(
                button(editor.getContentPane(), "Remap Color Bands"), "Remap Color Bands");
        onEdt(() -> {
            dlg.cbBand.setSelectedIndex(3);
            dlg.cbSlot.setSelectedIndex(1);
            assertEquals("$35  2 blocks", dlg.fromButtons.get(0x35).getText());
            dlg.fromButtons.get(0x35).doClick();
            dlg.swTo.setIndex(0x42);
            dlg.btnApply.doClick();
        });

        assertArrayEquals(new int[]{aux0, 0x42}, pic.getAuxColorsAt(12, 36));
        assertArrayEquals(new int[]{aux0, 0x42}, pic.getAuxColorsAt(43, 165));
        assertEquals(0x35, pic.getAuxColorsAt(12, 34)[1]);
        assertEquals(0x35, pic.getAuxColorsAt(20, 44)[0]);
        assertEquals(aux1, pic.getAuxColorsAt(16, 36)[1]);

        onEdt(() -> button(editor.getContentPane(), "Undo").doClick());
        assertArrayEquals(new int[]{aux0, 0x35}, pic.getAuxColorsAt(12, 36));
        assertArrayEquals(new int[]{aux0, 0x35}, pic.getAuxColorsAt(40, 164));
    }
}
