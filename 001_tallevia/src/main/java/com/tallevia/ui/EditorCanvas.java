package com.tallevia.ui;

import com.tallevia.model.PictureInfo;
import com.tallevia.model.Plus4Palette;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Tool state lives in plain fields with no locking; every handler here runs from Swing listeners,
 * a Swing Timer or invokeLater, so callers should use the canvas from the event dispatch thread
 * only.
 */
public class EditorCanvas extends JPanel {

    /**
     * Set while P (VERTICAL) or L (HORIZONTAL) is held; the first image pixel touched after the
     * key press becomes the reference, and later hover and paint points keep its x (VERTICAL) or
     * its y (HORIZONTAL).
     */
    private enum LineLockMode { NONE, VERTICAL, HORIZONTAL }

    /**
     * SQUARE paints the whole logical footprint of the brush; CIRCLE keeps only the cells whose
     * centre lies inside the ellipse inscribed in that footprint, as tested by brushMaskContains.
     */
    public enum BrushShape {
        SQUARE,
        CIRCLE
    }

    // Brush / Paint-Optionen
    public static enum BrushMode {
        /**
         * SOLID and RECOLOR pass every footprint pixel straight to the opacity gate, PATTERN and
         * DITHER first filter it through a fixed on/off mask, and RECOLOR swaps one stored colour
         * index for another instead of changing the pixel's channel.
         */
        SOLID,
        PATTERN,
        DITHER,
        RECOLOR
    }
	/**
	 * CHECKER_2 is on where x and y have the same parity, STRIPES_H on every even row, DIAGONAL_4
	 * on every fourth diagonal where x minus y is a multiple of 4; brushPatternOn evaluates them.
	 */
	public enum BrushPatternType { CHECKER_2, STRIPES_H, DIAGONAL_4 }
	/**
	 * Limits RECOLOR to pixels of one channel: FF15_ONLY is channel 0, AUX1_ONLY 1, AUX0_ONLY 2,
	 * FF16_ONLY 3, CURRENT_CHANNEL_ONLY the override or current paint channel, ALL_VISIBLE any
	 * channel.
	 */
	public enum BrushRecolorScope { ALL_VISIBLE, FF15_ONLY, AUX1_ONLY, AUX0_ONLY, FF16_ONLY, CURRENT_CHANNEL_ONLY }
	/**
	 * CHECKER_2 switches between nothing, a checkerboard and solid by strength; BAYER_4 uses the
	 * 4x4 ordered threshold matrix so strength sets the share of cells painted in 1/16 steps.
	 */
	public enum BrushDitherType { CHECKER_2, BAYER_4 }

    // ====== Config / Toggles ======
    private boolean showGrid = false;      // 4x4 Grid (Caps Lock)
    /**
     * Toggled by toggleDfliGrid; paintComponent then draws vertical lines every 4 logical pixels
     * and horizontal lines every 2 rows, the same 4x2 cell size the aux collision checks use.
     */
    private boolean showDfliGrid = false;
    private boolean showPixelGrid = false; // 1x1 Grid (G)
    /**
     * When on, paintComponent tints every pixel whose channel equals the picture's current paint
     * value; the H binding and toggleHeatmapFromEditor flip it and run heatmapListener each time.
     */
    private boolean heatmapEnabled = false;

	
	// Overlay colours
	private Color cfgCharGridColor      = new Color(255,255,255,120);
    /**
     * All overlay colours carry alpha so the picture shows through them; each setter below ignores
     * null and repaints at once.
     */
    private Color cfgDfliGridColor = new Color(255, 255, 200, 120);
    private Color cfgPixelGridColor = new Color(255, 255, 255, 70);
    private Color cfgSelectionColor = new Color(0, 255, 0, 140);
    private Color cfgSelectionPreviewColor = new Color(0, 255, 0, 220);
	private Color cfgHeatmapColor       = new Color(0,255,255,80);

    /**
     * Drawn as the border of the current raster row (the picture's curY); the row's inner fill
     * uses the same RGB at a third of this alpha, see getDerivedRasterlineInnerColor.
     */
    private Color cfgRasterlineColor = new Color(255, 255, 255, 255);
	/**
	 * Also used as the panel background, so it fills the margin that remains around the centred
	 * picture when the panel is larger than the image.
	 */
	private Color cfgOuterAreaColor     = Color.BLACK;
    /**
     * When false paintComponent skips the raster row highlight entirely; the row itself is still
     * tracked by the picture.
     */
    private boolean cfgRasterlineEnabled = true;


    /**
     * Optionale Kollisions-Overlay-Pixel.
     * Diese Pixel dienen nur zur Anzeige und werden NICHT in die Grafik geschrieben.
     */
    private java.util.List<java.awt.Point> collisionOverlayPixels = java.util.Collections.emptyList();

    /**
     * Screen position for the top-left corner of the draw-collision and angle dialogs; null places
     * them at the canvas' own top-left on screen. The paste collision dialog does not read it and
     * centres on the window instead.
     */
    private Point externalDialogAnchorScreen = null;

    // Linien zeichnen
    private boolean drawLineModeActive = false;

    // Draw-line tool state
    private boolean drawLinePreviewActive = false;
    private int drawLineChannelId = 2; // 0=FF15, 3=FF16, 2=Aux0, 1=Aux1
    private int drawLineColorIdx  = 0x00; // ACT index
    private int drawLineThickness = 1;    // square size
    private boolean drawLineWarnCollision = true;
    /**
     * -1 in the start and end coordinates means no line has been pressed yet; paintComponent
     * checks all four before it builds a preview mask.
     */
    private int drawLineStartX = -1;
    private int drawLineStartY = -1;
    private int drawLineEndX   = -1;
    private int drawLineEndY   = -1;

    // Rechteck zeichnen (BOX)
    private boolean drawBoxModeActive = false;

    // Draw box mode
    private boolean drawBoxPreviewActive = false;

    /**
     * Box settings copied in by beginDrawBox: channel masked to 0..3, colour index to 0..255 and
     * thickness clamped to 1..64.
     */
    private int drawBoxChannelId = 2;
    private int drawBoxColorIdx  = 0;
    private int drawBoxThickness = 1;
    /**
     * true paints the whole rotated box; false paints only a border drawBoxThickness wide, built
     * from the filled box by buildRotatedBoxOutlineMask.
     */
    private boolean drawBoxFill  = false;
    /**
     * When false, collisions are still computed and briefly shown, but the box is painted in full
     * without asking.
     */
    private boolean drawBoxWarnCollision = true;
    /**
     * Press point and current drag point in image coordinates, -1 before a press; either corner
     * may be the smaller one, so every consumer takes min and max of the pair.
     */
    private int drawBoxStartX = -1;
    private int drawBoxStartY = -1;
    private int drawBoxDragX = -1;
    private int drawBoxDragY = -1;
    /**
     * Follows Shift at press and on every drag event: without it the box is normalized to look
     * square on screen, with it the dragged width and height are kept as they are.
     */
    private boolean drawBoxStretchXY = false;

    /**
     * True while the angle dialog is open, so paintComponent draws the box rotated by
     * drawBoxPreviewAngleDeg instead of the unrotated drag preview.
     */
    private boolean drawBoxAnglePreviewActive = false;
    private int drawBoxPreviewAngleDeg = 0;

	// Drawcircle Tool
	private boolean drawCircleModeActive = false;
    /**
     * True only between a left press inside the image and release; drag events are ignored while
     * it is false.
     */
    private boolean drawCirclePreviewActive = false;
    private int drawCircleChannelId = 2;
    private int drawCircleColorIdx = 0;
    private int drawCircleThickness = 1;
    private boolean drawCircleFill = false;
    private boolean drawCircleWarnCollision = true;

    /**
     * Same -1 convention as the box coordinates; moveCurrentDrawCircleBy and the previews check
     * for it before using the points.
     */
    private int drawCircleStartX = -1;
    private int drawCircleStartY = -1;
    private int drawCircleDragX = -1;
    private int drawCircleDragY = -1;
    /**
     * Shift held keeps an ellipse with the dragged extents; without it
     * normalizeWidePixelCircleBoundsFromTopLeft turns the drag into a shape that is round on
     * screen.
     */
    private boolean drawCircleStretchXY = false;
    /**
     * Drives the rotated circle preview while the angle dialog is open, with
     * drawCirclePreviewAngleDeg updated live by the slider and spinner.
     */
    private boolean drawCircleAnglePreviewActive = false;
    private int drawCirclePreviewAngleDeg = 0;

	// Drawtriangle Tool
	private boolean drawTriangleModeActive = false;

    /**
     * Set by a left press inside the image, cleared on release when the angle dialog opens.
     */
    private boolean drawTrianglePreviewActive = false;
    private int drawTriangleChannelId = 2;
    private int drawTriangleColorIdx = 0;
    private int drawTriangleThickness = 1;
    private boolean drawTriangleFill = false;
    private boolean drawTriangleWarnCollision = true;
    /**
     * Corner points of the triangle's bounding box; the apex sits at the top centre and the base
     * on the bottom edge, see buildTriangleFillMask.
     */
    private int drawTriangleStartX = -1;
    private int drawTriangleStartY = -1;
    private int drawTriangleDragX = -1;
    private int drawTriangleDragY = -1;
    /**
     * Shift state from the latest press or drag; without it the box is normalized to look square
     * on screen before the triangle is built.
     */
    private boolean drawTriangleStretchXY = false;
    /**
     * Switches paintComponent from the unrotated drag preview to the preview rotated by
     * drawTrianglePreviewAngleDeg.
     */
    private boolean drawTriangleAnglePreviewActive = false;
    private int drawTrianglePreviewAngleDeg = 0;
	
	// Stern zeichnen
	private boolean drawStarModeActive = false;
    /** Active draw-star preview state. */
    private boolean drawStarPreviewActive = false;
    /** Channel affected by the draw-star helper. */
    private int drawStarChannelId = 2;
    /** Current paint value used by the shape tool. */
    private int drawStarColorIdx = 0;
    /** Outline thickness of the star. */
    private int drawStarThickness = 1;
    /** Whether the star should be filled instead of outlined. */
    private boolean drawStarFill = false;
    /** Whether collision warnings are enabled for shape drawing. */
    private boolean drawStarWarnCollision = true;
    /** Number of star points. */
    private int drawStarPoints = 5;

    // Draw Star state - start point saved on mouse press, locked on mouse release
    /** Start X coordinate. */
    private int drawStarStartX = -1;
    /** Start Y coordinate. */
    private int drawStarStartY = -1;
    /** Saved X coordinate locked on mouse release. */
    private int drawStarDragX = -1;
    /** Saved Y coordinate locked on mouse release. */
    private int drawStarDragY = -1;
    /** Whether the star can be stretched independently on X and Y. */
    private boolean drawStarStretchXY = false;

    // Draw Star angle dialog state
    /** Whether the angle selection dialog is active for shape drawing. */
    private boolean drawStarAnglePreviewActive = false;
    /** Current preview angle in degrees. */
    private int drawStarPreviewAngleDeg = 0;
	
     // Eimer-Füllmodus
	private boolean bucketFillModeActive = false;

    // Bucket fill mode
    private int bucketFillChannelId = 2; // 0=FF15, 1=Aux1, 2=Aux0, 3=FF16
    /**
     * Colour index applied by the bucket, masked to 0..255 by beginBucketFill; the channel id
     * above uses the same 0..3 numbering as the shape tools.
     */
    private int bucketFillColorIdx = 0;
    /**
     * Passed on to Bucket.applyAt together with the collision scan and dialog callbacks of this
     * class.
     */
    private boolean bucketFillWarnCollision = true;

    /**
     * RECTANGLE drags an axis-aligned box; FREEHAND traces an outline whose interior is filled by
     * scanline on release.
     */
    public enum ToolSelectionType {
        RECTANGLE,
        FREEHAND
    }

    // Werkzeug "Auswahl" (Grundgerüst) / Muster-Auswahl
    private boolean toolSelectionActive = false;
    // Auswahl vorhanden (Ready), aber noch kein Aktions-Modus
    private boolean toolSelectionReady = false;
    /**
     * Chosen by beginToolSelection and the restore methods; decides which of the rectangle fields
     * or the freehand mask isInsideToolSelection reads.
     */
    private ToolSelectionType toolSelectionType = ToolSelectionType.RECTANGLE;

    /**
     * True once a rectangle has been started, either by press or by the first in-image drag after
     * a press outside the image.
     */
    private boolean toolRectHas = false;
	/**
	 * Inclusive normalized corners, so X0 <= X1 and Y0 <= Y1 after every drag; a single click
	 * gives a one-pixel rectangle.
	 */
	private int toolRectX0;
	private int toolRectY0;
	private int toolRectX1;
	private int toolRectY1;
	/**
	 * Press point kept apart from the corners, so dragging back across it flips the rectangle
	 * instead of shrinking it toward the old corner.
	 */
	private int toolRectPressX;
	private int toolRectPressY;

	/**
	 * Row-major [y][x]; during a freehand drag it holds only the stroke pixels, after release the
	 * filled polygon from buildToolFreehandRegionFromPolygon.
	 */
	private boolean[][] toolFreehandMask = null; // [200][160]
	/**
	 * Every interpolated point of the freehand stroke in drawing order; on release these are the
	 * polygon vertices, repeated endpoints included.
	 */
	private final java.util.List<java.awt.Point> toolFreehandPoints = new java.util.ArrayList<>();
    /**
     * Last freehand sample in image coordinates, -1 when no stroke is in progress; drag events
     * join the new point to this one.
     */
    private int toolLastFx = -1;
    private int toolLastFy = -1;

	/**
	 * Non-null only while a finished selection is shown; startToolPulse refuses to create a second
	 * timer.
	 */
	private Timer toolPulseTimer = null;

    /**
     * Runs 0..1 and wraps; paintComponent maps it through a sine to swing the selection alpha.
     */
    private float toolPulsePhase = 0f;
    /**
     * Runs after a selection is finished by mouse release; the restore methods do not call it.
     */
    private Runnable toolSelectionFinishedListener = null;
	
	/**
	 * Pixels captured from a selection, cropped to its bounding box; mask, channel and color are
	 * all [height][width], with channel holding the 2-bit channel 0..3 and color the index 0..255
	 * the pixel showed.
	 */
	public static final class ClipboardStamp {
		int width;
		int height;
		/**
		 * Stamp cell placed under the mouse when pasting; copyToolSelectionToClipboard sets it to
		 * the centre, width / 2 and height / 2.
		 */
		int anchorX;
		int anchorY;
		/**
		 * Position of the source anchor's 4x2 cell inside its 8x8 cell: x is 0 or 4, y is 0, 2, 4
		 * or 6.
		 */
		int sourceDfliBlockOffsetX;
		int sourceDfliBlockOffsetY;
		/**
		 * Position of the source anchor inside its 8x8 cell (0..7 on each axis); the Shift snap
		 * while pasting puts the anchor at the same spot in the target cell.
		 */
		int sourceCharOffsetX;
		int sourceCharOffsetY;
		/**
		 * Only pixels with a true mask entry are previewed or written; other cells inside the
		 * bounding box keep channel 0 and colour 0.
		 */
		boolean[][] mask;
		byte[][] channel;
		int[][] color;
	}


	// ---------------------------------------------------------------------
	// Clipboard / Paste state
	// ---------------------------------------------------------------------

	private ClipboardStamp clipboardStamp = null;

	public boolean hasClipboardContent() {
		return clipboardStamp != null;
	}

	// Hands out and stores deep copies so callers never share the stored stamp data.
	public ClipboardStamp copyClipboardStamp() {
		if (clipboardStamp == null) return null;
		return deepCopyClipboardStamp(clipboardStamp);
	}

	/**
	 * null empties the clipboard; otherwise the stamp is stored as a deep copy, so later edits
	 * through the caller's reference never reach the stored data.
	 */
	public void replaceClipboardStamp(ClipboardStamp newStamp) {
		if (newStamp == null) {
			clipboardStamp = null;
		} else {
			clipboardStamp = deepCopyClipboardStamp(newStamp);
		}
		repaint();
	}

