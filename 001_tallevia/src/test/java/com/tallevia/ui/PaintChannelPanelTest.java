/*
 * Checks how the editor picks a paint channel and its colour, driving real Swing components on the
 * event thread. A channel button or a held digit key chooses the pixel code. A left click in the
 * palette gives that code's colour slot a colour, and a right click sets FF16 of the current line.
 * The second test shows where each code keeps its colour: 0 in the line's FF15, 1 in the block's
 * AUX1, 2 in the block's AUX0 and 3 in the line's FF16. It then checks that the rendered canvas
 * shows those colours.
 */
package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallevia.EditorTestCase;
import com.tallevia.model.Plus4Palette;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.AbstractButton;
import javax.swing.JSlider;
import org.junit.jupiter.api.Test;

/** Job 3, choosing the paint channel and its colour, and the channel-to-colour mapping it rests on. */
class PaintChannelPanelTest extends EditorTestCase {

    /** The PaintChannel button of a channel; its tooltip carries the colour its badge shows. */
    private AbstractButton channel(int ch) throws Exception {
        // The panel is looked up in the editor by its field name.
        PaintChannelPanel panel = field(editor, "paintPanel");
        // The tooltip starts with the channel number and a space, as in "2 – FF14 AUX0  $35", so
        // this finds exactly one of the four buttons.
        return find(panel, AbstractButton.class, b -> b.getToolTipText().startsWith(ch + " "));
    }

    /**
     * Clicks the centre of a palette cell. The palette has 16 columns, each 42 px wide, and rows
     * of the panel's dynamic height. For index 0x35 that is column 5 and row 3, so x = 5*42+21 =
     * 231 and y = 3h + h/2.
     */
    private void palette(int index, int button) throws Exception {
        PalettePanel palette = field(editor, "palette");
        int h = field(palette, "CELL_H_DYNAMIC");
        onEdt(() -> palette.dispatchEvent(new MouseEvent(palette, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                (index % 16) * 42 + 21, (index / 16) * h + h / 2, 1, false, button)));
    }

    @Test
    void channelButtonsPaletteClicksAndHeldKeysChooseThePaint() throws Exception {
        // Channel 2 is the block's AUX0 slot.
        AbstractButton aux0 = channel(2);
        onEdt(() -> aux0.doClick());
        palette(0x35, MouseEvent.BUTTON1);
        click(canvas, 14, 20);
        assertEquals(2, pic.getPixel2bpp(14, 20));
        assertEquals(0x35, pic.getAuxColorsAt(14, 20)[0]);
        assertEquals("2 – FF14 AUX0  $35", aux0.getToolTipText());

        // The right button skips the selected channel and writes FF16 of whichever line the editor
        // currently has.
        palette(0x46, MouseEvent.BUTTON3);
        assertEquals(0x46, pic.getFF16Line()[pic.getCurY()]);

        // While 1 is held, the paint is code 1. Releasing it brings back channel 2, the one chosen
        // by button. Both clicks fall in the same 4x2 block, so that block keeps AUX0 0x35 and
        // gets AUX1 0x57.
        key(editor, KeyEvent.KEY_PRESSED, KeyEvent.VK_1, 0);
        palette(0x57, MouseEvent.BUTTON1);
        click(canvas, 12, 20);
        key(editor, KeyEvent.KEY_RELEASED, KeyEvent.VK_1, 0);
        click(canvas, 13, 20);
        assertEquals(1, pic.getPixel2bpp(12, 20));
        assertEquals(0x57, pic.getAuxColorsAt(12, 20)[1]);
        assertEquals(2, pic.getPixel2bpp(13, 20));
        assertEquals(0x35, pic.getAuxColorsAt(13, 20)[0]);
    }

    @Test
    void eachPixelCodeShowsItsOwnColourSlot() throws Exception {
        // Each code gets its own colour, so a value landing in the wrong slot shows up.
        int[] colour = {0x32, 0x45, 0x5A, 0x6D};
        JSlider line = field(editor, "lineSlider");
        // FF15 and FF16 are per line, so the current line is set to 40, the row being painted.
        onEdt(() -> line.setValue(40));
        for (int ch = 0; ch < 4; ch++) {
            AbstractButton b = channel(ch);
            onEdt(() -> b.doClick());
            palette(colour[ch], MouseEvent.BUTTON1);
            // x = 1, 5, 9, 13 lies in four different 4-wide blocks, so the AUX values of one code
            // cannot overwrite another's.
            click(canvas, 4 * ch + 1, 40);
            assertEquals(ch, pic.getPixel2bpp(4 * ch + 1, 40));
            // The tooltip ends in "$" and two hex digits for the channel's colour.
            assertEquals(String.format("$%02X", colour[ch]), b.getToolTipText().substring(b.getToolTipText().length() - 3));
        }
        assertEquals(0x32, pic.getFF15Line()[40]);
        assertEquals(0x45, pic.getAuxColorsAt(5, 40)[1]);
        assertEquals(0x5A, pic.getAuxColorsAt(9, 40)[0]);
        assertEquals(0x6D, pic.getFF16Line()[40]);

        onEdt(() -> line.setValue(41));
        // Paints the canvas into an off-screen image on the event thread so single screen pixels
        // can be sampled.
        BufferedImage img = onEdt(() -> {
            BufferedImage b = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(b.getGraphics());
            return b;
        });
        for (int ch = 0; ch < 4; ch++) {
            // The event is built only for its x and y, which map picture pixel (4*ch+1, 40) to
            // canvas coordinates.
            MouseEvent at = atPixel(canvas, MouseEvent.MOUSE_MOVED, 4 * ch + 1, 40, MouseEvent.NOBUTTON, 0);
            assertEquals(Plus4Palette.getColor(colour[ch]).getRGB(), img.getRGB(at.getX(), at.getY()), "code " + ch);
        }
    }
}
