/*
 * Builds and runs the main window of a Plus/4 DFLI picture editor: one PictureInfo model and one
 * EditorCanvas are created in the constructor and shared by the palette, paint-channel panel,
 * pointer readout, tool buttons, sliders and every dialog opened from them. Most editing actions
 * follow the same order: push an undo snapshot on the canvas, change the PictureInfo arrays, then
 * call refreshStatusAndRepaint to rewrite the status line, resync the Rasterline slider and
 * repaint. Canvas callbacks (pointer moves, heatmap, recolor pick, selection finished, undo count,
 * brush size) feed the side panels, and keyboard shortcuts on the root pane route into the same
 * methods the buttons use. Theme choice, overlay colors and the last file-chooser folder are kept
 * in properties files under a .medflistvan folder in the user's home. Projects, PRG files and
 * color presets are read and written through the importer, exporter and ProjectIoService helpers.
 */
package com.tallevia;

import com.tallevia.convert.DfliApplyServiceV2;
import com.tallevia.convert.DfliConvertDialogV2;
import com.tallevia.io.FFBackgroundOptimizer;
import com.tallevia.io.Plus4MultiImporter;
import com.tallevia.io.PrgExporter;
import com.tallevia.io.PrgImporter;
import com.tallevia.model.PictureInfo;
import com.tallevia.model.Plus4Palette;
import com.tallevia.ui.AppIconUtil;
import com.tallevia.ui.ColorFilterDialog;
import com.tallevia.ui.EditorCanvas;
import com.tallevia.ui.FillDitherDialog;
import com.tallevia.ui.MagicRasterDialog;
import com.tallevia.ui.PaintChannelPanel;
import com.tallevia.ui.PalettePanel;
import com.tallevia.ui.ProjectIoService;
import com.tallevia.ui.RemapColorBandsDialog;
import com.tallevia.ui.RetroTheme;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Main editor frame. The fields below hold the shared model, the widgets that later methods
 * update, and per-session state that is carried into project files. Many dialogs here are modal,
 * so the statements after their setVisible(true) run only once the dialog has closed.
 */
public class DFLIEditor extends JFrame {

    /**
     * One quick color preset for F2..F6: a display name plus four palette indices (FF15, AUX1,
     * AUX0, FF16) that applyQuickPreset writes to the current raster line and to the two AUX paint
     * slots.
     */
    private static final class QuickPreset {
        String name;
        int ff15;
        int aux1;
        int aux0;
        int ff16;

        /**
         * Each index is masked to its low eight bits, so 0x1F1 becomes 0xF1. A null name becomes
         * an empty string, so later isBlank() checks and file writes never see null.
         */
        QuickPreset(String name, int ff15, int aux1, int aux0, int ff16) {
            this.name = name != null ? name : "";
            this.ff15 = ff15 & 0xFF;
            this.aux1 = aux1 & 0xFF;
            this.aux0 = aux0 & 0xFF;
            this.ff16 = ff16 & 0xFF;
        }
    }

    // Brush size steps
    private static final int[] BRUSH_STEPS = {1, 2, 4, 6, 8, 10, 12, 16, 32, 64};

    // ======================================================
    // Modelldaten
    // ======================================================

    private final PictureInfo pic;

    // ======================================================
    // Core-UI
    // ======================================================

    private final EditorCanvas canvas;
    /**
     * Palette grid on the right. It receives refreshStatusAndRepaint as its change callback, and
     * updatePaletteCellHeight resizes its rows.
     */
    private final PalettePanel palette;
    /**
     * Panel for choosing paint channel 0..3. Its callback sets PictureInfo's current paint, and
     * refreshStatusAndRepaint calls its refresh().
     */
    private final com.tallevia.ui.PaintChannelPanel paintPanel;

    /**
     * Selects the current raster line over 0 to getYs()-1. It is kept in step with PictureInfo's
     * curY both ways: its listener writes curY, and refreshStatusAndRepaint reads curY back into
     * it.
     */
    private final JSlider lineSlider;
    /**
     * Zoom percentage slider, 100..800. The wheel handler and project loading move it with
     * setValue, and its listener passes the value to the canvas.
     */
    private final JSlider zoomSlider;
    /**
     * Single-line status text, rebuilt from PictureInfo on every refreshStatusAndRepaint call.
     */
    private final JLabel status;
    private static final String SETTINGS_DIR_NAME = ".medflistvan";
    private static final String SETTINGS_FILE_NAME = "settings.properties";
    private static final String SETTINGS_KEY_THEME = "theme";

	// UNDO-Button
	private JButton btnUndo;
    /**
     * Opens the Edit chooser. It is also the anchor used to place the Set dialog.
     */
    private JButton btnEdit;
    private JButton btnBrush;           // Brush mode/size button
    /**
     * Second cell of the Pointer panel's third row. showActiveTask writes a shortened text here
     * with the full text as tooltip; the timer and setPointerDisplayInvalid both empty it.
     */
    private JLabel lblActualTaskValue;
    private String activeTaskText = null;
    /**
     * Single-shot five-second timer that clears the task label. showActiveTask stops and replaces
     * it, so only the most recent task text decides when the label clears.
     */
    private javax.swing.Timer activeTaskTimer = null;
    /**
     * Color Presets button; the presets dialog is placed relative to it.
     */
    private JButton btnColorPresets;

  // --- Referenced buttons ---
  private JButton btnFillDither;
    /**
     * Draw button; the Draw chooser opens above it.
     */
    private JButton btnDraw;
    private JButton btnBucketFill;
    /**
     * Set when Fill is pressed while nothing is selected. The canvas selection-finished listener
     * checks it, clears it and then opens the fill action chooser. Selection shortcuts, Deselect
     * and the Cancel buttons clear it, so a selection started another way does not pop up the fill
     * chooser.
     */
    private boolean pendingFillActionAfterSelection = false;

    /**
     * Five quick preset slots. Index 0..4 is bound to F2..F6, and a null slot means empty and
     * makes applyQuickPreset beep. The array length is also the number of presets copied to
     * project state.
     */
    private final QuickPreset[] quickPresets = new QuickPreset[5];

// ====== Project persistence state ======
private ProjectIoService.ProjectMagicRasterState magicRasterProjectState = null;
	/* === PROJECT FILE =============================================== */
	/** Currently loaded/saved project file */
	private File currentProjectFile = null;
    /**
     * Last Fill/Pattern dialog state. It is read back when the dialog closes, given to the dialog
     * as its initial state next time, and saved to or restored from project files.
     */
    private ProjectIoService.ProjectFillPatternState fillPatternProjectState = null;
    /**
     * Hex label, channel label and color patch of the Pointer panel. buildPointerPanel creates
     * them, so the pointer update methods null-check them in case they run before that.
     */
    private JLabel lblActualHex;
    private JLabel lblColorIndicator;
    private JPanel pnlActualColor;

    /**
     * Returns the platform's menu shortcut modifier (Command on macOS, Ctrl elsewhere). If the
     * toolkit call fails, for example with a HeadlessException, it falls back to Ctrl so shortcuts
     * still get a modifier.
     */
    private static int getPlatformMenuShortcutMask() {
        try {
            return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        } catch (Throwable ex) {
            return InputEvent.CTRL_DOWN_MASK;
        }
    }

    /**
     * Binds a shortcut with no extra modifier; the four-argument form adds the Ctrl duplicate
     * where needed.
     */
    private static void putPlatformMenuShortcut(InputMap inputMap, int keyCode, String actionName) {
        putPlatformMenuShortcut(inputMap, keyCode, 0, actionName);
    }

    // Binds the platform shortcut modifier and, where it differs, plain Ctrl as well.
    private static void putPlatformMenuShortcut(InputMap inputMap, int keyCode, int extraMask, String actionName) {
        // A null map or a null action name does nothing.
        if (inputMap == null || actionName == null) {
            return;
        }
        // On macOS the platform mask is META_DOWN_MASK, so Cmd plus the key is bound here and Ctrl
        // plus the key is added next. On other systems both masks equal CTRL_DOWN_MASK and only
        // one binding is made. extraMask, such as SHIFT_DOWN_MASK for Shift+Z redo, is OR-ed into
        // both masks.
        int platformMask = getPlatformMenuShortcutMask() | extraMask;
        inputMap.put(KeyStroke.getKeyStroke(keyCode, platformMask), actionName);
        int legacyCtrlMask = InputEvent.CTRL_DOWN_MASK | extraMask;
        if (legacyCtrlMask != platformMask) {
            inputMap.put(KeyStroke.getKeyStroke(keyCode, legacyCtrlMask), actionName);
        }
    }

	/* === CONFIG ===================================================== */
	/** UI config (key=value) – used for grid colors etc. */
	private final Properties uiConfig = new Properties();
    /**
     * Grid, overlay, outer-area and last-folder settings live in their own properties file next to
     * settings.properties. This initializer runs before the constructor body, so
     * getUserSettingsFile can create the .medflistvan folder before the theme dialog appears.
     */
    private final File uiConfigFile = getUserSettingsFile("medflistvan-editor.properties");

    /**
     * Bordered row with a bold title and a trailing colon on the left and the given control in the
     * remaining space. A slider passed in also gets the theme's slider styling. Used for the
     * Rasterline Y and Zoom rows.
     */
    private static class Labeled extends JPanel {
        Labeled(String title, JComponent inner) {
            super(new BorderLayout(6, 0));
            setOpaque(true);
            setBackground(RetroTheme.BG);
            setForeground(RetroTheme.TEXT);
            setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(RetroTheme.BORDER, 1), new EmptyBorder(4, 6, 4, 6)));
            JLabel l = new JLabel(title + ": ");
            l.setForeground(RetroTheme.HEADER);
            l.setFont(l.getFont().deriveFont(Font.BOLD, 12f));
            if (inner instanceof JSlider s) {
                RetroTheme.styleSlider(s);
            }
            add(l, BorderLayout.WEST);
            add(inner, BorderLayout.CENTER);
        }
    }

    /**
     * Builds the whole window, and the order matters. The theme is chosen before anything is
     * styled. Status and canvas exist before the listeners that refresh them can fire. The UI
     * config is loaded before it is pushed into the canvas. clearGfxAll and the first refresh run
     * only after the palette, sliders and menu are in place, because refreshStatusAndRepaint uses
     * canvas, palette and status without null checks.
     */
    public DFLIEditor() {
        // Initial title; updateWindowTitleFromProject replaces it at the end of the constructor.
        super("MeDFLIstvan Editor v2.00 - Tallevia");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // When no theme has been saved yet, this blocks on a modal theme chooser. The mode is set
        // before any RetroTheme styling call below.
        RetroTheme.setThemeMode(resolveStartupTheme());
        setLayout(new BorderLayout());
        RetroTheme.styleRootPane(getRootPane());
        getContentPane().setBackground(RetroTheme.BG);
        getContentPane().setBackground(RetroTheme.BG);
        AppIconUtil.applyAppIcon(this);

        // The one picture model shared by every panel and dialog. The pointer, clear and refill
        // code address it as 160 by 200 two-bit pixels, while the raster-line loops use getYs().
        pic = new PictureInfo(320, 200);
        // Created before the canvas listeners, because refreshStatusAndRepaint writes to it.
        status = new JLabel();

        // Core components first (others reference these during callbacks)
        canvas = new EditorCanvas(pic);
        // Runs when the user finishes a selection on the canvas. It only acts if the Fill button
        // armed pendingFillActionAfterSelection, and it clears the flag first so a second finish
        // does not reopen the chooser. invokeLater defers the modal fill chooser so the canvas
        // finishes its own mouse handling before the dialog blocks. The selection is checked again
        // because it may have been cleared in between.
        canvas.setToolSelectionFinishedListener(() -> {
            if (!pendingFillActionAfterSelection)
                return;
            pendingFillActionAfterSelection = false;
            SwingUtilities.invokeLater(() -> {
                if (canvas != null && canvas.hasToolSelection()) {
                    showFillActionSelectorDialog();
                }
            });
        });

        // Keep DFLI paint usage indicators synced from the canvas state-machine.
        canvas.setHeatmapListener(() -> {
            // The status text is refreshed first so it shows the new heatmap state, then the
            // heatmap state is posted as the active task.
            refreshStatusAndRepaint();
            showHeatmapActualTask();
        });

        // Keep pixel position + hovered DFLI color table row in sync with brush movement.
        canvas.setPointerPixelChangedListener((x, y) -> {
            // The canvas reports picture pixel coordinates directly, so this path skips the
            // mouse-to-pixel conversion in updatePointerFromMouse.
            updatePointerFromCanvasPixel(x, y);
            refreshStatusAndRepaint();
        });

        // Report the picked recolor source index.
        canvas.setBrushRecolorSourcePickedListener(srcIdx -> {
            // The picked palette index is shown in the task label as $XX, masked to 0..255.
            showRecolorSourcePickedTask(srcIdx);
            // Update the Brush button label.
            updateBrushButtonLabel(btnBrush);
            refreshStatusAndRepaint();
        });

        // Load UI settings and apply them to the canvas.
        loadUiConfig();
        // Must follow loadUiConfig. It reads the grid, selection, heatmap, rasterline and
        // outer-area colors from uiConfig and falls back to built-in defaults for any bad value.
        applyUiConfigToCanvas();

        // Both plain moves and drags update the Pointer panel, so the readout follows the cursor
        // while painting too. These events carry canvas component coordinates.
        canvas.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                updatePointerFromMouse(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                updatePointerFromMouse(e);
            }
        });

        // The canvas sits in a scroll pane so zoom levels larger than the window can be scrolled.
        JScrollPane scroller = new JScrollPane(canvas);
        RetroTheme.styleScrollPane(scroller);
        add(scroller, BorderLayout.CENTER);

        // Palette edits call refreshStatusAndRepaint, so the status line and canvas show the new
        // color at once.
        palette = new PalettePanel(pic, this::refreshStatusAndRepaint);
        JScrollPane paletteScroll = new JScrollPane(palette, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // Scroll step of 29 pixels (16 + 13) per arrow click or wheel unit.
        paletteScroll.getVerticalScrollBar().setUnitIncrement(16 + 13);

        RetroTheme.styleScrollPane(paletteScroll);
        JScrollPane psVertScroll = paletteScroll;
        psVertScroll.getVerticalScrollBar().setUnitIncrement(16 + 13);

        // Pointer information below palette
        JPanel pointerPanel = buildPointerPanel();
        // Section styling is applied to the outer panel after buildPointerPanel has already given
        // its own rows their colors.
        RetroTheme.styleSectionPanel(pointerPanel);

        // Editing tool buttons
        btnUndo = bigButton("Undo × 0");
        // Starts disabled because the history is empty. The canvas undo listener and
        // updateUndoButtonFromCanvas keep the text and enabled state in step with the undo depth.
        btnUndo.setEnabled(false);

        // performUndo returns false when there is nothing to undo, and then nothing changes. After
        // a real undo the saved Magic Raster state is dropped and the label is rebuilt from the
        // remaining count, so three snapshots leave 'Undo × 2'.
        btnUndo.addActionListener(e -> {
            if (canvas.performUndo()) {
                clearMagicRasterStateAfterHistoryChange();
                int left = canvas.getUndoCount();
                btnUndo.setText("Undo × " + left);
                btnUndo.setEnabled(left > 0);
                refreshStatusAndRepaint();
            }
        });

        // Canvas callback with the current undo depth. It keeps the button correct after paint
        // strokes and other history changes made inside the canvas.
        canvas.setUndoListener(count -> {
            btnUndo.setText("Undo × " + count);
            btnUndo.setEnabled(count > 0);
        });

        // The redo depth is not used here; the Edit chooser reads getRedoCount() itself when it
        // opens.
        canvas.setRedoListener(count -> {
            // Redo count is not displayed
        });

        // Opens the Edit chooser (undo, redo, selection, clipboard, clear, refill, Set, optimize),
        // which is placed above the Fill button.
        btnEdit = bigButton("Edit  ▶");
        btnEdit.setFocusPainted(false);
        btnEdit.addActionListener(e -> showEditSelectorDialog());

        // Remap Color Bands button
        JButton btnRemap = bigButton("Remap Color Bands");
        // Opens the band remap dialog on the shared picture. Its callback pushes one undo snapshot
        // and updates the Undo label; refreshStatusAndRepaint runs once setVisible returns.
        btnRemap.addActionListener(e -> {
            RemapColorBandsDialog dlgRemap = new RemapColorBandsDialog(this, pic, () -> {
                // Record a single history entry for the whole remap operation.
                canvas.pushUndoSnapshot();
                int left = canvas.getUndoCount();
                btnUndo.setText("Undo × " + left);
                btnUndo.setEnabled(left > 0);
            });
            com.tallevia.ui.RetroTheme.styleDialogTree(dlgRemap);
            dlgRemap.setVisible(true);
            refreshStatusAndRepaint();
        });

        // Brush mode toolbox button
        JPanel brushPanel = new JPanel(new BorderLayout(4, 0));
        // The label shows brush mode and size. The button sits in brushPanel so it fills its grid
        // cell like the others.
        btnBrush = bigButton("Brush");
        btnBrush.setFocusPainted(false);
        updateBrushButtonLabel(btnBrush);

        // A click opens Brush settings placed relative to the button; Ctrl/Cmd+M opens the same
        // dialog at the mouse instead.
        btnBrush.addActionListener(e -> showBrushSettingsDialog(btnBrush));
        brushPanel.add(btnBrush, BorderLayout.CENTER);
        // Keep brush button label in sync with brush size (e.g. via keyboard +/-)
        canvas.setBrushSizeListener(s -> updateBrushButtonLabel(btnBrush));

        // Opens the color filter; on apply the dialog's callback records an undo snapshot.
        JButton btnColorFilter = bigButton("Color Filter");
        btnColorFilter.addActionListener(e -> showColorFilterDialog());

        // Opens the FF14/FF15/FF16 optimizer dialog, which can also force a fixed FF15 index.
        JButton btnOptimizeFF = bigButton("Optimize FF14/FF15/FF16");
        btnOptimizeFF.addActionListener(e -> showFFBackgroundOptimizerDialog());

        // Opens the Bucket Fill options; Ctrl/Cmd+B opens the same dialog.
        btnBucketFill = bigButton("Bucket Fill");
        btnBucketFill.setFocusPainted(false);
        btnBucketFill.addActionListener(e -> showDrawBucketOptionsDialog());

        // Opens the Magic Raster dialog, seeded with the last state kept in
        // magicRasterProjectState.
        JButton btnMagicRaster = bigButton("Magic Raster Tool");
        btnMagicRaster.addActionListener(e -> showMagicRasterDialog());
        btnFillDither = bigButton("Fill with Color or Pattern  ▶");
        btnFillDither.setFocusPainted(false);
        // With an existing selection the fill chooser opens at once. Without one the flag is armed
        // and the selection-type chooser opens; the canvas selection-finished listener then opens
        // the fill chooser after the user has drawn the area.
        btnFillDither.addActionListener(ev -> {
            if (canvas != null && canvas.hasToolSelection()) {
                pendingFillActionAfterSelection = false;
                showFillActionSelectorDialog();
            } else {
                pendingFillActionAfterSelection = true;
                showFillSelectionTypeDialog();
            }
        });
        // Opens the Draw shape chooser above this button.
        btnDraw = bigButton("Draw  ▶");
        btnDraw.setFocusPainted(false);
        btnDraw.addActionListener(ev -> showDrawActionSelectorDialog());

        btnColorPresets = bigButton("Color Presets  ▶");
        btnColorPresets.setFocusPainted(false);
        btnColorPresets.addActionListener(e -> showColorPresetsDialog());

        // Tools section compact 2-column layout
        JPanel toolsGrid = new JPanel(new GridLayout(5, 2, 8, 8));
        // Five rows by two columns, filled left to right and top to bottom in add order, so moving
        // an add call moves the button.
        RetroTheme.stylePanel(toolsGrid);
        // Row 1: Undo | Edit
        toolsGrid.add(btnUndo);
        toolsGrid.add(btnEdit);
        // Row 2: Remap Color Bands | Brush
        toolsGrid.add(btnRemap);
        toolsGrid.add(brushPanel);
        // Row 3: Color Filter | Bucket Fill
        toolsGrid.add(btnColorFilter);
        toolsGrid.add(btnBucketFill);
        // Row 4: Color Presets | Magic Raster Tool
        toolsGrid.add(btnColorPresets);
        toolsGrid.add(btnMagicRaster);
        // Row 5: Fill with color or pattern | Draw
        toolsGrid.add(btnFillDither);
        toolsGrid.add(btnDraw);

        // Vertical stack of header, small gap and button grid.
        JPanel toolsSection = new JPanel();
        toolsSection.setLayout(new BoxLayout(toolsSection, BoxLayout.Y_AXIS));
        RetroTheme.styleSectionPanel(toolsSection);
        toolsSection.add(makeSectionHeader("Tools"));
        toolsSection.add(Box.createVerticalStrut(4));
        toolsSection.add(toolsGrid);

        // I/O buttons
        JPanel ioButtons = new JPanel(new GridLayout(2, 2, 8, 8));
        // Two by two grid holding Import, Export, Convert and Project I/O in add order.
        RetroTheme.stylePanel(ioButtons);
        JButton btnImport = bigButton("Import PRG  ▶");
        JButton btnExport = bigButton("Export PRG+ASM+PNG");

        // Builds a small modal chooser on each click with one button per import format. Each
        // button closes the chooser before it runs its import, so the chooser is gone when the
        // file chooser opens.
        btnImport.addActionListener(e -> {
            // Choose which import algorithm to run.
            JDialog dlg = new JDialog(this, "Import PRG", true);
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel root = new JPanel(new BorderLayout(8, 8));
  RetroTheme.styleDialogRoot(root);

            JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));
            RetroTheme.styleSelectorPanel(grid);

            // Helper that adds a themed button which first disposes the chooser and then runs the
            // given import method.
            java.util.function.BiConsumer<String, Runnable> addImportButton = (label, action) -> {
                JButton b = new JButton(label);
                RetroTheme.styleButton(b);
                b.addActionListener(ev -> {
                    dlg.dispose();
                    action.run();
                });
                grid.add(b);
            };

            // The main-layout import clears the picture and starts a fresh undo history; the two
            // MC imports write straight into the current picture.
            addImportButton.accept("Import PRG – Istvanv DFLI (main)", this::doImport);
            addImportButton.accept("Import PRG – Multi Botticelli (MC → DFLI)", this::doImportMultiBotticelli);
            addImportButton.accept("Import PRG – Istvanv Multicolor (MC → DFLI)", this::doImportIstvanvMulticolor);

            root.add(grid, BorderLayout.CENTER);
            dlg.setContentPane(root);
  RetroTheme.styleDialogTree(dlg);
            dlg.pack();
            dlg.setLocationRelativeTo(btnImport);
            dlg.setVisible(true);
        });

        // Writes PRG and ASM files side by side plus a PNG through PrgExporter.
        btnExport.addActionListener(e -> doExport());

        // Opens the image-to-DFLI converter; its result replaces the picture after an undo
        // snapshot.
        JButton btnConvertDfli = bigButton("Convert Image to DFLI  ▶");
        btnConvertDfli.addActionListener(e -> showDfliConvertDialog());

        ioButtons.add(btnImport);
        ioButtons.add(btnExport);
        ioButtons.add(btnConvertDfli);

        // Project IO
        JButton btnProjectIo = bigButton("Project I/O  ▶");
        // The button itself is passed as anchor, so the Save/Load chooser opens above it.
        btnProjectIo.addActionListener(e -> showProjectIoDialog(btnProjectIo));
        ioButtons.add(btnProjectIo);

        JPanel ioSection = new JPanel();
        ioSection.setLayout(new BoxLayout(ioSection, BoxLayout.Y_AXIS));
        RetroTheme.styleSectionPanel(ioSection);

        ioSection.add(makeSectionHeader("I/O"));
        ioSection.add(Box.createVerticalStrut(4));
        ioSection.add(ioButtons);

// Wire PaintChannel panel with painter callback
        paintPanel = new PaintChannelPanel(pic, (idx) -> {
            // The chosen channel becomes PictureInfo's current paint, which the status line and
            // the heatmap text read back.
            pic.setCurrentPaint(idx);
            refreshStatusAndRepaint(); // just repaint; update usage next cycle
        });

        JPanel paintWrapper = new JPanel();
        paintWrapper.setLayout(new BoxLayout(paintWrapper, BoxLayout.Y_AXIS));
        RetroTheme.styleSectionPanel(paintWrapper);
        if (paintPanel != null) {
            paintPanel.setOpaque(true);
            paintPanel.setBackground(RetroTheme.BG);
        }
        paintWrapper.add(makeSectionHeader("PaintChannel"));
        paintWrapper.add(Box.createVerticalStrut(4));
        paintWrapper.add(paintPanel);

        // Right column from top to bottom: palette, Pointer, Tools, I/O and PaintChannel, with
        // 1-pixel struts between them.
        JPanel eastTop = new JPanel();
        eastTop.setLayout(new BoxLayout(eastTop, BoxLayout.Y_AXIS));
        RetroTheme.styleSectionPanel(eastTop);
        eastTop.add(paletteScroll); // must be added first to ensure it stays on top
        eastTop.add(Box.createVerticalStrut(1));
        eastTop.add(pointerPanel);
        eastTop.add(Box.createVerticalStrut(1));
        eastTop.add(toolsSection);
        eastTop.add(Box.createVerticalStrut(1));
        eastTop.add(ioSection);
        eastTop.add(Box.createVerticalStrut(1));
        eastTop.add(paintWrapper);

        // Holds eastTop in its centre; the column goes on the frame's east side, next to the
        // canvas.
        JPanel eastColumn = new JPanel(new BorderLayout(0, 2));
        RetroTheme.styleSectionPanel(eastColumn);
        eastColumn.add(eastTop, BorderLayout.CENTER);
        add(eastColumn, BorderLayout.EAST);

        // Recompute palette cell height whenever the east column is resized
        java.awt.event.ComponentAdapter palResize = new java.awt.event.ComponentAdapter() {
            // invokeLater defers the work so the new sizes are final before the cell height is
            // derived from the content pane height. The adapter is attached to three nested
            // components, so one window resize can run it several times, each time with the same
            // result.
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                SwingUtilities.invokeLater(() -> {
                    updatePaletteCellHeight();
                    palette.revalidate();
                    palette.repaint();
                    paletteScroll.revalidate();
                    paletteScroll.repaint();
                    eastTop.revalidate();
                    eastTop.repaint();
                    eastColumn.revalidate();
                    eastColumn.repaint();
                });
            }
        };
        // Listening on the column, its content and the palette scroll pane also catches resizes
        // that reach only some of them.
        eastColumn.addComponentListener(palResize);
        eastTop.addComponentListener(palResize);
        paletteScroll.addComponentListener(palResize);

        // Initial size kick
        SwingUtilities.invokeLater(() -> {
            // Runs once the current event finishes, by which time main has called setVisible. If
            // the content pane still has height 0, updatePaletteCellHeight leaves the cell height
            // unchanged.
            updatePaletteCellHeight();
            palette.revalidate();
            palette.repaint();
            paletteScroll.revalidate();
            paletteScroll.repaint();
            eastTop.revalidate();
            eastTop.repaint();
            eastColumn.revalidate();
            eastColumn.repaint();
        });

        lineSlider = new JSlider(0, pic.getYs() - 1, 0);
        lineSlider.addChangeListener(e -> {
            if (!lineSlider.getValueIsAdjusting()) {
                pic.setCurY(lineSlider.getValue());
                refreshStatusAndRepaint();
            }
        });
        // Zoom is a percentage from 100 to 800, starting at the picture's zoom. Keep these bounds
        // in line with the clamp in the wheel handler.
        zoomSlider = new JSlider(100, 800, pic.getZoomPercent());
        zoomSlider.setPaintTicks(true);
        zoomSlider.setMajorTickSpacing(100);
        zoomSlider.setMinorTickSpacing(25);
        // Fires for user drags and for setValue calls from the wheel handler and project loading,
        // so every path sends the zoom to the canvas.
        zoomSlider.addChangeListener(e -> {
            int val = zoomSlider.getValue();
            canvas.setZoomPercent(val);
            refreshStatusAndRepaint();
        });
        // Mouse wheel over the canvas adjusts zoom by steps of 25%
        canvas.addMouseWheelListener(e -> {
            // Example: at 775 % one notch up gives 800. The next notch computes 825, which is
            // clamped to 800, equals the current value and leaves the slider untouched.
            int rotation = e.getWheelRotation();
            // Wheel up (negative) = zoom in (+), Wheel down (positive) = zoom out (-)
            int step = 25;
            int current = zoomSlider.getValue();
            int delta = (rotation > 0) ? -step : step;
            int next = Math.max(100, Math.min(800, current + delta));
            if (next != current) {
                zoomSlider.setValue(next);
            }
        });
        RetroTheme.styleSlider(lineSlider);
        RetroTheme.styleSlider(zoomSlider);
        RetroTheme.styleStatusLabel(status);

        // South: Row slider + zoom, and status
        JPanel south = new JPanel(new BorderLayout(8, 4));
        // Bottom strip: the two labelled sliders side by side, with the status line below them.
        RetroTheme.styleSectionPanel(south);
        south.setBorder(new EmptyBorder(6, 8, 6, 8));
        JPanel southTop = new JPanel(new GridLayout(1, 2, 12, 0));
        RetroTheme.styleSectionPanel(southTop);
        southTop.add(new Labeled("Rasterline Y", lineSlider));
        southTop.add(new Labeled("Zoom %", zoomSlider));
        south.add(southTop, BorderLayout.CENTER);
        south.add(status, BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);

        // Menu with Help / About and Exit.
        JMenuBar menuBar = buildMenu();
  RetroTheme.styleMenuBar(menuBar);
        setJMenuBar(menuBar);

        // Initial window size; the palette cell height adapts to it later.
        setSize(1270, 900);

        // --- Keyboard shortcuts: D/G toggles + arrow key row control + brush size +/- ---
        JRootPane root = getRootPane();
        // WHEN_IN_FOCUSED_WINDOW bindings fire whichever component inside this frame has focus, as
        // long as the frame is the focused window. Modal dialogs are separate windows and do not
        // trigger them.
        javax.swing.InputMap im = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap am = root.getActionMap();

        // DFLI grid overlay toggle
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_D, 0), "toggleDfliGrid");
        // Plain D toggles the DFLI grid. Ctrl/Cmd+D is a separate keystroke, bound further down to
        // deselect.
        am.put("toggleDfliGrid", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                canvas.toggleDfliGrid();
            }
        });

        // Pixel grid overlay toggle
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_G, 0), "togglePixelGrid");
        // Plain G toggles the pixel grid overlay on the canvas.
        am.put("togglePixelGrid", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                canvas.togglePixelGrid();
            }
        });

        // Raster row stepping: Up/Down = ±1, Left/Right = ±10
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, 0), "curY_up");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0), "curY_down");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 0), "curY_up10");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, 0), "curY_down10");
        am.put("curY_up", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustCurY(-1);
            }
        });
        am.put("curY_down", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustCurY(1);
            }
        });
        am.put("curY_up10", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustCurY(-10);
            }
        });
        am.put("curY_down10", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustCurY(10);
            }
        });

        // Brush size: '+' / '-' (numeric keypad)
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ADD, 0), "brush_plus");
        // VK_ADD and VK_SUBTRACT are the numeric keypad keys; adjustBrushSize steps through
        // BRUSH_STEPS.
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_SUBTRACT, 0), "brush_minus");
        am.put("brush_plus", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustBrushSize(+1);
            }
        });
        am.put("brush_minus", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                adjustBrushSize(-1);
            }
        });

        // --- Shortcut system (F1 help + cheat sheet + actions) ---

        // F1: Open cheat sheet window
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F1, 0), "help_shortcuts");
        // F1 opens Help / About on its Shortcuts tab.
        am.put("help_shortcuts", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutHelpShortcuts();
            }
        });

        // Copy / Paste / Cut
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_C, "copy_selection");
        // Each of these is bound with the platform modifier and, on macOS, with Ctrl as well.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_V, "paste_clipboard");
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_X, "cut_selection");

        am.put("copy_selection", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutCopy();
            }
        });
        am.put("paste_clipboard", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutPaste();
            }
        });
        am.put("cut_selection", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutCut();
            }
        });

