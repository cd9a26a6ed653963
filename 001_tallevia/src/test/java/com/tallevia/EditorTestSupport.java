package com.tallevia;

import com.tallevia.model.PictureInfo;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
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

    /** openEditor, then shows the frame, as main does, so canvas and dialogs have their sizes and places. */
    public static DFLIEditor showEditor(Path home) throws Exception {
        DFLIEditor editor = openEditor(home);
        onEdt(() -> editor.setVisible(true));
        onEdt(() -> {});
        return editor;
    }

    /** Disposes every window left open, modal dialogs first, on the EDT. */
    public static void disposeAll() throws Exception {
        onEdt(() -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog) w.dispose();
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Sends a mouse event to the middle of picture pixel (x, y) of the editor's canvas, later on the EDT (it may
     * open a modal dialog), then waits until the EDT has handled it. A drag carries button 1 held down.
     */
    public static void canvasMouse(JComponent canvas, int id, int x, int y, int modifiers) throws Exception {
        int zoom = ((PictureInfo) field(canvas, "pic")).getZoomPercent();
        double sx = 2.0 * zoom / 100.0, sy = zoom / 100.0;
        int offX = (canvas.getWidth() - (int) Math.floor(160 * sx)) / 2;
        int offY = (canvas.getHeight() - (int) Math.floor(200 * sy)) / 2;
        int button = id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
        MouseEvent e = new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers | InputEvent.BUTTON1_DOWN_MASK,
                offX + (int) ((x + 0.5) * sx), offY + (int) ((y + 0.5) * sy), 1, false, button);
        SwingUtilities.invokeLater(() -> canvas.dispatchEvent(e));
        onEdt(() -> {});
    }

    /** Press at (x0, y0), drag through the points given as x, y pairs, release at the last one. */
    public static void canvasDrag(JComponent canvas, int x0, int y0, int... path) throws Exception {
        canvasMouse(canvas, MouseEvent.MOUSE_PRESSED, x0, y0, 0);
        int x = x0, y = y0;
        for (int i = 0; i + 1 < path.length; i += 2) {
            x = path[i];
            y = path[i + 1];
            canvasMouse(canvas, MouseEvent.MOUSE_DRAGGED, x, y, 0);
        }
        canvasMouse(canvas, MouseEvent.MOUSE_RELEASED, x, y, 0);
    }

    /** Opens a frame menu (its button's dialog) and clicks one of its entries; waits until the click is handled. */
    public static void menu(DFLIEditor editor, String buttonText, String dialogTitle, String entry) throws Exception {
        JDialog dlg = clickForDialog(onEdt(() -> button(editor.getContentPane(), buttonText)), dialogTitle);
        clickIn(dlg, entry);
        onEdt(() -> {});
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
}
