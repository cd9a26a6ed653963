/*
 * Shows a modal dialog that recolors a clipboard stamp's palette indices with one of fourteen
 * filters, previews the result live and hands a recolored copy back through a callback. Most
 * filters build currentMap, a per-index table that sends each palette index to the nearest allowed
 * index by RGB distance. Scanline Mood keeps an identity table and instead darkens indices on two
 * of every four rows. Each control change calls recomputeMapAndPreview, which rebuilds the table
 * and repaints PreviewPanel; Apply runs the same table or scanline rule over a fresh copy, passes
 * it to onApply and disposes. User Colors slots use Swatch cells that open a modal palette
 * chooser.
 */
package com.tallevia.ui;

import com.tallevia.model.Plus4Palette;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Clipboard Color Filters with preview.
 * - Live preview on the actual clipboard content (mask/colors).
 * - Filters:
 *     B&W (threshold), Grayscale, Sepia, Hybrid Blue/Green, C64 colorized,
 *     Purred, Yelleen, Vivid Pastel, Blue Shadow Silhouette, Scanline Mood,
 *     Tetradic Neon, Tetradic Earthy, and 30-slot User Colors.
 *
 * Apply kopiert den Stamp und liefert die veränderte Kopie über den Callback zurück.
 */
public class EditClipboardColorFilterDialog extends JDialog {
    /**
     * The constructor stores its own deep copy, so changes to the caller's stamp after opening do
     * not reach the preview. Preview repaints only read it and Apply recolors a further copy. If
     * it is null, the preview stays black and Apply only closes the dialog.
     */
    private final EditorCanvas.ClipboardStamp source; // Copy of canvas clipboard
    /**
     * Receives the recolored copy once on Apply. A null callback is accepted, and the dialog then
     * just closes.
     */
    private final Consumer<EditorCanvas.ClipboardStamp> onApply;

    /**
     * Every map built here has this length. Palette rows are taken as 16 entries each, so
     * paletteSize / 16 gives the row count.
     */
    private final int paletteSize;
    /**
     * Cached once for the brightness and distance helpers; the preview paints with
     * Plus4Palette.getColor instead.
     */
    private final Color[] paletteColors;
    /**
     * The entry with the lowest weighted brightness, the first one on ties; several filters use it
     * as their black target.
     */
    private final int blackIndex;
    /**
     * The entry with the highest weighted brightness, the first one on ties; used as the white
     * target.
     */
    private final int whiteIndex;

    // Verfügbare Filter
    private enum FilterType {
        /**
         * Each constant's name() is also the CardLayout key of its settings card, so a new filter
         * needs a card added under that exact name. CardLayout.show ignores unknown names.
         */
        BW,
        GRAYSCALE,
        SEPIA,
        HYBRID_BLUE,
        HYBRID_GREEN,
        C64_COLORIZED,
        PURRED,
        YELLEEN,
        VIVID_PASTEL,
        BLUE_SHADOW_SILHOUETTE,
        SCANLINE_MOOD,
        TETRADIC_NEON,
        TETRADIC_EARTHY,
        USER_COLORS
    }

    /**
     * Read by the map builder, by the preview for the scanline rule and by Apply. Starts as BW to
     * match the preselected radio button.
     */
    private FilterType currentFilter = FilterType.BW;
    /**
     * Lookup table from source palette index to output index, length paletteSize.
     * recomputeMapAndPreview replaces it as a whole and everything else only reads it, so preview
     * and Apply use the last built table.
     */
    private int[] currentMap;

    private final PreviewPanel previewPanel;
    /**
     * Set by the x2/x4/x16 buttons; the horizontal scale is twice this value.
     */
    private int previewZoom = 2;

    // B&W
    private final JSlider bwThresholdSlider;
    /**
     * Echoes the slider value; it is updated on every slider change, even when another filter is
     * active.
     */
    private final JLabel bwValueLabel;

    // Settings-Panels (CardLayout) je Filter
    private final JPanel filterSettingsCards;

    // User colors
    private static final int USER_COLOR_COUNT = 30;
    /**
     * A cleared slot is left out of the User Colors palette but keeps its chosen color.
     */
    private final JCheckBox[] userChecks = new JCheckBox[USER_COLOR_COUNT];
    /**
     * Holds each slot's chosen palette index; duplicates across slots are collapsed when the map
     * is built.
     */
    private final Swatch[] userSwatches = new Swatch[USER_COLOR_COUNT];

    // Preset: 16 base colors (Plus/4 indices) for "C64 colorized"
    private static final int[] C64_COLORIZED_INDICES = {
        0x00, 0x71, 0x22, 0x53,
        0x34, 0x4F, 0x1E, 0x67,
        0x38, 0x19, 0x42, 0x21,
        0x41, 0x6F, 0x4E, 0x51
    };