// Undo / Redo
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_U, "undo_custom");
        // U and Z both undo; their two action names lead to the same method.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_Z, "undo_standard");

        // Redo has three bindings, R, Y and Shift+Z, each with the platform modifier.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_R, "redo_custom");
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_Y, "redo_standard_y");
        // The Shift variant passes SHIFT_DOWN_MASK as extra modifier, so Cmd+Shift+Z and
        // Ctrl+Shift+Z are different keystrokes from plain Z, which undoes.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_Z,
                java.awt.event.InputEvent.SHIFT_DOWN_MASK, "redo_standard_shiftz");

        am.put("undo_custom", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutUndo();
            }
        });
        am.put("undo_standard", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutUndo();
            }
        });
        am.put("redo_custom", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutRedo();
            }
        });
        am.put("redo_standard_y", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutRedo();
            }
        });
        am.put("redo_standard_shiftz", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutRedo();
            }
        });



        // Selection tools
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_F, "freehand_selection");
        // F starts freehand selection, Q rectangle selection and D clears the selection; each of
        // them cancels a pending fill chooser.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_Q, "square_selection");
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_D, "deselect_selection");
        am.put("freehand_selection", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutFreehandSelection();
            }
        });
        am.put("square_selection", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutSquareSelection();
            }
        });
        am.put("deselect_selection", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutDeselect();
            }
        });

        // Edit clipboard
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_E, "edit_clipboard");
        // Opens the clipboard editor only when a clipboard stamp exists, and beeps otherwise.
        am.put("edit_clipboard", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutEditClipboard();
            }
        });

        // Bucket fill and brush mode (brush mode bound with and without Shift)
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_B, "bucket_fill");
        // M with or without Shift opens Brush settings at the mouse pointer.
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_M, "brush_mode");
        putPlatformMenuShortcut(im, java.awt.event.KeyEvent.VK_M, java.awt.event.InputEvent.SHIFT_DOWN_MASK, "brush_mode_shift");
        // The bucket shortcut opens the same options dialog as the Bucket Fill button.
        am.put("bucket_fill", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutBucket();
            }
        });
        am.put("brush_mode", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutBrushMode();
            }
        });
        am.put("brush_mode_shift", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                doShortcutBrushMode();
            }
        });

        // Color preset quick-apply: F2..F6 apply quick presets 0..4
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F2, 0), "color_preset_apply_f2");
        // F2..F6 map to quick preset slots 0..4; an empty slot beeps.
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F3, 0), "color_preset_apply_f3");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F4, 0), "color_preset_apply_f4");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F5, 0), "color_preset_apply_f5");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F6, 0), "color_preset_apply_f6");

        am.put("color_preset_apply_f2", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyQuickPreset(0);
            }
        });
        am.put("color_preset_apply_f3", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyQuickPreset(1);
            }
        });
        am.put("color_preset_apply_f4", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyQuickPreset(2);
            }
        });
        am.put("color_preset_apply_f5", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyQuickPreset(3);
            }
        });
        am.put("color_preset_apply_f6", new javax.swing.AbstractAction() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                applyQuickPreset(4);
            }
        });

        // Starts from a cleared picture and triggers the first full refresh; everything
        // refreshStatusAndRepaint touches exists by this point.
        clearGfxAll();
        // Centres the frame on screen, after its size has been set.
        setLocationRelativeTo(null);

        // Update the window title
        updateWindowTitleFromProject();

        refreshStatusAndRepaint();

        // Restore hotkey focus when the window opens or gains focus.
        addWindowListener(new java.awt.event.WindowAdapter() {
            // Once the frame opens, focus goes to the root pane so the keyboard shortcuts work
            // without a first click.
            @Override
            public void windowOpened(java.awt.event.WindowEvent e) {
                restoreMainHotkeyFocus();
            }
        });
        // Focus is also pulled back to the root pane each time the window regains focus, for
        // example after a modal dialog closes.
        addWindowFocusListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowGainedFocus(java.awt.event.WindowEvent e) {
                restoreMainHotkeyFocus();
            }
        });
        // Deferred kick (after show + layout settle).
        javax.swing.SwingUtilities.invokeLater(this::restoreMainHotkeyFocus);
        // The nested invokeLater runs one event later than the plain call above, after events
        // queued while the window was shown and laid out.
        javax.swing.SwingUtilities.invokeLater(
                () -> javax.swing.SwingUtilities.invokeLater(this::restoreMainHotkeyFocus));
    }
	/**
	 * Picture X/Y readout, written with three-digit zero padding, or '---' outside the picture.
	 */
	private JLabel lblCursX;
	private JLabel lblCursY;

	/**
	 * DFLI block row and column, which are y/2 and x/4 of the picture pixel.
	 */
	private JLabel lblDFLIRow;
	private JLabel lblDFLICol;


	/**
	 * Builds the Pointer section: a header; row one with X, Y, DFLI row and column; row two with
	 * color patch, hex value and paint channel; row three with the running task text. Each row is
	 * a four-cell GridLayout whose height is capped, so the enclosing BoxLayout does not stretch
	 * it when the column grows.
	 */
	private JPanel buildPointerPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(4, 0, 0, 0));
        p.add(makeSectionHeader("Pointer"));
        p.add(Box.createVerticalStrut(1));

		// ==========================================
		// Zeile 1 – Koordinaten
		// ==========================================
		JPanel row1 = new JPanel(new GridLayout(1, 4, 8, 3));
		// The starting texts matter: stylePointerPanelDarkStudio chooses each label's color once,
		// from the text the label holds when it runs.
		lblCursX = new JLabel("Actual X: ---");
		lblCursX.setFont(lblCursX.getFont().deriveFont(Font.BOLD, 14f));
		lblCursY = new JLabel("Actual Y: ---");
		lblCursY.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

		// A text starting with 'DFLI' gives this label the header color, while the X/Y labels get
		// the accent color.
		lblDFLIRow = new JLabel("DFLI Row: --");
		lblDFLIRow.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

		lblDFLICol = new JLabel("DFLI Column: --");
		lblDFLICol.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

		row1.add(lblCursX);
		row1.add(lblCursY);
		row1.add(lblDFLIRow);
		row1.add(lblDFLICol);

		// Caps the row's maximum height at its current preferred height, so it must run after the
		// four labels are added.
		lockPreferredHeight(row1);
		p.add(row1);

		// ==========================================
		// Zeile 2 – Farbe / Hex / Farbquelle
		// ==========================================
		JPanel row2 = new JPanel(new GridLayout(1, 4, 8, 3));
		// Bold 14-point font shared by the labels of the lower two rows.
		Font f = row2.getFont().deriveFont(Font.BOLD, 14f);
		// Spalte 1: Label + direkt danebenliegendes Farb-Rechteck
		JPanel cell1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JLabel lblActualTitle = new JLabel("Actual color: ");
		lblActualTitle.setFont(f);

		// Fixed 24×16 patch whose background becomes the Plus/4 color under the pointer.
		// Preferred, minimum and maximum sizes are equal, so FlowLayout keeps it at that size.
		pnlActualColor = new JPanel();
		pnlActualColor.setPreferredSize(new Dimension(24, 16));
		pnlActualColor.setMinimumSize(new Dimension(24, 16));
		pnlActualColor.setMaximumSize(new Dimension(24, 16));
		pnlActualColor.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));

		cell1.add(lblActualTitle);
		cell1.add(pnlActualColor);

		// Spalte 2: reiner Hex-Wert
		JPanel cell2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Starts at $00; updatePointerFromCanvasPixel writes the palette index under the pointer
		// here as two hex digits.
		lblActualHex = new JLabel("Hex: $00");
		lblActualHex.setFont(f);
		cell2.add(lblActualHex);

		// Spalte 3: Title "Actual PaintChannel:"
		JPanel cell3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JLabel lblIndicatorTitle = new JLabel("Actual PaintChannel:");
		lblIndicatorTitle.setFont(f);
		cell3.add(lblIndicatorTitle);

		// Spalte 4: Farbindikator
		JPanel cell4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		// Empty at start. Later it shows the 2-bit pixel value and the register that supplied the
		// color, for example '2 – FF14 AUX0'.
		lblColorIndicator = new JLabel("");
		lblColorIndicator.setFont(f);
		cell4.add(lblColorIndicator);

		row2.add(cell1);
		row2.add(cell2);
		row2.add(cell3);
		row2.add(cell4);

        lockPreferredHeight(row2);
        p.add(row2);

        // Dritte Reihe für Task-Anzeige: [Title] [Task] [leer] [leer]
        JPanel row3 = new JPanel(new GridLayout(1, 4, 0, 0));
        // Third row: only the first two of the four cells hold content. The two empty cells keep
        // the columns aligned with the rows above.
        JPanel taskCell1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel lblActualTaskTitle = new JLabel("Running shortcut task ▶");
        lblActualTaskTitle.setFont(f);
        taskCell1.add(lblActualTaskTitle);

		JPanel taskCell2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		lblActualTaskValue = new JLabel(""); // Startwert leer
		lblActualTaskValue.setFont(f);
		taskCell2.add(lblActualTaskValue);

		JPanel taskCell3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JPanel taskCell4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

		row3.add(taskCell1);
		row3.add(taskCell2);
		row3.add(taskCell3);
		row3.add(taskCell4);

        lockPreferredHeight(row3);
        p.add(row3);

		// Caps the whole panel once all three rows are in, so the column's BoxLayout gives spare
		// height to the other sections.
		lockPreferredHeight(p);

		// Dark Studio: Labels haben dunklen Hintergrund (PointerPanel ist opaque); Textfarben anpassen.
		stylePointerPanelDarkStudio(p);
        return p;
    }

	/**
	 * Walks the component tree recursively. Panels become opaque with the theme background. Labels
	 * become transparent and get the header color when their text starts with 'DFLI', 'Actual
	 * PaintChannel' or 'Running shortcut', otherwise the accent color. The color patch is a JPanel
	 * too, so it gets the background here until the first pointer update overwrites it.
	 */
	private void stylePointerPanelDarkStudio(Container root) {
		if (root == null) return;
		root.setBackground(RetroTheme.BG);
		for (Component c : root.getComponents()) {
			if (c instanceof JLabel l) {
				String txt = l.getText();
				if (txt != null && (txt.startsWith("DFLI")
						|| txt.startsWith("Actual PaintChannel")
						|| txt.startsWith("Running shortcut"))) {
					l.setForeground(RetroTheme.HEADER);
				} else {
					l.setForeground(RetroTheme.ACCENT);
				}
				// Labels sollen transparent sein (Panel hat dunklen Hintergrund)
				l.setOpaque(false);
			} else if (c instanceof JPanel p) {
				p.setOpaque(true);
				p.setBackground(RetroTheme.BG);
				stylePointerPanelDarkStudio(p);
			}
		}
	}

    /**
     * Leaves the maximum width unbounded and fixes the maximum height at the current preferred
     * height. The preferred size is read once, so later text changes do not move the cap.
     */
    private void lockPreferredHeight(JComponent c) {
		Dimension pref = c.getPreferredSize();
		c.setMaximumSize(new Dimension(Integer.MAX_VALUE, pref.height));
    }

    /**
     * Maps a mouse position on the canvas to a picture pixel, assuming the picture is drawn
     * centred at 2× horizontal and 1× vertical scale times the zoom. Example: zoom 200 % gives
     * scales 4 and 2 and a 640×400 image. In an 800×500 canvas the offsets are 80 and 50, so mouse
     * (484,151) becomes pixel (101,50).
     */
    private void updatePointerFromMouse(MouseEvent e) {
	    int w = canvas.getWidth();
	    int h = canvas.getHeight();
	    // Before the first layout the canvas has no size, so the event is ignored.
	    if (w <= 0 || h <= 0) return;

		// Zoom basiert auf PAL-Pixelgröße: 2× horizontal, 1× vertikal
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;

        // ganzzahlige Grenzen, um 153,00001 → 153 zu fixen
	    int imgW = (int) Math.floor(160 * scaleX);
	    int imgH = (int) Math.floor(200 * scaleY);
	    // Centring offsets; they are negative when the canvas is smaller than the scaled image.
	    int offX = (w - imgW) / 2;
	    int offY = (h - imgH) / 2;

	    int px = e.getX();
	    int py = e.getY();

        // außerhalb des sichtbaren Bildes → beide Anzeigen ungültig
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) {
            setPointerDisplayInvalid();
            return;
        }

		// Bildkoordinaten
		int x = (int) Math.floor((px - offX) / scaleX);
		int y = (int) Math.floor((py - offY) / scaleY);

		// A second range check on the divided values, so a rounding edge at the far border cannot
		// produce x = 160 or y = 200.
		if (x < 0 || x >= 160 || y < 0 || y >= 200) {
			setPointerDisplayInvalid();
			return;
		}

		// Gemeinsame Pointer-Logik (Canvas + Buttons)
		updatePointerFromCanvasPixel(x, y);

    }

    /**
     * Derives the palette row height from the content pane height. 620 pixels are reserved for the
     * other sections, the rest is split over 8 palette rows, and the result is clamped to 18..32.
     * Examples: height 900 gives 280/8 = 35, clamped to 32; 800 gives 180/8 = 22; 700 would give
     * 80, which the 8×18 minimum raises to 144, so the rows are 18.
     */
    private void updatePaletteCellHeight() {
        if (palette == null) return;

        int frameH = getContentPane().getHeight();
        if (frameH <= 0) return;

        // Höhe für alles außer den Farbflächen (Pointer + Buttons + Right + Bottom)
        int reserve = 620;

        int usable = Math.max(8 * 18, frameH - reserve);

        // es gibt 8 Zeilen
        int newCellH = usable / 8;
        newCellH = Math.max(18, Math.min(32, newCellH));

        palette.setCellHeight(newCellH);
    }

    /**
     * Shared pointer update for mouse events and canvas callbacks. It writes the coordinates and
     * the DFLI block position, then finds which color register the pixel's 2-bit value selects and
     * shows that palette index. Example: pixel (101,50) lies in DFLI column 25, row 25.
     */
    private void updatePointerFromCanvasPixel(int x, int y) {
        if (pic == null) return;
        if (x < 0 || x >= 160 || y < 0 || y >= 200) {
            setPointerDisplayInvalid();
            return;
        }

        // DFLI Blockgröße 4 px breit, 2 px hoch (Plus/4: 160×200, 40 Spalten, 100 Zeilen)
        int dfliCol = x / 4;
        int dfliRow = y / 2;

        if (lblCursX != null) lblCursX.setText(String.format("Actual X: %03d", x));
        if (lblCursY != null) lblCursY.setText(String.format("Actual Y: %03d", y));
        if (lblDFLIRow != null) lblDFLIRow.setText(String.format("DFLI Row: %02d", dfliRow));
        if (lblDFLICol != null) lblDFLICol.setText(String.format("DFLI Column: %02d", dfliCol));

        // 2bpp-Index am Pixel (0..3)
        int v = pic.getPixel2bpp(x, y) & 0x03;

        int idx;
        String indicator;
        // Value 0 reads the FF15 byte of line y and value 3 the FF16 byte. Values 1 and 2 read the
        // block's AUX pair, where value 1 uses array slot 1 (AUX1) and value 2 uses slot 0 (AUX0),
        // the reverse of the digit order.
        switch (v) {
            case 0 -> {
                idx = pic.getFF15Line()[y] & 0xFF;  // Background
                indicator = "0 – FF15 (BG)";
            }
            case 1 -> {
                idx = pic.getAuxColorsAt(x, y)[1] & 0xFF;  // FF14 AUX1
                indicator = "1 – FF14 AUX1";
            }
            case 2 -> {
                idx = pic.getAuxColorsAt(x, y)[0] & 0xFF;  // FF14 AUX0
                indicator = "2 – FF14 AUX0";
            }
            default -> {
                idx = pic.getFF16Line()[y] & 0xFF;  // MC1
                indicator = "3 – FF16 (MC1)";
            }
        }

        // Shows the resolved palette color in the patch.
        if (pnlActualColor != null) {
            pnlActualColor.setBackground(Plus4Palette.getColor(idx));
            pnlActualColor.repaint();
        }

        if (lblActualHex != null) {
            lblActualHex.setText(String.format("Hex: $%02X", (idx & 0xFF)));
        }

		if (lblColorIndicator != null) {
			lblColorIndicator.setText(indicator);
		}
	}

        /**
         * Resets every Pointer label to its placeholder and blacks out the patch. It also clears
         * the running task text, so moving off the picture ends a task message early.
         */
        private void setPointerDisplayInvalid() {
        if (lblCursX != null)      lblCursX.setText("Actual X: ---");
        if (lblCursY != null)      lblCursY.setText("Actual Y: ---");
        if (lblDFLIRow != null) lblDFLIRow.setText("DFLI Row: --");
        if (lblDFLICol != null) lblDFLICol.setText("DFLI Column: --");
        if (lblActualHex != null)  lblActualHex.setText("Hex: $00");
        if (lblColorIndicator != null)      lblColorIndicator.setText("--");
        if (lblActualTaskValue != null) {
            lblActualTaskValue.setText("");
            lblActualTaskValue.setToolTipText(null);
        }
        if (pnlActualColor != null) {
            pnlActualColor.setBackground(Color.BLACK);
            pnlActualColor.repaint();
        }
    }

	/**
	 * Opens the color filter. The callback records one undo snapshot when the dialog applies, and
	 * the refresh after setVisible repaints whatever changed.
	 */
	private void showColorFilterDialog() {
		// Dialog öffnen
		ColorFilterDialog dlg = new ColorFilterDialog(this, pic, () -> {
			// nach erfolgreichem Apply: Undo-Snapshot + Button anpassen
			canvas.pushUndoSnapshot();
			updateUndoButtonFromCanvas();
		});
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		dlg.setVisible(true);

		// danach UI aktualisieren
		refreshStatusAndRepaint();
	}

	/**
	 * The converter hands back a result object, and null means nothing changes. The undo snapshot
	 * is pushed before DfliApplyServiceV2 writes into the picture, so one Undo returns to the
	 * image before the conversion.
	 */
	private void showDfliConvertDialog() {
		DfliConvertDialogV2 dlg = new DfliConvertDialogV2(this, result -> {
			if (result == null) return;

			canvas.pushUndoSnapshot();
			updateUndoButtonFromCanvas();

			DfliApplyServiceV2.applyToPictureInfo(result, pic);

			refreshStatusAndRepaint();
		});
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		dlg.setVisible(true);
	}

	/**
	 * Called after every undo or redo, whether it came from the Undo button, the Edit chooser or a
	 * shortcut.
	 */
	private void clearMagicRasterStateAfterHistoryChange() {
        // Undo/Redo macht das gespeicherte Magic-Raster-Ergebnis ungültig,
        // damit ein späteres Zurückwechseln nicht auf veraltete Project-Daten übernommen wird.
        magicRasterProjectState = null;
    }

    /**
     * Opens Magic Raster with the previous session state, if any. Once the dialog returns, its
     * state is read back whether or not anything was applied, and this field is what project
     * saving stores.
     */
    private void showMagicRasterDialog() {
		MagicRasterDialog dlg = new MagicRasterDialog(this, pic, () -> {
			// nach erfolgreichem Apply: Snapshot machen + Button aktualisieren
			canvas.pushUndoSnapshot();
            int left = canvas.getUndoCount();
            btnUndo.setText("Undo × " + left);
            btnUndo.setEnabled(left > 0);
		});
        if (magicRasterProjectState != null) {
            dlg.setInitialProjectState(magicRasterProjectState);
        }
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		dlg.setVisible(true);
        magicRasterProjectState = dlg.exportProjectState();
		refreshStatusAndRepaint();
	}

	/**
	 * Places a dialog just above the Fill button, left-aligned with it, or just below when there
	 * is no room above. The dialog should already be sized, since its height decides the position.
	 * If the button is not on screen, getLocationOnScreen throws and the dialog is centred on the
	 * frame instead.
	 */
	private void placeDialogNearFillButton(JDialog dlg) {
        if (dlg == null || btnFillDither == null) return;
        try {
            Point p = btnFillDither.getLocationOnScreen();
            // direkt über dem Button, nicht mittig vom ganzen Fenster
            int x = p.x;
            int y = p.y - dlg.getHeight() - 6;

            // Falls nach oben kein Platz ist → darunter
            if (y < 0) {
                y = p.y + btnFillDither.getHeight() + 6;
            }
            dlg.setLocation(x, y);
        } catch (IllegalComponentStateException e) {
            dlg.setLocationRelativeTo(this); // Fallback
        }
    }

	private void showFillDitherDialog() {
        FillDitherDialog dlg = new FillDitherDialog(
                this,
                pic,
                null,
                () -> {
                    canvas.pushUndoSnapshot();
                    int left = canvas.getUndoCount();
                    btnUndo.setText("Undo × " + left);
                    btnUndo.setEnabled(left > 0);
                },
                () -> {
                    try { refreshStatusAndRepaint(); } catch (Throwable ignore) {
                        if (canvas != null) canvas.repaint();
                    }
                },
                canvas != null ? canvas::setCollisionOverlayPixels : null
        );
        dlg.setVisible(true);
    }

    /**
     * Builds the Edit chooser. Enabled states are taken once, when it opens: Copy, Cut and
     * Deselect need a tool selection, and Paste and Edit Clipboard need a clipboard stamp. Every
     * action disposes the chooser first, so a dialog it opens is not stacked on top of it.
     */
    private void showEditSelectorDialog() {
        JDialog dlg = createVerticalSelectorDialog("Edit", btnFillDither);
        JPanel grid = new JPanel(new GridLayout(0, 2, 8, 8));
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        boolean hasToolSelection = canvas != null && canvas.hasToolSelection();
        boolean hasRedo          = canvas != null && canvas.getRedoCount() > 0;

        // Undo
        JButton bUndo = createCompactSelectorButton("Undo", () -> {
            dlg.dispose();
            // Checked again after dispose; a false return leaves the history and the Magic Raster
            // state as they were.
            if (canvas != null && canvas.performUndo()) {
                clearMagicRasterStateAfterHistoryChange();
                refreshStatusAndRepaint();
            }
        });
        bUndo.setEnabled(canvas != null && canvas.getUndoCount() > 0);
        grid.add(bUndo);

        // Redo
        JButton bRedo = createCompactSelectorButton("Redo", () -> {
            dlg.dispose();
            if (canvas != null && canvas.performRedo()) {
                clearMagicRasterStateAfterHistoryChange();
                refreshStatusAndRepaint();
            }
        });
        bRedo.setEnabled(hasRedo);
        grid.add(bRedo);

        // Select area
        JButton bSelect = createCompactSelectorButton("Select area", () -> {
            dlg.dispose();
            // Unlike the Fill button, this does not arm the fill follow-up, so finishing the
            // selection opens nothing more unless the flag was already set.
            showFillSelectionTypeDialog();
        });
        grid.add(bSelect);

        // Copy
        JButton bCopy = createCompactSelectorButton("Copy", () -> {
            dlg.dispose();
            if (canvas != null && canvas.hasToolSelection()) {
                // Copies the selected area into the canvas clipboard stamp; the selection itself
                // stays.
                canvas.copyToolSelectionToClipboard();
                refreshStatusAndRepaint();
            }
        });
        bCopy.setEnabled(hasToolSelection);
        grid.add(bCopy);

        // Paste
        JButton bPaste = createCompactSelectorButton("Paste", () -> {
            dlg.dispose();
            if (canvas != null && canvas.hasClipboardStamp()) {
                // Puts the canvas into paste mode; where the stamp lands is chosen on the canvas.
                canvas.beginPasteClipboardMode();
                refreshStatusAndRepaint();
            }
        });
        bPaste.setEnabled(canvas != null && canvas.hasClipboardStamp());
        grid.add(bPaste);

        // Edit Clipboard ▶
        JButton bEditClipboard = createCompactSelectorButton("Edit Clipboard  ▶", () -> {
            dlg.dispose();
            if (canvas != null && canvas.hasClipboardStamp()) {
                // Passes this frame as owner of the clipboard editor.
                canvas.openEditClipboardDialog(this);
                refreshStatusAndRepaint();
            }
        });
        bEditClipboard.setEnabled(canvas != null && canvas.hasClipboardStamp());
        grid.add(bEditClipboard);

        // Unselect area (Werkzeug-Auswahl aufheben)
        JButton bUnselect = createCompactSelectorButton("Deselect", () -> {
            dlg.dispose();
            if (canvas != null) {
                canvas.clearToolSelection();
                refreshStatusAndRepaint();
            }
        });
        bUnselect.setEnabled(hasToolSelection);
        grid.add(bUnselect);

        // Cut -> Copy in Clipboard + Fill mit Color-Mode (mit Auswahl)
        JButton bCut = createCompactSelectorButton("Cut", () -> {
            // Cut is a copy followed by the compact fill dialog in color mode, so the area is only
            // emptied if the user applies a fill there.
            dlg.dispose();
            if (canvas != null && canvas.hasToolSelection()) {
                canvas.copyToolSelectionToClipboard();
                showFillDitherDialogCompact(true); // direkt Fill mit Color-Mode
            }
        });
        bCut.setEnabled(hasToolSelection);
        grid.add(bCut);

        // Clear GFX -> keine Selection nötig
        JButton bClear = createCompactSelectorButton("Clear GFX", () -> {
            dlg.dispose();
            // Clear GFX asks for confirmation and records an undo snapshot before it wipes the
            // picture.
            showClearGfxOnlyDialog();
        });
        grid.add(bClear);

        // ReFill Colors -> keine Selection nötig
        JButton bRefill = createCompactSelectorButton("ReFill Colors", () -> {
            dlg.dispose();
            // ReFill overwrites whole color maps with chosen indices, after an undo snapshot on
            // Apply.
            showRefillColorsOnlyDialog();
        });
        grid.add(bRefill);

        // Set ▶
        JButton bSet = createCompactSelectorButton("Set  ▶", () -> {
            dlg.dispose();
            // Set opens the grid, overlay and outer-area color settings that are stored in the UI
            // config.
            showSetDialog();
        });
        grid.add(bSet);

        // Optimize FF14/15/16 -> keine Selection nötig
        JButton bOptimizeFF = createCompactSelectorButton("Optimize FF14/15/16", () -> {
            dlg.dispose();
            showFFBackgroundOptimizerDialog();
        });
        grid.add(bOptimizeFF);

        dlg.getContentPane().add(grid);
        // Shown above the Fill button like the other choosers.
        showDialogAboveComponent(dlg, btnFillDither);
    }


    /**
     * Asks for rectangle or freehand selection. Either choice shrinks the brush to 1×1, puts the
     * canvas into selection mode and posts a task text. Cancel drops a pending fill follow-up.
     */
    private void showFillSelectionTypeDialog() {
        JDialog dlg = createVerticalSelectorDialog("First select an area.", btnFillDither);

        JPanel grid = createVerticalSelectorPanel();


        JButton bRect = createCompactSelectorButton("Selection type: Rectangle", () -> {
            dlg.dispose();
            if (canvas != null) {
                resetBrushToSinglePixelForSelection();
                canvas.beginToolSelection(EditorCanvas.ToolSelectionType.RECTANGLE);
                refreshStatusAndRepaint();
                showActiveTask("Rectangle selection – Brush 1×1...");
            }
        });
        grid.add(bRect);

        JButton bFree = createCompactSelectorButton("Selection type: Freehand", () -> {
            dlg.dispose();
            if (canvas != null) {
                resetBrushToSinglePixelForSelection();
                canvas.beginToolSelection(EditorCanvas.ToolSelectionType.FREEHAND);
                refreshStatusAndRepaint();
                showActiveTask("Freehand selection – Brush 1×1...");
            }
        });
        grid.add(bFree);

        grid.add(createCompactSelectorButton("Cancel", () -> {
            dlg.dispose();
            pendingFillActionAfterSelection = false;
        }));

        dlg.getContentPane().add(grid);
		showDialogAboveComponent(dlg, btnFillDither);
	}



    /**
     * Offers color fill, pattern fill, cancelling the selection, or closing. Cancel selection also
     * clears the pending flag, while Close keeps the selection.
     */
    private void showFillActionSelectorDialog() {
        JDialog dlg = createVerticalSelectorDialog("Fill action", btnFillDither);

        JPanel grid = createVerticalSelectorPanel();

        JButton bColor = createCompactSelectorButton("Fill with Color  ▶", () -> {
            dlg.dispose();
            showFillDitherDialogCompact(true); // immer Color
        });
        grid.add(bColor);

        JButton bPattern = createCompactSelectorButton("Fill with Pattern  ▶", () -> {
            dlg.dispose();
            showFillDitherDialogCompact(false); // immer Pattern
        });
        grid.add(bPattern);

        JButton bCancelSel = createCompactSelectorButton("Cancel selection", () -> {
            dlg.dispose();
            pendingFillActionAfterSelection = false;
            if (canvas != null) {
                canvas.clearToolSelection();
            }
        });
        grid.add(bCancelSel);

        grid.add(createCompactSelectorButton("Close", dlg::dispose));

        dlg.getContentPane().add(grid);
		showDialogAboveComponent(dlg, btnFillDither);
	}

    /**
     * Opens the fill dialog limited to the current selection mask. colorMode is passed inverted as
     * the second of the three trailing flags, so false here means pattern fill. The dialog starts
     * from fillPatternProjectState and writes it back afterwards, and its apply callback pushes
     * one undo snapshot.
     */
    private void showFillDitherDialogCompact(boolean colorMode) {
        if (canvas == null) return;

        FillDitherDialog.FillSelectionMask mask = canvas.exportToolSelectionMask();

        FillDitherDialog dlg = new FillDitherDialog(
                this,
                pic,
                mask,
                () -> {
                    canvas.pushUndoSnapshot();
                    int left = canvas.getUndoCount();
                    btnUndo.setText("Undo × " + left);
                    btnUndo.setEnabled(left > 0);
                },
                () -> {
                    try { refreshStatusAndRepaint(); } catch (Throwable ignore) {
                        if (canvas != null) canvas.repaint();
                    }
                },
                canvas != null ? canvas::setCollisionOverlayPixels : null,
                true,
                !colorMode,
                true
        );
		if (fillPatternProjectState != null) {
			dlg.setInitialProjectState(fillPatternProjectState);
		}
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		placeDialogNearFillButton(dlg);
        dlg.setVisible(true);
        fillPatternProjectState = dlg.exportProjectState();

        if (canvas.hasToolSelection()) {
        }
    }

    /** Palette swatch with its index shown as hex next to it */
    static class SwatchHex {
        final JPanel panel = new JPanel(new BorderLayout(6, 0));
        final Swatch sw; final JLabel hex = new JLabel();
        /**
         * A swatch plus a label that shows its palette index as $XX.
         */
        SwatchHex(int idx){
            sw = new Swatch(idx);
            hex.setText(String.format("$%02X", (idx & 0xFF))); // <-- show palette index as hex
            panel.add(sw, BorderLayout.WEST);
            panel.add(hex, BorderLayout.CENTER);
        }
        /**
         * Wraps the click callback so the hex label is refreshed after it runs and matches
         * whatever index the callback left in the swatch.
         */
        void setOnClick(Runnable r){ sw.setOnClick(() -> { r.run(); hex.setText(String.format("$%02X", (sw.getIndex()&0xFF))); }); }
        void setIndex(int idx){ sw.setIndex(idx); hex.setText(String.format("$%02X", (sw.getIndex() & 0xFF))); }
        int getIndex(){ return sw.getIndex(); }
    }
  
    // Dialog that runs the FF14/FF15/FF16 background optimizer
	private void showFFBackgroundOptimizerDialog() {
	    // Builds the optimizer dialog. forcedIdx stays -1 until a color is picked, and Run refuses
	    // a ticked Force box without a pick. On Run the dialog closes, an undo snapshot is pushed
	    // and FFBackgroundOptimizer rewrites the picture in place, where -1 means no forced FF15.
	    JDialog dlg = new JDialog(this, "Optimize FF14/FF15/FF16", true);
	    JPanel root = new JPanel(new BorderLayout(8, 8));
	    root.setBorder(new EmptyBorder(8, 18, 8, 18));

	    JCheckBox cbForceFF15 = new JCheckBox("Force FF15 to fixed color (hex index $00-$7F)");
	    // One-element array so the click lambda can change the chosen index; -1 means nothing has
	    // been picked yet.
	    int[] forcedIdx = { -1 };
	    JLabel lblCurrent = new JLabel("Current forced FF15: (auto)");
	    // Swatch + hex display (uses small helper SwatchHex)
	    DFLIEditor.SwatchHex swFF15 = new DFLIEditor.SwatchHex(0x71);
		// A pick is stored masked to 0..0x7F, shown in the label, and ticks Force FF15, so the
		// choice takes effect without a second click. The swatch's starting color is only for
		// display and does not count as a pick.
		swFF15.setOnClick(() -> {
	        int current = swFF15.getIndex();
	        int sel = PaletteIndexChooser.choose(dlg, current);
	        if (sel >= 0) {
	            swFF15.setIndex(sel);
	            forcedIdx[0] = sel & 0x7F;
	            lblCurrent.setText(String.format("Current forced FF15: $%02X", (sel & 0xFF)));
	            if (!cbForceFF15.isSelected()) cbForceFF15.setSelected(true);
	        }
	    });

	    // Row with label + swatch
	    JLabel lblFF15 = new JLabel("FF15 color:");
	    Dimension labSize = lblFF15.getPreferredSize();
	    // A fixed 70-pixel label width keeps the swatch close to the text.
	    lblFF15.setPreferredSize(new Dimension(70, labSize.height)); // small width fix
	    JPanel ffRow = new JPanel();
	    ffRow.setLayout(new BoxLayout(ffRow, BoxLayout.X_AXIS));
	    ffRow.setAlignmentX(Component.LEFT_ALIGNMENT);
	    lblFF15.setAlignmentX(Component.LEFT_ALIGNMENT);
	    swFF15.panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    
	    ffRow.add(lblFF15);
	    ffRow.add(Box.createHorizontalStrut(4));
	    ffRow.add(swFF15.panel);

	    // Short explanation
	    JLabel lblInfo = new JLabel("<html>"
	            + "The optimizer tries to re-map FF14/FF15/FF16 so that:<br>"
	            + "- All pixels keep their visible palette index (no color change)<br>"
	            + "- Background-like colors move to FF15 where possible<br>"
	            + "- Vertical runs reuse the same FF15 to avoid per-line flicker<br><br>"
	            + "If you enable <b>Force FF15</b>, it will prefer the given color<br>"
	            + "as FF15 on each line where this is still lossless."
	            + "</html>");
	    lblInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
	    JLabel lblBr = new JLabel("<html><b>&nbsp;</html>");
	    JLabel lblBru = new JLabel("<html>&nbsp;</html>");
	    JPanel options = new JPanel();
	    options.setLayout(new BoxLayout(options, BoxLayout.Y_AXIS));
	    cbForceFF15.setAlignmentX(Component.LEFT_ALIGNMENT);
	    ffRow.setAlignmentX(Component.LEFT_ALIGNMENT);
	    lblInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
	    options.add(cbForceFF15);
	    options.add(Box.createVerticalStrut(6));
	    options.add(ffRow);
	    options.add(Box.createVerticalStrut(10));
	    options.add(lblInfo);
	    root.add(options, BorderLayout.CENTER);

	    // Buttons
	    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
	    JButton btnCancel = new JButton("Cancel");
	    JButton btnRun = new JButton("Run optimizer");

	    btnCancel.addActionListener(ev -> dlg.dispose());

	    // The force option is checked before anything closes, so the warning leaves the dialog
	    // open.
	    btnRun.addActionListener(ev -> {
	        // Build optional forcedFF15 index (0..0x7F) or -1 for auto
	        int forced = -1;
	        if (cbForceFF15.isSelected()) {
	            if (forcedIdx[0] < 0) {
	                JOptionPane.showMessageDialog(dlg,
	                        "Please choose a valid FF15 color from the Plus/4 palette\n"
	                                + "or disable Force FF15.",
	                        "Missing FF15 index",
	                        JOptionPane.WARNING_MESSAGE);
	                return;
	            }
	            forced = forcedIdx[0] & 0x7F;
	        }
	        // The dialog is closed before the picture changes.
	        dlg.dispose();

	        // Push snapshot & update undo button
	        canvas.pushUndoSnapshot();
	        int leftBefore = canvas.getUndoCount();
	        btnUndo.setText("Undo × " + leftBefore);
	        btnUndo.setEnabled(leftBefore > 0);

	        // Run optimizer on in-memory PictureInfo
	        FFBackgroundOptimizer.optimizeFF14FF15FF16(pic, forced);

	        int leftAfter = canvas.getUndoCount();
	        btnUndo.setText("Undo × " + leftAfter);
	        btnUndo.setEnabled(leftAfter > 0);

	        // Refresh status and repaint; fall back to a plain repaint
	        try {
	            refreshStatusAndRepaint();
	        } catch (Throwable ignore) {
	            if (canvas != null) canvas.repaint();
	        }
	    });

	    buttons.add(btnCancel);
	    buttons.add(btnRun);
	    JPanel southPanel = new JPanel();
	    southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
	    lblCurrent.setAlignmentX(Component.LEFT_ALIGNMENT);
	    lblCurrent.setFont(lblCurrent.getFont().deriveFont(Font.BOLD, 16f));
        buttons.setAlignmentX(Component.RIGHT_ALIGNMENT);
        // Add components
	    options.add(lblBr);
	    // The forced-color readout sits between two blank HTML labels inside the options column,
	    // below the explanation text.
	    options.add(lblCurrent);
	    options.add(lblBru);
	    
        southPanel.add(Box.createVerticalStrut(4));
        southPanel.add(buttons);
	    root.add(southPanel, BorderLayout.SOUTH);

	    dlg.setContentPane(root);
	    RetroTheme.styleDialogTree(dlg);
	    dlg.pack();
	    dlg.setLocationRelativeTo(this);
	    // Set after pack, so it only stops the user from shrinking the dialog below 390×300.
	    dlg.setMinimumSize(new Dimension(390, 300));
	    dlg.setVisible(true);
	}

	/**
	 * Opens Help / About on the Help tab.
	 */
	private void showHelpAboutDialog() {
		 showHelpAboutDialog(0); // open on the first tab
    }

    /**
     * Builds a modal dialog with Help, Shortcuts and About tabs and opens it
     * on the given tab when the index is valid.
     */
    private void showHelpAboutDialog(int initialTabIndex) {
        // Modal, so the caller continues only after Close or the window's close button.
        JDialog dlg = new JDialog(this, "Help / About", true);
        dlg.setLayout(new BorderLayout());

        JTabbedPane tabs = new JTabbedPane();

        // --- HELP tab ---
        JTextArea helpText = new JTextArea();
        helpText.setEditable(false);
        helpText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        helpText.setBorder(new EmptyBorder(10, 10, 10, 10));
        helpText.setText(
                "MeDFLIstvan Editor v2.0 – Help\n" +
                        "Multi-editor for Plus/4 DFLI \n" +
                        "=====================================================\n\n" +

                        "New in this v2.0 version:\n" +
                        "---------------------\n" +
                        "  - DFLI Converter:\n" +
                        "      Convert regular images into Plus/4 DFLI editor data directly inside\n" +
                        "      the editor. The converter applies the result to the current picture\n" +
                        "      and integrates with Undo.\n" +
                        "  - Project I/O (.mdfli):\n" +
                        "      Save and load full editable MeDFLIstvan projects, including canvas,\n" +
                        "      FF15/FF16 raster lines, AUX0/AUX1 DFLI block colors, Brush state,\n" +
                        "      selection, clipboard stamp, Undo/Redo history, Color Presets,\n" +
                        "      Magic Raster state and Fill/Pattern state.\n" +
                        "  - Light/Dark skin system:\n" +
                        "      Dark Studio and Light Studio / Warm Paper themes. The selected theme\n" +
                        "      is saved in user.home/.medflistvan/settings.properties.\n" +
                        "  - Brush modes:\n" +
                        "      Solid, Pattern, Dither and Recolor modes. Brush settings include\n" +
                        "      size, opacity, flow, spacing, pattern lock/invert, dither strength,\n" +
                        "      and Recolor From/To/Scope/Pick Source workflow.\n" +
                        "  - Editable Clipboard:\n" +
                        "      Clipboard editor with preview, rotate, resize, mirror, bend,\n" +
                        "      transparent brush/region/channel, invert, color filters and grid tools.\n" +
                        "  - Draw options:\n" +
                        "      Line, box/rectangle, circle, triangle, star and bucket workflows with\n" +
                        "      option dialogs, collision handling and canvas overlay support.\n" +
                        "  - Fill with Color / Fill with Pattern:\n" +
                        "      Pattern modes include Chessboard, Scrambled Bayer 4×4, Striped,\n" +
                        "      Zigzag, Pseudo-noise ordered and Cross hatch. Collision warning can\n" +
                        "      mark unsafe outside-pixel changes and offer Safe Mode.\n" +
                        "  - Magic Raster Tool:\n" +
                        "      FF15/FF16 raster gradients, presets, black separators, live preview,\n" +
                        "      and a scrollable custom 8×25 pattern editor.\n" +
                        "  - Color Presets / Quick Presets:\n" +
                        "      Five project-aware quick presets for FF15, AUX1, AUX0 and FF16.\n" +
                        "      F2..F6 apply them directly.\n" +
                        "  - Bucket Fill:\n" +
                        "      Dedicated fill workflow for connected areas, using the current\n" +
                        "      Plus/4 paint channel and color logic. Useful for quickly filling\n" +
                        "      larger regions while keeping the DFLI color structure under control.\n\n" +

                        "Overview\n" +
                        "---------------------\n" +
                        "This editor is designed for Plus/4 DFLI graphics using the talvex layout.\n" +
                        "You work on a 160×200 logical bitmap with 4 paint channels per pixel:\n" +
                        "  0 → FF15 background, per raster line\n" +
                        "  1 → AUX1, FF14 band color slot1\n" +
                        "  2 → AUX0, FF14 band color slot0\n" +
                        "  3 → FF16, per raster line, MC1 / foreground\n\n" +

                        "Main panels\n" +
                        "---------------------\n" +
                        "  - Color Palette: Plus/4 palette selection for the active paint channel.\n" +
                        "  - Pointer: cursor position, DFLI row/column, actual color and channel.\n" +
                        "  - Tools: Undo, Edit, Remap, Brush, Color Filter, Bucket Fill,\n" +
                        "    Color Presets, Magic Raster, Fill/Pattern and Draw.\n" +
                        "  - I/O: Import PRG, Export PRG+ASM+PNG, Convert Image to DFLI,\n" +
                        "    and Project I/O.\n" +
                        "  - PaintChannel: select channel 0..3 and see live color badge + hex.\n\n" +

                        "DFLI Image Converter\n" +
                        "---------------------\n" +
                        "I/O → Convert Image to DFLI opens the integrated image converter.\n" +
                        "The converter imports a normal image and rebuilds it as editable Plus/4\n" +
                        "DFLI data: 160×200 logical pixels, FF15/FF16 raster colors and AUX0/AUX1\n" +
                        "DFLI block colors. The result is applied to the current editor picture\n" +
                        "through the normal Undo-aware pipeline.\n\n" +

                        "Quality presets:\n" +
                        "  - Fast:\n" +
                        "      Quick preview-oriented solver. Uses the Plus/4 palette conversion,\n" +
                        "      fast line/block color selection and a light rescore pass. Best when\n" +
                        "      you want a quick result and want to continue editing manually.\n" +
                        "  - Medium:\n" +
                        "      Balanced solver. Uses stronger line/block evaluation than Fast and\n" +
                        "      spends more time on choosing better FF15/FF16 and AUX0/AUX1 colors.\n" +
                        "      Good default choice for most images.\n" +
                        "  - Good:\n" +
                        "      Quality-focused solver. Uses deeper iterative improvement and more\n" +
                        "      local rescoring of DFLI color decisions. Slower, but usually gives\n" +
                        "      cleaner color separation and fewer bad block choices.\n" +
                        "  - Best:\n" +
                        "      Maximum-quality solver. Uses the most expensive refinement path,\n" +
                        "      stronger preprocessing/fine tuning and longer search time. Use this\n" +
                        "      when final image quality matters more than conversion speed.\n\n" +

                        "Fixed FF15 / FF16 options:\n" +
                        "  - Fixed FF15 lets you lock the background raster color choice.\n" +
                        "  - Fixed FF16 lets you lock the MC1 / foreground raster color choice.\n" +
                        "  - These options are useful when the picture must keep a specific global\n" +
                        "    mood, background shade or hardware-safe raster color identity.\n" +
                        "  - When a fixed color is enabled, the solver must work around that choice\n" +
                        "    instead of freely replacing it.\n\n" +

                        "Pink / magenta soften option:\n" +
                        "  - Reduces excessive pink/magenta bias during conversion.\n" +
                        "  - Useful for skin tones, warm highlights, faces and red/blue transition\n" +
                        "    areas where the Plus/4 palette can otherwise choose too much pink.\n" +
                        "  - It does not add new colors; it only influences preprocessing and color\n" +
                        "    decision pressure before the final DFLI palette solve.\n\n" +

                        "Palette preserve lift:\n" +
                        "  - Adjusts the brightness lift used before the DFLI conversion solve.\n" +
                        "  - It is mainly useful for preserving dark Plus/4 shade steps that could\n" +
                        "    otherwise become too dark or collapse into black during conversion.\n" +
                        "  - The eight Band sliders control different luminance ranges from dark\n" +
                        "    shadows to bright highlights.\n" +
                        "  - Band 0 affects the darkest visible tones, while Band 7 affects the\n" +
                        "    brightest tones.\n" +
                        "  - The default center position keeps the tested balanced lift values.\n" +
                        "  - Presets such as Soft, Medium, Strong, Dark+ and Mid+ provide quick\n" +
                        "    starting points for different source images.\n" +
                        "  - The Source preview shows the preprocessing / lift effect quickly.\n" +
                        "  - The full DFLI conversion is only started when Convert is pressed.\n" +
                        "  - This option does not add new Plus/4 colors; it only changes the source\n" +
                        "    brightness balance before the solver selects FF15, FF16 and AUX colors.\n\n" +

                        "Notes:\n" +
                        "  - The converter is not a simple bitmap import. It rebuilds a hardware-\n" +
                        "    compatible DFLI image using FF15, FF16 and FF14 AUX color logic.\n" +
                        "  - After conversion the image remains editable with Brush, Recolor,\n" +
                        "    Remap Color Bands, Magic Raster, Fill/Pattern and Project I/O.\n\n" +

                        "Project I/O\n" +
                        "---------------------\n" +
                        "I/O → Project I/O opens Save/Load Project.\n" +
                        "  - Uses the .mdfli project format.\n" +
                        "  - Saves the editable project state, not only an exported PRG.\n" +
                        "  - Project title updates to:\n" +
                        "      MeDFLIstvan Editor v2.0 – projectname.mdfli\n" +
                        "  - Saved data includes canvas pixels, FF15/FF16, AUX0/AUX1, CurY,\n" +
                        "    PaintChannel, AUX paint colors, zoom, Brush, selection, clipboard,\n" +
                        "    Undo/Redo, Color Presets, Magic Raster and Fill/Pattern state.\n\n" +

                        "Import / Export\n" +
                        "---------------------\n" +
                        "I/O → Import PRG supports:\n" +
                        "  - Talvex DFLI PRG main layout.\n" +
                        "  - Multi Botticelli MC → DFLI import.\n" +
                        "  - Talvex Multicolor MC → DFLI import.\n\n" +

                        "I/O → Export PRG+ASM+PNG creates:\n" +
                        "  - Runnable Plus/4 PRG using the dfli.prg template.\n" +
                        "  - Companion ASM file with FF15, FF16, bitmap and FF14 tables.\n" +
                        "  - 320×200 PNG preview with 2:1 horizontal pixel aspect.\n\n" +

                        "Brush system\n" +
                        "---------------------\n" +
                        "Tools → Brush opens the Brush dialog.\n" +
                        "  - Modes: Solid, Pattern, Dither, Recolor.\n" +
                        "  - Size range: 1×1 to 64×64.\n" +
                        "  - Opacity, Flow and Spacing controls.\n" +
                        "  - Pattern mode: pattern type, lock to canvas and invert.\n" +
                        "  - Dither mode: dither type, lock to canvas, invert and strength.\n" +
                        "  - Recolor mode: From color, To color, Scope and Pick source on next click.\n" +
                        "  - Ctrl / Cmd+M opens Brush settings; when opened by shortcut it appears near\n" +
                        "    the current mouse position.\n\n" +

                        "Fill / Pattern\n" +
                        "---------------------\n" +
                        "Tools → Fill with Color or Pattern opens a guided workflow.\n" +
                        "  - Without selection, choose Rectangle or Freehand selection first.\n" +
                        "  - With existing selection, choose Fill with Color or Fill with Pattern.\n" +
                        "  - Fill with Color targets one paint channel and one Plus/4 color.\n" +
                        "  - Fill with Pattern uses Channel A/B + Color A/B and a selected pattern.\n" +
                        "  - Collision warning can mark outside-region visible color changes.\n" +
                        "  - Safe Mode applies only the subset guaranteed not to affect outside colors.\n\n" +

                        "Draw tools\n" +
                        "---------------------\n" +
                        "Tools → Draw opens shape workflows:\n" +
                        "  - Line\n" +
                        "  - Rectangle / Box\n" +
                        "  - Circle\n" +
                        "  - Triangle\n" +
                        "  - Star\n" +
                        "  - Bucket Fill\n" +
                        "Draw tools use option dialogs and collision dialogs where needed.\n\n" +

                        "Editable Clipboard\n" +
                        "---------------------\n" +
                        "Use selection + Copy/Cut/Paste to create a clipboard stamp.\n" +
                        "Ctrl / Cmd+E opens the editable clipboard dialog.\n" +
                        "Features include:\n" +
                        "  - Live preview\n" +
                        "  - Mirror horizontal / vertical\n" +
                        "  - Rotate and resize\n" +
                        "  - Bend and reset bend\n" +
                        "  - Transparent brush / region / channel\n" +
                        "  - Invert\n" +
                        "  - Color filters\n" +
                        "  - DFLI grid and normal grid display\n\n" +

                        "Magic Raster Tool\n" +
                        "---------------------\n" +
                        "Tools → Magic Raster Tool generates FF15/FF16 raster color sequences.\n" +
                        "  - Choose FF15 or FF16 target channel.\n" +
                        "  - Set start/end rows.\n" +
                        "  - Use presets or custom color sequences.\n" +
                        "  - Optional black separators.\n" +
                        "  - Open 8×25 Pattern Editor for larger custom patterns.\n" +
                        "  - Magic Raster state is saved in .mdfli projects.\n\n" +

                        "Color Presets\n" +
                        "---------------------\n" +
                        "Tools → Color Presets manages five quick DFLI color sets.\n" +
                        "Each preset stores:\n" +
                        "  - FF15\n" +
                        "  - AUX1\n" +
                        "  - AUX0\n" +
                        "  - FF16\n" +
                        "F2..F6 apply presets directly. Presets are saved in .mdfli projects.\n\n" +

                        "Remap Color Bands\n" +
                        "---------------------\n" +
                        "Tools → Remap Color Bands opens a detailed FF14/AUX remap dialog.\n" +
                        "Use it to inspect and change AUX0/AUX1 band colors per DFLI block.\n" +
                        "Apply pushes Undo before rewriting color data.\n\n" +

                        "Color Filter\n" +
                        "---------------------\n" +
                        "Tools → Color Filter opens a Plus/4-aware color filter dialog.\n" +
                        "Available workflows include palette-limited filters and user-defined\n" +
                        "custom color sets. Apply pushes Undo and remaps FF15, FF16 and AUX colors.\n\n" +

                        "Light / Dark skin\n" +
                        "---------------------\n" +
                        "On first start, choose between:\n" +
                        "  - Dark Studio\n" +
                        "  - Light Studio / Warm Paper\n" +
                        "The choice is stored in:\n" +
                        "  user.home/.medflistvan/settings.properties\n\n" +

                        "Status Bar & Sliders\n" +
                        "---------------------\n" +
                        "Bottom of the window:\n" +
                        "  - Rasterline Y slider selects the current raster line.\n" +
                        "  - Zoom slider controls canvas zoom from 100% to 800%.\n" +
                        "  - Status line shows CurY, FF15, FF16, PaintChannel, AUX paints,\n" +
                        "    Zoom and Heatmap state.\n"
        );
        JScrollPane helpScroll = new JScrollPane(helpText);
        // The caret is moved to the top later, so the scroll pane opens at the start of the long
        // text.
        SwingUtilities.invokeLater(() -> helpText.setCaretPosition(0));
        tabs.addTab("Help", helpScroll);

        // --- SHORTCUTS tab ---
        JTextArea shortcutsText = new JTextArea();
        shortcutsText.setEditable(false);
        shortcutsText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        shortcutsText.setBorder(new EmptyBorder(10, 10, 10, 10));
        shortcutsText.setText(
                "MeDFLIstvan Editor v2.0 – Keyboard & Mouse Shortcuts\n" +
                        "=====================================================\n\n" +

                        "New in this v2.0 version:\n" +
                        "---------------------\n" +
                        "  - F1 opens Help / Shortcuts.\n" +
                        "  - Ctrl / Cmd+C, V, X for copy, paste and cut selection.\n" +
                        "  - Ctrl / Cmd+E opens Editable Clipboard.\n" +
                        "  - Ctrl / Cmd+B opens Bucket Fill.\n" +
                        "  - Ctrl / Cmd+M opens Brush settings near the mouse pointer.\n" +
                        "  - Ctrl / Cmd+F starts Freehand selection.\n" +
                        "  - Ctrl / Cmd+Q starts Rectangle / Square selection.\n" +
                        "  - Ctrl / Cmd+D clears current selection.\n" +
                        "  - Ctrl / Cmd+Z and Ctrl / Cmd+U perform Undo.\n" +
                        "  - Ctrl / Cmd+Y, Ctrl / Cmd+R and Ctrl / Cmd+Shift+Z perform Redo.\n" +
                        "  - F2.F6 apply Color Presets / Quick Presets.\n" +
                        "  - Project I/O saves and restores Undo/Redo, Brush, Clipboard,\n" +
                        "    Color Presets, Magic Raster and Fill/Pattern state.\n\n" +

                        "Canvas - Mouse\n" +
                        "---------------------\n" +
                        "Left Click                       : Paint using current brush mode, size and paint channel\n" +
                        "Right Click                     : Cycle pixel channel in brush area: 0→1→2→3→0\n" +
                        "Alt / Option + Left Click       : Eyedropper – pick channel + color under cursor\n" +
                        "Ctrl / Command + Left Click     : Open Recolor 4×2 block dialog at cursor block\n" +
                        "Mouse Move                      : Shows brush outline and updates Pointer panel\n" +
                        "Mouse Drag Left                 : Continuous painting with current brush\n" +
                        "Mouse Drag Right                : Continuous channel cycling with current brush\n" +
                        "Mouse Wheel                     : Zoom canvas in/out using the Zoom slider range\n\n" +

                        "Line Lock Painting\n" +
                        "---------------------\n" +
                        "P hold                  : Vertical straight-line painting\n" +
                        "L hold                  : Horizontal straight-line painting\n\n" +

                        "Canvas – Grids & Heatmap\n" +
                        "---------------------\n" +
                        "Caps Lock       : Toggle 40×25 character grid overlay\n" +
                        "D                       : Toggle 40×100 DFLI grid overlay\n" +
                        "G                       : Toggle 160×200 pixel grid overlay\n" +
                        "H                       : Toggle Heatmap overlay for current paint channel\n\n" +

                        "Paint Channel Override\n" +
                        "---------------------\n" +
                        "Hold 0                  : Force paint channel 0, FF15 background\n" +
                        "Hold 1                  : Force paint channel 1, AUX1 / FF14 slot1\n" +
                        "Hold 2                  : Force paint channel 2, AUX0 / FF14 slot0\n" +
                        "Hold 3                  : Force paint channel 3, FF16 / MC1\n" +
                        "Note:\n" +
                        "  - Override affects canvas painting and Palette panel clicks.\n" +
                        "  - Without override, palette clicks target the selected PaintChannel button.\n\n" +

                        "Navigation / Sliders\n" +
                        "---------------------\n" +
                        "Arrow Up                : CurY -1 raster line\n" +
                        "Arrow Down           : CurY +1 raster line\n" +
                        "Arrow Left              : CurY -10 raster lines\n" +
                        "Arrow Right            : CurY +10 raster lines\n" +
                        "+ / Numpad +         : Next brush size preset\n" +
                        "- / Numpad -           : Previous brush size preset\n\n" +

                        "Selection / Clipboard\n" +
                        "---------------------\n" +
                        "Ctrl / Cmd+F            : Start Freehand selection\n" +
                        "Ctrl / Cmd+Q            : Start Rectangle / Square selection\n" +
                        "Ctrl / Cmd+D            : Deselect / clear active selection\n" +
                        "Ctrl / Cmd+C            : Copy current selection to clipboard stamp\n" +
                        "Ctrl / Cmd+X            : Cut current selection to clipboard stamp\n" +
                        "Ctrl / Cmd+V            : Paste clipboard stamp\n" +
                        "Ctrl / Cmd+E            : Open Editable Clipboard\n\n" +

                        "Undo / Redo\n" +
                        "---------------------\n" +
                        "Ctrl / Cmd+Z           : Undo\n" +
                        "Ctrl / Cmd+U           : Undo\n" +
                        "Ctrl / Cmd+Y           : Redo\n" +
                        "Ctrl / Cmd+R           : Redo\n" +
                        "Ctrl / Cmd+Shift+Z     : Redo\n" +
                        "Undo button            : Shows current Undo depth\n" +
                        "Project I/O            : Saves and restores Undo/Redo history\n\n" +

                        "Brush / Fill / Bucket\n" +
                        "---------------------\n" +
                        "Ctrl / Cmd+M                   : Open Brush settings dialog near mouse pointer\n" +
                        "Ctrl / Cmd+B                   : Open Bucket Fill workflow\n" +
                        "Brush button                   : Open Brush settings at normal button position\n" +
                        "Fill with Color/Pattern        : Guided workflow; uses current selection if present\n\n" +

                        "Color Presets\n" +
                        "---------------------\n" +
                        "F2                      : Apply Color Preset 1\n" +
                        "F3                      : Apply Color Preset 2\n" +
                        "F4                      : Apply Color Preset 3\n" +
                        "F5                      : Apply Color Preset 4\n" +
                        "F6                      : Apply Color Preset 5\n\n" +

                        "Palette Panel – Mouse\n" +
                        "---------------------\n" +
                        "Left Click - Set color for active paint channel:\n" +
                        "                            0 → FF15 at Current RasterLine Y\n" +
                        "                            1 → AUX1 paint index\n" +
                        "                            2 → AUX0 paint index\n" +
                        "                            3 → FF16 at Current RasterLine Y\n" +
                        "Right Click        : Legacy quick FF16 set at CurY\n" +
                        "Palette hover    : Tooltip shows palette index as hex\n\n" +

                        "Pointer Panel\n" +
                        "---------------------\n" +
                        "Shows in real time:\n" +
                        "  - Actual X / Y\n" +
                        "  - DFLI Row / DFLI Column\n" +
                        "  - Actual color swatch and Hex value\n" +
                        "  - Actual PaintChannel indicator\n" +
                        "  - Running shortcut task / active task feedback\n"
        );
        JScrollPane shortcutsScroll = new JScrollPane(shortcutsText);
        SwingUtilities.invokeLater(() -> shortcutsText.setCaretPosition(0));
        tabs.addTab("Shortcuts", shortcutsScroll);

        // --- ABOUT tab ---
        JTextArea aboutText = new JTextArea();
        aboutText.setEditable(false);
        aboutText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        aboutText.setBorder(new EmptyBorder(10, 10, 10, 10));
        aboutText.setText(
                "MeDFLIstvan Editor Version: v2.0\n" +
                        "=====================================================\n\n" +
                        "Ref.: 6a.2026 macOS version\n" +
                        "Author: Example Author\n" +
                        "Team: Example Team\n\n" +

                        "New in this v2.0 version:\n" +
                        "---------------------\n" +
                        "- DFLI Converter integrated into the editor\n" +
                        "- Project I/O with .mdfli editable project files\n" +
                        "- Dark Studio and Light Studio / Warm Paper skins\n" +
                        "- Brush modes: Solid, Pattern, Dither and Recolor\n" +
                        "- Editable Clipboard with transform and color tools\n" +
                        "- Draw workflows: Line, Box, Circle, Triangle, Star and Bucket Fill\n" +
                        "- Fill with Color / Fill with Pattern with collision warning and Safe Mode\n" +
                        "- Magic Raster Tool with custom 8×25 pattern editor\n" +
                        "- Color Presets / Quick Presets, F2..F6\n" +
                        "- Bucket Fill: dedicated fill workflow for connected areas\n\n" +

                        "Key Features:\n" +
                        "---------------------\n" +
                        "- Plus/4 DFLI painting / editing system on a 160×200 logical bitmap\n" +
                        "- Hardware-aware 4-channel paint model:\n" +
                        "    0 = FF15 background per raster line\n" +
                        "    1 = AUX1 / FF14 slot1\n" +
                        "    2 = AUX0 / FF14 slot0\n" +
                        "    3 = FF16 / MC1 per raster line\n" +
                        "- Full FF15 / FF16 raster-line editing\n" +
                        "- FF14 AUX0/AUX1 DFLI block color editing\n" +
                        "- Import PRG workflows:\n" +
                        "    Talvex DFLI PRG\n" +
                        "    Multi Botticelli MC → DFLI\n" +
                        "    Talvex Multicolor MC → DFLI\n" +
                        "- Export PRG + ASM + PNG using the DFLI template\n" +
                        "- DFLI Converter for image-to-DFLI workflow\n" +
                        "- Remap Color Bands dialog\n" +
                        "- Color Filter dialog with Plus/4-aware filtering\n" +
                        "- Magic Raster Tool and 8×25 custom pattern editor\n" +
                        "- Brush system with Solid / Pattern / Dither / Recolor modes\n" +
                        "- Editable Clipboard editor\n" +
                        "- Draw tools and Bucket Fill\n" +
                        "- Fill with Color / Fill with Pattern and Safe Mode collision workflow\n" +
                        "- Color Presets and project-aware quick presets\n" +
                        "- Project I/O .mdfli format with Undo/Redo, selection, clipboard,\n" +
                        "  brush, fill/pattern, magic raster and preset state\n" +
                        "- Dark / Light skin preference saved under user.home/.medflistvan\n\n" +

                        "Project status:\n" +
                        "---------------------\n" +
                        "MeDFLIstvan Editor v2.0 final feature baseline.\n" +
                        "With lots of love to all Plus/4 graphic artists :)\n"
        );
        JScrollPane aboutScroll = new JScrollPane(aboutText);
        tabs.addTab("About", aboutScroll);

        dlg.add(tabs, BorderLayout.CENTER);

        JButton close = new JButton("Close");
        close.addActionListener(e -> dlg.dispose());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(close);
        dlg.add(bottom, BorderLayout.SOUTH);

        // Index 0 is Help, 1 Shortcuts and 2 About; any other value keeps the first tab.
        if (initialTabIndex >= 0 && initialTabIndex < tabs.getTabCount()) {
            tabs.setSelectedIndex(initialTabIndex);
        }

        RetroTheme.styleDialogTree(dlg);
        // A fixed 570×640 size instead of pack, since packing would size the window to the full
        // text areas.
        dlg.setSize(570, 640);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    /** Tiny colored rectangle that acts like a button to pick a Plus/4 color (0..255). */
    static class Swatch extends JPanel {
		/**
		 * Palette index 0..255, shown as the panel's background.
		 */
		private int index = 0;
        private Runnable onClick;

        /**
         * Clickable 40×24 color box; a click runs the callback set with setOnClick, if any.
         */
        Swatch(int idx) {
            setPreferredSize(new Dimension(40, 24));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setIndex(idx);
            addMouseListener(new MouseAdapter() {
            	@Override
                public void mouseClicked(MouseEvent e) {
                    if (onClick != null) onClick.run();
                }
            });
            setToolTipText("Click to choose color\u2026");
        }

        void setOnClick(Runnable r) { this.onClick = r; }

        /**
         * Masks to eight bits, so 0x1F5 becomes 0xF5, and repaints with the matching palette
         * color.
         */
        void setIndex(int idx) {
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            repaint();
        }

        int getIndex() { return index; }
    }
    /**
     * Asks Yes/No in a modal dialog. The answer comes out through a one-element array, because the
     * button lambdas cannot assign a local variable. Closing the window counts as No. On Yes an
     * undo snapshot is pushed before clearGfxAll wipes pixels and color maps.
     */
    private void showClearGfxOnlyDialog() {
      // simple Yes/No dialog that ONLY clears the GFX bitmap and color maps
      boolean[] yes = new boolean[]{false};
      JDialog dlg = new JDialog(this, "Clear GFX", true);
      dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

      JPanel root = new JPanel(new BorderLayout(8,8));
      root.setBorder(new EmptyBorder(10,10,10,10));
      JLabel msg = new JLabel("<html>This will clear the bitmap GFX and all color maps.<br>Are you sure?</html>");
      msg.setFont(msg.getFont().deriveFont(Font.BOLD, 13f));
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      JButton btnNo = new JButton("No");
      JButton btnYes = new JButton("Yes");
      btnNo.addActionListener(e -> { yes[0] = false; dlg.dispose(); });
      btnYes.addActionListener(e -> { yes[0] = true; dlg.dispose(); });
      buttons.add(btnNo);
      buttons.add(btnYes);

      root.add(msg, BorderLayout.CENTER);
      root.add(buttons, BorderLayout.SOUTH);

      dlg.setContentPane(root);
      RetroTheme.styleDialogTree(dlg);
      dlg.pack();
      dlg.setLocationRelativeTo(this);
      dlg.setVisible(true);

      // Runs after the modal dialog has closed.
      if (!yes[0]) return;

      // Clear GFX + maps
      canvas.pushUndoSnapshot(); updateUndoButtonFromCanvas();

        clearGfxAll();
    }

private void showClearFillDialog() {
      // Prefill with current cursor Y line colors + AUX0/AUX1
      int ff15Idx = pic.getFF15Line()[pic.getCurY()] & 0xFF;
      int aux1Idx = pic.getColmapPaintIndex3() & 0xFF; // AUX1
      int aux0Idx = pic.getColmapPaintIndex2() & 0xFF; // AUX0
      int ff16Idx = pic.getFF16Line()[pic.getCurY()] & 0xFF;

      final int[] chosen = new int[]{ ff15Idx, aux1Idx, aux0Idx, ff16Idx };

      JPanel root = new JPanel();
      root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
      root.setBorder(new EmptyBorder(8,8,8,8));

      // Top row: warnings + Yes/No
      JPanel pClear = new JPanel(new BorderLayout(8,8));
      JLabel lblClear = new JLabel("This will clear the bitmap GFX and all color Maps! Are you sure?");
      pClear.add(lblClear, BorderLayout.CENTER);
      JPanel pClearBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      JButton yes = new JButton("Yes");
      JButton no = new JButton("No");
      pClearBtns.add(no); pClearBtns.add(yes);
      pClear.add(pClearBtns, BorderLayout.SOUTH);

      root.add(pClear);
      root.add(Box.createVerticalStrut(6));
      root.add(new JSeparator(JSeparator.HORIZONTAL));
      root.add(Box.createVerticalStrut(6));

      // Second row: refill color maps with the 4 chosen colors
      JPanel pRefillTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      pRefillTitle.add(new JLabel("Refill color maps with selected colors"));
      root.add(pRefillTitle);

      root.add(Box.createVerticalStrut(6));
      JCheckBox cbFF15 = new JCheckBox("$FF15", true);
      JCheckBox cbAUX1 = new JCheckBox("AUX 1", true);
      JCheckBox cbAUX0 = new JCheckBox("AUX 0", true);
      JCheckBox cbFF16 = new JCheckBox("$FF16", true);

      JPanel rowChecks = new JPanel(new GridLayout(1,4, 12, 6));
      rowChecks.add(cbFF15);
      rowChecks.add(cbAUX1);
      rowChecks.add(cbAUX0);
      rowChecks.add(cbFF16);
      root.add(rowChecks);

      root.add(Box.createVerticalStrut(4));
      JPanel rowSwatches = new JPanel(new GridLayout(1,4, 12, 6));
      Swatch ff15Sw = new Swatch(chosen[0]);
      Swatch aux1Sw = new Swatch(chosen[1]);
      Swatch aux0Sw = new Swatch(chosen[2]);
      Swatch ff16Sw = new Swatch(chosen[3]);
      rowSwatches.add(ff15Sw);
      rowSwatches.add(aux1Sw);
      rowSwatches.add(aux0Sw);
      rowSwatches.add(ff16Sw);
      root.add(rowSwatches);

      root.add(Box.createVerticalStrut(8));
      JPanel pApply = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      JButton cancel = new JButton("Cancel");
      JButton apply = new JButton("Apply");
      pApply.add(cancel); pApply.add(apply);
      root.add(pApply);

      // Dialog
      JDialog dlg = new JDialog(this, "Clear/Fill GFX", true);
      dlg.setContentPane(root);
      RetroTheme.styleDialogTree(dlg);
      dlg.pack();
      dlg.setLocationRelativeTo(this);

      // Wire palette picks
      ff15Sw.setOnClick(() -> { int sel = PaletteIndexChooser.choose(this, chosen[0]); if (sel>=0){ chosen[0]=sel; ff15Sw.setIndex(sel);} });
      aux1Sw.setOnClick(() -> { int sel = PaletteIndexChooser.choose(this, chosen[1]); if (sel>=0){ chosen[1]=sel; aux1Sw.setIndex(sel);} });
      aux0Sw.setOnClick(() -> { int sel = PaletteIndexChooser.choose(this, chosen[2]); if (sel>=0){ chosen[2]=sel; aux0Sw.setIndex(sel);} });
      ff16Sw.setOnClick(() -> { int sel = PaletteIndexChooser.choose(this, chosen[3]); if (sel>=0){ chosen[3]=sel; ff16Sw.setIndex(sel);} });

      // Button actions
      no.addActionListener(e -> dlg.dispose());

      yes.addActionListener(e -> {
        // Clear GFX + maps
        canvas.pushUndoSnapshot(); updateUndoButtonFromCanvas();

        clearGfxAll();
        dlg.dispose();
      });

      cancel.addActionListener(e -> dlg.dispose());
      apply.addActionListener(e -> {
        // Apply refill with chosen colors
        canvas.pushUndoSnapshot(); updateUndoButtonFromCanvas();
        boolean doFF15 = cbFF15.isSelected();
        boolean doAUX1 = cbAUX1.isSelected();
        boolean doAUX0 = cbAUX0.isSelected();
        boolean doFF16 = cbFF16.isSelected();
        refillGfxColorMapsSelective(doFF15, doAUX1, doAUX0, doFF16,
            chosen[0], chosen[1], chosen[2], chosen[3]);
        dlg.dispose();
      });

      dlg.setVisible(true);
    }

    
/**
 * Lets the user refill any of the four color maps with one palette index each. The swatches start
 * from the current line's FF15/FF16 and the two AUX paint indices. Nothing changes until Apply,
 * which pushes an undo snapshot and calls refillGfxColorMapsSelective with the ticked boxes.
 */
private void showRefillColorsOnlyDialog() {
  // prefill with current selections
  int ff15Idx = pic.getFF15Line()[pic.getCurY()] & 0xFF;
  // AUX1 comes from paint index 3 and AUX0 from paint index 2, the same pairing the status line
  // and quick presets use.
  int aux1Idx = pic.getColmapPaintIndex3() & 0xFF; // AUX1
  int aux0Idx = pic.getColmapPaintIndex2() & 0xFF; // AUX0
  int ff16Idx = pic.getFF16Line()[pic.getCurY()] & 0xFF;

  // Current choice per column in FF15, AUX1, AUX0, FF16 order; the swatch callbacks update it and
  // Apply reads it.
  final int[] chosen = new int[]{ ff15Idx, aux1Idx, aux0Idx, ff16Idx };

  JPanel root = new JPanel();
  root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
  root.setBorder(new EmptyBorder(8,8,8,8));

  JPanel pRefillTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
  pRefillTitle.add(new JLabel("ReFill color maps with selected colors"));
  root.add(pRefillTitle);

  root.add(Box.createVerticalStrut(6));
  JCheckBox cbFF15 = new JCheckBox("$FF15", true);
  JCheckBox cbAUX1 = new JCheckBox("AUX 1", true);
  JCheckBox cbAUX0 = new JCheckBox("AUX 0", true);
  JCheckBox cbFF16 = new JCheckBox("$FF16", true);

  JPanel rowChecks = new JPanel(new GridLayout(1,4, 12, 6));
  rowChecks.add(cbFF15);
  rowChecks.add(cbAUX1);
  rowChecks.add(cbAUX0);
  rowChecks.add(cbFF16);
  root.add(rowChecks);

  root.add(Box.createVerticalStrut(4));
  JPanel rowSwatches = new JPanel(new GridLayout(1,4, 12, 6));
  Swatch ff15Sw = new Swatch(chosen[0]);
  Swatch aux1Sw = new Swatch(chosen[1]);
  Swatch aux0Sw = new Swatch(chosen[2]);
  Swatch ff16Sw = new Swatch(chosen[3]);
  rowSwatches.add(ff15Sw);
  rowSwatches.add(aux1Sw);
  rowSwatches.add(aux0Sw);
  rowSwatches.add(ff16Sw);
  root.add(rowSwatches);

  root.add(Box.createVerticalStrut(8));
  JPanel pApply = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
  JButton cancel = new JButton("Cancel");
  JButton apply = new JButton("Apply");
  pApply.add(cancel); pApply.add(apply);
  root.add(pApply);

  JDialog dlg = new JDialog(this, "ReFill Colors", true);
  dlg.setContentPane(root);
  RetroTheme.styleDialogTree(dlg);
  dlg.pack();
  dlg.setLocationRelativeTo(this);

  // wire palette picks
  ff15Sw.setOnClick(() -> {
  // A cancelled pick returns -1 and keeps the previous choice.
  int sel = PaletteIndexChooser.choose(this, chosen[0]);
  if (sel >= 0) { chosen[0] = sel; ff15Sw.setIndex(sel); }
  });
  aux1Sw.setOnClick(() -> {
    int sel = PaletteIndexChooser.choose(this, chosen[1]);
    if (sel >= 0) { chosen[1] = sel; aux1Sw.setIndex(sel); }
  });
  aux0Sw.setOnClick(() -> {
    int sel = PaletteIndexChooser.choose(this, chosen[2]);
    if (sel >= 0) { chosen[2] = sel; aux0Sw.setIndex(sel); }
  });
  ff16Sw.setOnClick(() -> {
    int sel = PaletteIndexChooser.choose(this, chosen[3]);
    if (sel >= 0) { chosen[3] = sel; ff16Sw.setIndex(sel); }
  });

  cancel.addActionListener(e -> dlg.dispose());
  apply.addActionListener(e -> {
    canvas.pushUndoSnapshot(); updateUndoButtonFromCanvas();
    refillGfxColorMapsSelective(cbFF15.isSelected(), cbAUX1.isSelected(), cbAUX0.isSelected(), cbFF16.isSelected(),
                                chosen[0], chosen[1], chosen[2], chosen[3]);
    dlg.dispose();
  });

  dlg.setVisible(true);
}
// ===================== Project I/O =====================
private void showProjectIoDialog(JComponent anchor) {
    // Falls back to the root pane when no anchor is given, so the chooser still has something to
    // sit above.
    JComponent safeAnchor = (anchor != null) ? anchor : getRootPane();
    JDialog dlg = createVerticalSelectorDialog("Project I/O", safeAnchor);
    JPanel grid = createVerticalSelectorPanel();

    JButton bSave = createCompactSelectorButton("Save Project (.mdfli)", () -> { dlg.dispose(); doSaveProject(); });
    grid.add(bSave);
    JButton bLoad = createCompactSelectorButton("Load Project (.mdfli)", () -> { dlg.dispose(); doLoadProject(); });
    grid.add(bLoad);

    dlg.getContentPane().add(grid);
    // Styling failures are swallowed, so the chooser opens even without styling.
    try { RetroTheme.styleDialogTree(dlg); } catch (Throwable ignored) {}
    showDialogAboveComponent(dlg, safeAnchor);
}

/**
 * Asks for a target file, adds .mdfli when it is missing, and hands picture, canvas, quick
 * presets, Magic Raster state and Fill/Pattern state to ProjectIoService. Only a successful save
 * updates currentProjectFile and the title; errors are printed and shown in a dialog.
 */
private void doSaveProject() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Save MeDFLIstvan Project");
    // Pre-filled name; ensureProjectExtension also covers names typed without the extension.
    fc.setSelectedFile(new File("project.mdfli"));
    configureProjectFileChooser(fc);
    int res = showSkinnedFileChooser(fc, "Save MeDFLIstvan Project", true);
    if (res != JFileChooser.APPROVE_OPTION) return;
    File f = ensureProjectExtension(fc.getSelectedFile());
    if (f == null) return;

    try {
        ProjectIoService.saveProject(f, pic, canvas, exportColorPresetsForProject(), magicRasterProjectState, fillPatternProjectState);
        currentProjectFile = f;
        updateWindowTitleFromProject();
        showDarkInfoMessage("Project saved:\n" + f.getName(), "Project I/O");
        showActiveTask("Project saved...");
    } catch (Exception ex) {
        ex.printStackTrace();
        showDarkErrorMessage("Project save error:\n" + ex.getMessage(), "Project I/O error");
    }
}

