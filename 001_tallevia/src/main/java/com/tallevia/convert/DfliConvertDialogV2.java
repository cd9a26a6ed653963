/*
 * Builds a modal dialog that loads a source image, lets the user tune conversion options, and runs
 * a DFLI conversion in the background, handing the result to a caller-supplied consumer. Choosing
 * a file stores it in loadedPreviewImage. Each later lift change rebuilds a 320x200 fitted,
 * optionally band-lifted preview in currentPreviewImage and shows it scaled in lblPreview. Mouse
 * moves over that label are mapped back to preview pixels and report the nearest Plus/4 palette
 * index. Convert gathers the checkbox, colour, lift and quality choices into a
 * DfliConvertRequestV2 and runs one of four converter services in a SwingWorker behind a modal
 * progress dialog. This dialog closes only after a successful result has been passed to onApply.
 */
package com.tallevia.convert;

import com.tallevia.model.Plus4Palette;
import com.tallevia.ui.RetroTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * All controls are fields created at construction and wired in the constructor. The dialog is
 * application-modal and is disposed on window close, on Cancel, or after a successful conversion.
 */
public class DfliConvertDialogV2 extends JDialog {

	/**
	 * Called from the worker's done() on the event thread with the finished result. It may be
	 * null, in which case a successful conversion just closes the dialog.
	 */
	private final Consumer<DfliConversionResultV2> onApply;

	private final JTextField txtFile = new JTextField();
	private final JLabel lblResolution = new JLabel("Source: -");
	private final JLabel lblPreview = new JLabel("", SwingConstants.CENTER);

	/**
	 * The checkbox states travel to the converter as flags beside selectedFF15/selectedFF16, so
	 * the indices are always sent even when the boxes are unchecked.
	 */
	private final JCheckBox chkFixedFF15 = new JCheckBox("Use fixed FF15");
	private final JCheckBox chkFixedFF16 = new JCheckBox("Use fixed FF16");

	private final JButton btnFF15 = new JButton("FF15");
	private final JButton btnFF16 = new JButton("FF16");

	private final JLabel lblFF15Hex = new JLabel("$00");
	private final JLabel lblFF16Hex = new JLabel("$01");

	private final JLabel lblStatus = new JLabel("DFLI 160x200, ACT preserve AUTO, Neutral/White Guard OFF");
	/**
	 * These readouts are rewritten by updateHoverInfo on every mouse move over the preview. They
	 * reset to "-" when the pointer leaves the label or lies outside the drawn icon.
	 */
	private final JLabel lblHoverPlus4 = new JLabel("Hover Plus/4: -");
	private final JPanel pnlHoverPlus4Swatch = new JPanel();
	private final JPanel rowHoverPlus4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	private final JLabel lblHoverRgb = new JLabel("Hover RGB: -");
	
	/**
	 * A slider value of 0 maps a band back to exactly this default. liftByLumaBand also falls back
	 * to these values when given a null array or one shorter than 8.
	 */
	private static final double[] DEFAULT_LIFT_BANDS =
	        DfliConvertRequestV2.DEFAULT_PALETTE_PRESERVE_LIFT_BANDS.clone();

	/**
	 * Each slider unit adds 0.005 to its band's default, so the full -30..+30 range moves a band
	 * by at most ±0.15 before the 0.80..1.40 clamp in getCurrentLiftBands.
	 */
	private static final int LIFT_SLIDER_MIN = -30;
	private static final int LIFT_SLIDER_MAX = 30;
	private static final int LIFT_SLIDER_CENTER = 0;

	private final JCheckBox chkPalettePreserveLift =
	        new JCheckBox("Palette preserve lift", true);

	/**
	 * There is one slider and one value label per luma band, indexed 0 (darkest) to 7 (brightest)
	 * in the same order that liftByLumaBand uses. Both arrays are filled by
	 * buildPalettePreserveLiftPanel.
	 */
	private final JSlider[] liftSliders = new JSlider[8];
	private final JLabel[] liftValueLabels = new JLabel[8];

	/**
	 * While true, slider change listeners update their labels but skip the preview rebuild.
	 * applyLiftPreset sets it so eight slider moves cost one rebuild instead of eight.
	 */
	private boolean suppressLiftPreviewUpdate = false;
	
	/**
	 * Holds the 320x200 image last built for display, or the raw source after a preview failure.
	 * Hover sampling prefers it over loadedPreviewImage because it is the image the icon was
	 * scaled from.
	 */
	private BufferedImage currentPreviewImage;
	
	/**
	 * Returns the first existing folder among home/Pictures, home/Desktop and home itself. When
	 * user.home is empty or none of them exist, it falls back to the working directory ".".
	 */
	private static File getDefaultImageChooserDirectory() {
		String home = System.getProperty("user.home", "");
		if (home != null && !home.isBlank()) {
			File pictures = new File(home, "Pictures");
			if (pictures.isDirectory()) {
				return pictures;
			}
			File desktop = new File(home, "Desktop");
			if (desktop.isDirectory()) {
				return desktop;
			}
			File homeDir = new File(home);
			if (homeDir.isDirectory()) {
				return homeDir;
			}
		}
		return new File(".");
	}

	/**
	 * Stored in the per-user preferences node for this package, so the last folder is kept across
	 * runs.
	 */
	private static final Preferences CONVERT_PREFS = Preferences.userNodeForPackage(DfliConvertDialogV2.class);
	private static final String PREF_IMAGE_LAST_DIR = "imageChooser.lastDir";


	/**
	 * DFLI conversion:
	 * - JFileChooser starts from the last remembered folder, else ~/Pictures, then ~/Desktop, then $HOME or current dir.
	 */
	private static void applyImageChooserLastDir(JFileChooser chooser) {
		if (chooser == null) {
			return;
		}

		// 1) Last remembered source image folder
		String p = CONVERT_PREFS.get(PREF_IMAGE_LAST_DIR, "").trim();
		// A stored path that is no longer a directory is ignored but left in place, and the
		// default chain is used instead.
		if (!p.isBlank()) {
			File f = new File(p);
			if (f.isDirectory()) {
				chooser.setCurrentDirectory(f);
				return;
			}
		}

		// 2) Fallback: ~/Pictures -> ~/Desktop -> $HOME -> current dir
		File def = getDefaultImageChooserDirectory();
		if (def != null && def.isDirectory()) {
			chooser.setCurrentDirectory(def);
		}
	}

	/**
	 * Runs only after the chooser was approved. The parent folder of the chosen file takes
	 * precedence over the chooser's current directory, and nothing is stored when neither is an
	 * existing folder.
	 */
	private static void rememberImageChooserLastDir(JFileChooser chooser) {
		if (chooser == null) {
			return;
		}

		File dir = chooser.getCurrentDirectory();
		File selected = chooser.getSelectedFile();

		// If there is a selected file, use its parent folder as the directory to remember.
		if (selected != null) {
			File parent = selected.getParentFile();
			if (parent != null && parent.isDirectory()) {
				dir = parent;
			}
		}

		if (dir != null && dir.isDirectory()) {
			CONVERT_PREFS.put(PREF_IMAGE_LAST_DIR, dir.getAbsolutePath());
		}
	}
	
