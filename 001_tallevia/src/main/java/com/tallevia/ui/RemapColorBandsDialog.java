/*
 * Builds a modal dialog that counts, for the chosen FF14 band (or all four) and AUX slot, how many
 * 4x8 blocks hold each palette index. It shows one radio row per index found, and on Apply
 * rewrites that index to the "To" swatch's colour in every matching block. Changing the band or
 * slot rebuilds the list and clears the chosen "from" colour. Apply reads both combos again at
 * click time. A block is addressed by its left pixel bx*4 and the first line of its band, by*8 +
 * band*2.
 */
package com.tallevia.ui;

import com.tallevia.model.PictureInfo;
import com.tallevia.model.Plus4Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * "Remap Color Bands" dialog. Lists which colours the DFLI blocks use in one AUX slot of one FF14
 * band (or of all four bands), and rewrites one of them ("from") to a palette colour ("to") in
 * every block of those bands that holds it.
 */
public class RemapColorBandsDialog extends JDialog {

    /**
     * Counts read this picture, and Apply writes into it directly.
     */
    private final PictureInfo pic;
    /**
     * Runs once before Apply writes; the caller pushes its undo snapshot there. Cancel never runs
     * it.
     */
    private final Runnable beforeApply;

    /** Index 0 is all bands; index b + 1 is FF14 band b. */
    private final JComboBox<String> cbBand = new JComboBox<>(new String[]{
            "All bands", "Band 0 (lines 0-1)", "Band 1 (lines 2-3)", "Band 2 (lines 4-5)", "Band 3 (lines 6-7)"});
    /** Index 0 is AUX0, index 1 is AUX1, as in PictureInfo.setAuxColorAt. */
    private final JComboBox<String> cbSlot = new JComboBox<>(new String[]{"AUX0", "AUX1"});
    /**
     * Holds the target index that Apply writes; its callback rewrites lblToHex as $XX whenever a
     * new index arrives.
     */
    private final RecolorBlockDialog.Swatch swTo;
    private final JButton btnApply = new JButton("Apply");
    private final JButton btnCancel = new JButton("Cancel");

    private final JLabel lblToHex = new JLabel();
    private final JPanel usedList = new JPanel(new GridLayout(0, 1, 2, 2));
    /**
     * -1 means no "from" colour is chosen. Every rebuild resets it, so a choice made for another
     * band or slot is never applied.
     */
    private int fromIndex = -1;

    public RemapColorBandsDialog(Frame owner, PictureInfo pic, Runnable beforeApply) {
        super(owner, "Remap Color Bands", Dialog.ModalityType.APPLICATION_MODAL);
        this.pic = pic;
        this.beforeApply = beforeApply;
        swTo = new RecolorBlockDialog.Swatch(0, idx -> lblToHex.setText(String.format("$%02X", idx)));
        lblToHex.setText("$00");

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        top.add(new JLabel("FF14 band:"));
        top.add(cbBand);
        top.add(new JLabel("Slot:"));
        top.add(cbSlot);
        root.add(top, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(usedList);
        scroll.setBorder(BorderFactory.createTitledBorder("Used colors (from)"));
        scroll.setPreferredSize(new Dimension(420, 260));
        root.add(scroll, BorderLayout.CENTER);

        JPanel south = new JPanel(new BorderLayout(8, 4));
        JPanel to = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        to.add(new JLabel("To:"));
        to.add(swTo);
        to.add(lblToHex);
        south.add(to, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> applyAndClose());
        buttons.add(btnCancel);
        buttons.add(btnApply);
        south.add(buttons, BorderLayout.SOUTH);
        root.add(south, BorderLayout.SOUTH);

        // Either combo change re-counts the list. The call at the end fills the list once before
        // the dialog is packed and shown.
        cbBand.addActionListener(e -> rebuildUsedList());
        cbSlot.addActionListener(e -> rebuildUsedList());
        rebuildUsedList();

        setContentPane(root);
        pack();
        setLocationRelativeTo(owner);
    }

    /** Counts, per colour, the blocks of the chosen band(s) whose chosen slot holds it. */
    private Map<Integer, Integer> countUsedColors() {
        // TreeMap keeps the keys in ascending palette order, so the rows appear sorted by index.
        Map<Integer, Integer> counts = new TreeMap<>();
        int slot = cbSlot.getSelectedIndex();
        for (int band : selectedBands()) {
            for (int by = 0; by < 25; by++) {
                for (int bx = 0; bx < 40; bx++) {
                    // Each block is sampled at its top-left pixel on the band's first line; for
                    // example bx=3, by=2, band 1 reads pixel (12, 18). With "All bands" a block is
                    // counted once per band, so the counts add up to 4000 instead of 1000.
                    int idx = pic.getAuxColorsAt(bx * 4, by * 8 + band * 2)[slot];
                    counts.merge(idx, 1, Integer::sum);
                }
            }
        }
        return counts;
    }

    private int[] selectedBands() {
        int sel = cbBand.getSelectedIndex();
        // Index 0 (and -1 when nothing is selected) gives all four bands; for example index 3
        // ("Band 2") gives {2}.
        return sel <= 0 ? new int[]{0, 1, 2, 3} : new int[]{sel - 1};
    }

    private void rebuildUsedList() {
        usedList.removeAll();
        fromIndex = -1;
        // A fresh group each rebuild keeps only the current rows mutually exclusive.
        ButtonGroup group = new ButtonGroup();
        for (Map.Entry<Integer, Integer> e : countUsedColors().entrySet()) {
            int idx = e.getKey();
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
            JPanel sw = new JPanel();
            sw.setPreferredSize(new Dimension(24, 16));
            sw.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            sw.setBackground(Plus4Palette.getColor(idx));
            // Reads, for example, "$32  12 blocks".
            JRadioButton rb = new JRadioButton(String.format("$%02X  %d blocks", idx, e.getValue()));
            rb.addActionListener(ev -> fromIndex = idx);
            group.add(rb);
            row.add(rb);
            row.add(sw);
            usedList.add(row);
        }
        // The rows were removed and added after layout, so the panel must be laid out and painted
        // again to show them.
        usedList.revalidate();
        usedList.repaint();
    }

    /** Without a "from" colour there is nothing to rewrite, so the dialog just closes. */
    private void applyAndClose() {
        // With no row picked, nothing is written and beforeApply is not run, so no undo snapshot
        // is pushed.
        if (fromIndex >= 0) {
            if (beforeApply != null) beforeApply.run();
            int slot = cbSlot.getSelectedIndex();
            int to = swTo.getIndex();
            for (int band : selectedBands()) {
                for (int by = 0; by < 25; by++) {
                    for (int bx = 0; bx < 40; bx++) {
                        int y = by * 8 + band * 2;
                        // Only entries equal to fromIndex change. If "to" equals "from", the
                        // values stay the same, but beforeApply has still run.
                        if (pic.getAuxColorsAt(bx * 4, y)[slot] == fromIndex) {
                            pic.setAuxColorAt(bx * 4, y, slot, to);
                        }
                    }
                }
            }
        }
        // Both paths close the dialog.
        dispose();
    }
}
