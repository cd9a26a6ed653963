/*
 * A static Swing theming helper that keeps a mutable colour palette in public static fields and
 * applies it to components, menus, dialogs and global UIManager defaults. setThemeMode overwrites
 * every palette field with the dark or the light set, then pushes the palette into UIManager. The
 * style methods read the palette fields at the moment they run, so anything styled before a mode
 * switch keeps its old colours until it is styled again. styleComponentTree walks a component
 * hierarchy, picks a per-type style method, skips some named custom-painted classes and
 * swatch-like cells, and recurses into children. Combo boxes are styled in a fixed order: base
 * colours, a macOS UI swap, recolouring of the editor and children, then macOS sizing.
 */
package com.tallevia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.text.JTextComponent;

/**
 * Only static members and a private constructor, so the class is never instantiated and all state
 * is the shared palette below.
 */
public final class RetroTheme {

    private RetroTheme() {
        // no-op
    }

    // Returns true when running on macOS
    private static boolean isMacOs() {
        // Any os.name containing "mac" in any letter case counts as macOS. Locale.ROOT keeps the
        // lowercasing independent of the default locale, so for example the Turkish dotted i
        // cannot break the match.
        String os = System.getProperty("os.name", "");
        return os != null && os.toLowerCase(Locale.ROOT).contains("mac");
    }

    // Vertical padding for dropdown list rows
    private static int comboVerticalPadding() {
        // Used as both top and bottom padding of each dropdown row, so a row gains 12 pixels on
        // macOS and 6 elsewhere, on top of the label's text height.
        return isMacOs() ? 6 : 3;
    }

    // Minimum combo height for macOS
    private static int comboMinimumHeight() {
        // Off macOS this is 0, which no height can fall below, though applyComboBoxMacMetrics
        // returns before using it there anyway.
        return isMacOs() ? 34 : 0;
    }

    /**
     * Only applies the minimum height fix to combo boxes on macOS.
     */
    private static void applyComboBoxMacMetrics(JComboBox<?> cb) {
        if (cb == null) return;
        if (!isMacOs()) return;

        // Example: a preferred size of 180x26 becomes 180x34, while 180x40 is left alone. Widths
        // are always kept. When this runs after applyMacComboBoxUi, both heights are already 36 or
        // more, so only the row count below changes.
        final int minH = comboMinimumHeight();

        Dimension pref = cb.getPreferredSize();
        if (pref != null && pref.height < minH) cb.setPreferredSize(new Dimension(pref.width, minH));

        Dimension min = cb.getMinimumSize();
        if (min != null && min.height < minH) cb.setMinimumSize(new Dimension(min.width, minH));

        // Show at least 12 rows in the dropdown.
        cb.setMaximumRowCount(Math.max(cb.getMaximumRowCount(), 12));
    }

    /**
     * Make the closed combo, its editor and its child components use the theme colours.
     */
    private static void applyComboBoxContrast(JComboBox<?> cb) {
        // Sets the closed combo's own colours, then recolours its editor when the combo is
        // editable, then recolours every direct child component.
        if (cb == null) return;

        cb.setOpaque(true);
        cb.setBackground(PANEL_DARK);
        cb.setForeground(TEXT);

        Component editorComponent = null;
        // Any failure while getting the editor leaves editorComponent null. The editor recolouring
        // is then skipped, but the children below are still recoloured.
        try {
            if (cb.isEditable() && cb.getEditor() != null) {
                editorComponent = cb.getEditor().getEditorComponent();
            }
        } catch (Throwable ignored) {
            editorComponent = null;
        }

        // Only JComponent editors are recoloured. The combo's font is copied so the typed text
        // matches the closed display, including any font change made by applyMacComboBoxUi earlier
        // in the sequence.
        if (editorComponent instanceof JComponent jc) {
            jc.setOpaque(true);
            jc.setBackground(PANEL_DARK);
            jc.setForeground(TEXT);
            jc.setFont(cb.getFont());

            // The caret is drawn in ACCENT and selected text in TEXT on BUTTON, matching
            // styleTextComponent.
            if (jc instanceof JTextComponent tc) {
                tc.setCaretColor(ACCENT);
                tc.setSelectionColor(BUTTON);
                tc.setSelectedTextColor(TEXT);
            }
        }

        // Recolour the combo's child components (arrow button etc.) as well.
        Component[] children = cb.getComponents();
        // Each child is made opaque so the PANEL_DARK background is actually painted instead of
        // showing the combo through it.
        if (children != null) {
            for (Component child : children) {
                if (child == null) continue;
                child.setBackground(PANEL_DARK);
                child.setForeground(TEXT);
                if (child instanceof JComponent childComponent) {
                    childComponent.setOpaque(true);
                }
            }
        }
    }

