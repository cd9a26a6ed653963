package com.tallevia.ui;

import com.tallevia.model.PictureInfo;
import com.tallevia.model.Plus4Palette;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that fills the selection with one color or a two-channel pattern, writing straight
 * into pic. Channel ids 0..3 are also the 2-bit pixel codes. Codes 0 and 3 show the per-scanline
 * FF15/FF16 colors, and codes 1 and 2 show the AUX1/AUX0 colors, which the collision scan treats
 * as one pair per 4x2 cell.
 */
public class FillDitherDialog extends JDialog {

	private final PictureInfo pic;
	// Optional external selection mask from the canvas.
	// When provided, this restricts the allowed fill region.
	private final FillSelectionMask externalSelectionMask;


	// Hooks run before and after the fill is applied.
	private final Runnable beforeApply;
	private final Runnable afterApply;
	private final boolean compactUi;
	private final boolean startInDitherMode;
	private final boolean lockModeUi;

	// ---------- Types ----------
	/**
	 * Optional external selection mask, usable when the dialog is invoked from the main canvas.
	 * If provided, it restricts the region where the fill/dither operation is allowed.
	 */
	public static final class FillSelectionMask {
		public final boolean hasRect;
		public final int x0, y0, x1, y1; // inclusive

		public final boolean hasMask;
		public final boolean[][] mask; // [y][x], size H x W

		/**
		 * Corners are normalized, so the rectangle may be given in any corner order. With hasRect
		 * false the coordinates are zero and every point is inside.
		 */
		public FillSelectionMask(boolean hasRect, int x0, int y0, int x1, int y1) {
			this.hasRect = hasRect;
			this.hasMask = false;
			this.mask = null;
			if (hasRect) {
				this.x0 = Math.min(x0, x1);
				this.y0 = Math.min(y0, y1);
				this.x1 = Math.max(x0, x1);
				this.y1 = Math.max(y0, y1);
			} else {
				this.x0 = 0;
				this.y0 = 0;
				this.x1 = 0;
				this.y1 = 0;
			}
		}

		/**
		 * A null mask leaves both flags false, so isInside accepts every point.
		 */
		public FillSelectionMask(boolean[][] mask) {
			this.hasRect = false;
			this.x0 = 0;
			this.y0 = 0;
			this.x1 = 0;
			this.y1 = 0;
			this.mask = mask;
			this.hasMask = (mask != null);
		}

		/**
		 * The mask wins over the rectangle. It is indexed [y][x] with its width taken from row 0,
		 * and points off the mask are outside.
		 */
		public boolean isInside(int x, int y) {
			if (hasMask && mask != null) {
				if (y < 0 || y >= mask.length) return false;
				if (mask.length <= 0) return false;
				if (x < 0 || x >= mask[0].length) return false;
				return mask[y][x];
			}
			if (!hasRect) return true;
			return x >= x0 && x <= x1 && y >= y0 && y <= y1;
		}
	}

	// ==========================
	//  Modi & Auswahl (lokal)
	// ==========================
	private enum Mode {
		COLOR,
		DITHER
	}

	private enum DitherPattern {
		// Checkerboard, Bayer 4x4, striped, pseudo-noise ordered, cross hatch, zigzag
		CHESSBOARD, BAYER_4x4, STRIPED, PSEUDO_NOISE, CROSS_HATCH, ZIGZAG
	}

	/**
	 * Ids are in declaration order 0..3, so values() lists the combo entries in id order. The id
	 * is also the 2-bit pixel code written on apply.
	 */
	private enum PaintChannel {
		FF15(0, "FF15 (BG)"),
		AUX1(1, "AUX1 (slot1)"),
		AUX0(2, "AUX0 (slot0)"),
		FF16(3, "FF16 (MC1)");

		final int chanId;
		final String label;

		PaintChannel(int id, String label) {
			this.chanId = id;
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private Mode mode = Mode.COLOR;
	private DitherPattern pattern = DitherPattern.CHESSBOARD;
	private PaintChannel colorChannel = PaintChannel.AUX0; // color fill channel
	private int colorIndex = 0; // single color index
	private PaintChannel ditherChannelA = PaintChannel.AUX0; // dither channel A
	private PaintChannel ditherChannelB = PaintChannel.AUX1; // dither channel B
	private int ditherColorA = 0;
	private int ditherColorB = 0x71;
	// Local selection state (independent from main window tools)
	private boolean rectHasSelection = false;
	private int rectX0, rectY0, rectX1, rectY1;
	private boolean[][] freehandMask = null; // H x W
	private boolean hasFreehandSelection = false;
	private final List<Point> freehandPoints = new ArrayList<>();
	// Preview
	private SelectionPreviewPanel selectionPreviewPanel;
	// UI elements
	private JRadioButton rbModeColor, rbModeDither;
	private JComboBox<PaintChannel> cbColorChannel;
	private JComboBox<PaintChannel> cbDitherChannelA, cbDitherChannelB;
	private Swatch swColorSingle;
	private Swatch swDitherA, swDitherB;
	private JRadioButton rbPatternChess, rbPatternBayer, rbPatternStriped;
	private JRadioButton rbPatternZigzag, rbPatternNoise, rbPatternCross;
	private PatternPreviewStrip patternPreviewStrip;
	private JRadioButton rbSelFreehand, rbSelRect;
	private JCheckBox cbWarnCollisions;
	/**
	 * Static, so the last checkbox state carries over to every later dialog in the same run, and
	 * loading project state changes it for all of them.
	 */
	private static boolean warnCollisionsRemembered = true;
	// ==========================
	//  Collision preview (scan last apply)
	// ==========================
	private boolean hasCollisions = false;
	private boolean safeModeRequested = false; // fill only safe subset (no outside change)
	private boolean[][] safeApplyMask = null; // [y][x] true if pixel may be applied (inside selection)
	// (GREEN region). Used when safeModeRequested==true
	private List<Point> collisionPixels = new ArrayList<>(); // coords (GREEN) with potential outside changes
	/**
	 * Filled only in DITHER mode. A point can appear in both subsets.
	 */
	private List<Point> collisionPixelsFF = new ArrayList<>(); // subset caused by FF15/FF16 changes
	private List<Point> collisionPixelsAUX = new ArrayList<>(); // subset caused by AUX0/AUX1 changes
	private Consumer<List<Point>> collisionOverlaySink;

	public boolean hasCollisionOverlay() {
		return hasCollisions && collisionPixels != null && !collisionPixels.isEmpty();
	}

	/**
	 * Returns a copy, so callers cannot change the list the Safe Mode mask is built from.
	 */
	public List<Point> getLastCollisionPixels() {
		if (collisionPixels == null || collisionPixels.isEmpty()) {
			return Collections.emptyList();
		}
		return new ArrayList<Point>(collisionPixels);
	}

	// Safe-mode safe-apply mask utility
	private void ensureSafeApplyMask(int W, int H) {
		// Reallocates only on a size change, so callers must clear it. A mask with zero rows
		// cannot be passed here.
		if (safeApplyMask == null || safeApplyMask.length != H || safeApplyMask[0].length != W) {
			safeApplyMask = new boolean[H][W];
		}
	}

	private void clearSafeApplyMask(int W, int H) {
		ensureSafeApplyMask(W, H);
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				safeApplyMask[y][x] = false;
			}
		}
	}