/**
 * Hands the existing picture and canvas to ProjectIoService to be filled from the file, then takes
 * presets, Magic Raster and Fill/Pattern state from the returned UI state, keeping the old ones
 * when it is null. The remaining steps resync widgets that do not read the model by themselves:
 * the Undo label, the Rasterline and Zoom sliders and the Brush label.
 */
private void doLoadProject() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Load MeDFLIstvan Project");
    configureProjectFileChooser(fc);
    int res = showSkinnedFileChooser(fc, "Load MeDFLIstvan Project", false);
    if (res != JFileChooser.APPROVE_OPTION) return;
    File f = fc.getSelectedFile();
    if (f == null) return;

    try {
        ProjectIoService.ProjectLoadUiState loadedUiState = ProjectIoService.loadProjectUiState(f, pic, canvas, exportColorPresetsForProject(), magicRasterProjectState);
        importColorPresetsFromProject(loadedUiState != null ? loadedUiState.colorPresets : null);
        magicRasterProjectState = (loadedUiState != null) ? loadedUiState.magicRasterState : magicRasterProjectState;
        fillPatternProjectState = (loadedUiState != null) ? loadedUiState.fillPatternState : fillPatternProjectState;
        currentProjectFile = f;
        updateWindowTitleFromProject();

        updateUndoButtonFromCanvas();
        // setValue fires the slider listener, which writes the same curY back and refreshes.
        lineSlider.setValue(pic.getCurY());
        zoomSlider.setValue(pic.getZoomPercent());
        // Also called directly, because setValue with the value the slider already has fires no
        // change event and would leave the canvas at its old zoom.
        canvas.setZoomPercent(pic.getZoomPercent());
        updateBrushButtonLabel(btnBrush);
        refreshStatusAndRepaint();
        showDarkInfoMessage("Project loaded:\n" + f.getName(), "Project I/O");
        showActiveTask("Project loaded...");
    } catch (Exception ex) {
        ex.printStackTrace();
        showDarkErrorMessage("Project load error:\n" + ex.getMessage(), "Project I/O error");
    }
}