    /**
     * Avoid the macOS renderer path that ignores theme colours for combo lists.
     */
    private static void applyMacComboBoxUi(JComboBox<?> cb) {
        if (cb == null) return;
        if (!isMacOs()) return;

        // Installing a plain BasicComboBoxUI replaces the current look-and-feel delegate, so
        // painting of the closed combo follows the colours set here. The new delegate builds its
        // own arrow button, which is why applyComboBoxContrast must run after this call.
        cb.setUI(new BasicComboBoxUI());
        cb.setOpaque(true);
        cb.setBackground(PANEL_DARK);
        cb.setForeground(TEXT);
        cb.setBorder(BorderFactory.createLineBorder(BORDER, 1));

        Font f = cb.getFont();
        // The font becomes plain and at least 13 points. Example: 11pt bold turns into 13pt plain,
        // and 15pt stays 15pt but loses bold.
        if (f != null) cb.setFont(f.deriveFont(Font.PLAIN, Math.max(13f, f.getSize2D())));

        // Keep the closed control comfortably clickable.
        int minH = 36;
        Dimension pref = cb.getPreferredSize();
        // The 180 and 80 widths are fallbacks used only when the size getters return null.
        // Example: a preferred size of 150x22 becomes 150x36.
        int prefW = (pref != null) ? pref.width : 180;
        cb.setPreferredSize(new Dimension(prefW, Math.max(minH, pref != null ? pref.height : minH)));

        Dimension min = cb.getMinimumSize();
        int minW = (min != null) ? min.width : 80;
        // The minimum height is set to exactly 36 even when it was larger, so a minimum of 40
        // becomes 36. The width is kept.
        cb.setMinimumSize(new Dimension(minW, minH));
    }

    // ---------- THEME MODE ----------
    public enum ThemeMode { DARK, LIGHT }

    /**
     * Starts as DARK, matching the field initialisers below. It only changes through setThemeMode.
     */
    private static ThemeMode currentThemeMode = ThemeMode.DARK;

    // dark studio palette (default)
    public static Color BG         = new Color(0x1B1B22);
    public static Color PANEL      = new Color(0x262832);
    public static Color PANEL_DARK = new Color(0x1F2028);

    public static Color BUTTON     = new Color(0x2D385A);
    public static Color BUTTON_ALT = new Color(0x30323D);

    public static Color HEADER = new Color(0xE8B855);
    public static Color ACCENT = new Color(0x46C7D8);
    public static Color BORDER = new Color(0x6B8FC8);

    public static Color TEXT = new Color(0xEEE8D5);
    public static Color MUTED_TEXT = new Color(0xD8D8D0);

    public static Color ACTIVE        = new Color(0x70C070);
    public static Color ACTIVE_BORDER = new Color(0xB8F0B8);
    public static Color ACTIVE_TEXT   = new Color(0x101010);

