package com.tallevia.ui;

import static com.tallevia.EditorTestSupport.button;
import static com.tallevia.EditorTestSupport.canvasDrag;
import static com.tallevia.EditorTestSupport.canvasMouse;
import static com.tallevia.EditorTestSupport.clickForDialog;
import static com.tallevia.EditorTestSupport.clickIn;
import static com.tallevia.EditorTestSupport.disposeAll;
import static com.tallevia.EditorTestSupport.field;
import static com.tallevia.EditorTestSupport.find;
import static com.tallevia.EditorTestSupport.menu;
import static com.tallevia.EditorTestSupport.onEdt;
import static com.tallevia.EditorTestSupport.showEditor;
import static com.tallevia.EditorTestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallevia.DFLIEditor;
import com.tallevia.model.PictureInfo;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The canvas tools as the frame arms them, driven by mouse events on the frame's canvas. */
class EditorCanvasToolsTest {

    @TempDir
    Path home;
    DFLIEditor editor;
    EditorCanvas canvas;
    PictureInfo pic;

    @BeforeEach
    void open() throws Exception {
        editor = showEditor(home);
        canvas = field(editor, "canvas");
        pic = field(editor, "pic");
    }

    @AfterEach
    void close() throws Exception {
        disposeAll();
    }

    private void arm(String menuButton, String menuTitle, String entry, String optionsTitle) throws Exception {
        menu(editor, menuButton, menuTitle, entry);
        clickIn(waitForDialog(optionsTitle), "Apply");
        onEdt(() -> {});
    }

    private void selectRectangle(int x0, int y0, int... path) throws Exception {
        menu(editor, "Edit", "Edit", "Select area");
        clickIn(waitForDialog("First select an area."), "Selection type: Rectangle");
        onEdt(() -> {});
        canvasDrag(canvas, x0, y0, path);
    }

    private void assertSelection(int x0, int y0, int x1, int y1) {
        assertTrue(canvas.hasProjectToolRectangleSelection(), "no rectangle selection");
        assertEquals(x0 + "," + y0 + ".." + x1 + "," + y1, canvas.getProjectToolRectX0() + "," + canvas.getProjectToolRectY0()
                + ".." + canvas.getProjectToolRectX1() + "," + canvas.getProjectToolRectY1());
    }

    @Test
    void dragAfterBucketFillPaintsNoBrushPixels() throws Exception {
        // Bucket fill on AUX0 (its default): the blank picture becomes pixel code 2 throughout.
        JDialog options = clickForDialog(button(editor.getContentPane(), "Bucket Fill"), "Bucket Fill");
        clickIn(options, "Apply");
        onEdt(() -> {});
        canvasDrag(canvas, 10, 10, 14, 10, 20, 10);
        assertEquals(2, pic.getPixel2bpp(10, 10));
        assertEquals(2, pic.getPixel2bpp(20, 10), "the drag after the fill painted with the brush");
        assertEquals(2, pic.getPixel2bpp(14, 10), "the drag after the fill painted with the brush");
    }

    @Test
    void rectangleSelectionSpansFromThePressPoint() throws Exception {
        selectRectangle(50, 20, 60, 30, 40, 25, 45, 24);
        assertSelection(45, 20, 50, 24);
    }

    @Test
    void selectAreaAfterArmingTriangleSelects() throws Exception {
        arm("Draw", "Draw", "Triangle", "Draw Triangle");
        selectRectangle(10, 10, 20, 16);
        assertSelection(10, 10, 20, 16);
    }

    @Test
    void lineAfterArmingBoxLeavesNoBoxForTheNextClick() throws Exception {
        arm("Draw", "Draw", "Box", "Draw Box");
        arm("Draw", "Draw", "Line", "Draw Line");
        canvasDrag(canvas, 30, 50, 40, 50);
        assertEquals(2, pic.getPixel2bpp(35, 50), "the line was not drawn");
        JButton paint1 = onEdt(() -> find(editor.getContentPane(), JButton.class,
                b -> b.getToolTipText() != null && b.getToolTipText().startsWith("1 ")));
        onEdt(() -> { paint1.doClick(); });
        canvasDrag(canvas, 60, 80);
        assertEquals(1, pic.getPixel2bpp(60, 80), "the later click did not paint with the brush");
    }

    @Test
    void recolorBlockRefreshesStatusAndBadgesWithTheWrittenColour() throws Exception {
        canvasMouse(canvas, MouseEvent.MOUSE_PRESSED, 9, 0, InputEvent.CTRL_DOWN_MASK);
        JDialog dlg = waitForDialog("Recolor actual");
        JComponent swatch = field(dlg, "swFF15r1");
        SwingUtilities.invokeLater(() -> swatch.dispatchEvent(click(swatch)));
        JDialog chooser = waitForDialog("Choose Plus/4 color");
        JPanel cell = onEdt(() -> find(chooser.getContentPane(), JPanel.class, c -> "#50 (0x32)".equals(c.getToolTipText())));
        onEdt(() -> cell.dispatchEvent(click(cell)));
        JCheckBox ff15Row1 = field(dlg, "cbFF15r1");
        onEdt(() -> { ff15Row1.doClick(); });
        clickIn(dlg, "Apply");
        onEdt(() -> {});
        onEdt(() -> {});
        assertEquals(0x32, pic.getFF15Line()[0] & 0xFF);
        JLabel status = field(editor, "status");
        assertTrue(status.getText().contains("FF15=32"), status.getText());
        JButton badge = onEdt(() -> find(editor.getContentPane(), JButton.class,
                b -> b.getToolTipText() != null && b.getToolTipText().startsWith("0 ")));
        assertTrue(badge.getToolTipText().endsWith("$32"), badge.getToolTipText());
    }

    private static MouseEvent click(JComponent c) {
        return new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1);
    }
}
