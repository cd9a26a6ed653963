/*
 * Runs a modal editor over a deep copy of one clipboard stamp, a grid of mask, channel and colour
 * values with an anchor, and hands a final copy to a callback when Apply is pressed. Committed
 * edits replace working, and each is saved first on an undo stack of at most ten entries. Rotate,
 * resize and bend build a separate previewStamp from a fixed base, and that preview becomes
 * working only on commit. PreviewCanvas draws whichever stamp getShownStamp picks and turns mouse
 * input into tool actions or mesh drags. In DFLI-safe mode each result is rebuilt into per-row and
 * per-4x2-cell colour pairs.
 */
package com.tallevia.ui;

import com.tallevia.model.Plus4Palette;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Three stamps drive the dialog: original is never edited, working holds committed edits, and
 * previewStamp, when non-null, holds an uncommitted transform or bend result that is drawn instead
 * of working.
 */
public class EditClipboard extends JDialog {

    /**
     * Selects what a plain click on the preview does; NONE ignores clicks. While bend mode is
     * active, presses go to the mesh instead and this mode is not consulted.
     */
    private enum ToolMode {
        NONE,
        TRANSPARENT_BRUSH,
        TRANSPARENT_REGION,
        TRANSPARENT_CHANNEL
    }

    /**
     * FAST leaves every result as built. DFLI_SAFE sends every result through
     * rebuildStampDfliSafeFromVisibleColors, via applyTransformModeToStamp.
     */
    private enum TransformMode {
        FAST,
        DFLI_SAFE
    }

    /**
     * Receives one deep copy of working when Apply is pressed; Cancel and closing never call it,
     * and a null value is skipped.
     */
    private final Consumer<EditorCanvas.ClipboardStamp> onApply;

    /**
     * Committed edit state. Tools, mirror, invert and filters write here, and every commit is
     * preceded by pushUndo so it can be reverted.
     */
    private EditorCanvas.ClipboardStamp working;
    /**
     * Untouched snapshot of the source, drawn only while the Initial look button is held down.
     */
    private final EditorCanvas.ClipboardStamp original;

    /**
     * Newest snapshot at the head; pushUndo trims the tail so no more than UNDO_LIMIT entries
     * remain.
     */
    private final Deque<EditorCanvas.ClipboardStamp> undoStack = new ArrayDeque<>();
    private static final int UNDO_LIMIT = 10;

    private ToolMode toolMode = ToolMode.NONE;
    /**
     * While true, getShownStamp returns original ahead of any preview or working stamp.
     */
    private boolean showOriginalPressed = false;

    private PreviewCanvas previewCanvas;
    private JSlider rotateSlider;

    private JSlider resizeSlider;
    private JSlider zoomSlider;

    private JLabel lblRotate;

    private JLabel lblResize;
    private JLabel lblZoom;

    private JLabel lblSizeX;
    private JLabel lblSizeY;
    private JLabel lblActualChannel;
    private JLabel lblActualHex;
    private JPanel pnlActualColor;

    private boolean showNormalGrid = false;
    /**
     * Set only around programmatic slider updates so the zoom slider listener skips its viewport
     * recentring, which the caller has already done.
     */
    private boolean zoomSyncAdjusting = false;

    /**
     * Stamp pixel under the mouse, or -1 when the pointer is outside the drawn stamp;
     * updateActualColorInfo reads it.
     */
    private int hoverX = -1;
    private int hoverY = -1;

    /**
     * Absolute angle in degrees from the slider, -180 to 180, always applied to transformBase and
     * never added to an earlier preview.
     */
    private int rotateValueDeg = 0;

    /**
     * Percent added to 100 to form the scale factor. zoomPercent is the on-screen magnification,
     * kept between 100 and 1600.
     */
    private int resizeValuePct = 0;
    private int zoomPercent = 200;

    private boolean showDfliGrid = false;

    private TransformMode transformMode = TransformMode.FAST;
    private JButton btnTransformMode;

    /**
     * Snapshot taken on the first rotate or resize change; later slider moves re-transform this
     * same snapshot, so nearest-neighbour losses do not build up across moves.
     */
    private EditorCanvas.ClipboardStamp transformBase = null;

    /**
     * Uncommitted result of a transform or bend. It is shown and edited in place of working until
     * a commit or reset clears it.
     */
    private EditorCanvas.ClipboardStamp previewStamp = null;

    // ------------------------------------------------------------
    // BEND / MESH-WARP
    // ------------------------------------------------------------

    private static final int BEND_GRID = 4; // 4x4 Cells => 5x5 Controlpoints

    private boolean bendModeActive = false;

    /**
     * True once the current drag has pushed an undo entry. A press with no movement therefore
     * neither pushes undo nor commits.
     */
    private boolean bendUndoArmed = false;

    private EditorCanvas.ClipboardStamp bendBaseStamp = null;     // Basis-Render (nach rotate/resize, bei Bend = working)
    private double[][] bendPtsX = null;                           // [gy][gx] in logischen Pixelkoordinaten des bendBaseStamp
    private double[][] bendPtsY = null;                           // [gy][gx]

    private int bendDragGX = -1;                                  // 0..BEND_GRID
    private int bendDragGY = -1;                                  // 0..BEND_GRID

    // offset, damit Preview nach rechts/unten wachsen kann (Canvas bleibt zentriert über previewStamp)
    private double bendMinX = 0, bendMinY = 0;

    // Mouse-Over Marker für Bend-Points
    private int bendHoverGX = -1;
    private int bendHoverGY = -1;

    /**
     * Holds a warped and cropped stamp together with the mesh coordinates of its top-left pixel,
     * which the canvas needs to line the mesh up with the image.
     */
    private static final class BendWarpResult {
        EditorCanvas.ClipboardStamp stamp;
        double minX;
        double minY;
    }

    // UI refs (für Help / Layout)
    private JButton btnResetBend;
    private JButton btnUndo;
    private JButton btnTransparentBrush;
    private JButton btnTransparentRegion;
    private JButton btnTransparentChannel;
    private JButton btnMirrorV;
    private JButton btnMirrorH;
    private JButton btnInvert;
    private JButton btnInitialLook;
    private JButton btnBend;
    private JButton btnColorFilters;

    /**
     * One fixed button size. styleSideButton gives each button its own Dimension copies, so later
     * size changes on one button do not affect the others.
     */
    private static final Dimension SIDE_BUTTON_SIZE = new Dimension(145, 26);

    /**
     * Sets the same preferred, minimum and maximum size on each button, removes the focus ring and
     * uses a small margin so longer labels still fit the fixed width.
     */
    private void styleSideButton(JButton b) {
        b.setFocusPainted(false);
        b.setMargin(new Insets(2, 5, 2, 5));
        b.setPreferredSize(new Dimension(SIDE_BUTTON_SIZE));
        b.setMinimumSize(new Dimension(SIDE_BUTTON_SIZE));
        b.setMaximumSize(new Dimension(SIDE_BUTTON_SIZE));
        b.setHorizontalAlignment(SwingConstants.CENTER);
    }

    private JButton menuButton(String text) {
        JButton b = new JButton(text);
        styleSideButton(b);
        return b;
    }