/**
 * Replaces any filters with one for .mdfli, keeps All Files selectable, and makes the .mdfli
 * filter the active one.
 */
private void configureProjectFileChooser(JFileChooser fc) {
    if (fc == null) return;
    javax.swing.filechooser.FileNameExtensionFilter filter =
        new javax.swing.filechooser.FileNameExtensionFilter("MeDFLIstvan Project (*.mdfli)", "mdfli");
    fc.resetChoosableFileFilters();
    fc.setAcceptAllFileFilterUsed(true);
    fc.addChoosableFileFilter(filter);
    fc.setFileFilter(filter);
}


// ===================== Theme persistence (settings.properties) =====================
private static File getSettingsFile() {
  // Store next to user's home as: ~/.medflistvan/settings.properties
  String home = System.getProperty("user.home");
  // Without a usable home directory the settings file is relative to the working directory.
  if (home == null || home.isBlank()) return new File("settings.properties");
  File dir = new File(home, ".medflistvan");
  return new File(dir, "settings.properties");
}

/**
 * Reads the saved theme. The value is trimmed and lower-cased, so ' Light ' also counts. A missing
 * file, a read error or any other value returns null, which makes resolveStartupTheme ask.
 */
private static RetroTheme.ThemeMode loadThemePreferenceOrNull() {
  File f = getSettingsFile();
  if (f == null || !f.isFile()) return null;
  java.util.Properties p = new java.util.Properties();
  try (FileInputStream in = new FileInputStream(f)) {
    p.load(in);
    String theme = p.getProperty("theme", "").trim().toLowerCase();
    if ("light".equals(theme)) return RetroTheme.ThemeMode.LIGHT;
    if ("dark".equals(theme))  return RetroTheme.ThemeMode.DARK;
  } catch (Exception ignored) {}
  return null;
}

private static void saveThemePreference(RetroTheme.ThemeMode mode) {
  // A null mode is stored as dark.
  if (mode == null) mode = RetroTheme.ThemeMode.DARK;
  File f = getSettingsFile();
  try {
    File dir = f.getParentFile();
    // Creates ~/.medflistvan if needed. All failures are ignored, and then the theme is simply
    // asked for again on the next start.
    if (dir != null && !dir.isDirectory()) dir.mkdirs();
    java.util.Properties p = new java.util.Properties();
    p.setProperty("theme", (mode == RetroTheme.ThemeMode.LIGHT) ? "light" : "dark");
    try (FileOutputStream out = new FileOutputStream(f)) {
      p.store(out, "MeDFLIstvan Editor settings");
    }
  } catch (Exception ignored) {}
}

// ===================== Theme preview icons =====================
private static ImageIcon loadThemePreviewIcon(String resourceName, int size) {
  // Looks for the preview image first on the classpath root, then as a file in the working
  // directory, then in its io subfolder. If none loads, a drawn placeholder is used.
  java.awt.image.BufferedImage img = null;
  try (InputStream in = DFLIEditor.class.getResourceAsStream("/" + resourceName)) {
    if (in != null) img = ImageIO.read(in);
  } catch (Exception ignored) {}

  if (img == null) {
    try {
      File f = new File(resourceName);
      if (f.isFile()) img = ImageIO.read(f);
    } catch (Exception ignored) {}
  }

  if (img == null) {
    try {
      File f = new File("io", resourceName);
      if (f.isFile()) img = ImageIO.read(f);
    } catch (Exception ignored) {}
  }

  if (img == null) return createThemePlaceholderIcon(size);

  // Scaled to a size×size square, so a non-square source image is stretched.
  java.awt.Image scaled = img.getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH);
  return new ImageIcon(scaled);
}

/**
 * Fallback preview: a dark rounded square with a gold outline and the word 'MeDFLI' centred
 * horizontally with its baseline at half height. The font grows with the icon and is at least 14.
 */