    /**
     * Order matters here: the palette cache and the black/white indices are set before any map is
     * built. The first recomputeMapAndPreview call comes only after previewPanel exists, because
     * it repaints that panel. The constructor does not show the dialog; the caller must call
     * setVisible.
     */
    public EditClipboardColorFilterDialog(Window owner, EditorCanvas.ClipboardStamp source,
                                          Consumer<EditorCanvas.ClipboardStamp> onApply) {
        super(owner, "Clipboard Color Filters", ModalityType.APPLICATION_MODAL);

        // Copying here means the stamp passed in is never written by this dialog.
        this.source = deepCopy(source);
        this.onApply = onApply;

        this.paletteSize = Plus4Palette.size();
        this.paletteColors = new Color[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            paletteColors[i] = Plus4Palette.getColor(i);
        }
        // Computed once from the cached colors, so both stay fixed for the dialog's lifetime.
        this.blackIndex = findDarkestIndex();
        this.whiteIndex = findBrightestIndex();

        setLayout(new BorderLayout(8, 8));
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(8, 8, 8, 8));

        // Linke Seite: Überschrift + Filter + Parameter
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("=====> Clipboard Color filters <=====");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        leftPanel.add(lblTitle);
        leftPanel.add(Box.createVerticalStrut(6));

        // Radio-Buttons mit Labels
        ButtonGroup bg = new ButtonGroup();
        JRadioButton rbBW = new JRadioButton("Black & White with Threshold");
        JRadioButton rbGray = new JRadioButton("Grayscale");
        JRadioButton rbSepia = new JRadioButton("Sepia");
        JRadioButton rbHybridBlue = new JRadioButton("Hybrid Blue");
        JRadioButton rbHybridGreen = new JRadioButton("Hybrid Green");
        JRadioButton rbC64Colorized = new JRadioButton("C64 colorized");
        JRadioButton rbPurred = new JRadioButton("Purred");
        JRadioButton rbYelleen = new JRadioButton("Yelleen");
        JRadioButton rbVividPastel = new JRadioButton("Vivid Pastel");
        JRadioButton rbBlueShadowSilhouette = new JRadioButton("Blue Shadow Silhouette");
        JRadioButton rbScanlineMood = new JRadioButton("Scanline Mood");
        JRadioButton rbTetradicNeon = new JRadioButton("Tetradic Neon");
        JRadioButton rbTetradicEarthy = new JRadioButton("Tetradic Earthy");
        JRadioButton rbUserColors = new JRadioButton("User Colors");

        // Initiale Auswahl: B&W
        rbBW.setSelected(true);

        // One 14-point plain font is shared by all filter buttons.
        Font listFont = rbBW.getFont().deriveFont(Font.PLAIN, 14f);
        rbBW.setFont(listFont);
        rbGray.setFont(listFont);
        rbSepia.setFont(listFont);
        rbHybridBlue.setFont(listFont);
        rbHybridGreen.setFont(listFont);
        rbC64Colorized.setFont(listFont);
        rbPurred.setFont(listFont);
        rbYelleen.setFont(listFont);
        rbVividPastel.setFont(listFont);
        rbBlueShadowSilhouette.setFont(listFont);
        rbScanlineMood.setFont(listFont);
        rbTetradicNeon.setFont(listFont);
        rbTetradicEarthy.setFont(listFont);
        rbUserColors.setFont(listFont);

        // Seven rows by two columns hold the fourteen buttons. The grid fills row by row, so the
        // order of the add calls decides where each button sits.
        JPanel rbPanel = new JPanel(new GridLayout(7, 2, 2, 2));
        rbPanel.add(rbBW);
        rbPanel.add(rbGray);
        rbPanel.add(rbSepia);
        rbPanel.add(rbHybridBlue);
        rbPanel.add(rbHybridGreen);
        rbPanel.add(rbC64Colorized);
        rbPanel.add(rbPurred);
        rbPanel.add(rbYelleen);
        rbPanel.add(rbVividPastel);
        rbPanel.add(rbBlueShadowSilhouette);
        rbPanel.add(rbTetradicNeon);
        rbPanel.add(rbTetradicEarthy);
        rbPanel.add(rbScanlineMood);
        rbPanel.add(rbUserColors);

        // The group only makes the buttons mutually exclusive; currentFilter is changed by the
        // shared listener below.
        bg.add(rbBW);
        bg.add(rbGray);
        bg.add(rbSepia);
        bg.add(rbHybridBlue);
        bg.add(rbHybridGreen);
        bg.add(rbC64Colorized);
        bg.add(rbPurred);
        bg.add(rbYelleen);
        bg.add(rbVividPastel);
        bg.add(rbBlueShadowSilhouette);
        bg.add(rbTetradicNeon);
        bg.add(rbTetradicEarthy);
        bg.add(rbScanlineMood);
        bg.add(rbUserColors);

        leftPanel.add(rbPanel);
        leftPanel.add(Box.createVerticalStrut(8));

        // Settings-Panel mit CardLayout
        filterSettingsCards = new JPanel(new CardLayout());
        filterSettingsCards.setBorder(BorderFactory.createTitledBorder("Filter settings"));

