package com.tallevia;

import com.tallevia.model.PictureInfo;
import com.tallevia.ui.EditorCanvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Builds the editor frame as main does and finds its parts, for the tests. */
public final class EditorTestSupport {

    private EditorTestSupport() {}

    /**
     * Points user.home at a folder whose settings choose the dark theme, then builds and shows the
     * frame on the EDT, as main does.
     */
    public static DFLIEditor openEditor(Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve(".medflistvan"));
        Files.writeString(dir.resolve("settings.properties"), "theme=dark\n");
        System.setProperty("user.home", home.toString());
        return onEdt(() -> {
            DFLIEditor editor = new DFLIEditor();
            editor.setVisible(true);
            return editor;
        });
    }

    public static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    public static void onEdt(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    /** The first component of the type under root, depth first, that matches. */
    public static <T> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) return type.cast(c);
            if (c instanceof Container) {
                T hit = find((Container) c, type, match);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static AbstractButton button(Container root, String textStart) {
        return find(root, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(textStart));
    }

    /** Clicks a button that opens a modal dialog, later on the EDT, and waits for that dialog. */
    public static JDialog clickForDialog(AbstractButton b, String titleStart) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        return waitForDialog(titleStart);
    }

    public static JDialog waitForDialog(String titleStart) throws Exception {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().startsWith(titleStart)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(25);
        }
        throw new AssertionError("No dialog titled " + titleStart);
    }

    /** Waits until the window is no longer showing, e.g. a dialog that a button closes. */
    public static void waitClosed(Window w) throws Exception {
        for (int i = 0; i < 1200 && w.isShowing(); i++) Thread.sleep(25);
        if (w.isShowing()) throw new AssertionError("Still open: " + w);
        onEdt(() -> { });
    }

    /** Clicks a component with the left mouse button, later on the EDT (pressed, released, clicked). */
    public static void mouseClick(Component c) {
        SwingUtilities.invokeLater(() -> {
            long now = System.currentTimeMillis();
            for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                c.dispatchEvent(new MouseEvent(c, id, now, MouseEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
            }
        });
    }

    /** Clicks, on the EDT, the button of an open dialog whose text starts with textStart. */
    public static void clickIn(Container root, String textStart) throws Exception {
        AbstractButton b = onEdt(() -> button(root, textStart));
        if (b == null) throw new AssertionError("No button " + textStart);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks a colour in the open "Choose Plus/4 color" palette dialog, as a user picks one, and waits until it closes. */
    public static void pickPaletteCell(int index) throws Exception {
        JDialog chooser = waitForDialog("Choose Plus/4 color");
        Component cell = onEdt(() -> find(chooser.getContentPane(), JPanel.class,
                p -> p.getLayout() instanceof GridLayout && p.getComponentCount() == 128).getComponent(index));
        mouseClick(cell);
        waitClosed(chooser);
    }

    /** Picks a file in the editor's own file chooser dialog with the given title and approves it. */
    public static void chooseFile(String titleStart, java.io.File file) throws Exception {
        chooseFile(waitForDialog(titleStart), file);
    }

    /** Picks a file in the file chooser of an open dialog, as typing its name and pressing Open/Save does. */
    public static void chooseFile(JDialog dlg, java.io.File file) throws Exception {
        onEdt(() -> {
            javax.swing.JFileChooser fc = find(dlg, javax.swing.JFileChooser.class, c -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    /** Closes the open dialog with the given title, as its OK or close button would. */
    public static void closeDialog(String titleStart) throws Exception {
        JDialog dlg = waitForDialog(titleStart);
        onEdt(dlg::dispose);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * Left-button mouse events on the canvas at picture pixels given as x, y pairs: a press at the
     * first, drags through the rest, a release at the last (a single pair is a click).
     */
    public static void drag(EditorCanvas canvas, int... xy) throws Exception {
        int n = xy.length / 2;
        for (int i = 0; i <= n; i++) {
            int k = Math.min(i, n - 1) * 2;
            int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == n ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
            boolean dragged = id == MouseEvent.MOUSE_DRAGGED;
            mouse(canvas, id, xy[k], xy[k + 1], dragged ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1,
                    dragged ? InputEvent.BUTTON1_DOWN_MASK : 0);
        }
    }

    /** Queues a key press on a component of a shown window, as the keyboard delivers it. */
    public static void key(Component target, int keyCode, int modifiers) {
        SwingUtilities.invokeLater(() -> target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** Disposes every window still open, modal dialogs included, so none blocks the next test. */
    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * A mouse event on the canvas at the middle of picture pixel (x, y), placed as the canvas maps
     * the mouse (picture centred, a pixel 2*zoom wide and zoom high). The button is held on
     * presses and drags; mods adds Ctrl, Alt and the like.
     */
    public static MouseEvent atPixel(EditorCanvas canvas, int id, int x, int y, int button, int mods) throws Exception {
        PictureInfo pic = field(canvas, "pic");
        double zoom = pic.getZoomPercent() / 100.0;
        int offX = (canvas.getWidth() - (int) Math.floor(320 * zoom)) / 2;
        int offY = (canvas.getHeight() - (int) Math.floor(200 * zoom)) / 2;
        if (button != MouseEvent.NOBUTTON && id != MouseEvent.MOUSE_RELEASED) mods |= InputEvent.getMaskForButton(button);
        return new MouseEvent(canvas, id, System.currentTimeMillis(), mods, offX + (int) ((x + 0.5) * 2 * zoom),
                offY + (int) ((y + 0.5) * zoom), 1, false, button);
    }

    /**
     * Dispatches atPixel's event to the canvas later on the EDT, since it may open a modal dialog,
     * then waits until the EDT has handled it.
     */
    public static void mouse(EditorCanvas canvas, int id, int x, int y, int button, int mods) throws Exception {
        MouseEvent e = onEdt(() -> atPixel(canvas, id, x, y, button, mods));
        SwingUtilities.invokeLater(() -> canvas.dispatchEvent(e));
        onEdt(() -> {});
    }

    /** Opens a frame menu (its button's dialog) and clicks one of its entries; waits until the click is handled. */
    public static void menu(DFLIEditor editor, String buttonText, String dialogTitle, String entry) throws Exception {
        JDialog dlg = clickForDialog(onEdt(() -> button(editor.getContentPane(), buttonText)), dialogTitle);
        clickIn(dlg, entry);
        onEdt(() -> {});
    }

    /** A left click (press and release) on picture pixel (x, y): one brush stamp. */
    public static void click(EditorCanvas canvas, int x, int y) throws Exception {
        mouse(canvas, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, 0);
        mouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, 0);
    }

    /** A key press or release (id) on the frame's root pane, which holds the editor's focus. */
    public static void key(DFLIEditor editor, int id, int keyCode, int mods) throws Exception {
        JComponent root = editor.getRootPane();
        onEdt(() -> root.dispatchEvent(new KeyEvent(root, id, System.currentTimeMillis(), mods, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    /** The palette index the canvas shows for a pixel: 0 FF15 of its line, 1 AUX1, 2 AUX0, 3 FF16 of its line. */
    public static int shownIndex(PictureInfo pic, int x, int y) {
        switch (pic.getPixel2bpp(x, y)) {
            case 0: return pic.getFF15Line()[y] & 0xFF;
            case 1: return pic.getAuxColorsAt(x, y)[1];
            case 2: return pic.getAuxColorsAt(x, y)[0];
            default: return pic.getFF16Line()[y] & 0xFF;
        }
    }

    /** shownIndex of every pixel, row by row. */
    public static int[] shownPicture(PictureInfo pic) {
        int[] out = new int[160 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) out[y * 160 + x] = shownIndex(pic, x, y);
        }
        return out;
    }
}