private static ImageIcon createThemePlaceholderIcon(int size) {
  java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
  java.awt.Graphics2D g = img.createGraphics();
  try {
    g.setColor(new java.awt.Color(0x1B1B22));
    g.fillRoundRect(0, 0, size - 1, size - 1, 24, 24);
    g.setColor(new java.awt.Color(0xE8B855));
    g.drawRoundRect(3, 3, size - 7, size - 7, 20, 20);
    g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, Math.max(14, size / 9)));
    java.awt.FontMetrics fm = g.getFontMetrics();
    String txt = "MeDFLI";
    int tw = fm.stringWidth(txt);
    g.drawString(txt, (size - tw) / 2, size / 2);
  } finally {
    g.dispose();
  }
  return new ImageIcon(img);
}

	/**
	 * Chooses the startup theme.
	 *
	 * If a saved preference exists, it is used directly. Otherwise a modal
	 * dialog with a preview card per theme lets the user pick one.
	 */
	private static RetroTheme.ThemeMode resolveStartupTheme() {
		RetroTheme.ThemeMode saved = loadThemePreferenceOrNull();
		if(saved != null) {
			return saved;
		}
		// Dark is the result if the dialog is closed without pressing a button; then nothing is
		// saved and the dialog shows again on the next start.
		RetroTheme.ThemeMode[] result = { RetroTheme.ThemeMode.DARK };
		// No owner frame exists yet, since this runs before the editor is built; the colors below
		// are literal because no theme is active.
		JDialog dlg = new JDialog((Frame)null, "MeDFLIstvan Editor – Choose UI Theme", true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel root = new JPanel(new BorderLayout(12,12));
		root.setBorder(new EmptyBorder(14,14,14,14));
		root.setBackground(new Color(0x1b1b22));
		JLabel title = new JLabel("Choose UI theme", SwingConstants.CENTER);
		title.setForeground(new Color(0xe8b855));
		title.setFont(title.getFont().deriveFont(Font.BOLD, 18f));
		JLabel subtitle = new JLabel("Select the skin used when MeDFLIstvan starts.", SwingConstants.CENTER);
		subtitle.setForeground(new Color(0xeee8d5));
		subtitle.setFont(subtitle.getFont().deriveFont(Font.PLAIN, 12f));
		JPanel titleBox = new JPanel();
		titleBox.setOpaque(false);
		titleBox.setLayout(new BoxLayout(titleBox, BoxLayout.Y_AXIS));
		title.setAlignmentX(Component.CENTER_ALIGNMENT);
		subtitle.setAlignmentX(Component.CENTER_ALIGNMENT);
		titleBox.add(title);
		titleBox.add(Box.createVerticalStrut(4));
		titleBox.add(subtitle);
		JPanel cards = new JPanel(new GridLayout(1,2,14,0));
		cards.setOpaque(false);
		JButton btnDark = new JButton("Dark Studio");
		JButton btnLight = new JButton("Light Studio / Warm Paper");
		JPanel darkCard = buildThemeChoiceCard(loadThemePreviewIcon("theme_dark_studio.png", 168), "Dark Studio", "Classic dark retro UI", btnDark);
		JPanel lightCard = buildThemeChoiceCard(loadThemePreviewIcon("theme_light_warm_paper.png", 168), "Light Studio / Warm Paper", "Warm paper light UI", btnLight);
		cards.add(darkCard);
		cards.add(lightCard);
		// Each button records its choice, saves it to settings.properties and closes the dialog,
		// after which setVisible below returns.
		btnDark.addActionListener((ActionEvent e) -> {
			result[0] = RetroTheme.ThemeMode.DARK;
			saveThemePreference(result[0]);
			dlg.dispose();
		});
		btnLight.addActionListener((ActionEvent e) -> {
			result[0] = RetroTheme.ThemeMode.LIGHT;
			saveThemePreference(result[0]);
			dlg.dispose();
		});
		root.add(titleBox, BorderLayout.NORTH);
		root.add(cards, BorderLayout.CENTER);
		dlg.setContentPane(root);
		dlg.pack();
		dlg.setResizable(false);
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		return result[0];
	}

	
	/**
	 * Builds one preview card: image on top, title and description in the middle, the choice
	 * button centred at the bottom, all in fixed dark colors.
	 */
	private static JPanel buildThemeChoiceCard(Icon icon, String title, String description, JButton button) {
		JPanel card = new JPanel(new BorderLayout(8,8));
		card.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0x6b8fc8), 1), new EmptyBorder(10,10,10,10)));
		card.setBackground(new Color(0x262832));
		JLabel image = new JLabel(icon, SwingConstants.CENTER);
		image.setPreferredSize(new Dimension(180,180));
		JLabel lblTitle = new JLabel(title, SwingConstants.CENTER);
		lblTitle.setForeground(new Color(0xe8b855));
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 14f));
		JLabel lblDesc = new JLabel(description, SwingConstants.CENTER);
		lblDesc.setForeground(new Color(0xeee8d5));
		lblDesc.setFont(lblDesc.getFont().deriveFont(Font.PLAIN, 11f));
		JPanel textBox = new JPanel();
		textBox.setOpaque(false);
		textBox.setLayout(new BoxLayout(textBox, BoxLayout.Y_AXIS));
		lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
		lblDesc.setAlignmentX(Component.CENTER_ALIGNMENT);
		textBox.add(lblTitle);
		textBox.add(Box.createVerticalStrut(3));
		textBox.add(lblDesc);
		button.setFocusPainted(false);
		button.setFont(button.getFont().deriveFont(Font.BOLD, 12f));
		button.setPreferredSize(new Dimension(190,34));
		button.setBackground(new Color(0x2d385a));
		button.setForeground(new Color(0xeee8d5));
		button.setBorder(BorderFactory.createLineBorder(new Color(0x6b8fc8), 1));
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		bottom.setOpaque(false);
		bottom.add(button);
		card.add(image, BorderLayout.NORTH);
		card.add(textBox, BorderLayout.CENTER);
		card.add(bottom, BorderLayout.SOUTH);
		return card;
	}

	// ---------- Titel + Dateiendung sicherstellen ----------

	/**
	 * Hält den Fenstertitel stets aktuell: "MeDFLIstvan Editor v2.0 – <Filename>". Falls
	 * keine Datei zugeordnet ist, nur "MeDFLIstvan Editor v2.0".
	 */
	private void updateWindowTitleFromProject() {
		// Uses only the file name, never the path.
		String base = "MeDFLIstvan Editor v2.0";
		if(currentProjectFile != null && currentProjectFile.getName() != null) {
			setTitle(base + " – " + currentProjectFile.getName());
		}
		else {
			setTitle(base);
		}
	}

	/**
	 * Stellt sicher, dass ein Dateiname die Endung .mdfli besitzt.
	 */
	private File ensureProjectExtension(File f) {
		// Appends .mdfli unless the name already ends with it in any letter case. Examples: 'art'
		// becomes 'art.mdfli', 'ART.MDFLI' is kept, and 'art.prg' becomes 'art.prg.mdfli'. A file
		// without a parent is placed in the working directory.
		if(f == null)
			return null;
		String name = f.getName();
		if(name == null || name.isBlank())
			return f;
		if(name.toLowerCase().endsWith(".mdfli"))
			return f;
		File parent = f.getParentFile();
		return new File(parent != null ? parent : new File("."), name + ".mdfli");
	}
	/**
	 * Shows a JFileChooser embedded in a modal dialog of its own, so the chooser can be styled
	 * like the rest of the editor. The chooser's approve and cancel actions close the dialog, and
	 * closing the window leaves the CANCEL_OPTION default. Only an approved choice records the
	 * folder in the UI config.
	 */
	private int showSkinnedFileChooser(JFileChooser fc, String title, boolean saveDialog) {
		if(fc == null) {
			return JFileChooser.CANCEL_OPTION;
		}
		if(title != null && !title.isBlank()) {
			fc.setDialogTitle(title);
		}
		fc.setDialogType(saveDialog ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG);
		fc.setApproveButtonText(saveDialog ? "Save" : "Open");
		applyLastChooserDirectory(fc);
		RetroTheme.styleFileChooser(fc);
		final int[] result = { JFileChooser.CANCEL_OPTION };
		JDialog chooserDialog = new JDialog(this, title != null ? title : "Choose file", true);
		chooserDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		fc.addActionListener(ev -> {
			String cmd = ev.getActionCommand();
			if(JFileChooser.APPROVE_SELECTION.equals(cmd)) {
				result[0] = JFileChooser.APPROVE_OPTION;
				chooserDialog.dispose();
			}
			else if(JFileChooser.CANCEL_SELECTION.equals(cmd)) {
				result[0] = JFileChooser.CANCEL_OPTION;
				chooserDialog.dispose();
			}
		});
		chooserDialog.setContentPane(fc);
		RetroTheme.styleDialogTree(chooserDialog);
		chooserDialog.pack();
		chooserDialog.setLocationRelativeTo(this);
		chooserDialog.setVisible(true);
		if(result[0] == JFileChooser.APPROVE_OPTION) {
			rememberChooserDirectory(fc);
		}
		return result[0];
	}
	/**
	 * Modal information box. Newlines in the message become <br> in an HTML label, and a null
	 * message shows as 'null'.
	 */
	private void showDarkInfoMessage(String message, String title) {
		JDialog dlg = new JDialog(this, title != null ? title : "Info", true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel root = new JPanel(new BorderLayout(8,8));
		root.setBorder(new EmptyBorder(10,10,10,10));
		JLabel msg = new JLabel("<html>" + String.valueOf(message).replace("\n", "<br>") + "</html>");
		msg.setFont(msg.getFont().deriveFont(Font.BOLD, 13f));
		JButton ok = new JButton("OK");
		ok.addActionListener(ev -> dlg.dispose());
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		bottom.add(ok);
		root.add(msg, BorderLayout.CENTER);
		root.add(bottom, BorderLayout.SOUTH);
		dlg.setContentPane(root);
		RetroTheme.styleDialogTree(dlg);
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}
	
	/**
	 * Imports a PRG in the main layout. An undo snapshot is pushed and the picture is cleared
	 * before PrgImporter reads the file. On success the history is wiped, so the import becomes
	 * the new starting point. If reading fails after the clear, the snapshot remains and Undo can
	 * bring the old picture back.
	 */
	private void doImport() {
		/*
		 * Import existing PRG (DFLI, istvanv-layout).
		 */
		JFileChooser ch = new JFileChooser();
		ch.setDialogTitle("Import DFLI PRG (istvanv layout)");
		int res = showSkinnedFileChooser(ch, "Import DFLI PRG (istvanv layout)", false);
		if(res != JFileChooser.APPROVE_OPTION) return;
		try {
			File f = ch.getSelectedFile();
			if(f == null) return;
			canvas.pushUndoSnapshot();
			updateUndoButtonFromCanvas();
			// alles sauber leeren – wir wollen genau dieses File als Sicht
			clearGfxAll();
			PrgImporter.importPRG(pic, f);
			refreshStatusAndRepaint();
			// A fresh import starts a new history; clearing it also resets the Undo button.
			canvas.clearUndoRedoHistory();
			showDarkInfoMessage("Import OK:\n" + f.getName(), "Import OK");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			showDarkErrorMessage("Import error:\n" + ex.getMessage(), "Import error");
		}
	}
	
	/**
	 * Same layout as showDarkInfoMessage, with 'Error' as the default title.
	 */
	private void showDarkErrorMessage(String message, String title) {
		JDialog dlg = new JDialog(this, title != null ? title : "Error", true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel root = new JPanel(new BorderLayout(8,8));
		root.setBorder(new EmptyBorder(10,10,10,10));
		JLabel msg = new JLabel("<html>" + String.valueOf(message).replace("\n", "<br>") + "</html>");
		msg.setFont(msg.getFont().deriveFont(Font.BOLD, 13f));
		JButton ok = new JButton("OK");
		ok.addActionListener(ev -> dlg.dispose());
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		bottom.add(ok);
		root.add(msg, BorderLayout.CENTER);
		root.add(bottom, BorderLayout.SOUTH);
		dlg.setContentPane(root);
		RetroTheme.styleDialogTree(dlg);
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
	}
	
	/**
	 * Imports a Multi Botticelli multicolor PRG straight into the current picture, without
	 * clearing it or pushing an undo snapshot. Only an IOException is turned into an error dialog.
	 */
	private void doImportMultiBotticelli() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Import PRG – Multi Botticelli (MC → DFLI)");
		int res = showSkinnedFileChooser(fc, "Import PRG – Multi Botticelli (MC → DFLI)", false);
		if(res != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		if(f == null) return;
		try {
			Plus4MultiImporter.importMultiBotticelli(pic, f);
			// Nach Import: Canvas neu rendern & Status aktualisieren
			refreshStatusAndRepaintSafe();
		}
		catch(IOException ex) {
			showDarkErrorMessage("Failed to import Multi Botticelli PRG:\n" + ex.getMessage(), "Import error");
		}
	}
	
	/**
	 * Same flow as the Multi Botticelli import, using the Istvanv multicolor reader.
	 */
	private void doImportIstvanvMulticolor() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Import PRG – Istvanv Multicolor (MC → DFLI)");
		int res = showSkinnedFileChooser(fc, "Import PRG – Istvanv Multicolor (MC → DFLI)", false);
		if(res != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		if(f == null) return;
		try {
			Plus4MultiImporter.importIstvanvMulticolor(pic, f);
			// Nach Import: Canvas neu rendern & Status aktualisieren
			refreshStatusAndRepaintSafe();
		}
		catch(IOException ex) {
			showDarkErrorMessage("Failed to import Istvanv Multicolor PRG:\n" + ex.getMessage(), "Import error");
		}
	}
	
	private void doOptimizeFFBackground() {
		String msg = "Optimize FF14/FF15/FF16 background\n\n" + "- Scans 4×2 pixel blocks over the whole image.\n" + "- Finds the majority palette index in each block.\n" + "- Where possible, re-routes those pixels to a\n" + "  preferred channel:\n" + "     FF15 → FF16 → AUX0 → AUX1\n\n" + "It does NOT change any palette indices (FF14/15/16),\n" + "only the pixel channels (0..3). The visual result\n" + "should remain the same, but painting behaviour\n" + "becomes more stable.\n\n" + "Proceed with optimization now?";
		int choice = JOptionPane.showConfirmDialog(this, msg, "Optimize FF14/FF15/FF16 background", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if(choice != JOptionPane.OK_OPTION) {
			return;
		}
		// WICHTIG: ersten Schritt für Undo sichern,
		// damit diese Optimize-Aktion rückgängig gemacht werden kann.
		try {
			if(canvas != null) {
				canvas.pushUndoSnapshot();
				int left = canvas.getUndoCount();
				btnUndo.setText("Undo × " + left);
				btnUndo.setEnabled(left > 0);
			}
		}
		catch(Throwable ignored) {}
		FFBackgroundOptimizer.optimizeFF14FF15FF16(pic);
		try {
			refreshStatusAndRepaintSafe();
		}
		catch(Throwable t) {
			try {
				if(canvas != null)
					canvas.repaint();
			}
			catch(Throwable ignored) {}
		}
	}
	
	/**
	 * Loads the UI properties. A missing file is created with defaults; a file that cannot be read
	 * is replaced by defaults, which also discards anything already partly loaded.
	 */
	private void loadUiConfig() {
		if(!uiConfigFile.isFile()) {
			writeDefaultUiConfig();
			return;
		}
		try(InputStream in = new FileInputStream(uiConfigFile)) {
			uiConfig.load(in);
		}
		catch(Exception ex) {
			// falls beschädigt → neu schreiben
			writeDefaultUiConfig();
		}
	}
	
	private void writeDefaultUiConfig() {
		// Starts from an empty property set, so only the default keys below are written.
		uiConfig.clear();
		//Gitter & Overlays
		uiConfig.setProperty("charGrid.rgb", "255,255,255");
		uiConfig.setProperty("charGrid.alpha", "120");
		uiConfig.setProperty("dfliGrid.rgb", "255,255,200");
		uiConfig.setProperty("dfliGrid.alpha", "120");
		uiConfig.setProperty("pixelGrid.rgb", "255,255,255");
		uiConfig.setProperty("pixelGrid.alpha", "70");
		uiConfig.setProperty("selection.rgb", "0,255,0");
		uiConfig.setProperty("selection.alpha", "140");
		uiConfig.setProperty("selectionPreview.rgb", "0,255,0");
		uiConfig.setProperty("selectionPreview.alpha", "220");
		uiConfig.setProperty("heatmap.rgb", "0,255,255");
		uiConfig.setProperty("heatmap.alpha", "80");
		uiConfig.setProperty("rasterline.rgb", "255,255,255");
		uiConfig.setProperty("rasterline.alpha", "255");
		// Außenbereich: Paletten-Index (hex)
		uiConfig.setProperty("outerArea.paletteIndex", "00");
		// Rasterline Anzeige beim Start
		uiConfig.setProperty("rasterline.enabled", "true");
		// Writes the defaults to disk at once, so the file exists on the next start.
		saveUiConfig();
	}
	
	/**
	 * Stores the whole property set; write errors are only printed.
	 */
	private void saveUiConfig() {
		try(OutputStream out = new FileOutputStream(uiConfigFile)) {
			uiConfig.store(out, "MeDFLIstvan Editor UI config");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	// File chooser starts in Desktop, then remembers last folder.
	private File getDefaultChooserDirectory() {
		// Prefers ~/Desktop, then the home folder, then the working directory.
		String home = System.getProperty("user.home", "");
		if(home != null && !home.isBlank()) {
			File desktop = new File(home, "Desktop");
			if(desktop.isDirectory()) return desktop;
			File homeDir = new File(home);
			if(homeDir.isDirectory()) return homeDir;
		}
		return new File(".");
	}

	private File getLastChooserDirectory() {
		// A stored folder that no longer exists falls back to the default folder.
		String p = uiConfig.getProperty("filechooser.lastDir", "").trim();
		if(!p.isBlank()) {
			File f = new File(p);
			if(f.isDirectory()) return f;
		}
		return getDefaultChooserDirectory();
	}

	private void applyLastChooserDirectory(JFileChooser fc) {
		if(fc == null) return;
		File dir = getLastChooserDirectory();
		if(dir != null && dir.isDirectory()) fc.setCurrentDirectory(dir);
	}

	/**
	 * Remembers the folder of the chosen file, or the chooser's current folder when the file has
	 * no existing parent, and saves the config at once.
	 */
	private void rememberChooserDirectory(JFileChooser fc) {
		if(fc == null) return;
		File dir = fc.getCurrentDirectory();
		File selected = fc.getSelectedFile();
		if(selected != null) {
			File parent = selected.getParentFile();
			if(parent != null && parent.isDirectory()) dir = parent;
		}
		if(dir != null && dir.isDirectory()) {
			uiConfig.setProperty("filechooser.lastDir", dir.getAbsolutePath());
			saveUiConfig();
		}
	}
	
	/**
	 * Builds a color from an 'r,g,b' property and an alpha property, clamping each part to 0..255.
	 * A missing key keeps that part of the default, and an rgb value without exactly three parts
	 * keeps the default RGB. Any parse error returns the whole default: rgb '10,20,300' with alpha
	 * 'abc' gives the default, while with alpha '90' it gives (10,20,255,90).
	 */
	private Color readColorFromConfig(String rgbKey, String alphaKey, Color def) {
		try {
			String rgb = uiConfig.getProperty(rgbKey);
			String alphaText = uiConfig.getProperty(alphaKey);
			int r = def.getRed();
			int g = def.getGreen();
			int b = def.getBlue();
			int a = def.getAlpha();
			if(rgb != null) {
				String[] parts = rgb.split(",");
				if(parts.length == 3) {
					r = clamp255(Integer.parseInt(parts[0].trim()));
					g = clamp255(Integer.parseInt(parts[1].trim()));
					b = clamp255(Integer.parseInt(parts[2].trim()));
				}
			}
			if(alphaText != null) {
				a = clamp255(Integer.parseInt(alphaText.trim()));
			}
			return new Color(r, g, b, a);
		}
		catch(Exception ex) {
			return def;
		}
	}
	
	/**
	 * Writes the color as 'r,g,b' plus a separate alpha; a null color writes nothing. The caller
	 * saves the file.
	 */
	private void writeColorToConfig(String rgbKey, String alphaKey, Color c) {
		if(c == null)
			return;
		uiConfig.setProperty(rgbKey, c.getRed() + "," + c.getGreen() + "," + c.getBlue());
		uiConfig.setProperty(alphaKey, String.valueOf(c.getAlpha()));
	}
	
	/**
	 * Clamps to 0..255: -5 becomes 0 and 300 becomes 255.
	 */
	private int clamp255(int v) {
		if(v < 0)
			return 0;
		if(v > 255)
			return 255;
		return v;
	}
	
	/**
	 * Pushes every configured overlay color to the canvas, each with the same default the config
	 * writer uses.
	 */
	private void applyUiConfigToCanvas() {
		if(canvas == null)
			return;
		canvas.setCharGridColor(readColorFromConfig("charGrid.rgb", "charGrid.alpha", new Color(255, 255, 255, 120)));
		canvas.setDfliGridColor(readColorFromConfig("dfliGrid.rgb", "dfliGrid.alpha", new Color(255, 255, 200, 120)));
		canvas.setPixelGridColor(readColorFromConfig("pixelGrid.rgb", "pixelGrid.alpha", new Color(255, 255, 255, 70)));
		canvas.setSelectionColor(readColorFromConfig("selection.rgb", "selection.alpha", new Color(0, 255, 0, 140)));
		canvas.setSelectionPreviewColor(readColorFromConfig("selectionPreview.rgb", "selectionPreview.alpha", new Color(0, 255, 0, 220)));
		canvas.setHeatmapOverlayColor(readColorFromConfig("heatmap.rgb", "heatmap.alpha", new Color(0, 255, 255, 80)));
		canvas.setRasterlineColor(readColorFromConfig("rasterline.rgb", "rasterline.alpha", new Color(255, 255, 255, 255)));
		// Außenbereich-Farbe
		int outerIdx = 0;
		try {
			// The outer-area index is stored as hex and masked to 0..0x7F, so 'FF' gives 0x7F; an
			// unparsable value gives 0.
			outerIdx = Integer.parseInt(uiConfig.getProperty("outerArea.paletteIndex", "00"), 16) & 0x7F;
		}
		catch(Exception ex) {
			outerIdx = 0;
		}
		canvas.setOuterAreaColor(Plus4Palette.getColor(outerIdx));
		// Rasterline Anzeige-Flag
		canvas.setRasterlineEnabled(Boolean.parseBoolean(uiConfig.getProperty("rasterline.enabled", "true")));
	}
	
	// Dialog zum Setzen von Rot/Grün/Blau für eine Farbe, speichert in uiConfig
	// Dialog zur Konfiguration von Rot/Grün/Blau + Alpha für eine Farbe.
	// Schreibt Werte in uiConfig und ruft 'applier' mit der Endfarbe auf.
	private void showRgbAlphaColorDialog(java.awt.Window parent,
            String title,
            String rgbKey,
            String alphaKey,
            Color current,
            java.util.function.Consumer<Color> applier) {
		// Startwerte
		Color cur = (current != null) ? current : new Color(255, 255, 255, 255);
		
		// Application-modal child of the given window, which is the Set dialog. Each slider is
		// paired with a spinner over 0..255, and both start from the current color.
		javax.swing.JDialog dlg = new javax.swing.JDialog(parent, title, javax.swing.JDialog.ModalityType.APPLICATION_MODAL);
		
		// --- Slider + Spinner für R, G, B, A (0..255) -------------------------------
		javax.swing.JSlider slR = new javax.swing.JSlider(0, 255, cur.getRed());
		javax.swing.JSlider slG = new javax.swing.JSlider(0, 255, cur.getGreen());
		javax.swing.JSlider slB = new javax.swing.JSlider(0, 255, cur.getBlue());
		javax.swing.JSlider slA = new javax.swing.JSlider(0, 255, cur.getAlpha());
		
		javax.swing.SpinnerNumberModel mR = new javax.swing.SpinnerNumberModel(cur.getRed(), 0, 255, 1);
		javax.swing.SpinnerNumberModel mG = new javax.swing.SpinnerNumberModel(cur.getGreen(), 0, 255, 1);
		javax.swing.SpinnerNumberModel mB = new javax.swing.SpinnerNumberModel(cur.getBlue(), 0, 255, 1);
		javax.swing.SpinnerNumberModel mA = new javax.swing.SpinnerNumberModel(cur.getAlpha(), 0, 255, 1);
		
		javax.swing.JSpinner spR = new javax.swing.JSpinner(mR);
		javax.swing.JSpinner spG = new javax.swing.JSpinner(mG);
		javax.swing.JSpinner spB = new javax.swing.JSpinner(mB);
		javax.swing.JSpinner spA = new javax.swing.JSpinner(mA);
		
		// etwas großzügigere Größen
		java.awt.Dimension sliderDim = new java.awt.Dimension(180, 36);
		slR.setPreferredSize(sliderDim);
		slG.setPreferredSize(sliderDim);
		slB.setPreferredSize(sliderDim);
		slA.setPreferredSize(sliderDim);
		
		java.awt.Dimension spinDim = new java.awt.Dimension(52, 28);
		spR.setPreferredSize(spinDim);
		spG.setPreferredSize(spinDim);
		spB.setPreferredSize(spinDim);
		spA.setPreferredSize(spinDim);
		
		// --- Live-Preview: Schachbrettmuster + transparenter Overlay (inkl. Alpha) --
		final java.awt.Color[] previewColor = { cur };
		// Preview panel: fills its background, draws an 8-pixel checkerboard, then paints the
		// chosen color over it with SrcOver so its alpha shows as see-through. Example: the cell
		// at x 8, y 0 has index sum 1 and gets the lighter grey.
		javax.swing.JPanel preview = new javax.swing.JPanel() {
		@Override
		protected void paintComponent(java.awt.Graphics g) {
		  int w = getWidth(), h = getHeight();
		  java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		  try {
		  	// Untergrund neutral
		  	g2.setComposite(java.awt.AlphaComposite.Src);
		  	g2.setColor(getBackground());
		  	g2.fillRect(0, 0, w, h);
		  	
		  	// kleines Schachbrett einmal ausmalen
		  	int cell = 8;
		  	java.awt.Color c1 = new java.awt.Color(210, 210, 210);
		  	java.awt.Color c2 = new java.awt.Color(245, 245, 245);
		  	for (int y = 0; y < h; y += cell) {
		  		for (int x = 0; x < w; x += cell) {
		  			boolean even = ((((x / cell) + (y / cell)) & 1) == 0);
		  			g2.setColor(even ? c1 : c2);
		  			g2.fillRect(x, y, cell, cell);
		  		}
		  	}
		  	
		  	// Vordergrundfarbe mit SRC_OVER darüber malen (Alpha wirksam)
		  	g2.setComposite(java.awt.AlphaComposite.SrcOver);
		  	g2.setColor(previewColor[0]);
		  	g2.fillRect(0, 0, w, h);
		  } finally {
		  	g2.dispose();
		  }
		}
		};
		preview.setPreferredSize(new java.awt.Dimension(80, 40));
		preview.setBorder(javax.swing.BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));
		preview.setOpaque(false);
		
		// Aktualisiert die Preview-Farbe aus den R/G/B/A-Slidern
		Runnable refreshPreview = () -> {
		// Rebuilds the preview color from the four sliders, which hold the values that count.
		previewColor[0] = new java.awt.Color(
		  clamp255(slR.getValue()),
		  clamp255(slG.getValue()),
		  clamp255(slB.getValue()),
		  clamp255(slA.getValue()) // <- Alpha mit berücksichtigen
		);
		preview.repaint();
		};
		
		// Slider ↔ Spinner synchronisieren + Preview aktualisieren
		slR.addChangeListener(e -> {
		// Each pair syncs both ways. The value checks end the loop, since setting a control to the
		// value it already has fires no further change event.
		int v = slR.getValue();
		if (((Integer) spR.getValue()) != v) spR.setValue(v);
		refreshPreview.run();
		});
		slG.addChangeListener(e -> {
		int v = slG.getValue();
		if (((Integer) spG.getValue()) != v) spG.setValue(v);
		refreshPreview.run();
		});
		slB.addChangeListener(e -> {
		int v = slB.getValue();
		if (((Integer) spB.getValue()) != v) spB.setValue(v);
		refreshPreview.run();
		});
		slA.addChangeListener(e -> {
		int v = slA.getValue();
		if (((Integer) spA.getValue()) != v) spA.setValue(v);
		refreshPreview.run();
		});
		
		spR.addChangeListener(e -> {
		// Spinner values are clamped before they reach the slider, even though the spinner model
		// already limits them to 0..255.
		int v = clamp255(((Number) spR.getValue()).intValue());
		if (slR.getValue() != v) slR.setValue(v);
		refreshPreview.run();
		});
		spG.addChangeListener(e -> {
		int v = clamp255(((Number) spG.getValue()).intValue());
		if (slG.getValue() != v) slG.setValue(v);
		refreshPreview.run();
		});
		spB.addChangeListener(e -> {
		int v = clamp255(((Number) spB.getValue()).intValue());
		if (slB.getValue() != v) slB.setValue(v);
		refreshPreview.run();
		});
		spA.addChangeListener(e -> {
		int v = clamp255(((Number) spA.getValue()).intValue());
		if (slA.getValue() != v) slA.setValue(v);
		refreshPreview.run();
		});

		// --- Layout (Grid) mit Labels + Slider + Spinner für R/G/B/A --------------
		javax.swing.JPanel grid = new javax.swing.JPanel(new java.awt.GridLayout(0, 1, 8, 8));
		
		javax.swing.JPanel rowR = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
		rowR.add(new javax.swing.JLabel("Red:   "));
		rowR.add(slR);
		rowR.add(spR);
		
		javax.swing.JPanel rowG = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
		rowG.add(new javax.swing.JLabel("Green:"));
		rowG.add(slG);
		rowG.add(spG);
		
		javax.swing.JPanel rowB = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
		rowB.add(new javax.swing.JLabel("Blue:  "));
		rowB.add(slB);
		rowB.add(spB);
		
		javax.swing.JPanel rowA = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
		rowA.add(new javax.swing.JLabel("Alpha:"));
		rowA.add(slA);
		rowA.add(spA);
		
		javax.swing.JPanel rowPreview = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
		rowPreview.add(new javax.swing.JLabel("Preview:"));
		rowPreview.add(preview);
		
		grid.add(rowR);
		grid.add(rowG);
		grid.add(rowB);
		grid.add(rowA);
		grid.add(rowPreview);
		
		// Buttons
		javax.swing.JButton btnCancel = new javax.swing.JButton("Cancel");
		javax.swing.JButton btnApply  = new javax.swing.JButton("Apply");
		
		btnCancel.addActionListener(e -> dlg.dispose());
		// Apply stores the color in uiConfig, saves the file, passes the color to the applier (a
		// canvas setter in every caller) and repaints. Cancel leaves everything unchanged.
		btnApply.addActionListener(e -> {
		int nr = clamp255(slR.getValue());
		int ng = clamp255(slG.getValue());
		int nb = clamp255(slB.getValue());
		int na = clamp255(slA.getValue());
		
		Color updated = new Color(nr, ng, nb, na);
		
		// Ziel speichern (config)
		writeColorToConfig(rgbKey, alphaKey, updated);
		saveUiConfig();
		
		// optional direkt auf Canvas anwenden
		if (applier != null) applier.accept(updated);
		
		refreshStatusAndRepaint();
		dlg.dispose();
		});
		
		javax.swing.JPanel buttons = new javax.swing.JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
		buttons.add(btnCancel);
		buttons.add(btnApply);
		
		javax.swing.JPanel root = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
		root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));
		root.add(grid, java.awt.BorderLayout.CENTER);
		root.add(buttons, java.awt.BorderLayout.SOUTH);
		
		dlg.setContentPane(root);
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
	}
	
	
	/**
	 * Lets the user pick a Plus/4 palette entry for the area outside the picture. The current
	 * value starts the chooser; the choice is stored as two hex digits (0x35 as '35'), saved, and
	 * sent to the canvas.
	 */
	private void chooseAndApplyOuterAreaPlus4Color(java.awt.Window parent) {
		   int currentIdx = 0;
		   try {
		       currentIdx = Integer.parseInt(
		           uiConfig.getProperty("outerArea.paletteIndex", "00"), 16) & 0x7F; // 0x00..0x7F
		   } catch (Exception ignore) {}

		   int sel = PaletteIndexChooser.choose(parent, currentIdx);
		   if (sel < 0) return; // Abbruch

		   uiConfig.setProperty("outerArea.paletteIndex", String.format("%02X", sel & 0x7F));
		   saveUiConfig();

		   if (canvas != null) {
		       canvas.setOuterAreaColor(com.tallevia.model.Plus4Palette.getColor(sel & 0x7F));
		   }
		   refreshStatusAndRepaint();
		}
	
	/**
	 * Themed button that runs the action on click; every row of the Set dialog uses it.
	 */
	private JButton configButton(String text, Runnable action) {
		JButton b = new JButton(text);
		com.tallevia.ui.RetroTheme.styleButton(b);
		b.addActionListener(e -> action.run());
		return b;
	}
	
	/**
	 * Modal list of configuration buttons. Each color button opens the RGB+alpha dialog with this
	 * dialog as owner, so the color dialog stacks on top of it.
	 */
	private void showSetDialog() {
		// Leichtgewichtiger Dialog mit direkter Auswahl statt Side-Panel
		JDialog dlg = new JDialog(this, "Set", true);
		JPanel root = new JPanel(new GridLayout(0, 1, 8, 8));
		root.setBorder(new EmptyBorder(8, 8, 8, 8));

		// === Char grid color ===
		root.add(configButton("Char grid color…", () -> showRgbAlphaColorDialog(
		dlg, "Char grid color", "charGrid.rgb", "charGrid.alpha",
		canvas.getCharGridColor(), (Color c) -> canvas.setCharGridColor(c)
		)));

		// === DFLI grid color ===
		root.add(configButton("DFLI grid color…", () -> showRgbAlphaColorDialog(
		dlg, "DFLI grid color", "dfliGrid.rgb", "dfliGrid.alpha",
		canvas.getDfliGridColor(), (Color c) -> canvas.setDfliGridColor(c)
		)));

		// === Pixel grid color ===
		root.add(configButton("Pixel grid color…", () -> showRgbAlphaColorDialog(
		dlg, "Pixel grid color", "pixelGrid.rgb", "pixelGrid.alpha",
		canvas.getPixelGridColor(), (Color c) -> canvas.setPixelGridColor(c)
		)));

		// === Selection color ===
		root.add(configButton("Selection color…", () -> showRgbAlphaColorDialog(
		dlg, "Selection color", "selection.rgb", "selection.alpha",
		canvas.getSelectionColor(), (Color c) -> canvas.setSelectionColor(c)
		)));

		// === Heatmap color ===
		root.add(configButton("Heatmap color…", () -> showRgbAlphaColorDialog(
		dlg, "Heatmap color", "heatmap.rgb", "heatmap.alpha",
		canvas.getHeatmapOverlayColor(), (Color c) -> canvas.setHeatmapOverlayColor(c)
		)));

		// === Rasterline color ===
		root.add(configButton("Rasterline color…", () -> showRgbAlphaColorDialog(
		dlg, "Rasterline color", "rasterline.rgb", "rasterline.alpha",
		canvas.getRasterlineColor(), (Color c) -> canvas.setRasterlineColor(c)
		)));
		
		root.add(configButton("Outer area color (Plus/4)…", () -> {
		    chooseAndApplyOuterAreaPlus4Color(dlg);
		}));

		// === Rasterline ON/OFF (Toggle, Label bleibt 'Rasterline ON/OFF') ===
		root.add(configButton("Rasterline ON/OFF", () -> {
		// Toggles starting from the canvas's current flag, stores the new value in the config and
		// applies it.
		boolean next = !canvas.isRasterlineEnabled();
		uiConfig.setProperty("rasterline.enabled", String.valueOf(next));
		saveUiConfig();
		canvas.setRasterlineEnabled(next);
		refreshStatusAndRepaint();
		}));

		root.add(configButton("Close", () -> dlg.dispose()));

		dlg.setContentPane(root);
		com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
		dlg.pack();
		dlg.setLocationRelativeTo(btnEdit);
		dlg.setVisible(true);
	}
	

	/** Calls refreshStatusAndRepaint via reflection; falls back to repainting the canvas. */
	private void refreshStatusAndRepaintSafe() {
		// Wrapper: ruft die bestehende Methode, sonst wird nur das Canvas neu gezeichnet.
		try {
		// Looks up the private refresh method on the runtime class by reflection and calls it. Any
		// failure, including an exception thrown inside the refresh (which arrives wrapped), ends
		// in a plain canvas repaint instead.
		getClass()
		  .getDeclaredMethod("refreshStatusAndRepaint")
		  .invoke(this);
		} catch (Throwable ignore) {
			// Fallback, falls Methode anders heißt: wenigstens das Canvas neu zeichnen
			try {
			    if (canvas != null) canvas.repaint();
		} catch (Throwable ignored) {}
		}
	}

	/**
	 * Exports PRG, ASM and PNG for the current picture. The ASM name replaces the PRG extension:
	 * 'pic.prg' gives 'pic.asm', 'pic' gives 'pic.asm', and '.prg', whose only dot is at position
	 * 0, gives '.prg.asm'. The ASM file goes into the PRG's folder.
	 */
	private void doExport() {
		JFileChooser chOut = new JFileChooser();
		chOut.setDialogTitle("Save as PRG (.ASM and .PNG will be created alongside)");
		chOut.setSelectedFile(new File("export.prg"));
		int res = showSkinnedFileChooser(chOut, "Save as PRG (.ASM and .PNG will be created alongside)", true);
		if (res != JFileChooser.APPROVE_OPTION) return;
		
		File outPrg = chOut.getSelectedFile();
		if (outPrg == null) return;
		
		String baseName = outPrg.getName();
		int dot = baseName.lastIndexOf('.');
		String asmName = (dot > 0 ? baseName.substring(0, dot) : baseName) + ".asm";
		File outAsm = new File(outPrg.getParentFile(), asmName);
		
		try {
			PrgExporter.exportUsingIoTemplate(pic, outPrg, outAsm);
			showDarkInfoMessage(
			"Export OK:\n" + outPrg.getName() + "\n" + outAsm.getName() + "\n" + "+ 320x200 PNG Bitmap",
			"Export OK");
		} catch (Exception ex) {
			ex.printStackTrace();
			showDarkErrorMessage("Export error:\n" + ex.getMessage(), "Export error");
		}
	}

	/**
	 * Copies the canvas undo depth into the Undo button label and its enabled state.
	 */
	private void updateUndoButtonFromCanvas() {
		if (btnUndo != null) {
			int left = canvas.getUndoCount();
			btnUndo.setText("Undo × " + left);
			btnUndo.setEnabled(left > 0);
		}
	}

	/**
	 * Resets the picture: every 2-bit pixel to 0, each line's FF15 to 0x00 and FF16 to 0x71, and
	 * both AUX colors to 0x00 through setAuxColorAt at every pixel position, then refreshes the
	 * UI. Callers push their own undo snapshot first when they want one.
	 */
	private void clearGfxAll() {
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 160; x++) {
				pic.setPixel2bpp(x, y, 0);
			}
		}
		for (int y = 0; y < pic.getYs(); y++) {
			pic.getFF15Line()[y] = 0x00;
			pic.getFF16Line()[y] = (byte) 0x71;
		}
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 160; x++) {
				pic.setAuxColorAt(x, y, 0, 0x00);
				pic.setAuxColorAt(x, y, 1, 0x00);
			}
		}
		refreshStatusAndRepaint();
	}

	/**
	 * Overwrites only the maps whose flag is set: FF15/FF16 for every raster line, AUX0/AUX1 at
	 * every pixel position. Indices are masked to 0..255, and no undo snapshot is pushed here.
	 */
	private void refillGfxColorMapsSelective(boolean doFF15, boolean doAUX1, boolean doAUX0, boolean doFF16, int ff15Idx,
			int aux1Idx, int aux0Idx, int ff16Idx) {
		if (doFF15 || doFF16) {
			for (int y = 0; y < pic.getYs(); y++) {
				if (doFF15)
					pic.getFF15Line()[y] = (byte) (ff15Idx & 0xFF);
				if (doFF16)
					pic.getFF16Line()[y] = (byte) (ff16Idx & 0xFF);
			}
		}
		if (doAUX0 || doAUX1) {
			for (int y = 0; y < 200; y++) {
				for (int x = 0; x < 160; x++) {
					if (doAUX0)
						pic.setAuxColorAt(x, y, 0, aux0Idx & 0xFF);
					if (doAUX1)
						pic.setAuxColorAt(x, y, 1, aux1Idx & 0xFF);
				}
			}
		}
		refreshStatusAndRepaint();
	}

	/** Farbfeld ohne RGB/Alpha-Anzeige mit $HEX-Label, Klick ruft onClick auf. */
	static class PresetColorCell extends JComponent {
		/**
		 * Palette index 0..255 that this cell displays.
		 */
		private int index;

		private Runnable onClick;

		/**
		 * Fixed 72×28 cell: preferred, minimum and maximum sizes are equal, so GridBagLayout keeps
		 * it at that size.
		 */
		PresetColorCell(int idx) {
			this.index = idx & 0xFF;
			setPreferredSize(new java.awt.Dimension(72, 28));
			setMinimumSize(new java.awt.Dimension(72, 28));
			setMaximumSize(new java.awt.Dimension(72, 28));
			setToolTipText("Click to choose Plus/4 color...");
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (onClick != null)
						onClick.run();
			}
		});
	}

	void setOnClick(Runnable r) {
		this.onClick = r;
	}

	void setIndex(int idx) {
		this.index = idx & 0xFF;
		repaint();
	}

	int getIndex() {
		return index & 0xFF;
	}

	@Override
	protected void paintComponent(java.awt.Graphics g) {
		// Paints the palette color, a dark border and the $XX index centred on top. The text is
		// black on light colors and white on dark ones, judged by R+G+B against 384: (200,200,200)
		// sums to 600 and gets black, (60,60,60) sums to 180 and gets white. The text is first
		// drawn four times, offset by one pixel in the opposite color, which gives it an outline.
		java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
		try {
			int w = getWidth(), h = getHeight();
			java.awt.Color bg = Plus4Palette.getColor(index & 0xFF);

			// Feldhintergrund
			g2.setColor(bg);
			g2.fillRect(0, 0, w, h);

			// Rahmen
			g2.setColor(java.awt.Color.DARK_GRAY);
			g2.drawRect(0, 0, w - 1, h - 1);

			// $HEX-Text
			String txt = String.format("$%02X", index & 0xFF);
			java.awt.Font f = getFont().deriveFont(java.awt.Font.BOLD, 12f);
			g2.setFont(f);
			java.awt.FontMetrics fm = g2.getFontMetrics();
			int tx = (w - fm.stringWidth(txt)) / 2;
			// Vertical centring: the top of the text box sits at (h - fontHeight)/2, and the
			// ascent is added to reach the baseline.
			int ty = (h - fm.getHeight()) / 2 + fm.getAscent();

			// Kontrast: Summe der RGB-Anteile
			int sum = bg.getRed() + bg.getGreen() + bg.getBlue();

			// Wenn hell → schwarz, sonst weiß; beide mit Gegenschatten
			java.awt.Color fill = (sum >= 384) ? java.awt.Color.BLACK : java.awt.Color.WHITE;
			java.awt.Color outline = (fill == java.awt.Color.BLACK) ? java.awt.Color.WHITE : java.awt.Color.BLACK;

			g2.setColor(outline);
			g2.drawString(txt, tx - 1, ty);
			g2.drawString(txt, tx + 1, ty);
			g2.drawString(txt, tx, ty - 1);
			g2.drawString(txt, tx, ty + 1);

			g2.setColor(fill);
			g2.drawString(txt, tx, ty);
		} finally {
		g2.dispose();
		}
	}
}

	static class ColCell {
		final JPanel panel = new JPanel();
		final JCheckBox ckA0 = new JCheckBox("A0", true);
		final JCheckBox ckA1 = new JCheckBox("A1", true);
		final SwatchHex swAux0;
		final SwatchHex swAux1;

		ColCell(int col, int a0, int a1) {
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(new EmptyBorder(4, 4, 4, 4));
			JLabel lab = new JLabel(String.valueOf(col));
			lab.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			panel.add(lab);
			panel.add(Box.createVerticalStrut(4));

			swAux0 = new SwatchHex(a0);
			swAux1 = new SwatchHex(a1);

			swAux0.sw.setToolTipText("AUX0 $" + String.format("%02X", a0 & 0xFF));
			swAux1.sw.setToolTipText("AUX1 $" + String.format("%02X", a1 & 0xFF));

			JPanel r0 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			r0.add(ckA0);
			r0.add(swAux0.panel);

			JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
			r1.add(ckA1);
			r1.add(swAux1.panel);

			r0.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			r1.setAlignmentX(JComponent.LEFT_ALIGNMENT);

			panel.add(r0);
			panel.add(r1);
		}
	}

	/**
	 * Standard tool button: 240×40 preferred, 180×36 minimum, themed.
	 */
	private JButton bigButton(String text) {
		JButton b = new JButton(text);
		b.setPreferredSize(new Dimension(240, 40));
		b.setMinimumSize(new Dimension(180, 36));
		com.tallevia.ui.RetroTheme.styleButton(b); // <-- ensure theme font/colors
		return b;
	}
    // Section header with a centered title between two lines
    private JComponent makeSectionHeader(String title) {
        // Header row: accent line, bold title padded with two spaces each side, accent line. Both
        // lines have zero preferred width, so BoxLayout hands them the spare width and the title
        // ends up centred.
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setOpaque(true);
        p.setBackground(RetroTheme.BG);
        p.setBorder(new EmptyBorder(6, 0, 4, 0));

        JComponent leftLine = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(RetroTheme.ACCENT);
                // The line is drawn at half the component height.
                int y = getHeight() / 2;
                g.drawLine(0, y, getWidth(), y);
            }
        };
        leftLine.setPreferredSize(new Dimension(0, 1));

        JComponent rightLine = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(RetroTheme.ACCENT);
                int y = getHeight() / 2;
                g.drawLine(0, y, getWidth(), y);
            }
        };
        rightLine.setPreferredSize(new Dimension(0, 1));

        JLabel label = new JLabel("  " + title + "  ");
        label.setForeground(RetroTheme.HEADER);
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14f));
        label.setOpaque(false);

        p.add(leftLine);
        p.add(label);
        p.add(rightLine);

        return p;
    }
    /**
     * A single File menu with Help / About and Exit.
     */
    private JMenuBar buildMenu() {
        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        file.add(new AbstractAction("Help / About") {
            @Override public void actionPerformed(ActionEvent e) {
                showHelpAboutDialog();
            }
        });
        file.addSeparator();
        file.add(new AbstractAction("Exit") {
            @Override public void actionPerformed(ActionEvent e) {
                // Exits the JVM at once; project state is not saved.
                System.exit(0);
            }
        });
        mb.add(file);
        RetroTheme.styleMenuBar(mb);
        RetroTheme.styleMenuTree(mb);
        return mb;
    }
    // Shows a short task text in the side panel; it is cleared after five seconds
    private void showActiveTask(String text) {
        // Shows the text in the task label (shortened, with the full text as tooltip) and starts a
        // new five-second timer that clears it. The previous timer is stopped first, so an older
        // timer never cuts a fresh message short.
        activeTaskText = text;

        String shown = compactActiveTaskText(text);
        String tip = (text != null && !text.isBlank()) ? text : null;

        if (lblActualTaskValue != null) {
            lblActualTaskValue.setText(shown);
            lblActualTaskValue.setToolTipText(tip);
            lblActualTaskValue.repaint();
        }

        if (activeTaskTimer != null) {
            activeTaskTimer.stop();
            activeTaskTimer = null;
        }
        // Non-repeating; when it fires it clears text and tooltip and drops its own reference.
        activeTaskTimer = new javax.swing.Timer(5000, e -> {
            activeTaskText = null;
            if (lblActualTaskValue != null) {
                lblActualTaskValue.setText("");
                lblActualTaskValue.setToolTipText(null);
                lblActualTaskValue.repaint();
            }
            if (activeTaskTimer != null) {
                activeTaskTimer.stop();
                activeTaskTimer = null;
            }
        });
        activeTaskTimer.setRepeats(false);
        activeTaskTimer.start();
    }

    /**
     * Trims, then keeps strings of up to 24 characters. Longer ones become their first 21
     * characters plus '...', which is 24 again. Null gives an empty string.
     */
    private String compactActiveTaskText(String text) {
        if (text == null) return "";
        String s = text.trim();
        if (s.length() <= 24) return s;
        return s.substring(0, 21) + "...";
    }
    /**
     * Puts keyboard focus on the root pane and keeps the canvas focusable. Errors are ignored,
     * since this runs from window events and deferred calls.
     */
    private void restoreMainHotkeyFocus() {
        try {
            javax.swing.JRootPane rp = getRootPane();
            if (rp != null) {
                rp.setFocusable(true);
                rp.requestFocus();
                rp.requestFocusInWindow();
            }
            if (canvas != null) {
                canvas.setFocusable(true);
            }
        } catch (Throwable ignored) {
        }
    }
    /**
     * Central refresh: rebuilds the status line from curY, its FF15/FF16 bytes, the paint channel,
     * the AUX paint indices, zoom and heatmap state, moves the Rasterline slider to curY, and
     * repaints palette, paint panel and canvas. If the slider moves, its listener sets the same
     * curY and calls this again; that nested call finds the slider already at curY, so the
     * recursion stops after one level. canvas, palette and status must exist before the first
     * call.
     */
    private void refreshStatusAndRepaint() {
        // Compact heatmap status
        String heatmapStr = "OFF";
        if (canvas.isHeatmapEnabled()) {
            // The paint channel is masked to 0..3, and the switch names it for the heatmap part of
            // the status.
            int ch = pic.getCurrentPaint() & 3;
            String chName = switch (ch) {
                case 0 -> "FF15";
                case 1 -> "AUX1";
                case 2 -> "AUX0";
                case 3 -> "FF16";
                default -> "?";
            };
            heatmapStr = ch + " " + chName;
        }
        status.setText(String.format(
                "Current Rasterline Y=%d  FF15=%02X  FF16=%02X  Paint=%d  aux0Paint=%02X  aux1Paint=%02X  Zoom=%d%%  Heatmap=%s",
                pic.getCurY(),
                pic.getFF15Line()[pic.getCurY()] & 0xFF,
                pic.getFF16Line()[pic.getCurY()] & 0xFF,
                pic.getCurrentPaint(),
                pic.getColmapPaintIndex2() & 0xFF,   // aux0Paint / Colmap paint index 2
                pic.getColmapPaintIndex3() & 0xFF,   // aux1Paint / Colmap paint index 3
                pic.getZoomPercent(),
                heatmapStr
        ));
        // The Rasterline Y slider follows lines changed elsewhere, e.g. by the eyedropper.
        if (lineSlider != null && !lineSlider.getValueIsAdjusting()) lineSlider.setValue(pic.getCurY());
        palette.repaint();
        if (paintPanel != null) paintPanel.refresh();
        canvas.repaint();
    }

    private void adjustCurY(int delta) {
        int cur = pic.getCurY();
        int max = pic.getYs() - 1;
        int next = cur + delta;
        if (next < 0) next = 0;
        if (next > max) next = max;
        if (next != cur) {
            pic.setCurY(next);
            lineSlider.setValue(next);
            refreshStatusAndRepaint();
        }
    }
    /**
     * Opens Help on the Shortcuts tab; the task text appears after that modal dialog closes.
     */
    private void doShortcutHelpShortcuts() {
        showHelpAboutDialog(1);
        showActiveTask("Help / Shortcuts");
    }
    /**
     * Shortcut undo, using the same steps as the Edit chooser; it beeps when nothing can be
     * undone.
     */
    private void doShortcutUndo() {
        if (canvas != null && canvas.performUndo()) {
            clearMagicRasterStateAfterHistoryChange();
            refreshStatusAndRepaint();
            showActiveTask("Undo...");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    /**
     * Redo counterpart; it beeps when there is nothing to redo.
     */
    private void doShortcutRedo() {
        if (canvas != null && canvas.performRedo()) {
            clearMagicRasterStateAfterHistoryChange();
            refreshStatusAndRepaint();
            showActiveTask("Redo");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Copies the selection to the clipboard stamp, or beeps when nothing is selected.
     */
    private void doShortcutCopy() {
        if (canvas != null && canvas.hasToolSelection()) {
            canvas.copyToolSelectionToClipboard();
            refreshStatusAndRepaint();
            showActiveTask("Copy");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    /**
     * Enters paste mode when a stamp exists, otherwise beeps.
     */
    private void doShortcutPaste() {
        if (canvas != null && canvas.hasClipboardStamp()) {
            canvas.beginPasteClipboardMode();
            refreshStatusAndRepaint();
            showActiveTask("Paste");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    private void showRecolorSourcePickedTask(int idx) {
        showActiveTask(String.format("Recolor source picked: $%02X", idx & 0xFF));
    }
    /**
     * Posts the heatmap state with the channel's register name, so channel 2 gives 'Heatmap ON
     * FF14 AUX0'.
     */
    private void showHeatmapActualTask() {
        if (canvas == null || pic == null) return;
        if (!canvas.isHeatmapEnabled()) {
            showActiveTask("Heatmap OFF");
            return;
        }
        int ch = pic.getCurrentPaint() & 3;
        switch (ch) {
            case 0 -> showActiveTask("Heatmap ON FF15");
            case 1 -> showActiveTask("Heatmap ON FF14 AUX1");
            case 2 -> showActiveTask("Heatmap ON FF14 AUX0");
            case 3 -> showActiveTask("Heatmap ON FF16");
            default -> showActiveTask("Heatmap ON");
        }
    }
    /**
     * Cut copies the selection to the clipboard stamp, as Edit > Cut does, then opens the
     * fill/dither dialog in compact mode with true.
     */
    private void doShortcutCut() {
        if (canvas != null && canvas.hasToolSelection()) {
            canvas.copyToolSelectionToClipboard();
            showFillDitherDialogCompact(true);
            showActiveTask("Cut");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    /**
     * Clears any pending fill follow-up first, so finishing this selection does not open the fill
     * chooser, then shrinks the brush to 1×1 and starts freehand selection.
     */
    private void doShortcutFreehandSelection() {
        if (canvas != null) {
            pendingFillActionAfterSelection = false;
            resetBrushToSinglePixelForSelection();
            canvas.beginToolSelection(EditorCanvas.ToolSelectionType.FREEHAND);
            refreshStatusAndRepaint();
            showActiveTask("Freehand selection");
        }
    }
    /**
     * Same as the freehand shortcut, but with a rectangle.
     */
    private void doShortcutSquareSelection() {
        if (canvas != null) {
            pendingFillActionAfterSelection = false;
            resetBrushToSinglePixelForSelection();
            canvas.beginToolSelection(EditorCanvas.ToolSelectionType.RECTANGLE);
            refreshStatusAndRepaint();
            showActiveTask("Square selection");
        }
    }
    /**
     * Clears the selection and any pending fill follow-up.
     */
    private void doShortcutDeselect() {
        if (canvas != null) {
            pendingFillActionAfterSelection = false;
            canvas.clearToolSelection();
            refreshStatusAndRepaint();
            showActiveTask("Deselect selection");
        }
    }
    /**
     * Opens the clipboard editor for the current stamp, or beeps when there is none.
     */
    private void doShortcutEditClipboard() {
        if (canvas != null && canvas.hasClipboardStamp()) {
            canvas.openEditClipboardDialog(this);
            refreshStatusAndRepaint();
            showActiveTask("Edit clipboard");
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
    private void doShortcutBucket() {
        showDrawBucketOptionsDialog();
    }
    /**
     * The brush button must exist, because the dialog updates its label and uses it for placement
     * when the mouse position is unknown.
     */
    private void doShortcutBrushMode() {
        if (btnBrush != null) {
            showBrushSettingsDialogAtMouse();
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    // Choosing a selection tool always starts from a 1x1 brush.
    private void resetBrushToSinglePixelForSelection() {
        // setBrushSize is only called when the size differs, but the label is refreshed either
        // way.
        if (canvas == null) return;
        if (canvas.getBrushSize() != 1) {
            canvas.setBrushSize(1);
        }
        if (btnBrush != null) {
            updateBrushButtonLabel(btnBrush);
        }
    }
    // Moves the brush size one step up or down through the predefined steps
    private void adjustBrushSize(int dir) {
        // Finds the first step not smaller than the current size, then moves one step. Examples:
        // size 6 is step 3, so + gives 8 and - gives 4. Size 5 also lands on step 3, so + gives 8
        // and - gives 4. Size 64 with + stays 64, and a size above 64 also starts from the last
        // step. The canvas brush-size listener then updates the button label.
        int curr = canvas.getBrushSize();
        int idx = 0;
        for (int i = 0; i < BRUSH_STEPS.length; i++) {
            idx = i;
            if (BRUSH_STEPS[i] >= curr) break;
        }
        idx = idx + (dir > 0 ? 1 : -1);
        if (idx < 0) idx = 0;
        if (idx >= BRUSH_STEPS.length) idx = BRUSH_STEPS.length - 1;
        int newSize = BRUSH_STEPS[idx];
        canvas.setBrushSize(newSize);
    }
    /**
     * Builds the brush button label and tooltip from the canvas brush state. Example: Recolor from
     * 0x12 to 0x34 at size 8 gives 'Brush: Recolor $12>$34 8×8', and a size of 1 or less shows as
     * 1×1. The tooltip adds shape, opacity, flow, preview style and, for Recolor, the scope.
     */
    private void updateBrushButtonLabel(JButton brushButton) {
        if (brushButton == null || canvas == null) return;
        int size = canvas.getBrushSize();
        String sizeTxt = (size <= 1) ? "1×1" : (size + "×" + size);
        EditorCanvas.BrushMode mode = canvas.getBrushMode();
        String modeTxt;
        String extraTxt = "";
        switch (mode) {
            case PATTERN -> modeTxt = "Pattern";
            case DITHER -> modeTxt = "Dither";
            case RECOLOR -> {
                modeTxt = "Recolor";
                extraTxt = String.format(" $%02X>$%02X", canvas.getBrushRecolorFrom() & 0xFF, canvas.getBrushRecolorTo() & 0xFF);
            }
            case SOLID -> modeTxt = "Solid";
            default -> modeTxt = "Solid";
        }
        brushButton.setText("Brush: " + modeTxt + extraTxt + " " + sizeTxt);

        StringBuilder tip = new StringBuilder();
        tip.append("Mode: ").append(modeTxt)
                .append(" | Size: ").append(sizeTxt)
                .append(" | Shape: ").append(canvas.getBrushShape())
                .append(" | Opacity: ").append(canvas.getBrushOpacity()).append("%")
                .append(" | Flow: ").append(canvas.getBrushFlow()).append("%")
                .append(" | Preview: ").append(canvas.isBrushPreviewCoverage() ? "Coverage" : "Outline");
        if (mode == EditorCanvas.BrushMode.RECOLOR) {
            tip.append(" | Recolor: ")
                    .append(String.format("$%02X", canvas.getBrushRecolorFrom() & 0xFF))
                    .append(" → ")
                    .append(String.format("$%02X", canvas.getBrushRecolorTo() & 0xFF))
                    .append(" | Scope: ")
                    .append(formatBrushRecolorScopeLabel(canvas.getBrushRecolorScope()));
        }
        brushButton.setToolTipText(tip.toString());
    }
    private void showBrushSettingsDialogAtMouse() {
        // Reads the pointer's screen position. MouseInfo may return null or fail, and then the
        // dialog is placed next to the brush button instead.
        Point mouseScreen = null;
        try {
            java.awt.PointerInfo pi = java.awt.MouseInfo.getPointerInfo();
            if (pi != null) mouseScreen = pi.getLocation();
        } catch (Throwable ignored) {
            mouseScreen = null;
        }
        showBrushSettingsDialog(btnBrush, mouseScreen);
    }
    /**
     * Readable scope names for the combo box and the tooltip; null gives an empty string.
     */
    private String formatBrushRecolorScopeLabel(EditorCanvas.BrushRecolorScope scope) {
        if (scope == null) return "";
        return switch (scope) {
            case ALL_VISIBLE -> "All visible";
            case FF15_ONLY -> "FF15 only";
            case AUX1_ONLY -> "AUX1 only";
            case AUX0_ONLY -> "AUX0 only";
            case FF16_ONLY -> "FF16 only";
            case CURRENT_CHANNEL_ONLY -> "Current paint channel only";
        };
    }
    /**
     * Three pattern types have their own label. Any other constant shows its name lower-cased with
     * underscores as spaces, so SOME_TYPE becomes 'some type'.
     */
    private String formatBrushPatternLabel(EditorCanvas.BrushPatternType type) {
        if (type == null) return "";
        return switch (type) {
            case CHECKER_2 -> "Checker 2×2";
            case STRIPES_H -> "Horizontal Stripes";
            case DIAGONAL_4 -> "Diagonal 4";
            default -> type.name().replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
        };
    }
    /**
     * Same scheme for dither types: two named labels, and any other constant shows its lower-cased
     * name.
     */
    private String formatBrushDitherLabel(EditorCanvas.BrushDitherType type) {
        if (type == null) return "";
        return switch (type) {
            case CHECKER_2 -> "Checker 2×2";
            case BAYER_4 -> "Bayer 4×4";
            default -> type.name().replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
        };
    }
    /**
     * The combo box keeps the enum values as items but shows the formatted labels.
     */
    private void installBrushPatternRenderer(JComboBox<EditorCanvas.BrushPatternType> cb) {
        if (cb == null) return;
        cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof EditorCanvas.BrushPatternType type) {
                    l.setText(formatBrushPatternLabel(type));
                }
                return l;
            }
        });
    }
    private void installBrushDitherRenderer(JComboBox<EditorCanvas.BrushDitherType> cb) {
        if (cb == null) return;
        cb.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof EditorCanvas.BrushDitherType type) {
                    l.setText(formatBrushDitherLabel(type));
                }
                return l;
            }
        });
    }
    private void showBrushSettingsDialog(JButton brushButton) {
        showBrushSettingsDialog(brushButton, null);
    }
    
    /**
     * Builds the Brush settings dialog. Controls start from the canvas's current brush. The size
     * controls change the canvas immediately, while mode, shape, opacity, flow, spacing, pattern,
     * dither and recolor settings are written only on Apply. The pattern, dither and recolor rows
     * show only in their mode. The dialog opens at the given screen point, clamped to the screen,
     * or near the brush button.
     */
    private void showBrushSettingsDialog(JButton brushButton, Point openAtScreenLocation) {
        final JDialog dlg = new JDialog(this, "Brush", true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Root layout: left content expands, bottom buttons fixed
        final JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        // Middle content: vertical list of compact rows
        final JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        
        final JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        final JLabel lblTitle = new JLabel("Brush Settings");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(JComponent.CENTER_ALIGNMENT);
        // ---- fixed sizes for alignment ----
        final Dimension labelCol = new Dimension(72, 28);
        // Shared column widths, so labels, sliders and value fields line up across rows.
        final Dimension sliderCol = new Dimension(180, 36);
        final Dimension valueCol = new Dimension(70, 28);
        final Dimension comboCol = new Dimension(145, 28);
        
   // Row: Mode (chips)
        final JPanel rowMode = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowMode.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowMode.add(new JLabel("Mode:"));
        final JRadioButton rbSolid = new JRadioButton("Solid");
        final JRadioButton rbPattern = new JRadioButton("Pattern");
        final JRadioButton rbDither = new JRadioButton("Dither");
        final JRadioButton rbRecolor = new JRadioButton("Recolor");
        final ButtonGroup bgMode = new ButtonGroup();
        bgMode.add(rbSolid); bgMode.add(rbPattern); bgMode.add(rbDither); bgMode.add(rbRecolor);
        // Preselects the radio button of the canvas's current mode; any other mode falls back to
        // Solid.
        final EditorCanvas.BrushMode initialMode = canvas.getBrushMode();
        if (initialMode == EditorCanvas.BrushMode.PATTERN) rbPattern.setSelected(true);
        else if (initialMode == EditorCanvas.BrushMode.DITHER) rbDither.setSelected(true);
        else if (initialMode == EditorCanvas.BrushMode.RECOLOR) rbRecolor.setSelected(true);
        else rbSolid.setSelected(true);
        rowMode.add(rbSolid); rowMode.add(rbPattern); rowMode.add(rbDither); rowMode.add(rbRecolor);

        // Row: Shape
        final JPanel rowShape = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowShape.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JComboBox<EditorCanvas.BrushShape> cbShape =
                new JComboBox<>(EditorCanvas.BrushShape.values());
        cbShape.setSelectedItem(canvas.getBrushShape());
        rowShape.add(new JLabel("Shape:"));
        rowShape.add(cbShape);

        // Row: Size
        final JPanel rowSize = new JPanel(new GridBagLayout()); // [Label][Slider][Value]
        rowSize.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The same steps as BRUSH_STEPS. The slider moves over indices 0..9, and the spinner holds
        // the real size.
        final Integer[] brushSizes= {1, 2, 4, 6, 8, 10, 12, 16, 32, 64};
        
        int currentSize = canvas.getBrushSize();
        // Suche Index, damit Slider/SP-Min/Max passt:
        int currentIndex = 0;
        // Only an exact match counts; a size not in the list starts both controls at index 0.
        for (int j = 0; j < brushSizes.length; j++) {
            if (brushSizes[j] == currentSize) {
                currentIndex = j;
                break;
            }
        }
        final JLabel lblSize = new JLabel("Size:");
        lblSize.setPreferredSize(labelCol);
        final JSlider slSize = new JSlider(0, brushSizes.length - 1, currentIndex);
        slSize.setPreferredSize(sliderCol);
        final JSpinner spSize = new JSpinner(
            new SpinnerNumberModel((int) brushSizes[currentIndex], 1, 64, 1)
        );
        spSize.setPreferredSize(valueCol);
        GridBagConstraints gbcRow = new GridBagConstraints();
        gbcRow.gridy = 0; gbcRow.anchor = GridBagConstraints.WEST;
        gbcRow.insets = new Insets(0, 0, 0, 4);
        gbcRow.gridx = 0; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE;
        rowSize.add(lblSize, gbcRow);
        gbcRow.gridx = 1; gbcRow.weightx = 1;   gbcRow.fill = GridBagConstraints.HORIZONTAL;
        rowSize.add(slSize, gbcRow);
        gbcRow.gridx = 2; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE; gbcRow.insets = new Insets(0, 0, 0, 0);
        rowSize.add(spSize, gbcRow);
        
        // A slider move updates the spinner and sets the canvas brush size straight away, before
        // Apply.
        slSize.addChangeListener(e -> {
            int idx = slSize.getValue();
            int size = brushSizes[idx];
            if ((Integer) spSize.getValue() != size)
                spSize.setValue(size);
            canvas.setBrushSize(size);
        });

        // Spinner -> Slider
        spSize.addChangeListener(e -> {
            // Snaps a typed size to the nearest step, and the first step wins ties: 20 becomes 16
            // (4 away, against 12 for 32), and 3 becomes 2. Setting the slider then pushes the
            // snapped value back into the spinner through the slider listener.
            int val = (int) spSize.getValue();
            int closestIdx = 0, minDiff = Integer.MAX_VALUE;
            for (int i = 0; i < brushSizes.length; i++) {
                int diff = Math.abs(brushSizes[i] - val);
                if (diff < minDiff) { minDiff = diff; closestIdx = i; }
            }
            if (slSize.getValue() != closestIdx)
                slSize.setValue(closestIdx);
            canvas.setBrushSize(brushSizes[closestIdx]);
        });

// ---- Row: Opacity 1..100 ----
        final JPanel rowOpacity = new JPanel(new GridBagLayout());
        rowOpacity.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblOpacity = new JLabel("Opacity:");
        lblOpacity.setPreferredSize(labelCol);
        // Opacity, flow and spacing run 1..100 and are read from the sliders on Apply.
        final JSlider slOpacity = new JSlider(1, 100, canvas.getBrushOpacity());
        slOpacity.setPreferredSize(sliderCol);
        final JSpinner spOpacity = new JSpinner(new SpinnerNumberModel(canvas.getBrushOpacity(), 1, 100, 1));
        spOpacity.setPreferredSize(valueCol);
        gbcRow = new GridBagConstraints();
        gbcRow.gridy = 0; gbcRow.anchor = GridBagConstraints.WEST;
        gbcRow.insets = new Insets(0, 0, 0, 4);
        gbcRow.gridx = 0; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE;
        rowOpacity.add(lblOpacity, gbcRow);
        gbcRow.gridx = 1; gbcRow.weightx = 1;   gbcRow.fill = GridBagConstraints.HORIZONTAL;
        rowOpacity.add(slOpacity, gbcRow);
        gbcRow.gridx = 2; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE; gbcRow.insets = new Insets(0, 0, 0, 0);
        rowOpacity.add(spOpacity, gbcRow);

// ---- Row: Flow 1..100 ----
        final JPanel rowFlow = new JPanel(new GridBagLayout());
        rowFlow.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblFlow = new JLabel("Flow:");
        lblFlow.setPreferredSize(labelCol);
        final JSlider slFlow = new JSlider(1, 100, canvas.getBrushFlow());
        slFlow.setPreferredSize(sliderCol);
        final JSpinner spFlow = new JSpinner(new SpinnerNumberModel(canvas.getBrushFlow(), 1, 100, 1));
        spFlow.setPreferredSize(valueCol);
        gbcRow = new GridBagConstraints();
        gbcRow.gridy = 0; gbcRow.anchor = GridBagConstraints.WEST;
        gbcRow.insets = new Insets(0, 0, 0, 4);
        gbcRow.gridx = 0; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE;
        rowFlow.add(lblFlow, gbcRow);
        gbcRow.gridx = 1; gbcRow.weightx = 1;   gbcRow.fill = GridBagConstraints.HORIZONTAL;
        rowFlow.add(slFlow, gbcRow);
        gbcRow.gridx = 2; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE; gbcRow.insets = new Insets(0, 0, 0, 0);
        rowFlow.add(spFlow, gbcRow);

// ---- Row: Spacing 1..100 ----
        final JPanel rowSpacing = new JPanel(new GridBagLayout());
        rowSpacing.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblSpacing = new JLabel("Spacing:");
        lblSpacing.setPreferredSize(labelCol);
        final JSlider slSpacing = new JSlider(1, 100, canvas.getBrushSpacing());
        slSpacing.setPreferredSize(sliderCol);
        final JSpinner spSpacing = new JSpinner(new SpinnerNumberModel(canvas.getBrushSpacing(), 1, 100, 1));
        spSpacing.setPreferredSize(valueCol);
        gbcRow = new GridBagConstraints();
        gbcRow.gridy = 0; gbcRow.anchor = GridBagConstraints.WEST;
        gbcRow.insets = new Insets(0, 0, 0, 4);
        gbcRow.gridx = 0; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE;
        rowSpacing.add(lblSpacing, gbcRow);
        gbcRow.gridx = 1; gbcRow.weightx = 1;   gbcRow.fill = GridBagConstraints.HORIZONTAL;
        rowSpacing.add(slSpacing, gbcRow);
        gbcRow.gridx = 2; gbcRow.weightx = 0;   gbcRow.fill = GridBagConstraints.NONE; gbcRow.insets = new Insets(0, 0, 0, 0);
        rowSpacing.add(spSpacing, gbcRow);

// ---- Row: Preview coverage ----
        final JPanel rowPreview = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowPreview.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Ticked for a coverage preview of the brush, unticked for an outline, matching the
        // Preview text in the brush tooltip.
        final JCheckBox chkPreviewCoverage = new JCheckBox("Show coverage preview", canvas.isBrushPreviewCoverage());
        rowPreview.add(chkPreviewCoverage);        
        
        // ---- Row 1: Pattern ----
        final JPanel rowPattern = new JPanel(new GridBagLayout());
        rowPattern.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblPattern = new JLabel("Pattern:");
        lblPattern.setPreferredSize(labelCol);
        final JComboBox<EditorCanvas.BrushPatternType> cbPattern =
                new JComboBox<>(EditorCanvas.BrushPatternType.values());
        // Pattern row with type, lock to canvas and invert; shown only in Pattern mode.
        cbPattern.setSelectedItem(canvas.getBrushPatternType());
        cbPattern.setPreferredSize(comboCol);
        installBrushPatternRenderer(cbPattern);
        final JCheckBox chkPatternLock = new JCheckBox("Lock to canvas", canvas.isBrushPatternLockToCanvas());
        final JCheckBox chkPatternInvert = new JCheckBox("Invert", canvas.isBrushPatternInvert());
        GridBagConstraints gbcCombo = new GridBagConstraints();
        gbcCombo.gridy = 0; gbcCombo.anchor = GridBagConstraints.WEST;
        gbcCombo.insets = new Insets(0,0,0,4);
        gbcCombo.gridx = 0; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE;
        rowPattern.add(lblPattern, gbcCombo);
        gbcCombo.gridx = 1; gbcCombo.weightx = 1; gbcCombo.fill=GridBagConstraints.HORIZONTAL;
        rowPattern.add(cbPattern, gbcCombo);
        gbcCombo.gridx = 2; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE;
        rowPattern.add(chkPatternLock, gbcCombo);
        gbcCombo.gridx = 3; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE; gbcCombo.insets = new Insets(0,0,0,0);
        rowPattern.add(chkPatternInvert, gbcCombo);

        // ---- Row 2: Dither ----
        final JPanel rowDither = new JPanel(new GridBagLayout());
        rowDither.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblDither = new JLabel("Dither:");
        lblDither.setPreferredSize(labelCol);
        final JComboBox<EditorCanvas.BrushDitherType> cbDither =
                new JComboBox<>(EditorCanvas.BrushDitherType.values());
        // Dither row plus a separate strength row over 0..100; both show only in Dither mode.
        cbDither.setSelectedItem(canvas.getBrushDitherType());
        cbDither.setPreferredSize(comboCol);
        installBrushDitherRenderer(cbDither);
        final JCheckBox chkDitherLock = new JCheckBox("Lock to canvas", canvas.isBrushDitherLockToCanvas());
        final JCheckBox chkDitherInvert = new JCheckBox("Invert", canvas.isBrushDitherInvert());
        gbcCombo = new GridBagConstraints();
        gbcCombo.gridy = 0; gbcCombo.anchor = GridBagConstraints.WEST;
        gbcCombo.insets = new Insets(0,0,0,4);
        gbcCombo.gridx = 0; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE;
        rowDither.add(lblDither, gbcCombo);
        gbcCombo.gridx = 1; gbcCombo.weightx = 1; gbcCombo.fill=GridBagConstraints.HORIZONTAL;
        rowDither.add(cbDither, gbcCombo);
        gbcCombo.gridx = 2; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE;
        rowDither.add(chkDitherLock, gbcCombo);
        gbcCombo.gridx = 3; gbcCombo.weightx = 0; gbcCombo.fill=GridBagConstraints.NONE; gbcCombo.insets = new Insets(0,0,0,0);
        rowDither.add(chkDitherInvert, gbcCombo);
        
        final JPanel rowDitherStrength = new JPanel(new GridBagLayout());
        rowDitherStrength.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblDitherStrength = new JLabel("Dith.strength:");
        lblDitherStrength.setPreferredSize(labelCol);
        final JSlider slDitherStrength = new JSlider(0, 100, canvas.getBrushDitherStrength());
        slDitherStrength.setPreferredSize(sliderCol);
        final JSpinner spDitherStrength = new JSpinner(
                new SpinnerNumberModel(canvas.getBrushDitherStrength(), 0, 100, 1));
        spDitherStrength.setPreferredSize(valueCol);
        gbcRow = new GridBagConstraints();
        gbcRow.gridy = 0; gbcRow.anchor = GridBagConstraints.WEST;
        gbcRow.insets = new Insets(0, 0, 0, 4);
        gbcRow.gridx = 0; gbcRow.weightx = 0; gbcRow.fill = GridBagConstraints.NONE;
        rowDitherStrength.add(lblDitherStrength, gbcRow);
        gbcRow.gridx = 1; gbcRow.weightx = 1; gbcRow.fill = GridBagConstraints.HORIZONTAL;
        rowDitherStrength.add(slDitherStrength, gbcRow);
        gbcRow.gridx = 2; gbcRow.weightx = 0; gbcRow.fill = GridBagConstraints.NONE;
        gbcRow.insets = new Insets(0, 0, 0, 0);
        rowDitherStrength.add(spDitherStrength, gbcRow);

        // ---- Row 3: Recolor ----
        final JPanel rowRecolor = new JPanel(new GridBagLayout());
        rowRecolor.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel lblRecolor = new JLabel("Recolor:");
        lblRecolor.setPreferredSize(labelCol);

        // One-element arrays, so the swatch callbacks can change the recolor colors; values are
        // masked to 0..255.
        final int[] recolorFrom = {canvas.getBrushRecolorFrom() & 0xFF};
        final int[] recolorTo = {canvas.getBrushRecolorTo() & 0xFF};

        final JLabel lblRecolorFromHex = new JLabel(String.format("$%02X", recolorFrom[0] & 0xFF));
        lblRecolorFromHex.setFont(lblRecolorFromHex.getFont().deriveFont(Font.BOLD, 11f));
        lblRecolorFromHex.setPreferredSize(new Dimension(34, 20)); // feste Breite

        final JLabel lblRecolorToHex = new JLabel(String.format("$%02X", recolorTo[0] & 0xFF));
        lblRecolorToHex.setFont(lblRecolorToHex.getFont().deriveFont(Font.BOLD, 11f));
        lblRecolorToHex.setPreferredSize(new Dimension(34, 20)); // feste Breite

        final Swatch swRecolorFrom = new Swatch(recolorFrom[0]);
        // A cancelled pick returns -1 and keeps the previous color.
        swRecolorFrom.setOnClick(() -> {
            int sel = DFLIEditor.PaletteIndexChooser.choose(this, recolorFrom[0]);
            if (sel >= 0) {
                recolorFrom[0] = sel & 0xFF;
                swRecolorFrom.setIndex(recolorFrom[0]);
                lblRecolorFromHex.setText(String.format("$%02X", recolorFrom[0] & 0xFF));
            }
        });

        final Swatch swRecolorTo = new Swatch(recolorTo[0]);
        swRecolorTo.setOnClick(() -> {
            int sel = DFLIEditor.PaletteIndexChooser.choose(this, recolorTo[0]);
            if (sel >= 0) {
                recolorTo[0] = sel & 0xFF;
                swRecolorTo.setIndex(recolorTo[0]);
                lblRecolorToHex.setText(String.format("$%02X", recolorTo[0] & 0xFF));
            }
        });

        // The scope options come from the enum; the renderer shows formatted labels.
        final JComboBox<EditorCanvas.BrushRecolorScope> cbRecolorScope =
                new JComboBox<>(EditorCanvas.BrushRecolorScope.values());
        cbRecolorScope.setSelectedItem(canvas.getBrushRecolorScope());
        cbRecolorScope.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof EditorCanvas.BrushRecolorScope scope) {
                    setText(formatBrushRecolorScopeLabel(scope));
                }
                return c;
            }
        });
        final Dimension recolorScopeCol = new Dimension(210, 28);
        cbRecolorScope.setPreferredSize(recolorScopeCol);
        cbRecolorScope.setMinimumSize(recolorScopeCol);
        cbRecolorScope.setMaximumSize(recolorScopeCol);
        final JCheckBox chkPickRecolorSource = new JCheckBox("Pick source-color on next click",
                canvas.isBrushRecolorPickSourceOnNextClick());
        final JLabel lblRecolorNote = new JLabel("FF15/FF16 = whole line");
        lblRecolorNote.setFont(lblRecolorNote.getFont().deriveFont(Font.PLAIN, 10f));

// GridBag für Recolor-Row (alle Kinder, die in rowRecolor kommen!)
        GridBagConstraints gbcRe = new GridBagConstraints();
        // Layout of the recolor block: the first row holds the From/To swatches with hex labels
        // across six columns, the second row Scope, the third the pick-source checkbox.
        gbcRe.anchor = GridBagConstraints.WEST;
        gbcRe.insets = new Insets(0, 0, 2, 4);
        gbcRe.fill = GridBagConstraints.NONE;
        gbcRe.weightx = 0;

// Row 0: alles in einem FlowLayout links ausgerichtet, keine Ausdehnung
        JPanel recolorFirstRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Transparent, so the row shows the dialog background.
        recolorFirstRow.setOpaque(false);
        recolorFirstRow.setAlignmentX(Component.LEFT_ALIGNMENT);

// Komponenten in der gewünschten Reihenfolge anhängen (mit kleinem Abstand dazwischen)
        JLabel lblFromSmall = new JLabel("From: ");
        JLabel lblToSmall = new JLabel("To: ");
        JLabel lblSPCE = new JLabel("  ");
        JLabel lblSPC = new JLabel("  ");
        recolorFirstRow.add(lblRecolor);
        recolorFirstRow.add(lblFromSmall);
        recolorFirstRow.add(swRecolorFrom);
        recolorFirstRow.add(lblSPCE);
        recolorFirstRow.add(lblRecolorFromHex);
        recolorFirstRow.add(Box.createHorizontalStrut(8));
        recolorFirstRow.add(lblToSmall);
        recolorFirstRow.add(swRecolorTo);
        recolorFirstRow.add(lblSPC);
        recolorFirstRow.add(lblRecolorToHex);

// Platz einnehmen, ohne zu skalieren
        gbcRe.gridy = 0;
        // The first row spans all six columns without stretching.
        gbcRe.gridx = 0;
        gbcRe.gridwidth = 6;
        gbcRe.weightx = 0;
        gbcRe.fill = GridBagConstraints.NONE;
        gbcRe.anchor = GridBagConstraints.WEST;
        gbcRe.insets = new Insets(0, 0, 2, 4);
        rowRecolor.add(recolorFirstRow, gbcRe);

        gbcRe.gridwidth = 1;
        gbcRe.weightx = 0;
        gbcRe.fill = GridBagConstraints.NONE;
        gbcRe.anchor = GridBagConstraints.WEST;
        gbcRe.insets = new Insets(0, 0, 2, 4);

// Row 1: Scope
        gbcRe.gridy = 1;
        // The Scope row starts under the label column.
        gbcRe.gridx = 0; gbcRe.insets = new Insets(2, 0, 2, 4);
        JLabel lblScope = new JLabel("Scope:");
        lblScope.setPreferredSize(labelCol);
        rowRecolor.add(lblScope, gbcRe);
        gbcRe.gridx = 1;
        gbcRe.gridwidth = 4;
        gbcRe.fill = GridBagConstraints.NONE;
        rowRecolor.add(cbRecolorScope, gbcRe);

// Row 2: Pick source click (unter Scope)
        gbcRe.gridy = 2;
        // An empty label of label width indents the checkbox under the scope combo.
        gbcRe.gridx = 0; gbcRe.gridwidth = 1; gbcRe.insets = new Insets(2, 0, 0, 4);
        JLabel lblEmpty = new JLabel("");
        lblEmpty.setPreferredSize(labelCol);
        rowRecolor.add(lblEmpty, gbcRe);
        gbcRe.gridx = 1; gbcRe.gridwidth = 3;
        rowRecolor.add(chkPickRecolorSource, gbcRe);
        gbcRe.gridx = 4; gbcRe.gridwidth = 2;

        gbcRe.gridwidth = 1;
        gbcRe.fill = GridBagConstraints.NONE;
        gbcRe.weightx = 0;

        // --- UI-Hilfsfunktionen ---
        final Supplier<EditorCanvas.BrushMode> getSelectedMode = () -> {
            // Maps the selected radio button to a brush mode; Solid when none of the others is
            // selected.
            if (rbPattern.isSelected()) return EditorCanvas.BrushMode.PATTERN;
            if (rbDither.isSelected()) return EditorCanvas.BrushMode.DITHER;
            if (rbRecolor.isSelected()) return EditorCanvas.BrushMode.RECOLOR;
            return EditorCanvas.BrushMode.SOLID;
        };
        // Shows only the rows the chosen mode uses, then repacks so the dialog grows or shrinks to
        // fit.
        final Runnable syncVisibility = () -> {
            final EditorCanvas.BrushMode mode = getSelectedMode.get();
            boolean pattern = (mode == EditorCanvas.BrushMode.PATTERN);
            boolean dither  = (mode == EditorCanvas.BrushMode.DITHER);
            boolean recolor = (mode == EditorCanvas.BrushMode.RECOLOR);

            rowPattern.setVisible(pattern);
            rowDither.setVisible(dither);
            rowDitherStrength.setVisible(dither);
            rowRecolor.setVisible(recolor);

            // layout refresh
            formPanel.revalidate();
            formPanel.repaint();
            body.revalidate();
            body.repaint();
            dlg.pack();
        };

        // --- Listener ---
        slOpacity.addChangeListener(e -> {
            // Keeps each slider/spinner pair equal; these values are read on Apply only.
            int v = slOpacity.getValue();
            if ((Integer) spOpacity.getValue() != v) spOpacity.setValue(v);
        });
        spOpacity.addChangeListener(e -> {
            int v = ((Number) spOpacity.getValue()).intValue();
            if (slOpacity.getValue() != v) slOpacity.setValue(v);
        });

        slFlow.addChangeListener(e -> {
            int v = slFlow.getValue();
            if ((Integer) spFlow.getValue() != v) spFlow.setValue(v);
        });
        spFlow.addChangeListener(e -> {
            int v = ((Number) spFlow.getValue()).intValue();
            if (slFlow.getValue() != v) slFlow.setValue(v);
        });

        slSpacing.addChangeListener(e -> {
            int v = slSpacing.getValue();
            if ((Integer) spSpacing.getValue() != v) spSpacing.setValue(v);
        });
        spSpacing.addChangeListener(e -> {
            int v = ((Number) spSpacing.getValue()).intValue();
            if (slSpacing.getValue() != v) slSpacing.setValue(v);
        });
        
        slDitherStrength.addChangeListener(e -> {
            int v = slDitherStrength.getValue();
            if ((Integer) spDitherStrength.getValue() != v) spDitherStrength.setValue(v);
        });
        spDitherStrength.addChangeListener(e -> {
            int v = ((Number) spDitherStrength.getValue()).intValue();
            if (slDitherStrength.getValue() != v) slDitherStrength.setValue(v);
        });
        
        // Mode changes only toggle row visibility here; the canvas mode changes on Apply.
        rbSolid.addActionListener(e -> syncVisibility.run());
        rbPattern.addActionListener(e -> syncVisibility.run());
        rbDither.addActionListener(e -> syncVisibility.run());
        rbRecolor.addActionListener(e -> syncVisibility.run());
        
        // ---- Fill the formPanel with GridBagLayout ----
        final GridBagConstraints gForm = new GridBagConstraints();
        // Rows fill the single column, each with 6 pixels of space below.
        gForm.gridx = 0;
        gForm.weightx = 1;
        gForm.fill = GridBagConstraints.HORIZONTAL;
        gForm.anchor = GridBagConstraints.NORTHWEST;
        gForm.insets = new Insets(0, 0, 6, 0);
        
        int formRow = 0;
        // Every row is added; syncVisibility decides which ones are shown.
        gForm.gridy = formRow++; formPanel.add(rowMode,     gForm);
        gForm.gridy = formRow++; formPanel.add(rowShape,    gForm);
        gForm.gridy = formRow++; formPanel.add(rowSize,     gForm);
        gForm.gridy = formRow++; formPanel.add(rowOpacity,  gForm);
        gForm.gridy = formRow++; formPanel.add(rowFlow,     gForm);
        gForm.gridy = formRow++; formPanel.add(rowSpacing,  gForm);
        gForm.gridy = formRow++; formPanel.add(rowPreview,  gForm);

        gForm.gridy = formRow++; formPanel.add(rowPattern,  gForm);
        gForm.gridy = formRow++; formPanel.add(rowDither,   gForm);
        gForm.gridy = formRow++; formPanel.add(rowDitherStrength, gForm);
        gForm.gridy = formRow++; formPanel.add(rowRecolor,  gForm);
        
        // Spacer to push rows to top
        GridBagConstraints gSpacer = new GridBagConstraints();
        // Glue takes any extra height, so the rows stay at the top.
        gSpacer.gridx = 0; gSpacer.gridy = formRow;
        gSpacer.weightx = 1; gSpacer.weighty = 1;
        gSpacer.fill = GridBagConstraints.BOTH;
        formPanel.add(Box.createGlue(), gSpacer);
        
        // Put everything in your "body"
        body.add(Box.createVerticalStrut(8));
        body.add(formPanel);

        // 5) Buttons
        final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        final JButton btnCancel = new JButton("Cancel");
        final JButton btnApply  = new JButton("Apply");

        btnCancel.addActionListener(e -> dlg.dispose());
        // Writes every control to the canvas brush. The size comes from the spinner, which the
        // slider listener keeps on the snapped step. Then the brush label is refreshed and, in
        // Recolor mode, the task text shows either 'armed' or the From>To pair.
        btnApply.addActionListener(e -> {
            canvas.setBrushMode(getSelectedMode.get());
            canvas.setBrushShape((EditorCanvas.BrushShape) cbShape.getSelectedItem());
            canvas.setBrushSize((Integer) spSize.getValue());
            canvas.setBrushOpacity(slOpacity.getValue());
            canvas.setBrushFlow(slFlow.getValue());
            canvas.setBrushSpacing(slSpacing.getValue());
            canvas.setBrushPreviewCoverage(chkPreviewCoverage.isSelected());
            canvas.setBrushPatternType((EditorCanvas.BrushPatternType) cbPattern.getSelectedItem());
            canvas.setBrushPatternLockToCanvas(chkPatternLock.isSelected());
            canvas.setBrushPatternInvert(chkPatternInvert.isSelected());
            canvas.setBrushDitherType((EditorCanvas.BrushDitherType) cbDither.getSelectedItem());
            canvas.setBrushDitherLockToCanvas(chkDitherLock.isSelected());
            canvas.setBrushDitherInvert(chkDitherInvert.isSelected());
            canvas.setBrushDitherStrength(slDitherStrength.getValue());
            canvas.setBrushRecolorFrom(recolorFrom[0] & 0xFF);
            canvas.setBrushRecolorTo(recolorTo[0] & 0xFF);
            canvas.setBrushRecolorScope((EditorCanvas.BrushRecolorScope) cbRecolorScope.getSelectedItem());
            canvas.setBrushRecolorPickSourceOnNextClick(chkPickRecolorSource.isSelected());
            updateBrushButtonLabel(brushButton);
            // In recolor mode, update the active task display immediately.
            if (getSelectedMode.get() == EditorCanvas.BrushMode.RECOLOR) {
                if (chkPickRecolorSource.isSelected()) {
                    showActiveTask("Recolor pick source armed");
                } else {
                    showActiveTask(String.format("Recolor $%02X>$%02X", recolorFrom[0] & 0xFF, recolorTo[0] & 0xFF));
                }
            }
            refreshStatusAndRepaint();
            dlg.dispose();
        });
        
        // 6) Compose dialog
        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);
        RetroTheme.styleDialogTree(dlg);

        // Run before the final pack, so the first size already matches the visible rows.
        syncVisibility.run();
        dlg.pack();
        
        //--- Positioning ---
        if (openAtScreenLocation != null) {
            // Opened by shortcut: the top-left corner goes to the mouse position, moved back
            // inside the screen if needed.
            java.awt.Point safe = clampDialogLocationToScreen(openAtScreenLocation, dlg.getSize());
            dlg.setLocation(safe);
        } else {
            // Opened from the button: centred on it, then shifted 80 pixels left.
            dlg.setLocationRelativeTo(brushButton);
            java.awt.Point p = dlg.getLocation();
            dlg.setLocation(p.x - 80, p.y);
        }

        dlg.setVisible(true);
    }

    /**
     * Keeps a dialog of the given size inside this frame's screen minus the taskbar insets.
     * Example: on a 1920×1080 screen with a 40-pixel bottom inset, a 400×500 dialog asked for at
     * (1800,900) ends at (1520,540). A dialog larger than the screen goes to the top-left usable
     * corner, and a null desired point gives (0,0).
     */
    private Point clampDialogLocationToScreen(Point desired, Dimension dialogSize) {
        if (desired == null) return new Point(0, 0);
        Dimension size = (dialogSize != null) ? dialogSize : new Dimension(320, 240);
        GraphicsConfiguration gc = getGraphicsConfiguration();
        Rectangle bounds;
        if (gc != null) {
            bounds = gc.getBounds();
        } else {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            bounds = new Rectangle(0, 0, screen.width, screen.height);
        }
        Insets insets;
        try {
            insets = Toolkit.getDefaultToolkit().getScreenInsets(
                    (gc != null)
                            ? gc
                            : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
            );
        } catch (Throwable ex) {
            insets = new Insets(0, 0, 0, 0);
        }
        int minX = bounds.x + insets.left;
        int minY = bounds.y + insets.top;
        int maxX = bounds.x + bounds.width - insets.right - size.width;
        int maxY = bounds.y + bounds.height - insets.bottom - size.height;
        if (maxX < minX) maxX = minX;
        if (maxY < minY) maxY = minY;

        int x = Math.max(minX, Math.min(maxX, desired.x));
        int y = Math.max(minY, Math.min(maxY, desired.y));
        return new Point(x, y);
    }

    /**
     * Path of a file in ~/.medflistvan, creating the folder if it is missing. Without a home
     * directory, or if the folder cannot be created, the bare name is used relative to the working
     * directory. A null name becomes medflistvan-settings.properties.
     */
    private static File getUserSettingsFile(String fileName) {
        String home = System.getProperty("user.home");
        if (home == null || home.isBlank()) {
            return new File(fileName != null ? fileName : "medflistvan-settings.properties");
        }
        File dir = new File(home, ".medflistvan");
        if (!dir.isDirectory()) {
            try {
                dir.mkdirs();
            } catch (Throwable ignore) {
                // fall back below
            }
        }
        if (!dir.isDirectory()) {
            return new File(fileName != null ? fileName : "medflistvan-settings.properties");
        }
        return new File(dir, fileName != null ? fileName : "medflistvan-settings.properties");
    }

    /**
     * Copies the quick presets into project state objects slot by slot; empty slots stay null.
     */
    private ProjectIoService.ProjectColorPresetState[] exportColorPresetsForProject() {
        ProjectIoService.ProjectColorPresetState[] out =
                new ProjectIoService.ProjectColorPresetState[quickPresets.length];
        for (int i = 0; i < quickPresets.length; i++) {
            QuickPreset p = quickPresets[i];
            if (p == null) {
                out[i] = null;
            } else {
                out[i] = new ProjectIoService.ProjectColorPresetState(
                        p.name, p.ff15, p.aux1, p.aux0, p.ff16);
            }
        }
        return out;
    }

    /**
     * Restores quick presets from a project. Only the first min(5, in.length) slots are touched,
     * so a shorter array leaves the rest as they were; null input changes nothing.
     */
    private void importColorPresetsFromProject(ProjectIoService.ProjectColorPresetState[] in) {
        if (in == null) return;
        int n = Math.min(quickPresets.length, in.length);
        for (int i = 0; i < n; i++) {
            ProjectIoService.ProjectColorPresetState p = in[i];
            if (p == null) {
                quickPresets[i] = null;
            } else {
                quickPresets[i] = new QuickPreset(p.name, p.ff15, p.aux1, p.aux0, p.ff16);
            }
        }
    }

    /**
     * F-key label for slots 0..4; any other index shows '?'.
     */
    private String getPresetShortcutLabel(int idx) {
        switch (idx) {
            case 0: return "F2";
            case 1: return "F3";
            case 2: return "F4";
            case 3: return "F5";
            case 4: return "F6";
            default: return "?";
        }
    }

    /**
     * Preset built from the current raster line's FF15/FF16 and the two AUX paint indices, with
     * paint index 3 as AUX1 and 2 as AUX0.
     */
    private QuickPreset buildCurrentQuickPreset(String name) {
        int y = pic.getCurY();
        return new QuickPreset(
                name,
                pic.getFF15Line()[y] & 0xFF,
                pic.getColmapPaintIndex3() & 0xFF,
                pic.getColmapPaintIndex2() & 0xFF,
                pic.getFF16Line()[y] & 0xFF
        );
    }

    /**
     * Captures the current colors into slot idx and shows them in that row's cells; an index out
     * of range does nothing. The task text uses the preset name, or the F-key when the name is
     * blank.
     */
    private void captureCurrentIntoPreset(int idx, JTextField tfName,
                                          PresetColorCell ff15Cell, PresetColorCell aux1Cell,
                                          PresetColorCell aux0Cell, PresetColorCell ff16Cell) {
        if (idx < 0 || idx >= quickPresets.length) return;
        String name = (tfName != null) ? tfName.getText().trim() : "";
        QuickPreset p = buildCurrentQuickPreset(name);
        quickPresets[idx] = p;

        if (tfName != null) tfName.setText(p.name);
        if (ff15Cell != null) ff15Cell.setIndex(p.ff15);
        if (aux1Cell != null) aux1Cell.setIndex(p.aux1);
        if (aux0Cell != null) aux0Cell.setIndex(p.aux0);
        if (ff16Cell != null) ff16Cell.setIndex(p.ff16);
        refreshStatusAndRepaint();
        String presetName = (p.name != null && !p.name.isBlank()) ? p.name.trim() : getPresetShortcutLabel(idx);
        showActiveTask("Grabbed colors to " + presetName);
    }

    /**
     * Applies slot idx: writes FF15 and FF16 of the current raster line only and sets the
     * AUX1/AUX0 paint indices; no undo snapshot is pushed. An empty slot beeps.
     */
    private void applyQuickPreset(int idx) {
        if (idx < 0 || idx >= quickPresets.length) return;
        QuickPreset p = quickPresets[idx];
        if (p == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        int y = pic.getCurY();
        pic.getFF15Line()[y] = (byte) (p.ff15 & 0xFF);
        pic.getFF16Line()[y] = (byte) (p.ff16 & 0xFF);
        pic.setColmapPaintIndex3(p.aux1 & 0xFF);
        pic.setColmapPaintIndex2(p.aux0 & 0xFF);
        refreshStatusAndRepaint();
        String presetName = (p.name != null && !p.name.isBlank()) ? p.name.trim() : getPresetShortcutLabel(idx);
        showActiveTask("Color preset: " + presetName);
    }

    /**
     * Saves the presets shown in the dialog to a .medpreset text file. The dialog rows are copied
     * into quickPresets only once a file has been chosen, then written as key=value lines such as
     * 'preset.0.ff15=1F'. Names are escaped so a newline stays on one line. This uses the plain
     * system chooser, not the styled one.
     */
    private void saveColorPresetsToFile(List<JTextField> nameFields,
                                        List<PresetColorCell> ff15Cells,
                                        List<PresetColorCell> aux1Cells,
                                        List<PresetColorCell> aux0Cells,
                                        List<PresetColorCell> ff16Cells) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Save Color Presets");
        fc.setSelectedFile(new File("color-presets.medpreset"));
        applyLastChooserDirectory(fc);
        if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        rememberChooserDirectory(fc);
        File f = fc.getSelectedFile();
        if (f == null) return;
        String name = f.getName().toLowerCase();
        // Adds .medpreset unless the lower-cased name already ends with it.
        if (!name.endsWith(".medpreset")) {
            f = new File(f.getParentFile(), f.getName() + ".medpreset");
        }

        for (int i = 0; i < quickPresets.length; i++) {
            String presetName = nameFields.get(i).getText().trim();
            quickPresets[i] = new QuickPreset(
                    presetName,
                    ff15Cells.get(i).getIndex(),
                    aux1Cells.get(i).getIndex(),
                    aux0Cells.get(i).getIndex(),
                    ff16Cells.get(i).getIndex()
            );
        }

        // Autoflushing UTF-8 writer. An empty slot is written as an empty preset with all indices
        // 0.
        try (PrintWriter pw = new PrintWriter(new FileOutputStream(f), true, StandardCharsets.UTF_8)) {
            pw.println("# MeDFLIstvan Color Presets v1");
            pw.println("count=" + quickPresets.length);
            for (int i = 0; i < quickPresets.length; i++) {
                QuickPreset p = quickPresets[i];
                if (p == null) p = new QuickPreset("", 0, 0, 0, 0);
                String prefix = "preset." + i + ".";
                pw.println(prefix + "shortcut=" + getPresetShortcutLabel(i));
                pw.println(prefix + "name=" + escapePresetText(p.name));
                pw.println(prefix + "ff15=" + String.format("%02X", p.ff15 & 0xFF));
                pw.println(prefix + "aux1=" + String.format("%02X", p.aux1 & 0xFF));
                pw.println(prefix + "aux0=" + String.format("%02X", p.aux0 & 0xFF));
                pw.println(prefix + "ff16=" + String.format("%02X", p.ff16 & 0xFF));
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to save presets:\n" + ex.getMessage(),
                    "Save error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        showActiveTask("Color presets saved");
    }

    /**
     * Loads a .medpreset file with Properties and fills quickPresets and the dialog rows for all
     * five slots. Missing keys give an empty name and index 0, so a file with fewer presets resets
     * the remaining slots. The count and shortcut keys are not read.
     */
    private void loadColorPresetsFromFile(List<JTextField> nameFields,
                                          List<PresetColorCell> ff15Cells,
                                          List<PresetColorCell> aux1Cells,
                                          List<PresetColorCell> aux0Cells,
                                          List<PresetColorCell> ff16Cells) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Load Color Presets");
        applyLastChooserDirectory(fc);
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        rememberChooserDirectory(fc);
        File f = fc.getSelectedFile();
        if (f == null) return;

        Properties props = new Properties();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            props.load(br);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this,
                    "Failed to load presets:\n" + ex.getMessage(),
                    "Load error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        for (int i = 0; i < quickPresets.length; i++) {
            String prefix = "preset." + i + ".";
            String nm = unescapePresetText(props.getProperty(prefix + "name", ""));
            int ff15 = parseHexByte(props.getProperty(prefix + "ff15"), 0x00);
            int aux1 = parseHexByte(props.getProperty(prefix + "aux1"), 0x00);
            int aux0 = parseHexByte(props.getProperty(prefix + "aux0"), 0x00);
            int ff16 = parseHexByte(props.getProperty(prefix + "ff16"), 0x00);

            quickPresets[i] = new QuickPreset(nm, ff15, aux1, aux0, ff16);
            nameFields.get(i).setText(nm);

            ff15Cells.get(i).setIndex(ff15);
            aux1Cells.get(i).setIndex(aux1);
            aux0Cells.get(i).setIndex(aux0);
            ff16Cells.get(i).setIndex(ff16);
        }
        refreshStatusAndRepaint();
        showActiveTask("Color presets loaded");
    }

    /**
     * Parses a hex byte and keeps the low eight bits: '1F' gives 0x1F, '1FF' gives 0xFF. Null or
     * non-hex text gives def.
     */
    private int parseHexByte(String s, int def) {
        if (s == null) return def & 0xFF;
        try {
            return Integer.parseInt(s.trim(), 16) & 0xFF;
        } catch (Exception ex) {
            return def & 0xFF;
        }
    }

    /**
     * Backslashes are doubled first and newlines then become a backslash followed by n; the other
     * order would double the backslash that was just added.
     */
    private String escapePresetText(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\n", "\\n");
    }

    /**
     * Reverses escapePresetText: backslash-n back to a newline, then doubled backslashes back to
     * single ones.
     */
    private String unescapePresetText(String s) {
        if (s == null) return "";
        return s.replace("\\n", "\n").replace("\\\\", "\\");
    }

    /**
     * Modal presets editor with one row per slot: name field, four clickable color cells and
     * Capture Current. Empty slots are filled with an all-zero preset as soon as the dialog opens.
     * Cell edits stay in the dialog until Save Presets or Close copies them back.
     */
    private void showColorPresetsDialog() {
        JDialog dlg = new JDialog(this, "Color Presets", true);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel grid = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(4, 4, 4, 4);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.CENTER;

        List<JTextField> nameFields = new ArrayList<>();
        List<PresetColorCell> ff15Cells = new ArrayList<>();
        List<PresetColorCell> aux1Cells = new ArrayList<>();
        List<PresetColorCell> aux0Cells = new ArrayList<>();
        List<PresetColorCell> ff16Cells = new ArrayList<>();

        // Seven header columns that match the row layout below.
        String[] headers = {"Shortcut", "Name of Preset", "FF15", "FF14 AUX1", "FF14 AUX0", "FF16", "Action"};
        for (int c = 0; c < headers.length; c++) {
            gc.gridx = c;
            gc.gridy = 0;
            JLabel lbl = new JLabel(headers[c], SwingConstants.CENTER);
            lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 13f));
            grid.add(lbl, gc);
        }

        for (int i = 0; i < 5; i++) {
            QuickPreset p = quickPresets[i];
            if (p == null) {
                p = new QuickPreset("", 0, 0, 0, 0);
                quickPresets[i] = p;
            }

            // Copies for the row's lambdas, which need effectively final values.
            int rowIdx = i;
            int gridRow = i + 1;

            gc.gridy = gridRow;
            gc.gridx = 0;
            JLabel shortcutLbl = new JLabel(getPresetShortcutLabel(i), SwingConstants.CENTER);
            shortcutLbl.setFont(shortcutLbl.getFont().deriveFont(Font.BOLD, 13f));
            grid.add(shortcutLbl, gc);

            gc.gridx = 1;
            JTextField tfName = new JTextField(p.name, 14);
            tfName.setPreferredSize(new Dimension(150, 28));
            nameFields.add(tfName);
            grid.add(tfName, gc);

            gc.gridx = 2;
            PresetColorCell ff15Cell = new PresetColorCell(p.ff15);
            // A pick changes only the cell; the preset slot is updated on Close or Save.
            ff15Cell.setOnClick(() -> {
                int sel = PaletteIndexChooser.choose(this, ff15Cell.getIndex());
                if (sel >= 0) ff15Cell.setIndex(sel);
            });
            ff15Cells.add(ff15Cell);
            grid.add(ff15Cell, gc);

            gc.gridx = 3;
            PresetColorCell aux1Cell = new PresetColorCell(p.aux1);
            aux1Cell.setOnClick(() -> {
                int sel = PaletteIndexChooser.choose(this, aux1Cell.getIndex());
                if (sel >= 0) aux1Cell.setIndex(sel);
            });
            aux1Cells.add(aux1Cell);
            grid.add(aux1Cell, gc);

            gc.gridx = 4;
            PresetColorCell aux0Cell = new PresetColorCell(p.aux0);
            aux0Cell.setOnClick(() -> {
                int sel = PaletteIndexChooser.choose(this, aux0Cell.getIndex());
                if (sel >= 0) aux0Cell.setIndex(sel);
            });
            aux0Cells.add(aux0Cell);
            grid.add(aux0Cell, gc);

            gc.gridx = 5;
            PresetColorCell ff16Cell = new PresetColorCell(p.ff16);
            ff16Cell.setOnClick(() -> {
                int sel = PaletteIndexChooser.choose(this, ff16Cell.getIndex());
                if (sel >= 0) ff16Cell.setIndex(sel);
            });
            ff16Cells.add(ff16Cell);
            grid.add(ff16Cell, gc);

            gc.gridx = 6;
            // Capture writes the slot at once and refreshes the row's cells from it.
            JButton btnCapture = new JButton("Capture Current");
            btnCapture.setFocusPainted(false);
            btnCapture.addActionListener(e ->
                    captureCurrentIntoPreset(rowIdx, tfName, ff15Cell, aux1Cell, aux0Cell, ff16Cell));
            grid.add(btnCapture, gc);
        }

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnSave = new JButton("Save Presets");
        btnSave.setFocusPainted(false);
        btnSave.addActionListener(e ->
                saveColorPresetsToFile(nameFields, ff15Cells, aux1Cells, aux0Cells, ff16Cells));
        JButton btnLoad = new JButton("Load Presets");
        btnLoad.setFocusPainted(false);
        btnLoad.addActionListener(e ->
                loadColorPresetsFromFile(nameFields, ff15Cells, aux1Cells, aux0Cells, ff16Cells));
        JButton btnClose = new JButton("Close");
        btnClose.setFocusPainted(false);
        // Close copies every row back into quickPresets. Closing the window from its title bar
        // discards cell edits that were not captured.
        btnClose.addActionListener(e -> {
            for (int i = 0; i < 5; i++) {
                quickPresets[i] = new QuickPreset(
                        nameFields.get(i).getText().trim(),
                        ff15Cells.get(i).getIndex(),
                        aux1Cells.get(i).getIndex(),
                        aux0Cells.get(i).getIndex(),
                        ff16Cells.get(i).getIndex()
                );
            }
            dlg.dispose();
        });

        buttons.add(btnSave);
        buttons.add(btnLoad);
        buttons.add(btnClose);

        root.add(grid, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);
        RetroTheme.styleDialogTree(dlg);
        dlg.pack();
        dlg.setLocationRelativeTo(btnColorPresets);
        dlg.setVisible(true);
    }

    /**
     * Modal dialog with a themed header label in the north. Callers add their button panel to the
     * content pane, which places it in the centre, and show it with showDialogAboveComponent.
     */
    private JDialog createVerticalSelectorDialog(String title, JComponent anchor) {
        JDialog dlg = new JDialog(this, title, true);
        dlg.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        JPanel root = new JPanel(new BorderLayout(8, 8));
        RetroTheme.styleDialogRoot(root);
        JLabel header = new JLabel((title != null) ? title : "");
        header.setOpaque(true);
        header.setBackground(RetroTheme.PANEL);
        header.setForeground(RetroTheme.HEADER);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 15f));
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, RetroTheme.BORDER),
                new EmptyBorder(8, 10, 8, 10)
        ));
        root.add(header, BorderLayout.NORTH);
        dlg.setContentPane(root);
        RetroTheme.styleDialogTree(dlg);
        return dlg;
    }

    private JPanel createVerticalSelectorPanel() {
        JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));
        RetroTheme.styleSelectorPanel(grid);
        return grid;
    }

    private JPanel createSelectorPanel(int cols) {
        JPanel grid = new JPanel(new GridLayout(0, Math.max(1, cols), 8, 8));
        RetroTheme.styleSelectorPanel(grid);
        return grid;
    }

    private JButton createSelectorButton(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setPreferredSize(new Dimension(220, 38));
        RetroTheme.styleButton(b);
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Selector button of 210×32 with narrow margins that runs the given action on click.
     */
    private JButton createCompactSelectorButton(String text, Runnable action) {
        JButton b = new JButton(text);
        b.setMargin(new Insets(2, 8, 2, 8));
        b.setPreferredSize(new Dimension(210, 32));
        b.setMinimumSize(new Dimension(210, 32));
        RetroTheme.styleButton(b);
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Draw chooser with one button per shape; each one closes the chooser and opens that shape's
     * options dialog.
     */
    private void showDrawActionSelectorDialog() {
        JDialog dlg = createVerticalSelectorDialog("Draw", btnDraw);
        JPanel grid = createVerticalSelectorPanel();
        JButton bLine = createCompactSelectorButton("Line", () -> {
            dlg.dispose();
            showDrawLineOptionsDialog();
        });
        grid.add(bLine);
        JButton bBox = createCompactSelectorButton("Box", () -> {
            dlg.dispose();
            showDrawBoxOptionsDialog();
        });
        grid.add(bBox);
        JButton bCircle = createCompactSelectorButton("Circle", () -> {
            dlg.dispose();
            showDrawCircleOptionsDialog();
        });
        grid.add(bCircle);
        JButton bTriangle = createCompactSelectorButton("Triangle", () -> {
            dlg.dispose();
            showDrawTriangleOptionsDialog();
        });
        grid.add(bTriangle);
        JButton bStar = createCompactSelectorButton("Star", () -> {
            dlg.dispose();
            showDrawStarOptionsDialog();
        });
        grid.add(bStar);
        dlg.getContentPane().add(grid);
        showDialogAboveComponent(dlg, btnDraw);
    }

  /**
   * Draw Line options dialog. Lets the user pick the target paint channel,
   * the color, the line thickness and whether collisions are warned about
   * and marked on the canvas.
   */
  private void showDrawLineOptionsDialog() {
    // Options for target channel, color (starting from FF16 of the current line), thickness 1..64
    // and collision warning. Apply closes the dialog and hands the choices to the canvas, where
    // the line is then drawn with the mouse.
    final javax.swing.JDialog dlg = new javax.swing.JDialog(this, "Draw Line", true);
    dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

    int[] selectedColor = {pic.getFF16Line()[pic.getCurY()] & 0xFF};

    javax.swing.JPanel root = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
    root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

    javax.swing.JPanel body = new javax.swing.JPanel();
    body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));

    javax.swing.JLabel lblTitle = new javax.swing.JLabel("Draw Line");
    lblTitle.setFont(lblTitle.getFont().deriveFont(java.awt.Font.BOLD, 16f));
    lblTitle.setAlignmentX(0.5f);
    JPanel rowChan = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    rowChan.add(new javax.swing.JLabel("Target paint channel:"));
    JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[] {
        new DrawPaintChannelItem(0, "FF15 (BG)"),
        new DrawPaintChannelItem(1, "AUX1 (slot1)"),
        new DrawPaintChannelItem(2, "AUX0 (slot0)"),
        new DrawPaintChannelItem(3, "FF16 (MC1)")
    });
    cbChannel.setSelectedIndex(2); // default AUX0 (slot0)
    rowChan.add(cbChannel);
    rowChan.add(javax.swing.Box.createHorizontalStrut(10));
    rowChan.add(new javax.swing.JLabel("Color:"));
    Swatch lineSw = new Swatch(selectedColor[0]);
    lineSw.setOnClick(() -> {
      int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
      if (sel >= 0) {
        selectedColor[0] = sel & 0xFF;
        lineSw.setIndex(selectedColor[0]);
      }
    });
    rowChan.add(lineSw);

    JPanel rowThickness = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
    rowThickness.add(new javax.swing.JLabel("Line thickness:"));
    javax.swing.JSlider slThickness = new javax.swing.JSlider(1, 64, 1);
    slThickness.setPreferredSize(new java.awt.Dimension(185, 36));
    slThickness.setMajorTickSpacing(8);
    slThickness.setMinorTickSpacing(1);
    slThickness.setPaintTicks(false);
    javax.swing.SpinnerNumberModel thicknessModel = new javax.swing.SpinnerNumberModel(1, 1, 64, 1);
    javax.swing.JSpinner spThickness = new javax.swing.JSpinner(thicknessModel);
    spThickness.setPreferredSize(new java.awt.Dimension(43, 22));
    // Slider and spinner mirror each other; the spinner value is read on Apply.
    slThickness.addChangeListener(e -> {
      int v = slThickness.getValue();
      if (((Integer) spThickness.getValue()) != v) spThickness.setValue(v);
    });
    spThickness.addChangeListener(e -> {
      int v = ((Number) spThickness.getValue()).intValue();
      if (slThickness.getValue() != v) slThickness.setValue(v);
    });
    rowThickness.add(slThickness);
    rowThickness.add(spThickness);

    JPanel rowCollision = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    javax.swing.JCheckBox cbWarn = new javax.swing.JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
    rowCollision.add(cbWarn);

    body.add(javax.swing.Box.createVerticalStrut(8));
    body.add(rowChan);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowThickness);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowCollision);

    JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    javax.swing.JButton btnCancel = new javax.swing.JButton("Cancel");
    javax.swing.JButton btnApply = new javax.swing.JButton("Apply");
    btnCancel.addActionListener(e -> dlg.dispose());
    // The dialog is disposed before the canvas line mode starts, so the canvas gets the next mouse
    // input.
    btnApply.addActionListener(e -> {
      DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
      int thickness = ((Number) spThickness.getValue()).intValue();
      if (ch == null) return;
      dlg.dispose();
      if (canvas != null) {
        canvas.beginDrawLine(ch.chanId, selectedColor[0] & 0xFF, thickness, cbWarn.isSelected());
      }
    });
    buttons.add(btnCancel);
    buttons.add(btnApply);

    root.add(body, java.awt.BorderLayout.CENTER);
    root.add(buttons, java.awt.BorderLayout.SOUTH);

    dlg.setContentPane(root);
    RetroTheme.styleDialogTree(dlg);
    // Computes the spot above the Fill button, packing the dialog to learn its height; the canvas
    // gets the same screen point and the dialog opens there.
    java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
    if (canvas != null) canvas.setExternalDialogAnchorScreen(anchorLoc);
    dlg.setLocation(anchorLoc.x, anchorLoc.y);
    dlg.setVisible(true);
  }

    /** Combo box entry for a paint channel. */
    private static final class DrawPaintChannelItem {
        /**
         * Paint channel 0..3, numbered like the 2-bit pixel values: 0 FF15, 1 AUX1, 2 AUX0, 3
         * FF16.
         */
        final int chanId;
        final String label;

        DrawPaintChannelItem(int chanId, String label) {
            this.chanId = chanId;
            this.label = label;
        }

        @Override
        public String toString() {
            // The combo box displays this label.
            return label;
        }
    }

  private void showDrawShapeStubDialog(String title, String[] lines) {
    javax.swing.JDialog dlg = new javax.swing.JDialog(this, title, true);
    dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

    javax.swing.JPanel root = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
    root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

    javax.swing.JPanel body = new javax.swing.JPanel();
    body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));

    javax.swing.JLabel lblTitle = new javax.swing.JLabel(title);
    lblTitle.setFont(lblTitle.getFont().deriveFont(java.awt.Font.BOLD, 16f));

    lblTitle.setAlignmentX(0.5f);
    body.add(lblTitle);
    body.add(javax.swing.Box.createVerticalStrut(10));
    for (String ln : lines) {
      javax.swing.JLabel lbl = new javax.swing.JLabel(ln);
      lbl.setFont(lbl.getFont().deriveFont(java.awt.Font.BOLD, 14f));

      lbl.setAlignmentX(0.5f);
      body.add(lbl);
      body.add(javax.swing.Box.createVerticalStrut(6));
    }
    body.add(javax.swing.Box.createVerticalStrut(6));
    javax.swing.JLabel lblInfo = new javax.swing.JLabel("This tool UI is prepared; drawing logic comes in the next patch.");
    lblInfo.setFont(lblInfo.getFont().deriveFont(java.awt.Font.PLAIN, 13f));

    lblInfo.setAlignmentX(0.5f);
    body.add(lblInfo);

    JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    javax.swing.JButton btnClose = new javax.swing.JButton("Close");
    btnClose.setFocusPainted(false);
    btnClose.addActionListener(e -> dlg.dispose());
    buttons.add(btnClose);

    root.add(body, java.awt.BorderLayout.CENTER);
    root.add(buttons, java.awt.BorderLayout.SOUTH);

    dlg.setContentPane(root);
    RetroTheme.styleDialogTree(dlg);
    java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
    dlg.setLocation(anchorLoc.x, anchorLoc.y);
    dlg.setVisible(true);
  }

  // ------------------------------------------------------------------
  // Draw Box options dialog (rectangle: corner-drag X/Y stretch)
  // ------------------------------------------------------------------
  private void showDrawBoxOptionsDialog() {
    // Box options: as for the line, plus a fill option. The anchor point is taken again on Apply,
    // while the dialog is still showing, and handed to the canvas before box mode starts.
    javax.swing.JDialog dlg = new javax.swing.JDialog(this, "Draw Box", true);
    dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

    int[] selectedColor = {pic.getFF16Line()[pic.getCurY()] & 0xFF};

    javax.swing.JPanel root = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
    root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

    javax.swing.JPanel body = new javax.swing.JPanel();
    body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));

    JPanel rowChan = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    rowChan.add(new javax.swing.JLabel("Target paint channel:"));
    JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[] {
        new DrawPaintChannelItem(0, "FF15 (BG)"),
        new DrawPaintChannelItem(1, "AUX1 (slot1)"),
        new DrawPaintChannelItem(2, "AUX0 (slot0)"),
        new DrawPaintChannelItem(3, "FF16 (MC1)")
    });
    cbChannel.setSelectedIndex(2);
    rowChan.add(cbChannel);
    rowChan.add(javax.swing.Box.createHorizontalStrut(10));
    rowChan.add(new javax.swing.JLabel("Color:"));
    Swatch boxSw = new Swatch(selectedColor[0]);
    boxSw.setOnClick(() -> {
      int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
      if (sel >= 0) { selectedColor[0] = sel & 0xFF; boxSw.setIndex(selectedColor[0]); }
    });
    rowChan.add(boxSw);

    JPanel rowThickness = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
    rowThickness.add(new javax.swing.JLabel("Line thickness:"));
    javax.swing.JSlider slThickness = new javax.swing.JSlider(1, 64, 1);
    slThickness.setPreferredSize(new java.awt.Dimension(185, 36));
    javax.swing.SpinnerNumberModel thicknessModel = new javax.swing.SpinnerNumberModel(1, 1, 64, 1);
    javax.swing.JSpinner spThickness = new javax.swing.JSpinner(thicknessModel);
    spThickness.setPreferredSize(new java.awt.Dimension(43, 22));
    slThickness.addChangeListener(e -> {
      int v = slThickness.getValue();
      if (((Integer) spThickness.getValue()) != v) spThickness.setValue(v);
    });
    spThickness.addChangeListener(e -> {
      int v = ((Number) spThickness.getValue()).intValue();
      if (slThickness.getValue() != v) slThickness.setValue(v);
    });
    rowThickness.add(slThickness);
    rowThickness.add(spThickness);

    JPanel rowFill = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    javax.swing.JCheckBox cbFill = new javax.swing.JCheckBox("Fill the entire object with the same color (whitewash)", false);
    rowFill.add(cbFill);

    JPanel rowCollision = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    javax.swing.JCheckBox cbWarn = new javax.swing.JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
    rowCollision.add(cbWarn);

    // HTML lets the label break onto two lines; the &nbsp; pairs indent both lines.
    javax.swing.JLabel lblInfo = new javax.swing.JLabel(
        "<html>&nbsp;&nbsp;First click sets the top-left corner. Hold SHIFT for free<br>"
      + "&nbsp;&nbsp;X / Y stretch. Angle and move comes after mouse release.</html>");
    lblInfo.setAlignmentX(0.5f);

    body.add(javax.swing.Box.createVerticalStrut(8));
    body.add(rowChan);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowThickness);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowFill);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowCollision);
    body.add(javax.swing.Box.createVerticalStrut(8));
    body.add(lblInfo);
    body.add(javax.swing.Box.createVerticalStrut(10));

    JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    javax.swing.JButton btnCancel = new javax.swing.JButton("Cancel");
    javax.swing.JButton btnApply = new javax.swing.JButton("Apply");
    btnCancel.addActionListener(e -> dlg.dispose());
    btnApply.addActionListener(e -> {
      DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
      int thickness = ((Number) spThickness.getValue()).intValue();
      if (ch == null) return;
      java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
      dlg.dispose();
      if (canvas != null) {
        canvas.setExternalDialogAnchorScreen(anchorLoc);
        canvas.beginDrawBox(ch.chanId, selectedColor[0] & 0xFF, thickness, cbFill.isSelected(), cbWarn.isSelected());
      }
    });
    buttons.add(btnCancel);
    buttons.add(btnApply);

    root.add(body, java.awt.BorderLayout.CENTER);
    root.add(buttons, java.awt.BorderLayout.SOUTH);

    dlg.setContentPane(root);
    RetroTheme.styleDialogTree(dlg);
    java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
    if (canvas != null) canvas.setExternalDialogAnchorScreen(anchorLoc);
    dlg.setLocation(anchorLoc.x, anchorLoc.y);
    dlg.setVisible(true);
  }

  // ------------------------------------------------------------------
  // Draw Circle options dialog (ellipse: corner-drag X/Y stretch)
  // ------------------------------------------------------------------
  private void showDrawCircleOptionsDialog() {
    // Circle options, with the same controls and Apply flow as the box dialog, ending in
    // beginDrawCircle.
    javax.swing.JDialog dlg = new javax.swing.JDialog(this, "Draw Circle", true);
    dlg.setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);

    int[] selectedColor = {pic.getFF16Line()[pic.getCurY()] & 0xFF};

    javax.swing.JPanel root = new javax.swing.JPanel(new java.awt.BorderLayout(8, 8));
    root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

    javax.swing.JPanel body = new javax.swing.JPanel();
    body.setLayout(new javax.swing.BoxLayout(body, javax.swing.BoxLayout.Y_AXIS));

    JPanel rowChan = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    rowChan.add(new javax.swing.JLabel("Target paint channel:"));
    JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[] {
        new DrawPaintChannelItem(0, "FF15 (BG)"),
        new DrawPaintChannelItem(1, "AUX1 (slot1)"),
        new DrawPaintChannelItem(2, "AUX0 (slot0)"),
        new DrawPaintChannelItem(3, "FF16 (MC1)")
    });
    cbChannel.setSelectedIndex(2);
    rowChan.add(cbChannel);
    rowChan.add(javax.swing.Box.createHorizontalStrut(10));
    rowChan.add(new javax.swing.JLabel("Color:"));
    Swatch circleSw = new Swatch(selectedColor[0]);
    circleSw.setOnClick(() -> {
      int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
      if (sel >= 0) { selectedColor[0] = sel & 0xFF; circleSw.setIndex(selectedColor[0]); }
    });
    rowChan.add(circleSw);

    JPanel rowThickness = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 6, 0));
    rowThickness.add(new javax.swing.JLabel("Line thickness:"));
    javax.swing.JSlider slThickness = new javax.swing.JSlider(1, 64, 1);
    slThickness.setPreferredSize(new java.awt.Dimension(185, 36));
    javax.swing.SpinnerNumberModel thicknessModel = new javax.swing.SpinnerNumberModel(1, 1, 64, 1);
    javax.swing.JSpinner spThickness = new javax.swing.JSpinner(thicknessModel);
    spThickness.setPreferredSize(new java.awt.Dimension(43, 22));
    slThickness.addChangeListener(e -> {
      int v = slThickness.getValue();
      if (((Integer) spThickness.getValue()) != v) spThickness.setValue(v);
    });
    spThickness.addChangeListener(e -> {
      int v = ((Number) spThickness.getValue()).intValue();
      if (slThickness.getValue() != v) slThickness.setValue(v);
    });
    rowThickness.add(slThickness);
    rowThickness.add(spThickness);

    JPanel rowFill = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    javax.swing.JCheckBox cbFill = new javax.swing.JCheckBox("Fill the entire object with the same color (whitewash)", false);
    rowFill.add(cbFill);

    JPanel rowCollision = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));
    javax.swing.JCheckBox cbWarn = new javax.swing.JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
    rowCollision.add(cbWarn);

    javax.swing.JLabel lblInfo = new javax.swing.JLabel(
        "<html>&nbsp;&nbsp;First click sets the top-left corner. Hold SHIFT for free<br>"
      + "&nbsp;&nbsp;X / Y stretch. Angle and move comes after mouse release.</html>");
    lblInfo.setAlignmentX(0.5f);

    body.add(javax.swing.Box.createVerticalStrut(8));
    body.add(rowChan);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowThickness);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowFill);
    body.add(javax.swing.Box.createVerticalStrut(6));
    body.add(rowCollision);
    body.add(javax.swing.Box.createVerticalStrut(8));
    body.add(lblInfo);
    body.add(javax.swing.Box.createVerticalStrut(10));

    JPanel buttons = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT, 8, 0));
    javax.swing.JButton btnCancel = new javax.swing.JButton("Cancel");
    javax.swing.JButton btnApply = new javax.swing.JButton("Apply");
    btnCancel.addActionListener(e -> dlg.dispose());
    btnApply.addActionListener(e -> {
      DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
      int thickness = ((Number) spThickness.getValue()).intValue();
      if (ch == null) return;
      java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
      dlg.dispose();
      if (canvas != null) {
        canvas.setExternalDialogAnchorScreen(anchorLoc);
        canvas.beginDrawCircle(ch.chanId, selectedColor[0] & 0xFF, thickness, cbFill.isSelected(), cbWarn.isSelected());
      }
    });
    buttons.add(btnCancel);
    buttons.add(btnApply);

    root.add(body, java.awt.BorderLayout.CENTER);
    root.add(buttons, java.awt.BorderLayout.SOUTH);

    dlg.setContentPane(root);
    RetroTheme.styleDialogTree(dlg);
    java.awt.Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
    if (canvas != null) canvas.setExternalDialogAnchorScreen(anchorLoc);
    dlg.setLocation(anchorLoc.x, anchorLoc.y);
    dlg.setVisible(true);
  }


  /**
   * Small 32x32 painted preview of a star with the given number of points.
   */
  private static final class StarPreview32 extends javax.swing.JComponent {
    /**
     * Number of star tips, never below 3.
     */
    private int points;

    StarPreview32(int points) {
      this.points = Math.max(3, points);
      setPreferredSize(new java.awt.Dimension(32, 32));
      setMinimumSize(new java.awt.Dimension(32, 32));
      setMaximumSize(new java.awt.Dimension(32, 32));
      setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
      setToolTipText("Star shape preview");
    }

    void setPoints(int points) {
      this.points = Math.max(3, points);
      repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
      // Draws a star with 2·points vertices that alternate between an outer radius of 40 % of the
      // smaller side and an inner radius of 45 % of that, starting straight up. Example: 5 points
      // in 32×32 give 10 vertices 36° apart with radii 12.8 and 5.76 around (16,16).
      super.paintComponent(g);
      int w = getWidth();
      int h = getHeight();
      java.awt.Graphics2D g2 = (java.awt.Graphics2D) g.create();
      try {
        g2.setColor(new Color(245, 245, 245));
        g2.fillRect(0, 0, w, h);
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        int cx = w / 2;
        int cy = h / 2;
        double outerR = Math.min(w, h) * 0.40;
        double innerR = outerR * 0.45;
        int n = points * 2;
        int[] xs = new int[n];
        int[] ys = new int[n];
        double startAng = -Math.PI / 2.0;
        for (int i = 0; i < n; i++) {
          double a = startAng + Math.PI * i / points;
          double r = (i & 1) == 0 ? outerR : innerR;
          xs[i] = (int) Math.round(cx + Math.cos(a) * r);
          ys[i] = (int) Math.round(cy + Math.sin(a) * r);
        }
        g2.setColor(new Color(220, 220, 220));
        g2.fillPolygon(xs, ys, n);
        g2.setColor(Color.BLACK);
        g2.drawPolygon(xs, ys, n);
        g2.setColor(Color.DARK_GRAY);
        g2.drawRect(0, 0, w - 1, h - 1);
      } finally {
        g2.dispose();
      }
    }
  }

    /**
     * Triangle options, with the same controls and flow as the box dialog, ending in
     * beginDrawTriangle.
     */
    private void showDrawTriangleOptionsDialog() {
        JDialog dlg = new JDialog(this, "Draw Triangle", true);
        dlg.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        final int[] selectedColor = { pic.getFF16Line()[pic.getCurY()] & 0xFF };

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel rowChan = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        rowChan.add(new JLabel("Target paint channel:"));
        JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[] {
                new DrawPaintChannelItem(0, "FF15 (BG)"),
                new DrawPaintChannelItem(1, "AUX1 (slot1)"),
                new DrawPaintChannelItem(2, "AUX0 (slot0)"),
                new DrawPaintChannelItem(3, "FF16 (MC1)")
        });
        cbChannel.setSelectedIndex(2); // slot0 by default
        rowChan.add(cbChannel);
        rowChan.add(Box.createHorizontalStrut(10));
        rowChan.add(new JLabel("Color:"));
        Swatch triSw = new Swatch(selectedColor[0]);
        triSw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
            if (sel >= 0) {
                selectedColor[0] = sel & 0xFF;
                triSw.setIndex(selectedColor[0]);
            }
        });
        rowChan.add(triSw);
        JPanel rowThickness = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowThickness.add(new JLabel("Line thickness:"));

        JSlider slThickness = new JSlider(1, 64, 1);
        slThickness.setPreferredSize(new Dimension(185, 36));

        SpinnerNumberModel thicknessModel = new SpinnerNumberModel(1, 1, 64, 1);
        JSpinner spThickness = new JSpinner(thicknessModel);
        spThickness.setPreferredSize(new Dimension(43, 22));

        // kétirányú sync
        slThickness.addChangeListener(e -> {
            int v = slThickness.getValue();
            if (((Integer)spThickness.getValue()).intValue() != v) spThickness.setValue(v);
        });
        spThickness.addChangeListener(e -> {
            int v = ((Number)spThickness.getValue()).intValue();
            if (slThickness.getValue() != v) slThickness.setValue(v);
        });
        rowThickness.add(slThickness);

        rowThickness.add(spThickness);

        JPanel rowFill = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JCheckBox cbFill = new JCheckBox("Fill the entire object with the same color (whitewash)", false);
        rowFill.add(cbFill);

        JPanel rowCollision = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JCheckBox cbWarn = new JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
        rowCollision.add(cbWarn);

        JLabel lblInfo = new JLabel("<html>&nbsp;&nbsp;First click sets the top-left corner. Hold SHIFT for free<br>&nbsp;&nbsp;X / Y stretch. Angle and move comes after mouse release.</html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);

        body.add(Box.createVerticalStrut(8));
        body.add(rowChan);
        body.add(Box.createVerticalStrut(6));
        body.add(Box.createVerticalStrut(6));
        body.add(rowThickness);
        body.add(Box.createVerticalStrut(6));
        body.add(rowFill);
        body.add(Box.createVerticalStrut(6));
        body.add(rowCollision);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);
        body.add(Box.createVerticalStrut(10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");

        btnCancel.addActionListener(e -> dlg.dispose());
        btnApply.addActionListener(e -> {
            DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
            int thickness = ((Number) spThickness.getValue()).intValue();
            if (ch == null) return;
            Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
            dlg.dispose();
            if (canvas != null) {
                canvas.setExternalDialogAnchorScreen(anchorLoc);
                canvas.beginDrawTriangle(ch.chanId, selectedColor[0] & 0xFF, thickness, cbFill.isSelected(), cbWarn.isSelected());
            }
        });

        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        com.tallevia.ui.RetroTheme.styleDialogTree(dlg);

        Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
        if (canvas != null) {
            canvas.setExternalDialogAnchorScreen(anchorLoc);
        }
        dlg.setLocation(anchorLoc.x, anchorLoc.y);
        dlg.setVisible(true);
    }

    /**
     * Star options: like the triangle, plus a tip count of 3..12 (default 5) with a live preview.
     * The count is passed last to beginDrawStar.
     */
    private void showDrawStarOptionsDialog() {
        JDialog dlg = new JDialog(this, "Draw Star", true);
        dlg.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        final int[] selectedColor = {pic.getFF16Line()[pic.getCurY()] & 0xFF};

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel rowChan = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        rowChan.add(new JLabel("Target paint channel:"));
        JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[]{
                new DrawPaintChannelItem(0, "FF15 (BG)"),
                new DrawPaintChannelItem(1, "AUX1 (slot1)"),
                new DrawPaintChannelItem(2, "AUX0 (slot0)"),
                new DrawPaintChannelItem(3, "FF16 (MC1)")
        });
        cbChannel.setSelectedIndex(2); // slot0 default (same style as triangle)
        rowChan.add(cbChannel);

        rowChan.add(Box.createHorizontalStrut(10));
        rowChan.add(new JLabel("Color:"));
        Swatch starSw = new Swatch(selectedColor[0]);
        starSw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
            if (sel >= 0) {
                selectedColor[0] = sel & 0xFF;
                starSw.setIndex(selectedColor[0]);
            }
        });
        rowChan.add(starSw);

        JPanel rowPoints = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowPoints.add(new JLabel("Star points:"));
        SpinnerNumberModel pointsModel = new SpinnerNumberModel(5, 3, 12, 1);
        JSpinner spPoints = new JSpinner(pointsModel);
        spPoints.setPreferredSize(new Dimension(43, 22));
        rowPoints.add(spPoints);
        rowPoints.add(Box.createHorizontalStrut(10));
        rowPoints.add(new JLabel("Preview"));
        StarPreview32 starPreview = new StarPreview32(((Number) spPoints.getValue()).intValue());
        rowPoints.add(starPreview);
        // The preview follows every spinner change.
        spPoints.addChangeListener(e -> starPreview.setPoints(((Number) spPoints.getValue()).intValue()));

        JPanel rowThickness = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        rowThickness.add(new JLabel("Line thickness:"));
        JSlider slThickness = new JSlider(1, 64, 1);
        slThickness.setPreferredSize(new Dimension(185, 36));
        SpinnerNumberModel thicknessModel = new SpinnerNumberModel(1, 1, 64, 1);
        JSpinner spThickness = new JSpinner(thicknessModel);
        spThickness.setPreferredSize(new Dimension(43, 22));

        slThickness.addChangeListener(e -> {
            int v = slThickness.getValue();
            if (((Integer) spThickness.getValue()).intValue() != v) spThickness.setValue(v);
        });
        spThickness.addChangeListener(e -> {
            int v = ((Number) spThickness.getValue()).intValue();
            if (slThickness.getValue() != v) slThickness.setValue(v);
        });
        rowThickness.add(slThickness);
        rowThickness.add(spThickness);

        JPanel rowFill = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JCheckBox cbFill = new JCheckBox("Fill the entire object with the same color (whitewash)", false);
        rowFill.add(cbFill);

        JPanel rowCollision = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JCheckBox cbWarn = new JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
        rowCollision.add(cbWarn);

        JLabel lblInfo = new JLabel("<html>&nbsp;&nbsp;First click sets the top-left corner. Hold SHIFT for free<br>&nbsp;&nbsp;X / Y stretch. Angle and move comes after mouse release.</html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);

        body.add(Box.createVerticalStrut(8));
        body.add(rowChan);
        body.add(Box.createVerticalStrut(6));
        body.add(rowPoints);
        body.add(Box.createVerticalStrut(6));
        body.add(rowThickness);
        body.add(Box.createVerticalStrut(6));
        body.add(rowFill);
        body.add(Box.createVerticalStrut(6));
        body.add(rowCollision);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);
        body.add(Box.createVerticalStrut(10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");

        btnCancel.addActionListener(e -> dlg.dispose());
        btnApply.addActionListener(e -> {
            DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
            int thickness = ((Number) spThickness.getValue()).intValue();
            int points = ((Number) spPoints.getValue()).intValue();
            if (ch == null) return;
            Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
            dlg.dispose();
            if (canvas != null) {
                canvas.setExternalDialogAnchorScreen(anchorLoc);
                canvas.beginDrawStar(ch.chanId, selectedColor[0] & 0xFF, thickness, cbFill.isSelected(), cbWarn.isSelected(), points);
            }
        });

        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        com.tallevia.ui.RetroTheme.styleDialogTree(dlg);

        Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
        if (canvas != null) {
            canvas.setExternalDialogAnchorScreen(anchorLoc);
        }
        dlg.setLocation(anchorLoc.x, anchorLoc.y);
        dlg.setVisible(true);
    }

    /**
     * Packs the dialog to get its height, then returns a point left-aligned with the anchor and 6
     * pixels above it, or 6 pixels below it if that would go above the screen top. Example: an
     * anchor at y 700 and a dialog 300 high give y 394; an anchor at y 100 gives 100 + anchor
     * height + 6. The anchor must be showing, since getLocationOnScreen throws otherwise.
     */
    private Point getDialogAboveComponentLocation(JDialog dlg, Component anchor) {
        dlg.pack();
        Point p = anchor.getLocationOnScreen();
        int x = p.x;
        int y = p.y - dlg.getHeight() - 6;
        if (y < 0) y = p.y + anchor.getHeight() + 6;
        return new Point(x, y);
    }

    /**
     * Bucket options: channel, color and collision warning only; Apply starts bucket mode on the
     * canvas with those values.
     */
    private void showDrawBucketOptionsDialog() {
        JDialog dlg = new JDialog(this, "Bucket Fill", true);
        dlg.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        final int[] selectedColor = {pic.getFF16Line()[pic.getCurY()] & 0xFF};

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JPanel rowChan = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        rowChan.add(new JLabel("Target paint channel:"));
        JComboBox<DrawPaintChannelItem> cbChannel = new JComboBox<>(new DrawPaintChannelItem[]{
                new DrawPaintChannelItem(0, "FF15 (BG)"),
                new DrawPaintChannelItem(1, "AUX1 (slot1)"),
                new DrawPaintChannelItem(2, "AUX0 (slot0)"),
                new DrawPaintChannelItem(3, "FF16 (MC1)")
        });
        cbChannel.setSelectedIndex(2); // slot0 default
        rowChan.add(cbChannel);

        rowChan.add(Box.createHorizontalStrut(10));
        rowChan.add(new JLabel("Color:"));
        Swatch bucketSw = new Swatch(selectedColor[0]);
        bucketSw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(DFLIEditor.this, selectedColor[0]);
            if (sel >= 0) {
                selectedColor[0] = sel & 0xFF;
                bucketSw.setIndex(selectedColor[0]);
            }
        });
        rowChan.add(bucketSw);

        JPanel rowCollision = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        JCheckBox cbWarn = new JCheckBox("Warn and mark collisions on canvas (can be aborted)", true);
        rowCollision.add(cbWarn);

        JLabel lblInfo = new JLabel("<html>&nbsp;&nbsp;Click inside a contiguous visible-color region.<br>&nbsp;&nbsp;If a selection exists, fill stays inside that selection.</html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);

        body.add(Box.createVerticalStrut(8));
        body.add(rowChan);
        body.add(Box.createVerticalStrut(6));
        body.add(rowCollision);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);
        body.add(Box.createVerticalStrut(10));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");

        btnCancel.addActionListener(e -> dlg.dispose());
        btnApply.addActionListener(e -> {
            DrawPaintChannelItem ch = (DrawPaintChannelItem) cbChannel.getSelectedItem();
            if (ch == null) return;
            dlg.dispose();
            if (canvas != null) {
                canvas.beginBucketFill(ch.chanId, selectedColor[0] & 0xFF, cbWarn.isSelected());
            }
        });

        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        com.tallevia.ui.RetroTheme.styleDialogTree(dlg);

        Point anchorLoc = getDialogAboveComponentLocation(dlg, btnFillDither);
        if (canvas != null) {
            canvas.setExternalDialogAnchorScreen(anchorLoc);
        }
        dlg.setLocation(anchorLoc.x, anchorLoc.y);
        dlg.setVisible(true);
    }

    /**
     * Positions the dialog above the anchor and shows it; for a modal dialog this call returns
     * when the dialog closes.
     */
    private void showDialogAboveComponent(JDialog dlg, Component anchor) {
        Point loc = getDialogAboveComponentLocation(dlg, anchor);
        dlg.setLocation(loc.x, loc.y);
        dlg.setVisible(true);
    }

    /** Entry point */
    public static void main(String[] args) {
        // macOS menü sáv neve és menüsáv beolvasztás
        System.setProperty("apple.awt.application.name", "MeDFLIstvan Editor");
        // macOS reads these properties when AWT starts, so they are set before the first Swing
        // call.
        System.setProperty("apple.laf.useScreenMenuBar", "true");

        // The frame is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new DFLIEditor().setVisible(true));
    }

    /**
     * Palette picker with 16 columns by 8 rows of cells, one per Plus4Palette entry. Returns the
     * picked index, or -1 on Cancel or when the window is closed.
     */
    static class PaletteIndexChooser {
        static int choose(Window parent, int initialIndex) {
            JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));
            final int[] result = {-1};

            int total = Plus4Palette.size();
            for (int i = 0; i < total; i++) {
                JPanel cell = new JPanel();
                cell.setBackground(Plus4Palette.getColor(i));
                cell.setPreferredSize(new Dimension(22, 18));
                cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
                final int idx = i;
                cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
                cell.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // The result is folded to 0..0x7F, and any index whose low nibble is 0
                        // becomes 0x00: cell 0x95 returns 0x15, and cell 0x40 returns 0x00.
                        int chosen = idx & 0x7F; // 0..127
                        // low nibble 0 → index 0
                        if ((chosen & 0x0F) == 0) chosen = 0x00;

                        result[0] = chosen;
                        dlg.dispose();
                    }
                });
                grid.add(cell);
            }

            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                result[0] = -1;
                dlg.dispose();
            });
            south.add(cancel);

            dlg.setLayout(new BorderLayout());
            dlg.add(grid, BorderLayout.CENTER);
            dlg.add(south, BorderLayout.SOUTH);

            // Retro dialog theming on popups
            com.tallevia.ui.RetroTheme.styleDialogTree(dlg);

            dlg.pack();
            dlg.setLocationRelativeTo(parent);
            dlg.setVisible(true);

            // Read after the modal dialog has closed.
            return result[0];
        }
    }
}
