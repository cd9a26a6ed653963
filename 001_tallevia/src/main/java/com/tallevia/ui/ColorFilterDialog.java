/*
 * Lets the user pick a colour filter for a Plus/4 picture, see it in a preview and write it back
 * into the picture. Each filter becomes an index map from every palette index to a replacement
 * index. recomputeMapAndPreview rebuilds that map whenever the filter choice, the black-and-white
 * threshold, a user checkbox or a user swatch changes, and the preview panel repaints through it.
 * Most maps send each palette colour to the nearest colour, by squared RGB distance, within a
 * restricted set of allowed indices. Scanline Mood instead keeps the map as identity and lowers
 * the luma bits of indices on two of every four rows. The picture itself only changes when Apply
 * runs: it calls the caller's callback, rewrites the per-line FF15/FF16 values and the aux colour
 * pairs, then closes the dialog.
 */
package com.tallevia.ui;

import com.tallevia.model.PictureInfo;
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
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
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
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Application-modal dialog. The preview reads pic directly but only applyFilterAndClose writes to
 * it, so Cancel or closing the window leaves the picture untouched.
 */
public class ColorFilterDialog extends JDialog {

    // ================== DATI PRINCIPALI ==================

    private final PictureInfo pic;

    /**
     * Optional callback that Apply runs once, before any line or aux colour of pic is changed, so
     * whatever it does still sees the unfiltered picture; a null value is skipped.
     */
    private final Runnable beforeApply;

    /**
     * Palette length read once at construction; every map is exactly this long and is indexed by
     * palette index.
     */
    private final int paletteSize;
    /**
     * RGB colour of each palette index, cached so that the distance and brightness loops do not
     * query Plus4Palette on every comparison.
     */
    private final java.awt.Color[] paletteColors;

    /**
     * Darkest and brightest palette indices by weighted brightness; several filters add them to
     * their allowed set and BW maps every colour to one of the two.
     */
    private final int blackIndex;
    private final int whiteIndex;

    // ================== STATO FILTRO ==================

    private enum FilterType {
        /**
         * Each constant's name() is also the CardLayout key of its settings card, so a new
         * constant needs a card added under the same name and a branch in both the radio listener
         * and buildIndexMapForCurrentFilter.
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
        USER_COLORS;
    }

    /**
     * Selected filter; it starts as BW to match the radio button that is preselected in the
     * constructor.
     */
    private FilterType currentFilter = FilterType.BW;
    /**
     * Replaced as a whole by recomputeMapAndPreview and read both by the preview painter and by
     * Apply, so the two always use the same map.
     */
    private int[] currentMap; // mappa indice -> indice

    private int[] scanlineDarkMap = null;

    // ================== UI COMPONENTI ==================

    private final PreviewPanel previewPanel;

    /**
     * Kept as fields because the shared filter listener tells filters apart by comparing the event
     * source against these references.
     */
    private final JRadioButton rbBW;
    private final JRadioButton rbGray;
    private final JRadioButton rbSepia;
    private final JRadioButton rbHybridBlue;
    private final JRadioButton rbHybridGreen;
    private final JRadioButton rbC64Colorized;
    private final JRadioButton rbPurred;
    private final JRadioButton rbYelleen;
    private final JRadioButton rbVividPastel;
    private final JRadioButton rbBlueShadowSilhouette;
    private final JRadioButton rbScanlineMood;

    private final JRadioButton rbTetradicNeon;
    private final JRadioButton rbTetradicEarthy;

    private final JRadioButton rbUserColors;

    /**
     * Threshold for the BW filter, 0..255 and starting at 128; buildMapBW reads its current value
     * each time the map is rebuilt.
     */
    private final JSlider bwThresholdSlider;
    private final JLabel bwValueLabel;

    /**
     * Settings area whose cards are switched by filter name when a radio button fires.
     */
    private final JPanel filterSettingsCards;

    // User colors (5 righe x 6 colonne)
    private static final int USER_COLOR_COUNT = 30;
    // Plus/4 palette indices used as the 16-color set of C64_COLORIZED
    private static final int[] C64_COLORIZED_INDICES = new int[] {
        0x00,
        0x71,
        0x22,
        0x53,
        0x34,
        0x4F,
        0x1E,
        0x67,
        0x38,
        0x19,
        0x42,
        0x21,
        0x41,
        0x6F,
        0x4E,
        0x51
    };
    /**
     * Parallel arrays: slot i is enabled by userChecks[i] and coloured by userSwatches[i]; both
     * arrays are filled in the constructor before any map that reads them can be built.
     */
    private final JCheckBox[] userChecks = new JCheckBox[USER_COLOR_COUNT];
    private final Swatch[] userSwatches = new Swatch[USER_COLOR_COUNT];

    // ================== COSTRUTTORE ==================