	/**
	 * The ButtonGroup built in the constructor makes these mutually exclusive. doConvert and
	 * buildProgressText test Fast, Medium and Good in that order and treat any other state as
	 * Best.
	 */
	private final javax.swing.JRadioButton rbFast = new javax.swing.JRadioButton("Fast (~04 sec)");
	private final javax.swing.JRadioButton rbMedium = new javax.swing.JRadioButton("Medium (~11 sec)");
	private final javax.swing.JRadioButton rbGood = new javax.swing.JRadioButton("Good (~27 sec)");
	private final javax.swing.JRadioButton rbBest = new javax.swing.JRadioButton("Best (~76 sec)");
	private final JCheckBox chkNeutralWhiteBias =
	        new JCheckBox("Neutral / White Guard - less pink ($72) in bright neutrals + 5% process in sec");

	/**
	 * Set only by an approved browse. doConvert refuses to start while it is null.
	 */
	private File selectedFile;
	/**
	 * Plus/4 indices for the two fixed line colours. The defaults match the initial "$00"/"$01"
	 * hex labels, and choosePlus4Color only ever returns normalized values or -1.
	 */
	private int selectedFF15 = 0x00;
	private int selectedFF16 = 0x01;
	/** Original loaded image for the main source preview. */
	private BufferedImage loadedPreviewImage;