        // B&W-Karte
        JPanel bwPanel = new JPanel(new BorderLayout(4, 4));
        JPanel bwTop = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bwTop.add(new JLabel("Threshold (0..255):"));
        // The range 0..255 matches the brightness scale, and the start value 128 matches the
        // initial label text.
        bwThresholdSlider = new JSlider(0, 255, 128);
        bwThresholdSlider.setPreferredSize(new Dimension(160, 40));
        bwValueLabel = new JLabel("128");
        bwTop.add(bwThresholdSlider);
        bwTop.add(bwValueLabel);
        bwPanel.add(bwTop, BorderLayout.NORTH);
        // Cards are keyed by FilterType.name() so the listener can switch with
        // currentFilter.name().
        filterSettingsCards.add(bwPanel, FilterType.BW.name());

        // Weitere Karten (ohne Parameter, nur Layout-Platzhalter)
        filterSettingsCards.add(simpleInfo("Grayscale: Palette column 2 + Black/White."), FilterType.GRAYSCALE.name());
        filterSettingsCards.add(simpleInfo("Sepia: Palette column 8 + Black."), FilterType.SEPIA.name());
        filterSettingsCards.add(simpleInfo("Hybrid Blue: Black + columns 7,14,15"), FilterType.HYBRID_BLUE.name());
        filterSettingsCards.add(simpleInfo("Hybrid Green: Black + columns 6,11,13,16"), FilterType.HYBRID_GREEN.name());
        filterSettingsCards.add(simpleInfo("C64 colorized: remap to 16 C64-like colors."), FilterType.C64_COLORIZED.name());
        filterSettingsCards.add(simpleInfo("Purred: Black + columns 3, 9 and 12."), FilterType.PURRED.name());
        filterSettingsCards.add(simpleInfo("Yelleen: Black + dark greens + bright yellows."), FilterType.YELLEEN.name());
        filterSettingsCards.add(simpleInfo("Vivid Pastel: medium brightness, soft colors auto-selected."), FilterType.VIVID_PASTEL.name());
        filterSettingsCards.add(simpleInfo("Blue Shadow Silhouette: dark silhouettes with cool blue highlights."), FilterType.BLUE_SHADOW_SILHOUETTE.name());
        filterSettingsCards.add(simpleInfo("Scanline Mood: darker midtones with scanline-like mood."), FilterType.SCANLINE_MOOD.name());
        filterSettingsCards.add(simpleInfo("Tetradic Neon: 4 bold neon-like hue families + Black/White."), FilterType.TETRADIC_NEON.name());
        filterSettingsCards.add(simpleInfo("Tetradic Earthy: 4 warm earthy hue families + Black/White."), FilterType.TETRADIC_EARTHY.name());

        // User Colors Panel
        JPanel userPanel = new JPanel(new BorderLayout(4, 4));
        userPanel.add(new JLabel("User Colors: 30 slots (5×6), checkbox + color."), BorderLayout.NORTH);