    public static final Border PANEL_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(0x343848), 1),
            new EmptyBorder(4, 4, 4, 4)
    );

    /**
     * Applies the dark, retro look to a panel or container-like component.
     */
    public static void stylePanel(JComponent c) {
        // Differs from styleSectionPanel only in leaving the existing border in place.
        if (c == null) return;
        c.setOpaque(true);
        c.setBackground(BG);
        c.setForeground(TEXT);
    }

    /**
     * Style a section/container panel so it blends with the app chrome.
     */
    public static void styleSectionPanel(JComponent c) {
        if (c == null) return;
        c.setOpaque(true);
        c.setBackground(BG);
        c.setForeground(TEXT);
        c.setBorder(new EmptyBorder(0, 0, 0, 0));
    }

    /**
     * Overwrites any existing border. The 1-pixel line plus the EmptyBorder gives total insets of
     * 7 pixels top and bottom and 9 pixels left and right. The font is forced to 14pt bold
     * whatever its previous size.
     */
    public static void styleButton(AbstractButton b) {
        if (b == null) return;

        b.setFocusPainted(false);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorderPainted(true);

        b.setBackground(BUTTON);
        b.setForeground(TEXT);

        b.setFont(b.getFont().deriveFont(Font.BOLD, 14f));

        b.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(BORDER, 1),
                        new EmptyBorder(6, 8, 6, 8)
                )
        );
    }

    public static void styleAltButton(AbstractButton b) {
        // Runs the full button styling first, then replaces only the background. The null check
        // repeats because styleButton just returns on null.
        styleButton(b);
        if (b != null) b.setBackground(BUTTON_ALT);
    }

    public static void styleSmallLabel(JLabel l) {
        if (l == null) return;
        // The label is not opaque, so the parent's background shows behind the ACCENT text.
        // styleValueLabel is the same with HEADER ink.
        l.setForeground(ACCENT);
        l.setOpaque(false);
    }

    public static void styleValueLabel(JLabel l) {
        if (l == null) return;
        l.setForeground(HEADER);
        l.setOpaque(false);
    }

    /**
     * These three helpers give a caller the active or inactive colour trio. Because they read the
     * fields on each call, they return the current mode's colours after a theme switch.
     */
    public static Color buttonBackground(boolean active) {
        return active ? ACTIVE : BUTTON;
    }

    public static Color buttonForeground(boolean active) {
        return active ? ACTIVE_TEXT : TEXT;
    }

    public static Color buttonBorder(boolean active) {
        return active ? ACTIVE_BORDER : BORDER;
    }

    public static ThemeMode getThemeMode() {
        return currentThemeMode;
    }

    /**
     * Set the global look & feel theme mode. Updates high-level Swing theme colors.
     */
    public static void setThemeMode(ThemeMode mode) {
        // A null mode falls back to DARK.
        currentThemeMode = (mode != null) ? mode : ThemeMode.DARK;

        // Only LIGHT selects the warm paper palette. Every other value restores the dark one.
        if (currentThemeMode == ThemeMode.LIGHT) {
            applyLightStudioWarmPaperColors();
        } else {
            applyDarkStudioColors();
        }

        // Ensure global Swing colors get refreshed
        installDarkStudioDefaults();
    }

    // Restores the dark studio palette
    private static void applyDarkStudioColors() {
        // These values equal the field initialisers, so switching back to DARK restores the
        // startup palette exactly.
        BG = new Color(0x1B1B22);
        PANEL = new Color(0x262832);
        PANEL_DARK = new Color(0x1F2028);

        BUTTON = new Color(0x2D385A);
        BUTTON_ALT = new Color(0x30323D);

        HEADER = new Color(0xE8B855);
        ACCENT = new Color(0x46C7D8);
        BORDER = new Color(0x6B8FC8);

        TEXT = new Color(0xEEE8D5);
        MUTED_TEXT = new Color(0xD8D8D0);

        ACTIVE = new Color(0x70C070);
        ACTIVE_BORDER = new Color(0xB8F0B8);
        ACTIVE_TEXT = new Color(0x101010);
    }

    /**
     * Assigns the same 13 fields that applyDarkStudioColors does, so no colour from the previous
     * mode survives a switch.
     */
    private static void applyLightStudioWarmPaperColors() {
        // Light Studio UI (warm paper theme)
        BG = new Color(0xF3EFE3);        // warm paper background
        PANEL = new Color(0xE7DEC8);     // slightly darker panel
        PANEL_DARK = new Color(0xD8CCB2);

        BUTTON = new Color(0xD9E2F2);
        BUTTON_ALT = new Color(0xC9D6EA);

        BORDER = new Color(0x8CA0B8);

        // dark brown header ink
        HEADER = new Color(0x7A4F00);

        // dark teal for status / accent text
        ACCENT = new Color(0x006D8F);

        TEXT = new Color(0x1D1B18);
        MUTED_TEXT = new Color(0x5F625E);

        ACTIVE = new Color(0x8DD08D);
        ACTIVE_BORDER = new Color(0x3C8A3C);
        ACTIVE_TEXT = new Color(0x102010);
    }

    /**
     * Despite the name, this writes whichever palette is current, dark or light. UIManager
     * defaults are read when a component installs its UI, so components built afterwards pick them
     * up, while existing ones keep their colours unless styled again or their UI is reinstalled.
     */
    public static void installDarkStudioDefaults() {
        UIManager.put("Panel.background", BG);
        UIManager.put("Panel.foreground", TEXT);

        // default labels / file chooser text
        UIManager.put("Label.foreground", TEXT);
        UIManager.put("Label.disabledForeground", MUTED_TEXT);

        UIManager.put("FileChooser.foreground", TEXT);
        UIManager.put("FileChooser.disabledText", MUTED_TEXT);
        UIManager.put("FileChooser.inactiveForeground", MUTED_TEXT);

        // Menu bar / menus
        UIManager.put("MenuBar.background", PANEL);
        UIManager.put("MenuBar.foreground", TEXT);

        UIManager.put("Menu.background", PANEL);
        UIManager.put("Menu.foreground", HEADER);
        UIManager.put("Menu.selectionBackground", BUTTON);
        UIManager.put("Menu.selectionForeground", HEADER);

        UIManager.put("MenuItem.background", PANEL_DARK);
        UIManager.put("MenuItem.foreground", TEXT);
        UIManager.put("MenuItem.selectionBackground", BUTTON);
        UIManager.put("MenuItem.selectionForeground", HEADER);

        UIManager.put("PopupMenu.background", PANEL_DARK);
        UIManager.put("PopupMenu.foreground", TEXT);
        // Builds a new border from the current BORDER colour on each call, so the popup outline
        // follows the mode in force at install time.
        UIManager.put("PopupMenu.border", BorderFactory.createLineBorder(BORDER, 1));

        UIManager.put("CheckBoxMenuItem.background", PANEL_DARK);
        UIManager.put("CheckBoxMenuItem.foreground", TEXT);
        UIManager.put("CheckBoxMenuItem.selectionBackground", BUTTON);
        UIManager.put("CheckBoxMenuItem.selectionForeground", HEADER);

        UIManager.put("RadioButtonMenuItem.background", PANEL_DARK);
        UIManager.put("RadioButtonMenuItem.foreground", TEXT);
        UIManager.put("RadioButtonMenuItem.selectionBackground", BUTTON);
        UIManager.put("RadioButtonMenuItem.selectionForeground", HEADER);

        // Dialogs / choosers
        UIManager.put("OptionPane.background", BG);
        UIManager.put("OptionPane.foreground", TEXT);
        UIManager.put("OptionPane.messageForeground", TEXT);

        UIManager.put("FileChooser.background", BG);
        UIManager.put("FileChooser.foreground", TEXT);
        UIManager.put("FileChooser.listViewBackground", PANEL_DARK);
        UIManager.put("FileChooser.listViewForeground", TEXT);

        UIManager.put("FileChooser.detailsViewBackground", PANEL_DARK);
        UIManager.put("FileChooser.detailsViewForeground", TEXT);

        // Text inputs
        UIManager.put("TextField.background", PANEL_DARK);
        UIManager.put("TextField.foreground", TEXT);
        UIManager.put("TextField.caretForeground", ACCENT);

        // ComboBox
        UIManager.put("ComboBox.background", PANEL_DARK);
        UIManager.put("ComboBox.foreground", TEXT);

        UIManager.put("Button.background", BUTTON);
        UIManager.put("Button.foreground", TEXT);
    }

    /**
     * Only the root pane and a JComponent content pane are coloured. Their children are not
     * visited, unlike styleDialogTree.
     */
    public static void styleRootPane(JRootPane rootPane) {
        if (rootPane == null) return;
        rootPane.setOpaque(true);
        rootPane.setBackground(BG);
        Container cp = rootPane.getContentPane();
        if (cp instanceof JComponent jc) {
            jc.setOpaque(true);
            jc.setBackground(BG);
            jc.setForeground(TEXT);
        }
    }

    /**
     * A 1-pixel bottom matte line separates the bar from the content. Each menu goes through
     * styleMenu. getMenu returns null for a non-JMenu child, and styleMenu ignores null.
     */
    public static void styleMenuBar(JMenuBar mb) {
        if (mb == null) return;
        mb.setOpaque(true);
        mb.setBackground(PANEL);
        mb.setForeground(TEXT);
        mb.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER));

        for (int i = 0; i < mb.getMenuCount(); i++) {
            JMenu m = mb.getMenu(i);
            styleMenu(m);
        }
    }

    /**
     * Calling this again is harmless. Deriving bold from a bold font keeps it bold, and the
     * listener check below prevents duplicate listeners.
     */
    public static void styleMenu(JMenu menu) {
        if (menu == null) return;
        menu.setOpaque(true);
        menu.setBackground(PANEL);
        menu.setForeground(HEADER);
        menu.setFont(menu.getFont().deriveFont(Font.BOLD));
        menu.setBorder(new EmptyBorder(4, 8, 4, 8));

        // Style the actual popup and keep it updated dynamically.
        JPopupMenu popup = menu.getPopupMenu();
        if (popup != null) {
            stylePopupMenu(popup);
        }

        // Listeners are matched by class name, so repeated styling of the same menu installs at
        // most one refresh listener.
        boolean alreadyInstalled = false;
        for (MenuListener ml : menu.getMenuListeners()) {
            if (ml.getClass().getName().contains("RetroMenuSkinRefresh")) {
                alreadyInstalled = true;
                break;
            }
        }
        if (!alreadyInstalled) {
            menu.addMenuListener(new RetroMenuSkinRefresh(menu));
        }
    }

    /**
     * Restyles the menu's popup each time the menu is selected, that is, opened. Items added after
     * the first styling therefore get the theme, and the colours in force when the menu opens are
     * applied.
     */
    private static final class RetroMenuSkinRefresh implements MenuListener {
        private final JMenu menu;

        RetroMenuSkinRefresh(JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void menuSelected(MenuEvent e) {
            if (menu != null) {
                stylePopupMenu(menu.getPopupMenu());
            }
        }

        @Override
        public void menuDeselected(MenuEvent e) {
            // no-op
        }

        @Override
        public void menuCanceled(MenuEvent e) {
            // no-op
        }
    }

    /**
     * Colours are reset on every call. The client property keyed by RetroTheme.class marks the
     * item so the change listener is added only once. The listener reads the palette fields when
     * each event fires, so highlight colours follow a theme switch.
     */
    public static void styleMenuItem(JMenuItem item) {
        if (item == null) return;

        item.setOpaque(true);
        item.setBackground(PANEL_DARK);
        item.setForeground(TEXT);
        item.setFont(item.getFont().deriveFont(Font.BOLD));
        item.setBorder(new EmptyBorder(5, 10, 5, 10));

        if (item.getClientProperty(RetroTheme.class) != null) return;
        item.putClientProperty(RetroTheme.class, Boolean.TRUE);
        item.addChangeListener(e -> {
            ButtonModel m = item.getModel();
            // Armed, rollover or selected items show HEADER on BUTTON. Every other state returns
            // to TEXT on PANEL_DARK.
            if (m.isArmed() || m.isRollover() || m.isSelected()) {
                item.setBackground(BUTTON);
                item.setForeground(HEADER);
            } else {
                item.setBackground(PANEL_DARK);
                item.setForeground(TEXT);
            }
        });
    }

    public static void styleSlider(JSlider s) {
        if (s == null) return;
        s.setOpaque(true);
        s.setBackground(BG);
        s.setForeground(ACCENT);
        // A non-focusable slider never takes keyboard focus, so it shows no focus ring and cannot
        // be moved with the arrow keys.
        s.setFocusable(false);
    }

    public static void styleStatusLabel(JLabel l) {
        if (l == null) return;
        l.setOpaque(true);
        l.setBackground(PANEL_DARK);
        l.setForeground(ACCENT);
        l.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER),
                        new EmptyBorder(4, 8, 4, 8)
                )
        );
        // A 1-pixel top line over 4/8 padding sets the status label apart as a strip. The font is
        // forced to 12pt bold.
        l.setFont(l.getFont().deriveFont(Font.BOLD, 12f));
    }

    /**
     * Unlike styleComboBoxDark, this keeps the combo's existing renderer. The order matters: the
     * macOS UI swap replaces the arrow button, so recolouring comes after it, and sizing comes
     * last so it sees the font set by the swap.
     */
    public static void styleComboBox(JComboBox<?> cb) {
        if (cb == null) return;
        cb.setOpaque(true);
        cb.setBackground(PANEL_DARK);
        cb.setForeground(TEXT);

        // macOS: avoid the Aqua renderer + ensure the closed combo draws correctly
        applyMacComboBoxUi(cb);

        // Recolour the editor and child components.
        applyComboBoxContrast(cb);

        // Apply any platform-specific sizing so the closed combo stays usable.
        applyComboBoxMacMetrics(cb);
    }

    /**
     * Used for radio buttons too. Only colours and the focus paint flag change, and the check or
     * radio glyph is left to the look and feel.
     */
    public static void styleCheckBox(AbstractButton b) {
        if (b == null) return;
        b.setOpaque(true);
        b.setBackground(BG);
        b.setForeground(TEXT);
        b.setFocusPainted(false);
    }

    /**
     * The viewport gets BG so any area not covered by a smaller view matches the panel. Both
     * scroll bars get the flat UI.
     */
    public static void styleScrollPane(JScrollPane sp) {
        if (sp == null) return;
        sp.setOpaque(true);
        sp.setBackground(BG);
        sp.setBorder(BorderFactory.createLineBorder(BORDER, 1));
        if (sp.getViewport() != null) {
            sp.getViewport().setOpaque(true);
            sp.getViewport().setBackground(BG);
        }

        styleScrollBar(sp.getVerticalScrollBar());
        styleScrollBar(sp.getHorizontalScrollBar());
    }

    /**
     * Installs a new anonymous UI on each call. The 16-pixel unit increment is the scroll distance
     * for one arrow click or wheel notch.
     */
    public static void styleScrollBar(JScrollBar bar) {
        if (bar == null) return;
        bar.setOpaque(true);
        bar.setBackground(PANEL_DARK);
        bar.setForeground(ACCENT);
        bar.setUnitIncrement(16);

        // Custom flat scrollbar UI
        bar.setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                // These colours are copied when the UI is installed. paintThumb and paintTrack
                // below read the palette fields directly instead, so they follow theme switches at
                // each repaint.
                this.thumbColor = BUTTON;
                this.thumbDarkShadowColor = BORDER;
                this.thumbHighlightColor = ACCENT;
                this.thumbLightShadowColor = PANEL;
                this.trackColor = PANEL_DARK;
                this.trackHighlightColor = BG;
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                // Both ends get the same blank 14x14 button with no text or icon, so the
                // orientation argument is not used and no arrow glyph is drawn.
                return createArrowButton();
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                return createArrowButton();
            }

            // Small button used for scrollbar arrows
            private JButton createArrowButton() {
                JButton b = new JButton();
                b.setPreferredSize(new Dimension(14,14));
                b.setMinimumSize(new Dimension(14,14));
                b.setMaximumSize(new Dimension(14,14));
                b.setOpaque(true);
                b.setBackground(PANEL);
                b.setBorder(BorderFactory.createLineBorder(BORDER, 1));
                b.setFocusPainted(false);
                return b;
            }

            @Override
            protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
                // An empty rectangle or a disabled bar draws no thumb, leaving only the track
                // visible.
                if (r.isEmpty() || !scrollbar.isEnabled()) return;

                // Painting works on a copy of the Graphics so the antialiasing hint and colours do
                // not leak to other painting. The copy is disposed in finally.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                    // rounded thumb with an outline
                    g2.setColor(BUTTON);
                    // The thumb is inset by 2 pixels on each side. Example: a 14-pixel-wide thumb
                    // is filled 10 pixels wide from x+2. The outline uses width minus 5, because
                    // drawRoundRect covers width+1 pixels, so it lands on the same 10 pixels.
                    g2.fillRoundRect(r.x + 2, r.y + 2, r.width - 4, r.height - 4, 8, 8);

                    g2.setColor(BORDER);
                    g2.drawRoundRect(r.x + 2, r.y + 2, r.width - 5, r.height - 5, 8, 8);

                    // grip
                    g2.setColor(ACCENT);
                    if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
                        // The grip is a 7-pixel line across the middle of the thumb: horizontal on
                        // a vertical bar, vertical on a horizontal bar. Example: with
                        // r=(0,40,14,60), cx=7 and the line runs from (4,70) to (10,70).
                        int cx = r.x + r.width / 2;
                        g2.drawLine(cx - 3, r.y + r.height / 2, cx + 3, r.y + r.height / 2);
                    } else {
                        int cy = r.y + r.height / 2;
                        g2.drawLine(r.x + r.width / 2, cy - 3, r.x + r.width / 2, cy + 3);
                    }
                } finally {
                    g2.dispose();
                }
            }

            @Override
            protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
                // The whole track rectangle is filled flat in the current PANEL_DARK on every
                // paint.
                g.setColor(PANEL_DARK);
                g.fillRect(r.x, r.y, r.width, r.height);
            }
        });
    }

    /**
     * Selector dialogs: wraps the existing content below a simple header.
     */
    public static void styleSelectorDialog(JDialog dlg, String title) {
        // Builds a new root panel with a header label at the top and the old content pane in the
        // centre, then makes the new root the content pane.
        if (dlg == null) return;

        JComponent oldContent = null;
        Container cp = dlg.getContentPane();
        if (cp instanceof JComponent jc) oldContent = jc;

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setOpaque(true);
        root.setBackground(BG);
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        // A null title gives a header with empty text, so the header strip still takes space.
        JLabel header = new JLabel(title != null ? title : "");
        header.setOpaque(true);
        header.setBackground(PANEL);
        header.setForeground(HEADER);
        header.setFont(header.getFont().deriveFont(Font.BOLD, 15f));
        header.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER),
                        new EmptyBorder(8, 10, 8, 10)
                )
        );

        root.add(header, BorderLayout.NORTH);

        // Only an old pane that has children is moved under the root. An empty one is dropped, and
        // the dialog then shows only the header.
        if (oldContent != null && oldContent.getComponentCount() > 0) {
            // The old pane is nested whole under root, so its children keep their own layout.
            root.add(oldContent, BorderLayout.CENTER);
        }

        // The old content pane is replaced as the dialog's content pane by the new root.
        dlg.setContentPane(root);
    }

    public static void styleSelectorPanel(JPanel p) {
        if (p == null) return;
        p.setOpaque(true);
        p.setBackground(BG);
        p.setForeground(TEXT);
        p.setBorder(new EmptyBorder(8, 8, 8, 8));
    }

    /**
     * Generic dialog root styling, without the selector header.
     */
    public static void styleDialogRoot(JComponent root) {
        // Same colours as styleSelectorPanel, but applied to any JComponent root. Any existing
        // border is replaced by 8 pixels of padding.
        if (root == null) return;
        root.setOpaque(true);
        root.setBackground(BG);
        root.setForeground(TEXT);
        root.setBorder(new EmptyBorder(8, 8, 8, 8));
    }

    /**
     * Generic styling pass for plain panels and their children.
     */
    public static void styleGenericPanelTree(Component c) {
        styleComponentTree(c);
    }

    /**
     * Apply retro styling across an entire dialog/window tree.
     * <p>
     * It checks for common Swing components and applies a consistent palette.
     */
    public static void styleDialogTree(Window w) {
        // For JDialog, JFrame and other RootPaneContainers, the root pane and the content pane
        // tree are styled. Any other window is given BG and walked from the window itself.
        if (w == null) return;
        if (w instanceof RootPaneContainer rpc) {
            JRootPane rp = rpc.getRootPane();
            if (rp != null) {
                rp.setOpaque(true);
                rp.setBackground(BG);
            }
            Container cp = rpc.getContentPane();
            if (cp != null) {
                cp.setBackground(BG);
                styleComponentTree(cp);
            }
        } else {
            w.setBackground(BG);
            styleComponentTree(w);
        }
    }

    /**
     * Style a menu component (JMenuBar/JMenu/JPopupMenu) and everything below.
     */
    public static void styleMenuTree(JComponent root) {
        // The tree walk alone cannot reach menu items, because a JMenu's items live in its popup,
        // which is not among the menu's child components. The extra recursive pass below reaches
        // them.
        if (root == null) return;

        // First style the node itself.
        styleComponentTree(root);

        if (root instanceof JMenuBar mb) {
            mb.setOpaque(true);
            mb.setBackground(PANEL);
            mb.setForeground(TEXT);
            mb.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER));
            for (int i = 0; i < mb.getMenuCount(); i++) {
                JMenu m = mb.getMenu(i);
                if (m != null) styleMenuRecursive(m);
            }
        } else if (root instanceof JMenu menu) {
            styleMenuRecursive(menu);
        } else if (root instanceof JPopupMenu popup) {
            stylePopupMenu(popup);
        }
    }

    /**
     * Submenus recurse into their own items. Plain items go through styleMenuItem, so each one
     * gets the highlight listener once.
     */
    private static void styleMenuRecursive(JMenu menu) {
        if (menu == null) return;
        styleMenu(menu);

        // Popups are separate components
        JPopupMenu popup = menu.getPopupMenu();
        if (popup != null) stylePopupMenu(popup);

        // Style children
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item == null) continue;
            if (item instanceof JMenu sub) {
                styleMenuRecursive(sub);
            } else {
                styleMenuItem(item);
            }
        }
    }

    /**
     * Each popup child goes through styleComponentTree, so plain items reach styleMenuItem and
     * submenus reach styleMenu.
     */
    public static void stylePopupMenu(JPopupMenu popup) {
        if (popup == null) return;
        popup.setOpaque(true);
        popup.setBackground(PANEL_DARK);
        popup.setForeground(TEXT);
        popup.setBorder(BorderFactory.createLineBorder(BORDER, 1));

        for (Component c : popup.getComponents()) {
            styleComponentTree(c);
        }
    }

    /**
     * Treats a component as a colour swatch when all of these hold: its size is at most 52x40, its
     * background is none of the five palette surface colours, and it is either a button with no
     * text and no icon or a JPanel with no children. Example: a blank 24x24 red button returns
     * true, but the same button with a BG background returns false.
     */
    private static boolean isLikelyPlus4ColorCell(Component c) {
        if (!(c instanceof JComponent jc)) return false;

        // Small cells with a non-theme background are treated as colour swatches
        // and keep their own colours.
        Dimension pref = jc.getPreferredSize();
        // The preferred size is used when available, and the current size only when the preferred
        // size is null. A zero size means the check is not met.
        int w = (pref != null) ? pref.width : c.getWidth();
        int h = (pref != null) ? pref.height : c.getHeight();
        if (w <= 0 || h <= 0) return false;

        boolean smallCell = (w <= 52 && h <= 40);
        if (!smallCell) return false;

        Color bg = c.getBackground();
        if (bg == null) return false;
        if (bg.equals(BG) || bg.equals(PANEL) || bg.equals(PANEL_DARK) || bg.equals(BUTTON) || bg.equals(BUTTON_ALT)) {
            return false;
        }

        // Swatch buttons have no text and no icon.
        if (c instanceof AbstractButton b) {
            String text = b.getText();
            boolean noText = (text == null) || text.trim().isEmpty();
            boolean noIcon = (b.getIcon() == null);
            return noText && noIcon;
        }
        if (c instanceof JPanel p) {
            return p.getComponentCount() == 0;
        }
        return false;
    }

    /**
     * Matching per type is an else-if chain where the first match wins. JMenu must come before
     * JMenuItem because it extends it. Children are walked afterwards in every case, whichever
     * branch matched.
     */
    private static void styleComponentTree(Component c) {
        if (c == null) return;

        // Skip custom-painted editor, palette and preview components and swatch cells,
        // including everything below them.
        String cn = c.getClass().getName();
        String sn = c.getClass().getSimpleName();
        // A match here returns before the child recursion, so the whole subtree under a skipped
        // component keeps its own colours. The first three checks match anywhere in the full class
        // name, and the rest match the simple name exactly.
        if (cn.contains("EditorCanvas") || cn.contains("PalettePanel") || cn.contains("PaintChannelPanel") || sn.equals("PreviewCanvas") || sn.equals("ChannelButton") || sn.equals("Swatch") || isLikelyPlus4ColorCell(c)) return;

        // Menu system
        if (c instanceof JMenuBar mb) {
            mb.setOpaque(true);
            mb.setBackground(PANEL);
            mb.setForeground(TEXT);
            mb.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER));
        } else if (c instanceof JMenu menu) {
            styleMenu(menu);
        } else if (c instanceof JMenuItem item) {
            styleMenuItem(item);
        } else if (c instanceof JPopupMenu popup) {
            stylePopupMenu(popup);
        }

        // Containers
        else if (c instanceof JPanel p) {
            p.setOpaque(true);
            p.setBackground(BG);
            p.setForeground(TEXT);
        } else if (c instanceof JScrollPane sp) {
            styleScrollPane(sp);
        } else if (c instanceof JViewport vp) {
            vp.setOpaque(true);
            vp.setBackground(BG);
        }

        // Buttons / toggles
        else if (c instanceof JButton b) {
            styleButton(b);
        } else if (c instanceof JCheckBox cb) {
            styleCheckBox(cb);
        } else if (c instanceof JRadioButton rb) {
            styleCheckBox(rb);
        }

        // Labels
        else if (c instanceof JLabel l) {
            // The enabled state is read only at styling time. A label enabled or disabled later
            // keeps the colour chosen here.
            l.setForeground(l.isEnabled() ? TEXT : MUTED_TEXT);
            l.setOpaque(false);
        }

        // Inputs
        else if (c instanceof JComboBox<?> cb) {
            // Combo boxes found during a tree walk get the dark variant, with the custom renderer,
            // not styleComboBox.
            styleComboBoxDark(cb);
        } else if (c instanceof JSpinner spn) {
            styleSpinner(spn);
        } else if (c instanceof JTextComponent tc) {
            styleTextComponent(tc);
        }

        // Sliders
        else if (c instanceof JSlider s) {
            styleSlider(s);
        }

        // Tabs
        else if (c instanceof JTabbedPane tabs) {
            styleTabbedPane(tabs);
        }

        // Misc
        else if (c instanceof JSeparator sep) {
            sep.setForeground(BORDER);
            sep.setBackground(BORDER);
        } else if (c instanceof JScrollBar sb) {
            styleScrollBar(sb);
        }

        else if (c instanceof JComponent jc) {
            // A catch-all for other JComponents. Opacity is left unchanged, so a non-opaque
            // component still shows its parent's background.
            jc.setBackground(BG);
            jc.setForeground(TEXT);
        }

        // Recurse into children
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) {
                styleComponentTree(child);
            }
        }
    }

    // --------------------------------------------------------------------
    // Dark-mode combo dropdown
    // --------------------------------------------------------------------

    private static String formatBrushPatternLabel(EditorCanvas.BrushPatternType type) {
        // Three constants get fixed labels. For example, beautifying CHECKER_2 would only give
        // "Checker 2", while the fixed label gives "Checker 2×2". All other constants go through
        // beautifyEnumName.
        if (type == null) return "";
        return switch (type) {
            case CHECKER_2 -> "Checker 2×2";
            case STRIPES_H -> "Horizontal Stripes";
            case DIAGONAL_4 -> "Diagonal 4×4";
            default -> beautifyEnumName(type.name());
        };
    }

    private static String formatBrushDitherLabel(EditorCanvas.BrushDitherType type) {
        if (type == null) return "";
        return switch (type) {
            case CHECKER_2 -> "Checker 2×2";
            case BAYER_4 -> "Bayer 4×4";
            default -> beautifyEnumName(type.name());
        };
    }

    // Turns an enum constant name like "SOME_NAME" into "Some Name".
    private static String beautifyEnumName(String name) {
        // Example: "BAYER_4" becomes "bayer 4" and then "Bayer 4". Only the first character after
        // each whitespace is raised, so a double underscore keeps both spaces.
        if (name == null || name.isBlank()) return "";
        String s = name.replace('_', ' ').toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean upperNext = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                out.append(c);
                upperNext = true;
            } else if (upperNext) {
                out.append(Character.toUpperCase(c));
                upperNext = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Dark-themed dropdown list for JComboBox.
     * Uses PANEL_DARK + TEXT, and BUTTON + HEADER for selection.
     */
    public static void styleComboBoxDark(JComboBox<?> cb) {
        // Sets colours and a line border, installs a renderer for the dropdown rows, then runs the
        // same three-step sequence as styleComboBox.
        if (cb == null) return;

        // Main box
        cb.setOpaque(true);
        cb.setBackground(PANEL_DARK);
        cb.setForeground(TEXT);
        cb.setBorder(BorderFactory.createLineBorder(BORDER, 1));

        // Dropdown list renderer
        cb.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(
                    JList<?> list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus
            ) {
                // DefaultListCellRenderer configures and returns itself, a JLabel, so the cast
                // holds. The row is then recoloured and re-padded here.
                JLabel l = (JLabel) super.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus
                );

                // A FileFilter shows its description, and the two brush enums show formatted
                // labels. Any other value keeps the text set by the superclass.
                if (value instanceof FileFilter ff) {
                    l.setText(ff.getDescription());
                }

                if (value instanceof EditorCanvas.BrushPatternType type) {
                    l.setText(formatBrushPatternLabel(type));
                }

                if (value instanceof EditorCanvas.BrushDitherType ditherType) {
                    l.setText(formatBrushDitherLabel(ditherType));
                }

                // Slightly more vertical padding on macOS so it feels less cramped.
                int padY = comboVerticalPadding();

                // Selected rows show HEADER on BUTTON, and others show TEXT on PANEL_DARK. The
                // border replaces the one the superclass set, with 8 pixels on the sides and the
                // platform's vertical padding.
                l.setOpaque(true);
                if (isSelected) {
                    l.setBackground(BUTTON);
                    l.setForeground(HEADER);
                } else {
                    l.setBackground(PANEL_DARK);
                    l.setForeground(TEXT);
                }
                l.setBorder(new EmptyBorder(padY, 8, padY, 8));
                return l;
            }
        });

        // macOS: avoid the Aqua renderer + ensure the closed combo draws correctly
        applyMacComboBoxUi(cb);

        // Recolour the editor and child components.
        applyComboBoxContrast(cb);

        // Apply any platform-specific sizing so the closed combo stays usable.
        applyComboBoxMacMetrics(cb);
    }

    /**
     * Any existing border is replaced. The total insets are 4 pixels top and bottom and 6 pixels
     * left and right.
     */
    public static void styleTextComponent(JTextComponent tc) {
        if (tc == null) return;
        tc.setOpaque(true);
        tc.setBackground(PANEL_DARK);
        tc.setForeground(TEXT);
        tc.setCaretColor(ACCENT);
        tc.setSelectionColor(BUTTON);
        tc.setSelectedTextColor(TEXT);
        tc.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER, 1),
                new EmptyBorder(3, 5, 3, 5)
        ));
    }

    /**
     * Labels are brightened in a second pass after the tree walk. That pass has no skip list, so
     * it also reaches labels inside subtrees the walk left untouched.
     */
    public static void styleFileChooser(JFileChooser fc) {
        if (fc == null) return;
        fc.setOpaque(true);
        fc.setBackground(BG);
        fc.setForeground(TEXT);
        fc.setBorder(BorderFactory.createLineBorder(BORDER, 1));
        styleComponentTree(fc);
        brightenFileChooserLabels(fc);
    }

    /**
     * Only the label foreground changes. Opacity and all other component types are left as the
     * tree walk set them.
     */
    private static void brightenFileChooserLabels(Component c) {
        if (c == null) return;
        if (c instanceof JLabel l) {
            l.setForeground(l.isEnabled() ? TEXT : MUTED_TEXT);
        }
        if (c instanceof Container cont) {
            for (Component child : cont.getComponents()) {
                brightenFileChooserLabels(child);
            }
        }
    }

    /**
     * The editor is walked separately, so its text field gets styleTextComponent colours and a
     * border.
     */
    public static void styleSpinner(JSpinner spn) {
        if (spn == null) return;
        spn.setOpaque(true);
        spn.setBackground(PANEL_DARK);
        spn.setForeground(TEXT);
        spn.setBorder(BorderFactory.createLineBorder(BORDER, 1));
        JComponent ed = spn.getEditor();
        if (ed != null) styleComponentTree(ed);
    }

    /**
     * The selected-tab highlight is fixed at call time, so selecting another tab later does not
     * move the BUTTON colour to it.
     */
    public static void styleTabbedPane(JTabbedPane tabs) {
        if (tabs == null) return;
        tabs.setOpaque(true);
        tabs.setBackground(BG);
        tabs.setForeground(TEXT);

        // Best-effort: apply to existing tabs (tabs added later will be unstyled)
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.setForegroundAt(i, TEXT);
            tabs.setBackgroundAt(i, (i == tabs.getSelectedIndex()) ? BUTTON : PANEL_DARK);
        }
    }

}