	/**
	 * Needs mask, channel and color to have at least height rows of width entries each, otherwise
	 * arraycopy throws; a zero width or height gives empty arrays.
	 */
	private ClipboardStamp deepCopyClipboardStamp(ClipboardStamp src) {
		if (src == null) return null;
		ClipboardStamp dst = new ClipboardStamp();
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

	// ---------------------------------------------------------------------
	// Paste preview / collisions
	// ---------------------------------------------------------------------

	// Internal analysis result for paste
	private static final class PasteCollisionInfo {
		/**
		 * Every pixel outside the paste target whose visible colour index would change, added in
		 * row-major order.
		 */
		final java.util.List<java.awt.Point> outsidePixels = new java.util.ArrayList<>();
		/**
		 * Rows where the pasted FF15 or FF16 value changes the colour of an outside pixel; Safe
		 * Mode drops channel 0 and 3 stamp pixels on these rows.
		 */
		final boolean[] blockedRows; // length H
		/**
		 * 4x2 aux cells where the pasted aux colours change an outside pixel; Safe Mode drops
		 * channel 1 and 2 stamp pixels in these cells.
		 */
		final boolean[][] blockedCells; // [cellsH][cellsW]

		/**
		 * h is the number of rows scanned, cellsH and cellsW the aux cell grid, for example 100 by
		 * 40 for a full 200-row picture.
		 */
		PasteCollisionInfo(int h, int cellsH, int cellsW) {
			this.blockedRows = new boolean[h];
			this.blockedCells = new boolean[cellsH][cellsW];
		}
	}
    /** Picture being edited. */
    private final PictureInfo pic;


    // Kopieren/Einfügen-Gerüst
    private boolean pasteModeActive = false;


	// ---------------------------------------------------------------------
	// Overlays
	// ---------------------------------------------------------------------
	private int pastePreviewCenterX = -1;
    /**
     * Image cell under the mouse where the stamp's anchor goes; -1 (together with X) hides the
     * paste preview, as when the pointer leaves the image.
     */
    private int pastePreviewCenterY = -1;
    /**
     * Changed only by the P and L bindings; updateHoverFromMouse and applyPaint apply it.
     */
    private LineLockMode lineLockMode = LineLockMode.NONE;
    /**
     * -1 in both means the reference point has not been taken yet; the next hover or paint inside
     * the image sets it.
     */
    private int lineLockX = -1;
    private int lineLockY = -1;

    /** Notified after the star has been painted. */
    private Runnable heatmapListener;

    /**
     * Each entry is a full picture snapshot from createSnapshot; the newest sits at the front and
     * pushes trim from the back, so at most UNDO_LIMIT entries remain.
     */
    private final java.util.Deque<byte[]> undoStack = new java.util.ArrayDeque<>();
    /**
     * Filled only by performUndo and cleared by every new pushUndo, so redo is lost as soon as a
     * fresh edit follows an undo.
     */
    private final java.util.Deque<byte[]> redoStack = new java.util.ArrayDeque<>();
    /**
     * Receives the undo count after each change of the stacks; null means nobody listens.
     */
    private java.util.function.IntConsumer undoListener = null;
    private java.util.function.IntConsumer redoListener = null;
	/**
	 * Each snapshot is 96400 bytes (see createSnapshot), so ten steps keep each stack just under 1
	 * MB.
	 */
	private static final int UNDO_LIMIT = 10;
	private static final int REDO_LIMIT = 10;


	// === Brush ===
	private int brushSize = 1;

	// Current hover position in image coordinates
	private int hoverX = -1;
    /**
     * -1 (with hoverX) while the pointer is outside the image; the brush footprint preview is
     * drawn only for a valid hover cell.
     */
    private int hoverY = -1;
    /**
     * Read both by painting (brushMaskContains) and by the footprint outline in paintComponent,
     * which draws an oval for CIRCLE and a rectangle otherwise.
     */
    private BrushShape brushShape = BrushShape.SQUARE;
    /** Current brush mode. */
    private BrushMode brushMode = BrushMode.SOLID;
	private int brushOpacity = 100; // 1..100, 100 = fully opaque / coverage gate disabled
	private int brushFlow = 100; // 1..100
	private int brushSpacing = 25; // percentage of brush size used as stamp step on drag

    /**
     * When true the hover preview shades only pixels that would pass the pattern, dither and
     * opacity gates; when false only the footprint outline is drawn.
     */
    private boolean brushPreviewCoverage = true;
	/**
	 * Used only in PATTERN mode, through brushPatternOn.
	 */
	private BrushPatternType brushPatternType = BrushPatternType.CHECKER_2;
	private boolean brushPatternLockToCanvas = true; // true: absolute image-space pattern; false: stamp-local
	/**
	 * Flips the chosen pattern, so CHECKER_2 inverted paints the cells the normal checker leaves
	 * out.
	 */
	private boolean brushPatternInvert = false;
	/**
	 * Used only in DITHER mode, through brushDitherOn.
	 */
	private BrushDitherType brushDitherType = BrushDitherType.BAYER_4;
	private int brushDitherStrength = 100; // 0..100, 100 = always eligible to paint (subject to opacity/pattern/dither mask)
	private boolean brushDitherLockToCanvas = true; // true: absolute image-space dither; false: stamp-local
	private boolean brushDitherInvert = false;
	private int brushRecolorFrom = 0x71; // Searchgroup
	private int brushRecolorTo = 0x61;   // Recolor group
    /**
     * Checked per pixel by brushRecolorScopeAllowsChannel before a recolor is considered.
     */
    private BrushRecolorScope brushRecolorScope = BrushRecolorScope.ALL_VISIBLE;

    // Werkzeug "Farbe ändern": Nächster linker Klick übernimmt die Quellfarbe.
    private boolean brushRecolorPickSourceOnNextClick = false;
	/**
	 * True between a press in brush mode and the release; drag events only paint while it is set.
	 */
	private boolean brushStrokeActive = false;
	/**
	 * Set at press and cleared by the first left or right paint event inside the image, which
	 * pushes the one undo step for the whole stroke.
	 */
	private boolean brushStrokeUndoPending = false;
	/**
	 * Kept as double so the fractional remainder of a drag carries over, keeping stamps evenly
	 * spaced across many small mouse moves.
	 */
	private double brushLastStampX = 0.0;
	private double brushLastStampY = 0.0;
	/**
	 * false until the first stamp of a stroke; paintBrushStrokeTo then stamps at the pointer
	 * itself instead of interpolating.
	 */
	private boolean brushHasLastStamp = false;
	/**
	 * Told the clamped size whenever setBrushSize changes it, including the forced size 1 from
	 * beginToolSelection.
	 */
	private IntConsumer brushSizeListener = null;

    /** Notified with the coordinates of a pixel changed by cycling. */
    private BiConsumer<Integer, Integer> pointerPixelChangedListener = null;
    /**
     * Receives the new source index after a recolor pick click has taken it from the image.
     */
    private IntConsumer brushRecolorSourcePickedListener = null;

    /** Cursor shown while Alt is not held. */
    private Cursor defaultCursor;

    /** Cursor shown while Alt is held. */
    private Cursor eyedropperCursor;

	public void setBrushSizeListener(IntConsumer listener) {
		this.brushSizeListener = listener;
	}

	/**
	 * Called once for every pixel the right-button cycling changes, with its image x and y.
	 */
	public void setPointerPixelChangedListener(BiConsumer<Integer, Integer> listener) {
		this.pointerPixelChangedListener = listener;
	}

	public void setBrushRecolorSourcePickedListener(IntConsumer listener) {
		this.brushRecolorSourcePickedListener = listener;
	}

	/**
	 * Ctrl or Meta opens the recolor-block dialog on a left press; applyPaint separately ignores
	 * left presses with Ctrl.
	 */
	private static boolean isRecolorBlockMouseModifier(MouseEvent e) {
		if (e == null) return false;
		return e.isControlDown() || e.isMetaDown();
	}

	
	/**
	 * Runs after the heatmap toggle, the eyedropper, the recolor-block dialog and every shape,
	 * paste or bucket write.
	 */
	public void setHeatmapListener(Runnable r){ this.heatmapListener=r; }
	
	public boolean isHeatmapEnabled() { return heatmapEnabled; }

	/**
	 * The listener runs before the repaint, so anything it updates is already current when the
	 * canvas redraws.
	 */
	public void toggleHeatmapFromEditor() {
		heatmapEnabled = !heatmapEnabled;
		if (heatmapListener != null) heatmapListener.run();
		repaint();
	}

	// Overlay colour setters and getters
	public void setCharGridColor(Color c){ if(c!=null){ cfgCharGridColor = c; repaint(); } }
	public Color getCharGridColor(){ return cfgCharGridColor; }

	public void setDfliGridColor(Color c){ if(c!=null){ cfgDfliGridColor = c; repaint(); } }
	public Color getDfliGridColor(){ return cfgDfliGridColor; }

	public void setPixelGridColor(Color c){ if(c!=null){ cfgPixelGridColor = c; repaint(); } }
	public Color getPixelGridColor(){ return cfgPixelGridColor; }

	public void setSelectionColor(Color c){ if(c!=null){ cfgSelectionColor = c;	 repaint(); }	 }
	public Color getSelectionColor(){ return cfgSelectionColor; }

	public void setSelectionPreviewColor(Color c){ if(c!=null){ cfgSelectionPreviewColor = c; repaint(); } }
	public Color getSelectionPreviewColor(){ return cfgSelectionPreviewColor; }

	public void setHeatmapOverlayColor(Color c){ if(c!=null){ cfgHeatmapColor = c; repaint(); } }
	public Color getHeatmapOverlayColor(){ return cfgHeatmapColor; }

	public void setRasterlineColor(Color c){ if(c!=null){ cfgRasterlineColor = c; repaint(); } }
	public Color getRasterlineColor(){ return cfgRasterlineColor; }

	/**
	 * Also becomes the component background, which super.paintComponent fills around the picture.
	 */
	public void setOuterAreaColor(Color c){ if(c!=null){ cfgOuterAreaColor = c; setBackground(c); repaint(); } }
	public Color getOuterAreaColor(){ return cfgOuterAreaColor; }

	/**
	 * Repaints even when the value is unchanged, since it has no change check.
	 */
	public void setRasterlineEnabled(boolean enabled){ cfgRasterlineEnabled = enabled; repaint(); }
	public boolean isRasterlineEnabled(){ return cfgRasterlineEnabled; }

	
	/**
	 * Same flag is not bound to a key here, so only callers of this method switch it.
	 */
	public void toggleDfliGrid(){
		showDfliGrid = !showDfliGrid;
		repaint();
	}
	/**
	 * Shares showPixelGrid with the G binding, so both stay in step.
	 */
	public void togglePixelGrid() {
		showPixelGrid = !showPixelGrid;
		repaint();
	}


	/**
	 * Clamps to 1..64, so 0 becomes 1 and 100 becomes 64; the listener fires only on a real
	 * change, so a listener that sets the same size again ends there without a loop.
	 */
	public void setBrushSize(int size){
		int s = Math.max(1, Math.min(64, size));
		if (s != brushSize){
			brushSize = s;
			if (brushSizeListener != null) brushSizeListener.accept(brushSize);
			repaint();
		}
	}
	public int getBrushSize(){ return brushSize; }

	public BrushShape getBrushShape(){ return brushShape; }
	/**
	 * null is ignored, leaving the current shape in place.
	 */
	public void setBrushShape(BrushShape shape){
		if (shape == null) return;
		if (brushShape != shape){
			brushShape = shape;
			repaint();
		}
	}

	public BrushMode getBrushMode(){ return brushMode; }
	/**
	 * null is ignored; the repaint refreshes the coverage preview, which depends on the mode.
	 */
	public void setBrushMode(BrushMode mode){
		if (mode == null) return;
		if (brushMode != mode){
			brushMode = mode;
			repaint();
		}
	}

	public int getBrushOpacity(){ return brushOpacity; }
	/**
	 * Clamps to 1..100, so opacity can never reach zero; it is multiplied with flow in
	 * combineOpacityAndFlow.
	 */
	public void setBrushOpacity(int opacity){
		int v = Math.max(1, Math.min(100, opacity));
		if (brushOpacity != v){
			brushOpacity = v;
			repaint();
		}
	}

	public int getBrushFlow(){ return brushFlow; }
	/**
	 * Clamped to 1..100; flow feeds both the coverage gate and the stamp spacing.
	 */
	public void setBrushFlow(int flow){
		int v = Math.max(1, Math.min(100, flow));
		if (brushFlow != v){
			brushFlow = v;
			repaint();
		}
	}

	public boolean isBrushPreviewCoverage(){ return brushPreviewCoverage; }
	/**
	 * Only changes the hover preview, never what is painted.
	 */
	public void setBrushPreviewCoverage(boolean previewCoverage){
		if (brushPreviewCoverage != previewCoverage){
			brushPreviewCoverage = previewCoverage;
			repaint();
		}
	}

	public int getBrushSpacing(){ return brushSpacing; }
	/**
	 * Clamped to 1..100; it does not repaint because spacing only sets the distance between stamps
	 * during a drag, which the preview does not show.
	 */
	public void setBrushSpacing(int spacing){
		int v = Math.max(1, Math.min(100, spacing));
		if (brushSpacing != v){
			brushSpacing = v;
		}
	}

	public BrushPatternType getBrushPatternType(){ return brushPatternType; }
	/**
	 * null is ignored; the repaint updates the coverage preview for PATTERN mode.
	 */
	public void setBrushPatternType(BrushPatternType type){
		if (type == null) return;
		if (brushPatternType != type){
			brushPatternType = type;
			repaint();
		}
	}

	public boolean isBrushPatternLockToCanvas(){ return brushPatternLockToCanvas; }
	/**
	 * true uses absolute image coordinates so the pattern lines up across strokes; false measures
	 * from the stamp centre so it moves with the brush.
	 */
	public void setBrushPatternLockToCanvas(boolean lockToCanvas){
		if (brushPatternLockToCanvas != lockToCanvas){
			brushPatternLockToCanvas = lockToCanvas;
			repaint();
		}
	}

	public boolean isBrushPatternInvert(){ return brushPatternInvert; }
	/**
	 * Flips which pattern cells are painted; affects the preview at once through the repaint.
	 */
	public void setBrushPatternInvert(boolean invert){
		if (brushPatternInvert != invert){
			brushPatternInvert = invert;
			repaint();
		}
	}

	public BrushDitherType getBrushDitherType(){ return brushDitherType; }
	/**
	 * null is ignored, keeping the previous dither type.
	 */
	public void setBrushDitherType(BrushDitherType type){
		if (type == null) return;
		if (brushDitherType != type){
			brushDitherType = type;
			repaint();
		}
	}

	public int getBrushDitherStrength(){ return brushDitherStrength; }
	/**
	 * Clamped to 0..100; unlike opacity it may be 0, which turns DITHER mode fully off.
	 */
	public void setBrushDitherStrength(int strength){
		int v = Math.max(0, Math.min(100, strength));
		if (brushDitherStrength != v){
			brushDitherStrength = v;
			repaint();
		}
	}

	public boolean isBrushDitherLockToCanvas(){ return brushDitherLockToCanvas; }
	/**
	 * Same absolute-versus-stamp-local rule as the pattern lock, applied to the dither grid.
	 */
	public void setBrushDitherLockToCanvas(boolean lockToCanvas){
		if (brushDitherLockToCanvas != lockToCanvas){
			brushDitherLockToCanvas = lockToCanvas;
			repaint();
		}
	}

	public boolean isBrushDitherInvert(){ return brushDitherInvert; }
	/**
	 * Inverting turns the pixels the dither would skip into the painted ones.
	 */
	public void setBrushDitherInvert(boolean invert){
		if (brushDitherInvert != invert){
			brushDitherInvert = invert;
			repaint();
		}
	}

	public int getBrushRecolorFrom(){ return brushRecolorFrom & 0xFF; }
	/**
	 * Keeps the low 8 bits, so 0x171 becomes 0x71.
	 */
	public void setBrushRecolorFrom(int idx){
		int v = idx & 0xFF;
		if (brushRecolorFrom != v){
			brushRecolorFrom = v;
			repaint();
		}
	}

	public int getBrushRecolorTo(){ return brushRecolorTo & 0xFF; }
	/**
	 * Same 8-bit masking as the source index.
	 */
	public void setBrushRecolorTo(int idx){
		int v = idx & 0xFF;
		if (brushRecolorTo != v){
			brushRecolorTo = v;
			repaint();
		}
	}

	public BrushRecolorScope getBrushRecolorScope(){ return brushRecolorScope; }
	/**
	 * null is ignored, keeping the current scope.
	 */
	public void setBrushRecolorScope(BrushRecolorScope scope){
		if (scope == null) return;
		if (brushRecolorScope != scope){
			brushRecolorScope = scope;
			repaint();
		}
	}

	public boolean isBrushRecolorPickSourceOnNextClick(){ return brushRecolorPickSourceOnNextClick; }
	/**
	 * While set, the next left click in RECOLOR mode picks the source colour instead of painting;
	 * a successful pick clears it.
	 */
	public void setBrushRecolorPickSourceOnNextClick(boolean enabled){
		if (brushRecolorPickSourceOnNextClick != enabled){
			brushRecolorPickSourceOnNextClick = enabled;
			repaint();
		}
	}

    /**
     * Preferred size comes from the picture's zoom; the canvas is focusable and Tab traversal is
     * off so the key bindings and Tab reach it instead of moving focus.
     */
    public EditorCanvas(PictureInfo pic) {
        this.pic = pic;
        // Background is the outer area colour, which super.paintComponent paints around the
        // picture.
        setBackground(cfgOuterAreaColor);
        
        setPreferredSize(calcPreferred());
        setFocusable(true); // wichtig für Tastatur
        setFocusTraversalKeysEnabled(false); // Tab nicht für Fokuswechsel

     // Cursor BEVOR MouseListener registriert wird (für Alt-Cursor im Default-Tool)
        defaultCursor = getCursor();
        // Built before the listeners are added so the first Alt event already finds both cursors.
        eyedropperCursor = createEyedropperCursor();

        
     // --- Mausverhalten ---
        MouseAdapter paint = new MouseAdapter() {

            // The order of checks decides which tool owns a press: paste, the five shape tools,
            // selection and bucket each return early, and only then do Ctrl/Meta recolor-block,
            // Alt eyedropper, recolor pick and finally the brush run.
            @Override
            public void mousePressed(MouseEvent e) {
                // Cursor follows Alt on every press, drag and move, so releasing Alt restores the
                // default cursor on the next event.
                updateCursorForAlt(e);

                if (pasteModeActive) {
                    handlePasteMousePressed(e);
                    return;
                }

                if (drawLineModeActive) {
                    handleDrawLineMousePressed(e);
                   return;
                }

                if (drawBoxModeActive) {
                    handleDrawBoxMousePressed(e);
                   return;
                }

                if (drawCircleModeActive) {
                    handleDrawCircleMousePressed(e);
                   return;
                }

                if (drawTriangleModeActive) {
                    handleDrawTriangleMousePressed(e);
                   return;
                }

                if (drawStarModeActive) {
                    handleDrawStarMousePressed(e);
                   return;
                }

                if (toolSelectionActive) {
                    handleToolSelectionMousePressed(e);
                    return;
                }

                if (bucketFillModeActive) {
                    handleBucketFillMousePressed(e);
                    return;
                }

                // Farbe ändern (Block): linker Klick mit Modifier
                if (SwingUtilities.isLeftMouseButton(e) && isRecolorBlockMouseModifier(e)) {
                    handleRecolorBlock(e);
                    return;
                }

                // Alt + LMB: Farbe aufnehmen
                if (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) {
                    applyEyedropper(e);
                    updateHoverFromMouse(e.getX(), e.getY());
                    return;
                }

                // Brush: "pick source" für Recolor (nächster linker Klick übernimmt Quellfarbe)
                if (SwingUtilities.isLeftMouseButton(e) && brushMode == BrushMode.RECOLOR && brushRecolorPickSourceOnNextClick) {
                    // The pick only succeeds inside the image; after a miss the flag stays set so
                    // the next click tries again.
                    if (pickBrushRecolorSourceFromMouseEvent(e)) {
                        repaint();
                    }
                    return;
                }

                // Normale Zeichenoperation: Undo-Schritt vormerken, vor dem ersten Auftrag sichern
                brushStrokeUndoPending = true;
                // No undo is pushed here; applyPaint pushes it on the first paint event that lands
                // in the image with the left or right button, so a press outside the image records
                // nothing.
                beginBrushStroke();
                applyPaint(e);
            }

            // Has no bucket branch: in bucket mode the press never began a stroke, so drags fall
            // through without painting.
            @Override
            public void mouseDragged(MouseEvent e) {
                updateCursorForAlt(e);

                if (pasteModeActive) {
                    handlePasteMouseMovedOrDragged(e);
                    return;
                }

                if (drawLineModeActive) {
                    handleDrawLineMouseDragged(e);
                   return;
                }

                if (drawBoxModeActive) {
                    handleDrawBoxMouseDragged(e);
                   return;
                }

                if (drawCircleModeActive) {
                    handleDrawCircleMouseDragged(e);
                   return;
                }

                if (drawTriangleModeActive) {
                    handleDrawTriangleMouseDragged(e);
                   return;
                }

                if (drawStarModeActive) {
                    handleDrawStarMouseDragged(e);
                   return;
                }

                if (toolSelectionActive) {
                    handleToolSelectionMouseDragged(e);
                    return;
                }

                // Alt + Drag = Eye-dropper
                if (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) {
                    // Alt-drag keeps sampling under the pointer, so moving over the image updates
                    // the current channel and row continuously.
                    applyEyedropper(e);
                    updateHoverFromMouse(e.getX(), e.getY());
                } else if (brushStrokeActive) {
                    // No pushUndo here: drag pixels belong to the stroke's single undo step.
                    applyPaint(e);
                }
            }

            
            // Outside paste mode a move only updates the hover cell, which drives the brush
            // preview and takes the line-lock reference.
            @Override
            public void mouseMoved(MouseEvent e) {
                updateCursorForAlt(e);

                if (pasteModeActive) {
                    handlePasteMouseMovedOrDragged(e);
                    return;
                }

                updateHoverFromMouse(e.getX(), e.getY());
            }

            
            // Paste writes on press, so release has no paste branch and just ends any brush stroke
            // state.
            @Override
            public void mouseReleased(MouseEvent e) {
                if (drawLineModeActive) {
                    handleDrawLineMouseReleased(e);
                   return;
                }
                if (drawBoxModeActive) {
                    handleDrawBoxMouseReleased(e);
                   return;
                }
                if (drawCircleModeActive) {
                    handleDrawCircleMouseReleased(e);
                   return;
                }
                if (drawTriangleModeActive) {
                    handleDrawTriangleMouseReleased(e);
                   return;
                }
                if (drawStarModeActive) {
                    handleDrawStarMouseReleased(e);
                   return;
                }
                if (toolSelectionActive) {
                    handleToolSelectionMouseReleased(e);
                    return;
                }
                // Pinselstrich abschließen
                endBrushStroke();            }

            // Hides the hover preview and the paste preview and restores the default cursor, so an
            // Alt cursor does not stay after the pointer leaves.
            @Override
            public void mouseExited(MouseEvent e) {
                hoverX = -1;
                hoverY = -1;
                if (pasteModeActive) {
                    pastePreviewCenterX = -1;
                    pastePreviewCenterY = -1;
                }
                if (defaultCursor != null) {
                    setCursor(defaultCursor);
                }
                repaint();
            }

        };
        // The same adapter serves click and motion events, so all mouse handling shares one
        // dispatch order.
        addMouseListener(paint);
        addMouseMotionListener(paint);

        // --- Tastatur ---
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Bindings use WHEN_IN_FOCUSED_WINDOW, so they fire whenever the window has focus, even if
        // another component inside it holds focus.
        ActionMap am = getActionMap();

        // Caps Lock: 4x4 Grid an/aus
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_CAPS_LOCK, 0), "toggleGrid");
        // Caps Lock flips showGrid, which draws vertical lines every 4 logical pixels and
        // horizontal lines every 8 rows.
        am.put("toggleGrid", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                showGrid = !showGrid;
                repaint();
            }
        });

     // 0..3: Overlay-Index
        for (int k = KeyEvent.VK_0; k <= KeyEvent.VK_3; k++) {
            // VK_0..VK_3 equal the characters '0'..'3', so (char) k yields the key name for
            // getKeyStroke and idx runs 0..3.
            final int idx = (k - KeyEvent.VK_0);
            // Holding a digit overrides the paint channel for brush painting; releasing it ends
            // the override.
            im.put(KeyStroke.getKeyStroke("pressed " + (char) k), "ovr_on_" + idx);
            im.put(KeyStroke.getKeyStroke("released " + (char) k), "ovr_off_" + idx);

            am.put("ovr_on_" + idx, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    // The override is read by paintSinglePixel and by CURRENT_CHANNEL_ONLY recolor
                    // scope.
                    pic.setOverridePaintIndex(idx);
                }
            });
            // Clearing only when the override still equals this digit means that holding 1 then
            // pressing and releasing 2 leaves no override, while releasing 1 after 2 took over
            // keeps 2.
            am.put("ovr_off_" + idx, new AbstractAction() {
                @Override public void actionPerformed(ActionEvent e) {
                    // nur zurücksetzen, wenn es genau dieser war
                    if (pic.getOverridePaintIndex() == idx) pic.setOverridePaintIndex(-1);
                }
            });
        }

        // P/L: Linien einrasten
        im.put(KeyStroke.getKeyStroke("pressed P"), "lock_vertical_on");
        im.put(KeyStroke.getKeyStroke("released P"), "lock_off_P");
        // The check keeps key auto-repeat from resetting the reference point on every repeated
        // press; switching from the horizontal lock does reset it.
        am.put("lock_vertical_on", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (lineLockMode != LineLockMode.VERTICAL) {
                    lineLockMode = LineLockMode.VERTICAL;
                    lineLockX = -1;
                    lineLockY = -1;
                }
            }
        });
        im.put(KeyStroke.getKeyStroke("pressed L"), "lock_horizontal_on");
        im.put(KeyStroke.getKeyStroke("released L"), "lock_off_L");
        // Same repeat guard as the vertical lock, for the horizontal lock on L.
        am.put("lock_horizontal_on", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (lineLockMode != LineLockMode.HORIZONTAL) {
                    lineLockMode = LineLockMode.HORIZONTAL;
                    lineLockX = -1;
                    lineLockY = -1;
                }
            }
        });
        // Releasing P only clears a vertical lock, so a horizontal lock started with L survives
        // it.
        am.put("lock_off_P", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (lineLockMode == LineLockMode.VERTICAL) {
                    lineLockMode = LineLockMode.NONE;
                    lineLockX = -1;
                    lineLockY = -1;
                }
            }
        });
        // Releasing L only clears a horizontal lock.
        am.put("lock_off_L", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                if (lineLockMode == LineLockMode.HORIZONTAL) {
                    lineLockMode = LineLockMode.NONE;
                    lineLockX = -1;
                    lineLockY = -1;
                }
            }
        });

        // H: Heatmap an/aus
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), "toggleHeatmap");
        // Goes through toggleHeatmapFromEditor so the heatmap listener is notified as for a menu
        // toggle.
        am.put("toggleHeatmap", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                toggleHeatmapFromEditor();
            }
        });

        // G: 1x1 Grid an/aus
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, 0), "togglePixelGrid");
        // Flips the same flag as togglePixelGrid.
        am.put("togglePixelGrid", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                showPixelGrid = !showPixelGrid;
                repaint();
            }
        });

        // ESC: aktiven Modus bzw. Auswahl abbrechen
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "tool_sel_cancel");
        // ESC ends only the first active mode in the order paste, line, box, circle, triangle,
        // star, bucket, and clears a selection only when none of those is active.
        am.put("tool_sel_cancel", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                // Paste-Modus / Vorschau hat Priorität
                if (pasteModeActive) {
                    cancelPasteMode();
                    return;
                }

                // Wenn gerade ein Zeichenmodus aktiv ist: nur diesen abbrechen.
                
                if (drawLineModeActive) {
                    cancelDrawLineMode();
                    return;
                }
                if (drawBoxModeActive) {
                    cancelDrawBoxMode();
                    return;
                }
                if (drawCircleModeActive) {
                    cancelDrawCircleMode();
                    return;
                }
                if (drawTriangleModeActive) {
                    cancelDrawTriangleMode();
                    return;
                }
                if (drawStarModeActive) {
                    cancelDrawStarMode();
                    return;
                }
                  if (bucketFillModeActive) {
                    cancelBucketFillMode();
                    return;
                }
             // ESC im Auswahl-Modus: Auswahl abbrechen
                             if (toolSelectionActive || toolSelectionReady) {
                                 // Clears both an in-progress and a finished selection and stops
                                 // the pulse timer.
                                 clearToolSelection();
                             }
            }
        });


    }

    
    /** Registriert einen Listener, der die aktuelle Anzahl der Undo-Schritte erhält (null = keine Anbindung). */
    public void setUndoListener(java.util.function.IntConsumer listener) {
        this.undoListener = listener;
    }

    /** Registriert einen Listener, der die aktuelle Anzahl der Redo-Schritte erhält (null = keine Anbindung). */
    public void setRedoListener(java.util.function.IntConsumer listener) {
        this.redoListener = listener;
    }

    /** Leert Undo- und Redo-Historie und benachrichtigt die Listener. */
    public void clearUndoRedoHistory() {
        // Listeners receive 0 for both counts right after the stacks are emptied.
        try { undoStack.clear(); redoStack.clear(); } catch (Throwable ignored) {}
        if (undoListener != null) undoListener.accept(0);
        if (redoListener != null) redoListener.accept(0);
    }

    /** Aktuelle Anzahl Undo-Schritte. */
    public int getUndoCount() { return undoStack.size(); }

    /** Aktuelle Anzahl Redo-Schritte. */
    public int getRedoCount() { return redoStack.size(); }

    /** Macht den letzten Zeichenvorgang rückgängig. */
    public boolean performUndo() {
        // The current state goes onto redo before the older one is restored, so redo can return to
        // it; redo keeps at most REDO_LIMIT entries.
        if (undoStack.isEmpty()) return false;

        // Aktuellen Stand in Redo sichern
        byte[] current = createSnapshot();
        redoStack.addFirst(current);
        while (redoStack.size() > REDO_LIMIT) redoStack.removeLast();

        // Vorherigen Stand wiederherstellen
        byte[] snap = undoStack.removeFirst();
        // Snapshot bytes are written back into the picture pixel by pixel and row by row, see
        // restoreSnapshot for the layout.
        restoreSnapshot(snap);

        repaint();
        notifyUndoRedoChanged();
        return true;
    }

    /** Stellt den zuletzt rückgängig gemachten Zeichenvorgang wieder her. */
    public boolean performRedo() {
        // Mirror of performUndo: the current state goes onto undo, trimmed to UNDO_LIMIT, and the
        // newest redo state is restored.
        if (redoStack.isEmpty()) return false;

        // Aktuellen Stand in Undo sichern
        byte[] current = createSnapshot();
        undoStack.addFirst(current);
        while (undoStack.size() > UNDO_LIMIT) undoStack.removeLast();

        // Redo-Stand wiederherstellen
        byte[] snap = redoStack.removeFirst();
        restoreSnapshot(snap);

        repaint();
        notifyUndoRedoChanged();
        return true;
    }

    /** Sichert manuell einen Undo-Schritt. */
    public void pushUndoSnapshot() {
        // Public hook for code outside the canvas that changes the picture, such as the
        // recolor-block dialog callback.
        pushUndo();
    }

    /**
     * Called right before every write to the picture, so the snapshot holds the state the user
     * undoes back to.
     */
    private void pushUndo() {
        byte[] snap = createSnapshot();
        undoStack.addFirst(snap);
        while (undoStack.size() > UNDO_LIMIT) undoStack.removeLast();
        // A new edit after an undo drops the undone branch, so redo never replays onto a different
        // picture.
        redoStack.clear();
        notifyUndoRedoChanged();
    }

    /**
     * Reports both counts after every change, so buttons for undo and redo can update together.
     */
    private void notifyUndoRedoChanged() {
        if (undoListener != null) undoListener.accept(undoStack.size());
        if (redoListener != null) redoListener.accept(redoStack.size());
    }


    /**  Exportiert die Undo-Snapshots als Liste von Kopien. */
    public java.util.List<byte[]> copyUndoSnapshotsForProject() {
        // Newest snapshot first, matching deque iteration order; each entry is a fresh copy so
        // saving a project cannot alter the history.
        java.util.ArrayList<byte[]> out = new java.util.ArrayList<byte[]>();
        for (byte[] s : undoStack) {
            if (s == null) continue;
            out.add(java.util.Arrays.copyOf(s, s.length));
        }
        return out;
    }

    /**  Exportiert die Redo-Snapshots als Liste von Kopien. */
    public java.util.List<byte[]> copyRedoSnapshotsForProject() {
        java.util.ArrayList<byte[]> out = new java.util.ArrayList<byte[]>();
        for (byte[] s : redoStack) {
            if (s == null) continue;
            out.add(java.util.Arrays.copyOf(s, s.length));
        }
        return out;
    }

    /**
     * Ersetzt Undo/Redo-Stacks und benachrichtigt die Listener über die Zähler.
     * Reihenfolge bleibt erhalten (Eintrag 0 = neuester).
     */
    public void restoreUndoRedoHistoryFromProject(java.util.List<byte[]> undoSnaps, java.util.List<byte[]> redoSnaps) {
        // Lists are read newest first and appended, so the deque order matches; when a list is
        // longer than the limit the oldest entries, at its end, are dropped, for example a
        // 12-entry list keeps its first 10.
        undoStack.clear();
        redoStack.clear();

        if (undoSnaps != null) {
            for (byte[] s : undoSnaps) {
                // null or empty snapshots are skipped, since restoreSnapshot could not read any
                // picture data from them.
                if (s == null || s.length == 0) continue;
                undoStack.addLast(java.util.Arrays.copyOf(s, s.length));
                while (undoStack.size() > UNDO_LIMIT) undoStack.removeLast();
            }
        }

        if (redoSnaps != null) {
            for (byte[] s : redoSnaps) {
                if (s == null || s.length == 0) continue;
                redoStack.addLast(java.util.Arrays.copyOf(s, s.length));
                while (redoStack.size() > REDO_LIMIT) redoStack.removeLast();
            }
        }

        notifyUndoRedoChanged();
        repaint();
    }