        // Five rows of six cells hold the 30 slots; the scroll pane never scrolls vertically and
        // scrolls horizontally only if needed.
        JPanel userGrid = new JPanel(new GridLayout(5, 6, 1, 1));
        int palSz = Plus4Palette.size();
        for (int i = 0; i < USER_COLOR_COUNT; i++) {
            // Startbelegung: fortlaufende Farben aus der Plus/4-Palette
            int initialIdx = i % palSz;
            JPanel cell = new JPanel();
            cell.setBorder(new EmptyBorder(0, 0, 0, 0));
            // Every slot starts checked, so User Colors initially uses all the starting indices
            // (0..29 when the palette has at least 30 entries).
            JCheckBox cb = new JCheckBox("", true);
            cb.setToolTipText("User slot " + (i + 1));
            userChecks[i] = cb;
            // Any color pick rebuilds the map, whatever filter is active. The IntConsumer argument
            // is ignored because the builder rereads all slots.
            Swatch sw = new Swatch(initialIdx, idx -> recomputeMapAndPreview());
            userSwatches[i] = sw;
            // Checkbox-Änderungen aktualisieren die Vorschau, wenn User Colors aktiv ist
            cb.addActionListener(e -> {
                // Rebuilds only while User Colors is selected, since no other filter reads the
                // checkboxes.
                if (currentFilter == FilterType.USER_COLORS) {
                    recomputeMapAndPreview();
                }
            });
            cell.add(cb);
            cell.add(sw);
            userGrid.add(cell);
        }
        userPanel.add(new JScrollPane(userGrid, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        filterSettingsCards.add(userPanel, FilterType.USER_COLORS.name());

        leftPanel.add(filterSettingsCards);

        // Events
        ActionListener filterChange = e -> {
            // Compares the event source by identity against the captured buttons; an unmatched
            // source keeps the previous filter.
            Object src = e.getSource();
            if (src == rbBW) {
                currentFilter = FilterType.BW;
            } else if (src == rbGray) {
                currentFilter = FilterType.GRAYSCALE;
            } else if (src == rbSepia) {
                currentFilter = FilterType.SEPIA;
            } else if (src == rbHybridBlue) {
                currentFilter = FilterType.HYBRID_BLUE;
            } else if (src == rbHybridGreen) {
                currentFilter = FilterType.HYBRID_GREEN;
            } else if (src == rbC64Colorized) {
                currentFilter = FilterType.C64_COLORIZED;
            } else if (src == rbPurred) {
                currentFilter = FilterType.PURRED;
            } else if (src == rbYelleen) {
                currentFilter = FilterType.YELLEEN;
            } else if (src == rbVividPastel) {
                currentFilter = FilterType.VIVID_PASTEL;
            } else if (src == rbBlueShadowSilhouette) {
                currentFilter = FilterType.BLUE_SHADOW_SILHOUETTE;
            } else if (src == rbScanlineMood) {
                currentFilter = FilterType.SCANLINE_MOOD;
            } else if (src == rbTetradicNeon) {
                currentFilter = FilterType.TETRADIC_NEON;
            } else if (src == rbTetradicEarthy) {
                currentFilter = FilterType.TETRADIC_EARTHY;
            } else if (src == rbUserColors) {
                currentFilter = FilterType.USER_COLORS;
            }
            // Shows the card registered under the filter's name, then rebuilds the map and the
            // preview.
            CardLayout cl = (CardLayout) filterSettingsCards.getLayout();
            cl.show(filterSettingsCards, currentFilter.name());
            recomputeMapAndPreview();
        };
        rbBW.addActionListener(filterChange);
        rbGray.addActionListener(filterChange);
        rbSepia.addActionListener(filterChange);
        rbHybridBlue.addActionListener(filterChange);
        rbHybridGreen.addActionListener(filterChange);
        rbC64Colorized.addActionListener(filterChange);
        rbPurred.addActionListener(filterChange);
        rbYelleen.addActionListener(filterChange);
        rbVividPastel.addActionListener(filterChange);
        rbBlueShadowSilhouette.addActionListener(filterChange);
        rbScanlineMood.addActionListener(filterChange);
        rbTetradicNeon.addActionListener(filterChange);
        rbTetradicEarthy.addActionListener(filterChange);
        rbUserColors.addActionListener(filterChange);

        // Fires on every value change, including during a drag, so the preview follows the thumb
        // live while BW is active.
        bwThresholdSlider.addChangeListener(e -> {
            int v = bwThresholdSlider.getValue();
            bwValueLabel.setText(String.valueOf(v));
            if (currentFilter == FilterType.BW) {
                recomputeMapAndPreview();
            }
        });

        // Rechte Seite: Preview
        previewPanel = new PreviewPanel();
        JPanel rightPanel = new JPanel(new BorderLayout(4, 4));
        rightPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
        JPanel previewTop = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        previewTop.add(new JLabel("Preview"));
        JButton btnZoom2 = new JButton("x2");
        btnZoom2.setFocusPainted(false);
        btnZoom2.setMargin(new Insets(2, 6, 2, 6));
        // getPreferredSize depends on previewZoom, so revalidate lets the layout pick up the new
        // size before the repaint.
        btnZoom2.addActionListener(e -> {
            previewZoom = 2;
            previewPanel.revalidate();
            previewPanel.repaint();
        });
        JButton btnZoom4 = new JButton("x4");
        btnZoom4.setFocusPainted(false);
        btnZoom4.setMargin(new Insets(2, 6, 2, 6));
        btnZoom4.addActionListener(e -> {
            previewZoom = 4;
            previewPanel.revalidate();
            previewPanel.repaint();
        });
        JButton btnZoom16 = new JButton("x16");
        btnZoom16.setFocusPainted(false);
        btnZoom16.setMargin(new Insets(2, 6, 2, 6));
        btnZoom16.addActionListener(e -> {
            previewZoom = 16;
            previewPanel.revalidate();
            previewPanel.repaint();
        });
        previewTop.add(btnZoom2);
        previewTop.add(btnZoom4);
        previewTop.add(btnZoom16);
        rightPanel.add(previewTop, BorderLayout.NORTH);
        rightPanel.add(previewPanel, BorderLayout.CENTER);

        // Unten: Buttons
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");
        // Closes without calling onApply, so the caller's stamp stays as it was.
        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> applyFilterAndClose());
        bottom.add(btnCancel);
        bottom.add(btnApply);

        // Layout
        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // Initiale Map/Preview
        recomputeMapAndPreview();

        // Sizes the dialog from preferred sizes, which include the preview's zoom-dependent size.
        pack();
        setLocationRelativeTo(owner);
        setMinimumSize(new Dimension(910, 520));
    }