    private JButton menuButton(String text, Runnable action) {
        JButton b = menuButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    /**
     * Takes two independent deep copies, so neither edits nor the Initial look view touch the
     * caller's stamp. buildUi must run before updateShownStampLabels because it creates the labels
     * that method fills.
     */
    public EditClipboard(Window owner, EditorCanvas.ClipboardStamp source, Consumer<EditorCanvas.ClipboardStamp> onApply) {
        super(owner, "Edit Clipboard", Dialog.ModalityType.APPLICATION_MODAL);
	AppIconUtil.applyAppIcon(this);
        this.onApply = onApply;
        this.working = deepCopy(source);
        this.original = deepCopy(source);

        this.previewStamp = null;
        this.transformBase = null;

        buildUi();

        if (btnTransformMode != null) {
            btnTransformMode.setText(getTransformModeButtonText());
        }

        updateShownStampLabels();
        setMinimumSize(new Dimension(980, 590));
        setSize(1100, 600);
        setLocationRelativeTo(owner);
    }

    /**
     * Builds a scrollable preview on the left and a two-column GridBag control panel on the right,
     * with Cancel and Apply below the panel. Each listener here only records state and calls one
     * of the edit or rebuild methods.
     */
    private void buildUi() {
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        previewCanvas = new PreviewCanvas();
        JScrollPane scroll = new JScrollPane(previewCanvas);

        JPanel right = new JPanel(new BorderLayout(8, 8));
        right.setBorder(new EmptyBorder(0, 8, 0, 0));

        btnTransparentBrush = sideButton("Transparent brush", () -> setToolMode(ToolMode.TRANSPARENT_BRUSH));
        btnTransparentRegion = sideButton("Transparent region", () -> setToolMode(ToolMode.TRANSPARENT_REGION));
        btnTransparentChannel = sideButton("Transparent channel", () -> setToolMode(ToolMode.TRANSPARENT_CHANNEL));

        btnMirrorV = sideButton("Mirror Vertical", this::mirrorVertical);
        btnMirrorH = sideButton("Mirror Horizontal", this::mirrorHorizontal);
        btnInvert = sideButton("Invert", this::invertClipboard);

        btnUndo = sideButton("Undo", this::undo);
        btnUndo.setEnabled(false);

        Consumer<JButton> tuneFlatButton = this::styleSideButton;

        btnInitialLook = new JButton("Initial look");
        tuneFlatButton.accept(btnInitialLook);
        // Uses press and release rather than an action listener, so the original is shown only
        // while the mouse is held and nothing is committed.
        btnInitialLook.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showOriginalPressed = true;
                previewCanvas.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showOriginalPressed = false;
                previewCanvas.repaint();
            }
        });

        btnBend = new JButton("Bend");
        tuneFlatButton.accept(btnBend);
        btnBend.addActionListener(e -> toggleBendMode());

        btnResetBend = new JButton("Reset Bend");
        tuneFlatButton.accept(btnResetBend);
        btnResetBend.setEnabled(false);
        btnResetBend.addActionListener(e -> resetCurrentBendMesh());

        btnColorFilters = sideButton("Color filters", this::openColorFiltersDialog);

        lblSizeX = new JLabel("Clipboard size X: " + working.width);
        lblSizeY = new JLabel("Clipboard size Y: " + working.height);
        lblActualChannel = new JLabel("Actual color channel: Ch 3 / FF16");
        lblActualChannel.setPreferredSize(new Dimension(220, 24));
        lblActualChannel.setMinimumSize(new Dimension(220, 24));

        lblActualHex = new JLabel("Hex: $00");
        lblActualHex.setPreferredSize(new Dimension(90, 24));
        lblActualHex.setMinimumSize(new Dimension(90, 24));

        pnlActualColor = new JPanel();
        pnlActualColor.setPreferredSize(new Dimension(28, 18));
        pnlActualColor.setMinimumSize(new Dimension(28, 18));
        pnlActualColor.setMaximumSize(new Dimension(28, 18));
        pnlActualColor.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        pnlActualColor.setBackground(Color.BLACK);

        JButton btnDfliGrid = new JButton("DFLI Grid on/off");
        tuneFlatButton.accept(btnDfliGrid);
        btnDfliGrid.addActionListener(e -> {
            showDfliGrid = !showDfliGrid;
            previewCanvas.repaint();
        });

        JButton btnNormalGrid = new JButton("Normal Grid on/off");
        tuneFlatButton.accept(btnNormalGrid);
        btnNormalGrid.addActionListener(e -> {
            showNormalGrid = !showNormalGrid;
            previewCanvas.repaint();
        });

        btnTransformMode = new JButton(getTransformModeButtonText());
        tuneFlatButton.accept(btnTransformMode);
        btnTransformMode.addActionListener(e -> cycleTransformMode());

        JButton btnHelp = new JButton("Help");
        tuneFlatButton.accept(btnHelp);
        btnHelp.addActionListener(e -> showClipboardHelpDialog());

        lblRotate = new JLabel("Rotate: 0°");
        rotateSlider = new JSlider(-180, 180, 0);
        rotateSlider.setValue(0);
        rotateSlider.setPreferredSize(new Dimension(340, 36));
        // Captures transformBase on the first change, from the pending preview if one exists or
        // else from working, and then rebuilds the preview from the current angle and resize
        // values together.
        rotateSlider.addChangeListener(e -> {
            rotateValueDeg = rotateSlider.getValue();
            lblRotate.setText("Rotate: " + rotateValueDeg + "°");

            if (transformBase == null) {
                transformBase = deepCopy(previewStamp != null ? previewStamp : working);
            }
            rebuildPreviewFromTransformState();
        });

        lblResize = new JLabel("Resize: 0%");
        resizeSlider = new JSlider(-300, 300, 0);
        resizeSlider.setValue(0);
        resizeSlider.setPreferredSize(new Dimension(340, 36));
        // Works like the rotate listener. Both sliders share transformBase, so a rotate and a
        // resize combine into a single resample of that base.
        resizeSlider.addChangeListener(e -> {
            resizeValuePct = resizeSlider.getValue();
            lblResize.setText("Resize: " + resizeValuePct + "%");

            if (transformBase == null) {
                transformBase = deepCopy(previewStamp != null ? previewStamp : working);
            }
            rebuildPreviewFromTransformState();
        });

        lblZoom = new JLabel("Zoom: " + zoomPercent + "%");
        zoomSlider = new JSlider(100, 1600, zoomPercent);
        zoomSlider.setPreferredSize(new Dimension(340, 36));
        // During a programmatic update the listener only stores the value and repaints. A user
        // move goes through applyZoomKeepingViewport, which keeps the same part of the stamp
        // centred.
        zoomSlider.addChangeListener(e -> {
            if (previewCanvas == null) return;

            int nextZoom = zoomSlider.getValue();

            if (zoomSyncAdjusting) {
                zoomPercent = nextZoom;
                if (lblZoom != null) lblZoom.setText("Zoom: " + nextZoom + "%");
                previewCanvas.revalidate();
                previewCanvas.repaint();
                return;
            }

            applyZoomKeepingViewport(nextZoom);
        });

        JButton btnCancel = new JButton("Cancel");
        tuneFlatButton.accept(btnCancel);
        // Clears all preview and bend state and closes without calling onApply, so every edit made
        // in the dialog is dropped.
        btnCancel.addActionListener(e -> {
            resetBendState();
            transformBase = null;
            previewStamp = null;
            rotateValueDeg = 0;
            resizeValuePct = 0;
            dispose();
        });

        JButton btnApply = new JButton("Apply");
        tuneFlatButton.accept(btnApply);
        // A pending preview is committed with an undo push and passed through the transform mode
        // again. onApply then receives a copy of working, so later changes to the dialog's state
        // cannot reach the caller.
        btnApply.addActionListener(e -> {
            if (previewStamp != null) {
                pushUndo();
                working = applyTransformModeToStamp(deepCopy(previewStamp));
            }

            resetBendState();

            transformBase = null;
            previewStamp = null;
            rotateValueDeg = 0;
            resizeValuePct = 0;

            if (onApply != null) {
                onApply.accept(deepCopy(working));
            }
            dispose();
        });

        // Two equal-weight columns. Rows are added by increasing gridy, and full-width rows set
        // gridwidth to 2.
        JPanel controls = new JPanel(new GridBagLayout());
        controls.setBorder(new EmptyBorder(4, 4, 4, 4));

        GridBagLayout gbl = (GridBagLayout) controls.getLayout();
        gbl.columnWeights = new double[]{1.0, 1.0};
        gbl.columnWidths = new int[]{0, 0};

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;

        gbc.gridy = 0;
        gbc.gridx = 0;
        controls.add(btnMirrorH, gbc);
        gbc.gridx = 1;
        controls.add(btnMirrorV, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        controls.add(btnTransparentBrush, gbc);
        gbc.gridx = 1;
        controls.add(btnTransparentRegion, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        controls.add(btnTransparentChannel, gbc);
        gbc.gridx = 1;
        controls.add(btnInvert, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        controls.add(btnBend, gbc);
        gbc.gridx = 1;
        controls.add(btnResetBend, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        controls.add(btnColorFilters, gbc);
        gbc.gridx = 1;
        controls.add(btnHelp, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        java.awt.Component vgap2 = Box.createVerticalStrut(8);
        controls.add(vgap2, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        controls.add(lblRotate, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(rotateSlider, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(lblResize, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(resizeSlider, gbc);

        gbc.gridy++;
        // Returns to single-cell width for the paired button rows that follow.
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        controls.add(btnUndo, gbc);
        gbc.gridx = 1;
        controls.add(btnInitialLook, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        controls.add(btnDfliGrid, gbc);
        gbc.gridx = 1;
        controls.add(btnNormalGrid, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(btnTransformMode, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        java.awt.Component vgap = Box.createVerticalStrut(8);
        controls.add(vgap, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        JPanel sizeInfoPanel = new JPanel(new GridLayout(1, 2, 8, 0));
        sizeInfoPanel.setOpaque(false);
        sizeInfoPanel.add(lblSizeX);
        sizeInfoPanel.add(lblSizeY);
        controls.add(sizeInfoPanel, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        JPanel colorInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        colorInfoPanel.setOpaque(false);
        JPanel actualColorRow = new JPanel(new BorderLayout(8, 0));
        actualColorRow.setOpaque(false);
        actualColorRow.add(lblActualChannel, BorderLayout.CENTER);

        JPanel actualColorRight = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        actualColorRight.setOpaque(false);
        actualColorRight.add(pnlActualColor);
        actualColorRight.add(lblActualHex);

        actualColorRow.add(actualColorRight, BorderLayout.EAST);
        controls.add(actualColorRow, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(lblZoom, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        controls.add(zoomSlider, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        // The final glue row takes all spare height, which keeps the controls packed at the top.
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        controls.add(Box.createVerticalGlue(), gbc);

        JPanel bottomButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 0));
        bottomButtons.add(btnCancel);
        bottomButtons.add(btnApply);

        right.add(controls, BorderLayout.CENTER);
        right.add(bottomButtons, BorderLayout.SOUTH);

        root.add(scroll, BorderLayout.CENTER);
        root.add(right, BorderLayout.EAST);

        setContentPane(root);

        // Retro-Theme für diesen Dialog + alle Sub-Dialoge
        RetroTheme.styleDialogTree(this);
    }

    private JButton sideButton(String text, Runnable action) {
        JButton b = new JButton(text);
        styleSideButton(b);
        b.addActionListener(e -> action.run());
        return b;
    }



    /**
     * Filters the preview if one is pending, otherwise working. The callback commits the filtered
     * result as the new working with an undo push and discards any pending transform or bend; a
     * null result changes nothing.
     */
    private void openColorFiltersDialog() {
        EditorCanvas.ClipboardStamp src = deepCopy(getCurrentEditableStamp());
        if (src == null) {
            return;
        }

        EditClipboardColorFilterDialog dlg = new EditClipboardColorFilterDialog(this, src, filtered -> {
            if (filtered == null) {
                return;
            }

            pushUndo();
            working = applyTransformModeToStamp(deepCopy(filtered));

            resetAllPreviewModesToWorking();

            updateShownStampLabels();
            previewCanvas.revalidate();
            previewCanvas.repaint();
        });

        RetroTheme.styleDialogTree(dlg);
        dlg.setVisible(true);
    }

    /**
     * Builds a read-only, word-wrapped text area inside a fixed-size scroll pane and shows it in a
     * plain message dialog.
     */
    private void showClipboardHelpDialog() {
        JTextArea ta = new JTextArea();
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setFont(new Font("SansSerif", Font.BOLD, 13));
        ta.setText(
                "\n"
                        + " Transparent brush:  Makes a single clicked pixel transparent.\n\n"
                        + " Transparent region:  Flood-fills the clicked same-color region to transparent.\n\n"
                        + " Transparent channel: Removes every pixel that uses the clicked channel.\n\n"
                        + " Mirror Vertical/Horizontal:  Mirrors the clipboard content.\n\n"
                        + " Invert:  Inverts palette values.\n\n"
                        + " Bend:  Activates mesh-based geometric warping.\n\n"
                        + " Reset Bend:  Restores the neutral bend mesh.\n\n"
                        + " Color filters:  Makes color filters for fun.\n\n"
                        + " Rotate/Resize:  Build live preview from the current transform base.\n\n"
                        + " Undo:  Undo the last committed clipboard edit.\n\n"
                        + " Initial look:  Hold mouse button to compare with the original clipboard state.\n\n"
                        + " DFLI Grid/Normal Grid:  Overlay helper grids on preview.\n\n"
                        + " Mode:\n"
                        + " Fast = direct transform preview.\n"
                        + " DFLI-safe = rebuilds to DFLI-compatible visible colors.\n"
        );

        JScrollPane sp = new JScrollPane(ta);
        sp.setPreferredSize(new Dimension(500, 510));
        RetroTheme.styleScrollPane(sp);
        RetroTheme.styleTextComponent(ta);

        JOptionPane.showMessageDialog(this, sp, "Edit Clipboard Help", JOptionPane.PLAIN_MESSAGE);
    }

    private String getTransformModeButtonText() {
        return "Mode: " + (transformMode == TransformMode.FAST ? "Fast" : "DFLI-safe");
    }

    /**
     * Toggles between the two modes. The shown preview is rebuilt straight away so it reflects the
     * new mode; with nothing pending, working is left as it is and only the labels refresh.
     */
    private void cycleTransformMode() {
        transformMode = (transformMode == TransformMode.FAST)
                ? TransformMode.DFLI_SAFE
                : TransformMode.FAST;

        if (btnTransformMode != null) {
            btnTransformMode.setText(getTransformModeButtonText());
        }

        if (bendModeActive) { // wenn Bend aktiv, Bend-Preview neu bauen statt Transform-Preview
            rebuildBendPreviewFromMesh();
            return;
        }

        if (previewStamp != null || transformBase != null || rotateValueDeg != 0 || resizeValuePct != 0) {
            rebuildPreviewFromTransformState();
        } else {
            updateShownStampLabels();
            previewCanvas.revalidate();
            previewCanvas.repaint();
        }
    }

    /**
     * FAST returns the same object, not a copy, which is why callers pass a fresh copy or a stamp
     * they own. A null input gives null.
     */
    private EditorCanvas.ClipboardStamp applyTransformModeToStamp(EditorCanvas.ClipboardStamp src) {
        if (src == null) {
            return null;
        }
        if (transformMode == TransformMode.FAST) {
            return src;
        }
        return rebuildStampDfliSafeFromVisibleColors(src);
    }

    /**
     * Moves focus to the preview so the next click there is treated as a canvas interaction.
     */
    private void setToolMode(ToolMode m) {
        toolMode = m;
        previewCanvas.requestFocusInWindow();
    }

    /**
     * Saves a copy of working before a change. For example, the eleventh push drops the oldest
     * entry, leaving ten.
     */
    private void pushUndo() {
        undoStack.addFirst(deepCopy(working));
        while (undoStack.size() > UNDO_LIMIT) {
            undoStack.removeLast();
        }
        btnUndo.setEnabled(!undoStack.isEmpty());
    }

    /**
     * Drops every kind of pending preview and returns the sliders and their labels to zero, so the
     * canvas shows working again.
     */
    private void resetAllPreviewModesToWorking() {
        resetBendState();         // Bend-artige Vorschau abbrechen + Mesh weg

        transformBase = null;
        previewStamp = null;
        rotateValueDeg = 0;
        resizeValuePct = 0;

        if (rotateSlider != null) {
            rotateSlider.setValue(0);
        }
        if (resizeSlider != null) {
            resizeSlider.setValue(0);
        }

        if (lblRotate != null) {
            lblRotate.setText("Rotate: 0°");
        }
        if (lblResize != null) {
            lblResize.setText("Resize: 0%");
        }
    }

    /**
     * Leaves bend mode and discards the base, mesh, drag, hover and crop-offset state, and resets
     * both bend buttons.
     */
    private void resetBendState() {
        bendModeActive = false;
        bendBaseStamp = null;
        bendPtsX = null;
        bendPtsY = null;
        bendDragGX = -1;
        bendDragGY = -1;
        bendHoverGX = -1;
        bendHoverGY = -1;
        bendMinX = 0.0;
        bendMinY = 0.0;

        bendUndoArmed = false;

        if (btnBend != null) {
            btnBend.setText("Bend");
        }
        if (btnResetBend != null) {
            btnResetBend.setEnabled(false);
        }
    }

    /**
     * Pops the newest snapshot into working. There is no redo, and any pending preview or bend
     * session is discarded at the same time.
     */
    private void undo() {
        if (undoStack.isEmpty()) {
            return;
        }

        working = undoStack.removeFirst();
        resetAllPreviewModesToWorking();
        btnUndo.setEnabled(!undoStack.isEmpty());

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Reads size from the stamp actually displayed, so during a preview or Initial look the labels
     * describe that stamp rather than working.
     */
    private void updateShownStampLabels() {
        EditorCanvas.ClipboardStamp s = getShownStamp();
        if (s == null) {
            return;
        }

        if (lblSizeX != null) {
            lblSizeX.setText("Clipboard size X: " + s.width);
        }
        if (lblSizeY != null) {
            lblSizeY.setText("Clipboard size Y: " + s.height);
        }

        updateActualColorInfo();
    }

    /**
     * Order of precedence: the held Initial look button, then a pending preview, then working.
     */
    private EditorCanvas.ClipboardStamp getShownStamp() {
        if (showOriginalPressed) {
            return original;
        }
        if (previewStamp != null) {
            return previewStamp;
        }
        return working;
    }

    /**
     * Unlike getShownStamp, this ignores the Initial look button. Tools and bend mode therefore
     * always act on the preview or working.
     */
    private EditorCanvas.ClipboardStamp getCurrentEditableStamp() {
        return (previewStamp != null) ? previewStamp : working;
    }

    /**
     * Shows the channel label, hex index and palette swatch of one pixel. It uses the hovered
     * pixel if it is opaque; otherwise the anchor, clamped into the stamp; otherwise the first
     * opaque pixel in row-major order.
     */
    private void updateActualColorInfo() {
        EditorCanvas.ClipboardStamp s = getShownStamp();
        if (s == null || lblActualChannel == null || lblActualHex == null || pnlActualColor == null) {
            return;
        }

        int cx = hoverX;
        int cy = hoverY;

        // Hover on a transparent pixel counts as no hover, so the readout falls back to the anchor
        // instead of showing an empty cell.
        boolean validHover = (cx >= 0 && cy >= 0 && cx < s.width && cy < s.height && s.mask[cy][cx]);

        if (!validHover) {
            cx = Math.max(0, Math.min(s.width - 1, s.anchorX));
            cy = Math.max(0, Math.min(s.height - 1, s.anchorY));

            if (!s.mask[cy][cx]) {
                boolean found = false;
                // The outer loop tests found, so the scan ends at the first opaque pixel. For
                // example, on a stamp whose anchor pixel is transparent and whose first opaque
                // pixel is at (3,0), the readout shows (3,0).
                for (int y = 0; y < s.height && !found; y++) {
                    for (int x = 0; x < s.width; x++) {
                        if (s.mask[y][x]) {
                            cx = x;
                            cy = y;
                            found = true;
                            break;
                        }
                    }
                }
            }
        }

        // Reached only when no pixel in the stamp is opaque.
        if (!s.mask[cy][cx]) {
            lblActualChannel.setText("Actual color channel: ---");
            lblActualHex.setText("Hex: $00");
            pnlActualColor.setBackground(Color.BLACK);
            return;
        }

        // The low two bits select the label: 0 FF15, 1 AUX1, 2 AUX0, 3 FF16. This is the same
        // pairing the DFLI-safe rebuild writes.
        int ch = (s.channel[cy][cx] & 3);
        int idx = (s.color[cy][cx] & 0xFF);

        String s1;
        switch (ch) {
            case 0:
                s1 = "Ch 0 / FF15";
                break;
            case 1:
                s1 = "Ch 1 / AUX1";
                break;
            case 2:
                s1 = "Ch 2 / AUX0";
                break;
            case 3:
                s1 = "Ch 3 / FF16";
                break;
            default:
                s1 = "Ch ---";
                break;
        }

        final String chTxt = s1;

        lblActualChannel.setText("Actual color channel: " + chTxt);
        lblActualHex.setText(String.format("Hex: $%02X", idx));
        pnlActualColor.setBackground(Plus4Palette.getColor(idx));
    }

    /**
     * Records the visible centre as a fraction of the canvas size, changes the zoom, and scrolls
     * to the same fraction once layout has run. For example, a centre at 600 of 1200 gives 0.5; if
     * the canvas grows to 2400, the view recentres at 1200.
     */
    private void applyZoomKeepingViewport(int newZoom) {
        if (previewCanvas == null) {
            return;
        }

        if (newZoom < 100) {
            newZoom = 100;
        }
        if (newZoom > 1600) {
            newZoom = 1600;
        }

        // An unchanged zoom only refreshes the label, with no revalidate or scroll.
        if (newZoom == zoomPercent) {
            if (lblZoom != null) {
                lblZoom.setText("Zoom: " + newZoom + "%");
            }
            return;
        }

        java.awt.Rectangle oldVisible = previewCanvas.getVisibleRect();
        // Math.max guards against division by zero when the canvas has not yet been laid out.
        double relCx = oldVisible.getCenterX() / Math.max(1.0, (double) previewCanvas.getWidth());
        double relCy = oldVisible.getCenterY() / Math.max(1.0, (double) previewCanvas.getHeight());

        zoomPercent = newZoom;
        if (lblZoom != null) {
            lblZoom.setText("Zoom: " + zoomPercent + "%");
        }

        previewCanvas.revalidate();

        // Deferred because revalidate resizes the canvas only on a later layout pass. Reading
        // getWidth straight away would still return the old size.
        SwingUtilities.invokeLater(() -> {
            int newW = Math.max(1, previewCanvas.getWidth());
            int newH = Math.max(1, previewCanvas.getHeight());

            int cx = (int) Math.round(relCx * newW);
            int cy = (int) Math.round(relCy * newH);

            java.awt.Rectangle target = new java.awt.Rectangle(
                    cx - oldVisible.width / 2,
                    cy - oldVisible.height / 2,
                    oldVisible.width,
                    oldVisible.height
            );

            previewCanvas.scrollRectToVisible(target);
            previewCanvas.repaint();
        });
    }

    /**
     * Moves the slider without recentring again. The try/finally clears the flag even if a
     * listener throws.
     */
    private void syncZoomSliderWithoutFeedback(int newZoom) {
        if (zoomSlider == null) {
            return;
        }

        zoomSyncAdjusting = true;
        try {
            zoomSlider.setValue(newZoom);
        } finally {
            zoomSyncAdjusting = false;
        }
    }

    /**
     * Same reset as resetAllPreviewModesToWorking except that bend state is kept.
     */
    private void resetTransformPreviewState() {
        transformBase = null;
        previewStamp = null;
        rotateValueDeg = 0;
        resizeValuePct = 0;

        if (rotateSlider != null) {
            rotateSlider.setValue(0);
        }
        if (resizeSlider != null) {
            resizeSlider.setValue(0);
        }

        if (lblRotate != null) {
            lblRotate.setText("Rotate: 0°");
        }
        if (lblResize != null) {
            lblResize.setText("Resize: 0%");
        }
    }

    /**
     * Makes a pending preview the new working without pushing undo. Callers that need an undo
     * entry push it afterwards, so undo returns to this committed preview.
     */
    private void commitPreviewToWorkingIfNeeded() {
        if (previewStamp != null) {
            working = deepCopy(previewStamp);
            transformBase = null;
            previewStamp = null;
        }
    }

    /**
     * Entering bend mode first commits any rotate or resize preview and zeroes the sliders, so the
     * mesh is built on one fixed stamp. Leaving it discards the bend preview, although drags
     * already released have been committed to working.
     */
    private void toggleBendMode() {
        if (!bendModeActive) {
            // WICHTIG: Bend-Transform-Flow darf rotate/resize nicht "mischen"
            commitPreviewToWorkingIfNeeded();     // erst sauber committen
            resetTransformPreviewState();         // Rotate/Resize NULLen

            beginBendMode();                      // Bend startet auf working
        } else {
            resetBendState();
            updateShownStampLabels();
            previewCanvas.revalidate();
            previewCanvas.repaint();
        }
    }

    /**
     * Clears the click tool so presses go only to the mesh. It then lays the mesh evenly over the
     * whole bounding box, transparent cells included.
     */
    private void beginBendMode() {
        // Wir bendben immer auf dem aktuell sichtbaren (bzw. editierbaren) Stamp
        toolMode = ToolMode.NONE;

        bendBaseStamp = deepCopy(getCurrentEditableStamp());
        if (bendBaseStamp == null) {
            return;
        }

        // Mesh initialisieren: Gitter über die Bounding-Box (inkl. transparente Zellen)
        bendPtsX = new double[BEND_GRID + 1][BEND_GRID + 1];
        bendPtsY = new double[BEND_GRID + 1][BEND_GRID + 1];

        // Mesh points span pixel positions 0 to width-1. For a 40x20 stamp the columns sit at 0,
        // 9.75, 19.5, 29.25 and 39, and the rows at 0, 4.75, 9.5, 14.25 and 19.
        final double maxX = Math.max(0, bendBaseStamp.width - 1);
        final double maxY = Math.max(0, bendBaseStamp.height - 1);

        for (int gy = 0; gy <= BEND_GRID; gy++) {
            final double fy = gy / (double) BEND_GRID;
            for (int gx = 0; gx <= BEND_GRID; gx++) {
                final double fx = gx / (double) BEND_GRID;
                bendPtsX[gy][gx] = fx * maxX;
                bendPtsY[gy][gx] = fy * maxY;
            }
        }

        bendModeActive = true;
        bendDragGX = -1;
        bendDragGY = -1;
        bendHoverGX = -1;
        bendHoverGY = -1;
        bendUndoArmed = false;

        if (btnBend != null) {
            btnBend.setText("Bend active");
        }
        if (btnResetBend != null) {
            btnResetBend.setEnabled(true);
        }

        rebuildBendPreviewFromMesh(); // Preview initial (noch unverbogen)
    }

    /**
     * Always warps the fixed bendBaseStamp with the whole current mesh, never the previous
     * preview, so repeated drags do not resample an already-resampled image. A null warp falls
     * back to an unchanged copy of the base at offset zero.
     */
    private void rebuildBendPreviewFromMesh() {
        if (!bendModeActive || bendBaseStamp == null || bendPtsX == null || bendPtsY == null) {
            return;
        }

        BendWarpResult wr = warpStampByMeshNearest(bendBaseStamp, bendPtsX, bendPtsY);
        if (wr == null || wr.stamp == null) {
            previewStamp = applyTransformModeToStamp(deepCopy(bendBaseStamp));
            bendMinX = 0;
            bendMinY = 0;
        } else {
            previewStamp = applyTransformModeToStamp(wr.stamp);
            bendMinX = wr.minX;
            bendMinY = wr.minY;
        }

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Moves every mesh point back to its even position over the same base and rebuilds the
     * preview. working keeps whatever earlier drags committed.
     */
    private void resetCurrentBendMesh() {
        if (!bendModeActive || bendBaseStamp == null) {
            return;
        }

        final double maxX = Math.max(0, bendBaseStamp.width - 1);
        final double maxY = Math.max(0, bendBaseStamp.height - 1);

        for (int gy = 0; gy <= BEND_GRID; gy++) {
            final double fy = gy / (double) BEND_GRID;
            for (int gx = 0; gx <= BEND_GRID; gx++) {
                final double fx = gx / (double) BEND_GRID;
                bendPtsX[gy][gx] = fx * maxX;
                bendPtsY[gy][gx] = fy * maxY;
            }
        }

        bendDragGX = -1;
        bendDragGY = -1;
        bendHoverGX = -1;
        bendHoverGY = -1;
        bendUndoArmed = false;

        rebuildBendPreviewFromMesh();
    }

    /**
     * Setzt eine neue neutrale Bend-Basis aus working.
     */
    private void rebuildNeutralBendMeshFromWorking() {
        bendBaseStamp = deepCopy(working);
        if (bendBaseStamp == null) {
            return;
        }

        bendPtsX = new double[BEND_GRID + 1][BEND_GRID + 1];
        bendPtsY = new double[BEND_GRID + 1][BEND_GRID + 1];

        final double maxX = Math.max(0, bendBaseStamp.width - 1);
        final double maxY = Math.max(0, bendBaseStamp.height - 1);

        for (int gy = 0; gy <= BEND_GRID; gy++) {
            final double fy = gy / (double) BEND_GRID;
            for (int gx = 0; gx <= BEND_GRID; gx++) {
                final double fx = gx / (double) BEND_GRID;
                bendPtsX[gy][gx] = fx * maxX;
                bendPtsY[gy][gx] = fy * maxY;
            }
        }

        bendDragGX = -1;
        bendDragGY = -1;
        bendHoverGX = -1;
        bendHoverGY = -1;
        bendMinX = 0;
        bendMinY = 0;
        bendUndoArmed = false;

        rebuildBendPreviewFromMesh();
    }

    /**
     * working receives the current warp, but bendBaseStamp and the mesh stay as they are. The next
     * drag therefore warps the original base again using the accumulated mesh.
     */
    private void commitBendPreviewToWorking() {
        if (previewStamp != null) {
            working = deepCopy(previewStamp);
        }

        // wichtig: Drag-Status sauber beenden, aber Mesh/Bend-Zustand bleibt bestehen
        bendDragGX = -1;
        bendDragGY = -1;

        bendUndoArmed = false;          // neuer Drag => Undo erst beim ersten echten Edit wieder scharf

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Returns {gx, gy} for the closest mesh point, or null if that point is farther than maxDist.
     * Distances are in stamp pixels, so the screen radius grows with zoom.
     */
    private int[] findNearestBendPoint(double logicalX, double logicalY, double maxDist) {
        if (!bendModeActive || bendPtsX == null || bendPtsY == null) {
            return null;
        }

        double best = Double.MAX_VALUE;
        int bestGX = -1;
        int bestGY = -1;

        for (int gy = 0; gy <= BEND_GRID; gy++) {
            for (int gx = 0; gx <= BEND_GRID; gx++) {
                double dx = bendPtsX[gy][gx] - logicalX;
                double dy = bendPtsY[gy][gx] - logicalY;
                // Horizontal offsets count 1.2 times in squared distance, so a point can be picked
                // about 4.1 pixels away horizontally but 4.5 vertically when maxDist is 4.5.
                double d2 = (dx * dx * 1.2) + (dy * dy); // leicht horizontal-lastig

                if (d2 < best) {
                    best = d2;
                    bestGX = gx;
                    bestGY = gy;
                }
            }
        }

        if (bestGX < 0) {
            return null;
        }
        // best is a squared weighted distance, so its square root is what gets compared with
        // maxDist.
        if (Math.sqrt(best) > maxDist) {
            return null;
        }

        return new int[]{bestGX, bestGY};
    }

    /**
     * Clamps a dragged point so it stays at least margin away from its row and column neighbours.
     * Interior points stay inside the base rectangle, and border points may go out by 20 percent
     * of the base size.
     */
    private void moveBendPointClamped(int gx, int gy, double targetX, double targetY) {
        if (!bendModeActive || bendPtsX == null || bendPtsY == null || bendBaseStamp == null) {
            return;
        }
        if (gx < 0 || gx > BEND_GRID || gy < 0 || gy > BEND_GRID) {
            return;
        }

        // kleine Mindestabstände innerhalb des Gitters
        final double margin = 0.35;

        // vorsichtige "Outer"-Freiheit am Rand (Biegen aus dem ursprünglichen Rechteck raus)
        final double outerX = Math.max(1.0, bendBaseStamp.width * 0.20);
        // For example, a 40 by 20 base gives outerX 8 and outerY 4; Math.max keeps at least 1 for
        // tiny stamps.
        final double outerY = Math.max(1.0, bendBaseStamp.height * 0.20);

        // Default limits are the base rectangle; the neighbour checks below can only tighten them.
        double minX = 0;
        double minY = 0;
        double maxX = bendBaseStamp.width - 1;
        double maxY = bendBaseStamp.height - 1;

        // Innenpunkte: am Nachbarn anlehnen
        if (gx > 0) {
            // margin 0.35 keeps a point from reaching the neighbour on its row or column. Without
            // it two points could meet and collapse a cell to zero width.
            minX = Math.max(minX, bendPtsX[gy][gx - 1] + margin);
        }
        if (gx < BEND_GRID) {
            maxX = Math.min(maxX, bendPtsX[gy][gx + 1] - margin);
        }
        if (gy > 0) {
            minY = Math.max(minY, bendPtsY[gy - 1][gx] + margin);
        }
        if (gy < BEND_GRID) {
            maxY = Math.min(maxY, bendPtsY[gy + 1][gx] - margin);
        }

        // Ränder: begrenzte Außen-Zone
        if (gx == 0) {
            // Left column: can move out to -outerX, for example -8 on a 40-wide base, but must
            // stay left of its right neighbour.
            minX = -outerX;
            maxX = Math.min(maxX, bendPtsX[gy][gx + 1] - margin);
        } else if (gx == BEND_GRID) {
            minX = Math.max(minX, bendPtsX[gy][gx - 1] + margin);
            // Right column: limited by its left neighbour, and can reach width-1+outerX, for
            // example 47 on a 40-wide base.
            maxX = (bendBaseStamp.width - 1) + outerX;
        }

        if (gy == 0) {
            minY = -outerY;
            maxY = Math.min(maxY, bendPtsY[gy + 1][gx] - margin);
        } else if (gy == BEND_GRID) {
            minY = Math.max(minY, bendPtsY[gy - 1][gx] + margin);
            maxY = (bendBaseStamp.height - 1) + outerY;
        }

        if (targetX < minX) {
            targetX = minX;
        }
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < minY) {
            targetY = minY;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }

        bendPtsX[gy][gx] = targetX;
        bendPtsY[gy][gx] = targetY;
    }

    /**
     * Places the output in the bounding box of the current mesh. Each of the 4x4 source cells,
     * with corners at even fractions of the source size, is split into two triangles, and each
     * triangle is mapped onto the matching moved mesh corners.
     */
    private BendWarpResult warpStampByMeshNearest(EditorCanvas.ClipboardStamp src, double[][] meshX, double[][] meshY) {
        if (src == null) {
            return null;
        }

        // Bounding über alle Mesh-Punkte
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        for (int gy = 0; gy <= BEND_GRID; gy++) {
            for (int gx = 0; gx <= BEND_GRID; gx++) {
                if (meshX[gy][gx] < minX) {
                    minX = meshX[gy][gx];
                }
                if (meshY[gy][gx] < minY) {
                    minY = meshY[gy][gx];
                }
                if (meshX[gy][gx] > maxX) {
                    maxX = meshX[gy][gx];
                }
                if (meshY[gy][gx] > maxY) {
                    maxY = meshY[gy][gx];
                }
            }
        }

        // Output size is the mesh extent plus one, capped at 200 in each direction. For example,
        // with the left column at -8 and the right column at 47, the width is ceil(55+1), which is
        // 56.
        int newW = Math.min(200, Math.max(1, (int) Math.ceil((maxX - minX) + 1.0)));
        int newH = Math.min(200, Math.max(1, (int) Math.ceil((maxY - minY) + 1.0)));

        EditorCanvas.ClipboardStamp dst = new EditorCanvas.ClipboardStamp();
        dst.width = newW;
        dst.height = newH;
        // The anchor moves by the same offset as the mesh box. An anchor at 5 with minX at -8
        // lands at 13, clamped into the new size.
        dst.anchorX = Math.max(0, Math.min(newW - 1, (int) Math.round(src.anchorX - minX)));
        dst.anchorY = Math.max(0, Math.min(newH - 1, (int) Math.round(src.anchorY - minY)));
        dst.mask = new boolean[newH][newW];
        dst.channel = new byte[newH][newW];
        dst.color = new int[newH][newW];

        // Source cell corners come from the base size, not the mesh, so an even mesh maps each
        // cell onto itself.
        final double srcMaxX = Math.max(0, src.width - 1);
        final double srcMaxY = Math.max(0, src.height - 1);

        // Both triangles in a cell share the 00 to 11 diagonal. Pixels on that edge can be written
        // twice, and the later write stays.
        for (int cy = 0; cy < BEND_GRID; cy++) {
            final double v0 = cy / (double) BEND_GRID;
            final double v1 = (cy + 1) / (double) BEND_GRID;
            final double sy0 = v0 * srcMaxY;
            final double sy1 = v1 * srcMaxY;

            for (int cx = 0; cx < BEND_GRID; cx++) {
                final double u0 = cx / (double) BEND_GRID;
                final double u1 = (cx + 1) / (double) BEND_GRID;
                final double sx0 = u0 * srcMaxX;
                final double sx1 = u1 * srcMaxX;

                // Dest-Koordinaten relativ zur neuen Bounding-Box
                final double dx00 = meshX[cy][cx] - minX, dy00 = meshY[cy][cx] - minY;
                final double dx10 = meshX[cy][cx + 1] - minX, dy10 = meshY[cy][cx + 1] - minY;
                final double dx01 = meshX[cy + 1][cx] - minX, dy01 = meshY[cy + 1][cx] - minY;
                final double dx11 = meshX[cy + 1][cx + 1] - minX, dy11 = meshY[cy + 1][cx + 1] - minY;

                // Dreieck 1: 00,10,11
                rasterizeWarpTriangleNN(src, dst,
                        dx00, dy00, sx0, sy0,
                        dx10, dy10, sx1, sy0,
                        dx11, dy11, sx1, sy1
                );

                // Dreieck 2: 00,11,01
                rasterizeWarpTriangleNN(src, dst,
                        dx00, dy00, sx0, sy0,
                        dx11, dy11, sx1, sy1,
                        dx01, dy01, sx0, sy1
                );
            }
        }

        // The warp target is cropped to its opaque pixels. Adding the crop origin to the mesh
        // minimum keeps the mesh overlay aligned with the smaller stamp.
        BendWarpResult wr = new BendWarpResult();
        // minX and minY are the mesh position of the cropped stamp's top-left pixel. The preview
        // subtracts them when it draws and hit-tests mesh points.
        Point cropOrigin = new Point();
        wr.stamp = cropStampToContent(dst, cropOrigin);
        wr.minX = minX + cropOrigin.x;
        wr.minY = minY + cropOrigin.y;
        return wr;
    }

    /**
     * Fills the destination pixels whose centres lie inside the triangle. Each one takes its
     * source pixel from barycentric interpolation of the three source corners, rounded to the
     * nearest pixel. Transparent or out-of-range source pixels leave the destination unchanged.
     */
    private void rasterizeWarpTriangleNN(
            EditorCanvas.ClipboardStamp src,
            EditorCanvas.ClipboardStamp dst,
            double x0, double y0, double sx0, double sy0,
            double x1, double y1, double sx1, double sy1,
            double x2, double y2, double sx2, double sy2
    ) {
        // The triangle's bounding box, limited to the destination, so no pixel outside dst is
        // visited.
        int minX = Math.max(0, (int) Math.floor(Math.min(x0, Math.min(x1, x2))));
        int minY = Math.max(0, (int) Math.floor(Math.min(y0, Math.min(y1, y2))));
        int maxX = Math.min(dst.width - 1, (int) Math.ceil(Math.max(x0, Math.max(x1, x2))));
        int maxY = Math.min(dst.height - 1, (int) Math.ceil(Math.max(y0, Math.max(y1, y2))));

        // Twice the signed area of the triangle. A value near zero means the three corners are
        // collinear, and the weights below would divide by it.
        double den = ((y1 - y2) * (x0 - x2) + (x2 - x1) * (y0 - y2));
        if (Math.abs(den) < 1e-9) {
            return; // degeneriertes Dreieck
        }

        for (int dy = minY; dy <= maxY; dy++) {
            for (int dx = minX; dx <= maxX; dx++) {
                double px = dx + 0.5;
                double py = dy + 0.5;

                // w0, w1 and w2 are the pixel centre's weights for the three corners and sum to 1;
                // a negative weight puts the pixel outside the triangle.
                double w0 = ((y1 - y2) * (px - x2) + (x2 - x1) * (py - y2)) / den;
                double w1 = ((y2 - y0) * (px - x2) + (x0 - x2) * (py - y2)) / den;
                double w2 = 1.0 - w0 - w1;

                // The small tolerance lets pixels exactly on a shared edge pass, so rounding
                // errors do not leave one-pixel gaps between the two triangles of a cell.
                if (w0 < -1e-6 || w1 < -1e-6 || w2 < -1e-6) {
                    continue;
                }

                // NN: am nächsten Source-Pixel
                double srcXf = (w0 * sx0) + (w1 * sx1) + (w2 * sx2);
                double srcYf = (w0 * sy0) + (w1 * sy1) + (w2 * sy2);

                int srcX = (int) Math.round(srcXf);
                int srcY = (int) Math.round(srcYf);

                if (srcX < 0 || srcX >= src.width || srcY < 0 || srcY >= src.height) {
                    continue;
                }
                // Only opaque source pixels are copied. Destination pixels keep their earlier
                // value, initially transparent, so holes in the source stay holes.
                if (!src.mask[srcY][srcX]) {
                    continue;
                }

                dst.mask[dy][dx] = true;
                dst.channel[dy][dx] = src.channel[srcY][srcX];
                dst.color[dy][dx] = src.color[srcY][srcX];
            }
        }
    }

    /**
     * Builds the preview from transformBase, or from working if no base is set, using the absolute
     * slider values, so moving a slider back to 0 returns close to the base.
     */
    private void rebuildPreviewFromTransformState() {
        EditorCanvas.ClipboardStamp base = (transformBase != null) ? transformBase : working;
        if (base == null) {
            return;
        }

        // Resize maps to scale as (100+pct)/100, so 50 gives 1.5 and -50 gives 0.5. Any value at
        // or below -99 is clamped to 0.01, for example -100 would give 0 and -300 would give -2.
        double scale = (100.0 + resizeValuePct) / 100.0;
        if (scale < 0.01) {
            scale = 0.01;
        }

        EditorCanvas.ClipboardStamp raw = transformStampNearestDisplayAware(
                base,
                scale,
                scale,
                rotateValueDeg
        );

        previewStamp = applyTransformModeToStamp(raw);

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Recolours the stamp under a fixed colour budget. Each row gets two colours stored as ff15
     * and ff16, each 4x2 cell gets two more stored as aux0 and aux1, and every opaque pixel is set
     * to one of its four allowed colours with the matching channel. The mask is never changed.
     */
    private EditorCanvas.ClipboardStamp rebuildStampDfliSafeFromVisibleColors(EditorCanvas.ClipboardStamp src) {
        if (src == null) {
            return null;
        }
        if (src.width <= 0 || src.height <= 0) {
            return deepCopy(src);
        }

        final EditorCanvas.ClipboardStamp dst = deepCopy(src);
        final int w = dst.width;
        final int h = dst.height;

        // Cell counts round up. A 10x5 stamp has 3x3 cells; the last column covers x 8 to 9 and
        // the last row covers only y 4.
        final int cellsW = (w + 3) / 4;
        final int cellsH = (h + 1) / 2;

        final int[] ff15Row = new int[h];
        final int[] ff16Row = new int[h];

        final int[][] aux0Cell = new int[cellsH][cellsW];
        final int[][] aux1Cell = new int[cellsH][cellsW];

        // 1) FF15 / FF16 global pro Zeile anhand der sichtbaren geometrischen Häufigkeit bestimmen
        for (int y = 0; y < h; y++) {
            // Counts colour indexes of opaque pixels only. An empty row gets colour 0 for both
            // ff15 and ff16 through the zero fallbacks.
            java.util.Map<Integer, Integer> freq = new java.util.HashMap<>();

            for (int x = 0; x < w; x++) {
                if (!dst.mask[y][x]) {
                    continue;
                }
                int c = (dst.color[y][x] & 0xFF);
                freq.put(c, freq.getOrDefault(c, 0) + 1);
            }

            int[] top2 = pickTopTwoColors(freq, 0, 0);
            ff15Row[y] = top2[0] & 0xFF;
            ff16Row[y] = top2[1] & 0xFF;
        }

        // 2) AUX0 / AUX1 pro 4x2-Zelle bestimmen
        //    Es werden NUR geometrisch sichtbare Pixel innerhalb des Blocks gezählt,
        //    die NICHT FF15 oder FF16 der betroffenen Zeile sind.
        for (int cy = 0; cy < cellsH; cy++) {
            // y1 and x1 are clamped, so edge cells smaller than 4x2 read only pixels that exist.
            final int y0 = cy * 2;
            final int y1 = Math.min(h - 1, y0 + 1);

            for (int cx = 0; cx < cellsW; cx++) {
                final int x0 = cx * 4;
                final int x1 = Math.min(w - 1, x0 + 3);

                final java.util.Map<Integer, Integer> freq = new java.util.HashMap<>();

                // Colours already covered by a row's ff15 or ff16 are skipped, so a cell's aux
                // pair is spent only on colours the rows cannot show.
                for (int y = y0; y <= y1; y++) {
                    int rowFF15 = ff15Row[y] & 0xFF;
                    int rowFF16 = ff16Row[y] & 0xFF;

                    for (int x = x0; x <= x1; x++) {
                        if (!dst.mask[y][x]) {
                            continue;
                        }
                        int c = (dst.color[y][x] & 0xFF);
                        if (c == rowFF15 || c == rowFF16) {
                            continue;
                        }
                        freq.put(c, freq.getOrDefault(c, 0) + 1);
                    }
                }

                // A cell with no other colours takes the top row's ff15 and ff16 as its aux pair.
                int fallback0 = ff15Row[y0] & 0xFF;
                int fallback1 = ff16Row[y0] & 0xFF;

                int[] top2 = pickTopTwoColors(freq, fallback0, fallback1);
                aux0Cell[cy][cx] = top2[0] & 0xFF;
                aux1Cell[cy][cx] = top2[1] & 0xFF;
            }
        }

        // 3) verbleibende Pixel DFLI-gerecht auf die möglichen 4 Preview-Farben zurückmappen,
        //    dann in (color + channel) trennen
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!dst.mask[y][x]) {
                    continue;
                }

                // Each pixel is checked against its own row pair and its own cell pair. y/2 and
                // x/4 locate the cell, for example pixel (9,3) is in cell (2,1).
                int target = dst.color[y][x] & 0xFF;
                int ff15 = ff15Row[y] & 0xFF;
                int ff16 = ff16Row[y] & 0xFF;
                int aux0 = aux0Cell[y / 2][x / 4] & 0xFF;
                int aux1 = aux1Cell[y / 2][x / 4] & 0xFF;

                int chosenChannel;
                int chosenColor;

                // Exact matches win in the order ff15, ff16, aux0, aux1. A colour equal to several
                // of these therefore gets the earliest channel.
                if (target == ff15) {
                    chosenChannel = 0;
                    chosenColor = ff15;
                } else if (target == ff16) {
                    chosenChannel = 3;
                    chosenColor = ff16;
                } else if (target == aux0) {
                    chosenChannel = 2;
                    chosenColor = aux0;
                } else if (target == aux1) {
                    chosenChannel = 1;
                    chosenColor = aux1;
                } else {
                    // Fallback: exakt nach minimaler Palettendistanz
                    int bestCh = 0;
                    // Otherwise the nearest of the four by RGB distance wins. Strict less-than
                    // keeps the earlier candidate on a tie, in the same order as the exact checks.
                    int bestCol = ff15;
                    int bestDist = paletteDistanceSq(target, ff15);

                    int d16 = paletteDistanceSq(target, ff16);
                    if (d16 < bestDist) {
                        bestDist = d16;
                        bestCh = 3;
                        bestCol = ff16;
                    }

                    int dAux0 = paletteDistanceSq(target, aux0);
                    if (dAux0 < bestDist) {
                        bestDist = dAux0;
                        bestCh = 2;
                        bestCol = aux0;
                    }

                    int dAux1 = paletteDistanceSq(target, aux1);
                    if (dAux1 < bestDist) {
                        bestDist = dAux1;
                        bestCh = 1;
                        bestCol = aux1;
                    }

                    chosenChannel = bestCh;
                    chosenColor = bestCol;
                }

                // Channels 0, 3, 2 and 1 pair with ff15, ff16, aux0 and aux1, as
                // updateActualColorInfo labels them.
                dst.channel[y][x] = (byte) (chosenChannel & 3);
                dst.color[y][x] = chosenColor & 0xFF;
            }
        }

        // Cropping changes nothing here unless the input already had transparent borders, because
        // the mask is left untouched.
        return cropStampToContent(dst);
    }

    /**
     * Finds the two most frequent colours in one pass. When a new leader appears, the old leader
     * moves to second place, so the result does not depend on map order except for ties. For
     * example, counts {5:3, 7:6, 9:2} give 7 then 5.
     */
    private int[] pickTopTwoColors(java.util.Map<Integer, Integer> freq, int fallbackA, int fallbackB) {
        int best1Color = (fallbackA & 0xFF);
        int best2Color = (fallbackB & 0xFF);

        int best1Count = Integer.MIN_VALUE;
        int best2Count = Integer.MIN_VALUE;

        if (freq != null && !freq.isEmpty()) {
            for (java.util.Map.Entry<Integer, Integer> e : freq.entrySet()) {
                int c = e.getKey() & 0xFF;
                int n = e.getValue();

                // Strict greater-than keeps the first of equal counts as reached in HashMap
                // iteration order.
                if (n > best1Count) {
                    best2Count = best1Count;
                    best2Color = best1Color;

                    best1Count = n;
                    best1Color = c;
                } else if (c != best1Color && n > best2Count) {
                    best2Count = n;
                    best2Color = c;
                }
            }
        }

        // With an empty map both fallbacks are returned. With a single colour, best2Count is still
        // MIN_VALUE here, so the second slot takes fallbackB.
        if (best1Count == Integer.MIN_VALUE) {
            best1Color = fallbackA & 0xFF;
        }
        if (best2Count == Integer.MIN_VALUE) {
            best2Color = fallbackB & 0xFF;
        }

        return new int[]{best1Color & 0xFF, best2Color & 0xFF};
    }

    /**
     * Squared Euclidean distance between the two indexes' palette RGB values. It is used only for
     * comparison, so no square root is taken.
     */
    private int paletteDistanceSq(int idxA, int idxB) {
        Color a = Plus4Palette.getColor(idxA & 0xFF);
        Color b = Plus4Palette.getColor(idxB & 0xFF);

        int dr = a.getRed() - b.getRed();
        int dg = a.getGreen() - b.getGreen();
        int db = a.getBlue() - b.getBlue();

        return dr * dr + dg * dg + db * db;
    }

    /**
     * Copies size, anchor and source offsets, and copies each row of the three grids into new
     * arrays, so the copy shares no array with src. Each row must be at least width long.
     */
    private EditorCanvas.ClipboardStamp deepCopy(EditorCanvas.ClipboardStamp src) {
        if (src == null) {
            return null;
        }
        EditorCanvas.ClipboardStamp dst = new EditorCanvas.ClipboardStamp();
        dst.width = src.width;
        dst.height = src.height;
        dst.anchorX = src.anchorX;
        dst.anchorY = src.anchorY;

        // Ursprungsmetadaten (DFLI-Block- und Char-Offsets) mitfuehren
        dst.sourceDfliBlockOffsetX = src.sourceDfliBlockOffsetX;
        dst.sourceDfliBlockOffsetY = src.sourceDfliBlockOffsetY;
        dst.sourceCharOffsetX = src.sourceCharOffsetX;
        dst.sourceCharOffsetY = src.sourceCharOffsetY;

        dst.mask = new boolean[src.height][src.width];
        dst.channel = new byte[src.height][src.width];
        dst.color = new int[src.height][src.width];
        for (int y = 0; y < src.height; y++) {
            System.arraycopy(src.mask[y], 0, dst.mask[y], 0, src.width);
            System.arraycopy(src.channel[y], 0, dst.channel[y], 0, src.width);
            System.arraycopy(src.color[y], 0, dst.color[y], 0, src.width);
        }
        return dst;
    }

    /**
     * Reverses every row, so columns swap left for right, and mirrors the anchor column. For
     * example, width 10 with anchorX 2 gives 7. It starts from working, so any pending preview is
     * discarded.
     */
    private void mirrorVertical() {
        pushUndo();
        EditorCanvas.ClipboardStamp src = working;
        EditorCanvas.ClipboardStamp dst = deepCopy(src);
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                int nx = src.width - 1 - x;
                dst.mask[y][nx] = src.mask[y][x];
                dst.channel[y][nx] = src.channel[y][x];
                dst.color[y][nx] = src.color[y][x];
            }
        }
        dst.anchorX = src.width - 1 - src.anchorX;
        working = applyTransformModeToStamp(dst);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Reverses the row order, so the top swaps with the bottom, and mirrors anchorY the same way.
     * A pending preview is discarded here too.
     */
    private void mirrorHorizontal() {
        pushUndo();
        EditorCanvas.ClipboardStamp src = working;
        EditorCanvas.ClipboardStamp dst = deepCopy(src);
        for (int y = 0; y < src.height; y++) {
            int ny = src.height - 1 - y;
            for (int x = 0; x < src.width; x++) {
                dst.mask[ny][x] = src.mask[y][x];
                dst.channel[ny][x] = src.channel[y][x];
                dst.color[ny][x] = src.color[y][x];
            }
        }
        dst.anchorY = src.height - 1 - src.anchorY;
        working = applyTransformModeToStamp(dst);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Changes only the colour index of opaque pixels, keeping the low seven bits. For example,
     * index 0x05 becomes 0x71-0x05 = 0x6C. Any index above 0x71 would go negative and is set to 0.
     */
    private void invertClipboard() {
        pushUndo();
        for (int y = 0; y < working.height; y++) {
            for (int x = 0; x < working.width; x++) {
                if (!working.mask[y][x]) {
                    continue;
                }
                int idx = (working.color[y][x] & 0x7F);
                working.color[y][x] = 0x71 - idx;
                if (working.color[y][x] < 0) {
                    working.color[y][x] = 0x00;
                }
                working.color[y][x] &= 0x7F;
            }
        }
        working = applyTransformModeToStamp(working);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Sets the angle and re-transforms the saved base, taking the base on first use as the slider
     * listener does.
     */
    private void applyRotate(int degrees) {
        rotateValueDeg = degrees;
        if (lblRotate != null) {
            lblRotate.setText("Rotate: " + rotateValueDeg + "°");
        }
        if (transformBase == null) {
            transformBase = deepCopy(previewStamp != null ? previewStamp : working);
        }
        rebuildPreviewFromTransformState();
    }

    /**
     * Takes a total percentage. For example, 150 is stored as +50 and gives scale 1.5.
     */
    private void applyResizePercent(int pct) {
        resizeValuePct = pct - 100;
        if (lblResize != null) {
            lblResize.setText("Resize: " + resizeValuePct + "%");
        }
        if (transformBase == null) {
            transformBase = deepCopy(previewStamp != null ? previewStamp : working);
        }
        rebuildPreviewFromTransformState();
    }

    /**
     * Rotates and scales around the source anchor in display space, where one pixel is twice as
     * wide as it is tall. A rotation therefore looks correct on screen instead of skewed. The
     * output is built by inverse mapping, so every destination pixel takes its nearest source
     * pixel.
     */
    private EditorCanvas.ClipboardStamp transformStampNearestDisplayAware(
            EditorCanvas.ClipboardStamp src,
            double scaleX,
            double scaleY,
            double angleDeg
    ) {
        if (src == null) {
            return null;
        }

        // Plus/4: jedes Pixel ist display-mäßig DOPPELT SO BREIT wie hoch
        final double aspectX = 2.0;
        // Only x is stretched. With y pointing down, a positive angle turns the image clockwise on
        // screen.
        final double aspectY = 1.0;

        final double angle = Math.toRadians(angleDeg);

        // Source-Anker um die Gitter-Stellen drehen, aber im Display-Raum
        final double cx = src.anchorX;
        // The anchor is the pivot: the corners below are measured from it, and the destination's
        // anchor maps back onto it exactly.
        final double cy = src.anchorY;

        // Bounding-Box im Display-Raum bestimmen
        final double[][] corners = new double[][]{
                {0.0 - cx, 0.0 - cy},
                {(src.width - 1) - cx, 0.0 - cy},
                {0.0 - cx, (src.height - 1) - cy},
                {(src.width - 1) - cx, (src.height - 1) - cy}
        };

        // Bounding box of the four transformed corners. For example, a 10x10 stamp anchored at
        // (0,0) with no rotation spans 0 to 18 in x and 0 to 9 in y.
        double minDX = Double.POSITIVE_INFINITY;
        double minDY = Double.POSITIVE_INFINITY;
        double maxDX = Double.NEGATIVE_INFINITY;
        double maxDY = Double.NEGATIVE_INFINITY;

        for (double[] c : corners) {
            // Grid -> Display
            double sx = c[0] * scaleX * aspectX;
            // Scaling in display units keeps x and y in proportion regardless of the aspect
            // factor.
            double sy = c[1] * scaleY * aspectY;

            // Rotation im Display-Raum
            double rx = sx * Math.cos(angle) - sy * Math.sin(angle);
            double ry = sx * Math.sin(angle) + sy * Math.cos(angle);

            if (rx < minDX) {
                minDX = rx;
            }
            if (ry < minDY) {
                minDY = ry;
            }
            if (rx > maxDX) {
                maxDX = rx;
            }
            if (ry > maxDY) {
                maxDY = ry;
            }
        }

        // kleine Sicherheitsreserve
        final double padDX = 4.0;
        // Padding is in display units. 4 in x equals 2 stamp pixels, so rounding at the box edge
        // does not clip content.
        final double padDY = 2.0;

        // Converts display extent back to pixels, capped at 200. For the 10x10 example, width is
        // ceil((18+8)/2+1) = 14 and height is ceil((9+4)+1) = 14.
        final int newW = Math.min(200, Math.max(1, (int) Math.ceil(((maxDX - minDX) + padDX * 2.0) / aspectX + 1.0)));
        final int newH = Math.min(200, Math.max(1, (int) Math.ceil(((maxDY - minDY) + padDY * 2.0) / aspectY + 1.0)));

        final EditorCanvas.ClipboardStamp dst = new EditorCanvas.ClipboardStamp();
        dst.width = newW;
        dst.height = newH;

        // Neuen Anker so setzen, dass das geometrische Drehzentrum auf derselben Display-Position bleibt
        dst.anchorX = Math.max(0, (int) Math.round((-minDX + padDX) / aspectX));
        // Places the pivot inside the padded box; the 10x10 example gives anchor (2,2). Source
        // pixel 0 then lands at destination 2 and pixel 9 at 11.
        dst.anchorY = Math.max(0, (int) Math.round((-minDY + padDY) / aspectY));

        dst.mask = new boolean[newH][newW];
        dst.channel = new byte[newH][newW];
        dst.color = new int[newH][newW];

        // Inverse mapping from each destination pixel back to the source leaves no holes when
        // enlarging, which forward mapping would.
        for (int dy = 0; dy < newH; dy++) {
            for (int dx = 0; dx < newW; dx++) {
                // Destination-Grid -> Display relativ zum neuen Anker
                final double tx = (dx - dst.anchorX) * aspectX;
                final double ty = (dy - dst.anchorY) * aspectY;

                // Inverse Rotation im Display-Raum
                final double irx = tx * Math.cos(-angle) - ty * Math.sin(-angle);
                // Negating the angle undoes the forward rotation, so this step recovers the
                // unrotated display offset.
                final double iry = tx * Math.sin(-angle) + ty * Math.cos(-angle);

                // Display -> Source-Grid relativ zum Source-Anker
                final double lx = (Math.abs(scaleX) < 1e-9) ? 0.0 : (irx / (scaleX * aspectX));
                // The near-zero guards keep division safe; the 0.01 floor used by the caller keeps
                // scale above them.
                final double ly = (Math.abs(scaleY) < 1e-9) ? 0.0 : (iry / (scaleY * aspectY));

                // Nearest-neighbour sample. Pixels mapping outside the source stay transparent,
                // which is why the result is cropped afterwards.
                final int srcX = (int) Math.round(lx + cx);
                final int srcY = (int) Math.round(ly + cy);

                if (srcX < 0 || srcX >= src.width || srcY < 0 || srcY >= src.height) {
                    dst.mask[dy][dx] = false;
                    dst.channel[dy][dx] = 0;
                    dst.color[dy][dx] = 0;
                    continue;
                }

                dst.mask[dy][dx] = src.mask[srcY][srcX];
                dst.channel[dy][dx] = src.channel[srcY][srcX];
                dst.color[dy][dx] = src.color[srcY][srcX];
            }
        }

        // Removes the padding and transparent borders. The 10x10 example comes back as 10x10 with
        // its anchor at (0,0).
        return cropStampToContent(dst);
    }

    /**
     * Crops without reporting where the kept box started.
     */
    private EditorCanvas.ClipboardStamp cropStampToContent(EditorCanvas.ClipboardStamp src) {
        return cropStampToContent(src, null);
    }

    /**
     * As above; a non-null origin receives the top-left of the kept box in src, and stays as it
     * is for a fully transparent stamp.
     */
    private EditorCanvas.ClipboardStamp cropStampToContent(EditorCanvas.ClipboardStamp src, Point origin) {
        // Finds the opaque bounding box in one full scan. The starting values are deliberately
        // inverted so any opaque pixel overwrites them.
        int minX = src.width, minY = src.height, maxX = -1, maxY = -1;
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                if (!src.mask[y][x]) {
                    continue;
                }
                if (x < minX) {
                    minX = x;
                }
                if (y < minY) {
                    minY = y;
                }
                if (x > maxX) {
                    maxX = x;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
        }

        // No opaque pixel: returns a 1x1 transparent stamp anchored at (0,0). The source offsets
        // are not carried over and origin is left unchanged.
        if (maxX < minX || maxY < minY) {
            EditorCanvas.ClipboardStamp empty = new EditorCanvas.ClipboardStamp();
            empty.width = 1;
            empty.height = 1;
            empty.anchorX = 0;
            empty.anchorY = 0;
            empty.mask = new boolean[1][1];
            empty.channel = new byte[1][1];
            empty.color = new int[1][1];
            return empty;
        }

        if (origin != null) {
            origin.setLocation(minX, minY);
        }
        EditorCanvas.ClipboardStamp dst = new EditorCanvas.ClipboardStamp();
        dst.width = maxX - minX + 1;
        dst.height = maxY - minY + 1;
        // The anchor shifts with the box and is clamped only at zero. For example, a box starting
        // at (3,2) moves anchor (5,5) to (2,3).
        dst.anchorX = Math.max(0, src.anchorX - minX);
        dst.anchorY = Math.max(0, src.anchorY - minY);
        dst.sourceDfliBlockOffsetX = src.sourceDfliBlockOffsetX;
        dst.sourceDfliBlockOffsetY = src.sourceDfliBlockOffsetY;
        dst.sourceCharOffsetX = src.sourceCharOffsetX;
        dst.sourceCharOffsetY = src.sourceCharOffsetY;
        dst.mask = new boolean[dst.height][dst.width];
        dst.channel = new byte[dst.height][dst.width];
        dst.color = new int[dst.height][dst.width];

        for (int y = 0; y < dst.height; y++) {
            for (int x = 0; x < dst.width; x++) {
                dst.mask[y][x] = src.mask[y + minY][x + minX];
                dst.channel[y][x] = src.channel[y + minY][x + minX];
                dst.color[y][x] = src.color[y + minY][x + minX];
            }
        }

        return dst;
    }

    /**
     * Commits any preview first, so coordinates taken from the shown preview index the same pixels
     * in working. An undo entry is pushed even when the clicked pixel is already transparent.
     */
    private void makeTransparentBrush(int x, int y) {
        commitPreviewToWorkingIfNeeded();
        // Out-of-range coordinates return after the commit, so a pending preview is committed even
        // when nothing is erased.
        if (x < 0 || y < 0 || x >= working.width || y >= working.height) {
            return;
        }
        pushUndo();
        working.mask[y][x] = false;
        working = applyTransformModeToStamp(working);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Checks the click on the stamp being edited before committing, so a click on a transparent
     * pixel commits nothing and pushes no undo. Otherwise every opaque pixel whose channel bits
     * match the clicked pixel's is cleared.
     */
    private void makeTransparentChannel(int x, int y) {
        EditorCanvas.ClipboardStamp shown = getCurrentEditableStamp();
        if (x < 0 || y < 0 || x >= shown.width || y >= shown.height) {
            return;
        }
        if (!shown.mask[y][x]) {
            return;
        }
        commitPreviewToWorkingIfNeeded();
        pushUndo();
        // The channel is read from working after the commit, which now holds the same pixels that
        // were clicked.
        int ch = (working.channel[y][x] & 3);
        for (int yy = 0; yy < working.height; yy++) {
            for (int xx = 0; xx < working.width; xx++) {
                if (!working.mask[yy][xx]) {
                    continue;
                }
                if (((working.channel[yy][xx] & 3)) == ch) {
                    working.mask[yy][xx] = false;
                }
            }
        }
        working = applyTransformModeToStamp(working);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Clears the 4-connected area of opaque pixels that share the clicked colour index, ignoring
     * channel. Diagonal neighbours are not joined.
     */
    private void makeTransparentRegion(int x, int y) {
        EditorCanvas.ClipboardStamp shown = getCurrentEditableStamp();
        if (x < 0 || y < 0 || x >= shown.width || y >= shown.height) {
            return;
        }
        if (!shown.mask[y][x]) {
            return;
        }
        commitPreviewToWorkingIfNeeded();
        pushUndo();
        // Only the colour index is compared. Two pixels with the same colour on different channels
        // count as one region.
        int targetColor = working.color[y][x] & 0xFF;
        boolean[][] seen = new boolean[working.height][working.width];
        ArrayDeque<Point> q = new ArrayDeque<>();
        q.add(new Point(x, y));
        // Pixels are marked seen when queued, so each pixel enters the queue at most once. A
        // differing pixel is still marked and dequeued but adds no neighbours.
        seen[y][x] = true;

        while (!q.isEmpty()) {
            Point p = q.removeFirst();
            int px = p.x;
            int py = p.y;
            if (!working.mask[py][px]) {
                continue;
            }
            if ((working.color[py][px] & 0xFF) != targetColor) {
                continue;
            }

            working.mask[py][px] = false;

            if (px > 0 && !seen[py][px - 1]) {
                seen[py][px - 1] = true;
                q.add(new Point(px - 1, py));
            }
            if (px + 1 < working.width && !seen[py][px + 1]) {
                seen[py][px + 1] = true;
                q.add(new Point(px + 1, py));
            }
            if (py > 0 && !seen[py - 1][px]) {
                seen[py - 1][px] = true;
                q.add(new Point(px, py - 1));
            }
            if (py + 1 < working.height && !seen[py + 1][px]) {
                seen[py + 1][px] = true;
                q.add(new Point(px, py + 1));
            }
        }

        working = applyTransformModeToStamp(working);

        resetAllPreviewModesToWorking();

        updateShownStampLabels();
        previewCanvas.revalidate();
        previewCanvas.repaint();
    }

    /**
     * Draws the shown stamp at the current zoom inside padding and maps mouse positions back to
     * stamp pixels. In bend mode it also draws the mesh and handles mesh hit-testing and dragging.
     */
    private final class PreviewCanvas extends JComponent {

        /**
         * Empty space on each side as a percent of stamp size, at least 10 pixels. It gives room
         * to see content grown by bends or edge drags.
         */
        private static final int PAD_PERCENT = 40;

        PreviewCanvas() {
            setFocusable(true);

            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // In bend mode a press only selects the nearest mesh point within 4.5 pixels.
                    // Nothing changes until the mouse actually moves.
                    if (bendModeActive) {
                        EditorCanvas.ClipboardStamp s = getShownStamp();
                        if (s == null) {
                            return;
                        }

                        java.awt.Rectangle r = getCenteredStampRect();
                        double sx = getPixelScaleX();
                        double sy = getPixelScaleY();

                        // Converts the screen position to stamp pixels and adds the crop offset to
                        // get mesh coordinates, the reverse of how the mesh is drawn.
                        double lx = ((e.getX() - r.x) / sx) + bendMinX;
                        double ly = ((e.getY() - r.y) / sy) + bendMinY;

                        int[] hit = findNearestBendPoint(lx, ly, 4.5);
                        if (hit != null) {
                            bendDragGX = hit[0];
                            bendDragGY = hit[1];

                            // sofort Hover setzen, damit Feedback stabil ist
                            bendHoverGX = hit[0];
                            bendHoverGY = hit[1];

                            // Cleared at every press, so each drag pushes its own undo entry on
                            // its first movement.
                            bendUndoArmed = false;
                            previewCanvas.repaint();
                        }
                        return;
                    }

                    // toStampCoords returns null outside the stamp, so clicks in the padding do
                    // nothing.
                    Point p = toStampCoords(e.getX(), e.getY());
                    if (p == null) {
                        return;
                    }

                    switch (toolMode) {
                        case TRANSPARENT_BRUSH ->
                            makeTransparentBrush(p.x, p.y);
                        case TRANSPARENT_REGION ->
                            makeTransparentRegion(p.x, p.y);
                        case TRANSPARENT_CHANNEL ->
                            makeTransparentChannel(p.x, p.y);
                        default -> {
                        }
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    // Commits only if the drag moved a point. A press with no movement just
                    // releases the point, so working and the undo stack stay as they were.
                    if (bendModeActive && bendDragGX >= 0 && bendDragGY >= 0) {
                        if (bendUndoArmed) {
                            commitBendPreviewToWorking(); // working aktualisieren
                        } else {
                            // KEIN echter Move → keinen Undo auslösen
                            bendDragGX = -1;
                            bendDragGY = -1;
                            previewCanvas.repaint();
                        }
                        bendUndoArmed = false;
                        return;
                    }

                    // Falls Drag irgendwie ohne commit endet: State sauber resetten
                    bendDragGX = -1;
                    bendDragGY = -1;
                    previewCanvas.repaint();
                }
            };

            addMouseListener(ma);

            addMouseMotionListener(new MouseMotionAdapter() {
                @Override
                public void mouseMoved(MouseEvent e) {
                    // Refreshes the colour readout on every move. In bend mode it repaints only
                    // when the hovered mesh point changes, to avoid repainting on every pixel.
                    Point p = toStampCoords(e.getX(), e.getY());
                    if (p != null) {
                        hoverX = p.x;
                        hoverY = p.y;
                    } else {
                        hoverX = -1;
                        hoverY = -1;
                    }
                    updateActualColorInfo();

                    // Bend-Hover-Feedback (Mouse-Over Punkt markieren)
                    if (!bendModeActive) {
                        return;
                    }

                    java.awt.Rectangle r = getCenteredStampRect();
                    double sx = getPixelScaleX();
                    double sy = getPixelScaleY();

                    double lx = ((e.getX() - r.x) / sx) + bendMinX;
                    double ly = ((e.getY() - r.y) / sy) + bendMinY;

                    int[] hit = findNearestBendPoint(lx, ly, 4.5);
                    if (hit == null) {
                        if (bendHoverGX != -1 || bendHoverGY != -1) {
                            bendHoverGX = -1;
                            bendHoverGY = -1;
                            previewCanvas.repaint();
                        }
                    } else {
                        if (bendHoverGX != hit[0] || bendHoverGY != hit[1]) {
                            bendHoverGX = hit[0];
                            bendHoverGY = hit[1];
                            previewCanvas.repaint();
                        }
                    }
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    // Moves the selected point toward the mouse through moveBendPointClamped and
                    // re-warps from the base on every event. The first real movement of a drag
                    // pushes undo, so the snapshot holds working from before the drag.
                    Point p = toStampCoords(e.getX(), e.getY());
                    if (p != null) {
                        hoverX = p.x;
                        hoverY = p.y;
                    } else {
                        hoverX = -1;
                        hoverY = -1;
                    }
                    updateActualColorInfo();

                    // Bend-Drag: Punkt live bewegen (Preview neu rendern)
                    if (!bendModeActive) {
                        return;
                    }
                    if (bendDragGX < 0 || bendDragGY < 0) {
                        return;
                    }
                    if (bendBaseStamp == null) {
                        return;
                    }

                    java.awt.Rectangle r = getCenteredStampRect();
                    double sx = getPixelScaleX();
                    double sy = getPixelScaleY();

                    double lx = ((e.getX() - r.x) / sx) + bendMinX;
                    double ly = ((e.getY() - r.y) / sy) + bendMinY;

                    // Undo erst armen, wenn wirklich bewegt wird
                    if (!bendUndoArmed) {
                        pushUndo();
                        bendUndoArmed = true;
                    }

                    moveBendPointClamped(bendDragGX, bendDragGY, lx, ly);
                    bendHoverGX = bendDragGX;
                    bendHoverGY = bendDragGY;

                    rebuildBendPreviewFromMesh();
                }
            });

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent e) {
                    hoverX = -1;
                    hoverY = -1;
                    updateActualColorInfo();
                    PreviewCanvas.this.repaint();
                }
            });

            // Each notch changes zoom by 50 percent; a negative rotation zooms in. The limits
            // match the slider, and the slider is moved afterwards without recentring a second
            // time.
            addMouseWheelListener(e -> {
                int step = 50;
                int next = zoomPercent + (e.getWheelRotation() < 0 ? step : -step);

                if (next < 100) {
                    next = 100;
                }
                if (next > 1600) {
                    next = 1600;
                }
                if (next == zoomPercent) {
                    return;
                }

                applyZoomKeepingViewport(next);
                syncZoomSliderWithoutFeedback(next);
            });
        }

        /**
         * At 200 percent a stamp pixel is 4 screen pixels wide and 2 tall, the same 2:1 ratio used
         * by the rotate code.
         */
        private double getPixelScaleX() {
            return (zoomPercent / 100.0) * 2.0;
        }

        private double getPixelScaleY() {
            return (zoomPercent / 100.0) * 1.0;
        }

        /**
         * Padded stamp size times the scale, but never smaller than 400 by 300. For example, a
         * 40x20 stamp at 200 percent pads to 72x40, which is 288x80 and is raised to 400x300.
         */
        @Override
        public Dimension getPreferredSize() {
            EditorCanvas.ClipboardStamp s = getShownStamp();
            if (s == null) {
                return new Dimension(800, 600);
            }

            int padX = Math.max(10, (s.width * PAD_PERCENT) / 100);
            int padY = Math.max(10, (s.height * PAD_PERCENT) / 100);

            double sx = getPixelScaleX();
            double sy = getPixelScaleY();

            int totalW = s.width + (padX * 2);
            int totalH = s.height + (padY * 2);

            return new Dimension(
                    Math.max(400, (int) Math.ceil(totalW * sx)),
                    Math.max(300, (int) Math.ceil(totalH * sy))
            );
        }

        /**
         * Centres the padded area in the component and places the stamp after the scaled padding.
         * For the 40x20 stamp at 200 percent the area is 288 wide, so the stamp starts 64 pixels
         * after the area's left edge.
         */
        private java.awt.Rectangle getCenteredStampRect() {
            EditorCanvas.ClipboardStamp s = getShownStamp();
            if (s == null) {
                return new java.awt.Rectangle(0, 0, 0, 0);
            }

            int padX = Math.max(10, (s.width * PAD_PERCENT) / 100);
            int padY = Math.max(10, (s.height * PAD_PERCENT) / 100);

            double sx = getPixelScaleX();
            double sy = getPixelScaleY();

            int clipW = (int) Math.ceil(s.width * sx);
            int clipH = (int) Math.ceil(s.height * sy);
            int areaW = (int) Math.ceil((s.width + (padX * 2)) * sx);
            int areaH = (int) Math.ceil((s.height + (padY * 2)) * sy);

            int originX = Math.max(0, (getWidth() - areaW) / 2);
            int originY = Math.max(0, (getHeight() - areaH) / 2);

            int stampX = originX + (int) Math.ceil(padX * sx);
            int stampY = originY + (int) Math.ceil(padY * sy);

            return new java.awt.Rectangle(stampX, stampY, clipW, clipH);
        }

        /**
         * The result is valid only for the stamp currently shown. Floor keeps the division correct
         * at cell edges; for example, 10 screen pixels right of the stamp at 200 percent is column
         * 2.
         */
        private Point toStampCoords(int mx, int my) {
            EditorCanvas.ClipboardStamp s = getShownStamp();
            if (s == null) {
                return null;
            }

            java.awt.Rectangle r = getCenteredStampRect();
            double sx = getPixelScaleX();
            double sy = getPixelScaleY();

            if (mx < r.x || my < r.y || mx >= (r.x + r.width) || my >= (r.y + r.height)) {
                return null;
            }

            int px = (int) Math.floor((mx - r.x) / sx);
            int py = (int) Math.floor((my - r.y) / sy);
            if (px < 0 || py < 0 || px >= s.width || py >= s.height) {
                return null;
            }
            return new Point(px, py);
        }

        /**
         * Paints in order: grey background, a checkerboard under each pixel, the pixel colours,
         * optional grids, a dashed black and white outline around opaque areas, and the bend mesh
         * last so it stays on top.
         */
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            EditorCanvas.ClipboardStamp s = getShownStamp();
            if (s == null) {
                return;
            }

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(128, 128, 128));
            g2.fillRect(0, 0, getWidth(), getHeight());

            java.awt.Rectangle r = getCenteredStampRect();
            double sx = getPixelScaleX();
            double sy = getPixelScaleY();

            // Uses floor for the start and ceil for the end, so neighbouring cells meet with no
            // gap at fractional scales.
            for (int y = 0; y < s.height; y++) {
                for (int x = 0; x < s.width; x++) {
                    int px = r.x + (int) Math.floor(x * sx);
                    int py = r.y + (int) Math.floor(y * sy);
                    int pw = Math.max(1, (int) Math.ceil((x + 1) * sx) - (int) Math.floor(x * sx));
                    int ph = Math.max(1, (int) Math.ceil((y + 1) * sy) - (int) Math.floor(y * sy));

                    // The checker alternates every 4x4 stamp pixels and is drawn under opaque
                    // pixels too, so only transparent pixels show it.
                    boolean even = (((x / 4) + (y / 4)) & 1) == 0;
                    g2.setColor(even ? new Color(220, 220, 220) : new Color(245, 245, 245));
                    g2.fillRect(px, py, pw, ph);

                    if (s.mask[y][x]) {
                        Color c = Plus4Palette.getColor(s.color[y][x] & 0xFF);
                        g2.setColor(c);
                        g2.fillRect(px, py, pw, ph);
                    }
                }
            }

            // One line per pixel boundary, width+1 vertical and height+1 horizontal, faint white
            // so the colours stay readable.
            if (showNormalGrid) {
                g2.setColor(new Color(255, 255, 255, 90));

                for (int x = 0; x <= s.width; x++) {
                    int gx = r.x + (int) Math.round(x * sx);
                    g2.drawLine(gx, r.y, gx, r.y + r.height);
                }
                for (int y = 0; y <= s.height; y++) {
                    int gy = r.y + (int) Math.round(y * sy);
                    g2.drawLine(r.x, gy, r.x + r.width, gy);
                }
            }

            // Lines every 4 columns and every 2 rows, which are the same cell borders the
            // DFLI-safe rebuild uses.
            if (showDfliGrid) {
                g2.setColor(new Color(255, 255, 160, 120));

                for (int x = 0; x <= s.width; x += 4) {
                    int gx = r.x + (int) Math.round(x * sx);
                    g2.drawLine(gx, r.y, gx, r.y + r.height);
                }
                for (int y = 0; y <= s.height; y += 2) {
                    int gy = r.y + (int) Math.round(y * sy);
                    g2.drawLine(r.x, gy, r.x + r.width, gy);
                }

                g2.setColor(new Color(255, 255, 80, 170));

                // A stronger line every 8 pixels on both axes, drawn over the cell grid.
                for (int x = 0; x <= s.width; x += 8) {
                    int gx = r.x + (int) Math.round(x * sx);
                    g2.drawLine(gx, r.y, gx, r.y + r.height);
                }
                for (int y = 0; y <= s.height; y += 8) {
                    int gy = r.y + (int) Math.round(y * sy);
                    g2.drawLine(r.x, gy, r.x + r.width, gy);
                }
            }

            Stroke old = g2.getStroke();

            // Dashed 4 on, 4 off, so the outline stays visible over any palette colour.
            g2.setStroke(new BasicStroke(
                    1f,
                    BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_MITER,
                    10f,
                    new float[]{4f, 4f},
                    0f
            ));

            g2.setColor(Color.BLACK);

            // An edge is outlined only where the neighbour is transparent or outside the stamp, so
            // only the outline of opaque areas is drawn, not each pixel.
            for (int y = 0; y < s.height; y++) {
                for (int x = 0; x < s.width; x++) {
                    if (!s.mask[y][x]) {
                        continue;
                    }

                    int px0 = r.x + (int) Math.floor(x * sx);
                    int py0 = r.y + (int) Math.floor(y * sy);
                    int px1 = r.x + (int) Math.ceil((x + 1) * sx);
                    int py1 = r.y + (int) Math.ceil((y + 1) * sy);

                    if (x == 0 || !s.mask[y][x - 1]) {
                        g2.drawLine(px0, py0, px0, py1 - 1);
                    }
                    if (x == s.width - 1 || !s.mask[y][x + 1]) {
                        g2.drawLine(px1 - 1, py0, px1 - 1, py1 - 1);
                    }
                    if (y == 0 || !s.mask[y - 1][x]) {
                        g2.drawLine(px0, py0, px1 - 1, py0);
                    }
                    if (y == s.height - 1 || !s.mask[y + 1][x]) {
                        g2.drawLine(px0, py1 - 1, px1 - 1, py1 - 1);
                    }
                }
            }

            g2.setColor(Color.WHITE);

            for (int y = 0; y < s.height; y++) {
                for (int x = 0; x < s.width; x++) {
                    if (!s.mask[y][x]) {
                        continue;
                    }

                    int px0 = r.x + (int) Math.floor(x * sx);
                    int py0 = r.y + (int) Math.floor(y * sy);
                    int px1 = r.x + (int) Math.ceil((x + 1) * sx);
                    int py1 = r.y + (int) Math.ceil((y + 1) * sy);

                    // The inner white line needs at least 3 screen pixels per cell. Since the y
                    // scale is zoom/100, it is skipped at 100 and 200 percent and first drawn at
                    // 300 percent.
                    if ((px1 - px0) < 3 || (py1 - py0) < 3) {
                        continue;
                    }

                    if (x == 0 || !s.mask[y][x - 1]) {
                        g2.drawLine(px0 + 1, py0 + 1, px0 + 1, py1 - 2);
                    }
                    if (x == s.width - 1 || !s.mask[y][x + 1]) {
                        g2.drawLine(px1 - 2, py0 + 1, px1 - 2, py1 - 2);
                    }
                    if (y == 0 || !s.mask[y - 1][x]) {
                        g2.drawLine(px0 + 1, py0 + 1, px1 - 2, py0 + 1);
                    }
                    if (y == s.height - 1 || !s.mask[y + 1][x]) {
                        g2.drawLine(px0 + 1, py1 - 2, px1 - 2, py1 - 2);
                    }
                }
            }

            g2.setStroke(old);

            // Mesh points are drawn relative to the crop offset. Points dragged beyond the cropped
            // stamp appear in the padding.
            if (bendModeActive && bendPtsX != null && bendPtsY != null) {
                Stroke old2 = g2.getStroke();

                g2.setStroke(new BasicStroke(1f));
                g2.setColor(new Color(0, 255, 0, 180));

                for (int gy = 0; gy <= BEND_GRID; gy++) {
                    for (int gx = 0; gx < BEND_GRID; gx++) {
                        int x1 = r.x + (int) Math.round((bendPtsX[gy][gx] - bendMinX) * sx);
                        int y1 = r.y + (int) Math.round((bendPtsY[gy][gx] - bendMinY) * sy);
                        int x2 = r.x + (int) Math.round((bendPtsX[gy][gx + 1] - bendMinX) * sx);
                        int y2 = r.y + (int) Math.round((bendPtsY[gy][gx + 1] - bendMinY) * sy);
                        g2.drawLine(x1, y1, x2, y2);
                    }
                }

                for (int gx = 0; gx <= BEND_GRID; gx++) {
                    for (int gy = 0; gy < BEND_GRID; gy++) {
                        int x1 = r.x + (int) Math.round((bendPtsX[gy][gx] - bendMinX) * sx);
                        int y1 = r.y + (int) Math.round((bendPtsY[gy][gx] - bendMinY) * sy);
                        int x2 = r.x + (int) Math.round((bendPtsX[gy + 1][gx] - bendMinX) * sx);
                        int y2 = r.y + (int) Math.round((bendPtsY[gy + 1][gx] - bendMinY) * sy);
                        g2.drawLine(x1, y1, x2, y2);
                    }
                }

                for (int gy = 0; gy <= BEND_GRID; gy++) {
                    for (int gx = 0; gx <= BEND_GRID; gx++) {
                        int px = r.x + (int) Math.round((bendPtsX[gy][gx] - bendMinX) * sx);
                        int py = r.y + (int) Math.round((bendPtsY[gy][gx] - bendMinY) * sy);

                        // The dragged point gets the largest marker and the hovered point a
                        // smaller one. During a drag both refer to the same point, and the drag
                        // marker wins.
                        boolean isActive = (gx == bendDragGX && gy == bendDragGY);
                        boolean isHover = (gx == bendHoverGX && gy == bendHoverGY);

                        if (isActive) {
                            // Aktiver Drag-Punkt: prominent + kontrastreich
                            g2.setColor(Color.BLACK);
                            g2.fillOval(px - 6, py - 6, 13, 13);

                            g2.setColor(new Color(255, 180, 0, 255));
                            g2.fillOval(px - 4, py - 4, 9, 9);

                            g2.setColor(new Color(255, 255, 255, 255));
                            g2.drawOval(px - 5, py - 5, 11, 11);

                        } else if (isHover) {
                            // Mouse-Over: gut sichtbar, aber weniger “aktiv” als Drag
                            g2.setColor(Color.BLACK);
                            g2.fillOval(px - 5, py - 5, 11, 11);

                            g2.setColor(new Color(0, 220, 255, 240));
                            g2.fillOval(px - 3, py - 3, 7, 7);

                            g2.setColor(new Color(255, 255, 255, 240));
                            g2.drawOval(px - 4, py - 4, 9, 9);

                        } else {
                            // Normale Punkte (klar standardmäßig sichtbar)
                            g2.setColor(Color.BLACK);
                            g2.fillRect(px - 3, py - 3, 7, 7);

                            g2.setColor(new Color(255, 255, 255, 220));
                            g2.fillRect(px - 2, py - 2, 5, 5);

                            // kleine Markierung (nur Outline) für “ist ein Punkt”
                            g2.setColor(new Color(0, 255, 0, 220));
                            g2.drawRect(px - 3, py - 3, 6, 6);
                        }
                    }
                }

                g2.setStroke(old2);
            }

            g2.dispose();
        }
    }
}