/**
     * Setzt Overlay-Pixel, die als "Collision"-Markierung über dem Bild gerendert werden.
     * Zeichnet nicht auf Bilddaten.
     *
     * @param pixels Liste von Koordinaten (null oder leer = Overlay löschen)
     */
    public void setCollisionOverlayPixels(java.util.List<java.awt.Point> pixels) {
        // The list is copied, so the caller may reuse or clear its own list afterwards; the Points
        // themselves are shared.
        if (pixels == null || pixels.isEmpty()) {
            this.collisionOverlayPixels = java.util.Collections.emptyList();
        } else {
            this.collisionOverlayPixels = new java.util.ArrayList<java.awt.Point>(pixels);
        }
        repaint();
    }

    /**
     * Same as passing null: the overlay becomes the shared empty list and the canvas repaints.
     */
    public void clearCollisionOverlay() {
        setCollisionOverlayPixels(null);
    }


    /**
     * Setzt einen Screen-Anker für Dialog-Zentrierung.
     * Null => kein Anker.
     */
    public void setExternalDialogAnchorScreen(java.awt.Point p) {
        // The point is copied, so later changes to the caller's Point do not move the dialogs.
        if (p == null) {
            this.externalDialogAnchorScreen = null;
        } else {
            this.externalDialogAnchorScreen = new java.awt.Point(p);
        }
    }

    // ====================================================================
    // Linien zeichnen (drag)
    // ====================================================================

    public void beginDrawLine(int channelId, int colorIdx, int thickness, boolean warnCollision) {
        // Ends any paste preview, bucket fill and draw mode first, so the new line mode gets the
        // mouse events.
        abortPastePreviewSilently();
        // Cancelling its own mode first resets any leftover start and end points from an earlier
        // line.
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();

        // channelId is masked, so 6 becomes 2; colorIdx keeps its low 8 bits, so 0x1A5 becomes
        // 0xA5; thickness is clamped, so 0 becomes 1 and 100 becomes 64.
        this.drawLineChannelId = channelId & 3;
        this.drawLineColorIdx = colorIdx & 0xFF;
        this.drawLineThickness = Math.max(1, Math.min(64, thickness));
        this.drawLineWarnCollision = warnCollision;

        // The preview stays off until a left press inside the image sets the start point.
        this.drawLineModeActive = true;
        this.drawLinePreviewActive = false;
        drawLineStartX = drawLineStartY = drawLineEndX = drawLineEndY = -1;

        // Focus goes to the canvas so the ESC binding and the other keys reach it right away.
        requestFocusInWindow();
        repaint();
    }

    public boolean isDrawLineModeActive() {
        return drawLineModeActive;
    }

    /**
     * Also called after a line has been applied, so the tool works once per activation.
     */
    public void cancelDrawLineMode() {
        drawLineModeActive = false;
        drawLinePreviewActive = false;
        drawLineStartX = drawLineStartY = drawLineEndX = drawLineEndY = -1;
        clearCollisionOverlay();
        repaint();
        // Queued because a collision dialog may still own focus when this runs.
        javax.swing.SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    // ====================================================================
    // Rechteck zeichnen (drag)
    // ====================================================================

    public void beginDrawBox(int channelId, int colorIdx, int thickness, boolean fillMode, boolean warnCollision) {
        // Cancels the draw modes, bucket fill and the paste preview, so box mode starts from a
        // clean state.
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();

        // Same masking and clamping as for lines: channel 0..3, colour 0..255, thickness 1..64.
        this.drawBoxChannelId = channelId & 3;
        this.drawBoxColorIdx = colorIdx & 0xFF;
        this.drawBoxThickness = Math.max(1, Math.min(64, thickness));
        this.drawBoxFill = fillMode;
        this.drawBoxWarnCollision = warnCollision;

        this.drawBoxModeActive = true;
        this.drawBoxPreviewActive = false;
        drawBoxStartX = drawBoxStartY = drawBoxDragX = drawBoxDragY = -1;
        // Resets stretch and angle state so a new box starts unrotated and square-normalized until
        // Shift is pressed.
        drawBoxStretchXY = false;
        drawBoxAnglePreviewActive = false;
        drawBoxPreviewAngleDeg = 0;

        requestFocusInWindow();
        repaint();
    }

    public boolean isDrawBoxModeActive() {
        return drawBoxModeActive;
    }

    // ====================================================================
    // Dreieck zeichnen (drag, analog Rechteck)
    // ====================================================================
    public void beginDrawTriangle(int channelId, int colorIdx, int thickness, boolean fillMode, boolean warnCollision) {
        // Cancels every other shape mode, bucket fill and the paste preview before triangle mode
        // starts.
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();

        // Same masking and clamping as the other shapes.
        this.drawTriangleChannelId = channelId & 3;
        this.drawTriangleColorIdx = colorIdx & 0xFF;
        this.drawTriangleThickness = Math.max(1, Math.min(64, thickness));
        this.drawTriangleFill = fillMode;
        this.drawTriangleWarnCollision = warnCollision;

        this.drawTriangleModeActive = true;
        this.drawTrianglePreviewActive = false;
        drawTriangleStartX = drawTriangleStartY = drawTriangleDragX = drawTriangleDragY = -1;
        drawTriangleStretchXY = false;
        drawTriangleAnglePreviewActive = false;
        drawTrianglePreviewAngleDeg = 0;

        requestFocusInWindow();
        repaint();
    }

    public boolean isDrawTriangleModeActive() {
        return drawTriangleModeActive;
    }

	/**
	 * Resets drag, stretch and angle state and clears any collision overlay left by a dialog.
	 */
	public void cancelDrawTriangleMode() {
		this.drawTriangleModeActive = false;
		this.drawTrianglePreviewActive = false;
		drawTriangleStartX = drawTriangleStartY = drawTriangleDragX = drawTriangleDragY = -1;
		drawTriangleStretchXY = false;
		drawTriangleAnglePreviewActive = false;
		drawTrianglePreviewAngleDeg = 0;
		clearCollisionOverlay();
		repaint();
		javax.swing.SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
	}

    /**
     * Every other drawing mode, bucket fill and any paste preview is cancelled first, so only the
     * star tool reacts to input. Its own cancel also resets leftover drag state.
     */
    public void beginDrawStar(int channelId, int colorIdx, int thickness, boolean fill, boolean warnCollision, int points) {
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();
        drawStarChannelId = channelId & 3;
        drawStarColorIdx = colorIdx & 0xFF;
        drawStarThickness = Math.max(1, Math.min(64, thickness));
        drawStarFill = fill;
        drawStarWarnCollision = warnCollision;
        // Point count clamped to 3..12, so 2 becomes 3 and 20 becomes 12; buildStarFillMask clamps
        // again.
        drawStarPoints = Math.max(3, Math.min(12, points));
        drawStarModeActive = true;
        drawStarPreviewActive = false;
        drawStarStartY = -1;
        drawStarStartX = -1;
        drawStarDragY = -1;
        drawStarDragX = -1;
        drawStarStretchXY = false;
        drawStarAnglePreviewActive = false;
        drawStarPreviewAngleDeg = 0;
        requestFocusInWindow();
        repaint();
    }

    public boolean isDrawStarModeActive() {
        return drawStarModeActive;
    }

    /**
     * Leaves every star field at its idle value, so paintComponent draws no star preview.
     */
    public void cancelDrawStarMode() {
        drawStarModeActive = false;
        drawStarPreviewActive = false;
        drawStarStartY = -1;
        drawStarStartX = -1;
        drawStarDragY = -1;
        drawStarDragX = -1;
        drawStarStretchXY = false;
        drawStarAnglePreviewActive = false;
        drawStarPreviewAngleDeg = 0;
        clearCollisionOverlay();
        repaint();
        SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    /**
     * The bucket has no thickness or drag state; a single left click inside the image fills and
     * then ends the mode.
     */
    public void beginBucketFill(int channelId, int colorIdx, boolean warnCollision) {
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();
        bucketFillChannelId = channelId & 3;
        bucketFillColorIdx = colorIdx & 0xFF;
        bucketFillWarnCollision = warnCollision;
        bucketFillModeActive = true;
        requestFocusInWindow();
        repaint();
    }

    public boolean isBucketFillModeActive() {
        return bucketFillModeActive;
    }

    /**
     * Also called right after a fill, so each activation fills once.
     */
    public void cancelBucketFillMode() {
        bucketFillModeActive = false;
        clearCollisionOverlay();
        repaint();
        SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    /**
     * Same masking and clamping as the other shapes.
     */
    public void beginDrawCircle(int channelId, int colorIdx, int thickness, boolean fill, boolean warnCollision) {
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();
        drawCircleChannelId = channelId & 3;
        drawCircleColorIdx = colorIdx & 0xFF;
        drawCircleThickness = Math.max(1, Math.min(64, thickness));
        drawCircleFill = fill;
        drawCircleWarnCollision = warnCollision;
        drawCircleModeActive = true;
        drawCirclePreviewActive = false;
        drawCircleStartY = -1;
        drawCircleStartX = -1;
        drawCircleDragY = -1;
        drawCircleDragX = -1;
        drawCircleStretchXY = false;
        drawCircleAnglePreviewActive = false;
        drawCirclePreviewAngleDeg = 0;
        requestFocusInWindow();
        repaint();
    }

    public boolean isDrawCircleModeActive() {
        return drawCircleModeActive;
    }

    /**
     * Resets the drag, stretch and angle state and removes any collision overlay.
     */
    public void cancelDrawCircleMode() {
        drawCircleModeActive = false;
        drawCirclePreviewActive = false;
        drawCircleStartY = -1;
        drawCircleStartX = -1;
        drawCircleDragY = -1;
        drawCircleDragX = -1;
        drawCircleStretchXY = false;
        drawCircleAnglePreviewActive = false;
        drawCirclePreviewAngleDeg = 0;
        clearCollisionOverlay();
        repaint();
        SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    /**
     * Resets the drag, stretch and angle state and removes any collision overlay.
     */
    public void cancelDrawBoxMode() {
        drawBoxModeActive = false;
        drawBoxPreviewActive = false;
        drawBoxStartY = -1;
        drawBoxStartX = -1;
        drawBoxDragY = -1;
        drawBoxDragX = -1;
        drawBoxStretchXY = false;
        drawBoxAnglePreviewActive = false;
        drawBoxPreviewAngleDeg = 0;
        clearCollisionOverlay();
        repaint();
        SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    /**
     * Shifts both points and then pushes the pair back inside 0..159 and 0..199 without changing
     * the box size; for start (2,5), drag (20,30) and dx -5 the x values become -3 and 15, then 0
     * and 18.
     */
    private void moveCurrentDrawTriangleBy(int dx, int dy) {
        // Does nothing before a drag has set both points.
        if (drawTriangleStartX < 0 || drawTriangleStartY < 0 || drawTriangleDragX < 0 || drawTriangleDragY < 0) {
            return;
        }

        int nx0 = drawTriangleStartX + dx;
        int ny0 = drawTriangleStartY + dy;
        int nx1 = drawTriangleDragX + dx;
        int ny1 = drawTriangleDragY + dy;

        int minX = Math.min(nx0, nx1);
        int minY = Math.min(ny0, ny1);
        int maxX = Math.max(nx0, nx1);
        int maxY = Math.max(ny0, ny1);

        if (minX < 0) {
            nx0 -= minX;
            nx1 -= minX;
        }
        if (minY < 0) {
            ny0 -= minY;
            ny1 -= minY;
        }
        if (maxX > 159) {
            int d = maxX - 159;
            nx0 -= d;
            nx1 -= d;
        }
        if (maxY > 199) {
            int d = maxY - 199;
            ny0 -= d;
            ny1 -= d;
        }

        drawTriangleStartX = nx0;
        drawTriangleStartY = ny0;
        drawTriangleDragX = nx1;
        drawTriangleDragY = ny1;
        repaint();
    }

    /**
     * Same shift-and-clamp as the triangle: the bounding box keeps its size and is pushed back
     * inside the 160x200 image.
     */
    private void moveCurrentDrawStarBy(int dx, int dy) {
        if (drawStarStartX < 0 || drawStarStartY < 0 || drawStarDragX < 0 || drawStarDragY < 0) {
            return;
        }

        int nx0 = drawStarStartX + dx;
        int ny0 = drawStarStartY + dy;
        int nx1 = drawStarDragX + dx;
        int ny1 = drawStarDragY + dy;

        int minX = Math.min(nx0, nx1);
        int minY = Math.min(ny0, ny1);
        int maxX = Math.max(nx0, nx1);
        int maxY = Math.max(ny0, ny1);

        if (minX < 0) {
            nx0 -= minX;
            nx1 -= minX;
        }
        if (minY < 0) {
            ny0 -= minY;
            ny1 -= minY;
        }
        if (maxX > 159) {
            int d = maxX - 159;
            nx0 -= d;
            nx1 -= d;
        }
        if (maxY > 199) {
            int d = maxY - 199;
            ny0 -= d;
            ny1 -= d;
        }

        drawStarStartX = nx0;
        drawStarStartY = ny0;
        drawStarDragX = nx1;
        drawStarDragY = ny1;
        repaint();
    }

    public void setToolSelectionFinishedListener(Runnable listener) {
        this.toolSelectionFinishedListener = listener;
    }

    /**
     * A selection counts only once finished (ready) and backed by a rectangle or a freehand mask.
     */
    public boolean hasToolSelection() {
        return toolSelectionReady && (toolRectHas || toolFreehandMask != null);
    }

    /**
     * Stops the pulse timer so it no longer repaints the canvas every 40 ms.
     */
    public void clearToolSelection() {
        toolSelectionActive = false;
        toolSelectionReady = false;
        toolRectHas = false;
        toolRectY1 = toolRectX1 = toolRectY0 = toolRectX0 = 0;
        toolFreehandMask = null;
        toolFreehandPoints.clear();
        toolLastFy = toolLastFx = -1;
        stopToolPulse();
        repaint();
    }

    /**
     * Orders and clamps the corners, so (170, -5, 20, 30) becomes x 20..159 and y 0..30; the
     * selection is finished at once without running the finished listener.
     */
    public void restoreToolSelectionRectangle(int x0, int y0, int x1, int y1) {
        clearToolSelection();
        toolSelectionType = ToolSelectionType.RECTANGLE;
        toolRectHas = true;
        toolRectX0 = Math.max(0, Math.min(159, Math.min(x0, x1)));
        toolRectY0 = Math.max(0, Math.min(199, Math.min(y0, y1)));
        toolRectX1 = Math.max(0, Math.min(159, Math.max(x0, x1)));
        toolRectY1 = Math.max(0, Math.min(199, Math.max(y0, y1)));
        toolSelectionActive = false;
        toolSelectionReady = true;
        startToolPulse();
        repaint();
    }

    /**
     * Copies into a new 200x160 array, reading missing rows, short rows or null rows as false; an
     * all-false mask leaves no finished selection and no pulse.
     */
    public void restoreToolSelectionMask(boolean[][] mask) {
        clearToolSelection();
        if (mask == null) {
            repaint();
            return;
        }
        toolSelectionType = ToolSelectionType.FREEHAND;
        toolFreehandMask = new boolean[200][160];
        boolean any = false;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                boolean v = y < mask.length && mask[y] != null && x < mask[y].length && mask[y][x];
                toolFreehandMask[y][x] = v;
                if (v) any = true;
            }
        }
        toolSelectionActive = false;
        toolSelectionReady = any;
        if (any) startToolPulse();
        repaint();
    }

    /**
     * Clears any old selection and other modes first; the new selection is in progress until mouse
     * release finishes it.
     */
    public void beginToolSelection(ToolSelectionType type) {
        abortPastePreviewSilently();
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();
        clearToolSelection();
        // Forcing size 1 goes through setBrushSize, so the size listener hears of it.
        if (brushSize != 1) {
            setBrushSize(1);
        }
        toolSelectionType = (type != null) ? type : ToolSelectionType.RECTANGLE;
        toolSelectionActive = true;
        stopToolPulse();
        requestFocusInWindow();
        repaint();
    }

    /**
     * A rectangle is passed as inclusive corners; a freehand selection hands its current mask
     * array to the constructor.
     */
    public FillDitherDialog.FillSelectionMask exportToolSelectionMask() {
        if (!hasToolSelection()) return null;
        if (toolSelectionType == ToolSelectionType.RECTANGLE && toolRectHas) {
            return new FillDitherDialog.FillSelectionMask(true, toolRectX0, toolRectY0, toolRectX1, toolRectY1);
        } else if (toolFreehandMask != null) {
            return new FillDitherDialog.FillSelectionMask(toolFreehandMask);
        }
        return null;
    }

    public ToolSelectionType getProjectToolSelectionType() {
        return toolSelectionType;
    }

    public boolean hasProjectToolRectangleSelection() {
        return toolSelectionReady && toolSelectionType == ToolSelectionType.RECTANGLE && toolRectHas;
    }

    /**
     * Min/max and clamping here return valid corners even if the fields were set out of order.
     */
    public int getProjectToolRectX0() {
        return Math.max(0, Math.min(159, Math.min(toolRectX0, toolRectX1)));
    }

    public int getProjectToolRectY0() {
        return Math.max(0, Math.min(199, Math.min(toolRectY0, toolRectY1)));
    }

    public int getProjectToolRectX1() {
        return Math.max(0, Math.min(159, Math.max(toolRectX0, toolRectX1)));
    }

    public int getProjectToolRectY1() {
        return Math.max(0, Math.min(199, Math.max(toolRectY0, toolRectY1)));
    }

    /**
     * Returns a fresh 200x160 copy, or null unless a finished freehand selection exists.
     */
    public boolean[][] copyProjectToolFreehandMask() {
        if (!toolSelectionReady || toolSelectionType != ToolSelectionType.FREEHAND || toolFreehandMask == null) {
            return null;
        }
        boolean[][] out = new boolean[200][160];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                out[y][x] = y < toolFreehandMask.length && toolFreehandMask[y] != null
                        && x < toolFreehandMask[y].length && toolFreehandMask[y][x];
            }
        }
        return out;
    }

    public boolean hasClipboardStamp() {
        return clipboardStamp != null;
    }

    /**
     * Two passes: the first finds the selection's bounding box, the second captures channel and
     * colour of every selected pixel inside it.
     */
    public void copyToolSelectionToClipboard() {
        if (!hasToolSelection()) return;
        int minX = 160;
        int minY = 200;
        int maxX = -1;
        int maxY = -1;
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                if (!isInsideToolSelection(x, y)) continue;
                if (x < minX) minX = x;
                if (y < minY) minY = y;
                if (x > maxX) maxX = x;
                if (y > maxY) maxY = y;
            }
        }
        // Nothing is inside the selection, so the clipboard keeps its previous content.
        if (maxX < minX || maxY < minY) return;

        ClipboardStamp clip = new ClipboardStamp();
        clip.width = (maxX - minX + 1);
        clip.height = (maxY - minY + 1);
        // For a box from x 10..19 and y 20..25 the stamp is 10 by 6, the anchor is (5,3) and it
        // sits at image cell (15,23).
        clip.anchorX = clip.width / 2;
        clip.anchorY = clip.height / 2;
        int srcAnchorAbsX = minX + clip.anchorX;
        int srcAnchorAbsY = minY + clip.anchorY;
        // With the anchor at (15,23): 15 & 7 = 7 gives x offset 4 and char offset 7; 23 & 7 = 7
        // gives y offset 6 and char offset 7.
        clip.sourceDfliBlockOffsetX = (srcAnchorAbsX & 7) / 4 * 4;
        clip.sourceDfliBlockOffsetY = (srcAnchorAbsY & 7) / 2 * 2;
        clip.sourceCharOffsetX = srcAnchorAbsX & 7;
        clip.sourceCharOffsetY = srcAnchorAbsY & 7;
        clip.mask = new boolean[clip.height][clip.width];
        clip.channel = new byte[clip.height][clip.width];
        clip.color = new int[clip.height][clip.width];

        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                int lx = x - minX;
                int ly = y - minY;
                // Cells in the bounding box but outside a freehand shape stay masked out, so
                // pasting leaves those target pixels untouched.
                if (!isInsideToolSelection(x, y)) {
                    clip.mask[ly][lx] = false;
                    continue;
                }
                // Stores the colour the pixel shows through its channel, so a paste can rebuild
                // that colour in the target row or cell.
                int ch = pic.getPixel2bpp(x, y) & 3;
                int col = getStoredColorIndexForChannelAt(x, y, ch);
                clip.mask[ly][lx] = true;
                clip.channel[ly][lx] = (byte) ch;
                clip.color[ly][lx] = col & 0xFF;
            }
        }
        // The stamp is freshly built, so it is stored without a further copy.
        clipboardStamp = clip;
    }

    /**
     * Unlike the shape tools it does not clear the selection; the preview appears once the mouse
     * moves over the image.
     */
    public void beginPasteClipboardMode() {
        if (clipboardStamp == null) return;
        cancelDrawLineMode();
        cancelDrawBoxMode();
        cancelDrawCircleMode();
        cancelDrawTriangleMode();
        cancelDrawStarMode();
        cancelBucketFillMode();
        pasteModeActive = true;
        pastePreviewCenterX = -1;
        pastePreviewCenterY = -1;
        requestFocusInWindow();
        repaint();
    }

    /**
     * The dialog edits a copy; only its callback replaces the stored stamp, again as a deep copy.
     */
    public void openEditClipboardDialog(Window owner) {
        if (clipboardStamp == null) return;
        ClipboardStamp work = copyClipboardStamp();
        EditClipboard dlg = new EditClipboard(owner, work, edited -> {
            replaceClipboardStamp(edited);
            repaint();
        });
        dlg.setVisible(true);
    }

    public boolean isPasteModeActive() {
        return pasteModeActive;
    }

    /**
     * Used after a paste is applied and by ESC; it queues a focus restore since a collision dialog
     * may have taken focus.
     */
    public void cancelPasteMode() {
        pasteModeActive = false;
        pastePreviewCenterX = -1;
        pastePreviewCenterY = -1;
        repaint();
        SwingUtilities.invokeLater(this::restoreEditorHotkeysFocus);
    }

    /**
     * Used when another tool starts: it clears the overlay as well but does not queue a focus
     * restore, because the new tool asks for focus itself.
     */
    private void abortPastePreviewSilently() {
        if (!pasteModeActive) return;
        pasteModeActive = false;
        pastePreviewCenterX = -1;
        pastePreviewCenterY = -1;
        clearCollisionOverlay();
        repaint();
    }

    /**
     * Rectangle bounds are inclusive; false whenever the selection is not finished, so copy and
     * bucket masking only see completed selections.
     */
    private boolean isInsideToolSelection(int x, int y) {
        if (!toolSelectionReady) return false;
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return false;
        if (toolSelectionType == ToolSelectionType.RECTANGLE && toolRectHas) {
            return x >= toolRectX0 && x <= toolRectX1 && y >= toolRectY0 && y <= toolRectY1;
        } else if (toolFreehandMask != null) {
            return toolFreehandMask[y][x];
        }
        return false;
    }

    /**
     * Keeps the rasterline RGB at a third of its alpha, so 255 gives 85; any alpha above 0 yields
     * at least 1, so 2 gives 1 instead of 0.
     */
    private Color getDerivedRasterlineInnerColor() {
        int r = cfgRasterlineColor.getRed();
        int g = cfgRasterlineColor.getGreen();
        int b = cfgRasterlineColor.getBlue();
        int a = cfgRasterlineColor.getAlpha();
        int innerA = Math.max(0, Math.min(255, a / 3));
        if (a > 0 && innerA == 0) {
            innerA = 1;
        }
        return new Color(r, g, b, innerA);
    }

    /**
     * A held digit key wins over the picture's current paint; both are reduced to 0..3.
     */
    private int getEffectivePaintChannelForBrush() {
        int ovr = pic.getOverridePaintIndex();
        if (ovr != -1) return ovr & 3;
        return pic.getCurrentPaint() & 3;
    }

    /**
     * ALL_VISIBLE lets every channel through; the others compare the pixel's channel with one
     * fixed channel or the effective paint channel.
     */
    private boolean brushRecolorScopeAllowsChannel(int ch) {
        ch &= 3;
        return switch (brushRecolorScope) {
            case ALL_VISIBLE -> true;
            case FF15_ONLY -> ch == 0;
            case AUX1_ONLY -> ch == 1;
            case AUX0_ONLY -> ch == 2;
            case FF16_ONLY -> ch == 3;
            case CURRENT_CHANNEL_ONLY -> ch == getEffectivePaintChannelForBrush();
        };
    }

    /**
     * Changes only pixels whose visible colour index equals the source; the pixel keeps its
     * channel and only the stored colour behind it changes.
     */
    private void recolorSinglePixel(int x, int y) {
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return;
        int ch = pic.getPixel2bpp(x, y) & 3;
        if (!brushRecolorScopeAllowsChannel(ch)) return;
        int visible = getStoredColorIndexForChannelAt(x, y, ch) & 0xFF;
        int from = brushRecolorFrom & 0xFF;
        if (visible != from) return;
        int to = brushRecolorTo & 0xFF;
        // For channels 0 and 3 the colour is a row value, so recoloring one such pixel changes
        // every pixel of that channel in the row; channels 1 and 2 set the aux colour of this
        // pixel.
        switch (ch) {
            case 0 -> pic.getFF15Line()[y] = (byte) to;
            case 1 -> pic.setAuxColorAt(x, y, 1, to);
            case 2 -> pic.setAuxColorAt(x, y, 0, to);
            case 3 -> pic.getFF16Line()[y] = (byte) to;
        }
    }

    /**
     * Uses the same screen-to-image mapping as applyPaint; a click outside the image returns false
     * and leaves the pick pending.
     */
    private boolean pickBrushRecolorSourceFromMouseEvent(MouseEvent e) {
        if (e == null) return false;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return false;
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base, scaleY = 1.0 * base;
        int imgW = (int) Math.floor(160.0 * scaleX), imgH = (int) Math.floor(200.0 * scaleY);
        int offX = (w - imgW) / 2, offY = (h - imgH) / 2;
        int px = e.getX(), py = e.getY();
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return false;
        int x = (int) Math.floor((px - offX) / scaleX), y = (int) Math.floor((py - offY) / scaleY);
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return false;
        int ch = pic.getPixel2bpp(x, y) & 3;
        brushRecolorFrom = getStoredColorIndexForChannelAt(x, y, ch) & 0xFF;
        brushRecolorPickSourceOnNextClick = false;
        if (brushRecolorSourcePickedListener != null) brushRecolorSourcePickedListener.accept(brushRecolorFrom & 0xFF);
        return true;
    }


	/**
	 * Note the crossed order: channel 1 reads the second aux colour and channel 2 the first,
	 * matching paintComponent and applyMaskToPaintChannel.
	 */
	private int getStoredColorIndexForChannelAt(int x, int y, int ch) {
		switch (ch & 3) {
			case 0: return pic.getFF15Line()[y] & 0xFF; // BG
			case 1: return pic.getAuxColorsAt(x, y)[1] & 0xFF; // Screen
			case 2: return pic.getAuxColorsAt(x, y)[0] & 0xFF; // Multicolor 1
			case 3: return pic.getFF16Line()[y] & 0xFF; // Multicolor 2
			default: return 0;
		}
	}

	/**
	 * Same channel mapping as getStoredColorIndexForChannelAt, but from values the caller
	 * supplies, so collision checks can compare old and proposed states.
	 */
	private int actIndexFromState(int ch, int ff15Idx, int ff16Idx, int aux0Idx, int aux1Idx) {
		switch (ch & 3) {
			case 0: return ff15Idx & 0xFF;
			case 1: return aux1Idx & 0xFF; // Screen
			case 2: return aux0Idx & 0xFF; // Multicolor1
			case 3: return ff16Idx & 0xFF; // Multicolor2
			default: return ff15Idx & 0xFF;
		}
	}

	
	/**
	 * At 40 ms per tick and 0.02 per tick the phase wraps after 50 ticks, so one pulse takes 2
	 * seconds.
	 */
	private void startToolPulse() {
		if (toolPulseTimer != null) return;
		toolPulsePhase = 0f;
		toolPulseTimer = new Timer(40, e -> {
			toolPulsePhase += 0.02f;
			if (toolPulsePhase >= 1f) toolPulsePhase -= 1f;
			repaint();
		});
		toolPulseTimer.start();
	}

	/**
	 * Safe to call with no timer running; it just does nothing.
	 */
	private void stopToolPulse() {
		if (toolPulseTimer != null) { toolPulseTimer.stop(); toolPulseTimer = null; }
	}

	
	// Ensure focus returns to the top-level editor so hotkeys work immediately after dialogs
	private void restoreEditorHotkeysFocus() {
		// Runs the focus task on the next event cycle and once more two cycles later, so it still
		// wins after focus changes queued by a closing dialog; all failures are swallowed.
		try {
			Window win = SwingUtilities.getWindowAncestor(this);
			JRootPane rp = SwingUtilities.getRootPane(this);
			Runnable focusTask = () -> {
				try {
					java.awt.KeyboardFocusManager kfm = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager();
					if (win != null) {
						win.toFront();
						win.requestFocus();
					}
					if (rp != null) { rp.requestFocus(); rp.requestFocusInWindow(); }
					setFocusable(true);
					requestFocus();
					requestFocusInWindow();
					// If another component still holds focus, fall back to the root pane
					java.awt.Component fo = kfm.getFocusOwner();
					// If the window still gave focus elsewhere, the root pane takes it so the
					// WHEN_IN_FOCUSED_WINDOW bindings still fire.
					if (fo != null && fo != EditorCanvas.this) {
						if (rp != null) rp.requestFocusInWindow();
					}
				} catch (Throwable ignore) {}
			};
			SwingUtilities.invokeLater(focusTask);
			// Run again after the pending events have been processed
			SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(focusTask));
		} catch (Throwable ignore) {}
	}

	
	/**
	 * Layout: 32000 pixel bytes row by row, 200 FF15 bytes, 200 FF16 bytes, then two aux bytes per
	 * pixel, 96400 bytes in all; restoreSnapshot must read in the same order.
	 */
	private byte[] createSnapshot() {
		final int W = 160, H = 200;
		try {
			// Initial capacity matches the exact snapshot size, 160*200 + 200*2 + 160*200*2 =
			// 96400, so the buffer never grows.
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(W*H + H*2 + W*H*2);
			java.io.DataOutputStream dos = new java.io.DataOutputStream(bos);
			// Pixels (2bpp)
			for (int y=0; y<H; y++) for (int x=0; x<W; x++) dos.writeByte(pic.getPixel2bpp(x,y));
			// Colors per line
			for (int y=0; y<H; y++) dos.writeByte(pic.getFF15Line()[y]);
			for (int y=0; y<H; y++) dos.writeByte(pic.getFF16Line()[y]);
			// Multicolor aux colors per pixel
			for (int y=0; y<H; y++) for (int x=0; x<W; x++) {
				int[] aux = pic.getAuxColorsAt(x,y);
				dos.writeByte(aux[0] & 0xFF);
				dos.writeByte(aux[1] & 0xFF);
			}
			dos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Reads back in createSnapshot order; if the array is short it stops where the data ends and
	 * leaves the rest of the picture as it was.
	 */
	private void restoreSnapshot(byte[] data) {
		final int W = 160, H = 200;
		try {
			java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
			// Pixels
			for (int y=0; y<H; y++) for (int x=0; x<W; x++) pic.setPixel2bpp(x,y,dis.readByte());
			// Colors per line
			for (int y=0; y<H; y++) pic.getFF15Line()[y] = dis.readByte();
			for (int y=0; y<H; y++) pic.getFF16Line()[y] = dis.readByte();
			// Aux colors
			for (int y=0; y<H; y++) for (int x=0; x<W; x++) {
				int a0 = dis.readByte() & 0xFF;
				int a1 = dis.readByte() & 0xFF;
				pic.setAuxColorAt(x,y,0,a0);
				pic.setAuxColorAt(x,y,1,a1);
			}
		} catch (Exception e) {
			// Ignore corrupt snapshot
		}
	}


	/**
	 * At zoom 50 the computed 160x100 is raised to the 320x200 minimum; at zoom 300 it is 960x600.
	 */
	private Dimension calcPreferred() {
		// 2bpp mode: 160x200, pixels are double-width => at 100% the image canvas is 320x200
		double base = pic.getZoomPercent() / 100.0;
		int w = (int)Math.round(160 * (2.0 * base));
		int h = (int)Math.round(200 * (1.0 * base));
		return new Dimension(Math.max(320, w), Math.max(200, h));
	}

	/**
	 * revalidate lets the parent layout pick up the new preferred size before the repaint.
	 */
	public void setZoomPercent(int p) {
		pic.setZoomPercent(p);
		setPreferredSize(calcPreferred());
		revalidate();
		repaint();
	}


	/**
	 * Maps panel to image cells: at zoom 100 the picture is 320x200, so in a 400x300 panel it
	 * starts at (40,50) and the mouse at (141,60) lands on cell (50,10).
	 */
	private void updateHoverFromMouse(int px, int py) {
		int w = getWidth(), h = getHeight();
		double base = pic.getZoomPercent() / 100.0;
		double scaleX = 2.0 * base;
		double scaleY = 1.0 * base;
		int imgW = (int)Math.floor(160 * scaleX);
		int imgH = (int)Math.floor(200 * scaleY);
		int offX = (w - imgW) / 2;
		int offY = (h - imgH) / 2;
		if (px >= offX && py >= offY && px < offX + imgW && py < offY + imgH) {
			int x = (int)Math.floor((px - offX) / scaleX);
			int y = (int)Math.floor((py - offY) / scaleY);
			if (x >= 0 && x < 160 && y >= 0 && y < 200) {
				// The first in-image hover after P or L sets the reference; later hovers keep its
				// x or y, so the preview follows the locked line.
				if (lineLockMode != LineLockMode.NONE) {
					if (lineLockX == -1 && lineLockY == -1) {
						lineLockX = x; lineLockY = y;
					} else {
						if (lineLockMode == LineLockMode.VERTICAL) x = lineLockX;
						if (lineLockMode == LineLockMode.HORIZONTAL) y = lineLockY;
					}
				}
				hoverX = x; hoverY = y;
				repaint();
			} else {
				hoverX = hoverY = -1;
				repaint();
			}
		} else {
			hoverX = hoverY = -1;
			repaint();
		}
	}

/**
 * Picks the channel under the pointer as the current paint and that pixel's row as curY; invalid
 * positions are ignored.
 */
private void applyEyedropper(MouseEvent e) {
		int w = getWidth(), h = getHeight();
		double base = pic.getZoomPercent() / 100.0;
		double scaleX = 2.0 * base;
		double scaleY = 1.0 * base;
		int imgW = (int)Math.floor(160 * scaleX);
		int imgH = (int)Math.floor(200 * scaleY);
		int offX = (w - imgW) / 2;
		int offY = (h - imgH) / 2;
		int px = e.getX(), py = e.getY();
		if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;
		int x = (int)Math.floor((px - offX) / scaleX);
		int y = (int)Math.floor((py - offY) / scaleY);
		if (x < 0 || x >= 160 || y < 0 || y >= 200) return;

		// determine plane from pixel value and set paint index + current plane
		int v = pic.getPixel2bpp(x, y) & 3;
		// Channels 1 and 2 copy the pixel's aux colour into the paint index used by
		// paintSinglePixel; channels 0 and 3 take their colour from the row arrays at paint time,
		// so only curY matters for them.
		switch (v) {
			case 0: { int idx = pic.getFF15Line()[y] & 0xFF; 
					// per-plane uses pic.getFF15Line()[y] directly
					break; }
			case 1: { int idx = pic.getAuxColorsAt(x,y)[1] & 0xFF; // Screen
					try { pic.setColmapPaintIndex3(idx); } catch (NoSuchMethodError ex) { }
					break; }
			case 2: { int idx = pic.getAuxColorsAt(x,y)[0] & 0xFF; // Multicolor 1
					try { pic.setColmapPaintIndex2(idx); } catch (NoSuchMethodError ex) { }
					break; }
			default: { int idx = pic.getFF16Line()[y] & 0xFF; 
					// per-plane uses pic.getFF16Line()[y] directly
					break; }
		}
		// curY is also where paintSinglePixel copies FF16 colour from when painting channel 3, and
		// it moves the rasterline highlight.
		pic.setCurrentPaint(v);
		pic.setCurY(y);
		if (heatmapListener != null) heatmapListener.run();
		repaint();
	}

	/**
	 * Opens the recolor dialog for the 4x2 cell under the pointer; the dialog runs the given
	 * callback to push an undo snapshot.
	 */
	private void handleRecolorBlock(MouseEvent e) {
		int w = getWidth(), h = getHeight();
		double base = pic.getZoomPercent() / 100.0;
		double scaleX = 2.0 * base;
		double scaleY = 1.0 * base;
		int imgW = (int)Math.floor(160 * scaleX);
		int imgH = (int)Math.floor(200 * scaleY);
		int offX = (w - imgW) / 2;
		int offY = (h - imgH) / 2;
		int px = e.getX(), py = e.getY();
		if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;
		int x = (int)Math.floor((px - offX) / scaleX);
		int y = (int)Math.floor((py - offY) / scaleY);
		if (x < 0 || x >= 160 || y < 0 || y >= 200) return;

		// Aligns to the cell origin, so pixel (13,7) gives (12,6).
		int baseX = (x / 4) * 4; // align to 4px X
		int baseY = (y & ~1);     // align to 2px Y
		java.awt.Window owner = javax.swing.SwingUtilities.getWindowAncestor(this);
		RecolorBlockDialog dlg = new RecolorBlockDialog(owner, pic, baseX, baseY, () -> {
			pushUndoSnapshot(); // snapshot after recolor is applied
		});
		dlg.setVisible(true);
		// Refreshes status, badges and markers once the dialog has written the new colours.
		if (heatmapListener != null) heatmapListener.run();
		repaint();
	}

	/**
	 * Clearing the last stamp makes the first paint of the new stroke stamp at the pointer.
	 */
	private void beginBrushStroke() {
		brushStrokeActive = true;
		brushHasLastStamp = false;
	}

	/**
	 * Also drops a pending undo, so a stroke that never painted in the image leaves no history
	 * entry.
	 */
	private void endBrushStroke() {
		brushStrokeActive = false;
		brushHasLastStamp = false;
		brushStrokeUndoPending = false;
	}

	/**
	 * brushSize 8 at 25% spacing gives 2.0; flow 40 makes the factor 0.4 and the multiplier 0.85,
	 * so 1.7; the result never drops below 1 pixel.
	 */
	private double computeBrushStampSpacingPx() {
		// Spacing is derived from the active brush footprint size and spacing %.
		// Lower spacing -> more overlap; higher spacing -> more gaps/faster strokes.
		double px = Math.max(1.0, brushSize * (brushSpacing / 100.0));
		// Flow also contributes: low flow tends to feel sparser (similar to lower deposition per motion step).
		double flowFactor = Math.max(0.25, brushFlow / 100.0);
		px *= (0.75 + flowFactor * 0.25);
		return Math.max(1.0, px);
	}

	/**
	 * The size is in screen-pixel terms and a logical pixel is two wide, so size 8 paints 4
	 * columns by 8 rows and sizes 1..3 paint a single column.
	 */
	private int getBrushLogicalWidth(int uiSize) {
		// uiSize is the GUI size from the slider. In 2bpp mode, one image pixel is displayed as a double-width block,
		// so the real brush width should shrink accordingly while height stays as-is.
		if (uiSize <= 1) return 1;
		return Math.max(1, uiSize / 2);
	}

	private int getBrushLogicalHeight(int uiSize) {
		return Math.max(1, uiSize);
	}

	/**
	 * For size 8 the footprint spans dx -2..1 and dy -4..3; the +0.5 centres it, so for CIRCLE
	 * (-2,0) is inside while (1,3) gives 0.5625 + 0.7656 > 1 and is outside.
	 */
	private boolean brushMaskContains(int dx, int dy, int size, BrushShape shape) {
			int bw = getBrushLogicalWidth(size);
			int bh = getBrushLogicalHeight(size);
			int startX = -(bw / 2);
			int startY = -(bh / 2);
			int endX = startX + bw - 1;
			int endY = startY + bh - 1;
			if (dx < startX || dx > endX || dy < startY || dy > endY) return false;
			if (shape == BrushShape.SQUARE) return true;
			double rx = Math.max(0.5, bw / 2.0);
			double ry = Math.max(0.5, bh / 2.0);
			double nx = (dx + 0.5) / rx;
			double ny = (dy + 0.5) / ry;
			return (nx * nx) + (ny * ny) <= 1.0;
	}

	/**
	 * The threshold maps to 0..16 cells of the 4x4 matrix: 50 gives 8, so half of each tile is on;
	 * 100 gives all; anything below 7 gives 0 and paints nothing.
	 */
	private boolean orderedThreshold4x4(int x, int y, int threshold0to100) {
		int[][] bayer4 = {
			{ 0, 8, 2, 10},
			{12, 4, 14, 6},
			{ 3, 11, 1, 9},
			{15, 7, 13, 5}
		};
		// floorMod keeps the matrix lookup valid for negative stamp-local coordinates, where %
		// would give a negative index.
		int t = bayer4[Math.floorMod(y, 4)][Math.floorMod(x, 4)];
		int effective = (threshold0to100 * 16) / 100;
		return t < effective;
	}

	private int getEffectiveFlowValue() {
		return Math.max(1, Math.min(100, brushFlow));
	}

	/**
	 * Opacity 50 with flow 50 gives 25; the result is kept at least 1, though values under 7 still
	 * switch every cell off in orderedThreshold4x4.
	 */
	private int combineOpacityAndFlow() {
		// Use opacity and flow together as a practical single coverage gate.
		int eff = (brushOpacity * getEffectiveFlowValue()) / 100;
		return Math.max(1, Math.min(100, eff));
	}

	/**
	 * Strength 100, opacity 100 and flow 50 give 50; integer division rounds each step down.
	 */
	private int combineDitherStrengthOpacityAndFlow() {
		// Dither is already a threshold mask, so combine all three to bias toward "more on" as values rise.
		int eff = brushDitherStrength;
		eff = (eff * brushOpacity) / 100;
		eff = (eff * getEffectiveFlowValue()) / 100;
		return Math.max(0, Math.min(100, eff));
	}

	/**
	 * With canvas lock off the pattern is measured from the stamp centre, so DIAGONAL_4 then runs
	 * through the centre pixel itself.
	 */
	private boolean brushPatternOn(int px, int py, int cx, int cy) {
		int sx = brushPatternLockToCanvas ? px : (px - cx);
		int sy = brushPatternLockToCanvas ? py : (py - cy);
		boolean on;
		switch (brushPatternType) {
			case CHECKER_2:
				on = (Math.floorMod(sx, 2) == Math.floorMod(sy, 2));
				break;
			case STRIPES_H:
				on = (Math.floorMod(sy, 2) == 0);
				break;
			case DIAGONAL_4:
				on = (Math.floorMod(sx - sy, 4) == 0);
				break;
			default:
				on = true;
				break;
		}
		return brushPatternInvert ? !on : on;
	}

	/**
	 * All three settings meet in one strength here, which is why brushOpacityOn skips its own gate
	 * in DITHER mode.
	 */
	private boolean brushDitherOn(int px, int py, int cx, int cy) {
		int sx = brushDitherLockToCanvas ? px : (px - cx);
		int sy = brushDitherLockToCanvas ? py : (py - cy);
		int effectiveStrength = combineDitherStrengthOpacityAndFlow();
		boolean on;
		switch (brushDitherType) {
			case CHECKER_2: {
				// Crude strength handling for this simple type: 0 -> nothing, below 50 -> checkerboard, 50 and above -> solid.
				int threshold = Math.max(0, Math.min(100, effectiveStrength));
				// For CHECKER_2 a combined strength of 30 gives the checkerboard and 60 paints
				// solid.
				if (threshold <= 0) {
					on = false;
				} else if (threshold >= 100) {
					on = true;
				} else {
					boolean checker = (Math.floorMod(sx, 2) == Math.floorMod(sy, 2));
					on = (threshold >= 50) ? true : checker;
				}
				break;
			}
			case BAYER_4:
				on = orderedThreshold4x4(sx, sy, effectiveStrength);
				break;
			default:
				on = true;
				break;
		}
		return brushDitherInvert ? !on : on;
	}

	/**
	 * Applies the ordered opacity gate in every mode except DITHER.
	 */
	private boolean brushOpacityOn(int px, int py) {
		// Dither mode already folds opacity and flow into its own threshold, so no extra masking there.
		if (brushMode == BrushMode.DITHER) return true;
		return orderedThreshold4x4(px, py, combineOpacityAndFlow());
	}

	/**
	 * A pixel is painted only if it passes both the mode mask and the opacity gate.
	 */
	private boolean brushCoverageOn(int px, int py, int cx, int cy) {
		boolean modePass;
		switch (brushMode) {
			case SOLID: modePass = true; break;
			case PATTERN: modePass = brushPatternOn(px, py, cx, cy); break;
			case DITHER: modePass = brushDitherOn(px, py, cx, cy); break;
			case RECOLOR: modePass = true; break; // recolor block dialog is separate
			default: modePass = true; break;
		}
		if (!modePass) return false;
		return brushOpacityOn(px, py);
	}

	/**
	 * With the preview switch off, every footprint pixel counts as covered.
	 */
	private boolean brushPreviewCoverageOn(int px, int py, int cx, int cy) {
		if (!brushPreviewCoverage) return true;
		return brushCoverageOn(px, py, cx, cy);
	}

	/**
	 * With brushSize 8 and centre (cx,cy) the stamp covers x cx-2..cx+1 and y cy-4..cy+3, minus
	 * cells outside the image, outside the shape or failing coverage.
	 */
	private void paintBrushStampAt(int cx, int cy) {
			int size = brushSize;
			int bw = getBrushLogicalWidth(size);
			int bh = getBrushLogicalHeight(size);
			int startX = cx - (bw / 2);
			int startY = cy - (bh / 2);
			int endX = startX + bw - 1;
			int endY = startY + bh - 1;
			for (int y = startY; y <= endY; y++) {
				if (y < 0 || y >= 200) continue;
				for (int x = startX; x <= endX; x++) {
					if (x < 0 || x >= 160) continue;
					int dx = x - cx;
					int dy = y - cy;
					if (!brushMaskContains(dx, dy, size, brushShape)) continue;
					if (!brushCoverageOn(x, y, cx, cy)) continue;
					paintSinglePixel(x, y);
				}
			}
	}

	/**
	 * Cycling ignores mode, pattern, dither and opacity, so every footprint pixel inside the image
	 * steps to its next channel.
	 */
	private void cycleBrushStampAt(int cx, int cy) {
			int size = brushSize;
			int bw = getBrushLogicalWidth(size);
			int bh = getBrushLogicalHeight(size);
			int startX = cx - (bw / 2);
			int startY = cy - (bh / 2);
			int endX = startX + bw - 1;
			int endY = startY + bh - 1;
			for (int y = startY; y <= endY; y++) {
				if (y < 0 || y >= 200) continue;
				for (int x = startX; x <= endX; x++) {
					if (x < 0 || x >= 160) continue;
					int dx = x - cx;
					int dy = y - cy;
					if (!brushMaskContains(dx, dy, size, brushShape)) continue;
					cycleSinglePixel(x, y);
				}
			}
	}

	/**
	 * Stamps at the first point, then only at whole multiples of spacing along the path; from
	 * (10,10) to (15,10) with spacing 2 it stamps at (12,10) and (14,10) and keeps 14 as the last
	 * stamp.
	 */
	private void paintBrushStrokeTo(int x, int y) {
		if (!brushStrokeActive) beginBrushStroke();
		double spacing = computeBrushStampSpacingPx();

		if (!brushHasLastStamp) {
			paintBrushStampAt(x, y);
			brushLastStampX = x;
			brushLastStampY = y;
			brushHasLastStamp = true;
			return;
		}

		double dx = x - brushLastStampX;
		double dy = y - brushLastStampY;
		double dist = Math.hypot(dx, dy);
		// Moves shorter than one spacing paint nothing; the distance keeps growing until a later
		// event passes it.
		if (dist < spacing) return;

		int count = (int)Math.floor(dist / spacing);
		for (int i = 1; i <= count; i++) {
			double t = (i * spacing) / dist;
			int sx = (int)Math.round(brushLastStampX + (dx * t));
			int sy = (int)Math.round(brushLastStampY + (dy * t));
			paintBrushStampAt(sx, sy);
		}

		// Advancing by whole steps only carries the unused remainder (here 1 pixel) into the next
		// event.
		double used = count * spacing;
		double ratio = used / dist;
		brushLastStampX += dx * ratio;
		brushLastStampY += dy * ratio;
		brushHasLastStamp = true;
	}

	/**
	 * Ignores Ctrl+left (recolor block) and anything with Alt (eyedropper), and events outside the
	 * image.
	 */
	private void applyPaint(MouseEvent e) {
		// Ignore painting while Ctrl+LMB (recolor) or Alt+any (eyedropper/RMB-pick)
		if (SwingUtilities.isLeftMouseButton(e) && e.isControlDown()) return;
		if (e.isAltDown()) return;

		int w = getWidth(), h = getHeight();
		double base = pic.getZoomPercent() / 100.0;
		double scaleX = 2.0 * base;
		double scaleY = 1.0 * base;
		int imgW = (int)Math.floor(160 * scaleX);
		int imgH = (int)Math.floor(200 * scaleY);
		int offX = (w - imgW) / 2;
		int offY = (h - imgH) / 2;
		int px = e.getX(), py = e.getY();
		if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;
		int x = (int)Math.floor((px - offX) / scaleX);
		int y = (int)Math.floor((py - offY) / scaleY);
		if (x < 0 || x >= 160 || y < 0 || y >= 200) return;

		// Line-lock: allow only one-axis deviation from first pick
		if (lineLockMode != LineLockMode.NONE) {
			if (lineLockX == -1 && lineLockY == -1) {
				// First stroke establishes the reference point
				lineLockX = x; lineLockY = y;
			} else {
				if (lineLockMode == LineLockMode.VERTICAL) {
					x = lineLockX; // lock X
				} else if (lineLockMode == LineLockMode.HORIZONTAL) {
					y = lineLockY; // lock Y
				}
			}
		}
		hoverX = x; hoverY = y;

		// Only the first qualifying event of a stroke pushes, so a whole drag becomes one undo
		// step.
		if (brushStrokeUndoPending && (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e))) {
			brushStrokeUndoPending = false;
			pushUndo();
		}
		// Left paints spaced stamps; right cycles the footprint on every drag event, so holding
		// still while dragging cycles the same pixels again.
		if (SwingUtilities.isLeftMouseButton(e)) {
			paintBrushStrokeTo(x, y);
		} else if (SwingUtilities.isRightMouseButton(e)) {
			// cycle pixels under the brush
			cycleBrushStampAt(x, y);
		} else {
			return;
		}
		repaint();
	}


	/**
	 * Same mapping as updateHoverFromMouse but without line lock; returns null outside the
	 * picture.
	 */
	private java.awt.Point toImageCoordsFromMouse(int px, int py) {
		int w = getWidth(), h = getHeight();
		double base = pic.getZoomPercent() / 100.0;
		double scaleX = 2.0 * base;
		double scaleY = 1.0 * base;
		int imgW = (int)Math.floor(160 * scaleX);
		int imgH = (int)Math.floor(200 * scaleY);
		int offX = (w - imgW) / 2;
		int offY = (h - imgH) / 2;
		if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return null;
		int x = (int)Math.floor((px - offX) / scaleX);
		int y = (int)Math.floor((py - offY) / scaleY);
		if (x < 0 || x >= 160 || y < 0 || y >= 200) return null;
		return new java.awt.Point(x, y);
	}

	/**
	 * Allocates lazily and also replaces an array of the wrong size.
	 */
	private void ensureToolFreehandMask() {
		if (toolFreehandMask == null || toolFreehandMask.length != 200 || toolFreehandMask[0].length != 160) {
			toolFreehandMask = new boolean[200][160];
		}
	}

	/**
	 * Resets every cell to false but keeps the same array.
	 */
	private void clearToolFreehandMask() {
		ensureToolFreehandMask();
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 160; x++) {
				toolFreehandMask[y][x] = false;
			}
		}
	}

	/**
	 * Out-of-image points are ignored, so a stroke may leave the picture without errors.
	 */
	private void setToolFreehandPixel(int x, int y) {
		if (x < 0 || x >= 160 || y < 0 || y >= 200) return;
		ensureToolFreehandMask();
		toolFreehandMask[y][x] = true;
	}

    // Connects two freehand samples with a straight run of pixels
	private void drawToolFreehandLine(int x0, int y0, int x1, int y1) {
		// Linear interpolation over the longer axis
		int dx = x1 - x0;
		int dy = y1 - y0;
		// Integer steps along the longer axis: (0,0) to (3,1) gives (0,0), (1,0), (2,0), (3,1); a
		// zero-length segment still records its single point.
		int steps = Math.max(Math.abs(dx), Math.abs(dy));
		if (steps <= 0) {
			toolFreehandPoints.add(new java.awt.Point(x0, y0));
			setToolFreehandPixel(x0, y0);
			return;
		}
		// Each segment repeats its start point, which was the previous segment's end;
		// buildToolFreehandRegionFromPolygon drops those zero-length edges.
		for (int i = 0; i <= steps; i++) {
			int x = x0 + (dx * i) / steps;
			int y = y0 + (dy * i) / steps;
			toolFreehandPoints.add(new java.awt.Point(x, y));
			setToolFreehandPixel(x, y);
		}
	}

	// Fill freehand polygon region by scanline
	// Convention: each scanline is sampled at row center (y+0.5)
	private void buildToolFreehandRegionFromPolygon() {
		// Clearing first drops the stroke preview pixels, so after release only the filled polygon
		// remains in the mask.
		clearToolFreehandMask();
		// Fewer than three points cannot enclose an area; the release handler then clears the
		// selection.
		if (toolFreehandPoints.size() < 3) return;

		// Build a closed polygon (ensure first point == last point)
		java.util.List<java.awt.Point> poly = new java.util.ArrayList<>();
		for (java.awt.Point p : toolFreehandPoints) poly.add(new java.awt.Point(p));
		// Closing the ring adds the edge from the last point back to the first.
		if (!poly.get(0).equals(poly.get(poly.size() - 1))) {
			poly.add(new java.awt.Point(poly.get(0)));
		}

		int n = poly.size();
		// A closed triangle has four points; fewer means the stroke collapsed, for example three
		// points whose first and last are equal.
		if (n < 4) return; // triangle closed = 4 points

		// Scanline over the 160x200 grid
		for (int y = 0; y < 200; y++) {
			// Vertices have whole-number y and the scan line always ends in .5, so no vertex lies
			// on it and each crossing counts once.
			double scanY = y + 0.5;
			java.util.List<Double> xInts = new java.util.ArrayList<>();

			for (int i = 0; i < n - 1; i++) {
				java.awt.Point p1 = poly.get(i);
				java.awt.Point p2 = poly.get(i + 1);

				double x1 = (double) p1.x;
				double y1 = (double) p1.y;
				double x2 = (double) p2.x;
				double y2 = (double) p2.y;

				// Skip horizontal edges
				if (y1 == y2) continue;

				// Check edge intersection with scanline using half-open rule
				boolean cond1 = (y1 <= scanY) && (y2 > scanY);
				// The two conditions cover downward and upward edges, each crossing the scan line
				// between its ends.
				boolean cond2 = (y2 <= scanY) && (y1 > scanY);

				if (cond1 || cond2) {
					double t = (scanY - y1) / (y2 - y1);
					double x = x1 + t * (x2 - x1);
					xInts.add(x);
				}
			}

			if (xInts.isEmpty()) continue;

			// Sort crossings
			xInts.sort(Double::compare);

			// Fill spans between crossing pairs
			for (int i = 0; i + 1 < xInts.size(); i += 2) {
				// Sorted crossings pair up as enter/leave (even-odd rule), so self-overlapping
				// outlines leave holes where they cross twice.
				double xStart = xInts.get(i);
				double xEnd = xInts.get(i + 1);

				// Include pixel x if x lies within [xStart..xEnd]
				int ix0 = (int) Math.ceil(xStart);
				// Pixel x is in the span when its index lies between the crossings: 3.2 to 7.8
				// fills columns 4..7.
				int ix1 = (int) Math.floor(xEnd);

				// Spans wholly left or right of the picture are skipped; the others are clamped to
				// columns 0..159.
				if (ix1 < 0 || ix0 >= 160) continue;
				if (ix0 < 0) ix0 = 0;
				if (ix1 >= 160) ix1 = 160 - 1;

				for (int x = ix0; x <= ix1; x++) {
					toolFreehandMask[y][x] = true;
				}
			}
		}
	}

	// During freehand drawing (pointer down), paint "touched" pixels for immediate visual feedback
	private void paintToolFreehandStrokePreview(Graphics2D g2, int offX, int offY, double scaleX, double scaleY) {
		// The caller sets the colour; every true cell is filled with the same scaled rectangle as
		// the picture pixels.
		if (toolFreehandMask == null) return;

		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 160; x++) {
				if (!toolFreehandMask[y][x]) continue;

				int sx = offX + (int) Math.floor(x * scaleX);
				int sy = offY + (int) Math.floor(y * scaleY);
				int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
				int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));

				g2.fillRect(sx, sy, sw, sh);
			}
		}
	}


	// Handle pointer down when tool selection mode is active.
	// Rectangle: start drag. Freehand: start stroke and paint preview pixels.
	private void handleToolSelectionMousePressed(java.awt.event.MouseEvent e) {
		// Presses outside the image or with other buttons leave the selection unchanged.
		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) return; // click outside actual image area -> ignore

		if (!SwingUtilities.isLeftMouseButton(e)) return;

		// A rectangle press starts a one-pixel selection at the pressed cell, with the press point
		// as its anchor.
		if (toolSelectionType == ToolSelectionType.RECTANGLE) {
			toolRectHas = true;
			toolRectPressX = p.x;
			toolRectPressY = p.y;
			toolRectX0 = p.x;
			toolRectY0 = p.y;
			toolRectX1 = p.x;
			toolRectY1 = p.y;
			repaint();
			return;
		}

		// FREEHAND
		toolRectHas = false;
		// Freehand starts a new stroke, discarding any earlier points and mask cells.
		toolFreehandPoints.clear();
		clearToolFreehandMask();

		toolLastFx = p.x;
		toolLastFy = p.y;

		toolFreehandPoints.add(new java.awt.Point(p));
		setToolFreehandPixel(p.x, p.y);
		repaint();
	}

	/**
	 * Drag points outside the image are skipped, so the rectangle stops at the last in-image
	 * position.
	 */
	private void handleToolSelectionMouseDragged(java.awt.event.MouseEvent e) {
		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) return;

		if (!SwingUtilities.isLeftMouseButton(e)) return;

		if (toolSelectionType == ToolSelectionType.RECTANGLE) {
			// A press outside the image did not start the rectangle, so the first in-image drag
			// point becomes the anchor.
			if (!toolRectHas) {
				toolRectHas = true;
				toolRectPressX = p.x;
				toolRectPressY = p.y;
			}
			// Keep as normalized rect, spanned from the press point
			int nx0 = Math.min(toolRectPressX, p.x);
			int ny0 = Math.min(toolRectPressY, p.y);
			int nx1 = Math.max(toolRectPressX, p.x);
			int ny1 = Math.max(toolRectPressY, p.y);
			toolRectX0 = nx0; toolRectY0 = ny0;
			toolRectX1 = nx1; toolRectY1 = ny1;
			repaint();
			return;
		}

		// FREEHAND: paint continuous stroke for visual feedback
		if (toolLastFx >= 0 && toolLastFy >= 0) {
			// Joins the previous sample to the new one, so fast drags still leave a connected
			// outline.
			drawToolFreehandLine(toolLastFx, toolLastFy, p.x, p.y);
			toolLastFx = p.x;
			toolLastFy = p.y;
			repaint();
		} else {
			// First in-image sample after a press that landed outside the image.
			toolLastFx = p.x;
			toolLastFy = p.y;
			toolFreehandPoints.add(new java.awt.Point(p));
			setToolFreehandPixel(p.x, p.y);
			repaint();
		}
	}

	// ---------------------------------------------------------------------
	// Paste input handling
	// ---------------------------------------------------------------------
	private void handlePasteMouseMovedOrDragged(java.awt.event.MouseEvent e) {
		// Leaving the image hides the preview; inside, the anchor follows the pointer and hover
		// follows it too.
		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) {
			pastePreviewCenterX = -1;
			pastePreviewCenterY = -1;
			repaint();
			return;
		}

		// Default: free placement
		// DFLI snap is applied only while SHIFT is pressed.
		int mods = e.getModifiersEx();
		// Shift is read from the event's extended modifiers, so snapping follows the key state at
		// each move.
		if ((mods & java.awt.event.InputEvent.SHIFT_DOWN_MASK) != 0) {
			p = snapPasteCenterToSourceDfliBlock(p.x, p.y);
		}

		pastePreviewCenterX = p.x;
		pastePreviewCenterY = p.y;

		hoverX = p.x;
		hoverY = p.y;

		repaint();
	}

	// DFLI square lock (8x8-aligned) based on the source offset.