    public ColorFilterDialog(Window owner, PictureInfo pic, Runnable beforeApply) {
        // Application-wide modality means setVisible(true) on this dialog blocks its caller until
        // dispose is called by Cancel, Apply or the window close.
        super(owner, "Color Filter", Dialog.ModalityType.APPLICATION_MODAL);
        this.pic = pic;
        this.beforeApply = beforeApply;

        // Palette
        paletteSize = Plus4Palette.size();
        // Fills the RGB cache first, because findDarkestIndex and findBrightestIndex both read
        // paletteColors.
        paletteColors = new java.awt.Color[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            paletteColors[i] = Plus4Palette.getColor(i);
        }

        // Trova nero e bianco "migliori"
        blackIndex = findDarkestIndex();
        // Both extremes are fixed here, before any map exists; when several indices tie, the
        // lowest index wins for each.
        whiteIndex = findBrightestIndex();

        // Layout generale dialog
        setLayout(new BorderLayout(8, 8));
        ((JComponent) getContentPane()).setBorder(new EmptyBorder(8, 8, 8, 8));

        // ---------- PANNELLO SINISTRO (controlli) ----------

        JPanel leftPanel = new JPanel();
        // Controls are stacked vertically: title, filter radio grid, then the settings card area.
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("=====> Color filters <=====");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        leftPanel.add(lblTitle);
        leftPanel.add(Box.createVerticalStrut(6));
        
        // Radio buttons filtro
        ButtonGroup bg = new ButtonGroup();
        // All fourteen filter choices share one ButtonGroup, so exactly one stays selected.
        rbBW = new JRadioButton("Black & White with Threshold");
        rbGray = new JRadioButton("Grayscale");
        rbSepia = new JRadioButton("Sepia");
        rbHybridBlue = new JRadioButton("Hybrid Blue");
        rbHybridGreen = new JRadioButton("Hybrid Green");
        rbC64Colorized = new JRadioButton("C64 colorized");
        rbPurred = new JRadioButton("Purred");
        rbYelleen = new JRadioButton("Yelleen");
        rbVividPastel = new JRadioButton("Vivid Pastel");
        rbBlueShadowSilhouette = new JRadioButton("Blue Shadow Silhouette");
        rbScanlineMood = new JRadioButton("Scanline Mood");
        rbTetradicNeon = new JRadioButton("Tetradic Neon");
        rbTetradicEarthy = new JRadioButton("Tetradic Earthy");
        rbUserColors = new JRadioButton("User Colors");

        // Matches the initial currentFilter value; without it the selected button and the built
        // map would disagree on first display.
        rbBW.setSelected(true); // default
        
        // Font comune per i radio button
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

        
        JPanel rbPanel = new JPanel();
        // Seven rows by two columns holds the fourteen buttons; the order they are added here sets
        // their visual order, which differs from the enum order.
        rbPanel.setLayout(new GridLayout(7, 2, 2, 2));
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
        
        // Grouping makes the buttons mutually exclusive; the listener below still decides the
        // filter from the event source rather than from the group.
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

        // -------- Pannello impostazioni (switch dinamico via CardLayout) --------
        filterSettingsCards = new JPanel(new CardLayout());
        // CardLayout shows one card at a time; cards are added with FilterType names as keys and
        // the first added (BW) is shown initially.
        filterSettingsCards.setBorder(BorderFactory.createTitledBorder("Filter settings"));

        // Pannello B/W (con slider threshold)
        JPanel bwPanel = new JPanel(new BorderLayout(4, 4));

        JPanel bwTop = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bwTop.add(new JLabel("Threshold (0..255):"));
        // Range 0..255 matches the output range of brightness(), so threshold and brightness
        // compare directly.
        bwThresholdSlider = new JSlider(0, 255, 128);
        bwThresholdSlider.setPreferredSize(new Dimension(160, 40));
        bwValueLabel = new JLabel("128");
        bwTop.add(bwThresholdSlider);
        bwTop.add(bwValueLabel);

        bwPanel.add(bwTop, BorderLayout.NORTH);

        // Card key must be the exact enum name, since the listener calls cl.show with
        // currentFilter.name().
        filterSettingsCards.add(bwPanel, FilterType.BW.name());

        JPanel grayPanel = new JPanel(new BorderLayout());
        grayPanel.add(new JLabel("Grayscale: Palette column 2 + Black/White."), BorderLayout.NORTH);
        filterSettingsCards.add(grayPanel, FilterType.GRAYSCALE.name());

        JPanel sepiaPanel = new JPanel(new BorderLayout());
        sepiaPanel.add(new JLabel("Sepia: Palette column 8 + Black."), BorderLayout.NORTH);
        filterSettingsCards.add(sepiaPanel, FilterType.SEPIA.name());

        // Hybrid Blue
        JPanel hbPanel = new JPanel(new BorderLayout());
        hbPanel.add(new JLabel("Hybrid Blue: Black + columns 7,14,15"), BorderLayout.NORTH);
        filterSettingsCards.add(hbPanel, FilterType.HYBRID_BLUE.name());

        // Hybrid Green
        JPanel hgPanel = new JPanel(new BorderLayout());
        hgPanel.add(new JLabel("Hybrid Green: Black + columns 6,11,13,16"), BorderLayout.NORTH);
        filterSettingsCards.add(hgPanel, FilterType.HYBRID_GREEN.name());

        JPanel c64Panel = new JPanel(new BorderLayout());
        c64Panel.add(new JLabel("C64 colorized: remap to 16 C64-like colors."), BorderLayout.NORTH);
        filterSettingsCards.add(c64Panel, FilterType.C64_COLORIZED.name());

        // Purred
        JPanel purredPanel = new JPanel(new BorderLayout());
        purredPanel.add(new JLabel("Purred: Black + columns 3, 9 and 12."), BorderLayout.NORTH);
        filterSettingsCards.add(purredPanel, FilterType.PURRED.name());

        // Vivid Pastel
        JPanel vpPanel = new JPanel(new BorderLayout());
        vpPanel.add(new JLabel("Vivid Pastel: Black + medium brightness, soft colors auto-selected."), BorderLayout.NORTH);
        filterSettingsCards.add(vpPanel, FilterType.VIVID_PASTEL.name());

        // Yelleen
        JPanel yelleenPanel = new JPanel(new BorderLayout());
        yelleenPanel.add(new JLabel("Yelleen: Black + dark greens (col 13, rows 1–6) and bright yellows (col 8, rows 7–8)."), BorderLayout.NORTH);
        filterSettingsCards.add(yelleenPanel, FilterType.YELLEEN.name());

        // Blue Shadow Silhouette
        JPanel bssPanel = new JPanel(new BorderLayout());
        bssPanel.add(new JLabel("Blue Shadow Silhouette: dark silhouettes with cool blue highlights."), BorderLayout.NORTH);
        filterSettingsCards.add(bssPanel, FilterType.BLUE_SHADOW_SILHOUETTE.name());

        JPanel scanPanel = new JPanel(new BorderLayout());
        scanPanel.add(new JLabel("Scanline Mood: darker midtones with cool, scanline-like color mood."), BorderLayout.NORTH);
        filterSettingsCards.add(scanPanel, FilterType.SCANLINE_MOOD.name());

        // Tetradic Neon/Earthy
        JPanel tetrNeonPanel = new JPanel(new BorderLayout());
        tetrNeonPanel.add(new JLabel("Tetradic Neon: 4 bold, neon-like hue families + Black/White."), BorderLayout.NORTH);
        filterSettingsCards.add(tetrNeonPanel, FilterType.TETRADIC_NEON.name());

        JPanel tetrEarthyPanel = new JPanel(new BorderLayout());
        tetrEarthyPanel.add(new JLabel("Tetradic Earthy: 4 warm, earthy hue families + Black/White."), BorderLayout.NORTH);
        filterSettingsCards.add(tetrEarthyPanel, FilterType.TETRADIC_EARTHY.name());
        // User Colors
        JPanel userPanel = new JPanel(); 
        userPanel.setLayout(new BorderLayout(4, 4));
        JLabel userInfo = new JLabel("User Colors: 30 slots (5×6), checkbox + color.");
        userPanel.add(userInfo, BorderLayout.NORTH);

        // Five rows of six cells, matching USER_COLOR_COUNT of 30.
        JPanel userGrid = new JPanel(new GridLayout(5, 6, 1, 1));
        int palSz = Plus4Palette.size();
        for (int i = 0; i < USER_COLOR_COUNT; i++) {
            // Slot i starts on palette index i modulo the palette size, so slots take consecutive
            // indices and wrap if there are more slots than colours.
            int initialIdx = i % palSz;
            JPanel cell = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
            cell.setBorder(new EmptyBorder(0, 0, 0, 0));
            // Every slot starts enabled, so the User Colors filter initially allows all thirty
            // starting indices.
            JCheckBox cb = new JCheckBox("", true);
            cb.setToolTipText("User slot " + (i + 1));
            userChecks[i] = cb;
            // A swatch change rebuilds the map whatever filter is active, while the checkbox below
            // only does so when User Colors is selected.
            Swatch sw = new Swatch(initialIdx, idx -> recomputeMapAndPreview());
            userSwatches[i] = sw;
            // attiva/disattiva lo slot
            cb.addActionListener(e -> {
                // Toggling a slot matters only to buildMapUserColors, so other filters skip the
                // rebuild.
                if (currentFilter == FilterType.USER_COLORS) recomputeMapAndPreview();
            });
            cell.add(cb);
            cell.add(sw);
            userGrid.add(cell);
        }
        // Vertical scrolling is disabled, so the grid keeps its five rows and only scrolls
        // sideways when the panel is too narrow.
        userPanel.add(new JScrollPane(userGrid, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);
        filterSettingsCards.add(userPanel, FilterType.USER_COLORS.name());

        leftPanel.add(filterSettingsCards);

        // ------ Listener comuni ------

        ActionListener filterChange = e -> {
            // Resolves the clicked button to its filter; an unknown source falls through every
            // branch and leaves currentFilter unchanged.
            if (e.getSource() == rbBW) currentFilter = FilterType.BW;
            else if (e.getSource() == rbGray) currentFilter = FilterType.GRAYSCALE;
            else if (e.getSource() == rbSepia) currentFilter = FilterType.SEPIA;
            else if (e.getSource() == rbHybridBlue) currentFilter = FilterType.HYBRID_BLUE;
            else if (e.getSource() == rbHybridGreen) currentFilter = FilterType.HYBRID_GREEN;
            else if (e.getSource() == rbC64Colorized) currentFilter = FilterType.C64_COLORIZED;
            else if (e.getSource() == rbPurred) currentFilter = FilterType.PURRED;
            else if (e.getSource() == rbYelleen) currentFilter = FilterType.YELLEEN;
            else if (e.getSource() == rbVividPastel) currentFilter = FilterType.VIVID_PASTEL;
            else if (e.getSource() == rbBlueShadowSilhouette) currentFilter = FilterType.BLUE_SHADOW_SILHOUETTE;
            else if (e.getSource() == rbScanlineMood) currentFilter = FilterType.SCANLINE_MOOD;
            else if (e.getSource() == rbTetradicNeon) currentFilter = FilterType.TETRADIC_NEON;
            else if (e.getSource() == rbTetradicEarthy) currentFilter = FilterType.TETRADIC_EARTHY;
            else if (e.getSource() == rbUserColors) currentFilter = FilterType.USER_COLORS;

            // Shows the settings card whose key equals the filter name.
            CardLayout cl = (CardLayout) filterSettingsCards.getLayout();
            cl.show(filterSettingsCards, currentFilter.name());

            // Rebuilds the map for the new filter and repaints the preview.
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
        rbTetradicNeon.addActionListener(filterChange);
        rbTetradicEarthy.addActionListener(filterChange);
        rbScanlineMood.addActionListener(filterChange);
        rbUserColors.addActionListener(filterChange);

        // The value label always follows the slider, but the map is only rebuilt when BW is
        // active, since no other filter reads the threshold.
        bwThresholdSlider.addChangeListener(e -> {
            int v = bwThresholdSlider.getValue();
            bwValueLabel.setText(String.valueOf(v));
            if (currentFilter == FilterType.BW) {
                recomputeMapAndPreview();
            }
        });

        // ---------- PANNELLO DESTRO (anteprima 2:1 con pixel a 4x2) ----------

        previewPanel = new PreviewPanel();
        // Preview on the right takes the centre of the BorderLayout, so extra window space goes to
        // it.
        JPanel rightPanel = new JPanel(new BorderLayout(4, 4));
        rightPanel.setBorder(BorderFactory.createTitledBorder("Preview (2:1, 200%)"));
        rightPanel.add(previewPanel, BorderLayout.CENTER);

        // ---------- SOUTH AREA: Cancel / Apply ----------

        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");

        // Cancel disposes without touching pic.
        btnCancel.addActionListener(e -> dispose());
        // Apply writes the current filter into pic and then disposes the dialog.
        btnApply.addActionListener(e -> applyFilterAndClose());

        bottom.add(btnCancel);
        bottom.add(btnApply);

        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // Prima costruzione mappa + layout
        recomputeMapAndPreview();

        // The first map is built just above, after previewPanel exists, because
        // recomputeMapAndPreview calls previewPanel.repaint and would fail with a null panel. The
        // minimum size is set after pack so that it does not affect the packed size.
        pack();
        setLocationRelativeTo(owner);
        setMinimumSize(new Dimension(910, 520));
    }

    // ================== LOGICA MAPPE COLORE ==================

    private void recomputeMapAndPreview() {
        // Builds a fresh array rather than editing the old one, so a paint in progress keeps a
        // consistent map.
        currentMap = buildIndexMapForCurrentFilter();
        previewPanel.repaint();
    }

    /**
     * Returns a map with one entry per palette index; every branch writes all entries, and most
     * fall back to identity when their allowed set is empty.
     */
    private int[] buildIndexMapForCurrentFilter() {
        int[] map = new int[paletteSize];

        // Branches differ only in which allowed indices they choose; most then reuse nearestIndex,
        // while BW and Scanline Mood do not.
        switch (currentFilter) {
            
            case BW:
                buildMapBW(map);
                break;

            // Palette indices are treated as a grid of 16 columns, so column 1 means indices 1,
            // 17, 33 and so on for each row.
            case GRAYSCALE:
                // Palette column 2 + black/white
                buildMapLimitedColumns(map,
                        new int[] { 1 }, // colonne (0-based)
                        true, // allow black
                        true  // allow white
                );
                break;

            case SEPIA:
                // Palette column 8 + black
                buildMapLimitedColumns(map,
                        new int[] { 7 }, // «8» -> indice colonna 7
                        true,
                        false
                );
                break;

            case HYBRID_BLUE:
                // Black + colonne 7,14,15
                buildMapLimitedColumns(map,
                        new int[] { 6, 13, 14 },
                        true,
                        false
                );
                break;

            case HYBRID_GREEN:
                // Black + colonne 6,11,13,16
                buildMapLimitedColumns(map,
                        new int[] { 5, 10, 12, 15 },
                        true,
                        false
            );
                break;

            case C64_COLORIZED:
                buildMapC64Colorized(map);
                break;

            case PURRED:
                // Black + colonne 3, 9, 12
                buildMapLimitedColumns(map,
                        new int[] { 2, 8, 11 },
                        true,
                        false
                );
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
                // Identity map; darkening is applied per scanline row
                for (int i = 0; i < paletteSize; i++) {
                    // Identity keeps every colour; the darkening happens later, in the preview
                    // painter and in Apply, based on the row.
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
 * Two-level map by brightness: with the default threshold 128, a colour of brightness 127.9 goes
 * to blackIndex and one of 128.0 goes to whiteIndex, since the test is strict less-than.
 */
private void buildMapBW(int[] map) {
        int thr = bwThresholdSlider.getValue();
        for (int i = 0; i < paletteSize; i++) {
            java.awt.Color c = paletteColors[i];
            double b = brightness(c);
            // Se la luminosità è inferiore alla soglia → nero, altrimenti bianco
            map[i] = (b < thr) ? blackIndex : whiteIndex;
        }
    }

    /**
     * Costruisce una mappa in cui ogni indice mappa al "più vicino" tra un
     * insieme ristretto di indici.
     *
     * columnsZeroBased: colonne della palette da includere (0-based) includeBlack:
     * includere blackIndex nell'insieme includeWhite: includere whiteIndex
     * nell'insieme
     */
    private void buildMapLimitedColumns(int[] map, int[] columnsZeroBased,
            boolean includeBlack, boolean includeWhite) {

        // Integer division drops any partial last row, so indices past the last full row of 16 are
        // never added from columns.
        int rows = paletteSize / 16;
        List<Integer> allowed = new ArrayList<>();

        // Black and white go into the set before the columns; since nearestIndex keeps the first
        // candidate on a tie, they win over equally distant column colours.
        if (includeBlack) {
            allowed.add(blackIndex);
        }
        if (includeWhite) {
            allowed.add(whiteIndex);
        }

        // For columns {6, 13, 14} and row 2 this adds indices 38, 45 and 46; contains() skips an
        // index already present, for example black or white falling in a listed column.
        for (int col : columnsZeroBased) {
            for (int row = 0; row < rows; row++) {
                int idx = row * 16 + col;
                // Range check guards against a column above 15 or a negative column producing an
                // index outside the palette.
                if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                    allowed.add(idx);
                }
            }
        }

        // Only reachable with no black, no white and no valid column index; identity then leaves
        // the picture unchanged.
        if (allowed.isEmpty()) {
            // caso strano: fallback a identità
            for (int i = 0; i < paletteSize; i++) {
                map[i] = i;
            }
            return;
        }

        // Every palette index, including the allowed ones, is mapped; an allowed index maps to
        // itself unless an earlier allowed index has exactly the same RGB.
        int[] allowedArr = allowed.stream().mapToInt(i -> i).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    /**
     * Same nearest-colour scheme as buildMapLimitedColumns, but the allowed set comes from
     * C64_COLORIZED_INDICES instead of palette columns, with no black or white added.
     */
    private void buildMapC64Colorized(int[] map) {
        List<Integer> allowed = new ArrayList<>();
        // Entries outside 0..paletteSize-1 are dropped and repeats are kept once, so the set can
        // be smaller than the table.
        for (int raw : C64_COLORIZED_INDICES) {
            int idx = raw;
            if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                allowed.add(idx);
            }
        }

        // Only reached if no table entry fits the palette; identity then leaves colours unchanged.
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) {
                map[i] = i;
            }
            return;
        }

        int[] allowedArr = allowed.stream().mapToInt(i -> i).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    // Yelleen: Black + dark greens (col 13, rows 1..6) + bright yellows (col 8, rows 7..8)
    private void buildMapYelleen(int[] map) {
        // Black is always in the set and is first, so it wins any tie in nearestIndex.
        java.util.List<Integer> allowed = new java.util.ArrayList<>();
        allowed.add(blackIndex); // Black

        // Number of full 16-colour rows; the green band below stops at row 5 or at the last row,
        // whichever comes first.
        final int rows = paletteSize / 16;
        final int colGreen = 12;  // column 13 (0-based)
        final int colYellow = 7;  // column 8  (0-based)

        // Rows 1..6 (0-based -> indici riga 0..5)
        for (int row = 0; row < rows && row <= 5; row++) {
            // Column 12, rows 0..5: with row 3 this is index 60.
            int idx = row * 16 + colGreen;
            if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                allowed.add(idx);
            }
        }

        // Rows 7..8 (0-based -> indici riga rows-2 ..rows-1), "bright yellows"
        // Prendiamo un piccolo "band" di splendore alta, es: le ultime due righe
        if (rows >= 2) {
            // Takes the last two rows of column 7, whatever the row count; with eight rows these
            // are rows 6 and 7, so with row 7 the index is 119.
            for (int row = rows - 2; row < rows; row++) {
                int idx = row * 16 + colYellow;
                if (idx >= 0 && idx < paletteSize && !allowed.contains(idx)) {
                    allowed.add(idx);
                }
            }
        }

        // Black is always added, so this empty branch cannot run in the shown code.
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) map[i] = i;
            return;
        }

        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    // === TETRADIC NEON / EARTHY ===
    private void buildMapTetradicNeon(int[] map) {
        // four bold hue families (0-based columns)
        int[] cols = new int[]{2,6,10,14};
        // Black and white are added alongside the four columns, so pure extremes are kept.
        buildMapLimitedColumns(map, cols, true, true);
    }
    private void buildMapTetradicEarthy(int[] map) {
        // four warm/earthy hue families (0-based columns)
        int[] cols = new int[]{1,6,8,12};
        // Same scheme as the neon variant, with a different set of four columns.
        buildMapLimitedColumns(map, cols, true, true);
    }

// === BLUE SHADOW SILHOUETTE ===
    private void buildMapBlueShadowSilhouette(int[] map) {
        // shadow threshold in 0..255
        final double shadowThr = 73;
    // Colours darker than shadowThr go straight to black; every other colour is sent to the
    // nearest entry of the two blue columns, which do not include black unless it lies in one of
    // them.
    int rows = paletteSize / 16;
        java.util.List<Integer> blues = new java.util.ArrayList<>();
        // Blue columns (0-based)
        int[] blueCols = new int[]{3,13};
        // For row 1 this adds indices 19 and 29; duplicates are skipped.
        for (int col : blueCols) {
            for (int row = 0; row < rows; row++) {
                int idx = row*16 + col;
                if (idx>=0 && idx<paletteSize && !blues.contains(idx)) blues.add(idx);
            }
        }
        if (blues.isEmpty()) {
            // fallback identity
            for (int i=0;i<paletteSize;i++) map[i]=i;
            return;
        }
        int[] blueArr = blues.stream().mapToInt(Integer::intValue).toArray();
        // Brightness is tested per source colour, so a colour at brightness 72.9 becomes black
        // while one at 73.0 is mapped to a blue.
        for (int i=0;i<paletteSize;i++) {
            java.awt.Color c = paletteColors[i];
            double b = brightness(c);
            if (b < shadowThr) map[i] = blackIndex; // deep shadow -> black
            else map[i] = nearestIndex(i, blueArr); // other colors -> nearest blue
        }
    }

    // Solo gli slot utente con checkbox attiva; duplicati ignorati
    private void buildMapUserColors(int[] map) {
        // Builds the allowed set in slot order from enabled slots only; two slots on the same
        // index count once.
        List<Integer> allowed = new ArrayList<>();
        for (int i = 0; i < USER_COLOR_COUNT; i++) {
            // Null checks cover slots not yet created; after construction every slot exists.
            if (userChecks[i] != null && userChecks[i].isSelected() && userSwatches[i] != null) {
                int idx = userSwatches[i].getIndex();
                if (!allowed.contains(idx)) {
                    allowed.add(idx);
                }
            }
        }

        // With every checkbox cleared the map is identity, so the picture keeps its colours
        // instead of collapsing to one.
        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) {
                map[i] = i;
            }
            return;
        }

        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }

    // Black + colori con luminosità e croma medie (90..220)
    private void buildMapVividPastel(int[] map) {
        // Black is always allowed; other colours qualify only if both brightness and chroma fall
        // in 90..220 inclusive.
        List<Integer> allowed = new ArrayList<>();
        allowed.add(blackIndex);
        for (int i = 0; i < paletteSize; i++) {
            java.awt.Color c = paletteColors[i];
            double b = brightness(c);
            int r = c.getRed();
            int g = c.getGreen();
            int bch = c.getBlue();
            // Chroma here is the spread between the largest and smallest RGB channel: for (200,
            // 100, 50) it is 150, and the brightness is 59.8 + 58.7 + 5.7 = 124.2, so that colour
            // would qualify.
            int max = Math.max(r, Math.max(g, bch));
            int min = Math.min(r, Math.min(g, bch));
            int chroma = max - min;
            boolean okBrightness = b >= 90 && b <= 220;
            boolean okChroma = chroma >= 90 && chroma <= 220;
            if (okBrightness && okChroma) {
                allowed.add(i);
            }
        }

        if (allowed.isEmpty()) {
            for (int i = 0; i < paletteSize; i++) {
                map[i] = i;
            }
            return;
        }

        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i = 0; i < paletteSize; i++) {
            map[i] = nearestIndex(i, allowedArr);
        }
    }


    /**
     * Clickable colour square holding one palette index; clicking opens the palette picker and, if
     * a colour is chosen, stores it and notifies onChange.
     */
    private static class Swatch extends JPanel {
        private int index;
        private final IntConsumer onChange;

        Swatch(int idx, IntConsumer onChange) {
            // Index is masked to 0..255 before it is stored or used to look up a colour.
            this.index = idx & 0xFF;
            this.onChange = onChange;
            setPreferredSize(new Dimension(24, 16));
            setMaximumSize(new Dimension(24, 16));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // choosePalette blocks until the picker closes; a negative result means it was
                    // cancelled and the swatch stays as it was.
                    int sel = choosePalette(SwingUtilities.getWindowAncestor(Swatch.this), index);
                    if (sel >= 0) setIndex(sel);
                }
            });
        }

        /**
         * Updates colour and tooltip first, then calls onChange, so the rebuilt map sees the new
         * index through getIndex.
         */
        void setIndex(int idx) {
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            repaint();
            // onChange receives the masked index; the dialog's callback ignores the value and just
            // rebuilds from all swatches.
            if (onChange != null) onChange.accept(index);
        }

        int getIndex() { return index; }
    }

 // Modal palette picker; returns the chosen index or -1 if cancelled
    private static int choosePalette(Window parent, int initialIndex) {
        // Modal picker laid out as 8 rows of 16 colour cells; the caller blocks inside setVisible
        // until one of the handlers disposes it.
        JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        // One-element array so the mouse and button handlers can write the result that is returned
        // after the modal call ends; closing the window leaves it at -1.
        final int[] result = new int[]{ -1 };

        int total = Plus4Palette.size();
        for (int i = 0; i < total; i++) {
            final JPanel cell = new JPanel();
            cell.setBackground(Plus4Palette.getColor(i));
            cell.setPreferredSize(new Dimension(22, 18));
            cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            final int idx = i;
            cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
            cell.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // The index is masked to 0..127, and any index with low nibble 0 becomes 0:
                    // clicking 0x30 (48) returns 0, while 0x35 (53) returns 53.
                    int chosen = idx & 0x7F;
                    if ((chosen & 0x0F) == 0) chosen = 0; // grayscale normalized
                    result[0] = chosen;
                    dlg.dispose();
                }
            });
            grid.add(cell);
        }

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> { result[0] = -1; dlg.dispose(); });
        south.add(cancel);

        dlg.setLayout(new BorderLayout());
        dlg.add(grid, BorderLayout.CENTER);
        dlg.add(south, BorderLayout.SOUTH);
        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        // Returns only after the dialog is disposed, by a cell click, Cancel or the window close.
        dlg.setVisible(true);
        return result[0];
    }