    /**
     * Builds a card with a single text line at the top, for filters without parameters.
     */
    private JPanel simpleInfo(String text) {
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(text), BorderLayout.NORTH);
        return p;
    }

    // Berechnet die aktuelle Index-Mapping-Tabelle abhängig vom Filter
    private void recomputeMapAndPreview() {
        // Swaps in a whole new table before the repaint, because paintComponent reads currentMap.
        currentMap = buildIndexMapForCurrentFilter();
        previewPanel.repaint();
    }

    /**
     * Dispatches on currentFilter to a builder that fills every entry of map. Column arguments are
     * zero-based, so 1 is the second column of each 16-wide row.
     */
    private int[] buildIndexMapForCurrentFilter() {
        int[] map = new int[paletteSize];
        switch (currentFilter) {
            case BW:
                buildMapBW(map);
                break;
            case GRAYSCALE:
                buildMapLimitedColumns(map, new int[]{1}, true, true);
                break;
            case SEPIA:
                // Sepia adds black but not white, so bright colors end on whichever column 7 entry
                // is nearest in RGB.
                buildMapLimitedColumns(map, new int[]{7}, true, false);
                break;
            case HYBRID_BLUE:
                buildMapLimitedColumns(map, new int[]{6, 13, 14}, true, false);
                break;
            case HYBRID_GREEN:
                buildMapLimitedColumns(map, new int[]{5, 10, 12, 15}, true, false);
                break;
            case C64_COLORIZED:
                buildMapC64Colorized(map);
                break;
            case PURRED:
                buildMapLimitedColumns(map, new int[]{2, 8, 11}, true, false);
                break;
            case YELLEEN:
                buildMapYelleen(map);
                break;
            case VIVID_PASTEL:
                buildMapVividPastel(map);
                break;
            case BLUE_SHADOW_SILHOUETTE:
                buildMapBlueShadowSilhouette(map);
                break;
            case SCANLINE_MOOD:
                // Map ist Identity, Scanline-Effekt wird im Preview
                // und später beim Apply berücksichtigt.
                for (int i = 0; i < paletteSize; i++) {
                    // The darkening depends on the pixel's row, which a per-index table cannot
                    // express, so the preview and Apply apply it per pixel.
                    map[i] = i;
                }
                break;
            case TETRADIC_NEON:
                buildMapTetradicNeon(map);
                break;
            case TETRADIC_EARTHY:
                buildMapTetradicEarthy(map);
                break;
            case USER_COLORS:
                buildMapUserColors(map);
                break;
        }
        return map;
    }

    /**
     * An index goes to blackIndex when its weighted brightness is below the slider value,
     * otherwise to whiteIndex. With threshold 128, brightness 127.9 maps to black and 128.0 maps
     * to white; threshold 0 sends everything to white.
     */
    private void buildMapBW(int[] map) {
        int thr = bwThresholdSlider.getValue();
        for (int i = 0; i < paletteSize; i++) {
            double b = brightness(paletteColors[i]);
            map[i] = (b < thr) ? blackIndex : whiteIndex;
        }
    }

    /**
     * Allowed targets are black and white (if requested) first, then the given column in every
     * full 16-entry row. With 128 entries, column 7 yields 7, 23, 39 ... 119. Each source index
     * then maps to its nearest allowed target, and black and white win distance ties because
     * nearestIndex keeps the earliest minimum.
     */
    private void buildMapLimitedColumns(int[] map, int[] columnsZeroBased, boolean includeBlack, boolean includeWhite) {
        int rows = paletteSize / 16;
        List<Integer> allowed = new ArrayList<>();
        if (includeBlack) allowed.add(blackIndex);
        if (includeWhite) allowed.add(whiteIndex);
        for (int col : columnsZeroBased) {
            for (int row = 0; row < rows; row++) {
                int idx = row * 16 + col;
                // The bounds check drops columns outside the palette. contains() stops black or
                // white from being listed twice when they lie in a chosen column.
                if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                    allowed.add(idx);
                }
            }
        }
        // With nothing allowed, the identity map leaves colors untouched.
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    /**
     * Uses the same nearest-color scheme with the fixed sixteen-entry index list. Entries outside
     * the palette are dropped, so a smaller palette simply offers fewer targets.
     */
    private void buildMapC64Colorized(int[] map) {
        List<Integer> allowed = new ArrayList<>();
        for (int raw : C64_COLORIZED_INDICES) {
            int idx = raw;
            if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                allowed.add(idx);
            }
        }
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    /**
     * Allows black, column 12 in rows 0 to 5 and column 7 in the last two rows. With 8 rows that
     * gives 12, 28, 44, 60, 76, 92, 103 and 119, besides black.
     */
    private void buildMapYelleen(int[] map) {
        List<Integer> allowed = new ArrayList<>();
        allowed.add(blackIndex);
        int rows = paletteSize / 16;
        int colGreen = 12;
        int colYellow = 7;
        // row <= 5 caps the green entries at six, even in taller palettes.
        for (int row = 0; row < rows && row <= 5; row++) {
            int idx = row * 16 + colGreen;
            if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                allowed.add(idx);
            }
        }
        // With fewer than two rows, rows - 2 would be negative, so the yellow entries are skipped.
        if (rows >= 2) {
            for (int row = rows - 2; row < rows; row++) {
                int idx = row * 16 + colYellow;
                if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                    allowed.add(idx);
                }
            }
        }
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    private void buildMapTetradicNeon(int[] map) {
        // Tetradic: 4 gleichmäßig über den Farbkreis verteilte Hauptspalten
        buildMapLimitedColumns(map, new int[]{2, 6, 10, 14}, true, true);
    }

    private void buildMapTetradicEarthy(int[] map) {
        // Tetradic warm-erdig: andere Phase (1,6,8,12)
        buildMapLimitedColumns(map, new int[]{1, 6, 8, 12}, true, true);
    }

    /**
     * Splits by brightness before any color matching: entries darker than 73 go to black, and the
     * rest go to the nearest entry in column 3 or 13. Black is not a candidate for brighter
     * entries, so even a light gray ends up blue.
     */
    private void buildMapBlueShadowSilhouette(int[] map) {
        // Dunkle Bereiche => Black, helle Bereiche => nächster Blauton.
        int rows = paletteSize / 16;
        // Kandidatenspalten für Blau (0-basiert)
        List<Integer> blues = new ArrayList<>();
        int[] blueCols = {3, 13};
        for (int col : blueCols) {
            for (int row = 0; row < rows; row++) {
                int idx = row * 16 + col;
                if (idx >= 0 && idx < paletteSize && !blues.contains(idx)) {
                    blues.add(idx);
                }
            }
        }
        if (blues.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] blueArr = blues.stream().mapToInt(Integer::intValue).toArray();
        double shadowThr = 73.0; // Helligkeitsschwelle für Schatten

        for (int i = 0; i < paletteSize; i++) {
            double b = brightness(paletteColors[i]);
            if (b < shadowThr) {
                map[i] = blackIndex;
            } else {
                map[i] = nearestIndex(i, blueArr);
            }
        }
    }

    /**
     * Gathers the indices of checked slots without duplicates and maps every palette entry to the
     * nearest of them. With every slot unchecked, the identity map leaves the clipboard unchanged.
     */
    private void buildMapUserColors(int[] map) {
        List<Integer> allowed = new ArrayList<>();
        for (int i = 0; i < USER_COLOR_COUNT; i++) {
            if (userChecks[i] != null && userChecks[i].isSelected()) {
                if (userSwatches[i] != null) {
                    int idx = userSwatches[i].getIndex();
                    if (!allowed.contains(idx)) {
                        allowed.add(idx);
                    }
                }
            }
        }
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    /**
     * Keeps black plus each entry whose weighted brightness and chroma (max minus min channel)
     * both lie in 90..220. Example: RGB 200,100,150 has brightness 59.8 + 58.7 + 17.1 = 135.6 and
     * chroma 100, so it is kept. Gray 128,128,128 has chroma 0 and is dropped.
     */
    private void buildMapVividPastel(int[] map) {
        // "Vivid pastel": mittlere Helligkeit, mittlere Buntheit, nicht zu dunkel/hell und nicht Grau.
        List<Integer> allowed = new ArrayList<>();

        // Black ist immer erlaubt, damit dunkle Bildteile nicht extrem hell werden.
        allowed.add(blackIndex);

        for (int i = 0; i < paletteSize; i++) {
            Color c = paletteColors[i];
            double b = brightness(c);
            int r = c.getRed();
            int g = c.getGreen();
            int blue = c.getBlue();
            int max = Math.max(r, Math.max(g, blue));
            int min = Math.min(r, Math.min(g, blue));
            int chroma = max - min;

            boolean okBrightness = b >= 90 && b <= 220;  // vermeidet ganz dunkel und extrem hell
            boolean okChroma = chroma >= 90 && chroma <= 220; // nicht fast grau und nicht extrem gesättigt

            if (okBrightness && okChroma) {
                allowed.add(i);
            }
        }

        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    /**
     * Works on a second copy of source, so the dialog's own copy, which the preview draws, stays
     * intact. Only pixels with the mask set are rewritten; mask, channel, anchor and offsets pass
     * through unchanged. The callback runs before dispose.
     */
    private void applyFilterAndClose() {
        EditorCanvas.ClipboardStamp dst = deepCopy(source);
        if (dst == null) {
            dispose();
            return;
        }

        // Scanline-Mood arbeitet über den Index, genau wie im Preview:
        // in Scanline-Zeilen wird der Index abgedunkelt.
        if (currentFilter == FilterType.SCANLINE_MOOD) {
            // Follows the preview: no map lookup, only the row-based darkening.
            for (int y = 0; y < dst.height; y++) {
                for (int x = 0; x < dst.width; x++) {
                    if (dst.mask[y][x]) {
                        // & 0xFF reads the stored int as an index in 0..255.
                        int idx = dst.color[y][x] & 0xFF;
                        if (isScanlineRow(y)) {
                            idx = darkerScanlineIndex(idx);
                        }
                        dst.color[y][x] = idx & 0xFF;
                    }
                }
            }
        } else {
            // Uses the table last built from the UI state, so the result matches what the preview
            // showed. A null table leaves colors as they were.
            int[] map = currentMap;
            if (map != null) {
                for (int y = 0; y < dst.height; y++) {
                    for (int x = 0; x < dst.width; x++) {
                        if (dst.mask[y][x]) {
                            int idx = dst.color[y][x] & 0xFF;
                            dst.color[y][x] = applyMapToIndex(idx, map) & 0xFF;
                        }
                    }
                }
            }
        }

        if (onApply != null) {
            onApply.accept(dst);
        }
        dispose();
    }

    /**
     * Indices outside the table pass through unchanged, so an index beyond the palette is kept
     * rather than throwing.
     */
    private int applyMapToIndex(int idx, int[] map) {
        if (map == null || idx < 0 || idx >= map.length) return idx;
        return map[idx] & 0xFF;
    }

    /**
     * Linear search by squared RGB distance. Strict < keeps the first of equally close candidates,
     * and the first candidate always beats MAX_VALUE, so srcIdx is returned unchanged only for an
     * empty list. When allowed contains srcIdx, the entry maps to itself unless an earlier
     * candidate has the identical color.
     */
    private int nearestIndex(int srcIdx, int[] allowed) {
        Color src = paletteColors[srcIdx];
        double best = Double.MAX_VALUE;
        int bestIdx = srcIdx;
        for (int candidate : allowed) {
            Color c = paletteColors[candidate];
            double d = colorDistSq(src, c);
            if (d < best) {
                best = d;
                bestIdx = candidate;
            }
        }
        return bestIdx;
    }

    /**
     * Squared distance orders candidates the same way as true distance without a square root.
     * Example: (255,0,0) against (0,0,0) gives 65025.
     */
    private double colorDistSq(Color a, Color b) {
        double dr = a.getRed() - b.getRed();
        double dg = a.getGreen() - b.getGreen();
        double db = a.getBlue() - b.getBlue();
        // quadrierter euklidischer RGB-Abstand
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Weighted channel sum, 0..255 for 8-bit colors, with green weighted most. Black gives 0 and
     * white about 255 because the weights add to one.
     */
    private double brightness(Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
    }

    // Scanline-Mood: gleicher Helligkeitsverlust wie im Preview (minimal)
    private int darkerScanlineIndex(int idx) {
        // ACHTUNG: hier auf die ganze Palette 0x00..0x7F eingehen (nicht nur erste 8 Farben)
        idx &= 0x7F;
        // Reads bits 4-6 as a brightness level and bits 0-3 as the position within a 16-wide
        // palette row. Example: 0x53 gives luma 5 and chroma 3.
        int luma = (idx >> 4) & 0x07;   // 0..7
        int chroma = idx & 0x0F;        // 0..15

        // Luma 0 und 1 bleiben unverändert
        if (luma <= 0x01) return idx;

        // leichte Abdunkelung, nur etwas stärker bei hellen Farben
        int step = (luma >= 0x05) ? 2 : 1;
        // Levels 2-4 drop by one and 5-7 by two: 0x34 becomes 0x24, 0x53 becomes 0x33 and 0x71
        // becomes 0x51.
        int newLuma = luma - step;
        if (newLuma < 0x01) newLuma = 0x01; // Schwarz nicht "versehentlich" erzeugen
        // Recombines with the original low nibble, so only the brightness level changes.
        int candidate = (newLuma << 4) | chroma;

        // Außerhalb der Palette: Original behalten
        if (candidate >= 0 && candidate < paletteSize) return candidate;
        return idx;
    }

    /**
     * y & 3 is the position inside each block of four rows; rows 2, 3, 6, 7, 10, 11 and so on
     * count as scanline rows.
     */
    private boolean isScanlineRow(int y) { return ((y & 0x03) >= 0x02); } // Zeilen 2 und 3 jedes Viererblocks leicht dunkler

    /**
     * Strict < keeps the lowest index among equally dark entries; an empty palette yields 0.
     */
    private int findDarkestIndex() {
        double best = Double.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 0; i < paletteSize; i++) {
            double b = brightness(paletteColors[i]);
            if (b < best) {
                best = b;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Starting at -1 lets entry 0 win unless a brighter one follows; strict > keeps the lowest
     * index on ties.
     */
    private int findBrightestIndex() {
        double best = -1.0;
        int bestIdx = 0;
        for (int i = 0; i < paletteSize; i++) {
            double b = brightness(paletteColors[i]);
            if (b > best) {
                best = b;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Copies the scalar fields and then mask, channel and color row by row into new arrays. Each
     * row copies exactly width entries, so the source needs height rows of at least width entries.
     * A null source yields null.
     */
    private EditorCanvas.ClipboardStamp deepCopy(EditorCanvas.ClipboardStamp src) {
        if (src == null) return null;
        EditorCanvas.ClipboardStamp dst = new EditorCanvas.ClipboardStamp();
        dst.width = src.width;
        dst.height = src.height;
        dst.anchorX = src.anchorX;
        dst.anchorY = src.anchorY;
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

    // Preview-Panel: rendert source.color mit Map + optionalem Scanline-Mood
    private final class PreviewPanel extends JPanel {
        /**
         * These values only seed the panel; the overridden getPreferredSize below does not read
         * the stored preferred size.
         */
        PreviewPanel() {
            setPreferredSize(new Dimension(640, 400));
            setMinimumSize(new Dimension(320, 200));
        }

        @Override
        public Dimension getPreferredSize() {
            // Each stamp pixel is drawn twice as wide as tall: at zoom 2, a 160×200 stamp asks for
            // 640×400.
            if (source == null) return new Dimension(640, 400);
            return new Dimension(source.width * previewZoom * 2, source.height * previewZoom);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The black fill covers any panel area the stamp does not.
            super.paintComponent(g);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (source == null) return;

            int[] mapBase = currentMap;
            double scaleX = previewZoom * 2.0;
            double scaleY = previewZoom * 1.0;

            int contentW = (int) Math.ceil(source.width * scaleX);
            int contentH = (int) Math.ceil(source.height * scaleY);
            // Centers the content. When the panel is smaller than the content, the offset clamps
            // to 0 and the right or bottom part is cut off.
            int offX = Math.max(0, (getWidth() - contentW) / 2);
            int offY = Math.max(0, (getHeight() - contentH) / 2);

            for (int y = 0; y < source.height; y++) {
                for (int x = 0; x < source.width; x++) {
                    int sx = offX + (int) Math.floor(x * scaleX);
                    int sy = offY + (int) Math.floor(y * scaleY);
                    // Floor of the start and ceil of the end keep neighboring cells touching for
                    // fractional scales. With the integer zooms used here, sw equals scaleX and sh
                    // equals scaleY.
                    int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));

                    // A checkerboard of 4×4 stamp pixels shows through where the mask is clear,
                    // marking transparent areas.
                    boolean even = (((x / 4) + (y / 4)) & 1) == 0;
                    g.setColor(even ? new Color(220, 220, 220) : new Color(245, 245, 245));
                    g.fillRect(sx, sy, sw, sh);

                    // Masked pixels get the map first and then the scanline darkening. For
                    // Scanline Mood the map is identity, so this matches Apply, which skips the
                    // map.
                    if (source.mask[y][x]) {
                        int idx = source.color[y][x] & 0xFF;
                        // erst Map anwenden
                        idx = applyMapToIndex(idx, mapBase);
                        // dann optional Scanline-Dunkelung
                        if (currentFilter == FilterType.SCANLINE_MOOD && isScanlineRow(y)) {
                            idx = darkerScanlineIndex(idx);
                        }
                        // Takes the color from Plus4Palette itself rather than from the cached
                        // array.
                        g.setColor(Plus4Palette.getColor(idx));
                        g.fillRect(sx, sy, sw, sh);
                    }
                }
            }
        }
    }

    // Swatch-UI für User Colors (Klick öffnet 16×8 Chooser)
    private static final class Swatch extends JPanel {
        /**
         * Stored masked to 0..255; this is the index the User Colors builder reads.
         */
        private int index;
        private final java.util.function.IntConsumer onChange;

        /**
         * The constructor does not call onChange, so building the grid triggers no recompute.
         */
        Swatch(int idx, java.util.function.IntConsumer onChange) {
            this.index = idx & 0xFF;
            this.onChange = onChange;
            setPreferredSize(new Dimension(24, 16));
            setMaximumSize(new Dimension(24, 16));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // choosePalette blocks until the chooser closes. -1 means it was cancelled and
                    // leaves the swatch as it is.
                    int sel = choosePalette(SwingUtilities.getWindowAncestor(Swatch.this), index);
                    if (sel >= 0) {
                        setIndex(sel);
                    }
                }
            });
        }

        /**
         * Updates background and tooltip, then notifies onChange; in this dialog that rebuilds the
         * map and the preview.
         */
        void setIndex(int idx) {
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(this.index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            repaint();
            if (onChange != null) onChange.accept(index);
        }
        int getIndex() { return index; }
    }

    // Einfacher 16×8 Plus/4-Farbchooser
    private static int choosePalette(Window parent, int initialIndex) {
        // Shows every palette entry in an 8×16 grid. The one-element array carries the pick out of
        // the listener lambdas, and setVisible blocks until a cell click or Cancel disposes the
        // dialog.
        JDialog dlg = new JDialog(parent, "Choose Plus/4 color", ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        int[] result = {-1};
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
                    // The pick is masked to 0..127 and any entry in column 0 becomes 0x00, so 0x40
                    // returns 0x00 while 0x53 returns 0x53.
                    int chosen = idx & 0x7F;
                    if ((chosen & 0x0F) == 0) {
                        chosen = 0x00;
                    }
                    result[0] = chosen;
                    dlg.dispose();
                }
            });
            grid.add(cell);
        }
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> {
            // Closing the window also returns -1, because only a cell click sets a value.
            result[0] = -1;
            dlg.dispose();
        });
        south.add(cancel);
        dlg.setLayout(new BorderLayout());
        dlg.add(grid, BorderLayout.CENTER);
        dlg.add(south, BorderLayout.SOUTH);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Returns only after the modal dialog has been disposed.
        dlg.setVisible(true);
        return result[0];
    }
}