// We snap the anchor only by changing the DFLI block, not by shifting within the block.
	private java.awt.Point snapPasteCenterToSourceDfliBlock(int mx, int my) {
		// Keeps the anchor's spot inside an 8x8 cell: mouse (50,33) with char offsets (7,7) snaps
		// to (55,39); results are clamped to the picture.
		if (clipboardStamp == null) return new java.awt.Point(mx, my);

		int targetCharX = mx / 8;
		int targetCharY = my / 8;

		int snappedX = targetCharX * 8 + (clipboardStamp.sourceCharOffsetX & 7);
		int snappedY = targetCharY * 8 + (clipboardStamp.sourceCharOffsetY & 7);

		// Clamp to image bounds
		if (snappedX < 0) snappedX = 0;
		if (snappedX > 160 - 1) snappedX = 160 - 1;
		if (snappedY < 0) snappedY = 0;
		if (snappedY > 200 - 1) snappedY = 200 - 1;

		return new java.awt.Point(snappedX, snappedY);
	}

	/**
	 * Only a left press inside the image pastes; the anchor is placed exactly where the preview
	 * showed it.
	 */
	private void handlePasteMousePressed(java.awt.event.MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) return;
		if (clipboardStamp == null) return;

		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) return;

		// Default: free placement
		// DFLI snap is applied only while SHIFT is pressed.
		int mods = e.getModifiersEx();
		if ((mods & java.awt.event.InputEvent.SHIFT_DOWN_MASK) != 0) {
			p = snapPasteCenterToSourceDfliBlock(p.x, p.y);
		}

		pastePreviewCenterX = p.x;
		pastePreviewCenterY = p.y;

		applyClipboardStampAt(p.x, p.y);
	}

	// ---------------------------------------------------------------------
	// Paste apply (stamp clipboard into picture, with collision warning)
	// ---------------------------------------------------------------------
	private void applyClipboardStampAt(int centerX, int centerY) {
		// First builds the proposed row and aux colours without touching the picture, checks them
		// for collisions, asks, and only then pushes undo and writes the chosen pixels.
		if (clipboardStamp == null) return;

		final int W = 160;
		// Only rows the picture has are used, up to 200; a picture with no rows is ignored.
		final int H = Math.min(200, pic.getYs());

		if (H <= 0) return;

		// Build target region mask and candidate results
		boolean[][] targetMask = new boolean[H][W];

		// Snapshot current (unmodified) rows
		final int[] newFF15 = new int[H];
		// Proposed row colours start as the current ones and are overwritten by the stamp below.
		final int[] newFF16 = new int[H];
		final byte[][] newCh = new byte[H][W];

		byte[] ff15Line = pic.getFF15Line();
		byte[] ff16Line = pic.getFF16Line();
		for (int y = 0; y < H; y++) {
			newFF15[y] = ff15Line[y] & 0xFF;
			newFF16[y] = ff16Line[y] & 0xFF;
			for (int x = 0; x < W; x++) {
				newCh[y][x] = (byte)(pic.getPixel2bpp(x, y) & 3);
			}
		}

		// Snapshot current aux colors (per aux bitmap cell)
		final int cellsW = (W + 3) / 4; // 40
		// For 200 rows this gives 100 cell rows; the +1 keeps an odd last row in a cell of its
		// own.
		final int cellsH = (H + 1) / 2; // for DFLI
		final int[][] aux0New = new int[cellsH][cellsW];
		final int[][] aux1New = new int[cellsH][cellsW];

		for (int cy = 0; cy < cellsH; cy++) {
			// Each cell's aux colours are read from its top-left pixel; min keeps that row inside
			// the picture.
			int baseY = Math.min(H - 1, cy * 2);
			for (int cx = 0; cx < cellsW; cx++) {
				int baseX = cx * 4;
				int[] aux = pic.getAuxColorsAt(baseX, baseY);
				aux0New[cy][cx] = aux[0] & 0xFF;
				aux1New[cy][cx] = aux[1] & 0xFF;
			}
		}

		// Apply the stamp into the snapshot and build targetMask
		boolean hasAnyTargetPixel = false;
		final int ax = clipboardStamp.anchorX;
		final int ay = clipboardStamp.anchorY;

		// Stamp cells landing outside the picture are skipped, so a stamp may hang over the edge.
		for (int sy = 0; sy < clipboardStamp.height; sy++) {
			for (int sx = 0; sx < clipboardStamp.width; sx++) {
				if (!clipboardStamp.mask[sy][sx]) continue;

				int tx = centerX + (sx - ax);
				int ty = centerY + (sy - ay);
				if (tx < 0 || tx >= W || ty < 0 || ty >= H) continue;

				int ch = clipboardStamp.channel[sy][sx] & 3;
				int col = clipboardStamp.color[sy][sx] & 0xFF;

				targetMask[ty][tx] = true;
				hasAnyTargetPixel = true;

				// Update snapshot (palette-change candidates)
				if (ch == 0) {
					// Several stamp pixels on one row may set FF15; the last one in scan order
					// wins for that row.
					newFF15[ty] = col;
				} else if (ch == 3) {
					newFF16[ty] = col;
				} else if (ch == 2) {
					// Aux colours are set per 4x2 cell here, so tx / 4 and ty / 2 pick the cell;
					// pixel (13,7) changes cell (3,3).
					aux0New[ty / 2][tx / 4] = col;
				} else if (ch == 1) {
					aux1New[ty / 2][tx / 4] = col;
				}

				// Update snapshot pixels for unchanged-area diff
				newCh[ty][tx] = (byte) ch;
			}
		}

		// Nothing of the stamp lands in the picture, so there is nothing to paste.
		if (!hasAnyTargetPixel) return;

		// Build snapshot of ORIGINAL aux colors (per bitmap cell) for diff
		final int[][] aux0Orig = new int[cellsH][cellsW];
		// Original aux colours read the same way as the proposed ones, so the comparison is cell
		// against cell.
		final int[][] aux1Orig = new int[cellsH][cellsW];
		for (int cy = 0; cy < cellsH; cy++) {
			int baseY = Math.min(H - 1, cy * 2);
			for (int cx = 0; cx < cellsW; cx++) {
				int baseX = cx * 4;
				int[] aux = pic.getAuxColorsAt(baseX, baseY);
				aux0Orig[cy][cx] = aux[0] & 0xFF;
				aux1Orig[cy][cx] = aux[1] & 0xFF;
			}
		}

		// Collision analysis
		PasteCollisionInfo collisionInfo = analyzePasteCollisions(
				targetMask, W, H,
				ff15Line, ff16Line,
				newFF15, newFF16,
				aux0Orig, aux1Orig,
				aux0New, aux1New
		);

		// Pixels outside the target whose colour would change; an empty list pastes the full
		// target at once.
		java.util.List<java.awt.Point> outsideCollisionPixels = collisionInfo.outsidePixels;
		boolean[][] effectiveMask = targetMask;

		if (!outsideCollisionPixels.isEmpty()) {
			// Highlight ALL outside pixels
			setCollisionOverlayPixels(outsideCollisionPixels);

			// The modal dialog returns 0 for OK, 1 for Safe Mode and 2 for Cancel, and also 2 when
			// the window is closed.
			int choice = showPasteCollisionContinueCancel(
					"This paste operation will change the visible color (ACT index)\n" +
							"of " + outsideCollisionPixels.size() + " pixels OUTSIDE\n" +
							"the pasted region.\n\n" +
							"Safe Mode applies only the subset of the pasted region\n" +
							"that is guaranteed not to change visible colors outside.\n\n" +
							"Choose an action:"
			);

			// The overlay only marks the conflicts while the user decides, so it is removed right
			// after the answer.
			clearCollisionOverlay();

			// Cancel returns without leaving paste mode, so the user can move and try again.
			if (choice == 2) {
				repaint();
				return;
			}

			// Safe Mode keeps only stamp pixels whose row or cell caused no outside change; if
			// none remain, paste mode stays on and nothing is written.
			if (choice == 1) {
				effectiveMask = buildSafePasteMaskFromCollisionInfo(
						targetMask, collisionInfo, centerX, centerY, W, H
				);
				if (countMaskPixels(effectiveMask, W, H) <= 0) {
					repaint();
					return;
				}
			}
		}

		// Apply only the effective mask into the picture
		pushUndo();

		// Second pass writes the colours and channel for each stamp pixel allowed by the effective
		// mask.
		for (int sy = 0; sy < clipboardStamp.height; sy++) {
			for (int sx = 0; sx < clipboardStamp.width; sx++) {
				if (!clipboardStamp.mask[sy][sx]) continue;

				int tx = centerX + (sx - ax);
				int ty = centerY + (sy - ay);
				if (tx < 0 || tx >= W || ty < 0 || ty >= H) continue;
				// With OK or no collisions the effective mask is the full target mask.
				if (!effectiveMask[ty][tx]) continue;

				int ch = clipboardStamp.channel[sy][sx] & 3;
				int col = clipboardStamp.color[sy][sx] & 0xFF;

				if (ch == 0) {
					pic.getFF15Line()[ty] = (byte) col;
				} else if (ch == 3) {
					pic.getFF16Line()[ty] = (byte) col;
				} else if (ch == 2) {
					pic.setAuxColorAt(tx, ty, 0, col);
				} else if (ch == 1) {
					pic.setAuxColorAt(tx, ty, 1, col);
				}

				// The channel is written after its colour, so the pixel shows the pasted colour at
				// once.
				pic.setPixel2bpp(tx, ty, ch);
			}
		}

		// Listener runs before paste mode ends, so badges update while the stamp is still shown.
		if (heatmapListener != null) heatmapListener.run();

		// Exit paste mode after apply
		cancelPasteMode();

		// Each successful paste ends paste mode; the stamp stays on the clipboard for later
		// pastes.
		repaint();
	}



	/**
	 * Modal to the whole application; setVisible blocks until a button disposes the dialog, and
	 * closing the window keeps the preset 2, which the caller treats as Cancel.
	 */
	private int showPasteCollisionContinueCancel(String message) {
		final int[] result = { 2 }; // 0=OK, 1=SAFE, 2=CANCEL

		JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Paste collisions", Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		// Newlines become HTML breaks, so the JLabel shows the message on several centred lines.
		JLabel txt = new JLabel("<html><div style='text-align:center;'>" + message.replace("\n", "<br>") + "</div></html>");
		txt.setFont(txt.getFont().deriveFont(Font.BOLD, 13f));

		JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));

		JButton bOk = new JButton("OK");
		JButton bSafe = new JButton("Safe Mode");
		JButton bCancel = new JButton("Cancel");

		JButton[] btns = new JButton[] { bOk, bSafe, bCancel };

		for (JButton b : btns) {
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
		RetroTheme.styleDialogTree(dlg);

		dlg.pack();

		Window owner = SwingUtilities.getWindowAncestor(this);
		// Centres on the owning window, or on the canvas when there is none.
		if (owner != null) {
			dlg.setLocationRelativeTo(owner);
		} else {
			dlg.setLocationRelativeTo(this);
		}

		dlg.setVisible(true);
		return result[0];
	}

	/**
	 * Finishing a selection needs a left release; other buttons leave it in progress.
	 */
	private void handleToolSelectionMouseReleased(java.awt.event.MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) return;

		if (toolSelectionType == ToolSelectionType.FREEHAND) {
			buildToolFreehandRegionFromPolygon();
			// Fewer than three stroke points, as for a plain click, leaves no freehand selection
			// at all.
			if (toolFreehandPoints.size() < 3) {
				clearToolSelection();
				return;
			}
		} else {
			if (!toolRectHas) {
				clearToolSelection();
				return;
			}
		}

		// The selection is now finished: it pulses, copy and bucket masking use it, and further
		// presses no longer edit it.
		toolSelectionActive = false;
		toolSelectionReady = true;

		startToolPulse();

		toolLastFx = -1;
		toolLastFy = -1;

		repaint();

		// Runs after the repaint request so the listener sees the finished selection.
		if (toolSelectionFinishedListener != null) {
			toolSelectionFinishedListener.run();
		}
	}


	/**
	 * A left press inside the image starts the line at one pixel; presses outside leave the
	 * preview off.
	 */
	private void handleDrawLineMousePressed(MouseEvent e) {
		if (!SwingUtilities.isLeftMouseButton(e)) return;

		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) return;

		drawLineStartX = p.x;
		drawLineStartY = p.y;
		drawLineEndX = p.x;
		drawLineEndY = p.y;
		drawLinePreviewActive = true;

		clearCollisionOverlay();
		repaint();
	}

	/**
	 * Drag points outside the image are skipped, so the end stays at the last in-image position.
	 */
	private void handleDrawLineMouseDragged(MouseEvent e) {
		if (!drawLinePreviewActive) return;
		if (!SwingUtilities.isLeftMouseButton(e)) return;

		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p == null) return;

		drawLineEndX = p.x;
		drawLineEndY = p.y;
		repaint();
	}

	/**
	 * Release without an active preview (the press missed the image or was another button) ends
	 * line mode without drawing.
	 */
	private void handleDrawLineMouseReleased(MouseEvent e) {
		if (!drawLinePreviewActive) {
			cancelDrawLineMode();
			return;
		}

		// A release of another button while dragging with the left keeps the preview running.
		if (!SwingUtilities.isLeftMouseButton(e)) return;

		java.awt.Point p = toImageCoordsFromMouse(e.getX(), e.getY());
		if (p != null) {
			drawLineEndX = p.x;
			drawLineEndY = p.y;
		}

		// Apply then cancel: the tool draws exactly one line per activation.
		applyCurrentDrawLine();
		cancelDrawLineMode();
	}

	/**
	 * Builds the thick line mask, finds outside pixels whose colour would change, asks if warnings
	 * are on, then pushes undo and writes.
	 */
	private void applyCurrentDrawLine() {
		final int W = 160;
		final int H = Math.min(200, pic.getYs());

		boolean[][] targetMask = buildCurrentLineMask(W, H);
		// A line fully outside the picture rows gives an empty mask and nothing happens.
		int targetCount = countMaskPixels(targetMask, W, H);
		if (targetCount <= 0) return;

		java.util.List<java.awt.Point> outsideCollisionPixels =
				scanDrawLineOutsideCollisions(targetMask, W, H, drawLineChannelId, drawLineColorIdx);

		if (!outsideCollisionPixels.isEmpty()) {
			setCollisionOverlayPixels(outsideCollisionPixels);

			// With warnings off the collisions are accepted and the full line is written.
			if (drawLineWarnCollision) {
				int choice = showDrawCollisionActionSelector(
						"This draw line operation will change\n" +
								"the visible color(ACT index)<br> of " + outsideCollisionPixels.size() + " pixels OUTSIDE<br>" +
								"the drawn line.\n\n" +
								"Safe Mode applies only\n" +
								"the subset of the line that is guaranteed\n" +
								"not to change visible colors outside.\n\n" +
								"Choose an action:"
				);

				clearCollisionOverlay();

				// Cancel writes nothing and leaves history untouched.
				if (choice == 2) {
					return;
				}

				// Safe Mode writes only line pixels whose rows or 4x2 cells caused no outside
				// change; an empty result writes nothing.
				if (choice == 1) {
					boolean[][] safeMask = buildSafeLineMaskFromOutsideCollisions(
							targetMask, outsideCollisionPixels, W, H, drawLineChannelId
					);
					if (countMaskPixels(safeMask, W, H) <= 0) return;

					pushUndo();
					applyMaskToPaintChannel(safeMask, W, H, drawLineChannelId, drawLineColorIdx);
					if (heatmapListener != null) heatmapListener.run();
					repaint();
					return;
				}
			} else {
				clearCollisionOverlay();
			}
		}

		// OK, or no collisions, writes the full line.
		pushUndo();
		applyMaskToPaintChannel(targetMask, W, H, drawLineChannelId, drawLineColorIdx);

		if (heatmapListener != null) heatmapListener.run();
		repaint();
	}

	/**
	 * Mask size follows the picture's row count, so the line is clipped to existing rows.
	 */
	private boolean[][] buildCurrentLineMask(int W, int H) {
		boolean[][] mask = new boolean[H][W];
		stampThickLine(mask, W, H, drawLineStartX, drawLineStartY, drawLineEndX, drawLineEndY, drawLineThickness);
		return mask;
	}

	/**
	 * Bresenham walk stamping a square at every step: (0,0) to (3,1) visits (0,0), (1,0), (2,1),
	 * (3,1).
	 */
	private void stampThickLine(boolean[][] mask, int W, int H, int x0, int y0, int x1, int y1, int thickness) {
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int sx = (x0 < x1) ? 1 : -1;
		int sy = (y0 < y1) ? 1 : -1;
		int err = dx - dy;

		int cx = x0;
		int cy = y0;

		while (true) {
			stampSquare(mask, W, H, cx, cy, thickness);

			if (cx == x1 && cy == y1) break;
			// Doubling err lets the two tests decide whether to step in x, y or both without
			// fractions.
			int e2 = err << 1;
			if (e2 > -dy) {
				err -= dy;
				cx += sx;
			}
			if (e2 < dx) {
				err += dx;
				cy += sy;
			}
		}
	}

	/**
	 * size 3 covers cx-1..cx+1; size 4 covers cx-2..cx+1, one more on the low side; cells outside
	 * W by H are skipped.
	 */
	private void stampSquare(boolean[][] mask, int W, int H, int cx, int cy, int size) {
		int half = size / 2;
		int startX = cx - half;
		int startY = cy - half;
		int endX = startX + size - 1;
		int endY = startY + size - 1;

		for (int y = startY; y <= endY; y++) {
			if (y < 0 || y >= H) continue;
			for (int x = startX; x <= endX; x++) {
				if (x < 0 || x >= W) continue;
				mask[y][x] = true;
			}
		}
	}

	/**
	 * Counts true cells in the top-left W by H area of the mask.
	 */
	private int countMaskPixels(boolean[][] mask, int W, int H) {
		int count = 0;
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				if (mask[y][x]) count++;
			}
		}
		return count;
	}

    /** Handle mouse-press for bucket fill: left-click -> fill, other buttons are ignored. */
    private void handleBucketFillMousePressed(MouseEvent e) {
        // Only a left press inside the image fills; a miss keeps the mode active so the user can
        // click again.
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) return; // outside canvas -> ignore (keep mode active)
        applyBucketFillAt(p.x, p.y);
        cancelBucketFillMode(); // single-shot: disable after action
    }

    
    /**
     * Hands the picture, fill settings and this canvas' selection test, collision scan, safe-mask
     * builder, writer, undo push, listeners and dialog to Bucket.applyAt.
     */
    private void applyBucketFillAt(int startX, int startY) {
        int W = 160;
        final int H = Math.min(200, pic.getYs());
        if (H <= 0) return;
        // Delegate fill logic to Bucket helper
        Bucket.applyAt(
            pic,
            startX, startY,
            160, H,
            bucketFillChannelId,
            bucketFillColorIdx,
            bucketFillWarnCollision,
            new Bucket.SelectionProbe() {
                // Exposes the finished tool selection to the bucket, so a fill can respect it.
                public boolean hasSelection() { return EditorCanvas.this.hasToolSelection(); }
                public boolean isInsideSelection(int x, int y) { return EditorCanvas.this.isInsideToolSelection(x, y); }
            },
            this::scanDrawLineOutsideCollisions,
            this::buildSafeLineMaskFromOutsideCollisions,
            this::applyMaskToPaintChannel,
            this::pushUndo,
            () -> { if (heatmapListener != null) heatmapListener.run(); },
            this::repaint,
            new Bucket.CollisionOverlaySetter() {
                public void setOverlay(java.util.List<java.awt.Point> pixels) { EditorCanvas.this.setCollisionOverlayPixels(pixels); }
                public void clearOverlay() { EditorCanvas.this.clearCollisionOverlay(); }
            },
            // Collision action dialog
            this::showDrawCollisionActionSelector
        );
    }

    
    /**
     * Compares original and proposed colours for every pixel outside the target: rows whose FF15
     * or FF16 changed for channels 0 and 3, and 4x2 cells whose aux pair changed for channels 1
     * and 2.
     */
    private PasteCollisionInfo analyzePasteCollisions(boolean[][] targetMask,
                                                      int W, int H,
                                                      byte[] oldFF15Line, byte[] oldFF16Line,
                                                      int[] newFF15, int[] newFF16,
                                                      int[][] aux0Orig, int[][] aux1Orig,
                                                      int[][] aux0New, int[][] aux1New) {
        // 160 columns give 40 cells; the row count is rounded up to whole cells.
        int cellsW = W / 4;
        int cellsH = (H + 1) / 2;
        PasteCollisionInfo info = new PasteCollisionInfo(H, cellsH, cellsW);

        boolean outsideMark[][] = new boolean[H][W];

        // Row-based conflicts (FF15/FF16 and pixel channel=0/3)
        for (int y = 0; y < H; y++) {
            // Original row colours come from the picture arrays, proposed ones from the arrays
            // built by the caller.
            int oldFF15 = oldFF15Line[y] & 0xFF;
            int oldFF16 = oldFF16Line[y] & 0xFF;
            int rowNewFF15 = newFF15[y] & 0xFF;
            int rowNewFF16 = newFF16[y] & 0xFF;
            // Unchanged rows cannot alter any channel 0 or 3 pixel, so they are skipped.
            boolean rowChanged = (oldFF15 != rowNewFF15) || (oldFF16 != rowNewFF16);
            if (!rowChanged) {
                continue;
            }
            for (int x = 0; x < W; x++) {
                if (targetMask[y][x]) {
                    continue; // writable target
                }
                int ch = pic.getPixel2bpp(x, y) & 3;
                // Channel 1 and 2 pixels don't use the row colours, so only 0 and 3 are checked
                // here.
                if (ch != 0 && ch != 3) {
                    continue; // not FF15/FF16 channel
                }
                int cellX = x / 4;
                int cellY = y / 2;
                // Aux values don't affect channels 0 and 3, so passing the original aux pair for
                // both sides compares only the row colours.
                int origIdx = actIndexFromState(ch, oldFF15, oldFF16,
                                               aux0Orig[cellY][cellX] & 0xFF,
                                               aux1Orig[cellY][cellX] & 0xFF);
                int newIdx = actIndexFromState(ch, rowNewFF15, rowNewFF16,
                                               aux0Orig[cellY][cellX] & 0xFF,
                                               aux1Orig[cellY][cellX] & 0xFF);
                if (origIdx != newIdx) {
                    info.blockedRows[y] = true;
                    outsideMark[y][x] = true;
                }
            }
        }

        // Aux-based conflicts (pixel channel=1/2 within each 4x2 cell)
        for (int cy = 0; cy < cellsH; cy++) {
            // Cells whose aux pair is unchanged cannot alter any channel 1 or 2 pixel.
            for (int cx = 0; cx < cellsW; cx++) {
                int oldA0 = aux0Orig[cy][cx] & 0xFF;
                int oldA1 = aux1Orig[cy][cx] & 0xFF;
                int newA0 = aux0New[cy][cx] & 0xFF;
                int newA1 = aux1New[cy][cx] & 0xFF;
                // Either aux colour may change alone; both count as a change of the cell.
                boolean cellChanged = (oldA0 != newA0) || (oldA1 != newA1);
                if (!cellChanged) {
                    continue;
                }
                int y0 = cy * 2;
                // The last cell row and column are clamped so they never run past the picture.
                int y1 = Math.min(H - 1, y0 + 1);
                int x0 = cx * 4;
                int x1 = Math.min(W - 1, x0 + 3);
                for (int y = y0; y <= y1; y++) {
                    int ff15 = oldFF15Line[y] & 0xFF;
                    int ff16 = oldFF16Line[y] & 0xFF;
                    for (int x = x0; x <= x1; x++) {
                        if (targetMask[y][x]) {
                            continue; // writable target
                        }
                        int ch = pic.getPixel2bpp(x, y) & 3;
                        if (ch != 1 && ch != 2) {
                            continue; // not aux channel
                        }
                        int origIdx = actIndexFromState(ch, ff15, ff16, oldA0, oldA1);
                        int newIdx = actIndexFromState(ch, ff15, ff16, newA0, newA1);
                        if (origIdx != newIdx) {
                            info.blockedCells[cy][cx] = true;
                            outsideMark[y][x] = true;
                        }
                    }
                }
            }
        }

        // Marks are collected in a separate grid first, so a pixel flagged by both checks is
        // listed once.
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (outsideMark[y][x]) {
                    info.outsidePixels.add(new Point(x, y));
                }
            }
        }
        return info;
    }

    // Scan full-image for draw-line influences when painting a line into 'targetMask'.
    // Returns pixels outside the writable mask whose displayed color would change because of this line.
    private java.util.List<Point> scanDrawLineOutsideCollisions(boolean[][] targetMask, int W, int H, int chanId, int colorIdx) {
        java.util.List<Point> outside = new java.util.ArrayList<>();
        byte[] ff15Line = pic.getFF15Line();
        byte[] ff16Line = pic.getFF16Line();
        // Channels 0 and 3 change whole row colours, so each row touched by the mask is checked
        // across all 160 columns.
        if (chanId == 0 || chanId == 3) {
            // Channel change on selected rows
            boolean[] affectedRows = new boolean[H];
            // A row counts as affected as soon as one mask pixel lies on it.
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    if (targetMask[y][x]) {
                        affectedRows[y] = true;
                        break;
                    }
                }
            }
            for (int y = 0; y < H; y++) {
                if (!affectedRows[y]) continue;
                int oldFF15 = ff15Line[y] & 0xFF;
                int oldFF16 = ff16Line[y] & 0xFF;
                int newFF15 = oldFF15;
                int newFF16 = oldFF16;
                if (chanId == 0) {
                    newFF15 = colorIdx & 0xFF;
                } else {
                    newFF16 = colorIdx & 0xFF;
                }
                // Painting a row with the colour it already has changes nothing outside, so the
                // row is skipped.
                if (newFF15 == oldFF15 && newFF16 == oldFF16) continue;
                // Compare displayed colors on this line across all x
                for (int x = 0; x < W; x++) {
                    // Only pixels on the painted channel can change, since the other row colour
                    // and aux values stay the same.
                    int origIdx = getActIndexAtWithFF(x, y, oldFF15, oldFF16);
                    int newIdx = getActIndexAtWithFF(x, y, newFF15, newFF16);
                    if (origIdx != newIdx && !targetMask[y][x]) {
                        outside.add(new Point(x, y));
                    }
                }
            }
            return outside;
        } else {
            // Aux channel change within 4x2 cells containing the stroke
            int cellsW = W / 4;
            // Aux colours are compared per 4x2 cell, read from each cell's top-left pixel as in
            // the paste analysis.
            int cellsH = (H + 1) / 2;
            int[][] aux0Orig = new int[cellsH][cellsW];
            int[][] aux1Orig = new int[cellsH][cellsW];
            int[][] aux0New = new int[cellsH][cellsW];
            int[][] aux1New = new int[cellsH][cellsW];
            for (int cy = 0; cy < cellsH; cy++) {
                int baseY = Math.min(H - 1, cy * 2);
                for (int cx = 0; cx < cellsW; cx++) {
                    int baseX = cx * 4;
                    int[] aux = pic.getAuxColorsAt(baseX, baseY);
                    aux0Orig[cy][cx] = aux[0] & 0xFF;
                    aux1Orig[cy][cx] = aux[1] & 0xFF;
                    aux0New[cy][cx] = aux0Orig[cy][cx];
                    aux1New[cy][cx] = aux1Orig[cy][cx];
                }
            }
            // Apply line to new aux
            for (int y = 0; y < H; y++) {
                // Every cell holding at least one mask pixel takes the new colour in the channel's
                // aux slot.
                for (int x = 0; x < W; x++) {
                    if (!targetMask[y][x]) continue;
                    int cellX = x / 4;
                    int cellY = y / 2;
                    if (chanId == 2) aux0New[cellY][cellX] = colorIdx & 0xFF;
                    if (chanId == 1) aux1New[cellY][cellX] = colorIdx & 0xFF;
                }
            }
            // Compare displayed colors across the image
            for (int y = 0; y < H; y++) {
                // Whole image is compared, since any cell touched by the mask may hold outside
                // pixels of the painted aux channel.
                int ff15 = ff15Line[y] & 0xFF;
                int ff16 = ff16Line[y] & 0xFF;
                for (int x = 0; x < W; x++) {
                    int origIdx = getActIndexAtWithFF(x, y, ff15, ff16);
                    int newIdx = getActIndexWithCustomAuxAndFF(x, y, ff15, ff16, aux0New, aux1New);
                    if (origIdx != newIdx && !targetMask[y][x]) {
                        outside.add(new Point(x, y));
                    }
                }
            }
            return outside;
        }
    }
