package com.tallevia;

import com.tallevia.model.PictureInfo;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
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

    /** Picks a file in the file chooser of an open dialog, as typing its name and pressing Open/Save does. */
    public static void chooseFile(JDialog dlg, File file) throws Exception {
        onEdt(() -> {
            JFileChooser fc = find(dlg.getContentPane(), JFileChooser.class, c -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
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