	/**
	 * Layout is header (file row, quality, lift panel), preview in the centre, then the neutral,
	 * hover and fixed-colour rows. The preview label has a 450x320 minimum and centres its icon,
	 * and updateHoverInfo relies on that centring.
	 */
	public DfliConvertDialogV2(Window parent, Consumer<DfliConversionResultV2> onApply) {
		super(parent, "Convert Image to DFLI", Dialog.ModalityType.APPLICATION_MODAL);
		this.onApply = onApply;

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel root = new JPanel(new BorderLayout(10, 10));
		root.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(root);

		JPanel main = new JPanel(new BorderLayout(10, 10));

		JLabel title = new JLabel("Load GFX - .png, .jpg, .jpeg, .bmp, .gif");
		title.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
		

		JPanel fileRow = new JPanel(new BorderLayout(8, 8));
		txtFile.setEditable(false);
		JButton btnBrowse = new JButton("Browse...");
		btnBrowse.addActionListener(e -> browseImage());
		fileRow.add(txtFile, BorderLayout.CENTER);
		fileRow.add(btnBrowse, BorderLayout.EAST);
		// Capping the maximum height at the preferred height stops the vertical BoxLayout from
		// stretching this row when the dialog grows. The other header and lower rows get the same
		// cap.
		fileRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, fileRow.getPreferredSize().height));

		JPanel versionPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 12, 4));
		versionPanel.setBorder(BorderFactory.createTitledBorder("Quality"));
		javax.swing.ButtonGroup versionGroup = new javax.swing.ButtonGroup();
		versionGroup.add(rbFast);
		versionGroup.add(rbMedium);
		versionGroup.add(rbGood);
		versionGroup.add(rbBest);
		rbBest.setSelected(true);
		versionPanel.add(rbFast);
		versionPanel.add(rbMedium);
		versionPanel.add(rbGood);
		versionPanel.add(rbBest);
		versionPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, versionPanel.getPreferredSize().height));

		JPanel palettePanel = new JPanel(new GridLayout(1, 2, 10, 0));
		palettePanel.setBorder(BorderFactory.createTitledBorder("Fixed line colors"));

		updateColorButton(btnFF15, selectedFF15);
		updateColorButton(btnFF16, selectedFF16);

		// choosePlus4Color returns -1 on Cancel or window close, which keeps the previous index,
		// button colour and hex label.
		btnFF15.addActionListener(e -> {
			int v = choosePlus4Color(selectedFF15);
			if (v >= 0) {
				selectedFF15 = v;
				updateColorButton(btnFF15, selectedFF15);
				lblFF15Hex.setText(String.format("$%02X", selectedFF15));
			}
		});

		btnFF16.addActionListener(e -> {
			int v = choosePlus4Color(selectedFF16);
			if (v >= 0) {
				selectedFF16 = v;
				updateColorButton(btnFF16, selectedFF16);
				lblFF16Hex.setText(String.format("$%02X", selectedFF16));
			}
		});

		JPanel fixedFF15Panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		fixedFF15Panel.add(chkFixedFF15);
		fixedFF15Panel.add(btnFF15);
		fixedFF15Panel.add(lblFF15Hex);

		JPanel fixedFF16Panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		fixedFF16Panel.add(chkFixedFF16);
		fixedFF16Panel.add(btnFF16);
		fixedFF16Panel.add(lblFF16Hex);

		palettePanel.add(fixedFF15Panel);
		palettePanel.add(fixedFF16Panel);
		palettePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		palettePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, palettePanel.getPreferredSize().height));

		headerPanel.add(Box.createVerticalStrut(8));
		headerPanel.add(fileRow);

		headerPanel.add(Box.createVerticalStrut(8));

		headerPanel.add(versionPanel);
		headerPanel.add(Box.createVerticalStrut(8));

		JPanel liftPanel = buildPalettePreserveLiftPanel();
		headerPanel.add(liftPanel);
		headerPanel.add(Box.createVerticalStrut(8));

		lblPreview.setPreferredSize(new Dimension(450, 320));
		lblPreview.setMinimumSize(new Dimension(450, 320));
		lblPreview.setHorizontalAlignment(SwingConstants.CENTER);
		lblPreview.setVerticalAlignment(SwingConstants.CENTER);
		lblPreview.setBorder(BorderFactory.createLineBorder(Color.GRAY));

		JPanel previewWrap = new JPanel(new BorderLayout(4, 4));
		previewWrap.setBorder(BorderFactory.createTitledBorder("Source preview"));
		previewWrap.add(lblPreview, BorderLayout.CENTER);
		previewWrap.add(lblResolution, BorderLayout.SOUTH);

		// Hover info is recomputed on every mouse move. The exit listener below clears it, so no
		// stale values remain after the pointer leaves the preview.
		lblPreview.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				updateHoverInfo(e.getX(), e.getY());
			}
		});
		lblPreview.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				setHoverPlus4Info(-1);
				lblHoverRgb.setText("Hover RGB: -");
			}
		});

		JPanel lowerPanel = new JPanel();
		lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.Y_AXIS));

		pnlHoverPlus4Swatch.setPreferredSize(new Dimension(34, 14));
		pnlHoverPlus4Swatch.setMinimumSize(new Dimension(34, 14));
		pnlHoverPlus4Swatch.setMaximumSize(new Dimension(34, 14));
		pnlHoverPlus4Swatch.setBackground(Color.BLACK);
		pnlHoverPlus4Swatch.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		rowHoverPlus4.setOpaque(false);
		rowHoverPlus4.setAlignmentX(Component.CENTER_ALIGNMENT);
		rowHoverPlus4.add(lblHoverPlus4);
		rowHoverPlus4.add(pnlHoverPlus4Swatch);

		chkNeutralWhiteBias.setAlignmentX(Component.LEFT_ALIGNMENT);
		chkNeutralWhiteBias.addActionListener(e -> lblStatus.setText(
				chkNeutralWhiteBias.isSelected()
						? "DFLI 160x200, ACT preserve AUTO, Neutral/White Guard ON"
						: "DFLI 160x200, ACT preserve AUTO, Neutral/White Guard OFF"));
		JPanel neutralRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		neutralRow.setAlignmentX(Component.CENTER_ALIGNMENT);
		neutralRow.add(chkNeutralWhiteBias);
		neutralRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, neutralRow.getPreferredSize().height));

		JPanel hoverRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 14, 0));
		hoverRow.setAlignmentX(Component.CENTER_ALIGNMENT);
		hoverRow.add(rowHoverPlus4);
		hoverRow.add(lblHoverRgb);
		hoverRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, hoverRow.getPreferredSize().height));

		JPanel statusRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
		statusRow.setAlignmentX(Component.CENTER_ALIGNMENT);
		statusRow.add(lblStatus);
		statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, statusRow.getPreferredSize().height));

		lowerPanel.add(neutralRow);
		lowerPanel.add(Box.createVerticalStrut(6));
		lowerPanel.add(hoverRow);
		lowerPanel.add(Box.createVerticalStrut(6));
		lowerPanel.add(palettePanel);
		lowerPanel.add(Box.createVerticalStrut(6));

		main.add(headerPanel, BorderLayout.NORTH);
		main.add(previewWrap, BorderLayout.CENTER);
		main.add(lowerPanel, BorderLayout.SOUTH);

		root.add(main, BorderLayout.CENTER);

		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		JButton btnCancel = new JButton("Cancel");
		JButton btnConvert = new JButton("Convert");

		// Disposing here never calls onApply, so the caller receives nothing.
		btnCancel.addActionListener(e -> dispose());
		btnConvert.addActionListener(e -> doConvert());

		south.add(btnCancel);
		south.add(btnConvert);
		root.add(south, BorderLayout.SOUTH);

		pack();
		setMinimumSize(new Dimension(580, 640));
		setLocationRelativeTo(parent);
		// The caller themes the dialog after construction, which paints these buttons in the
		// theme's button colour, so their colours are set again when the dialog opens.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				updateColorButton(btnFF15, selectedFF15);
				updateColorButton(btnFF16, selectedFF16);
			}
		});
	}

		/**
		 * The selection only changes when the chooser is approved. Cancelling keeps the previous
		 * file, preview and remembered folder.
		 */
		private void browseImage() {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Choose source image");
			chooser.setFileFilter(new ImageFileFilter());
			applyImageChooserLastDir(chooser);

			RetroTheme.styleFileChooser(chooser);

			JLabel accessoryPreview = new JLabel("", SwingConstants.CENTER);
			accessoryPreview.setPreferredSize(new Dimension(260, 180));
			accessoryPreview.setBorder(BorderFactory.createTitledBorder("Preview before open"));
			chooser.setAccessory(accessoryPreview);

			RetroTheme.styleFileChooser(chooser);

			// Each newly selected file is decoded in full on the event thread and shown at most
			// 240x160. Selecting a directory or clearing the selection leaves the previous
			// accessory preview in place.
			chooser.addPropertyChangeListener(evt -> {
				if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
					File f = (File) evt.getNewValue();
					if (f != null && f.isFile()) {
						try {
							BufferedImage img = ImageIO.read(f);
							if (img != null) {
								accessoryPreview.setIcon(new ImageIcon(scaleToFit(img, 240, 160)));
								accessoryPreview.setText("");
							} else {
								accessoryPreview.setIcon(null);
								accessoryPreview.setText("No preview");
							}
						} catch (Exception ex) {
							accessoryPreview.setIcon(null);
							accessoryPreview.setText("No preview");
						}
					}
				}
			});

			int ret = chooser.showOpenDialog(this);
			if (ret == JFileChooser.APPROVE_OPTION) {
				rememberImageChooserLastDir(chooser);
				File f = chooser.getSelectedFile();
				if (f != null) {
					selectedFile = f;
					txtFile.setText(f.getAbsolutePath());
					// The dialog is packed and re-centred after loading because the new icon and
					// resolution text can change its preferred size.
					loadMainPreview(f);
					pack();
					setLocationRelativeTo(getOwner());
				}
			}
		}

	/**
	 * ImageIO.read returns null when no installed reader accepts the file. Both that case and an
	 * IOException clear both preview images, so hovering then reports nothing.
	 */
	private void loadMainPreview(File file) {
		try {
			BufferedImage img = ImageIO.read(file);
			if (img == null) {
				loadedPreviewImage = null;
				currentPreviewImage = null;
				lblPreview.setIcon(null);
				lblPreview.setText("Unreadable image");
				lblResolution.setText("Source: -");
				return;
			}

			// This must be stored before updateLiftPreview runs, because that method builds the
			// preview from this field.
			loadedPreviewImage = img;
			updateLiftPreview();
			lblResolution.setText("Source: " + img.getWidth() + " x " + img.getHeight());
		} catch (IOException ex) {
			loadedPreviewImage = null;
			currentPreviewImage = null;
			lblPreview.setIcon(null);
			lblPreview.setText("Preview error");
			lblResolution.setText("Source: -");
		}
	}

	/**
	 * A negative index resets the readout to "-" with a black swatch. Otherwise the index is
	 * normalized first, so for example $30 or $80 is shown as $00.
	 */
	private void setHoverPlus4Info(int plus4Index) {
		if (plus4Index < 0) {
			lblHoverPlus4.setText("Hover Plus/4: -");
			pnlHoverPlus4Swatch.setBackground(Color.BLACK);
			pnlHoverPlus4Swatch.setToolTipText(null);
			return;
		}
		int idx = normalizePlus4Index(plus4Index);
		lblHoverPlus4.setText(String.format("Hover Plus/4: $%02X", idx & 0xFF));
		Color c = Plus4Palette.getColor(idx & 0x7F);
		pnlHoverPlus4Swatch.setBackground(c);
		pnlHoverPlus4Swatch.setToolTipText(String.format("$%02X", idx & 0xFF));
	}

	/**
	 * Converts label coordinates into pixel coordinates in the image behind the icon and samples
	 * that pixel. The result is both the raw RGB and the nearest Plus/4 index from
	 * findNearestPlus4Color.
	 */
	private void updateHoverInfo(int mouseX, int mouseY) {
		BufferedImage hoverImage = currentPreviewImage != null ? currentPreviewImage : loadedPreviewImage;
		if (hoverImage == null || !(lblPreview.getIcon() instanceof ImageIcon)) {
			setHoverPlus4Info(-1);
			lblHoverRgb.setText("Hover RGB: -");
			return;
		}
		ImageIcon icon = (ImageIcon) lblPreview.getIcon();
		int iconW = icon.getIconWidth();
		int iconH = icon.getIconHeight();
		int labelW = lblPreview.getWidth();
		int labelH = lblPreview.getHeight();
		// JLabel centres the icon, so the icon's top-left corner lies half the spare width and
		// height in from the label's corner.
		int drawX = (labelW - iconW) / 2;
		int drawY = (labelH - iconH) / 2;
		int relX = mouseX - drawX;
		int relY = mouseY - drawY;
		if (relX < 0 || relY < 0 || relX >= iconW || relY >= iconH) {
			setHoverPlus4Info(-1);
			lblHoverRgb.setText("Hover RGB: -");
			return;
		}
		// Example: a 500x313 icon over a 320x200 image with relative position (250,156) gives srcX
		// = floor(250*320/500) = 160 and srcY = floor(156*200/313) = 99. The clamp keeps rounding
		// at the far edge inside the image.
		int srcX = Math.max(0, Math.min(hoverImage.getWidth() - 1, (int) Math.floor((double) relX * hoverImage.getWidth() / iconW)));
		int srcY = Math.max(0, Math.min(hoverImage.getHeight() - 1, (int) Math.floor((double) relY * hoverImage.getHeight() / iconH)));
		int rgb = hoverImage.getRGB(srcX, srcY);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		int nearest = findNearestPlus4Color(rgb);
		lblHoverRgb.setText(String.format("Hover RGB: R:%d G:%d B:%d", r, g, b));
		setHoverPlus4Info(nearest);
	}

	/**
	 * Lays out eight band sliders in a 4x2 grid above a row of preset buttons. Each slider writes
	 * its signed value label and, unless presets are being applied, rebuilds the preview.
	 */
	private JPanel buildPalettePreserveLiftPanel() {

	    JPanel outer = new JPanel(new BorderLayout(6, 4));
	    outer.setBorder(BorderFactory.createTitledBorder("Palette preserve lift"));
	    outer.setAlignmentX(Component.CENTER_ALIGNMENT);

	    chkPalettePreserveLift.setToolTipText(
	            "Fast preview only. Full DFLI conversion starts only with Convert.");
	    chkPalettePreserveLift.addActionListener(e -> updateLiftPreview());

	    JPanel top = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
	    top.add(chkPalettePreserveLift);

	    JPanel grid = new JPanel(new GridLayout(4, 2, 8, 9));

	    for (int i = 0; i < 8; i++) {

	        JPanel cell = new JPanel(new BorderLayout(4, 0));

	        JLabel name = new JLabel("Band " + i);
	        name.setPreferredSize(new Dimension(48, 18));

	        JLabel value = new JLabel("0", SwingConstants.LEFT);
	        value.setPreferredSize(new Dimension(28, 18));
	        liftValueLabels[i] = value;

	        JSlider slider = new JSlider(
	                LIFT_SLIDER_MIN,
	                LIFT_SLIDER_MAX,
	                LIFT_SLIDER_CENTER
	        );
	        slider.setPaintTicks(false);
	        slider.setPaintLabels(false);
	        slider.setFocusable(false);
	        slider.setToolTipText("0 = default");

	        // A final copy of the loop index is needed so each listener updates its own band's
	        // label.
	        final int band = i;
	        slider.addChangeListener(e -> {
	            JSlider srcSlider = (JSlider) e.getSource();
	            int v = srcSlider.getValue();
	            liftValueLabels[band].setText((v > 0 ? "+" : "") + v);
				if (!suppressLiftPreviewUpdate) {
					updateLiftPreview();
				}
	        });

	        liftSliders[i] = slider;

	        cell.add(name, BorderLayout.WEST);
	        cell.add(slider, BorderLayout.CENTER);
	        cell.add(value, BorderLayout.EAST);

	        grid.add(cell);
	    }

	    JButton btnReset = new JButton("Reset");
	    btnReset.setFocusable(false);
		btnReset.setToolTipText("Back to default center values");
	    btnReset.addActionListener(e -> {
	        resetLiftSliders();
	        updateLiftPreview();
	    });

	    JButton btnSoft = new JButton("Soft");
	    btnSoft.setFocusable(false);
	    btnSoft.setToolTipText("Softer than default");
	    // Preset values are slider units, not band factors. For example, Soft's -12 on band 0
	    // lowers that band's default by 0.06, and Medium equals Reset.
	    btnSoft.addActionListener(e -> applyLiftPreset(new int[]{-12, -10, -8, -6, -4, -2, 0, 0}));

	    JButton btnMedium = new JButton("Medium");
	    btnMedium.setFocusable(false);
	    btnMedium.setToolTipText("Default balanced lift");
	    btnMedium.addActionListener(e -> applyLiftPreset(new int[]{0, 0, 0, 0, 0, 0, 0, 0}));

	    JButton btnStrong = new JButton("Strong");
	    btnStrong.setFocusable(false);
	    btnStrong.setToolTipText("Stronger global lift");
	    btnStrong.addActionListener(e -> applyLiftPreset(new int[]{8, 7, 6, 5, 4, 3, 2, 0}));

	    JButton btnDark = new JButton("Dark+");
	    btnDark.setFocusable(false);
	    btnDark.setToolTipText("Exact dark/shadow lift");
	    btnDark.addActionListener(e -> applyLiftPreset(new int[]{22, 20, 18, 14, 0, 0, 0, 0}));

	    JButton btnMid = new JButton("Mid+");
	    btnMid.setFocusable(false);
	    btnMid.setToolTipText("Exact midtone lift");
	    btnMid.addActionListener(e -> applyLiftPreset(new int[]{0, 0, 13, 16, 18, 15, 12, 0}));

	    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
	    bottom.add(btnReset);
	    bottom.add(btnSoft);
	    bottom.add(btnMedium);
	    bottom.add(btnStrong);
	    bottom.add(btnDark);
	    bottom.add(btnMid);

	    outer.add(top, BorderLayout.NORTH);
	    outer.add(grid, BorderLayout.CENTER);
	    outer.add(bottom, BorderLayout.SOUTH);

	    outer.setMaximumSize(
	            new Dimension(Integer.MAX_VALUE, outer.getPreferredSize().height)
	    );

	    return outer;
	}

	/**
	 * Unlike applyLiftPreset, this does not set suppressLiftPreviewUpdate. Each slider whose value
	 * actually changes triggers its own preview rebuild before the Reset handler rebuilds once
	 * more.
	 */
	private void resetLiftSliders() {
	    for (JSlider s : liftSliders) {
	        if (s != null) {
	            s.setValue(LIFT_SLIDER_CENTER);
	        }
	    }
	}
	
	/**
	 * Arrays that are null or shorter than 8 are ignored, and entries beyond the eighth are never
	 * read. Each value is clamped to the slider range, so a preset of 40 becomes +30.
	 */
	private void applyLiftPreset(int[] values) {
		if (values == null || values.length < 8) {
			return;
		}
		// The finally block guarantees the suppression flag is cleared even if a slider update
		// throws, so later manual slider moves still refresh the preview.
		suppressLiftPreviewUpdate = true;
		try {
			for (int i = 0; i < 8; i++) {
				int v = values[i];
				if (v < LIFT_SLIDER_MIN) {
					v = LIFT_SLIDER_MIN;
				}
				if (v > LIFT_SLIDER_MAX) {
					v = LIFT_SLIDER_MAX;
				}
				if (liftSliders[i] != null) {
					liftSliders[i].setValue(v);
				}
				if (liftValueLabels[i] != null) {
					liftValueLabels[i].setText((v > 0 ? "+" : "") + v);
				}
			}
		} finally {
			suppressLiftPreviewUpdate = false;
		}
		updateLiftPreview();
	}


	   /**
	    * Converts slider positions into per-band brightness factors for the preview and for the
	    * conversion request. A missing slider counts as 0. Example: slider +10 on a band whose
	    * default is d gives d + 0.05, and any result is kept within 0.80..1.40.
	    */
	   private double[] getCurrentLiftBands() {
		    double[] out = DEFAULT_LIFT_BANDS.clone();

		    for (int i = 0; i < 8; i++) {
		        int delta = 0;
		        if (liftSliders[i] != null) {
		            delta = liftSliders[i].getValue();
		        }

		        // Slider steps: 0.005 per unit around the default lift.
		        out[i] = DEFAULT_LIFT_BANDS[i] + (delta * 0.005);

		        if (out[i] < 0.80) out[i] = 0.80;
		        if (out[i] > 1.40) out[i] = 1.40;
		    }

		    return out;
		}
	   
	   /**
	    * With no loaded image, this shows "No preview" and clears currentPreviewImage. If building
	    * the lifted preview throws, the unprocessed source is shown instead and becomes the hover
	    * image.
	    */
	   private void updateLiftPreview() {
			if (loadedPreviewImage == null) {
				currentPreviewImage = null;
				lblPreview.setIcon(null);
				lblPreview.setText("No preview");
				lblPreview.revalidate();
				lblPreview.repaint();
				return;
			}

			try {
				BufferedImage preview = buildPreprocessLiftPreview(loadedPreviewImage);
				currentPreviewImage = preview;
				// The 320x200 preview is fitted into a 500x320 box, so the scale is min(1.5625,
				// 1.6) and the icon comes out 500x313.
				Image scaled = scaleToFit(preview, 500, 320);
				lblPreview.setIcon(new ImageIcon(scaled));
				lblPreview.setText("");
			} catch (Exception ex) {
				currentPreviewImage = loadedPreviewImage;
				Image scaled = scaleToFit(loadedPreviewImage, 500, 320);
				lblPreview.setIcon(new ImageIcon(scaled));
				lblPreview.setText("");
			}

			lblPreview.revalidate();
			lblPreview.repaint();
		}

	/**
	 * Always returns a 320x200 ARGB image. The source is letterboxed on black at its own aspect
	 * ratio, and the interpolation hints are chosen by a palette-likeness test on the original
	 * source.
	 */
	private BufferedImage buildPreprocessLiftPreview(BufferedImage src) {
		// Smart preview:
		// - ACT / paletted screenshots with large flat colors must be scaled with Nearest Neighbor,
		//   otherwise hard color edges become soft gray/glow artifacts.
		// - Photos keep Bicubic. Every source is fitted into 320x200 first.
		final int targetW = 320;
		final int targetH = 200;
		boolean sourcePaletteLike = isPlus4ActPaletteLikeImage(src);

		BufferedImage fitted = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = fitted.createGraphics();
		try {
			if (sourcePaletteLike) {
				// KEEP_HARD_LINES: screenshots/final graphics must stay sharp.
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_SPEED);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_OFF);
			} else {
				// Photos/renderings: good downscale quality.
				g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g.setRenderingHint(RenderingHints.KEY_RENDERING,
						RenderingHints.VALUE_RENDER_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
						RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
			}

			g.setColor(Color.BLACK);
			g.fillRect(0, 0, targetW, targetH);

			double srcAspect = (double) src.getWidth() / (double) src.getHeight();
			double dstAspect = (double) targetW / (double) targetH;

			int drawW;
			int drawH;
			int drawX;
			int drawY;

			// Example: a 640x480 source has aspect 1.333, below 1.6, so the height fills 200,
			// drawW = round(266.67) = 267, and drawX = (320-267)/2 = 26, leaving black side bars.
			if (srcAspect > dstAspect) {
				drawW = targetW;
				drawH = Math.max(1, (int) Math.round(targetW / srcAspect));
				drawX = 0;
				drawY = (targetH - drawH) / 2;
			} else {
				drawH = targetH;
				drawW = Math.max(1, (int) Math.round(targetH * srcAspect));
				drawY = 0;
				drawX = (targetW - drawW) / 2;
			}

			g.drawImage(src, drawX, drawY, drawW, drawH, null);
		} finally {
			g.dispose();
		}

		boolean fittedPaletteLike = isPlus4ActPaletteLikeImage(fitted);
		boolean preservePaletteLike = sourcePaletteLike || fittedPaletteLike;

		// The band lift is applied only when its checkbox is ticked. Otherwise the plain fitted
		// image is returned.
		if (chkPalettePreserveLift.isSelected()) {
			return applyPalettePreserveLiftPreview(fitted, getCurrentLiftBands());
		}

		return fitted;
	}

	/**
	 * Global luma-band brightness lift for the palette preserve preview.
	 *
	 * Each pixel is scaled by the factor of its luma band, keeping RGB proportions.
	 * Near-black pixels become pure black.
	 */
	private BufferedImage applyPalettePreserveLiftPreview(BufferedImage src320, double[] bands) {
		// Works on the 320x200 preview only; the real conversion receives just the band factors
		// through the request. The output is fully opaque regardless of source alpha.
		BufferedImage out = new BufferedImage(src320.getWidth(), src320.getHeight(), BufferedImage.TYPE_INT_ARGB);

		for (int y = 0; y < src320.getHeight(); y++) {
			for (int x = 0; x < src320.getWidth(); x++) {
				int argb = src320.getRGB(x, y);
				int rgb = argb & 0x00FFFFFF;

				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;

				int max = Math.max(r, Math.max(g, b));
				// Pixels whose brightest channel is 3 or less are forced to opaque black instead
				// of being scaled.
				if (max <= 3) {
					out.setRGB(x, y, 0xFF000000);
					continue;
				}

				double yy = rgbToLuma(r, g, b);
				double lift = liftByLumaBand(yy, bands);

				// Example: (200,100,50) has luma 124.2, which falls in band 5. A factor of 1.1
				// gives (220,110,55), and channels that would exceed 255 are clamped.
				int rn = clamp255((int) Math.round(r * lift));
				int gn = clamp255((int) Math.round(g * lift));
				int bn = clamp255((int) Math.round(b * lift));

				out.setRGB(x, y, (0xFF << 24) | (rn << 16) | (gn << 8) | bn);
			}
		}

		return out;
	}

	/**
	 * Band edges are at luma 20, 40, 64, 88, 116, 148 and 184, with each lower bound inclusive.
	 * For example, luma 100 falls in band 4 and luma 184 in band 7.
	 */
	private static double liftByLumaBand(double yy, double[] bands) {
		int band;
		if (yy < 20.0) {
			band = 0;
		} else if (yy < 40.0) {
			band = 1;
		} else if (yy < 64.0) {
			band = 2;
		} else if (yy < 88.0) {
			band = 3;
		} else if (yy < 116.0) {
			band = 4;
		} else if (yy < 148.0) {
			band = 5;
		} else if (yy < 184.0) {
			band = 6;
		} else {
			band = 7;
		}

		if (bands == null || bands.length < 8) {
			return DEFAULT_LIFT_BANDS[band];
		}

		return bands[band];
	}

	/**
	 * Only the upper bound matters for the lift results, since non-negative channels times a
	 * factor of at least 0.80 stay non-negative.
	 */
	private static int clamp255(int v) {
		return v < 0 ? 0 : Math.min(v, 255);
	}

	/** Cheap check for flat, Plus/4 palette-like sources such as screenshots. */
	private static boolean isPlus4ActPaletteLikeImage(BufferedImage img) {
		final int w = img.getWidth();
		final int h = img.getHeight();
		final int stepX = 8;
		final int stepY = 8;
		int samples = 0;
		int close = 0;
		double totalBestDist = 0.0;

		for (int y = 0; y < h; y += stepY) {
			for (int x = 0; x < w; x += stepX) {
				int rgb = img.getRGB(x, y);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;

				double best = nearestPlus4ActRgbDistanceSq(r, g, b);
				samples++;
				totalBestDist += best;

				// Close means an RGB distance of at most 12 to the nearest palette color.
				if (best <= 12.0 * 12.0) {
					close++;
				}
			}
		}

		// This is reached only for an image with zero width or height, which has no samples to
		// judge.
		if (samples <= 0) {
			return false;
		}

		// Both tests must hold. For 1000 samples, at least 780 must be close, and the mean squared
		// distance may be at most 90, roughly 9.5 RGB units RMS.
		double closeRatio = close / (double) samples;
		double avgDist = totalBestDist / samples;

		// ACT screenshots with only a few hard palette colors pass; photos usually fail.
		return closeRatio >= 0.78 && avgDist <= 90.0;
	}

	/**
	 * Returns the squared RGB distance to the closest PLUS4_ACT_RGB entry. Indices with a low
	 * nibble of 0 are skipped except index 0, leaving 121 candidates, and an exact match returns 0
	 * immediately.
	 */
	private static double nearestPlus4ActRgbDistanceSq(int r, int g, int b) {
		double best = Double.MAX_VALUE;
		for (int idx = 0; idx < 128; idx++) {
			if (idx != 0 && (idx & 0x0F) == 0) {
				continue;
			}
			// For every index that reaches this line, normalization leaves the value unchanged, so
			// reassigning the loop variable neither skips nor repeats entries.
			idx = normalizePlus4Index(idx);
			int p = PLUS4_ACT_RGB[idx & 0x7F];
			int pr = (p >> 16) & 0xFF;
			int pg = (p >> 8) & 0xFF;
			int pb = p & 0xFF;
			int dr = r - pr;
			int dg = g - pg;
			int db = b - pb;
			double d = (double) dr * dr + (double) dg * dg + (double) db * db;
			if (d < best) {
				best = d;
				if (best == 0.0) {
					return 0.0;
				}
			}
		}
		return best;
	}

	/**
	 * Holds 128 packed 0xRRGGBB entries, read as PLUS4_ACT_RGB[index & 0x7F] and split into
	 * channels with shifts of 16 and 8. It is used only for matching, while swatches and buttons
	 * take their colours from Plus4Palette.
	 */
	private static final int[] PLUS4_ACT_RGB = new int[] {
		0x000000, 0x262626, 0x600D0E, 0x003F3E, 0x51055D, 0x004700, 0x1B1C73, 0x2B3200,
		0x531900, 0x412400, 0x163C00, 0x61033C, 0x00461F, 0x012C64, 0x2C1373, 0x044400,
		0x000000, 0x373737, 0x711E1F, 0x00504F, 0x61166E, 0x0B5800, 0x2C2C83, 0x3C4300,
		0x642A02, 0x533600, 0x274D00, 0x71144E, 0x005730, 0x123E75, 0x3E2483, 0x155500,
		0x000000, 0x3B3B3B, 0x762223, 0x005453, 0x661A71, 0x105C04, 0x303288, 0x404700,
		0x682E06, 0x573A00, 0x2B5100, 0x761951, 0x005C34, 0x164179, 0x412888, 0x195900,
		0x000000, 0x4C4C4C, 0x873334, 0x116564, 0x772B83, 0x206D15, 0x414399, 0x515800,
		0x793F17, 0x684B07, 0x3C6301, 0x872A63, 0x0F6D45, 0x27538A, 0x533899, 0x2A690B,
		0x000000, 0x7F7F7F, 0xBA6667, 0x449897, 0xAA5EB6, 0x54A048, 0x7476CC, 0x838B30,
		0xAC7149, 0x9B7E3A, 0x6F9634, 0xBA5D96, 0x41A078, 0x5986BD, 0x866CCC, 0x5D9D3E,
		0x000000, 0xA1A1A1, 0xDC8889, 0x66BAB9, 0xCC80D8, 0x76C269, 0x9698EE, 0xA6AD53,
		0xCE936C, 0xBDA05C, 0x91B856, 0xDC7FB8, 0x64C29A, 0x7CA8DF, 0xA88EEE, 0x7FBF60,
		0x000000, 0xBBBBBB, 0xF5A1A2, 0x80D3D3, 0xE69AF2, 0x8FDB83, 0xB0B1FF, 0xC0C76D,
		0xE7AE85, 0xD6BA75, 0xABD16F, 0xF598D1, 0x7DDBB3, 0x95C1F9, 0xC2A8FF, 0x99D879,
		0x000000, 0xFFFFFF, 0xFFE5E6, 0xC3FFFF, 0xFFDEFF, 0xD3FFC7, 0xF3F5FF, 0xFFFFB1,
		0xFFF2C9, 0xFFFEB9, 0xEFFFB3, 0xFFDCFF, 0xC1FFF8, 0xD9FFFF, 0xFFECFF, 0xDDFFBD
	};

	/**
	 * Scans the same 121 candidates as nearestPlus4ActRgbDistanceSq but scores them with the
	 * weighted colorErrorRgbToRgb instead of plain RGB distance. The winner then passes through
	 * the hover-only yellow correction.
	 */
	private int findNearestPlus4Color(int rgb) {
		int bestIdx = 0;
		double bestErr = Double.MAX_VALUE;
		double bestLumaDelta = Double.MAX_VALUE;
		double srcY = rgbToActLuma(rgb);

		for (int idx = 0; idx < 128; idx++) {
			if (idx != 0 && (idx & 0x0F) == 0) {
				continue;
			}

			int normalized = normalizePlus4Index(idx);
			int targetRgb = PLUS4_ACT_RGB[normalized & 0x7F];
			double err = colorErrorRgbToRgb(rgb, targetRgb);
			double lumaDelta = Math.abs(srcY - rgbToActLuma(targetRgb));

			// Errors within 1e-6 count as a tie. A tie is won by the candidate whose luma is
			// closer to the source; otherwise the earlier, lower index is kept.
			if (err < bestErr - 1e-6) {
				bestErr = err;
				bestLumaDelta = lumaDelta;
				bestIdx = normalized;
			} else if (Math.abs(err - bestErr) <= 1e-6 && lumaDelta < bestLumaDelta) {
				bestErr = err;
				bestLumaDelta = lumaDelta;
				bestIdx = normalized;
			}
		}
		bestIdx = applyHoverBrightYellowLift(rgb, bestIdx);
		return bestIdx & 0xFF;
	}

	/**
	 * Hover-only readability correction.
	 * For very bright, saturated yellows a nearest match of $67 is shown as the brighter $77.
	 */
	private static int applyHoverBrightYellowLift(int rgb, int currentBest) {
		// Example: (250,220,40) passes every test, since r-b = 210 and g-b = 180. A best match of
		// $67 (hue 7, shade 6 from bits 4-6) is then reported as $77, and any other match is
		// returned unchanged.
		currentBest = normalizePlus4Index(currentBest);
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;

		boolean brightSaturatedYellow = r >= 235 && g >= 205 && b <= 70
				&& r - b >= 170
				&& g - b >= 145;
		if (!brightSaturatedYellow) {
			return currentBest;
		}

		int hue = currentBest & 0x0F;
		int shade = (currentBest >> 4) & 0x07;

		if (hue == 7 && shade == 6) {
			return 0x77;
		}
		return currentBest;
	}

	/**
	 * Masks the index to 0..127 and maps every index whose low nibble is 0 to 0. For example, $95
	 * becomes $15, and $30 and $80 become 0.
	 */
	private static int normalizePlus4Index(int idx) {
		idx &= 0x7F;
		if ((idx & 0x0F) == 0) {
			return 0;
		}
		return idx;
	}

	/**
	 * Weights the luma difference most (1.85), the B-Y and R-Y differences less (0.72), and adds a
	 * small plain-RGB term (0.10). Example: (128,128,128) against (138,138,138) gives 100*1.85 + 0
	 * + 0 + 3*100*0.10 = 215.
	 */
	private static double colorErrorRgbToRgb(int rgb, int targetRgb) {
		int r0 = (rgb >> 16) & 0xFF;
		int g0 = (rgb >> 8) & 0xFF;
		int b0 = rgb & 0xFF;

		int r1 = (targetRgb >> 16) & 0xFF;
		int g1 = (targetRgb >> 8) & 0xFF;
		int b1 = targetRgb & 0xFF;

		double y0 = rgbToLuma(r0, g0, b0);
		double y1 = rgbToLuma(r1, g1, b1);

		double u0 = b0 - y0;
		double v0 = r0 - y0;
		double u1 = b1 - y1;
		double v1 = r1 - y1;

		double dy = y0 - y1;
		double du = u0 - u1;
		double dv = v0 - v1;

		int dr = r0 - r1;
		int dg = g0 - g1;
		int db = b0 - b1;

		double err = dy * dy * 1.85 + du * du * 0.72 + dv * dv * 0.72;
		err += dr * dr * 0.10 + dg * dg * 0.10 + db * db * 0.10;
		return err;
	}

	private static double rgbToActLuma(int rgb) {
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = rgb & 0xFF;
		return rgbToLuma(r, g, b);
	}

		/**
		 * Uses the familiar 0.299/0.587/0.114 weights, so 8-bit channels give luma in 0..255.
		 */
		private static double rgbToLuma(int r, int g, int b) {
		return r * 0.299 + g * 0.587 + b * 0.114;
	}

	/**
	 * Animates the bar back and forth, 2 units every 35 ms, so each sweep between 0 and 100 takes
	 * 50 ticks or 1.75 s. The state lives in one-element arrays because the lambda can only
	 * capture effectively final variables. The caller must start and stop the timer.
	 */
	private Timer createSmoothBusyTimer(JProgressBar bar) {
		final int[] value = {0};
		final int[] dir = {2};
		return new Timer(35, e -> {
			value[0] += dir[0];
			if (value[0] >= 100) {
				value[0] = 100;
				dir[0] = -2;
			} else if (value[0] <= 0) {
				value[0] = 0;
				dir[0] = 2;
			}
			bar.setValue(value[0]);
			bar.repaint();
		});
	}

	/**
	 * Replaces the look-and-feel drawing with a rounded dark track, a blue fill proportional to
	 * the bar value, and the bar string centred on top.
	 */
	private static class SmoothBusyProgressBarUI extends BasicProgressBarUI {
		@Override
		protected void paintDeterminate(Graphics g, JComponent c) {
			if (!(c instanceof JProgressBar)) {
				super.paintDeterminate(g, c);
				return;
			}

			JProgressBar bar = (JProgressBar) c;
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				int w = bar.getWidth();
				int h = bar.getHeight();
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				Color bg = new Color(38, 38, 44);
				Color border = new Color(82, 82, 92);
				Color fill = new Color(92, 150, 210);
				Color text = new Color(235, 235, 240);

				g2.setColor(bg);
				g2.fillRoundRect(0, 0, w - 1, h - 1, 10, 10);

				// The fill width is clamped to w-2, so it stays inside the 1-pixel border even at
				// 100.
				int amount = getAmountFull(null, bar.getWidth(), bar.getHeight());
				amount = Math.max(0, Math.min(w - 2, amount));
				if (amount > 0) {
					g2.setColor(fill);
					g2.fillRoundRect(1, 1, amount, h - 3, 8, 8);
				}

				g2.setColor(border);
				g2.drawRoundRect(0, 0, w - 1, h - 1, 10, 10);

				if (bar.isStringPainted()) {
					FontMetrics fm = g2.getFontMetrics();
					String s = bar.getString();
					if (s != null && !s.isEmpty()) {
						int tx = (w - fm.stringWidth(s)) / 2;
						int ty = (h - fm.getHeight()) / 2 + fm.getAscent();
						g2.setColor(text);
						g2.drawString(s, tx, ty);
					}
				}
			} finally {
				g2.dispose();
			}
		}
	}

	/**
	 * The times shown differ slightly from the radio button labels; both are fixed text and are
	 * not measured.
	 */
	private String buildProgressText() {
		String quality;
		if (rbFast.isSelected()) {
			quality = "Fast (~04-05 sec)";
		} else if (rbMedium.isSelected()) {
			quality = "Medium (~11-13 sec)";
		} else if (rbGood.isSelected()) {
			quality = "Good (~25-29 sec)";
		} else {
			quality = "Best (~72-79 sec)";
		}
		return "Converting image to DFLI...  Quality: " + quality;
	}

	/**
	 * Builds the progress dialog, starts the worker, then blocks in the modal setVisible until
	 * done() disposes the dialog. A null selectedFile only shows a warning and starts nothing.
	 */
	private void doConvert() {
		if (selectedFile == null) {
			JOptionPane.showMessageDialog(this, "Please choose a source image first.", "DFLI Converter", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// This one-element array lets the Cancel button and the worker's cancel check share a flag
		// that the lambdas can capture.
		final boolean[] cancelRequested = {false};

		JDialog progressDialog = new JDialog(this, "DFLI conversion", Dialog.ModalityType.APPLICATION_MODAL);
		// The window close button is ignored, so the dialog goes away only through done(). Cancel
		// therefore also waits for the worker to finish.
		progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel p = new JPanel(new BorderLayout(10, 10));
		p.setBorder(new EmptyBorder(12, 12, 12, 12));
		JLabel lbl = new JLabel(buildProgressText());
		JProgressBar bar = new JProgressBar(0, 100);
		bar.setIndeterminate(false);
		bar.setValue(0);
		bar.setStringPainted(true);
		bar.setString("Converting...");
		bar.setUI(new SmoothBusyProgressBarUI());
		bar.setPreferredSize(new Dimension(360, 22));
		Timer busyTimer = createSmoothBusyTimer(bar);

		JButton btnCancel = new JButton("Cancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		buttons.add(btnCancel);

		p.add(lbl, BorderLayout.NORTH);
		p.add(bar, BorderLayout.CENTER);
		p.add(buttons, BorderLayout.SOUTH);
		progressDialog.setContentPane(p);
		progressDialog.setSize(new Dimension(420, 140));
		progressDialog.setResizable(false);
		progressDialog.setLocationRelativeTo(this);

		SwingWorker<DfliConversionResultV2, Void> worker = new SwingWorker<DfliConversionResultV2, Void>() {
			@Override
			protected DfliConversionResultV2 doInBackground() throws Exception {
				// The request is built on the worker thread from the current control values. The
				// cancel check reports true once Cancel was pressed, the worker was cancelled, or
				// the thread was interrupted.
				DfliConvertRequestV2 request = new DfliConvertRequestV2(
						selectedFile,
						chkFixedFF15.isSelected(),
						chkFixedFF16.isSelected(),
						selectedFF15,
						selectedFF16,
						chkNeutralWhiteBias.isSelected(),
						chkPalettePreserveLift.isSelected(),
						getCurrentLiftBands(),
						() -> cancelRequested[0] || isCancelled() || Thread.currentThread().isInterrupted()
				);
				if (rbFast.isSelected()) {
					return DfliConverterServiceV31Fast.convert(request);
				} else if (rbMedium.isSelected()) {
					return DfliConverterServiceV35Medium.convert(request);
				} else if (rbGood.isSelected()) {
					return DfliConverterServiceV36Good.convert(request);
				} else {
					return DfliConverterServiceV38Best.convert(request);
				}
			}

			@Override
			protected void done() {
				// The cursor is always restored and the progress dialog closed first, whatever the
				// outcome.
				busyTimer.stop();
				progressDialog.dispose();
				setCursor(Cursor.getDefaultCursor());

				// After a cancel, the main dialog stays open so the user can adjust the settings
				// and convert again.
				if (cancelRequested[0] || isCancelled()) {
					JOptionPane.showMessageDialog(DfliConvertDialogV2.this, "Conversion cancelled.", "DFLI Converter", JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				try {
					// get() rethrows a failure from doInBackground wrapped in ExecutionException.
					// On success the result goes to onApply before this dialog is disposed.
					DfliConversionResultV2 result = get();
					if (onApply != null) {
						onApply.accept(result);
					}
					dispose();
				} catch (Exception ex) {
					// A failure message containing "cancel" in any case is reported as a
					// cancellation rather than an error. When no message can be found, the generic
					// "Conversion failed." is shown.
					String msg = ex.getMessage();
					if (msg == null && ex.getCause() != null) {
						msg = ex.getCause().getMessage();
					}
					if (msg == null) {
						msg = "Conversion failed.";
					}
					if (msg.toLowerCase().contains("cancel")) {
						JOptionPane.showMessageDialog(DfliConvertDialogV2.this, "Conversion cancelled.", "DFLI Converter", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(DfliConvertDialogV2.this, msg, "DFLI Converter error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};

		// Cancel sets the shared flag, freezes the bar at a full "Cancelling..." state, and
		// interrupts the worker. The converter has to notice the cancel check before done() can
		// close the dialog.
		btnCancel.addActionListener(e -> {
			cancelRequested[0] = true;
			bar.setString("Cancelling...");
			bar.setValue(100);
			busyTimer.stop();
			btnCancel.setEnabled(false);
			worker.cancel(true);
		});

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		busyTimer.start();
		// The worker must be started before the blocking setVisible call, because that call does
		// not return until done() disposes the progress dialog.
		worker.execute();
		progressDialog.setVisible(true);
	}

	/**
	 * Normalizes the index so the label and the swatch agree. setOpaque(true) is needed for the
	 * background colour to show on most look-and-feels.
	 */
	private void updateColorButton(JButton button, int plus4Index) {
		plus4Index = normalizePlus4Index(plus4Index);
		button.setText(String.format("$%02X", plus4Index & 0xFF));
		Color c = Plus4Palette.getColor(plus4Index & 0x7F);
		button.setBackground(c);
		button.setOpaque(true);
	}

	/**
	 * Shows all 128 indices in an 8x16 grid; every cell whose low nibble is 0 shows and returns
	 * index 0. The method blocks while the modal picker is open and returns the clicked normalized
	 * index, or -1 after Cancel or a window close.
	 */
	private int choosePlus4Color(int initialIndex) {
		JDialog dlg = new JDialog(this, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
		grid.setBorder(new EmptyBorder(8, 8, 8, 8));
		final int[] result = {-1};

		for (int idx = 0; idx < 128; idx++) {
			final int normalized = normalizePlus4Index(idx);
			JPanel cell = new JPanel();
			cell.setBackground(Plus4Palette.getColor(normalized & 0x7F));
			cell.setPreferredSize(new Dimension(22, 18));
			cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
			cell.setToolTipText(String.format("$%02X", normalized & 0xFF));
			cell.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					result[0] = normalized;
					dlg.dispose();
				}
			});
			grid.add(cell);
		}

		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 8));
		top.add(new JLabel("Current: " + String.format("0x%02X", initialIndex & 0xFF)));

		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> {
			result[0] = -1;
			dlg.dispose();
		});
		south.add(cancel);

		dlg.setLayout(new BorderLayout());
		dlg.add(top, BorderLayout.NORTH);
		dlg.add(grid, BorderLayout.CENTER);
		dlg.add(south, BorderLayout.SOUTH);
		dlg.pack();
		dlg.setLocationRelativeTo(this);
		dlg.setVisible(true);
		return result[0];
	}

	/**
	 * Keeps the aspect ratio: a target width of 320 for a 640x480 source gives height round(240.0)
	 * = 240, and the result is then fitted into 320x240.
	 */
	private static Image scaleToWidth(BufferedImage src, int targetWidth) {
		int w = src.getWidth();
		int h = src.getHeight();
		int targetHeight = Math.max(1, (int) Math.round((double) h * targetWidth / Math.max(1, w)));
		return scaleToFit(src, targetWidth, targetHeight);
	}

	/**
	 * Scales by the smaller of the two ratios, so the image fits both limits and may be enlarged.
	 * Example: 640x480 into 500x320 uses 0.6667 and gives 427x320. The 0.01 floor and the 1-pixel
	 * minimum keep the output at least 1x1.
	 */
	private static Image scaleToFit(BufferedImage src, int maxW, int maxH) {
		double scale = Math.min((double) maxW / src.getWidth(), (double) maxH / src.getHeight());
		scale = Math.max(scale, 0.01);
		int w = Math.max(1, (int) Math.round(src.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(src.getHeight() * scale));
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.drawImage(src, 0, 0, w, h, null);
		} finally {
			g.dispose();
		}
		return out;
	}

	/**
	 * Directories are always accepted so the chooser can still navigate. Extensions are compared
	 * case-insensitively, so "PHOTO.JPG" matches.
	 */
	private static class ImageFileFilter extends javax.swing.filechooser.FileFilter {
		@Override
		public boolean accept(File f) {
			if (f == null) return false;
			if (f.isDirectory()) return true;
			String n = f.getName().toLowerCase();
			return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".bmp") || n.endsWith(".gif");
		}

		@Override
		public String getDescription() {
			return "Image files (*.png, *.jpg, *.jpeg, *.bmp, *.gif)";
		}
	}
}