/**
 * Copies the target mask and removes the parts that caused outside changes: whole rows for
 * channels 0 and 3, whole 4x2 cells for channels 1 and 2.
 */
private boolean[][] buildSafeLineMaskFromOutsideCollisions(boolean[][] targetMask, List<Point> outsideCollisionPixels,
                                                               int W, int H, int chanId) {
        boolean[][] safe = new boolean[H][W];
        for (int y = 0; y < H; y++) {
            System.arraycopy(targetMask[y], 0, safe[y], 0, W);
        }

        // For a row channel one outside collision blocks the entire row, since the row colour is
        // shared by all its pixels.
        if (chanId == 0 || chanId == 3) {
            boolean[] blockedRows = new boolean[H];
            for (Point p : outsideCollisionPixels) {
                if (p == null || p.y < 0 || p.y >= H) continue;
                blockedRows[p.y] = true;
            }
            for (int y = 0; y < H; y++) {
                if (!blockedRows[y]) continue;
                for (int x = 0; x < W; x++) {
                    safe[y][x] = false;
                }
            }
        } else {
            // Cell grid sized like the scans: 100 rows by 40 columns for a full picture.
            boolean[][] blockedCells = new boolean[(H + 1) / 2][W / 4];
            for (Point p : outsideCollisionPixels) {
                if (p == null || p.x < 0 || p.x >= W || p.y < 0 || p.y >= H) continue;
                blockedCells[p.y / 2][p.x / 4] = true;
            }
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    if (!safe[y][x]) continue;
                    if (blockedCells[y / 2][x / 4]) {
                        safe[y][x] = false;
                    }
                }
            }
        }
        return safe;
    }

 /**
  * Like the line version, but decides per stamp pixel by that pixel's own channel, since one paste
  * may write all four channels.
  */
 private boolean[][] buildSafePasteMaskFromCollisionInfo(boolean[][] targetMask,
                                                            PasteCollisionInfo info,
                                                            int centerX, int centerY,
                                                            int W, int H) {
        boolean[][] safe = new boolean[H][W];
        for (int y = 0; y < H; y++) {
            System.arraycopy(targetMask[y], 0, safe[y], 0, W);
        }
        for (int sy = 0; sy < clipboardStamp.height; sy++) {
            for (int sx = 0; sx < clipboardStamp.width; sx++) {
                if (!clipboardStamp.mask[sy][sx]) {
                    continue;
                }
                int tx = centerX + sx - clipboardStamp.anchorX;
                int ty = centerY + sy - clipboardStamp.anchorY;
                if (tx < 0 || tx >= W || ty < 0 || ty >= H) {
                    continue;
                }
                if (!safe[ty][tx]) {
                    continue;
                }
                int ch = clipboardStamp.channel[sy][sx] & 3;
                // Channel 0 and 3 pixels are dropped on blocked rows; channel 1 and 2 pixels in
                // blocked cells.
                if (ch == 0 || ch == 3) {
                    if (info.blockedRows[ty]) {
                        safe[ty][tx] = false;
                    }
                } else if (ch == 1 || ch == 2) {
                    if (info.blockedCells[ty / 2][tx / 4]) {
                        safe[ty][tx] = false;
                    }
                }
            }
        }
        return safe;
    }

/**
 * Writes colour then channel: for channels 0 and 3 every row holding a mask pixel takes the new
 * row colour, for 1 and 2 every mask pixel takes the colour in its aux slot.
 */
private void applyMaskToPaintChannel(boolean[][] mask, int W, int H, int chanId, int colorIdx) {
        final int c = chanId & 3;
        final int idx = colorIdx & 0xFF;

        if (c == 0 || c == 3) {
            // Channel applies to whole lines; update corresponding line arrays for affected rows
            boolean[] affectedRows = new boolean[H];
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    if (mask[y][x]) { affectedRows[y] = true; break; }
                }
            }
            // Row colours are set once per row, however many mask pixels lie on it.
            if (c == 0) {
                byte[] ff15 = pic.getFF15Line();
                for (int y = 0; y < H; y++) if (affectedRows[y]) ff15[y] = (byte) idx;
            } else {
                byte[] ff16 = pic.getFF16Line();
                for (int y = 0; y < H; y++) if (affectedRows[y]) ff16[y] = (byte) idx;
            }
        }

        // Update per-pixel channel selections and aux colors where applicable
        for (int y = 0; y < H; y++)
        for (int x = 0; x < W; x++) if (mask[y][x]) {
            // Channel 1 writes the second aux slot and channel 2 the first, as in the rest of the
            // class.
            switch (c) {
                case 1: pic.setAuxColorAt(x, y, 1, idx); break; // Aux1
                case 2: pic.setAuxColorAt(x, y, 0, idx); break; // Aux0
                default: break;
            }
            // Channel bits are written for every mask pixel, so the pixels show the colour just
            // stored.
            pic.setPixel2bpp(x, y, c);
        }
    }

    // Compute effective palette index at pixel (x,y) for scanning
    private int getActIndexAtWithFF(int x, int y, int ff15Idx, int ff16Idx) {
        // Reads the pixel's own aux colours, so it gives the colour the pixel shows now, with row
        // colours supplied by the caller.
        int ch = pic.getPixel2bpp(x, y) & 3;
        int[] aux = pic.getAuxColorsAt(x, y);
        int aux0 = aux[0] & 0xFF;
        int aux1 = aux[1] & 0xFF;
        switch (ch) {
            case 0: return ff15Idx & 0xFF;
            case 1: return aux1;
            case 2: return aux0;
            case 3: return ff16Idx & 0xFF;
            default: return ff15Idx & 0xFF;
        }
    }

    /**
     * Takes aux colours from per-cell arrays, so the caller can test a proposed cell state before
     * writing it.
     */
    private int getActIndexWithCustomAuxAndFF(int x, int y, int ff15Idx, int ff16Idx, int[][] aux0Cells, int[][] aux1Cells) {
        int ch = pic.getPixel2bpp(x, y) & 3;
        int cellX = x / 4;
        int cellY = y / 2;
        int aux0 = aux0Cells[cellY][cellX] & 0xFF;
        int aux1 = aux1Cells[cellY][cellX] & 0xFF;
        switch (ch) {
            case 0: return ff15Idx & 0xFF;
            case 1: return aux1;
            case 2: return aux0;
            case 3: return ff16Idx & 0xFF;
            default: return ff15Idx & 0xFF;
        }
    }

    /** Show a modal dialog for draw collision actions; returns 0=OK, 1=Safe Mode, 2=Cancel(default) */
    private int showDrawCollisionActionSelector(String message) {
        // Result defaults to 2, so closing the window counts as Cancel.
        final int[] result = {2};
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Draw collisions", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Build header message using the provided text
        JLabel header = new JLabel(
                "<html><div style='text-align:center;'>" + message.replace("\n","<br>") + "</div></html>");
        header.setFont(header.getFont().deriveFont(Font.BOLD, 13f));

        // Three vertical buttons
        JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));
        JButton bOk = new JButton("OK");
        JButton bSafe = new JButton("Safe Mode");
        JButton bCancel = new JButton("Cancel");

        for (JButton b : new JButton[]{bOk, bSafe, bCancel}) {
            b.setFocusPainted(false);
            b.setPreferredSize(new Dimension(240, 31));
            b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
            grid.add(b);
        }

        bOk.addActionListener(e -> { result[0] = 0; dlg.dispose(); });
        bSafe.addActionListener(e -> { result[0] = 1; dlg.dispose(); });
        bCancel.addActionListener(e -> { result[0] = 2; dlg.dispose(); });

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));
        root.add(header, BorderLayout.NORTH);
        root.add(grid, BorderLayout.CENTER);

        dlg.setContentPane(root);
        RetroTheme.styleDialogTree(dlg);
        dlg.pack();
        // Place at the external anchor if set, otherwise at the canvas' top-left corner
        if (this.externalDialogAnchorScreen != null) {
            // The external anchor places every draw dialog at the same screen spot.
            dlg.setLocation(this.externalDialogAnchorScreen.x, this.externalDialogAnchorScreen.y);
        } else {
            // getLocationOnScreen throws when the canvas is not showing; the dialog then centres
            // on the canvas.
            try { Point p = getLocationOnScreen(); dlg.setLocation(p.x, p.y); } catch (IllegalComponentStateException ex) { dlg.setLocationRelativeTo(this); }
        }
        dlg.setVisible(true);
        return result[0];
    }

