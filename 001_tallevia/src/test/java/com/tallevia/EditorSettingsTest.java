/*
 * Checks the settings kept under user.home/.medflistvan. A first start of main with no settings
 * shows the theme chooser, writes theme=light and paints the light background. A later start must
 * read light back without asking, even after the mode was forced to dark. The second test writes
 * UI properties and checks the canvas draws outer area $32 with the rasterline off. It then
 * changes both through Edit > Set and checks the render, the stored file and a newly opened
 * editor.
 */
package com.tallevia;

import static com.tallevia.EditorTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallevia.model.Plus4Palette;
import com.tallevia.ui.EditorCanvas;
import com.tallevia.ui.RetroTheme;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the theme choice on first start and the UI settings under ~/.medflistvan. */
class EditorSettingsTest {

    @TempDir
    Path home;
    DFLIEditor editor;

    @AfterEach
    void close() throws Exception {
        // Disposes the frame and every dialog, so none stays open into the next test.
        if (editor != null) onEdt(editor::dispose);
        for (Window w : Window.getWindows()) if (w instanceof JDialog) onEdt(w::dispose);
    }

    private static Properties read(Path file) throws Exception {
        Properties p = new Properties();
        p.load(new StringReader(Files.readString(file)));
        return p;
    }

    /** Runs main and waits for its frame, without blocking on a dialog main may show first. */
    private static DFLIEditor startedFrame() throws Exception {
        // Polls for up to 5 s; returns null if no shown DFLIEditor frame appears.
        for (int i = 0; i < 200; i++) {
            for (Frame f : Frame.getFrames()) if (f instanceof DFLIEditor && f.isShowing()) return (DFLIEditor) f;
            Thread.sleep(25);
        }
        return null;
    }

    private static BufferedImage render(EditorCanvas canvas) throws Exception {
        return onEdt(() -> {
            BufferedImage b = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Paints the canvas into an off-screen image on the EDT so single pixels can be
            // checked.
            canvas.paint(b.getGraphics());
            return b;
        });
    }

    @Test
    void firstStartAsksForTheThemeAndLaterStartsReadIt() throws Exception {
        // Set before main, so settings are read from and written to the temp folder. No settings
        // file exists yet there, so the chooser appears.
        System.setProperty("user.home", home.toString());
        DFLIEditor.main(new String[0]);
        JDialog chooser = waitForDialog("MeDFLIstvan Editor – Choose UI Theme");
        clickIn(chooser, "Light Studio");
        editor = startedFrame();

        Path settings = home.resolve(".medflistvan/settings.properties");
        assertEquals("light", read(settings).getProperty("theme"));
        assertEquals(new Color(0xF3EFE3), editor.getContentPane().getBackground());
        onEdt(editor::dispose);

        // Forcing dark first means the LIGHT assert below can only pass if main read the stored
        // theme.
        RetroTheme.setThemeMode(RetroTheme.ThemeMode.DARK);
        DFLIEditor.main(new String[0]);
        editor = startedFrame();
        assertNotNull(editor, "a later start shows the frame without asking again");
        assertEquals(RetroTheme.ThemeMode.LIGHT, RetroTheme.getThemeMode());
        assertEquals(new Color(0xF3EFE3), editor.getContentPane().getBackground());
    }

    @Test
    void uiSettingsAreAppliedAndTheSetMenuStoresThem() throws Exception {
        Path ui = home.resolve(".medflistvan/medflistvan-editor.properties");
        Files.createDirectories(ui.getParent());
        Files.writeString(ui, "outerArea.paletteIndex=32\nrasterline.enabled=false\n");
        editor = openEditor(home);
        EditorCanvas canvas = field(editor, "canvas");
        // The picture area is 400 rows high and centred, so top is its first screen row. Column 0
        // of that row shows black while the rasterline is off.
        int top = (canvas.getHeight() - 400) / 2;
        BufferedImage img = render(canvas);
        // The bottom-left corner lies outside the picture, so it shows the outer-area colour $32
        // from the file.
        assertEquals(Plus4Palette.getColor(0x32).getRGB(), img.getRGB(0, img.getHeight() - 1));
        assertEquals(Color.BLACK.getRGB(), img.getRGB(0, top));

        menu(editor, "Edit", "Edit", "Set");
        JDialog set = waitForDialog("Set");
        clickIn(set, "Outer area color");
        pickPaletteCell(0x26);
        clickIn(set, "Rasterline color");
        JDialog raster = waitForDialog("Rasterline color");
        // Per the asserts below, the spinner value 10 ends up as the red part of the rasterline
        // colour (10, 255, 255).
        onEdt(() -> find(raster.getContentPane(), JSpinner.class, s -> true).setValue(10));
        clickIn(raster.getContentPane(), "Apply");
        waitClosed(raster);
        // Turns the rasterline on, since the file started with it off.
        clickIn(set, "Rasterline ON/OFF");
        clickIn(set, "Close");
        waitClosed(set);
        assertEquals(new Color(10, 255, 255).getRGB(), render(canvas).getRGB(0, top));
        // The index is stored as two hex digits, "26".
        assertEquals("26", read(ui).getProperty("outerArea.paletteIndex"));

        // The next start of the editor reads them back into its own canvas.
        onEdt(editor::dispose);
        editor = openEditor(home);
        EditorCanvas next = field(editor, "canvas");
        assertEquals(Plus4Palette.getColor(0x26), next.getOuterAreaColor());
        assertEquals(new Color(10, 255, 255, 255), next.getRasterlineColor());
        assertTrue(next.isRasterlineEnabled());
    }
}