/**
 * Linear search through allowed for the smallest squared RGB distance to srcIdx's colour; with
 * allowed {black, white}, a colour (200, 200, 200) is 120000 from (0, 0, 0) and 9075 from (255,
 * 255, 255), so white wins.
 */
private int nearestIndex(int srcIdx, int[] allowed) {
        java.awt.Color src = paletteColors[srcIdx];
        double best = Double.MAX_VALUE;
        // With a non-empty allowed array the first candidate always replaces this start value,
        // because any distance is below Double.MAX_VALUE.
        int bestIdx = srcIdx;
        for (int candidate : allowed) {
            java.awt.Color c = paletteColors[candidate];
            double d = colorDistSq(src, c);
            // Strict less-than keeps the earliest candidate when distances tie, so the order of
            // the allowed array decides ties.
            if (d < best) {
                best = d;
                bestIdx = candidate;
            }
        }
        return bestIdx;
    }
    
/**
 * Squared Euclidean distance in RGB; the square root is skipped because it does not change which
 * candidate is nearest.
 */
private double colorDistSq(java.awt.Color a, java.awt.Color b) {
        double dr = a.getRed() - b.getRed();
        double dg = a.getGreen() - b.getGreen();
        double db = a.getBlue() - b.getBlue();
        return dr * dr + dg * dg + db * db;
    }

    /**
     * Weighted luma with the 0.299/0.587/0.114 weights, giving a value in 0..255 that the BW
     * threshold, the shadow threshold and the pastel range compare against.
     */
    private double brightness(java.awt.Color c) {
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue();
    }

    /**
     * Works on the index bits rather than on RGB: bits 4..6 are treated as luma and the low nibble
     * as chroma, and luma is lowered while chroma is kept.
     */
    private int darkerScanlineIndex(int idx) {
        idx = idx & 0x7F;
        // For 0x53 (83), luma is 5 and chroma is 3.
        int luma = (idx >> 4) & 0x07;
        int chroma = idx & 0x0F;
        // Luma 0 or 1 is returned unchanged, apart from the 0x7F mask.
        if (luma <= 1) return idx;
        // Brighter indices drop two luma steps, others one: 0x53 becomes 0x33 (51) and 0x42
        // becomes 0x32 (50).
        int step = (luma >= 5) ? 2 : 1;
        int newLuma = luma - step;
        if (newLuma < 1) newLuma = 1;
        int candidate = (newLuma << 4) | chroma;
        // If the new index lies outside the palette, the masked original is kept.
        if (candidate >= 0 && candidate < paletteSize) {
            return candidate;
        }
        return idx;
    }

    /**
     * True for the last two rows of every group of four: y = 2, 3, 6, 7 are darkened, y = 0, 1, 4,
     * 5 are not.
     */
    private boolean isScanlineRow(int y) {
        return (y & 0x03) >= 2;
    }