// Shift current draw box position by (dx,dy) while keeping angle and inside bounds (clamped)
    private void moveCurrentDrawBoxBy(int dx, int dy) {
        // Does nothing before a drag has set both points.
        if (drawBoxStartX < 0 || drawBoxStartY < 0 || drawBoxDragX < 0 || drawBoxDragY < 0) {
            return;
        }
        int nx0 = drawBoxStartX + dx;
        int ny0 = drawBoxStartY + dy;
        int nx1 = drawBoxDragX + dx;
        int ny1 = drawBoxDragY + dy;

        // Clamp bounding rectangle into the 160x200 buffer while preserving size/angle
        int minX = Math.min(nx0, nx1);
        int minY = Math.min(ny0, ny1);
        int maxX = Math.max(nx0, nx1);
        int maxY = Math.max(ny0, ny1);
        // Each clamp shifts both points by the same amount, so the box keeps its size while being
        // pushed back inside the image.
        if (minX < 0) { int d = -minX; nx0 += d; nx1 += d; }
        if (minY < 0) { int d = -minY; ny0 += d; ny1 += d; }
        if (maxX > 159) { int d = maxX - 159; nx0 -= d; nx1 -= d; }
        if (maxY > 199) { int d = maxY - 199; ny0 -= d; ny1 -= d; }

        drawBoxStartX = nx0;
        drawBoxStartY = ny0;
        drawBoxDragX = nx1;
        drawBoxDragY = ny1;
        repaint();
    }