	// 3-button selector in the order: OK / Safe Mode / Cancel
	// Returns: 0=OK, 1=SAFE, 2=CANCEL (also 2 when user closes the dialog)
	private int showCollisionActionSelector(String message) {
		// The array lets the button lambdas write the result. It starts at 2 so closing the window
		// counts as Cancel.
		final int[] result = new int[] { 2 };

		final JDialog dlg = new JDialog(this, "Fill / Pattern collisions", true);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		JLabel txt = new JLabel("<html><div style='text-align:center;'>" + message.replace("\n", "<br>") + "</div></html>");
		txt.setFont(txt.getFont().deriveFont(Font.BOLD, 13f));

		JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));
		JButton bOk = new JButton("OK");
		JButton bSafe = new JButton("Safe Mode");
		JButton bCancel = new JButton("Cancel");

		for (JButton b : new JButton[] { bOk, bSafe, bCancel }) {
			b.setFocusPainted(false);
			b.setPreferredSize(new Dimension(240, 31));
			b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
			grid.add(b);
		}

		bOk.addActionListener(e -> {
			result[0] = 0;
			dlg.dispose();
		});
		bSafe.addActionListener(e -> {
			result[0] = 1;
			dlg.dispose();
		});
		bCancel.addActionListener(e -> {
			result[0] = 2;
			dlg.dispose();
		});

		JPanel root = new JPanel(new BorderLayout(8, 8));
		root.setBorder(new EmptyBorder(8, 8, 8, 8));
		root.add(txt, BorderLayout.NORTH);
		root.add(grid, BorderLayout.CENTER);

		dlg.setContentPane(root);
		dlg.pack();
		// Place the dialog at the top-left corner of this FillDitherDialog
		Point p = this.getLocationOnScreen();
		// getLocationOnScreen requires this dialog to be showing. Calls come from the Apply
		// button, which guarantees that.
		dlg.setLocation(p.x, p.y);
		// Modal: this blocks until a button disposes the dialog or it is closed.
		dlg.setVisible(true);

		return result[0];
	}

	// ==========================
	//  Konstruktor
	// ==========================
	public FillDitherDialog(Window owner, PictureInfo pic, Runnable beforeApply, Runnable afterApply) {
		this(owner, pic, null, beforeApply, afterApply, null, false, false, false);
	}

	public FillDitherDialog(Window owner, PictureInfo pic, FillSelectionMask selectionMask, Runnable beforeApply, Runnable afterApply) {
		this(owner, pic, selectionMask, beforeApply, afterApply, null, false, false, false);
	}

	public FillDitherDialog(Window owner, PictureInfo pic, FillSelectionMask selectionMask, Runnable beforeApply, Runnable afterApply, Consumer<List<Point>> collisionOverlaySink) {
		this(owner, pic, selectionMask, beforeApply, afterApply, collisionOverlaySink, false, false, false);
	}

	public FillDitherDialog(Window owner, PictureInfo pic, FillSelectionMask selectionMask, Runnable beforeApply, Runnable afterApply, Consumer<List<Point>> collisionOverlaySink,
			boolean compactUi, boolean startInDitherMode, boolean lockModeUi) {
		super(owner, compactUi ? (startInDitherMode ? "Fill with Pattern" : "Fill with Color") : "Fill / Dither", ModalityType.APPLICATION_MODAL);
		this.pic = pic;
		this.externalSelectionMask = selectionMask;
		this.beforeApply = beforeApply;
		this.afterApply = afterApply;
		this.collisionOverlaySink = collisionOverlaySink;
		this.compactUi = compactUi;
		this.startInDitherMode = startInDitherMode;
		this.lockModeUi = lockModeUi;
		// Set before buildUi, which reads mode to preselect the radio buttons and, when locked, to
		// pick which panel to show.
		this.mode = startInDitherMode ? Mode.DITHER : Mode.COLOR;
		buildUi();
		pack();
		if (compactUi) {
			// Compact dialogs get a fixed size per mode and keep their default location. Only the
			// full dialog is centred on the owner.
			Dimension compactSize = startInDitherMode ? new Dimension(376, 399) : new Dimension(380, 220);
			setMinimumSize(compactSize);
			setPreferredSize(compactSize);
			setSize(compactSize);
		} else {
			setMinimumSize(new Dimension(520, 380));
		}
		if (!compactUi) {
			setLocationRelativeTo(owner);
		}
	}

	// ==========================
	//  UI
	// ==========================
	private void buildUi() {
		JPanel root = new JPanel(new BorderLayout(8, 8));
		root.setBorder(new EmptyBorder(10, 10, 10, 10));
		// LEFT: Mode + Settings
		JPanel modePanel = new JPanel();
		modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.Y_AXIS));
		modePanel.setBorder(BorderFactory.createTitledBorder("Fill mode"));
		rbModeColor = new JRadioButton("Fill with Color");
		rbModeDither = new JRadioButton("Fill with Pattern");
		ButtonGroup gMode = new ButtonGroup();
		gMode.add(rbModeColor);
		gMode.add(rbModeDither);
		rbModeColor.setSelected(mode == Mode.COLOR);
		rbModeDither.setSelected(mode == Mode.DITHER);
		modePanel.add(rbModeColor);
		modePanel.add(rbModeDither);
		// Panel for simple color fill
		JPanel colorPanel = new JPanel();
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.Y_AXIS));
		colorPanel.setBorder(BorderFactory.createTitledBorder("Fill with Color"));
		JPanel slotPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		slotPanel.add(new JLabel("Target paint channel:"));
		cbColorChannel = new JComboBox<>(PaintChannel.values());
		cbColorChannel.setSelectedItem(colorChannel);
		slotPanel.add(cbColorChannel);

		JPanel swColorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		swColorPanel.add(new JLabel("Fill color:"));
		swColorSingle = new Swatch(colorIndex, idx -> colorIndex = idx);
		swColorPanel.add(swColorSingle);
		colorPanel.add(slotPanel);
		colorPanel.add(swColorPanel);
		// Panel for dithering mode
		JPanel ditherPanel = new JPanel();
		ditherPanel.setLayout(new BoxLayout(ditherPanel, BoxLayout.Y_AXIS));
		ditherPanel.setBorder(BorderFactory.createTitledBorder("Fill with Pattern"));
		// Pattern type
		JPanel patternPanel = new JPanel();
		patternPanel.setLayout(new BoxLayout(patternPanel, BoxLayout.Y_AXIS));
		// Padding rechts
		patternPanel.setBorder(new EmptyBorder(0, 0, 0, 10));
		patternPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		patternPanel.add(Box.createVerticalStrut(4)); // oben ein bisschen Luft
		rbPatternChess = new JRadioButton("Chessboard", true);
		rbPatternBayer = new JRadioButton("Scrambled Bayer");
		rbPatternStriped = new JRadioButton("Striped");
		rbPatternZigzag = new JRadioButton("Zigzag");
		rbPatternNoise = new JRadioButton("Pseudo-noise ordered");
		rbPatternCross = new JRadioButton("Cross hatch");
		ButtonGroup gPattern = new ButtonGroup();
		gPattern.add(rbPatternChess);
		gPattern.add(rbPatternBayer);
		gPattern.add(rbPatternStriped);
		gPattern.add(rbPatternZigzag);
		gPattern.add(rbPatternNoise);
		gPattern.add(rbPatternCross);

		// 2 columns (compact vertical height)
		JPanel patternGrid = new JPanel(new GridLayout(0, 2, 6, 2));
		patternGrid.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Tight margins for the pattern radio buttons
		Insets tight = new Insets(1, 1, 1, 1);
		rbPatternChess.setMargin(tight);
		rbPatternBayer.setMargin(tight);
		rbPatternStriped.setMargin(tight);
		rbPatternNoise.setMargin(tight);
		rbPatternCross.setMargin(tight);

		patternGrid.add(rbPatternChess);
		patternGrid.add(rbPatternBayer);
		patternGrid.add(rbPatternStriped);
		patternGrid.add(rbPatternZigzag);
		patternGrid.add(rbPatternNoise);
		patternGrid.add(rbPatternCross);

		patternPanel.add(patternGrid);
		patternPanel.add(Box.createVerticalStrut(6));

		// Preview strip below the pattern selection
		JPanel patternPreviewPanel = new JPanel(new BorderLayout(0, 2));
		patternPreviewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		patternPreviewPanel.setOpaque(false);

		JLabel lblPatternPreview = new JLabel("Pattern preview");
		lblPatternPreview.setHorizontalAlignment(SwingConstants.LEFT);
		lblPatternPreview.setAlignmentX(Component.LEFT_ALIGNMENT);
		patternPreviewStrip = new PatternPreviewStrip();
		patternPreviewStrip.setAlignmentX(Component.LEFT_ALIGNMENT);

		patternPreviewPanel.add(lblPatternPreview, BorderLayout.NORTH);
		patternPreviewPanel.add(patternPreviewStrip, BorderLayout.CENTER);
		patternPanel.add(patternPreviewPanel);
		patternPanel.add(Box.createVerticalStrut(6));

		// Two channels (A/B) condensed in two rows
		JPanel channelsPanel = new JPanel(new GridLayout(2, 2, 4, 2));
		channelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel chanAPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		chanAPanel.add(new JLabel("Channel A:"));
		cbDitherChannelA = new JComboBox<>(PaintChannel.values());
		cbDitherChannelA.setSelectedItem(ditherChannelA);
		chanAPanel.add(cbDitherChannelA);
		chanAPanel.add(Box.createHorizontalStrut(10));
		chanAPanel.add(new JLabel("Color A:"));
		swDitherA = new Swatch(ditherColorA, idx -> ditherColorA = idx);
		chanAPanel.add(swDitherA);

		JPanel chanBPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		chanBPanel.add(new JLabel("Channel B:"));
		cbDitherChannelB = new JComboBox<>(PaintChannel.values());
		cbDitherChannelB.setSelectedItem(ditherChannelB);
		chanBPanel.add(cbDitherChannelB);
		chanBPanel.add(Box.createHorizontalStrut(10));
		chanBPanel.add(new JLabel("Color B:"));
		swDitherB = new Swatch(ditherColorB, idx -> ditherColorB = idx);
		chanBPanel.add(swDitherB);

		channelsPanel.add(chanAPanel);
		channelsPanel.add(chanBPanel);
		// Make parents natural width and left aligned
		patternPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		channelsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Prevent BoxLayout from stretching both panels based on preview strip width
		patternPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, patternPanel.getPreferredSize().height));
		channelsPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, channelsPanel.getPreferredSize().height));

		ditherPanel.add(patternPanel);
		ditherPanel.add(channelsPanel);

		// LEFT: Selection panel (freehand, rectangle)
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
		selectionPanel.setBorder(BorderFactory.createTitledBorder("Selection (local to this tool)"));

		rbSelFreehand = new JRadioButton("Freehand selection (polygon)");
		rbSelRect = new JRadioButton("Rectangle selection");
		ButtonGroup gSel = new ButtonGroup();
		gSel.add(rbSelFreehand);
		gSel.add(rbSelRect);
		// Default: rectangle selection (local)
		rbSelRect.setSelected(true);

		selectionPanel.add(rbSelFreehand);
		selectionPanel.add(rbSelRect);
		selectionPreviewPanel = new SelectionPreviewPanel();
		selectionPanel.add(selectionPreviewPanel);
		// Warn toggle
		cbWarnCollisions = new JCheckBox("Warn and mark collisions on canvas (can be aborted)", warnCollisionsRemembered);
		JPanel collisionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		collisionPanel.add(cbWarnCollisions);
		// Left-align the panels and cap their height at the preferred size
		modePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		colorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		ditherPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		selectionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		collisionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Each cap uses the preferred height at this point, so the panel contents must already be
		// added. This stops the vertical BoxLayout from stretching panels taller than their
		// contents.
		modePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, modePanel.getPreferredSize().height));
		colorPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, colorPanel.getPreferredSize().height));
		ditherPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, ditherPanel.getPreferredSize().height));
		selectionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, selectionPanel.getPreferredSize().height));
		collisionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, collisionPanel.getPreferredSize().height));
		JPanel left = new JPanel();
		left.setLayout(new BoxLayout(left, BoxLayout.Y_AXIS));
		left.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The mode radios are hidden only when the UI is both compact and locked. lockModeUi alone
		// has no effect.
		if (!compactUi || !lockModeUi) {
			left.add(modePanel);
			left.add(Box.createVerticalStrut(8));
		}
		if (compactUi && lockModeUi) {
			if (mode == Mode.COLOR) {
				left.add(colorPanel);
				left.add(Box.createVerticalStrut(8));
			} else {
				left.add(ditherPanel);
				left.add(Box.createVerticalStrut(8));
			}
		} else {
			left.add(colorPanel);
			left.add(Box.createVerticalStrut(8));
			left.add(ditherPanel);
			left.add(Box.createVerticalStrut(8));
		}
		// The local selection controls exist only in the full layout. Compact dialogs depend on
		// the external mask or the whole canvas.
		if (!compactUi) {
			left.add(selectionPanel);
			left.add(Box.createVerticalStrut(4));
		}
		left.add(collisionPanel);

		// ===== Buttons =====
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
		JButton btnCancel = new JButton("Cancel");
		JButton btnOk = new JButton("Apply");
		// Cancel disposes without running either hook.
		btnCancel.addActionListener(e -> dispose());
		btnOk.addActionListener(e -> onApply());

		btnPanel.add(btnCancel);
		btnPanel.add(btnOk);

		// Listener
		rbModeColor.addActionListener(e -> mode = Mode.COLOR);
		rbModeDither.addActionListener(e -> mode = Mode.DITHER);
		cbColorChannel.addActionListener(e -> {
			PaintChannel sel = (PaintChannel) cbColorChannel.getSelectedItem();
			if (sel != null) {
				colorChannel = sel;
			}
		});
		cbDitherChannelA.addActionListener(e -> {
			PaintChannel sel = (PaintChannel) cbDitherChannelA.getSelectedItem();
			if (sel != null) {
				ditherChannelA = sel;
			}
		});
		cbDitherChannelB.addActionListener(e -> {
			PaintChannel sel = (PaintChannel) cbDitherChannelB.getSelectedItem();
			if (sel != null) {
				ditherChannelB = sel;
			}
		});
		rbPatternChess.addActionListener(e -> {
			pattern = DitherPattern.CHESSBOARD;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		rbPatternBayer.addActionListener(e -> {
			pattern = DitherPattern.BAYER_4x4;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		rbPatternStriped.addActionListener(e -> {
			pattern = DitherPattern.STRIPED;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		rbPatternZigzag.addActionListener(e -> {
			pattern = DitherPattern.ZIGZAG;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		rbPatternNoise.addActionListener(e -> {
			pattern = DitherPattern.PSEUDO_NOISE;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		rbPatternCross.addActionListener(e -> {
			pattern = DitherPattern.CROSS_HATCH;
			if (patternPreviewStrip != null) {
				patternPreviewStrip.repaint();
			}
		});
		// Selection radio buttons: reset selection
		rbSelRect.addActionListener(e -> {
			// Switching to rectangle drops the freehand selection. The mask array is kept but
			// ignored while hasFreehandSelection is false.
			hasFreehandSelection = false;
			freehandPoints.clear();
			if (selectionPreviewPanel != null) {
				selectionPreviewPanel.repaint();
			}
		});
		rbSelFreehand.addActionListener(e -> {
			rectHasSelection = false;
			if (selectionPreviewPanel != null) {
				selectionPreviewPanel.repaint();
			}
		});
		if (compactUi) {
			JPanel compactBody = new JPanel(new BorderLayout(0, 8));
			compactBody.add(left, BorderLayout.CENTER);
			compactBody.add(btnPanel, BorderLayout.SOUTH);
			root.add(compactBody, BorderLayout.CENTER);
		} else {
			root.add(left, BorderLayout.WEST);
			root.add(btnPanel, BorderLayout.SOUTH);
		}
		setContentPane(root);
	}

	/**
	 * Unknown or null names fall back to the field defaults, since valueOf throws for both and the
	 * throw is caught. Color indices are masked to 0..255.
	 */
	public void setInitialProjectState(ProjectIoService.ProjectFillPatternState state) {
		if (state == null) {
			return;
		}

		try {
			this.mode = Mode.valueOf(state.mode);
		} catch (Exception ignored) {
			this.mode = Mode.COLOR;
		}

		try {
			this.pattern = DitherPattern.valueOf(state.pattern);
		} catch (Exception ignored) {
			this.pattern = DitherPattern.CHESSBOARD;
		}

		try {
			this.colorChannel = PaintChannel.valueOf(state.colorChannel);
		} catch (Exception ignored) {
			this.colorChannel = PaintChannel.AUX0;
		}

		this.colorIndex = state.colorIndex & 0xFF;

		try {
			this.ditherChannelA = PaintChannel.valueOf(state.ditherChannelA);
		} catch (Exception ignored) {
			this.ditherChannelA = PaintChannel.AUX0;
		}

		try {
			this.ditherChannelB = PaintChannel.valueOf(state.ditherChannelB);
		} catch (Exception ignored) {
			this.ditherChannelB = PaintChannel.AUX1;
		}

		this.ditherColorA = state.ditherColorA & 0xFF;
		this.ditherColorB = state.ditherColorB & 0xFF;
		warnCollisionsRemembered = state.warnCollisions;

		// A locked compact dialog keeps the mode it was opened in, whatever the stored state says.
		if (compactUi && lockModeUi) {
			this.mode = startInDitherMode ? Mode.DITHER : Mode.COLOR;
		}
		syncProjectStateToUi();
	}

	/**
	 * Reads the widgets first so the exported state matches what the user sees.
	 */
	public ProjectIoService.ProjectFillPatternState exportProjectState() {
		syncUiToProjectFields();
		return new ProjectIoService.ProjectFillPatternState(
				mode.name(),
				pattern.name(),
				colorChannel.name(),
				colorIndex,
				ditherChannelA.name(),
				ditherChannelB.name(),
				ditherColorA,
				ditherColorB,
				cbWarnCollisions != null ? cbWarnCollisions.isSelected() : warnCollisionsRemembered
		);
	}

	private void syncUiToProjectFields() {
		if (rbModeDither != null && rbModeDither.isSelected()) {
			mode = Mode.DITHER;
		} else {
			mode = Mode.COLOR;
		}

		if (rbPatternBayer != null && rbPatternBayer.isSelected()) {
			pattern = DitherPattern.BAYER_4x4;
		} else if (rbPatternStriped != null && rbPatternStriped.isSelected()) {
			pattern = DitherPattern.STRIPED;
		} else if (rbPatternZigzag != null && rbPatternZigzag.isSelected()) {
			pattern = DitherPattern.ZIGZAG;
		} else if (rbPatternNoise != null && rbPatternNoise.isSelected()) {
			pattern = DitherPattern.PSEUDO_NOISE;
		} else if (rbPatternCross != null && rbPatternCross.isSelected()) {
			pattern = DitherPattern.CROSS_HATCH;
		} else {
			// If no pattern radio is selected, the pattern falls back to CHESSBOARD.
			pattern = DitherPattern.CHESSBOARD;
		}

		Object cc = (cbColorChannel != null) ? cbColorChannel.getSelectedItem() : null;
		if (cc instanceof PaintChannel) {
			colorChannel = (PaintChannel) cc;
		}

		Object ca = (cbDitherChannelA != null) ? cbDitherChannelA.getSelectedItem() : null;
		if (ca instanceof PaintChannel) {
			ditherChannelA = (PaintChannel) ca;
		}

		Object cb = (cbDitherChannelB != null) ? cbDitherChannelB.getSelectedItem() : null;
		if (cb instanceof PaintChannel) {
			ditherChannelB = (PaintChannel) cb;
		}

		if (swColorSingle != null) {
			colorIndex = swColorSingle.getIndex() & 0xFF;
		}
		if (swDitherA != null) {
			ditherColorA = swDitherA.getIndex() & 0xFF;
		}
		if (swDitherB != null) {
			ditherColorB = swDitherB.getIndex() & 0xFF;
		}
		if (cbWarnCollisions != null) {
			warnCollisionsRemembered = cbWarnCollisions.isSelected();
		}
	}

	private void syncProjectStateToUi() {
		if (rbModeColor != null && rbModeDither != null) {
			rbModeColor.setSelected(mode == Mode.COLOR);
			rbModeDither.setSelected(mode == Mode.DITHER);
		}

		if (cbColorChannel != null) {
			cbColorChannel.setSelectedItem(colorChannel);
		}
		if (cbDitherChannelA != null) {
			cbDitherChannelA.setSelectedItem(ditherChannelA);
		}
		if (cbDitherChannelB != null) {
			cbDitherChannelB.setSelectedItem(ditherChannelB);
		}

		if (swColorSingle != null) {
			swColorSingle.setIndex(colorIndex);
		}
		if (swDitherA != null) {
			swDitherA.setIndex(ditherColorA);
		}
		if (swDitherB != null) {
			swDitherB.setIndex(ditherColorB);
		}

		if (rbPatternChess != null) {
			rbPatternChess.setSelected(pattern == DitherPattern.CHESSBOARD);
		}
		if (rbPatternBayer != null) {
			rbPatternBayer.setSelected(pattern == DitherPattern.BAYER_4x4);
		}
		if (rbPatternStriped != null) {
			rbPatternStriped.setSelected(pattern == DitherPattern.STRIPED);
		}
		if (rbPatternZigzag != null) {
			rbPatternZigzag.setSelected(pattern == DitherPattern.ZIGZAG);
		}
		if (rbPatternNoise != null) {
			rbPatternNoise.setSelected(pattern == DitherPattern.PSEUDO_NOISE);
		}
		if (rbPatternCross != null) {
			rbPatternCross.setSelected(pattern == DitherPattern.CROSS_HATCH);
		}
		if (cbWarnCollisions != null) {
			cbWarnCollisions.setSelected(warnCollisionsRemembered);
		}
		if (patternPreviewStrip != null) {
			patternPreviewStrip.repaint();
		}
	}

	// ==========================
	//  Apply
	// ==========================
	private void onApply() {
		// Remembered before the scan, so an aborted apply still keeps the checkbox state.
		warnCollisionsRemembered = cbWarnCollisions.isSelected();

		// Reset collision state for this apply attempt
		collisionPixels.clear();
		collisionPixelsFF.clear();
		collisionPixelsAUX.clear();
		hasCollisions = false;
		safeModeRequested = false;
		// Collision and Safe Mode state from a previous attempt must not leak into this one. With
		// warnings off, Safe Mode is never active.
		safeApplyMask = null;

		// Optional collision precheck
		if (cbWarnCollisions.isSelected()) {
			boolean abort = scanForCollisionsAndMaybeAbort();
			if (abort) {
				return;
			}
		}

		// Runs only after the scan passed, so Cancel in the collision prompt never triggers the
		// hooks.
		if (beforeApply != null) {
			beforeApply.run();
		}
		if (mode == Mode.COLOR) {
			applyColorFill();
		} else {
			applyDitherFill();
		}
		if (afterApply != null) {
			afterApply.run();
		}
		dispose();
	}

	// ==========================
	//  Collision scan (Plus/4)
	// ==========================
	// Simulates the current fill/dither operation and counts pixels whose visible (ACT)
	// color index would change, inside and outside the fill region.
	// Outside pixels are stored in collisionPixels (in dither mode also split by
	// FF15/FF16 and AUX0/AUX1 cause).
	// If any outside pixel would change, the user chooses OK, Safe Mode or Cancel.
	// Safe Mode applies only inside pixels whose line/cell causes no outside change.
	//
	// Return value:
	//   false => continue normally
	//   true  => user wants to abort apply
	private boolean scanForCollisionsAndMaybeAbort() {
		if (pic == null) {
			return false;
		}
		// The width is fixed at 160 logical pixels. Height is capped at 200 rows, so a taller
		// picture is neither scanned nor filled below row 199.
		int W = 160;
		int H = Math.min(200, pic.getYs());
		if (H <= 0) {
			return false;
		}
		// Row extent of the fill region (external mask combined with the local
		// freehand or rectangle selection). FF15/FF16 only change within it.
		int[] rowRange = computeSelectedRowRange(H);
		// At scan time safeApplyMask is null, so this range equals the one applyColorFill later
		// derives from the effective region. If nothing is selected, rowRange is null and no FF
		// row is counted as changed.
		int yMin = 0, yMax = H - 1;
		if (rowRange != null) {
			yMin = rowRange[0];
			yMax = rowRange[1];
		}
		byte[] ff15Line = pic.getFF15Line();
		byte[] ff16Line = pic.getFF16Line();
		// Cache original AUX colors per 4x2 cell (visible ACT depends on AUX for MC pixels).
		// AUX channels are per block (4x2), so we cache per cell.
		boolean touchesAuxColor = false;
		boolean touchesAuxDither = false;
		if (mode == Mode.COLOR) {
			int chanId = colorChannel.chanId & 3;
			touchesAuxColor = (chanId == 1 || chanId == 2); // AUX1 / AUX0
		} else {
			int aId = ditherChannelA.chanId & 3;
			int bId = ditherChannelB.chanId & 3;
			touchesAuxDither = (aId == 1 || aId == 2) || (bId == 1 || bId == 2);
		}
		// 160 / 4 = 40 cells across. (H + 1) / 2 rounds up, so H = 199 gives 100 cell rows and the
		// last one is half height.
		int cellsW = W / 4; // 40
		int cellsH = (H + 1) / 2;
		int[][] aux0Orig = null; // original AUX0 per cell (0..255)
		int[][] aux1Orig = null; // original AUX1 per cell (0..255)
		boolean needAuxSim = touchesAuxColor || touchesAuxDither;
		if (needAuxSim) {
			aux0Orig = new int[cellsH][cellsW];
			aux1Orig = new int[cellsH][cellsW];
			for (int cy = 0; cy < cellsH; cy++) {
				// The clamp keeps the cell's top-left read inside the picture when H is odd.
				int baseY = Math.min(H - 1, cy * 2);
				for (int cx = 0; cx < cellsW; cx++) {
					int baseX = cx * 4;
					int[] aux = pic.getAuxColorsAt(baseX, baseY);
					aux0Orig[cy][cx] = aux[0] & 0x0FF;
					aux1Orig[cy][cx] = aux[1] & 0x0FF;
				}
			}
		}
		collisionPixels.clear();
		collisionPixelsFF.clear();
		collisionPixelsAUX.clear();
		hasCollisions = false;
		int collisionsInside = 0;
		int collisionsOutside = 0;
		if (mode == Mode.COLOR) {
			// COLOR mode: visible colors only change when the selected channel is changed.
			int chanId = colorChannel.chanId & 3;
			int colIdx = colorIndex & 0xFF;
			// FF15 / FF16 background: scan affected scanlines only.
			if (chanId == 0 || chanId == 3) {
				for (int y = 0; y < H; y++) {
					int oldFF15 = ff15Line[y] & 0x0FF;
					int oldFF16 = ff16Line[y] & 0x0FF;
					int newFF15 = oldFF15;
					int newFF16 = oldFF16;
					// Line colors only change on rows within the selected row range.
					if (rowRange == null || y < yMin || y > yMax) {
						continue;
					}
					if (chanId == 0) {
						newFF15 = colIdx;
					} else {
						newFF16 = colIdx;
					}
					if (newFF15 != oldFF15 || newFF16 != oldFF16) {
						// Compare the visible ACT index on every pixel of the written scanline
						for (int x = 0; x < W; x++) {
							boolean inside = isInsideFillRegion(x, y);
							// Both indices are resolved from the picture's current 2-bit codes.
							// This is exact for outside pixels, because apply only rewrites the
							// codes of inside pixels.
							int origIdx = getActIndexAtWithFF(x, y, oldFF15, oldFF16);
							int newIdx = getActIndexAtWithFF(x, y, newFF15, newFF16);
							if (origIdx != newIdx) {
								if (inside) {
									collisionsInside++;
								} else {
									collisionsOutside++;
									// The 32000 cap equals 160 x 200, the whole canvas, so with H
									// capped at 200 no collision point is dropped. The counters
									// keep counting regardless.
									if (collisionPixels.size() < 32000) {
										collisionPixels.add(new Point(x, y));
									}
								}
							}
						}
					}
				}
			}
			// AUX1 / AUX0: scan affected 4x2 cells within the selected fill bounds.
			if (chanId == 1 || chanId == 2) {
				int[][] aux0New = new int[cellsH][cellsW];
				int[][] aux1New = new int[cellsH][cellsW];
				for (int cy = 0; cy < cellsH; cy++) {
					System.arraycopy(aux0Orig[cy], 0, aux0New[cy], 0, cellsW);
					System.arraycopy(aux1Orig[cy], 0, aux1New[cy], 0, cellsW);
				}
				// Pass one stamps the new color into every cell that holds at least one inside
				// pixel. Pass two compares pixels against the stamped cells.
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						if (!isInsideFillRegion(x, y)) {
							continue;
						}
						int cellX = x / 4;
						int cellY = y / 2;
						if (cellY < 0 || cellY >= cellsH) {
							continue;
						}
						if (chanId == 2) {
							aux0New[cellY][cellX] = colIdx; // AUX0
						} else {
							aux1New[cellY][cellX] = colIdx; // AUX1
						}
					}
				}
				// Every pixel of a changed cell is re-evaluated, including outside pixels that
				// share a 4x2 cell with an inside one. For example, a rectangle covering only x
				// 0..1 on row 0 changes cell (0,0), so x 2..3 on row 0 and row 1 can collide.
				for (int y = 0; y < H; y++) {
					int ff15 = ff15Line[y] & 0x0FF;
					int ff16 = ff16Line[y] & 0x0FF;
					for (int x = 0; x < W; x++) {
						boolean inside = isInsideFillRegion(x, y);
						int cellX = x / 4;
						int cellY = y / 2;
						if (cellY < 0 || cellY >= cellsH) {
							continue;
						}
						int o0 = aux0Orig[cellY][cellX];
						int o1 = aux1Orig[cellY][cellX];
						int n0 = aux0New[cellY][cellX];
						int n1 = aux1New[cellY][cellX];
						// Only evaluate cells where AUX actually changed
						if (o0 != n0 || o1 != n1) {
							int origIdx = getActIndexAtWithFF(x, y, ff15, ff16);
							int newIdx = getActIndexWithCustomAuxAndFF(x, y, ff15, ff16, aux0New, aux1New);
							if (origIdx != newIdx) {
								if (inside) {
									collisionsInside++;
								} else {
									collisionsOutside++;
									if (collisionPixels.size() < 32000) {
										collisionPixels.add(new Point(x, y));
									}
								}
							}
						}
					}
				}
			}
		} else {
			// DITHER mode: simulate the rows and cells touched by each pattern channel
			int chanAId = ditherChannelA.chanId & 3;
			int chanBId = ditherChannelB.chanId & 3;
			int colA = ditherColorA & 0xFF;
			int colB = ditherColorB & 0xFF;
			// Effective FF background lines (only modified if pattern touches FF15/FF16 within the fill region)
			int[] ff15NewLine = null;
			int[] ff16NewLine = null;
			boolean affectsFF = (chanAId == 0 || chanAId == 3 || chanBId == 0 || chanBId == 3);
			boolean affectsAux = (chanAId == 1 || chanAId == 2 || chanBId == 1 || chanBId == 2);

			if (affectsFF) {
				ff15NewLine = new int[H];
				ff16NewLine = new int[H];
				for (int y = 0; y < H; y++) {
					ff15NewLine[y] = ff15Line[y] & 0x0FF;
					ff16NewLine[y] = ff16Line[y] & 0x0FF;
				}
				boolean[] rowsA = buildRowsTouchedByDitherChannel(chanAId, H, false);
				boolean[] rowsB = buildRowsTouchedByDitherChannel(chanBId, H, false);
				for (int y = 0; y < H; y++) {
					// Row touched by channel A?
					if (chanAId == 0 && rowsA[y]) {
						ff15NewLine[y] = colA;
					} else if (chanAId == 3 && rowsA[y]) {
						ff16NewLine[y] = colA;
					}
				}
				// Channel B rows are written after channel A rows, so B wins when both use the
				// same FF register on a row. applyDitherFill writes in the same order, and both
				// must change together or the prediction drifts from the result.
				for (int y = 0; y < H; y++) {
					// Row touched by channel B overrides
					if (chanBId == 0 && rowsB[y]) {
						ff15NewLine[y] = colB;
					} else if (chanBId == 3 && rowsB[y]) {
						ff16NewLine[y] = colB;
					}
				}
			}
			// Effective AUX colors per 4x2 cell (only modified if pattern places pixels on AUX0/AUX1 within the fill region)
			int[][] aux0New = null;
			int[][] aux1New = null;
			if (affectsAux) {
				aux0New = new int[cellsH][cellsW];
				aux1New = new int[cellsH][cellsW];
				for (int cy = 0; cy < cellsH; cy++) {
					System.arraycopy(aux0Orig[cy], 0, aux0New[cy], 0, cellsW);
					System.arraycopy(aux1Orig[cy], 0, aux1New[cy], 0, cellsW);
				}
				// Inside pixels are visited in the same row-major order as applyDitherFill. When A
				// and B both target the same AUX slot inside one cell, the last pixel visited
				// decides the cell color in both places.
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						if (!isInsideFillRegion(x, y)) {
							continue;
						}
						boolean useA = computeUseAForPatternAt(x, y);
						int chanId = useA ? chanAId : chanBId;
						int colIdx = useA ? colA : colB;
						int cellX = x / 4;
						int cellY = y / 2;
						if (cellY < 0 || cellY >= cellsH) {
							continue;
						}
						switch (chanId) {
						case 1: // AUX1
							aux1New[cellY][cellX] = colIdx;
							break;
						case 2: // AUX0
							aux0New[cellY][cellX] = colIdx;
							break;
						default:
							break;
						}
					}
				}
			}
			// Compare the visible ACT index per pixel before and after.
			for (int y = 0; y < H; y++) {
				int oldFF15 = ff15Line[y] & 0x0FF;
				int oldFF16 = ff16Line[y] & 0x0FF;
				int newFF15 = oldFF15;
				int newFF16 = oldFF16;
				if (affectsFF) {
					newFF15 = ff15NewLine[y];
					newFF16 = ff16NewLine[y];
				}
				for (int x = 0; x < W; x++) {
					boolean inside = isInsideFillRegion(x, y);
					int origIdx = getActIndexAtWithFF(x, y, oldFF15, oldFF16);
					// The FF-only and AUX-only variants attribute each outside change to its
					// cause. A pixel can land in both lists, and the Safe Mode mask blocks rows
					// from the FF list and cells from the AUX list separately.
					int idxFFOnly = getActIndexAtWithFF(x, y, newFF15, newFF16);
					int idxAUXOnly = origIdx;
					if (affectsAux) {
						idxAUXOnly = getActIndexWithCustomAuxAndFF(x, y, oldFF15, oldFF16, aux0New, aux1New);
					}
					int idxFull = idxFFOnly;
					if (affectsAux) {
						idxFull = getActIndexWithCustomAuxAndFF(x, y, newFF15, newFF16, aux0New, aux1New);
					}
					if (origIdx != idxFull) {
						if (inside) {
							collisionsInside++;
						} else {
							collisionsOutside++;
							Point cp = new Point(x, y);
							if (collisionPixels.size() < 32000) {
								collisionPixels.add(cp);
							}
							if (origIdx != idxFFOnly && collisionPixelsFF.size() < 32000) {
								collisionPixelsFF.add(new Point(x, y));
							}
							if (origIdx != idxAUXOnly && collisionPixelsAUX.size() < 32000) {
								collisionPixelsAUX.add(new Point(x, y));
							}
						}
					}
				}
			}
		}
		// No outside change means no prompt. The overlay is cleared, and apply continues without
		// Safe Mode.
		if (collisionsOutside <= 0) {
			// No warning needed: clear any previous preview
			hasCollisions = false;
			if (collisionOverlaySink != null) {
				collisionOverlaySink.accept(Collections.emptyList());
			}
			return false;
		}
		hasCollisions = true;
		// Show overlay via the sink (do NOT modify PictureInfo here).
		if (collisionOverlaySink != null && !collisionPixels.isEmpty()) {
			// The sink receives a copy, so later clears of collisionPixels do not alter what the
			// canvas shows.
			collisionOverlaySink.accept(new ArrayList<>(collisionPixels));
		}
		StringBuilder msg = new StringBuilder();
		msg.append("This fill will change the visible color\n (ACT index) ").append("of ").append(collisionsOutside).append(" pixels OUTSIDE<br>").append("the selected region\n");
		if (collisionsInside > 0) {
			msg.append(" (and ").append(collisionsInside).append(" pixels INSIDE<br>").append("the region as expected)");
		}
		msg.append(".\n\n").append("Safe Mode applies only the subset of the\n").append("selected region").append(" that is guaranteed not to\n").append("change visible colors outside.").append(" This may\n").append("leave some selected pixels unfilled.\n\n").append("Choose an action:");

		// The call blocks until the user picks an action. The overlay stays visible while the
		// choice is pending.
		int choice = showCollisionActionSelector(msg.toString());
		// Clear the overlay once the user has chosen an action.
		if (collisionOverlaySink != null) {
			collisionOverlaySink.accept(Collections.emptyList());
		}
		// 0 = OK
		if (choice == 0) {
			// User wants the full predicted result.
			safeModeRequested = false;
			safeApplyMask = null;
			return false;
		}
		// 1 = SAFE (Safe Mode)
		if (choice == 1) {
			// Safe Mode: we will only apply SAFE pixels (inside fill AND no outside change).
			safeModeRequested = true;
			// Must run after the scan, because it derives blocked rows and cells from the
			// collision lists just filled.
			buildSafeApplyMaskFromCollisions(W, H);
			return false;
		}
		// 2 = ABORT (Cancel)
		safeModeRequested = false;
		safeApplyMask = null;
		return true;
	}

	private void buildSafeApplyMaskFromCollisions(int W, int H) {
		// Starts from the fill region and removes inside pixels whose line or cell also changes an
		// outside pixel. Every point in the collision lists is an outside pixel.
		clearSafeApplyMask(W, H);
		// Start with inside selection as possible candidates
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				safeApplyMask[y][x] = isInsideFillRegion(x, y);
			}
		}
		// Remove any INSIDE pixel that would cause an OUTSIDE change.
		// Outside changes come from:
		// COLOR: FF15/FF16 (entire scanline) OR AUX cells (4x2).
		// DITHER: the FF15/FF16 lines and/or AUX cells written by the pattern channels.
		// Safe mode therefore applies only where the underlying line/cell is collision-free.
		if (mode == Mode.COLOR) {
			int chanId = colorChannel.chanId & 3;
			// FF15 / FF16 are whole-line operations: any outside pixel on a line blocks all inside pixels on that line.
			if (chanId == 0 || chanId == 3) {
				boolean[] blockedRows = new boolean[H];
				// In COLOR mode an FF write covers the whole row span, so one outside collision on
				// a row blocks every inside pixel on that row.
				for (Point p : collisionPixels) {
					if (p == null) {
						continue;
					}
					int y = p.y;
					if (y < 0 || y >= H) {
						continue;
					}
					// GREEN collision markers are outside by definition
					blockedRows[y] = true;
				}
				for (int y = 0; y < H; y++) {
					if (!blockedRows[y]) {
						continue;
					}
					for (int x = 0; x < W; x++) {
						if (isInsideFillRegion(x, y)) {
							safeApplyMask[y][x] = false;
						}
					}
				}
				return;
			}
			// AUX0 / AUX1: any outside pixel in a 4x2 cell blocks all inside pixels in that cell.
			if (chanId == 1 || chanId == 2) {
				// 40 cells across and (H + 1) / 2 down, the same grid the scan used.
				boolean[][] blockedCells = new boolean[(H + 1) / 2][W / 4];
				for (Point p : collisionPixels) {
					if (p == null) {
						continue;
					}
					int x = p.x;
					int y = p.y;
					if (x < 0 || x >= W || y < 0 || y >= H) {
						continue;
					}
					blockedCells[y / 2][x / 4] = true;
				}
				for (int y = 0; y < H; y++) {
					for (int x = 0; x < W; x++) {
						if (!isInsideFillRegion(x, y)) {
							continue;
						}
						if (blockedCells[y / 2][x / 4]) {
							safeApplyMask[y][x] = false;
						}
					}
				}
				return;
			}
		}
		if (mode == Mode.DITHER) {
			// In dither mode, outside changes come from FF lines and/or AUX cells.
			int chanAId = ditherChannelA.chanId & 3;
			int chanBId = ditherChannelB.chanId & 3;
			boolean touchesFF = (chanAId == 0 || chanAId == 3 || chanBId == 0 || chanBId == 3);
			boolean touchesAux = (chanAId == 1 || chanAId == 2 || chanBId == 1 || chanBId == 2);
			// An array exists only for the register kinds the pattern actually uses.
			boolean[] blockedRows = touchesFF ? new boolean[H] : null; // FF15/FF16
			boolean[][] blockedCells = touchesAux ? new boolean[(H + 1) / 2][W / 4] : null; // AUX0/AUX1 (4x2 cells)
			// Collect unsafe (outside) rows/cells from collected pixels.
			if (blockedRows != null) {
				for (Point p : collisionPixelsFF) {
					if (p == null) {
						continue;
					}
					int y = p.y;
					if (y < 0 || y >= H) {
						continue;
					}
					blockedRows[y] = true;
				}
			}
			if (blockedCells != null) {
				for (Point p : collisionPixelsAUX) {
					if (p == null) {
						continue;
					}
					int x = p.x;
					int y = p.y;
					if (x < 0 || x >= W || y < 0 || y >= H) {
						continue;
					}
					blockedCells[y / 2][x / 4] = true;
				}
			}
			// Only inside pixels that would be written to a blocked line/cell are forbidden.
			for (int y = 0; y < H; y++) {
				// An inside pixel is dropped only when the line or cell of its own pattern channel
				// is blocked. A pixel routed to an unblocked channel stays fillable.
				for (int x = 0; x < W; x++) {
					if (!isInsideFillRegion(x, y)) {
						continue;
					}
					boolean useA = computeUseAForPatternAt(x, y);
					int chanId = useA ? chanAId : chanBId;
					chanId &= 3;
					boolean block = false;
					if ((chanId == 0 || chanId == 3) && blockedRows != null && blockedRows[y]) {
						block = true;
					}
					if ((chanId == 1 || chanId == 2) && blockedCells != null && blockedCells[y / 2][x / 4]) {
						block = true;
					}
					if (block) {
						safeApplyMask[y][x] = false;
					}
				}
			}
		}
	}

	// Row range (min/max scanline) that will be touched by the effective apply flow.
	// In Safe Mode this is restricted to the safe subset.
	private int[] computeEffectiveApplyRowRange(int H) {
		// Same scan as computeSelectedRowRange, but it honors the Safe Mode mask. Returns {yMin,
		// yMax}, or null when no pixel qualifies. Rows between the extremes count even if they
		// have no selected pixel: a freehand region on rows 10 and 50 gives {10, 50}.
		int W = 160;
		int yMin = H, yMax = -1;
		for (int y = 0; y < H; y++) {
			boolean rowUsed = false;
			for (int x = 0; x < W; x++) {
				if (isInsideEffectiveApplyRegion(x, y)) {
					rowUsed = true;
					break;
				}
			}
			if (rowUsed) {
				if (y < yMin) {
					yMin = y;
				}
				if (y > yMax) {
					yMax = y;
				}
			}
		}
		if (yMax < 0) {
			return null;
		}
		return new int[] { yMin, yMax };
	}

	/**
	 * Row extent of the fill region alone, ignoring Safe Mode. Returns null when the region is
	 * empty.
	 */
	private int[] computeSelectedRowRange(int H) {
		int W = 160;
		int yMin = H, yMax = -1;
		for (int y = 0; y < H; y++) {
			boolean rowUsed = false;
			for (int x = 0; x < W; x++) {
				if (isInsideFillRegion(x, y)) {
					rowUsed = true;
					break;
				}
			}
			if (rowUsed) {
				if (y < yMin) {
					yMin = y;
				}
				if (y > yMax) {
					yMax = y;
				}
			}
		}
		if (yMax < 0) {
			return null;
		}
		return new int[] { yMin, yMax };
	}

	// ==========================
	//  Operation (MODEL)
	// ==========================
	private void applyColorFill() {
		if (pic == null)
			return;
		int W = 160;
		int H = Math.min(200, pic.getYs());
		PaintChannel chan = colorChannel;
		int chanId = chan.chanId;
		int colIdx = colorIndex & 0xFF;
		// Line channels are written over the row range of the effective apply region.
		int[] rowRange = computeEffectiveApplyRowRange(H);
		// The line color covers the whole row span, including pixels outside the selection that
		// use that register. The collision scan predicts exactly this span. In Safe Mode a line is
		// written only on rows that hold part of the safe region, in the loop below.
		if (rowRange != null && !safeModeRequested) {
			writeLineColorForPaintChannel(chanId, colIdx, rowRange[0], rowRange[1]);
		}
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				if (!isInsideEffectiveApplyRegion(x, y))
					continue;
				if (safeModeRequested) {
					writeLineColorForPaintChannel(chanId, colIdx, y, y);
				}
				writeColorToPaintChannelAt(x, y, chanId, colIdx);
				// The pixel code is set to the channel id so the pixel shows the written color.
				// For FF channels the color call above does nothing and the line write supplies
				// the color.
				pic.setPixel2bpp(x, y, (byte) (chanId & 3));
			}
		}
	}

	private void applyDitherFill() {
		if (pic == null)
			return;
		int W = 160;
		int H = Math.min(200, pic.getYs());
		int chanAId = ditherChannelA.chanId;
		int chanBId = ditherChannelB.chanId;
		int colA = ditherColorA & 0xFF;
		int colB = ditherColorB & 0xFF;
		// FF channels are line-based; compute touched rows from the intersection of selection bounds
		// and the dither pattern. Outside of bounds we must not paint any full scanlines.
		boolean[] rowsA = buildRowsTouchedByDitherChannel(chanAId, H, true);
		// Rows are derived from the effective region and the pattern, not from picture data, so
		// computing them before any write is order-independent.
		boolean[] rowsB = buildRowsTouchedByDitherChannel(chanBId, H, true);
		if (chanAId == 0) {
			byte[] ff15 = pic.getFF15Line();
			for (int y = 0; y < H; y++) {
				if (rowsA[y])
					ff15[y] = (byte) colA;
			}
		} else if (chanAId == 3) {
			byte[] ff16 = pic.getFF16Line();
			for (int y = 0; y < H; y++) {
				if (rowsA[y])
					ff16[y] = (byte) colA;
			}
		}
		// B is written after A, so B wins where both target the same FF register on a row. This
		// matches the simulation.
		if (chanBId == 0) {
			byte[] ff15 = pic.getFF15Line();
			for (int y = 0; y < H; y++) {
				if (rowsB[y])
					ff15[y] = (byte) colB;
			}
		} else if (chanBId == 3) {
			byte[] ff16 = pic.getFF16Line();
			for (int y = 0; y < H; y++) {
				if (rowsB[y])
					ff16[y] = (byte) colB;
			}
		}
		// Now apply pixel-wise selection
		for (int y = 0; y < H; y++) {
			// The AUX writes follow row-major order. When both pattern channels hit the same AUX
			// slot in one cell, the last inside pixel visited decides that cell.
			for (int x = 0; x < W; x++) {
				if (!isInsideEffectiveApplyRegion(x, y))
					continue;
				boolean useA = computeUseAForPatternAt(x, y);
				int chanId = useA ? chanAId : chanBId;
				int colIdx = useA ? colA : colB;
				writeColorToPaintChannelAt(x, y, chanId, colIdx);
				pic.setPixel2bpp(x, y, (byte) (chanId & 3));
			}
		}
	}

	private boolean isInsideEffectiveApplyRegion(int x, int y) {
		// First apply the same base selection restriction as the real fill operations.
		if (!isInsideFillRegion(x, y)) {
			return false;
		}
		// If we are in SAFE mode, restrict further to the safe subset.
		if (safeModeRequested && safeApplyMask != null) {
			// The width check uses row 0, assuming a rectangular mask.
			if (y < 0 || y >= safeApplyMask.length) {
				return false;
			}
			if (x < 0 || x >= safeApplyMask[0].length) {
				return false;
			}
			return safeApplyMask[y][x];
		}
		return true;
	}

	// Returns true if pixel (x,y) lies inside the current local selection mask.
	// If no selection is active at all, the full canvas is considered inside the selection.
	private boolean isInsideFillRegion(int x, int y) {
		// External selection mask (from canvas) - applies as an additional restriction
		if (externalSelectionMask != null) {
			// The external mask is intersected with the local selection and never widens it.
			if (!externalSelectionMask.isInside(x, y)) {
				return false;
			}
		}
		// Freehand selection
		if (hasFreehandSelection && freehandMask != null) {
			// A finished freehand selection takes precedence over the rectangle. The selection
			// radio listeners clear the other kind, so normally only one is active.
			if (y < 0 || y >= freehandMask.length)
				return false;
			if (x < 0 || x >= freehandMask[0].length)
				return false;
			return freehandMask[y][x];
		}
		// Rectangle selection
		if (rectHasSelection) {
			return x >= rectX0 && x <= rectX1 && y >= rectY0 && y <= rectY1;
		}
		// No selection at all -> entire canvas may be modified
		return true;
	}

	// ==========================
	//  Paint helpers (follow existing channel model)
	// ==========================
	private void writeColorToPaintChannelAt(int x, int y, int chanId, int colorIdx) {
		colorIdx &= 0xFF;
		// Channel ids follow the main drawing code convention:
		// 0=FF15(BG), 1=AUX1(slot1), 2=AUX0(slot0), 3=FF16(MC1)
		switch (chanId & 3) {
		case 0:
			// BG palette is line-based; handled elsewhere.
			break;
		case 1:
			// Slot1
			pic.setAuxColorAt(x, y, 1, colorIdx);
			break;
		case 2:
			// Slot0
			pic.setAuxColorAt(x, y, 0, colorIdx);
			break;
		case 3:
			// MC1 is line-based; handled elsewhere.
			break;
		default:
			break;
		}
	}

	// Writes a line color for channels that are scanline-based (FF15/FF16).
	// Channel ids follow the main drawing code convention:
	// 0=FF15(BG), 1=AUX1(slot1), 2=AUX0(slot0), 3=FF16(MC1)
	private void writeLineColorForPaintChannel(int chanId, int colorIdx, int yMin, int yMax) {
		colorIdx &= 0xFF;
		int ys = pic.getYs();
		if (ys <= 0) {
			return;
		}
		// Out-of-range bounds are clamped rather than rejected. For example, (-5, 300) on a
		// 200-row picture writes rows 0..199.
		yMin = Math.max(0, yMin);
		yMax = Math.min(ys - 1, yMax);
		if (yMin > yMax) {
			return;
		}
		if ((chanId & 3) == 0) {
			byte[] ff15 = pic.getFF15Line();
			for (int y = yMin; y <= yMax; y++) {
				ff15[y] = (byte) colorIdx;
			}
		} else if ((chanId & 3) == 3) {
			byte[] ff16 = pic.getFF16Line();
			for (int y = yMin; y <= yMax; y++) {
				ff16[y] = (byte) colorIdx;
			}
		}
	}

	// ==========================
	//  ACT index resolution (Plus/4)
	// ==========================
	private int actIndexFromChannel(int ch, int ff15Idx, int ff16Idx, int aux0, int aux1) {
		// Code 1 selects AUX1 and code 2 selects AUX0, matching the PaintChannel ids rather than
		// the slot numbers. Values are masked to 0..255.
		ch &= 3;
		ff15Idx &= 0xFF;
		ff16Idx &= 0xFF;
		aux0 &= 0xFF;
		aux1 &= 0xFF;
		switch (ch) {
		case 0:
			return ff15Idx;
		case 1:
			return aux1;
		case 2:
			return aux0;
		case 3:
			return ff16Idx;
		default:
			return ff15Idx;
		}
	}

	// ==========================
	//  Pattern selection
	// ==========================
	// Bayer 4x4 over logical coordinates; phase offset and mirroring vary per 4x2 cell
	private static boolean useA_Bayer4x4_PhaseShifted(int x, int y) {
		// Standard 4x4 threshold matrix, with a per-cell offset and mirroring so neighbouring 4x2
		// cells do not repeat in phase. Thresholds below 8 pick A, giving an 8-of-16 split within
		// each matrix.
		int[][] b4 = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };
		int cellX = x >> 2; // per MC cell (4x2)
		int cellY = y >> 1;
		// Pseudo-random phase per cell
		int h = (cellX * 37 + cellY * 57) ^ (cellX * 13) ^ (cellY * 91);
		// Cell (1,0): h = 37 ^ 13 = 40, so ox = 0, oy = 2, no x mirror, y mirrored. Cell (0,0) has
		// h = 0, leaving the matrix unshifted, so pixel (0,0) gets 0 (A) and pixel (1,0) gets 8
		// (B).
		int ox = h & 3;
		int oy = (h >> 2) & 3;
		boolean mx = ((h >> 4) & 1) != 0;
		boolean my = ((h >> 5) & 1) != 0;
		int bx = (x + ox) & 3;
		int by = (y + oy) & 3;
		if (mx)
			bx = 3 - bx;
		if (my)
			by = 3 - by;
		int v = b4[by][bx];
		return v < 8;
	}

	// Pseudo-noise ordered (deterministic hash noise on logical pixel coordinates)
	private static boolean useA_PseudoNoise(int x, int y) {
		// Integer overflow wraps in Java, so the product is deterministic for all coordinates.
		// Example: (1,0) gives 0x41C64E6D, whose low bit is 1 and whose bit 16 is 0, so the result
		// is B. (0,0) gives 0, which is A.
		int n = (x * 1103515245) + (y * 12345);
		// Folds the upper half into the low bit, which alone decides A or B.
		n ^= (n >>> 16);
		return (n & 1) == 0; // ~50/50
	}

	// Cross hatch: 4x4 cells; A where (x+y) %4==0 or (x-y)%4==0 else B
	private static boolean useA_CrossHatch(int x, int y) {
		// & 3 gives a non-negative residue even when x - y is negative. For example, x = 0, y = 1
		// gives -1 & 3 = 3, where % would give -1. (1,3) is A because x + y = 4. (2,1) is B.
		boolean d1 = (((x + y) & 3) == 0);
		boolean d2 = (((x - y) & 3) == 0);
		return d1 || d2;
	}

	// Zigzag: fixed 4x4 tile over (x,y)
	private static boolean useA_Zigzag(int x, int y) {
		// Indexed [y & 3][x & 3], so the tile repeats every 4 pixels in both directions.
		boolean[][] zz = { { true, false, true, false }, { false, false, true, true }, { false, true, false, true }, { true, true, false, false } };
		int tx = x & 3;
		int ty = y & 3;
		return zz[ty][tx];
	}

	private boolean computeUseAForPatternAt(int x, int y) {
		switch (pattern) {
		case CHESSBOARD:
			// A when x + y is even, so (0,0) and (1,1) are A and (1,0) is B.
			return ((x ^ y) & 1) == 0;
		case BAYER_4x4:
			return useA_Bayer4x4_PhaseShifted(x, y);
		case STRIPED:
			return (y & 1) == 0;
		case PSEUDO_NOISE:
			return useA_PseudoNoise(x, y);
		case CROSS_HATCH:
			return useA_CrossHatch(x, y);
		case ZIGZAG:
			return useA_Zigzag(x, y);
		default:
			return true;
		}
	}

	// ==========================
	//  Pattern built-in line-write preselection (FF15/FF16)
	// ==========================
	private boolean[] buildRowsTouchedByDitherChannel(int targetChanId, int H, boolean effectiveRegion) {
		// Marks a row when at least one pixel in the region would use targetChanId under the
		// pattern. With effectiveRegion false the scan uses the plain fill region. With true,
		// apply uses the Safe Mode subset.
		int W = 160;
		boolean[] rows = new boolean[H];
		int chanAId = (ditherChannelA.chanId & 3);
		int chanBId = (ditherChannelB.chanId & 3);
		targetChanId &= 3;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean inside = effectiveRegion ? isInsideEffectiveApplyRegion(x, y) : isInsideFillRegion(x, y);
				if (!inside) {
					continue;
				}
				boolean useA = computeUseAForPatternAt(x, y);
				int chanId = useA ? chanAId : chanBId;
				if ((chanId & 3) == targetChanId) {
					rows[y] = true;
					// One matching pixel is enough to claim the row, because the FF write covers
					// the whole row.
					break;
				}
			}
		}
		return rows;
	}

	// ==========================
	//  Simulation helpers (ACT index mapping)
	// ==========================
	// Resolves the visible color as a Plus/4 ACT index at position (x,y) with the given FF15/FF16 colors
	private int getActIndexAtWithFF(int x, int y, int ff15Idx, int ff16Idx) {
		// Resolves the visible index from the current pixel code and the current AUX pair, with
		// FF15/FF16 replaced by the given values. Rows outside the picture give 0.
		if (pic == null) {
			return 0;
		}
		if (y < 0 || y >= pic.getYs()) {
			return 0;
		}
		int ch = pic.getPixel2bpp(x, y) & 3;
		int[] aux = pic.getAuxColorsAt(x, y);
		int aux0 = aux[0] & 0xFF;
		int aux1 = aux[1] & 0xFF;
		return actIndexFromChannel(ch, ff15Idx, ff16Idx, aux0, aux1);
	}

	// Same as getActIndexAtWithFF, but lets us override the AUX0/AUX1 source per 4x2 cell.
	// This is needed where the target paint channel may be AUX0/AUX1
	// and we want to simulate the result before writing into the model.
	private int getActIndexWithCustomAuxAndFF(int x, int y, int ff15Idx, int ff16Idx, int[][] aux0Cells, int[][] aux1Cells) {
		// The pixel code still comes from the picture, while AUX comes from the given per-cell
		// arrays. Positions outside the cell grid give 0.
		if (pic == null) {
			return 0;
		}
		int ys = pic.getYs();
		if (y < 0 || y >= ys) {
			return 0;
		}
		int ch = pic.getPixel2bpp(x, y) & 3;
		int cellX = x / 4;
		int cellY = y / 2;
		if (cellY < 0 || cellY >= aux0Cells.length) {
			return 0;
		}
		if (cellX < 0 || cellX >= aux0Cells[0].length) {
			return 0;
		}
		int aux0 = aux0Cells[cellY][cellX] & 0xFF;
		int aux1 = aux1Cells[cellY][cellX] & 0xFF;
		switch (ch) {
		case 0:
			return ff15Idx & 0xFF;
		case 1:
			return aux1;
		case 2:
			return aux0;
		case 3:
			return ff16Idx & 0xFF;
		default:
			return ff15Idx & 0xFF;
		}
	}

	// ==========================
	//  Preview Panel (image coords, no zoom)
	// ==========================
	private final class SelectionPreviewPanel extends JComponent {

		/**
		 * The preview works in unscaled logical coordinates: 160 wide and up to 200 rows.
		 */
		private final int imgW = 160; // logical canvas width
		private final int imgH; // logical canvas height
		// Scale factors from image coords to panel coords
		private final double scaleX;
		private final double scaleY;
		private int dragStartX = -1, dragStartY = -1;
		private int lastX = -1, lastY = -1;

		SelectionPreviewPanel() {
			int ys = (FillDitherDialog.this.pic != null) ? Math.min(200, FillDitherDialog.this.pic.getYs()) : 200;
			this.imgH = (ys <= 0) ? 200 : ys;
			final int prefW = 320;
			final int prefH = imgH > 0 ? imgH : 200;
			setPreferredSize(new Dimension(prefW, prefH));
			setMinimumSize(new Dimension(prefW, prefH));
			// The scale comes from the preferred size, not the actual size. For example, 320 / 160
			// = 2.0 horizontally, and vertically it is 1.0 because prefH equals imgH. A resized
			// panel therefore maps the mouse with the wrong factors.
			this.scaleX = (double) prefW / 160.0;
			this.scaleY = (double) prefH / imgH;
			ensureFreehandMask();
			MouseAdapter ma = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					Point p = toImageCoords(e);
					if (p == null)
						return;
					if (rbSelRect.isSelected()) {
						// Rectangle: start new rect
						rectHasSelection = true;
						hasFreehandSelection = false;
						freehandPoints.clear();
						dragStartX = p.x;
						dragStartY = p.y;
						// A press alone already yields a valid 1x1 rectangle.
						rectX0 = rectX1 = p.x;
						rectY0 = rectY1 = p.y;
						repaint();
					} else {
						// Freehand: reset and start new path
						clearFreehandMask();
						freehandPoints.clear();
						// The selection stays inactive while dragging. It becomes active only on
						// release with at least three points.
						hasFreehandSelection = false;
						lastX = p.x;
						lastY = p.y;
						freehandPoints.add(new Point(p));
						setFreehandPixel(p.x, p.y);
						repaint();
					}
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					Point p = toImageCoords(e);
					if (p == null)
						return;
					if (rbSelRect.isSelected()) {
						if (dragStartX < 0 || dragStartY < 0) {
							dragStartX = p.x;
							dragStartY = p.y;
						}
						rectHasSelection = true;
						rectX0 = Math.min(dragStartX, p.x);
						rectX1 = Math.max(dragStartX, p.x);
						rectY0 = Math.min(dragStartY, p.y);
						rectY1 = Math.max(dragStartY, p.y);
						repaint();
					} else {
						// Freehand: interpolate between last and current
						if (lastX < 0 || lastY < 0) {
							lastX = p.x;
							lastY = p.y;
							freehandPoints.add(new Point(p));
							setFreehandPixel(p.x, p.y);
							repaint();
							return;
						}
						drawFreehandLine(lastX, lastY, p.x, p.y);
						lastX = p.x;
						lastY = p.y;
						repaint();
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					if (rbSelFreehand.isSelected()) {
						// Close polygon and rasterize
						buildFreehandRegionFromPolygon();
						hasFreehandSelection = (freehandPoints.size() >= 3);
						rectHasSelection = false;
						repaint();
					}
					// Reset for both selection kinds, so the next drag starts fresh.
					dragStartX = dragStartY = lastX = lastY = -1;
				}
			};
			addMouseListener(ma);
			addMouseMotionListener(ma);
		}

		// === Selection helpers ===
		private void ensureFreehandMask() {
			if (freehandMask == null || freehandMask.length != imgH || freehandMask[0].length != imgW) {
				freehandMask = new boolean[imgH][imgW];
			}
		}

		private void clearFreehandMask() {
			ensureFreehandMask();
			for (int y = 0; y < imgH; y++) {
				for (int x = 0; x < imgW; x++) {
					freehandMask[y][x] = false;
				}
			}
		}

		private Point toImageCoords(MouseEvent e) {
			// A mouse x of 101 maps to floor(101 / 2.0) = 50. Points outside the image give null
			// and are ignored.
			int ix = (int) Math.floor(e.getX() / scaleX);
			int iy = (int) Math.floor(e.getY() / scaleY);
			if (ix < 0 || ix >= imgW || iy < 0 || iy >= imgH)
				return null;
			return new Point(ix, iy);
		}

		private void setFreehandPixel(int x, int y) {
			if (x < 0 || x >= imgW || y < 0 || y >= imgH)
				return;
			ensureFreehandMask();
			freehandMask[y][x] = true;
		}

		private void drawFreehandLine(int x0, int y0, int x1, int y1) {
			int dx = x1 - x0;
			int dy = y1 - y0;
			// Stepping by the larger delta leaves no gaps. (0,0) to (4,2) gives 4 steps with y =
			// 0, 0, 1, 1, 2. The start point repeats the previous segment's end point.
			int steps = Math.max(Math.abs(dx), Math.abs(dy));
			if (steps <= 0) {
				freehandPoints.add(new Point(x0, y0));
				setFreehandPixel(x0, y0);
				return;
			}
			for (int i = 0; i <= steps; i++) {
				int x = x0 + dx * i / steps;
				int y = y0 + dy * i / steps;
				freehandPoints.add(new Point(x, y));
				setFreehandPixel(x, y);
			}
		}

		private void buildFreehandRegionFromPolygon() {
			ensureFreehandMask();
			clearFreehandMask();
			if (freehandPoints.size() < 3)
				return;
			// Polygon-Fill (scanline-based, even-odd)
			// Copy the path points
			List<Point> poly = new ArrayList<>();
			for (Point p : freehandPoints)
				poly.add(new Point(p));
			// Ensure closed polygon
			if (!poly.get(0).equals(poly.get(poly.size() - 1))) {
				poly.add(new Point(poly.get(0)));
			}
			int n = poly.size();
			// A closed polygon needs at least three distinct points plus the closing point. Three
			// points whose last equals the first stop here.
			if (n < 4)
				return;
			// Scanline: intersect with all edges
			for (int y = 0; y < imgH; y++) {
				// Sampling at pixel centres keeps integer vertices off the scanline. The half-open
				// crossing test counts a shared vertex only once, which keeps intersection pairs
				// matched.
				double scanY = y + 0.5;
				List<Double> xIntersections = new ArrayList<>();
				for (int i = 0; i < n - 1; i++) {
					Point p1 = poly.get(i);
					Point p2 = poly.get(i + 1);
					double x1 = p1.x, y1 = p1.y;
					double x2 = p2.x, y2 = p2.y;
					// skip horizontal edges
					if (y1 == y2)
						continue;
					// edge crosses scanline?
					if ((y1 <= scanY && y2 > scanY) || (y2 <= scanY && y1 > scanY)) {
						double t = (scanY - y1) / (y2 - y1);
						double x = x1 + t * (x2 - x1);
						xIntersections.add(x);
					}
				}
				if (xIntersections.isEmpty())
					continue;
				// Sort increasing
				xIntersections.sort(Double::compare);
				// Even-Odd: Paare -> Intervalle
				for (int i = 0; i + 1 < xIntersections.size(); i += 2) {
					// Fills pixels whose index lies between the crossings. Crossings at 10.3 and
					// 20.7 fill x 11..20.
					int xStart = (int) Math.ceil(xIntersections.get(i));
					int xEnd = (int) Math.floor(xIntersections.get(i + 1));
					if (xEnd < 0 || xStart >= imgW)
						continue;
					if (xStart < 0)
						xStart = 0;
					if (xEnd >= imgW)
						xEnd = imgW - 1;
					for (int x = xStart; x <= xEnd; x++) {
						freehandMask[y][x] = true;
					}
				}
			}
		}

		private int getActIndexAt(int x, int y) {
			if (FillDitherDialog.this.pic == null)
				return 0;
			if (y < 0 || y >= FillDitherDialog.this.pic.getYs())
				return 0;
			int ch = FillDitherDialog.this.pic.getPixel2bpp(x, y) & 3;
			byte[] ff15Line = FillDitherDialog.this.pic.getFF15Line();
			byte[] ff16Line = FillDitherDialog.this.pic.getFF16Line();
			int ff15Idx = ff15Line[y] & 0xFF;
			int ff16Idx = ff16Line[y] & 0xFF;
			int[] aux = FillDitherDialog.this.pic.getAuxColorsAt(x, y);
			int aux0 = aux[0] & 0xFF;
			int aux1 = aux[1] & 0xFF;
			switch (ch) {
			case 0:
				return ff15Idx;
			case 1:
				return aux1;
			case 2:
				return aux0;
			case 3:
				return ff16Idx;
			default:
				return ff15Idx;
			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			// Background
			g.setColor(new Color(32, 32, 32));
			g.fillRect(0, 0, w, h);
			// Draw actual pixels in palette colors
			if (FillDitherDialog.this.pic != null) {
				// Rounding the scale up keeps scaled pixels from leaving gaps.
				int pxW = Math.max(1, (int) Math.ceil(scaleX));
				int pxH = Math.max(1, (int) Math.ceil(scaleY));
				for (int y = 0; y < imgH; y++) {
					for (int x = 0; x < imgW; x++) {
						// & 0x7F keeps the palette lookup within 0..127.
						int idx = getActIndexAt(x, y) & 0x7F;
						Color c = Plus4Palette.getColor(idx);
						int sx = (int) Math.round(x * scaleX);
						int sy = (int) Math.round(y * scaleY);
						g.setColor(c);
						g.fillRect(sx, sy, pxW, pxH);
					}
				}
			}
			// Border
			g.setColor(Color.DARK_GRAY);
			g.drawRect(0, 0, w - 1, h - 1);
			// Overlay freehand mask
			if (freehandMask != null && (hasFreehandSelection || rbSelFreehand.isSelected())) {
				g.setColor(new Color(0, 200, 0, 120));
				int pxW = Math.max(1, (int) Math.ceil(scaleX));
				int pxH = Math.max(1, (int) Math.ceil(scaleY));
				for (int y = 0; y < imgH; y++) {
					for (int x = 0; x < imgW; x++) {
						if (!freehandMask[y][x])
							continue;
						int sx = (int) Math.round(x * scaleX);
						int sy = (int) Math.round(y * scaleY);
						g.fillRect(sx, sy, pxW, pxH);
					}
				}
			}
			// Overlay rect selection
			if (rectHasSelection) {
				g.setColor(new Color(0, 180, 255, 80));
				int rx0 = (int) Math.round(rectX0 * scaleX);
				int ry0 = (int) Math.round(rectY0 * scaleY);
				// +1 because the rectangle bounds are inclusive.
				int rx1 = (int) Math.round((rectX1 + 1) * scaleX);
				int ry1 = (int) Math.round((rectY1 + 1) * scaleY);
				int rw = rx1 - rx0;
				int rh = ry1 - ry0;
				g.fillRect(rx0, ry0, rw, rh);
				g.setColor(new Color(0, 220, 255));
				g.drawRect(rx0, ry0, rw - 1, rh - 1);
			}
			// Freehand path line (for feedback while dragging)
			if (rbSelFreehand.isSelected() && !freehandPoints.isEmpty()) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(new Color(0, 255, 0, 200));
				g2.setStroke(new BasicStroke(1f));
				Point prev = null;
				for (Point p : freehandPoints) {
					if (prev != null) {
						int x1 = (int) Math.round(prev.x * scaleX);
						int y1 = (int) Math.round(prev.y * scaleY);
						int x2 = (int) Math.round(p.x * scaleX);
						int y2 = (int) Math.round(p.y * scaleY);
						g2.drawLine(x1, y1, x2, y2);
					}
					prev = p;
				}
				if (hasFreehandSelection && freehandPoints.size() > 1) {
					// close path visually
					Point first = freehandPoints.get(0);
					Point last = freehandPoints.get(freehandPoints.size() - 1);
					int x1 = (int) Math.round(last.x * scaleX);
					int y1 = (int) Math.round(last.y * scaleY);
					int x2 = (int) Math.round(first.x * scaleX);
					int y2 = (int) Math.round(first.y * scaleY);
					g2.drawLine(x1, y1, x2, y2);
				}
				g2.dispose();
			}
			// Overlay collision pixels (red) if computed
			if (hasCollisions && collisionPixels != null && !collisionPixels.isEmpty()) {
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(new Color(255, 0, 0, 180));
				int pxW = Math.max(1, (int) Math.ceil(scaleX));
				int pxH = Math.max(1, (int) Math.ceil(scaleY));
				for (Point p : collisionPixels) {
					int sx = (int) Math.round(p.x * scaleX);
					int sy = (int) Math.round(p.y * scaleY);
					g2.fillRect(sx, sy, pxW, pxH);
				}
				g2.dispose();
			}
			// Hint if nothing selected
			if (!rectHasSelection && !hasFreehandSelection) {
				g.setColor(Color.BLACK);
				g.setFont(g.getFont().deriveFont(Font.BOLD, 11f));
				String msg = "Drag to select";
				FontMetrics fm = g.getFontMetrics();
				int tw = fm.stringWidth(msg);
				int th = fm.getAscent();
				g.drawString(msg, (w - tw) / 2, (h + th) / 2);
			}
		}
	}

	// ==========================
	//  Pattern preview strip
	// ==========================
	private final class PatternPreviewStrip extends JComponent {
		private static final int PREF_W = 220;
		private static final int PREF_H = 64;

		PatternPreviewStrip() {
			setPreferredSize(new Dimension(PREF_W, PREF_H));
			setMinimumSize(new Dimension(PREF_W, PREF_H));
			// Allow horizontal stretching to match the left column width.
			setMaximumSize(new Dimension(Integer.MAX_VALUE, PREF_H));
			setAlignmentX(Component.LEFT_ALIGNMENT);
			setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			setToolTipText("Preview of the selected fill pattern");
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				// Background
				g2.setColor(new Color(36, 36, 36));
				g2.fillRect(0, 0, w, h);
				// Two-color preview
				final Color colA = new Color(230, 230, 230);
				final Color colB = new Color(90, 90, 90);

				// Preview uses a fixed logical 16 rows. Since our dither operates on 2bpp
				// pixels (160x200), we render a representative 16-row strip and scale it
				// to the available height.
				final int logicalRows = 16;
				// At a height of 64 this gives 4-pixel rows and 8-pixel-wide columns, for 220 / 8
				// = 27 columns at the preferred width.
				final int cellH = Math.max(1, h / logicalRows); // scale to height
				final int cellW = Math.max(1, cellH * 2); // double-wide cells like 2bpp pixels
				final int cols = Math.max(1, w / cellW);

				for (int ly = 0; ly < logicalRows; ly++) {
					int py = ly * cellH;
					for (int lx = 0; lx < cols; lx++) {
						int px = lx * cellW;
						// Use the existing per-pixel decision logic and treat lx as x
						boolean useA = computeUseAForPatternAt(lx, ly);
						g2.setColor(useA ? colA : colB);
						g2.fillRect(px, py, cellW, cellH);
					}
				}

				// Frame
				g2.setColor(Color.DARK_GRAY);
				g2.drawRect(0, 0, w - 1, h - 1);
			} finally {
				g2.dispose();
			}
		}
	}

	// ===== Swatch (klickbar -> Palette) =====
	private static class Swatch extends JPanel {
		private int index;
		private final IntConsumer onChange;

		Swatch(int idx, IntConsumer onChange) {
			this.index = idx & 0xFF;
			this.onChange = onChange;
			setPreferredSize(new Dimension(24, 16));
			setMaximumSize(new Dimension(24, 16));
			setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			setBackground(Plus4Palette.getColor(index));
			setToolTipText(String.format("Index: %d ($%02X)", index, index));
			addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// Parent Window for Modal
					java.awt.Window w = SwingUtilities.getWindowAncestor(Swatch.this);
					// Clicking a color in the palette dialog applies it directly.
					int sel = choosePalette(w, Swatch.this.index);
					if (sel >= 0)
						setIndex(sel);
				}
			});
		}

		/**
		 * Also notifies onChange, so setting the index from stored state writes the same value
		 * back into the dialog field.
		 */
		void setIndex(int idx) {
			this.index = idx & 0xFF;
			setBackground(Plus4Palette.getColor(index));
			setToolTipText(String.format("Index: %d ($%02X)", index, index));
			repaint();
			if (onChange != null)
				onChange.accept(index);
		}

		int getIndex() {
			return index;
		}
	}

	// Click a color cell -> apply color immediately
	private static int choosePalette(Window parent, int initialIndex) {
		final JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// 16 cells per row, 8 rows.
		JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
		grid.setBorder(new EmptyBorder(8, 8, 8, 8));
		final int[] result = new int[] { -1 };
		final int total = Plus4Palette.size();

		for (int i = 0; i < total; i++) {
			final int idx = i;
			JPanel cell = new JPanel();
			cell.setBackground(Plus4Palette.getColor(idx));
			cell.setPreferredSize(new Dimension(22, 18));
			cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
			cell.addMouseListener(new java.awt.event.MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// Any luminance with color 0 maps to the canonical index 0
					int chosen = idx & 0x7F;
					// For example, 0x30 becomes 0x00, while 0x31 stays 0x31.
					if ((chosen & 0x0F) == 0x00) {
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
		cancel.addActionListener((ActionEvent e) -> {
			result[0] = -1;
			dlg.dispose();
		});
		south.add(cancel);
		dlg.setLayout(new BorderLayout());
		dlg.add(grid, BorderLayout.CENTER);
		dlg.add(south, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		dlg.setVisible(true);
		// Closing the window also leaves -1, and Swatch then keeps its color.
		return result[0]; // -1 -> cancelled
	}
}