/**
 * Strict less-than keeps the lowest index among equally dark colours.
 */
private int findDarkestIndex() {
        double best = Double.MAX_VALUE;
        int bestIdx = 0;
        for (int i = 0; i < paletteSize; i++) {
            java.awt.Color c = paletteColors[i];
            double b = brightness(c);
            if (b < best) {
                best = b;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

/**
 * Strict greater-than keeps the lowest index among equally bright colours.
 */
private int findBrightestIndex() {
        // Starting at -1 lets index 0 win even when its brightness is 0.
        double best = -1;
        int bestIdx = 0;
        for (int i = 0; i < paletteSize; i++) {
            java.awt.Color c = paletteColors[i];
            double b = brightness(c);
            if (b > best) {
                best = b;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    // ================== APPLY FILTER ==================

    private void applyFilterAndClose() {
        // No map means nothing to apply, except for Scanline Mood, which does not use the map.
        if (currentMap == null && currentFilter != FilterType.SCANLINE_MOOD) {
            dispose();
            return;
        }
        // Runs once, after the early exit above and before the first write to pic.
        if (beforeApply != null) {
            beforeApply.run();
        }
        // Applica su FF15Line / FF16Line
        if (currentFilter == FilterType.SCANLINE_MOOD) {
            // Each line's two background values are darkened only on scanline rows and written
            // back on every row.
            for (int y = 0; y < pic.getYs(); y++) {
                int ff15Value = pic.getFF15Line()[y] & 0xFF;
                int ff16Value = pic.getFF16Line()[y] & 0xFF;
                // The row test uses the line number y, the same rule the preview applies to screen
                // rows.
                if (isScanlineRow(y)) {
                    ff15Value = darkerScanlineIndex(ff15Value);
                    ff16Value = darkerScanlineIndex(ff16Value);
                }
                pic.getFF15Line()[y] = (byte) (ff15Value & 0xFF);
                pic.getFF16Line()[y] = (byte) (ff16Value & 0xFF);
            }
            // 160×200 is the fixed aux grid here, independent of pic.getYs(). Each 4x2 DFLI block
            // is visited once, so its aux colours are darkened once.
            for (int y = 0; y < 200; y += 2) {
                // Aux colours are visited at every second row, so the darken flag alternates per
                // visited row: y = 2, 6, 10 are darkened, y = 0, 4, 8 are not.
                boolean darken = isScanlineRow(y);
                for (int x = 0; x < 160; x += 4) {
                    // getAuxColorsAt is read once per block and both values are written back even
                    // when not darkened.
                    int[] aux = pic.getAuxColorsAt(x, y);
                    int aux0 = aux[0] & 0xFF;
                    int aux1 = aux[1] & 0xFF;
                    if (darken) {
                        aux0 = darkerScanlineIndex(aux0);
                        aux1 = darkerScanlineIndex(aux1);
                    }
                    pic.setAuxColorAt(x, y, 0, aux0);
                    pic.setAuxColorAt(x, y, 1, aux1);
                }
            }
            dispose();
            return;
        }

        // Local copy so every write in this pass uses the same map.
        final int[] map = currentMap;

        // Each line's FF15 and FF16 indices are sent through the map and stored back as bytes.
        for (int y = 0; y < pic.getYs(); y++) {
            int ff15Value = pic.getFF15Line()[y] & 0xFF;
            int ff16Value = pic.getFF16Line()[y] & 0xFF;

            pic.getFF15Line()[y] = (byte) (applyMapToIndex(ff15Value, map) & 0xFF);
            pic.getFF16Line()[y] = (byte) (applyMapToIndex(ff16Value, map) & 0xFF);
        }

        // Applica su aux0 / aux1
        for (int y = 0; y < 200; y += 2) {
            // Same fixed 160x200 grid as the Scanline Mood branch, one visit per block, so each
            // aux pair is mapped exactly once.
            for (int x = 0; x < 160; x += 4) {
                int[] aux = pic.getAuxColorsAt(x, y);
                int aux0 = aux[0] & 0xFF;
int aux1 = aux[1] & 0xFF;
                pic.setAuxColorAt(x, y, 0, applyMapToIndex(aux0, map));
                pic.setAuxColorAt(x, y, 1, applyMapToIndex(aux1, map));
            }
        }

        dispose();
    }

    /**
     * Looks up idx in map; a null map or an index outside the map returns idx unchanged, and
     * mapped values are masked to 0..255.
     */
    private int applyMapToIndex(int idx, int[] map) {
        if (map == null || idx < 0 || idx >= map.length) {
            return idx;
        }
        return map[idx] & 0xFF;
    }
    
    
    

    // ================== PANNELLO ANTEPRIMA ==================

    private class PreviewPanel extends JPanel {

        /**
         * 160x200 source pixels drawn at 4x2 each fill exactly this size.
         */
        PreviewPanel() {
            // 640x400 visivo (160x200 con pixel 4x2)
            setPreferredSize(new Dimension(640, 400));
            setMinimumSize(new Dimension(640, 400));
        }

@Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Reads currentMap once so a rebuild during painting cannot mix two maps in one frame.
            int[] mapBase = currentMap;
            g.setColor(Color.BLACK);
            // Clears the whole panel to black, so space outside the 640x400 image stays black when
            // the panel is larger.
            g.fillRect(0, 0, getWidth(), getHeight());

            double scaleX = 4.0;
            double scaleY = 2.0;

            for (int y = 0; y < 200; y++) {
                // Clamps the row used for FF15/FF16 to the last picture line, so rows past getYs()
                // reuse that line's values.
                int actY = Math.min(Math.max(y, 0), pic.getYs() - 1);
                int idx0 = pic.getFF15Line()[actY] & 0xFF;
                int idx1 = pic.getFF16Line()[actY] & 0xFF;

                for (int x = 0; x < 160; x++) {
                    // Each pixel is a 2-bit value that selects its colour source: 0 and 3 take the
                    // line colours, 1 and 2 take the block's aux colours.
                    int v = pic.getPixel2bpp(x, y) & 3;
                    int idx;
                    // Value 1 reads aux[1] and value 2 reads aux[0]; Apply and the painter must
                    // agree on this pairing.
                    switch (v) {
                        case 0:
                            idx = idx0;
                            break;
                        case 1:
                            idx = pic.getAuxColorsAt(x, y)[1] & 0xFF;
                            break;
                        case 2:
                            idx = pic.getAuxColorsAt(x, y)[0] & 0xFF;
                            break;
                        default:
                            idx = idx1;
                            break;
                    }
                    // The preview always maps from the unmodified picture, so switching filters
                    // never stacks effects.
                    idx = applyMapToIndex(idx, mapBase);
                    // Scanline darkening is applied to screen rows after the identity map, the
                    // same rule Apply uses for line colours.
                    if (currentFilter == FilterType.SCANLINE_MOOD && isScanlineRow(y)) {
                        idx = darkerScanlineIndex(idx);
                    }
                    Color c = Plus4Palette.getColor(idx);

                    // With the fixed scales 4 and 2 this gives pixel x = 10 a rectangle starting
                    // at 40 and 4 wide; the ceil difference would keep adjacent rectangles
                    // gap-free if fractional scales were used.
                    int sx = (int) Math.floor(x * scaleX);
                    int sy = (int) Math.floor(y * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - sx);
                    int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - sy);

                    g.setColor(c);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        }
    }
}