// Handle mouse press for draw box tool: left button starts drag; other buttons are ignored
    private void handleDrawBoxMousePressed(MouseEvent e) {
        // Only the left button starts a box; a press outside the image leaves the preview off.
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) return;
        drawBoxStartX = p.x;
        drawBoxStartY = p.y;
        drawBoxDragX = p.x;
        drawBoxDragY = p.y;
        drawBoxPreviewActive = true;
        // Shift at press already decides between stretched and square-normalized preview.
        drawBoxStretchXY = e.isShiftDown();
        clearCollisionOverlay();
        repaint();
    }

    /**
     * Preview updates on every in-image drag; the Shift state is re-read each time.
     */
    private void handleDrawBoxMouseDragged(MouseEvent e) {
        if (!drawBoxPreviewActive) return;
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) return;
        drawBoxDragX = p.x;
        drawBoxDragY = p.y;
        drawBoxStretchXY = e.isShiftDown();
        repaint();
    }

    /**
     * Release without an active preview ends box mode; otherwise the angle dialog decides between
     * applying and cancelling.
     */
    private void handleDrawBoxMouseReleased(MouseEvent e) {
        if (!drawBoxPreviewActive) {
            cancelDrawBoxMode();
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p != null) {
            drawBoxDragX = p.x;
            drawBoxDragY = p.y;
        }
        // The drag preview ends and the angle preview takes over, starting at 0 degrees.
        drawBoxPreviewActive = false;
        drawBoxAnglePreviewActive = true;
        drawBoxPreviewAngleDeg = 0;
        repaint();
        // Blocks until the modal dialog closes; the arrow keys in it move the box meanwhile.
        int angleDeg = showDrawBoxAngleSelector();
        if (angleDeg < 0) {
            cancelDrawBoxMode();
            return;
        }
        drawBoxPreviewAngleDeg = angleDeg;
        drawBoxAnglePreviewActive = true;
        repaint();
        // The box is applied at the chosen angle and the mode then ends, so each activation draws
        // one box.
        applyCurrentDrawBox(angleDeg);
        cancelDrawBoxMode();
    }
    /**
     * Shows a modal angle selector for the Draw Box tool. Returns -1 on cancel, otherwise degrees
     * [0..359].
     */
    private int showDrawBoxAngleSelector() {
        // Stays -1 unless Apply is pressed, so closing the window cancels.
        final int[] result = { -1 };
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Draw Box Angle",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("Box rotation angle");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel rowAngle = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        rowAngle.add(new JLabel("Angle:"));

        JSlider slAngle = new JSlider(0, 359, 0);
        slAngle.setPreferredSize(new Dimension(180, 36));
        // Slider and spinner cannot take focus, so the arrow keys reach the window bindings that
        // move the box instead of changing the angle.
        slAngle.setFocusable(false);

        SpinnerNumberModel angleModel = new SpinnerNumberModel(0, 0, 359, 1);
        JSpinner spAngle = new JSpinner(angleModel);
        spAngle.setPreferredSize(new Dimension(70, 28));
        spAngle.setFocusable(false);
        JComponent spEditor = spAngle.getEditor();
        if (spEditor != null)
            spEditor.setFocusable(false);

        // Each listener only sets the other control when it differs, so the two don't trigger each
        // other forever; both update the live preview.
        slAngle.addChangeListener(e -> {
            int v = slAngle.getValue();
            if (((Integer) spAngle.getValue()).intValue() != v)
                spAngle.setValue(v);
            drawBoxPreviewAngleDeg = v;
            drawBoxAnglePreviewActive = true;
            repaint();
        });
        spAngle.addChangeListener(e -> {
            int v = ((Number) spAngle.getValue()).intValue();
            if (slAngle.getValue() != v)
                slAngle.setValue(v);
            drawBoxPreviewAngleDeg = v;
            drawBoxAnglePreviewActive = true;
            repaint();
        });

        rowAngle.add(slAngle);
        rowAngle.add(spAngle);

        JLabel lblInfo = new JLabel(
                "<html><center>Collision check comes after this step.<br>If needed, you can still move the shape with the arrow keys<br>to place it perfectly.</center></html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);

        body.add(lblTitle);
        body.add(Box.createVerticalStrut(8));
        body.add(rowAngle);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");
        // Cancel hides the angle preview before the caller cancels box mode.
        btnCancel.addActionListener(e -> {
            result[0] = -1;
            drawBoxAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        btnApply.addActionListener(e -> {
            result[0] = ((Number) spAngle.getValue()).intValue();
            drawBoxPreviewAngleDeg = result[0];
            drawBoxAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);

        RetroTheme.styleDialogTree(dlg);
        dlg.pack();

        // Queued so Apply takes focus after the dialog is shown, making Enter or Space apply by
        // default.
        SwingUtilities.invokeLater(btnApply::requestFocusInWindow);

        if (externalDialogAnchorScreen != null) {
            dlg.setLocation(externalDialogAnchorScreen.x, externalDialogAnchorScreen.y);
        } else {
            try {
                java.awt.Point p = getLocationOnScreen();
                dlg.setLocation(p.x, p.y);
            } catch (IllegalComponentStateException ex) {
                dlg.setLocationRelativeTo(this);
            }
        }

        // Arrow bindings on the root pane move the box one pixel per press while the dialog is
        // open.
        JRootPane rp = dlg.getRootPane();
        javax.swing.InputMap im = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap am = rp.getActionMap();
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 0), "move_box_left");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, 0), "move_box_right");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, 0), "move_box_up");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0), "move_box_down");
        am.put("move_box_left", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawBoxBy(-1, 0); }
        });
        am.put("move_box_right", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawBoxBy(1, 0); }
        });
        am.put("move_box_up", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawBoxBy(0, -1); }
        });
        am.put("move_box_down", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawBoxBy(0, 1); }
        });

        // The same actions are bound on the content panel as well, so the keys work whichever part
        // of the dialog holds focus.
        InputMap rim = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap ram = root.getActionMap();
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_box_left");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_box_right");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_box_up");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_box_down");
        ram.put("move_box_left", am.get("move_box_left"));
        ram.put("move_box_right", am.get("move_box_right"));
        ram.put("move_box_up", am.get("move_box_up"));
        ram.put("move_box_down", am.get("move_box_down"));

        // Modal: blocks here until Apply or Cancel disposes the dialog.
        dlg.setVisible(true);
        return result[0];
    }

    /**
     * Builds the rotated box mask, splits outside conflicts from those inside the box for the
     * message, asks if warnings are on, then pushes undo and writes.
     */
    private void applyCurrentDrawBox(int angleDeg) {

        final int W = 160;
        final int H = Math.min(200, pic.getYs());

        int x0 = Math.min(drawBoxStartX, drawBoxDragX);
        int y0 = Math.min(drawBoxStartY, drawBoxDragY);
        int x1 = Math.max(drawBoxStartX, drawBoxDragX);
        int y1 = Math.max(drawBoxStartY, drawBoxDragY);
        // Without Shift the box is square on screen: a drag of 10 columns by 5 rows becomes 10
        // columns by 20 rows, 20x20 screen pixels at zoom 100.
        if (!drawBoxStretchXY) {
            java.awt.Rectangle r = normalizeDisplaySquareBoxFromTopLeft(x0, y0, x1, y1);
            x0 = r.x;
            y0 = r.y;
            x1 = r.x + r.width;
            y1 = r.y + r.height;
        }

        // Integer centre and half-extents: x 10..20 gives centre 15 and half-width 5.
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;
        int rx = Math.max(0, (x1 - x0) / 2);
        int ry = Math.max(0, (y1 - y0) / 2);
        // A click without drag gives zero extents and draws nothing.
        if (rx <= 0 && ry <= 0)
            return;

        boolean[][] fillMask = buildRotatedBoxFillMask(W, H, cx, cy, rx, ry, angleDeg);

        // Filled boxes paint the fill mask itself; outlines derive a border from it.
        boolean[][] targetMask =
                (drawBoxFill)
                        ? fillMask
                        : buildRotatedBoxOutlineMask(W, H, cx, cy, rx, ry, angleDeg, drawBoxThickness,
                                fillMask);
        int targetCount = EditorCanvas.this.countMaskPixels(targetMask, W, H);
        if (targetCount <= 0)
            return;


        java.util.List<java.awt.Point> outsideCollisionPixels =
                scanDrawLineOutsideCollisions(targetMask, W, H, drawBoxChannelId, drawBoxColorIdx);

        // For an outline, pixels inside the box area that change colour are counted apart, so the
        // message reports them as INSIDE.
        int insideCollisionCount = 0;
        if (!drawBoxFill && !outsideCollisionPixels.isEmpty()) {

            for (java.awt.Point p : outsideCollisionPixels) {
                if (p == null)
                    continue;
                if (p.y < 0 || p.y >= H || p.x < 0 || p.x >= W)
                    continue;
                if (fillMask[p.y][p.x])
                    insideCollisionCount++;
            }
        }

        // Collisions are shown on the overlay whether or not the dialog appears.
        if (!outsideCollisionPixels.isEmpty()) {

            setCollisionOverlayPixels(outsideCollisionPixels);

            if (drawBoxWarnCollision) {
                StringBuilder msg = new StringBuilder();
                msg.append("This draw box operation will change the visible color (ACT index)\n");
                if (drawBoxFill) {
                    msg.append("of ").append(outsideCollisionPixels.size())
                            .append(" pixels OUTSIDE the box.\n\n");
                } else {
                    // Inside pixels are also in the outside list, so they are subtracted for the
                    // OUTSIDE figure.
                    int outsideOnly = Math.max(0, outsideCollisionPixels.size() - insideCollisionCount);
                    msg.append("of ").append(outsideOnly).append(" pixels OUTSIDE the box");
                    if (insideCollisionCount > 0)
                        msg.append("\nand ").append(insideCollisionCount).append(" pixels INSIDE the box");
                    msg.append(".\n\n");
                }
                msg.append("Safe Mode applies only the subset of the box\n")
                        .append("that is guaranteed not to change visible colors outside.\n\n")
                        .append("Choose an action:");

                int choice = showDrawCollisionActionSelector(msg.toString());

                clearCollisionOverlay();

                // Cancel writes nothing and leaves history untouched.
                if (choice == 2) {
                    return;
                }
                if (choice == 1) {
                    boolean[][] safeMask = buildSafeLineMaskFromOutsideCollisions(targetMask,
                            outsideCollisionPixels, W, H, drawBoxChannelId);
                    if (countMaskPixels(safeMask, W, H) <= 0)
                        return;

                    pushUndo();
                    applyMaskToPaintChannel(safeMask, W, H, drawBoxChannelId, drawBoxColorIdx);
                    if (heatmapListener != null)
                        heatmapListener.run();
                    repaint();
                    return;
                }

            } else {

                clearCollisionOverlay();
            }
        }

        // OK or no collisions writes the full mask after one undo push.
        pushUndo();
        applyMaskToPaintChannel(targetMask, W, H, drawBoxChannelId, drawBoxColorIdx);
        if (heatmapListener != null)
            heatmapListener.run();
        repaint();
    }

    /**
     * Tests every pixel centre in display space, where x is doubled, against the box rotated about
     * (cx,cy); the half-extents get half a pixel of margin, so for cx 10 and rx 3 at 0 degrees
     * columns 6..13 are filled.
     */
    private boolean[][] buildRotatedBoxFillMask(int W, int H, int cx, int cy, int rx, int ry,
            int angleDeg) {
        boolean[][] mask = new boolean[H][W];

        double ang = Math.toRadians(angleDeg);
        double ca = Math.cos(ang);
        double sa = Math.sin(ang);

        final double rxDisp = rx * 2.0;
        final double ryDisp = ry * 1.0;

        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Doubling x puts the test in screen proportions, so rotation keeps the shape's
                // look on screen.
                final double px = (x + 0.5 - cx) * 2.0;
                final double py = (y + 0.5 - cy);

                // The inverse rotation takes the pixel into the box's own frame, where the test is
                // a plain rectangle check.
                final double lx = (px) * ca + (py) * sa;
                final double ly = (-px) * sa + (py) * ca;

                // The margins are half a logical pixel: 1.0 in doubled x, 0.5 in y.
                if (Math.abs(lx) <= rxDisp + 1.0 && Math.abs(ly) <= ryDisp + 0.5) {
                    mask[y][x] = true;
                }
            }
        }
        return mask;
    }

    /**
     * The larger screen side decides: dx 10, dy 5 gives 20 screen pixels, so width 10 and height
     * 20; width and height are added to x0 and y0 by the callers.
     */
    private java.awt.Rectangle normalizeDisplaySquareBoxFromTopLeft(int x0, int y0, int x1, int y1) {
        int dx = Math.max(0, x1 - x0);
        int dy = Math.max(0, y1 - y0);

        int screenW = dx * 2;
        int screenH = dy;
        int screenS = Math.max(screenW, screenH);

        int logicalW = Math.max(1, (screenS + 1) / 2);
        int logicalH = Math.max(1, screenS);

        return new java.awt.Rectangle(x0, y0, logicalW, logicalH);
    }

    /**
     * Thickness 1 keeps fill pixels with an unfilled or off-image neighbour among the eight around
     * them; thicker borders keep pixels whose display distance to the nearer edge is below the
     * thickness.
     */
    private boolean[][] buildRotatedBoxOutlineMask(int W, int H, int cx, int cy, int rx, int ry,
            int angleDeg, int thickness, boolean[][] fillMask) {
        boolean[][] mask = new boolean[H][W];

        // The image edge counts as outside, so a box cut off by the border gets an outline along
        // it.
        if (thickness <= 1) {
            for (int y = 0; y < H; y++) {
                for (int x = 0; x < W; x++) {
                    if (!fillMask[y][x])
                        continue;
                    boolean boundary = false;
                    for (int dy = -1; dy <= 1 && !boundary; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            if (dx == 0 && dy == 0)
                                continue;
                            int nx = x + dx;
                            int ny = y + dy;
                            if (nx < 0 || nx >= W || ny < 0 || ny >= H || !fillMask[ny][nx]) {
                                boundary = true;
                                break;
                            }
                        }
                    }
                    if (boundary)
                        mask[y][x] = true;
                }
            }
            return mask;
        }

        double ang = Math.toRadians(angleDeg);
        double ca = Math.cos(ang);
        double sa = Math.sin(ang);

        final double rxDisp = rx * 2.0;
        final double ryDisp = ry * 1.0;
        final double t = Math.max(1.0, thickness);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (!fillMask[y][x])
                    continue;

                final double px = (x + 0.5 - cx) * 2.0;
                final double py = (y + 0.5 - cy);

                final double lx = (px) * ca + (py) * sa;
                final double ly = (-px) * sa + (py) * ca;

                // Distances are in display units, so a border t wide covers t/2 logical columns on
                // the sides and t rows at top and bottom, equal on screen.
                final double dxEdge = rxDisp + 1.0 - Math.abs(lx);
                final double dyEdge = ryDisp + 0.5 - Math.abs(ly);
                final double edgeDist = Math.min(dxEdge, dyEdge);

                // Only pixels already in the fill are considered, so the border never grows past
                // the filled shape.
                if (edgeDist >= 0.0 && edgeDist < t) {
                    mask[y][x] = true;
                }
            }
        }

        return mask;
    }

    /**
     * Only a left press inside the image starts the circle drag.
     */
    private void handleDrawCircleMousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e))
            return;

        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null)
            return;

        drawCircleStartX = p.x;
        drawCircleStartY = p.y;
        drawCircleDragX = p.x;
        drawCircleDragY = p.y;
        drawCirclePreviewActive = true;
        drawCircleStretchXY = e.isShiftDown();

        clearCollisionOverlay();

        repaint();
    }

    /**
     * Keeps the last in-image drag point; Shift is re-read on each drag.
     */
    private void handleDrawCircleMouseDragged(MouseEvent e) {
        if (!drawCirclePreviewActive)
            return;
        if (!SwingUtilities.isLeftMouseButton(e))
            return;

        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null)
            return;

        drawCircleDragX = p.x;
        drawCircleDragY = p.y;
        drawCircleStretchXY = e.isShiftDown();
        repaint();
    }

    /**
     * Same sequence as the box: drag preview off, angle dialog, then apply and end the mode.
     */
    private void handleDrawCircleMouseReleased(MouseEvent e) {
        if (!drawCirclePreviewActive) {
            cancelDrawCircleMode();
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e))
            return;

        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p != null) {
            drawCircleDragX = p.x;
            drawCircleDragY = p.y;
        }
        drawCirclePreviewActive = false;

        drawCircleAnglePreviewActive = true;
        drawCirclePreviewAngleDeg = 0;
        repaint();

        // Blocks until the modal dialog closes; arrow keys move the circle meanwhile.
        int angleDeg = showDrawCircleAngleSelector();
        if (angleDeg < 0) {
            cancelDrawCircleMode();
            return;
        }
        drawCirclePreviewAngleDeg = angleDeg;
        drawCircleAnglePreviewActive = true;
        repaint();

        applyCurrentDrawCircle(angleDeg);
        cancelDrawCircleMode();
    }

    /**
     * Shows a modal angle selector for the Draw Circle tool.
     * Returns -1 on cancel, otherwise degrees [0..359].
     */
    private int showDrawCircleAngleSelector() {
        // Same dialog as the box angle selector, writing to the circle preview fields; -1 means
        // cancel.
        final int[] result = { -1 };
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Draw Circle Angle",
                Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("Circle rotation angle");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel rowAngle = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        rowAngle.add(new JLabel("Angle:"));

        JSlider slAngle = new JSlider(0, 359, 0);
        slAngle.setPreferredSize(new Dimension(180, 36));
        slAngle.setFocusable(false);

        SpinnerNumberModel angleModel = new SpinnerNumberModel(0, 0, 359, 1);
        JSpinner spAngle = new JSpinner(angleModel);
        spAngle.setPreferredSize(new Dimension(70, 28));
        spAngle.setFocusable(false);
        JComponent spEditor = spAngle.getEditor();
        if (spEditor != null)
            spEditor.setFocusable(false);

        // Live angle preview for the circle, with the same guard against the two controls firing
        // each other.
        slAngle.addChangeListener(e -> {
            int v = slAngle.getValue();
            if (((Integer) spAngle.getValue()).intValue() != v)
                spAngle.setValue(v);
            drawCirclePreviewAngleDeg = v;
            drawCircleAnglePreviewActive = true;
            repaint();
        });
        spAngle.addChangeListener(e -> {
            int v = ((Number) spAngle.getValue()).intValue();
            if (slAngle.getValue() != v)
                slAngle.setValue(v);
            drawCirclePreviewAngleDeg = v;
            drawCircleAnglePreviewActive = true;
            repaint();
        });

        rowAngle.add(slAngle);
        rowAngle.add(spAngle);

        JLabel lblInfo = new JLabel(
                "<html><center>Collision check comes after this step.<br>If needed, you can still move the shape with the arrow keys<br>to place it perfectly.</center></html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);

        body.add(lblTitle);
        body.add(Box.createVerticalStrut(8));
        body.add(rowAngle);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");
        btnCancel.addActionListener(e -> {
            result[0] = -1;
            drawCircleAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        btnApply.addActionListener(e -> {
            result[0] = ((Number) spAngle.getValue()).intValue();
            drawCirclePreviewAngleDeg = result[0];
            drawCircleAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);

        RetroTheme.styleDialogTree(dlg);
        dlg.pack();

        SwingUtilities.invokeLater(btnApply::requestFocusInWindow);

        if (externalDialogAnchorScreen != null) {
            dlg.setLocation(externalDialogAnchorScreen.x, externalDialogAnchorScreen.y);
        } else {
            try {
                java.awt.Point p = getLocationOnScreen();
                dlg.setLocation(p.x, p.y);
            } catch (IllegalComponentStateException ex) {
                dlg.setLocationRelativeTo(this);
            }
        }

        // Arrow keys move the circle one pixel per press while the dialog is open.
        JRootPane rp = dlg.getRootPane();
        javax.swing.InputMap im = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap am = rp.getActionMap();
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_LEFT, 0),
                "move_circle_left");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_RIGHT, 0),
                "move_circle_right");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_UP, 0),
                "move_circle_up");
        im.put(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DOWN, 0),
                "move_circle_down");
        am.put("move_circle_left", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawCircleBy(-1, 0); }
        });
        am.put("move_circle_right", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawCircleBy(1, 0); }
        });
        am.put("move_circle_up", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawCircleBy(0, -1); }
        });
        am.put("move_circle_down", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(java.awt.event.ActionEvent e) { moveCurrentDrawCircleBy(0, 1); }
        });

        InputMap rim = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap ram = root.getActionMap();
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_circle_left");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_circle_right");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_circle_up");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_circle_down");
        ram.put("move_circle_left", am.get("move_circle_left"));
        ram.put("move_circle_right", am.get("move_circle_right"));
        ram.put("move_circle_up", am.get("move_circle_up"));
        ram.put("move_circle_down", am.get("move_circle_down"));

        dlg.setVisible(true);
        return result[0];
    }

    /**
     * Same shift-and-clamp as the box: both points move together and are pushed back inside the
     * image without resizing.
     */
    private void moveCurrentDrawCircleBy(int dx, int dy) {
        if (drawCircleStartX < 0 || drawCircleStartY < 0 || drawCircleDragX < 0 || drawCircleDragY < 0) {
            return;
        }

        int nx0 = drawCircleStartX + dx;
        int ny0 = drawCircleStartY + dy;
        int nx1 = drawCircleDragX + dx;
        int ny1 = drawCircleDragY + dy;

        // Keep the full preview bbox inside the screen.
        int minX = Math.min(nx0, nx1);
        int minY = Math.min(ny0, ny1);
        int maxX = Math.max(nx0, nx1);
        int maxY = Math.max(ny0, ny1);

        if (minX < 0) {
            nx0 -= minX;
            nx1 -= minX;
        }
        if (minY < 0) {
            ny0 -= minY;
            ny1 -= minY;
        }
        if (maxX > 159) {
            int d = maxX - 159;
            nx0 -= d;
            nx1 -= d;
        }
        if (maxY > 199) {
            int d = maxY - 199;
            ny0 -= d;
            ny1 -= d;
        }

        drawCircleStartX = nx0;
        drawCircleStartY = ny0;
        drawCircleDragX = nx1;
        drawCircleDragY = ny1;
        repaint();
    }

    /**
     * Same square-on-screen rule as normalizeDisplaySquareBoxFromTopLeft, but it updates the
     * IntBox in place; used by circle, triangle and star.
     */
    private void normalizeWidePixelCircleBoundsFromTopLeft(IntBox b) {
        if (b == null) {
            return;
        }
        int dx = Math.max(0, b.x1 - b.x0);
        int dy = Math.max(0, b.y1 - b.y0);
        int screenW = (dx * 2);
        int screenH = dy;
        int screenS = Math.max(screenW, screenH);
        int logicalW = Math.max(1, (screenS + 1) / 2);
        int logicalH = Math.max(1, screenS);
        b.x1 = b.x0 + logicalW;
        b.y1 = b.y0 + logicalH;
    }

    /**
     * Like applyCurrentDrawBox, with ellipse masks instead of rotated boxes.
     */
    private void applyCurrentDrawCircle(int angleDeg) {
        final int W = 160;
        final int H = Math.min(200, pic.getYs());

        IntBox b = new IntBox(
                Math.min(drawCircleStartX, drawCircleDragX),
                Math.min(drawCircleStartY, drawCircleDragY),
                Math.max(drawCircleStartX, drawCircleDragX),
                Math.max(drawCircleStartY, drawCircleDragY));

        if (!drawCircleStretchXY) {
            normalizeWidePixelCircleBoundsFromTopLeft(b);
        }

        // Integer centre and radii; a zero-size drag ends below without drawing.
        int cx = (b.x0 + b.x1) / 2;
        int cy = (b.y0 + b.y1) / 2;
        int rx = Math.max(0, (b.x1 - b.x0) / 2);
        int ry = Math.max(0, (b.y1 - b.y0) / 2);

        if (rx <= 0 && ry <= 0) {
            return;
        }

        // The fill mask is also used to sort conflicts into inside and outside for outlines.
        boolean[][] fillMask = buildRotatedCircleFillMask(W, H, cx, cy, rx, ry, angleDeg);
        boolean[][] targetMask = drawCircleFill
                ? fillMask
                : buildRotatedCircleOutlineMask(W, H, cx, cy, rx, ry, angleDeg, drawCircleThickness, fillMask);
        int targetCount = countMaskPixels(targetMask, W, H);
        if (targetCount <= 0) {
            return;
        }

        List<Point> outsideCollisionPixels = scanDrawLineOutsideCollisions(targetMask, W, H,
                drawCircleChannelId, drawCircleColorIdx);

        int insideCollisionCount = 0;
        if (!drawCircleFill && !outsideCollisionPixels.isEmpty()) {
            for (Point p : outsideCollisionPixels) {
                if (p == null) {
                    continue;
                }
                if (p.y < 0 || p.y >= H || p.x < 0 || p.x >= W) {
                    continue;
                }
                if (fillMask[p.y][p.x]) {
                    insideCollisionCount++;
                }
            }
        }

        if (!outsideCollisionPixels.isEmpty()) {
            setCollisionOverlayPixels(outsideCollisionPixels);

            if (drawCircleWarnCollision) {
                StringBuilder msg = new StringBuilder();
                msg.append("This draw circle operation will change the visible color (ACT index)\n");

                if (drawCircleFill) {
                    msg.append("of ").append(outsideCollisionPixels.size()).append(" pixels OUTSIDE the circle.\n\n");
                } else {
                    int outsideOnly = Math.max(0, outsideCollisionPixels.size() - insideCollisionCount);
                    msg.append("of ").append(outsideOnly).append(" pixels OUTSIDE the circle");
                    if (insideCollisionCount > 0) {
                        msg.append("\nand ").append(insideCollisionCount).append(" pixels INSIDE the circle");
                    }
                    msg.append(".\n\n");
                }

                msg.append("Safe Mode applies only the subset of the circle\n")
                        .append("that is guaranteed not to change visible colors outside.\n\n")
                        .append("Choose an action:");

                int choice = showDrawCollisionActionSelector(msg.toString());
                // The overlay is removed once the answer is in.
                clearCollisionOverlay();

                if (choice == 2) {
                    return;
                }
                if (choice == 1) {
                    boolean[][] safeMask = buildSafeLineMaskFromOutsideCollisions(
                            targetMask, outsideCollisionPixels, W, H, drawCircleChannelId);
                    if (countMaskPixels(safeMask, W, H) <= 0) {
                        return;
                    }
                    pushUndo();
                    applyMaskToPaintChannel(safeMask, W, H, drawCircleChannelId, drawCircleColorIdx);
                    if (heatmapListener != null) {
                        heatmapListener.run();
                    }
                    repaint();
                    return;
                }
            } else {
                clearCollisionOverlay();
            }
        }

        pushUndo();
        applyMaskToPaintChannel(targetMask, W, H, drawCircleChannelId, drawCircleColorIdx);
        if (heatmapListener != null) {
            heatmapListener.run();
        }
        repaint();
    }

    /**
     * Ellipse test in display space with half a pixel of margin; for centre (10,10), rx 3 and ry 3
     * at 0 degrees, row 10 covers columns 7..12.
     */
    private boolean[][] buildRotatedCircleFillMask(int W, int H, int cx, int cy, int rx, int ry, int angleDeg) {
        boolean[][] mask = new boolean[H][W];
        double ang = Math.toRadians(angleDeg);
        double ca = Math.cos(ang);
        double sa = Math.sin(ang);
        // Evaluate the logical ellipse in display-space:
        // one logical pixel is twice as wide as it is tall on screen.
        double rxDisp = Math.max(0.5, rx * 2.0);
        double ryDisp = Math.max(0.5, ry * 1.0);

        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double px = ((x + 0.5) - cx) * 2.0;
                double py = (y + 0.5) - cy;
                double lx = (px * ca) + (py * sa);
                double ly = (-px * sa) + (py * ca);
                // The margins widen the radii by half a logical pixel, 1.0 in doubled x and 0.5 in
                // y.
                double nx = lx / (rxDisp + 1.0);
                double ny = ly / (ryDisp + 0.5);
                if ((nx * nx) + (ny * ny) <= 1.0) {
                    mask[y][x] = true;
                }
            }
        }
        return mask;
    }

    /**
     * Keeps fill pixels outside an inner ellipse shrunk by the thickness, 2t in display x and t in
     * y, so the ring looks equally thick on screen.
     */
    private boolean[][] buildRotatedCircleOutlineMask(int W, int H, int cx, int cy, int rx, int ry, int angleDeg,
                                                      int thickness, boolean[][] fillMask) {
        boolean[][] mask = new boolean[H][W];
        double ang = Math.toRadians(angleDeg);
        double ca = Math.cos(ang);
        double sa = Math.sin(ang);
        double rxDisp = Math.max(0.5, rx * 2.0);
        double ryDisp = Math.max(0.5, ry * 1.0);
        double t = Math.max(1.0, (double) thickness);
        double innerRxDisp = Math.max(0.0, rxDisp - (t * 2.0));
        double innerRyDisp = Math.max(0.0, ryDisp - (t * 1.0));

        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (!fillMask[y][x]) {
                    continue;
                }
                double px = ((x + 0.5) - cx) * 2.0;
                double py = (y + 0.5) - cy;
                double lx = (px * ca) + (py * sa);
                double ly = (-px * sa) + (py * ca);
                boolean insideInner = false;
                // When the inner ellipse vanishes (thin shapes) every fill pixel is part of the
                // outline.
                if (innerRxDisp > 0.0 && innerRyDisp > 0.0) {
                    double nx = lx / innerRxDisp;
                    double ny = ly / innerRyDisp;
                    insideInner = ((nx * nx) + (ny * ny)) <= 1.0;
                }
                if (!insideInner) {
                    mask[y][x] = true;
                }
            }
        }

        return mask;
    }

    /**
     * Stores reusable integer bounds for the shape drawing preview.
     */
    private static final class IntBox {
        /** Left bound. */
        int x0;
        /** Top bound. */
        int y0;
        /** Right bound. */
        int x1;
        /** Bottom bound. */
        int y1;

        /**
         * Creates integer min/max bounds.
         *
         * @param x0 first X coordinate
         * @param y0 first Y coordinate
         * @param x1 second X coordinate
         * @param y1 second Y coordinate
         */
        IntBox(int x0, int y0, int x1, int y1) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }
    }

    /**
     * Only a left press inside the image starts the triangle drag.
     */
    private void handleDrawTriangleMousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) {
            return;
        }
        drawTriangleStartX = p.x;
        drawTriangleStartY = p.y;
        drawTriangleDragX = p.x;
        drawTriangleDragY = p.y;
        drawTrianglePreviewActive = true;
        drawTriangleStretchXY = e.isShiftDown();
        clearCollisionOverlay();
        repaint();
    }

    private void handleDrawTriangleMouseDragged(MouseEvent e) {
        if (!drawTrianglePreviewActive) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) {
            return;
        }
        drawTriangleDragX = p.x;
        drawTriangleDragY = p.y;
        drawTriangleStretchXY = e.isShiftDown();
        repaint();
    }

    /**
     * Same sequence as box and circle: angle dialog, then apply at that angle and end the mode.
     */
    private void handleDrawTriangleMouseReleased(MouseEvent e) {
        if (!drawTrianglePreviewActive) {
            cancelDrawTriangleMode();
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p != null) {
            drawTriangleDragX = p.x;
            drawTriangleDragY = p.y;
        }
        drawTrianglePreviewActive = false;
        drawTriangleAnglePreviewActive = true;
        drawTrianglePreviewAngleDeg = 0;
        repaint();

        // Blocks until the modal dialog closes; arrow keys move the triangle meanwhile.
        int angleDeg = showDrawTriangleAngleSelector();
        if (angleDeg < 0) {
            cancelDrawTriangleMode();
            return;
        }

        drawTrianglePreviewAngleDeg = angleDeg;
        drawTriangleAnglePreviewActive = true;
        repaint();
        applyCurrentDrawTriangle(angleDeg);
        cancelDrawTriangleMode();
    }

    /**
     * Same dialog as the other angle selectors, writing to the triangle preview fields; -1 means
     * cancel.
     */
    private int showDrawTriangleAngleSelector() {
        final int[] result = new int[] { -1 };

        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        JDialog dlg = new JDialog(owner, "Draw Triangle Angle", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new javax.swing.border.EmptyBorder(8, 8, 8, 8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("Triangle rotation angle");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(0.5f);

        JPanel rowAngle = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        rowAngle.add(new JLabel("Angle:"));
        JSlider slAngle = new JSlider(0, 359, 0);
        slAngle.setPreferredSize(new java.awt.Dimension(180, 36));
        slAngle.setFocusable(false);
        SpinnerNumberModel angleModel = new SpinnerNumberModel(0, 0, 359, 1);
        JSpinner spAngle = new JSpinner(angleModel);
        spAngle.setPreferredSize(new java.awt.Dimension(70, 28));
        spAngle.setFocusable(false);
        JComponent spEditor = spAngle.getEditor();
        if (spEditor != null) {
            spEditor.setFocusable(false);
        }
        slAngle.addChangeListener(e -> {
            int v = slAngle.getValue();
            if (((Integer) spAngle.getValue()).intValue() != v) {
                spAngle.setValue(v);
            }
            drawTrianglePreviewAngleDeg = v;
            drawTriangleAnglePreviewActive = true;
            repaint();
        });
        spAngle.addChangeListener(e -> {
            int v = ((Number) spAngle.getValue()).intValue();
            if (slAngle.getValue() != v) {
                slAngle.setValue(v);
            }
            drawTrianglePreviewAngleDeg = v;
            drawTriangleAnglePreviewActive = true;
            repaint();
        });
        rowAngle.add(slAngle);
        rowAngle.add(spAngle);

        JLabel lblInfo = new JLabel("<html><center>Collision check comes after this step.<br>"
                + "If needed, you can still move the shape with the arrow keys<br>"
                + "to place it perfectly.</center></html>");
        lblInfo.setAlignmentX(0.5f);

        body.add(lblTitle);
        body.add(Box.createVerticalStrut(8));
        body.add(rowAngle);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");

        btnCancel.addActionListener(e -> {
            result[0] = -1;
            drawTriangleAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        btnApply.addActionListener(e -> {
            result[0] = ((Number) spAngle.getValue()).intValue();
            drawTrianglePreviewAngleDeg = result[0];
            drawTriangleAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });

        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(root);
        RetroTheme.styleDialogTree(dlg);
        dlg.pack();
        SwingUtilities.invokeLater(btnApply::requestFocusInWindow);
        if (externalDialogAnchorScreen != null) {
            dlg.setLocation(externalDialogAnchorScreen.x, externalDialogAnchorScreen.y);
        } else {
            try {
                Point p = getLocationOnScreen();
                dlg.setLocation(p.x, p.y);
            } catch (java.awt.IllegalComponentStateException ex) {
                dlg.setLocationRelativeTo(this);
            }
        }

        // Arrow bindings move the triangle while the dialog is open, on both the root pane and the
        // content panel.
        JRootPane rootPane = dlg.getRootPane();
        InputMap dialogInputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap dialogActionMap = rootPane.getActionMap();
        dialogInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_triangle_left");
        dialogInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_triangle_right");
        dialogInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_triangle_up");
        dialogInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_triangle_down");
        dialogActionMap.put("move_triangle_left", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                moveCurrentDrawTriangleBy(-1, 0);
            }
        });
        dialogActionMap.put("move_triangle_right", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                moveCurrentDrawTriangleBy(1, 0);
            }
        });
        dialogActionMap.put("move_triangle_up", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                moveCurrentDrawTriangleBy(0, -1);
            }
        });
        dialogActionMap.put("move_triangle_down", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                moveCurrentDrawTriangleBy(0, 1);
            }
        });
        InputMap rootInputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap rootActionMap = root.getActionMap();
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_triangle_left");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_triangle_right");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_triangle_up");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_triangle_down");
        rootActionMap.put("move_triangle_left", dialogActionMap.get("move_triangle_left"));
        rootActionMap.put("move_triangle_right", dialogActionMap.get("move_triangle_right"));
        rootActionMap.put("move_triangle_up", dialogActionMap.get("move_triangle_up"));
        rootActionMap.put("move_triangle_down", dialogActionMap.get("move_triangle_down"));

        dlg.setVisible(true);
        return result[0];
    }

    /**
     * Builds the rotated triangle, derives an outline by erosion when not filled, then runs the
     * shared collision flow before writing.
     */
    private void applyCurrentDrawTriangle(int angleDeg) {
        final int W = 160;
        final int H = Math.min(200, pic.getYs());

        IntBox b = new IntBox(
                Math.min(drawTriangleStartX, drawTriangleDragX),
                Math.min(drawTriangleStartY, drawTriangleDragY),
                Math.max(drawTriangleStartX, drawTriangleDragX),
                Math.max(drawTriangleStartY, drawTriangleDragY));

        if (!drawTriangleStretchXY) {
            normalizeWidePixelCircleBoundsFromTopLeft(b);
        }

        // buildTriangleFillMask keeps each half-extent at least 1, so even a click without drag
        // yields a small triangle.
        boolean[][] fillMask = buildTriangleFillMask(W, H, b, angleDeg);
        boolean[][] targetMask = drawTriangleFill
                ? fillMask
                : buildShapeOutlineMaskFromFill(fillMask, W, H, drawTriangleThickness);

        int targetCount = countMaskPixels(targetMask, W, H);
        if (targetCount <= 0) {
            return;
        }

        List<Point> outsideCollisionPixels = scanDrawLineOutsideCollisions(
                targetMask, W, H, drawTriangleChannelId, drawTriangleColorIdx);

        int insideCollisionCount = 0;
        if (!drawTriangleFill && !outsideCollisionPixels.isEmpty()) {
            for (Point p : outsideCollisionPixels) {
                if (p == null) {
                    continue;
                }
                if (p.y < 0 || p.y >= H || p.x < 0 || p.x >= W) {
                    continue;
                }
                if (fillMask[p.y][p.x]) {
                    insideCollisionCount++;
                }
            }
        }

        if (!outsideCollisionPixels.isEmpty()) {
            setCollisionOverlayPixels(outsideCollisionPixels);

            if (drawTriangleWarnCollision) {
                StringBuilder msg = new StringBuilder();
                msg.append("This draw triangle operation will change the visible color (ACT index)\n");

                if (drawTriangleFill) {
                    msg.append("of ").append(outsideCollisionPixels.size()).append(" pixels OUTSIDE the triangle.\n\n");
                } else {
                    int outsideOnly = Math.max(0, outsideCollisionPixels.size() - insideCollisionCount);
                    msg.append("of ").append(outsideOnly).append(" pixels OUTSIDE the triangle");
                    if (insideCollisionCount > 0) {
                        msg.append("\nand ").append(insideCollisionCount).append(" pixels INSIDE the triangle");
                    }
                    msg.append(".\n\n");
                }

                msg.append("Safe Mode applies only the subset of the triangle\n")
                        .append("that is guaranteed not to change visible colors outside.\n\n")
                        .append("Choose an action:");

                int choice = showDrawCollisionActionSelector(msg.toString());
                clearCollisionOverlay();

                if (choice == 2) {
                    return;
                }
                if (choice == 1) {
                    boolean[][] safeMask = buildSafeLineMaskFromOutsideCollisions(
                            targetMask, outsideCollisionPixels, W, H, drawTriangleChannelId);
                    if (countMaskPixels(safeMask, W, H) <= 0) {
                        return;
                    }
                    pushUndo();
                    applyMaskToPaintChannel(safeMask, W, H, drawTriangleChannelId, drawTriangleColorIdx);
                    if (heatmapListener != null) {
                        heatmapListener.run();
                    }
                    repaint();
                    return;
                }
            } else {
                clearCollisionOverlay();
            }
        }

        pushUndo();
        applyMaskToPaintChannel(targetMask, W, H, drawTriangleChannelId, drawTriangleColorIdx);
        if (heatmapListener != null) {
            heatmapListener.run();
        }
        repaint();
    }

    /**
     * Only a left press inside the image starts the star drag.
     */
    private void handleDrawStarMousePressed(MouseEvent e) {
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) {
            return;
        }
        drawStarStartX = p.x;
        drawStarStartY = p.y;
        drawStarDragX = p.x;
        drawStarDragY = p.y;
        drawStarPreviewActive = true;
        drawStarStretchXY = e.isShiftDown();
        clearCollisionOverlay();
        repaint();
    }

    private void handleDrawStarMouseDragged(MouseEvent e) {
        if (!drawStarPreviewActive) {
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) {
            return;
        }
        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p == null) {
            return;
        }
        drawStarDragX = p.x;
        drawStarDragY = p.y;
        drawStarStretchXY = e.isShiftDown();
        repaint();
    }

    /**
     * Draw Star helper.
     * After mouse release the angle dialog opens, then the star is applied with collision checking.
     *
     * @param e source event for the input action
     */
    private void handleDrawStarMouseReleased(MouseEvent e) {
        // Same release flow as the other shapes, with the star point count applied later.
        if (!drawStarPreviewActive) {
            cancelDrawStarMode();
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) return;

        Point p = toImageCoordsFromMouse(e.getX(), e.getY());
        if (p != null) {
            drawStarDragX = p.x;
            drawStarDragY = p.y;
        }

        drawStarPreviewActive = false;

        // Open the angle dialog immediately after release; the star stays visible in preview mode.
        drawStarAnglePreviewActive = true;
        drawStarPreviewAngleDeg = 0;
        repaint();
        // Blocks until the modal dialog closes; arrow keys move the star meanwhile.
        int angleDeg = showDrawStarAngleSelector();
        if (angleDeg < 0) {
            cancelDrawStarMode();
            return;
        }

        drawStarPreviewAngleDeg = angleDeg;
        drawStarAnglePreviewActive = true;
        repaint();

        applyCurrentDrawStar(angleDeg);
        cancelDrawStarMode();
    }

    /**
     * Shows the rotation-angle dialog used before a draw-star operation executes.
     *
     * @return selected angle in degrees, or -1 if cancelled
     */
    private int showDrawStarAngleSelector() {
        // Stays -1 unless Apply is pressed, so closing the window cancels the star.
        int[] result = {-1};
        JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(this), "Draw Star Angle", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        JPanel root = new JPanel(new BorderLayout(8,8));
        root.setBorder(new EmptyBorder(8,8,8,8));

        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        JLabel lblTitle = new JLabel("Star rotation angle");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.CENTER_ALIGNMENT);
        JPanel rowAngle = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        rowAngle.add(new JLabel("Angle:"));
        JSlider slAngle = new JSlider(0, 359, 0);
        slAngle.setPreferredSize(new Dimension(180, 36));
        slAngle.setFocusable(false);
        SpinnerNumberModel angleModel = new SpinnerNumberModel(0, 0, 359, 1);
        JSpinner spAngle = new JSpinner(angleModel);
        spAngle.setPreferredSize(new Dimension(70, 28));
        spAngle.setFocusable(false);
        JComponent spEditor = spAngle.getEditor();
        if (spEditor != null) spEditor.setFocusable(false);
        slAngle.addChangeListener(e -> {
            int v = slAngle.getValue();
            if (((Integer)spAngle.getValue()).intValue() != v) {
                spAngle.setValue(v);
            }
            drawStarPreviewAngleDeg = v;
            drawStarAnglePreviewActive = true;
            repaint();
        });
        spAngle.addChangeListener(e -> {
            int v = ((Number)spAngle.getValue()).intValue();
            if (slAngle.getValue() != v) {
                slAngle.setValue(v);
            }
            drawStarPreviewAngleDeg = v;
            drawStarAnglePreviewActive = true;
            repaint();
        });
        rowAngle.add(slAngle);
        rowAngle.add(spAngle);
        JLabel lblInfo = new JLabel("<html><center>Collision check comes after this step.<br>If needed, you can still move the shape with the arrow keys<br>to place it perfectly.</center></html>");
        lblInfo.setAlignmentX(Component.CENTER_ALIGNMENT);
        body.add(lblTitle);
        body.add(Box.createVerticalStrut(8));
        body.add(rowAngle);
        body.add(Box.createVerticalStrut(8));
        body.add(lblInfo);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");
        btnCancel.addActionListener(e -> {
            result[0] = -1;
            drawStarAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        btnApply.addActionListener(e -> {
            result[0] = ((Number)spAngle.getValue()).intValue();
            drawStarPreviewAngleDeg = result[0];
            drawStarAnglePreviewActive = false;
            repaint();
            dlg.dispose();
            restoreEditorHotkeysFocus();
        });
        buttons.add(btnCancel);
        buttons.add(btnApply);

        root.add(body, BorderLayout.CENTER);
        root.add(buttons, BorderLayout.SOUTH);
        dlg.setContentPane(root);
        com.tallevia.ui.RetroTheme.styleDialogTree(dlg);
        dlg.pack();
        SwingUtilities.invokeLater(btnApply::requestFocusInWindow);

        if (externalDialogAnchorScreen != null) {
            dlg.setLocation(externalDialogAnchorScreen.x, externalDialogAnchorScreen.y);
        } else {
            try { Point p = getLocationOnScreen(); dlg.setLocation(p.x, p.y); }
            catch (IllegalComponentStateException ex) { dlg.setLocationRelativeTo(this); }
        }

        // Arrow keys must keep moving the star position while the angle dialog is open.
        JRootPane rootPane = dlg.getRootPane();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_star_left");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_star_right");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_star_up");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_star_down");
        actionMap.put("move_star_left", new AbstractAction() { public void actionPerformed(ActionEvent e) { moveCurrentDrawStarBy(-1, 0); } });
        actionMap.put("move_star_right", new AbstractAction() { public void actionPerformed(ActionEvent e) { moveCurrentDrawStarBy(1, 0); } });
        actionMap.put("move_star_up", new AbstractAction() { public void actionPerformed(ActionEvent e) { moveCurrentDrawStarBy(0, -1); } });
        actionMap.put("move_star_down", new AbstractAction() { public void actionPerformed(ActionEvent e) { moveCurrentDrawStarBy(0, 1); } });

        // Also register the same actions on the root panel as a fallback for content focus.
        InputMap rootInputMap = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap rootActionMap = root.getActionMap();
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "move_star_left");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "move_star_right");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "move_star_up");
        rootInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "move_star_down");
        rootActionMap.put("move_star_left", actionMap.get("move_star_left"));
        rootActionMap.put("move_star_right", actionMap.get("move_star_right"));
        rootActionMap.put("move_star_up", actionMap.get("move_star_up"));
        rootActionMap.put("move_star_down", actionMap.get("move_star_down"));

        dlg.setVisible(true);
        return result[0];
    }

    /**
     * Executes a draw-star operation after collision confirmation.
     *
     * @param angleDeg rotation angle in degrees
     */
    private void applyCurrentDrawStar(int angleDeg) {
        // Same collision flow as the other shapes, with the star mask from buildStarFillMask.
        final int W = 160;
        final int H = Math.min(200, pic.getYs());

        IntBox box = new IntBox(
                Math.min(drawStarStartX, drawStarDragX),
                Math.min(drawStarStartY, drawStarDragY),
                Math.max(drawStarStartX, drawStarDragX),
                Math.max(drawStarStartY, drawStarDragY)
        );
        if (!drawStarStretchXY) {
            normalizeWidePixelCircleBoundsFromTopLeft(box);
        }

        // Filled stars use this mask directly; outlines erode it drawStarThickness times.
        boolean[][] fillMask = buildStarFillMask(W, H, box, angleDeg, drawStarPoints);
        boolean[][] targetMask = drawStarFill
                ? fillMask
                : buildShapeOutlineMaskFromFill(fillMask, W, H, drawStarThickness);

        int targetCount = countMaskPixels(targetMask, W, H);
        if (targetCount <= 0) {
            return;
        }

        List<Point> outsideCollisionPixels = scanDrawLineOutsideCollisions(targetMask, W, H, drawStarChannelId, drawStarColorIdx);
        int insideCollisionCount = 0;
        if (!drawStarFill && !outsideCollisionPixels.isEmpty()) {
            for (Point p : outsideCollisionPixels) {
                if (p == null) continue;
                if (p.y < 0 || p.y >= H || p.x < 0 || p.x >= W) continue;
                if (fillMask[p.y][p.x]) insideCollisionCount++;
            }
        }
        if (!outsideCollisionPixels.isEmpty()) {
            setCollisionOverlayPixels(outsideCollisionPixels);
            if (drawStarWarnCollision) {
                StringBuilder msg = new StringBuilder();
                msg.append("This draw star operation will change the visible color (ACT index)\n");
                if (drawStarFill) {
                    msg.append("of ").append(outsideCollisionPixels.size()).append(" pixels OUTSIDE the star.\n\n");
                } else {
                    int outsideOnly = Math.max(0, outsideCollisionPixels.size() - insideCollisionCount);
                    msg.append("of ").append(outsideOnly).append(" pixels OUTSIDE the star");
                    if (insideCollisionCount > 0) {
                        msg.append("\nand ").append(insideCollisionCount).append(" pixels INSIDE the star");
                    }
                    msg.append(".\n\n");
                }
                msg.append("Safe Mode applies only the subset of the star\n")
                   .append("that is guaranteed not to change visible colors outside.\n\n")
                   .append("Choose an action:");
                int choice = showDrawCollisionActionSelector(msg.toString());
                clearCollisionOverlay();
                if (choice == 2) {
                    return;
                } else if (choice == 1) {
                    boolean[][] safeMask = buildSafeLineMaskFromOutsideCollisions(
                            targetMask, outsideCollisionPixels, W, H, drawStarChannelId);
                    if (countMaskPixels(safeMask, W, H) <= 0) return;
                    pushUndo();
                    applyMaskToPaintChannel(safeMask, W, H, drawStarChannelId, drawStarColorIdx);
                    if (heatmapListener != null) heatmapListener.run();
                    repaint();
                    return;
                }
            } else {
                clearCollisionOverlay();
            }
        }

        pushUndo();
        applyMaskToPaintChannel(targetMask, W, H, drawStarChannelId, drawStarColorIdx);
        if (heatmapListener != null) heatmapListener.run();
        repaint();
    }

    /**
     * Builds a filled triangle mask inside the bounding box.
     *
     * @param W editor pixel width
     * @param H editor pixel height
     * @param box shape bounding box
     * @param angleDeg rotation angle in degrees
     * @return row-major boolean mask
     */
    private boolean[][] buildTriangleFillMask(int W, int H, IntBox box, int angleDeg) {
        // Half-extents are at least 1, so a single clicked cell still gives a triangle a few
        // pixels wide.
        double cx = (box.x0 + box.x1) / 2.0;
        double cy = (box.y0 + box.y1) / 2.0;
        double rx = Math.max(1, (box.x1 - box.x0) / 2.0);
        double ry = Math.max(1, (box.y1 - box.y0) / 2.0);
        // Apex at top centre, base corners at bottom left and right, in local coordinates before
        // rotation.
        double[][] pts = {
                {0, -ry}, {-rx, ry}, {rx, ry}
        };
        return buildPolygonMaskDisplaySpace(W, H, cx, cy, pts, angleDeg);
    }

    /**
     * Builds a filled star mask with the given number of points, clamped to 3..12.
     *
     * @param W editor pixel width
     * @param H editor pixel height
     * @param box shape bounding box
     * @param angleDeg rotation angle in degrees
     * @param points star point count
     * @return row-major boolean mask
     */
    private boolean[][] buildStarFillMask(int W, int H, IntBox box, int angleDeg, int points) {
        // Vertices alternate between the full radii and 45% of them, giving the spikes.
        double cx = (box.x0 + box.x1) / 2.0;
        double cy = (box.y0 + box.y1) / 2.0;
        double rx = Math.max(1, (box.x1 - box.x0) / 2.0);
        double ry = Math.max(1, (box.y1 - box.y0) / 2.0);
        int n = Math.max(3, Math.min(12, points));
        double innerScale = 0.45;
        double[][] pts = new double[n * 2][2];
        // Start with the first outer point at the top (-PI/2) and distribute points evenly.
        for (int i = 0; i < n * 2; i++) {
            // For 5 points there are 10 vertices 36 degrees apart, the first at -90 degrees,
            // straight up since y grows downward.
            double angle = -Math.PI/2 + (Math.PI * i) / n;
            double sx = (i % 2 == 0) ? 1.0 : innerScale;
            double sy = (i % 2 == 0) ? 1.0 : innerScale;
            pts[i][0] = Math.cos(angle) * rx * sx;
            pts[i][1] = Math.sin(angle) * ry * sy;
        }
        return buildPolygonMaskDisplaySpace(W, H, cx, cy, pts, angleDeg);
    }

    /**
     * Rasterizes a local polygon into a filled mask.
     * Rotation and scanning happen in display space, where X is doubled.
     *
     * @param W editor pixel width
     * @param H editor pixel height
     * @param cx center X in image coordinates
     * @param cy center Y in image coordinates
     * @param localPts polygon vertices in local mask coordinates
     * @param angleDeg rotation angle in degrees
     * @return row-major boolean mask
     */
    private boolean[][] buildPolygonMaskDisplaySpace(int W, int H, double cx, double cy, double[][] localPts, int angleDeg) {
        // Rotates the local vertices in display space, fills the polygon by scanline there, and
        // maps each display column back to a logical column.
        boolean[][] mask = new boolean[H][W];
        double ang = Math.toRadians(angleDeg);
        double ca = Math.cos(ang);
        double sa = Math.sin(ang);
        int n = localPts.length;
        double[] px = new double[n];
        double[] py = new double[n];
        for (int i = 0; i < n; i++) {
            // Doubling local x before rotating keeps the shape's proportions on screen.
            double lx = localPts[i][0] * 2.0;
            double ly = localPts[i][1];
            double rx = lx * ca - ly * sa;
            double ry = lx * sa + ly * ca;
            // The centre is doubled too, so all vertices live in display coordinates.
            px[i] = cx * 2.0 + rx;
            py[i] = cy + ry;
        }
        for (int y = 0; y < H; y++) {
            double scanY = y + 0.5;
            List<Double> xInts = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Wrapping to 0 closes the polygon without repeating the first vertex.
                int j = (i + 1) % n;
                double x1 = px[i], y1 = py[i];
                double x2 = px[j], y2 = py[j];
                if (y1 == y2) continue;
                boolean cond1 = (y1 <= scanY && y2 > scanY);
                boolean cond2 = (y2 <= scanY && y1 > scanY);
                if (!cond1 && !cond2) continue;
                double t = (scanY - y1) / (y2 - y1);
                double x = x1 + t * (x2 - x1);
                xInts.add(x);
            }
            if (xInts.isEmpty()) continue;
            xInts.sort(Double::compare);
            for (int i = 0; i + 1 < xInts.size(); i += 2) {
                // Display columns from ceil of the left crossing to floor of the right one are
                // inside the span.
                int xStartDisp = (int)Math.ceil(xInts.get(i));
                int xEndDisp = (int)Math.floor(xInts.get(i + 1));
                for (int xd = xStartDisp; xd <= xEndDisp; xd++) {
                    // Two display columns make one logical column, so columns 20 and 21 both mark
                    // column 10.
                    int x = xd / 2;
                    if (x >= 0 && x < W) mask[y][x] = true;
                }
            }
        }
        return mask;
    }

    /**
     * Derives an outline mask from a filled shape by eroding the filled interior.
     *
     * @param fillMask fill coverage mask
     * @param W mask width
     * @param H mask height
     * @param thickness outline thickness in pixels
     * @return row-major boolean mask
     */
    private boolean[][] buildShapeOutlineMaskFromFill(boolean[][] fillMask, int W, int H, int thickness) {
        // Outline = fill minus the fill eroded thickness times: a 5x5 square eroded once leaves a
        // 3x3 core and a 16-pixel ring.
        boolean[][] work = new boolean[H][W];
        for (int y = 0; y < H; y++) {
            System.arraycopy(fillMask[y], 0, work[y], 0, W);
        }
        int t = Math.max(1, thickness);
        // Each erosion strips one pixel from every edge, so t steps give a border t pixels wide.
        for (int step = 0; step < t; step++) {
            work = erodeMask(work, W, H);
        }
        boolean[][] out = new boolean[H][W];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // Pixels on the image border are never kept by erodeMask, so shapes touching the
                // edge keep an outline there.
                out[y][x] = fillMask[y][x] && !work[y][x];
            }
        }
        return out;
    }

    /**
     * Performs a simple 8-neighborhood erosion for shape-mask generation.
     *
     * @param src source pixels
     * @param W pixel width
     * @param H pixel height
     * @return destination array
     */
    private boolean[][] erodeMask(boolean[][] src, int W, int H) {
        // A pixel survives only if all nine cells of its 3x3 block are set; the outermost rows and
        // columns always become false.
        boolean[][] dst = new boolean[H][W];
        for (int y = 1; y < H - 1; y++) {
            for (int x = 1; x < W - 1; x++) {
                boolean ok = true;
                for (int yy = y - 1; yy <= y + 1 && ok; yy++) {
                    for (int xx = x - 1; xx <= x + 1; xx++) {
                        if (!src[yy][xx]) { ok = false; break; }
                    }
                }
                dst[y][x] = ok;
            }
        }
        return dst;
    }

    /** Applies the current paint to a single pixel. */
    private void paintSinglePixel(int x, int y) {
        // RECOLOR changes colours of matching pixels only and never touches channel bits.
        if (brushMode == BrushMode.RECOLOR) {
            recolorSinglePixel(x, y);
            return;
        }
        // A held digit key overrides the current paint channel.
        int paintIdx = (pic.getOverridePaintIndex() != -1) ? pic.getOverridePaintIndex() : pic.getCurrentPaint();
        pic.setPixel2bpp(x, y, paintIdx);
        // Channel 2 writes the second paint index into the first aux slot and channel 1 the third
        // into the second; channel 0 sets bits only and the row keeps its FF15 colour.
        if (paintIdx == 2) {
            pic.setAuxColorAt(x, y, 0, pic.getColmapPaintIndex2());
        } else if (paintIdx == 1) {
            pic.setAuxColorAt(x, y, 1, pic.getColmapPaintIndex3());
        } else if (paintIdx == 3) {
            // Channel 3 copies the FF16 colour of the current raster row to the painted row, both
            // clamped to valid rows.
            int srcY = Math.max(0, Math.min(pic.getYs() - 1, pic.getCurY()));
            int dstY = Math.max(0, Math.min(pic.getYs() - 1, y));
            int ff16Color = pic.getFF16Line()[srcY] & 0xFF;
            pic.getFF16Line()[dstY] = (byte) ff16Color;
        }
    }

    /**
     * Cycles the 2bpp value of a pixel.
     *
     * @param x X coordinate of the pixel sample
     * @param y Y coordinate of the pixel sample
     */
    private void cycleSinglePixel(int x, int y) {
        // Steps 0 to 1 to 2 to 3 and back to 0; colours stay as they are, so the pixel shows
        // whatever its new channel holds.
        int v = pic.getPixel2bpp(x, y);
        v = (v + 1) & 3;
        pic.setPixel2bpp(x, y, v);
        if (pointerPixelChangedListener != null) pointerPixelChangedListener.accept(x, y);

    }

    /**
     * Switches the cursor while holding Alt.
     *
     * @param e source event for the input action
     */
    private void updateCursorForAlt(MouseEvent e) {
        // Does nothing until both cursors exist, so events during construction cannot fail here.
        if (eyedropperCursor == null || defaultCursor == null) return;
        if (e.isAltDown()) {
            setCursor(eyedropperCursor);
        } else {
            setCursor(defaultCursor);
        }
    }

    /**
     * Creates the custom eyedropper cursor with hot spot at the lower-left.
     *
     * @return cursor instance
     */
    private Cursor createEyedropperCursor() {
        // If the image has no size or anything throws, a crosshair cursor is used instead.
        try {
            Image img = new ImageIcon(EditorCanvas.class.getResource("/com/tallevia/ui/pipette.png")).getImage();
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            if (w <= 0 || h <= 0) return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            // Cursor hot spot bottom-left.
            Point hotSpot = new Point(0, h - 1);
            // Hot spot at the lower-left, the image's bottom row, so the click point is the tip
            // there.
            return Toolkit.getDefaultToolkit().createCustomCursor(img, hotSpot, "EyedropperCustom");
        } catch (Exception ex) {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
    }

    /**
     * Draws the picture and then every overlay; the order of blocks sets what is drawn on top.
     */
    @Override
    protected void paintComponent(Graphics g) {
        // Fills the whole panel with the background, which is the outer area colour.
        super.paintComponent(g);
        int w = getWidth();
        int h = getHeight();

        // Logical pixels are twice as wide as they are tall.
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;

        int imgW = (int) Math.floor(160 * scaleX);
        int imgH = (int) Math.floor(200 * scaleY);

        // The picture is centred; odd leftover space loses one pixel on the right or bottom.
        int offX = (w - imgW) / 2;
        int offY = (h - imgH) / 2;

        for (int y = 0; y < 200; y++) {
            // Row colours come from a row clamped to the picture's row count.
            int actY = Math.min(Math.max(y, 0), pic.getYs() - 1);
            int idx0 = pic.getFF15Line()[actY] & 0xFF;
            int idx1 = pic.getFF16Line()[actY] & 0xFF;
            for (int x = 0; x < 160; x++) {
                int v = pic.getPixel2bpp(x, y);
                int idx;
                // Same channel-to-colour mapping as getStoredColorIndexForChannelAt, crossed aux
                // slots included.
                switch (v) {
                    case 0:
                        idx = idx0;
                        break;
                    case 1:
                        idx = pic.getAuxColorsAt(x, y)[1];
                        break;
                    case 2:
                        idx = pic.getAuxColorsAt(x, y)[0];
                        break;
                    default:
                        idx = idx1;
                        break;
                }
                // Colour indices are masked to 0..255 before the Plus4Palette lookup.
                Color c = Plus4Palette.getColor(idx & 0xFF);
                int sx = offX + (int) Math.floor(x * scaleX);
                int sy = offY + (int) Math.floor(y * scaleY);
                // Flooring the start and ceiling the end leaves no gaps at fractional zooms: at
                // 1.5 rows 0 and 1 start at 0 and 1 and are each 2 pixels tall, overlapping by
                // one.
                int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));
                g.setColor(c);
                g.fillRect(sx, sy, sw, sh);
            }
        }

        // The heatmap follows the current paint only, not a held digit override.
        if (heatmapEnabled) {
            int ch = pic.getCurrentPaint() & 0x3;
            g.setColor(cfgHeatmapColor);
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 160; x++) {
                    int v = pic.getPixel2bpp(x, y) & 0x3;
                    if (v == ch) {
                        int sx = offX + (int) Math.floor(x * scaleX);
                        int sy = offY + (int) Math.floor(y * scaleY);
                        int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                        int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));
                        g.fillRect(sx, sy, sw, sh);
                    }
                }
            }
        }

        // At zoom 300 and curY 10 the row spans screen y 30..32, so lines go at 30 and 32 across
        // the full panel width.
        if (cfgRasterlineEnabled) {
            int cy0 = offY + (int) Math.floor(pic.getCurY() * (1.0 * base));
            int cy1 = offY + (int) Math.floor((pic.getCurY() + 1) * (1.0 * base));

            int lineTop = cy0;
            // At zoom 100 or less the row is one pixel tall, so only one line is drawn.
            int lineBottom = Math.max(cy0, cy1 - 1);

            Color innerRaster = getDerivedRasterlineInnerColor();

            g.setColor(cfgRasterlineColor);
            g.drawLine(0, lineTop, getWidth() - 1, lineTop);
            if (lineBottom != lineTop) {
                g.drawLine(0, lineBottom, getWidth() - 1, lineBottom);
            }

            g.setColor(innerRaster);
            g.fillRect(offX, cy0, imgW, Math.max(1, cy1 - cy0));

            g.setColor(cfgRasterlineColor);
            g.drawRect(offX, cy0, imgW - 1, Math.max(1, cy1 - cy0) - 1);
        }

        // 41 vertical lines every 4 logical pixels and 26 horizontal lines every 8 rows.
        if (showGrid) {
            g.setColor(cfgCharGridColor);
            for (int cx = 0; cx <= 40; cx++) {
                int x = offX + (int) Math.floor(cx * 4 * scaleX);
                g.drawLine(x, offY, x, offY + imgH - 1);
            }
            for (int cy = 0; cy <= 25; cy++) {
                int y = offY + (int) Math.floor(cy * 8 * scaleY);
                g.drawLine(offX, y, offX + imgW - 1, y);
            }
        }
        // 41 vertical lines every 4 logical pixels and 101 horizontal lines every 2 rows,
        // outlining the 4x2 aux cells.
        if (showDfliGrid) {
            g.setColor(cfgDfliGridColor);
            for (int cx = 0; cx <= 40; cx++) {
                int x = offX + (int) Math.floor(cx * 4 * scaleX);
                g.drawLine(x, offY, x, offY + imgH - 1);
            }
            for (int ry = 0; ry <= 100; ry++) {
                int yy = ry * 2;
                int y = offY + (int) Math.floor(yy * scaleY);
                g.drawLine(offX, y, offX + imgW - 1, y);
            }
        }
        // One line per pixel edge, 161 vertical and 201 horizontal.
        if (showPixelGrid) {
            g.setColor(cfgPixelGridColor);
            for (int px = 0; px <= 160; px++) {
                int x = offX + (int) Math.floor(px * scaleX);
                g.drawLine(x, offY, x, offY + imgH - 1);
            }
            for (int py = 0; py <= 200; py++) {
                int y = offY + (int) Math.floor(py * scaleY);
                g.drawLine(offX, y, offX + imgW - 1, y);
            }
        }

        // Size 1 brushes get no preview.
        if (brushSize > 1 && hoverX >= 0 && hoverY >= 0) {
            int size = brushSize;
            int bwLogical = getBrushLogicalWidth(size);
            int bhLogical = getBrushLogicalHeight(size);

            int startX = hoverX - bwLogical / 2;
            int startY = hoverY - bhLogical / 2;
            int endX = startX + bwLogical - 1;
            int endY = startY + bhLogical - 1;

            // The outline is clipped to the picture, so it shrinks at the edges instead of leaving
            // the image.
            startX = Math.max(0, startX);
            startY = Math.max(0, startY);
            endX = Math.min(159, endX);
            endY = Math.min(199, endY);

            // Shades exactly the pixels the brush would paint here, ignoring the selection and
            // recolor matching.
            if (brushPreviewCoverage) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setColor(new Color(255, 255, 255, 70));
                for (int y = startY; y <= endY; y++) {
                    for (int x = startX; x <= endX; x++) {
                        int dx = x - hoverX;
                        int dy = y - hoverY;
                        if (!brushMaskContains(dx, dy, size, brushShape)) continue;
                        if (!brushPreviewCoverageOn(x, y, hoverX, hoverY)) continue;

                        int sx = offX + (int) Math.floor(x * scaleX);
                        int sy = offY + (int) Math.floor(y * scaleY);
                        int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                        int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));
                        g2.fillRect(sx, sy, sw, sh);
                    }
                }
                g2.dispose();
            }

            // Outline uses the same floor/ceil mapping as pixels, so it hugs the clipped
            // footprint.
            int sx0 = offX + (int) Math.floor(startX * scaleX);
            int sy0 = offY + (int) Math.floor(startY * scaleY);
            int sx1 = offX + (int) Math.ceil((endX + 1) * scaleX);
            int sy1 = offY + (int) Math.ceil((endY + 1) * scaleY);
            int bwScreen = Math.max(1, sx1 - sx0);
            int bhScreen = Math.max(1, sy1 - sy0);

            g.setColor(new Color(255, 255, 255, 210));
            if (brushShape == BrushShape.CIRCLE) g.drawOval(sx0, sy0, Math.max(1, bwScreen - 1), Math.max(1, bhScreen - 1));
            else g.drawRect(sx0, sy0, Math.max(1, bwScreen - 1), Math.max(1, bhScreen - 1));
        }


        // Red marks for pixels listed by the last collision scan, drawn over the picture and
        // grids.
        if (collisionOverlayPixels != null && !collisionOverlayPixels.isEmpty()) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(255, 0, 0, 160));
            for (Point p : collisionOverlayPixels) {
                if (p == null) continue;
                int cx = p.x;
                int cy = p.y;
                if (cx < 0 || cx >= 160 || cy < 0 || cy >= 200) continue;
                int sx = offX + (int) Math.floor(cx * scaleX);
                int sy = offY + (int) Math.floor(cy * scaleY);
                int sw = Math.max(1, (int) Math.ceil((cx + 1) * scaleX) - (int) Math.floor(cx * scaleX));
                int sh = Math.max(1, (int) Math.ceil((cy + 1) * scaleY) - (int) Math.floor(cy * scaleY));
                g2.fillRect(sx, sy, sw, sh);
            }
            g2.dispose();
        }

        // The line preview uses the same mask builder as the apply step, so what is shown is what
        // gets written.
        if (drawLineModeActive && drawLinePreviewActive && drawLineStartX >= 0 && drawLineStartY >= 0 && drawLineEndX >= 0 && drawLineEndY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));
            boolean[][] previewMask = buildCurrentLineMask(160, Math.min(200, pic.getYs()));
            for (int y = 0; y < Math.min(200, pic.getYs()); y++) {
                for (int x = 0; x < 160; x++) {
                    if (!previewMask[y][x]) continue;
                    int sx = offX + (int) Math.floor(x * scaleX);
                    int sy = offY + (int) Math.floor(y * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Drag preview is always unrotated; the rotated preview follows once the angle dialog is
        // up.
        if (drawBoxModeActive && drawBoxPreviewActive && drawBoxStartX >= 0 && drawBoxStartY >= 0 && drawBoxDragX >= 0 && drawBoxDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));

            int x0 = Math.min(drawBoxStartX, drawBoxDragX), y0 = Math.min(drawBoxStartY, drawBoxDragY);
            int x1 = Math.max(drawBoxStartX, drawBoxDragX), y1 = Math.max(drawBoxStartY, drawBoxDragY);

            if (!drawBoxStretchXY) {
                Rectangle r = normalizeDisplaySquareBoxFromTopLeft(x0, y0, x1, y1);
                x0 = r.x;
                y0 = r.y;
                x1 = r.x + r.width;
                y1 = r.y + r.height;
            }

            // Clamping the corners keeps the preview box within the image.
            x0 = Math.max(0, x0);
            y0 = Math.max(0, y0);
            x1 = Math.min(159, x1);
            y1 = Math.min(199, y1);
            boolean[][] fillMask = buildRotatedBoxFillMask(
                    160, 200,
                    (x0 + x1) / 2,
                    (y0 + y1) / 2,
                    Math.max(0, (x1 - x0) / 2),
                    Math.max(0, (y1 - y0) / 2),
                    0
            );
            boolean[][] previewMask = drawBoxFill
                    ? fillMask
                    : buildRotatedBoxOutlineMask(
                    160, 200,
                    (x0 + x1) / 2,
                    (y0 + y1) / 2,
                    Math.max(0, (x1 - x0) / 2),
                    Math.max(0, (y1 - y0) / 2),
                    0,
                    drawBoxThickness,
                    fillMask
            );

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Circle drag preview at angle 0, built with the same normalization and masks as the apply
        // step.
        if (drawCircleModeActive && drawCirclePreviewActive && drawCircleStartX >= 0 && drawCircleStartY >= 0 && drawCircleDragX >= 0 && drawCircleDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));
            IntBox b = new IntBox(
                    Math.min(drawCircleStartX, drawCircleDragX),
                    Math.min(drawCircleStartY, drawCircleDragY),
                    Math.max(drawCircleStartX, drawCircleDragX),
                    Math.max(drawCircleStartY, drawCircleDragY)
            );

            if (!drawCircleStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            int cx = (b.x0 + b.x1) / 2;
            int cy = (b.y0 + b.y1) / 2;
            int rx = Math.max(0, (b.x1 - b.x0) / 2);
            int ry = Math.max(0, (b.y1 - b.y0) / 2);

            boolean[][] fillMask = buildRotatedCircleFillMask(160, 200, cx, cy, rx, ry, 0);
            boolean[][] previewMask = drawCircleFill
                    ? fillMask
                    : buildRotatedCircleOutlineMask(160, 200, cx, cy, rx, ry, 0, drawCircleThickness, fillMask);

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Triangle drag preview at angle 0.
        if (drawTriangleModeActive && drawTrianglePreviewActive && drawTriangleStartX >= 0 && drawTriangleStartY >= 0 && drawTriangleDragX >= 0 && drawTriangleDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));
            IntBox b = new IntBox(
                    Math.min(drawTriangleStartX, drawTriangleDragX),
                    Math.min(drawTriangleStartY, drawTriangleDragY),
                    Math.max(drawTriangleStartX, drawTriangleDragX),
                    Math.max(drawTriangleStartY, drawTriangleDragY)
            );

            if (!drawTriangleStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            boolean[][] fillMask = buildTriangleFillMask(160, 200, b, 0);
            boolean[][] previewMask = drawTriangleFill
                    ? fillMask
                    : buildShapeOutlineMaskFromFill(fillMask, 160, 200, drawTriangleThickness);

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Rotated triangle preview while the angle dialog is open.
        if (drawTriangleModeActive && drawTriangleAnglePreviewActive
                && drawTriangleStartX >= 0 && drawTriangleStartY >= 0
                && drawTriangleDragX >= 0 && drawTriangleDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));

            IntBox b = new IntBox(
                    Math.min(drawTriangleStartX, drawTriangleDragX),
                    Math.min(drawTriangleStartY, drawTriangleDragY),
                    Math.max(drawTriangleStartX, drawTriangleDragX),
                    Math.max(drawTriangleStartY, drawTriangleDragY)
            );

            if (!drawTriangleStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            boolean[][] fillMask = buildTriangleFillMask(160, 200, b, drawTrianglePreviewAngleDeg);
            boolean[][] previewMask = drawTriangleFill
                    ? fillMask
                    : buildShapeOutlineMaskFromFill(fillMask, 160, 200, drawTriangleThickness);

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Star drag preview at angle 0.
        if (drawStarModeActive && drawStarPreviewActive && drawStarStartX >= 0 && drawStarStartY >= 0 && drawStarDragX >= 0 && drawStarDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));
            IntBox b = new IntBox(
                    Math.min(drawStarStartX, drawStarDragX),
                    Math.min(drawStarStartY, drawStarDragY),
                    Math.max(drawStarStartX, drawStarDragX),
                    Math.max(drawStarStartY, drawStarDragY)
            );

            if (!drawStarStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            boolean[][] fillMask = buildStarFillMask(160, 200, b, 0, drawStarPoints);
            boolean[][] previewMask = drawStarFill
                    ? fillMask
                    : buildShapeOutlineMaskFromFill(fillMask, 160, 200, drawStarThickness);

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Rotated star preview while the angle dialog is open.
        if (drawStarModeActive && drawStarAnglePreviewActive
                && drawStarStartX >= 0 && drawStarStartY >= 0
                && drawStarDragX >= 0 && drawStarDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));

            IntBox b = new IntBox(
                    Math.min(drawStarStartX, drawStarDragX),
                    Math.min(drawStarStartY, drawStarDragY),
                    Math.max(drawStarStartX, drawStarDragX),
                    Math.max(drawStarStartY, drawStarDragY)
            );

            if (!drawStarStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            boolean[][] fillMask = buildStarFillMask(160, 200, b, drawStarPreviewAngleDeg, drawStarPoints);
            boolean[][] previewMask = drawStarFill
                    ? fillMask
                    : buildShapeOutlineMaskFromFill(fillMask, 160, 200, drawStarThickness);

            for (int yy = 0; yy < 200; yy++) {
                for (int xx = 0; xx < 160; xx++) {
                    if (!previewMask[yy][xx]) continue;
                    int sx = offX + (int) Math.floor(xx * scaleX);
                    int sy = offY + (int) Math.floor(yy * scaleY);
                    int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                    int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                    g2.fillRect(sx, sy, sw, sh);
                }
            }
            g2.dispose();
        }

        // Rotated circle preview while the angle dialog is open.
        if (drawCircleModeActive && drawCircleAnglePreviewActive
                && drawCircleStartX >= 0 && drawCircleStartY >= 0
                && drawCircleDragX >= 0 && drawCircleDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));

            IntBox b = new IntBox(
                    Math.min(drawCircleStartX, drawCircleDragX),
                    Math.min(drawCircleStartY, drawCircleDragY),
                    Math.max(drawCircleStartX, drawCircleDragX),
                    Math.max(drawCircleStartY, drawCircleDragY)
            );

            if (!drawCircleStretchXY) {
                normalizeWidePixelCircleBoundsFromTopLeft(b);
            }

            int cx = (b.x0 + b.x1) / 2;
            int cy = (b.y0 + b.y1) / 2;
            int rx = Math.max(0, (b.x1 - b.x0) / 2);
            int ry = Math.max(0, (b.y1 - b.y0) / 2);

            // Zero radii draw nothing, matching the early return in applyCurrentDrawCircle.
            if (rx > 0 || ry > 0) {
                boolean[][] fillMask = buildRotatedCircleFillMask(160, 200, cx, cy, rx, ry, drawCirclePreviewAngleDeg);
                boolean[][] previewMask = drawCircleFill
                        ? fillMask
                        : buildRotatedCircleOutlineMask(160, 200, cx, cy, rx, ry, drawCirclePreviewAngleDeg, drawCircleThickness, fillMask);

                for (int yy = 0; yy < 200; yy++) {
                    for (int xx = 0; xx < 160; xx++) {
                        if (!previewMask[yy][xx]) continue;
                        int sx = offX + (int) Math.floor(xx * scaleX);
                        int sy = offY + (int) Math.floor(yy * scaleY);
                        int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                        int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                        g2.fillRect(sx, sy, sw, sh);
                    }
                }
            }
            g2.dispose();
        }

        // Rotated box preview while the angle dialog is open.
        if (drawBoxModeActive && drawBoxAnglePreviewActive
                && drawBoxStartX >= 0 && drawBoxStartY >= 0
                && drawBoxDragX >= 0 && drawBoxDragY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(new Color(0, 255, 0, 180));

            int x0 = Math.min(drawBoxStartX, drawBoxDragX), y0 = Math.min(drawBoxStartY, drawBoxDragY);
            int x1 = Math.max(drawBoxStartX, drawBoxDragX), y1 = Math.max(drawBoxStartY, drawBoxDragY);

            if (!drawBoxStretchXY) {
                Rectangle r = normalizeDisplaySquareBoxFromTopLeft(x0, y0, x1, y1);
                x0 = r.x;
                y0 = r.y;
                x1 = r.x + r.width;
                y1 = r.y + r.height;
            }

            int cx = (x0 + x1) / 2;
            int cy = (y0 + y1) / 2;
            int rx = Math.max(0, (x1 - x0) / 2);
            int ry = Math.max(0, (y1 - y0) / 2);

            if (rx > 0 || ry > 0) {
                boolean[][] fillMask = buildRotatedBoxFillMask(160, 200, cx, cy, rx, ry, drawBoxPreviewAngleDeg);
                boolean[][] previewMask = drawBoxFill
                        ? fillMask
                        : buildRotatedBoxOutlineMask(160, 200, cx, cy, rx, ry, drawBoxPreviewAngleDeg, drawBoxThickness, fillMask);

                for (int yy = 0; yy < 200; yy++) {
                    for (int xx = 0; xx < 160; xx++) {
                        if (!previewMask[yy][xx]) continue;
                        int sx = offX + (int) Math.floor(xx * scaleX);
                        int sy = offY + (int) Math.floor(yy * scaleY);
                        int sw = Math.max(1, (int) Math.ceil((xx + 1) * scaleX) - (int) Math.floor(xx * scaleX));
                        int sh = Math.max(1, (int) Math.ceil((yy + 1) * scaleY) - (int) Math.floor(yy * scaleY));
                        g2.fillRect(sx, sy, sw, sh);
                    }
                }
            }
            g2.dispose();
        }


        // Paste preview shows each stamp pixel in its stored colour, placed by the anchor at the
        // preview centre.
        if (pasteModeActive && clipboardStamp != null && pastePreviewCenterX >= 0 && pastePreviewCenterY >= 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            for (int sy = 0; sy < clipboardStamp.height; sy++) {
                for (int sx = 0; sx < clipboardStamp.width; sx++) {
                    if (!clipboardStamp.mask[sy][sx]) continue;
                    int tx = pastePreviewCenterX + sx - clipboardStamp.anchorX;
                    int ty = pastePreviewCenterY + sy - clipboardStamp.anchorY;
                    if (tx < 0 || tx >= 160 || ty < 0 || ty >= 200) continue;

                    // Alpha 170 lets the picture show through the preview.
                    Color baseCol = Plus4Palette.getColor(clipboardStamp.color[sy][sx] & 0xFF);
                    Color previewCol = new Color(baseCol.getRed(), baseCol.getGreen(), baseCol.getBlue(), 170);
                    g2.setColor(previewCol);

                    int px0 = offX + (int) Math.floor(tx * scaleX);
                    int py0 = offY + (int) Math.floor(ty * scaleY);
                    int pw = Math.max(1, (int) Math.ceil((tx + 1) * scaleX) - (int) Math.floor(tx * scaleX));
                    int ph = Math.max(1, (int) Math.ceil((ty + 1) * scaleY) - (int) Math.floor(ty * scaleY));
                    g2.fillRect(px0, py0, pw, ph);
                }
            }
            g2.dispose();
        }

        // A finished selection is filled with a pulsing colour; one in progress shows an outline
        // rectangle or the freehand stroke in the preview colour.
        if (toolSelectionActive || toolSelectionReady) {
            Graphics2D g2 = (Graphics2D) g.create();

            if (toolSelectionReady) {
                // Pulse the selection alpha around its configured value.
                float s = (float) Math.sin(toolPulsePhase * Math.PI * 2.0);
                int baseA = cfgSelectionColor.getAlpha();
                int a = baseA + (int) (50f * s);
                if (a < 20) a = 20;
                if (a > 255) a = 255;

                g2.setColor(new Color(cfgSelectionColor.getRed(), cfgSelectionColor.getGreen(), cfgSelectionColor.getBlue(), a));

                if (toolSelectionType == ToolSelectionType.RECTANGLE && toolRectHas) {
                    int x0 = Math.max(0, toolRectX0), y0 = Math.max(0, toolRectY0);
                    int x1 = Math.min(159, toolRectX1), y1 = Math.min(199, toolRectY1);
                    for (int y = y0; y <= y1; y++) {
                        for (int x = x0; x <= x1; x++) {
                            int sx = offX + (int) Math.floor(x * scaleX);
                            int sy = offY + (int) Math.floor(y * scaleY);
                            int sw = Math.max(1, (int) Math.ceil((x + 1) * scaleX) - (int) Math.floor(x * scaleX));
                            int sh = Math.max(1, (int) Math.ceil((y + 1) * scaleY) - (int) Math.floor(y * scaleY));
                            g2.fillRect(sx, sy, sw, sh);
                        }
                    }
                } else if (toolFreehandMask != null) {
                    paintToolFreehandStrokePreview(g2, offX, offY, scaleX, scaleY);
                }
            } else {
                // In-progress rectangles are drawn as outlines so the picture under them stays
                // visible while dragging.
                g2.setColor(cfgSelectionPreviewColor);
                if (toolSelectionType == ToolSelectionType.RECTANGLE && toolRectHas) {
                    int x0 = Math.max(0, toolRectX0), y0 = Math.max(0, toolRectY0);
                    int x1 = Math.min(159, toolRectX1), y1 = Math.min(199, toolRectY1);
                    int sx0 = offX + (int) Math.floor(x0 * scaleX), sy0 = offY + (int) Math.floor(y0 * scaleY);
                    int sx1 = offX + (int) Math.ceil((x1 + 1) * scaleX), sy1 = offY + (int) Math.ceil((y1 + 1) * scaleY);
                    int rw = Math.max(1, sx1 - sx0), rh = Math.max(1, sy1 - sy0);
                    g2.drawRect(sx0, sy0, rw - 1, rh - 1);
                } else if (toolSelectionType == ToolSelectionType.FREEHAND) {
                    paintToolFreehandStrokePreview(g2, offX, offY, scaleX, scaleY);
                }
            }
            g2.dispose();
        }
    }
}
