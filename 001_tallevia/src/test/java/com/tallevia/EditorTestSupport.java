package com.tallevia;

import com.tallevia.model.PictureInfo;
import com.tallevia.ui.EditorCanvas;
import java.awt.Component;
import java.awt.Container;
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
import javax.swing.SwingUtilities;

/** Builds the editor frame as main does and finds its parts, for the tests. */
public final class EditorTestSupport {

    private EditorTestSupport() {}

    /** Points user.home at a folder whose settings choose the dark theme, then builds the frame on the EDT. */
    public static DFLIEditor openEditor(Path home) throws Exception {
        Path dir = Files.createDirectories(home.resolve(".medflistvan"));
        Files.writeString(dir.resolve("settings.properties"), "theme=dark\n");
        System.setProperty("user.home", home.toString());
        return onEdt(DFLIEditor::new);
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

    /** Clicks, on the EDT, the button of an open dialog whose text starts with textStart. */
    public static void clickIn(Container root, String textStart) throws Exception {
        AbstractButton b = onEdt(() -> button(root, textStart));
        if (b == null) throw new AssertionError("No button " + textStart);
        SwingUtilities.invokeLater(b::doClick);
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** openEditor, then shows the frame, so its key bindings are live and the canvas has its size. */
    public static DFLIEditor showEditor(Path home) throws Exception {
        DFLIEditor editor = openEditor(home);
        onEdt(() -> editor.setVisible(true));
        return editor;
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

    /** Dispatches atPixel's event to the canvas on the EDT. */
    public static void mouse(EditorCanvas canvas, int id, int x, int y, int button, int mods) throws Exception {
        MouseEvent e = onEdt(() -> atPixel(canvas, id, x, y, button, mods));
        onEdt(() -> canvas.dispatchEvent(e));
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
}
