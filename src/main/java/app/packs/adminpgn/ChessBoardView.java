/*
 * Draws an interactive chess board and turns presses on it into piece selection, moves and board
 * edits for the owning PrincipalActivity. onDraw paints, layer by layer, flat colours or tiled
 * textures, legal-move guide marks, selection outlines, pieces as two stacked font glyphs,
 * coordinate labels, and four kinds of arrow: the main move arrow plus opening, variant and
 * analysis arrows parsed from "rank,file,rank,file" strings. onTouchEvent hit-tests the square
 * bounds that onDraw laid out, then edits the activity's edit board, selects a variant, or runs a
 * select-then-target state machine that asks the activity to check and make the move. Static
 * helpers let the activity load positions, set arrow move lists, mark the last move, flip the
 * board and change colours; several of them end with invalidate so the next frame shows the
 * change.
 */
package app.packs.adminpgn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

public final class ChessBoardView extends View {

    /**
     * Owner whose position, history and move helpers the touch handler calls; flipBoard and the
     * edit path also reach this view again through activity.boardView.
     */
    final PrincipalActivity activity;
    /**
     * Board origin inside the view and the side of one square in pixels; the offsets stay 0 in
     * this class, and squareSize is recomputed on every onDraw from the view size and boardMargin.
     */
    private int boardOffsetX = 0, boardOffsetY = 0, squareSize = 0;
    /**
     * When true, files and ranks are mirrored so rank 8 is at the bottom and file h at the left;
     * every square-position helper reads it.
     */
    boolean flipped = false;
    boolean flipPending = false;
    Rect squareBounds = new Rect();
    Rect selectionOutlineRect = new Rect();
    Rect guideRect = new Rect();
    Paint mainArrowPaint = new Paint();
    Paint mainArrowHeadPaint = new Paint();
    Paint analysisArrowPaint = new Paint();
    Paint analysisArrowHeadPaint = new Paint();
    Paint variantArrowPaint = new Paint();
    Paint variantArrowHeadPaint = new Paint();
    Paint openingArrowPaint = new Paint();
    Paint openingArrowHeadPaint = new Paint();
    Paint borderPaint = new Paint();
    Paint selectionOutlinePaint = new Paint();
    Paint guideSquarePaint = new Paint();
    Paint blackPiecePaint = new Paint();
    Paint symbolPaint = new Paint();
    Paint whitePiecePaint = new Paint();
    Paint labelPaint = new Paint();
    /**
     * Piece letters indexed [rank][file] with rank 1 at index 0: uppercase white, lowercase black,
     * "v" for an empty square, as setStartingPosition and loadBoard fill it.
     */
    String[][] board = new String[8][8];
    /**
     * Maps a board letter to the text drawn in the piece font: uppercase white, lowercase black, a
     * lowercase letter plus "t" for the background glyph layered under a piece, and "v" to the
     * empty string so an empty square draws nothing.
     */
    HashMap pieceSymbols = new HashMap();
    /**
     * Indices into squares, in its [file][rank] order. -1 means none. Reads from board swap them,
     * as board[selectedRank][selectedFile].
     */
    int selectedFile = -1, selectedRank = -1, targetFile = -1, targetRank = -1;
    /**
     * Scratch indices parsed from the analysis move strings during onDraw.
     */
    private int primaryFromCol = -1, primaryFromRow = -1, primaryToCol = -1, primaryToRow = -1;
    /**
     * Scratch indices that the opening and variant loops in onDraw both overwrite while parsing
     * their move strings.
     */
    private int secondaryFromCol = -1, secondaryFromRow = -1, secondaryToCol = -1, secondaryToRow = -1;
    /**
     * Press state: 0 nothing chosen, 1 a piece of the side to move is chosen, 2 a target square
     * was pressed, and it stays 2 after a successful move. onDraw reads it to decide outlines and
     * whether the main arrow shows.
     */
    int interactionState = 0;
    /**
     * Analysis shaft and head paths are reused objects, one per arrow slot; setCantTotalFlechas
     * creates them, and onDraw resets and refills them instead of allocating new ones.
     */
    ArrayList analysisPaths = new ArrayList();
    ArrayList analysisHeadPaths = new ArrayList();
    /**
     * Variant and opening paths are rebuilt from new Path objects on every draw; these lists only
     * hold the objects of the current frame.
     */
    ArrayList variantPaths = new ArrayList();
    ArrayList variantHeadPaths = new ArrayList();
    ArrayList openingPaths = new ArrayList();
    ArrayList openingHeadPaths = new ArrayList();
    Point selectedPoint = new Point();
    Point targetPoint = new Point();
    Point analysisFrom = new Point();
    Point analysisTo = new Point();
    Point variantFrom = new Point();
    Point variantTo = new Point();
    Point openingFrom = new Point();
    Point openingTo = new Point();
    Point extraPointA = new Point();
    Point extraPointB = new Point();
    /**
     * Move lists hold strings "fromRank,fromFile,toRank,toFile" with rank 0 meaning rank 1; each
     * has a parallel copy that the setters fill with the same entries.
     */
    ArrayList analysisMoves = new ArrayList(0);
    ArrayList analysisMovesCopy = new ArrayList(0);
    ArrayList variantMoves = new ArrayList(0);
    ArrayList variantMovesCopy = new ArrayList(0);
    ArrayList openingMoves = new ArrayList(0);
    ArrayList openingMovesCopy = new ArrayList(0);
    boolean ready = true;
    boolean analysisChanged = false;
    boolean variantsChanged = false;
    boolean openingChanged = false;
    /**
     * Last list fetched by highlightLegalMoves; clearLegalMoveMarks walks it to unmark exactly the
     * squares that were marked.
     */
    ArrayList legalMoves = new ArrayList();
    Rect borderRect = new Rect();
    Canvas darkTileCanvas = new Canvas();
    Canvas lightTileCanvas = new Canvas();
    Rect darkTileBounds = new Rect();
    Rect lightTileBounds = new Rect();
    Rect boardShadowRect = new Rect();
    /**
     * Off-screen copies of the two textures at full or margin-reduced size, allocated only while
     * needsTileRebuild is set; onDraw copies board-sized and square-sized regions out of them.
     */
    Bitmap darkTileBitmap;
    Bitmap lightTileBitmap;
    Rect squareRect = new Rect();
    int cellX, cellY;
    int savedRow = -1, savedCol = -1;
    /**
     * When set, presses edit the activity's edit board instead of selecting or moving pieces;
     * drawing is unchanged.
     */
    boolean boardEditMode = false;
    /**
     * Per-square state indexed [file][rank], the reverse of board: the screen bounds used for
     * hit-testing, the outline flag and the guide-mark flag.
     */
    BoardSquare[][] squares = new BoardSquare[8][8];
    private boolean drawingInProgress;
    /**
     * guideType chooses which of the from and target squares stay outlined and when the main arrow
     * is drawn; onDraw tests values 1 to 7.
     */
    int guideType, mainArrowColor, analysisArrowColor, guideSquareColor, variantArrowColor, openingArrowColor;
    int coordinateColor;
    int arrowWidth;
    /**
     * boardMargin is the blank frame around the board in pixels; arrowCount is how many analysis
     * moves get arrows and must not exceed the number of analysis path slots.
     */
    int boardMargin, variantCount, openingCount, arrowCount;
    private Typeface pieceTypeface;
    /**
     * Angle between each barb of an arrow head and the shaft, in radians; arrowHeadSize is the
     * barb length in pixels.
     */
    double arrowAngle;
    int arrowHeadSize;
    Path mainArrowPath = new Path();
    Path mainArrowHeadPath = new Path();
    Path analysisTempPath = new Path();
    Path analysisTempHeadPath = new Path();
    Path spareArrowPath = new Path();
    Path spareArrowHeadPath = new Path();
    Path currentArrowPath;
    /**
     * Number of analysis path slots set by setCantTotalFlechas; onDraw resets that many before
     * drawing.
     */
    int totalArrows;
    boolean showGuideHelp;
    /**
     * Shaft end point returned by arrowHeadMidpoint for the arrow being drawn.
     */
    Point tempPoint;
    /**
     * boardImage -1 means flat square colours; 0 or more means textured tiles loaded by
     * setBoardTexture. borderStyle also picks the border colour and which texture lands on which
     * squares.
     */
    int boardImage, borderStyle, darkBoardResId, lightBoardResId, lightSquareColor, darkSquareColor, symbolColor, blackPieceColor;
    BitmapDrawable darkTileDrawable, lightTileDrawable;
    Bitmap darkTileImage, lightTileImage;
    int viewWidth, viewHeight;
    /**
     * While set, onDraw allocates the two texture bitmaps at the current canvas size; onDraw
     * clears it after the first textured frame.
     */
    boolean needsTileRebuild = true;
    /**
     * While set, onDraw recomputes every square's bounds; flipBoard sets it because flipping moves
     * every square on screen.
     */
    boolean needsSquareRebuild = true;

    /**
     * Sets default colours, widths and paints, loads the piece font, fills the symbol table,
     * places the starting position and creates the square objects; textures start off with
     * boardImage -1.
     */
    public ChessBoardView(PrincipalActivity activity, Context context) {
        super(context, null);
        this.activity = activity;
        setFocusable(true);
        this.drawingInProgress = false;
        this.guideType = 2;
        this.mainArrowColor = Color.RED;
        // setColorFlechaPrincipal gives the shaft and head translucent colours, but the lines
        // below set both paints back to the opaque mainArrowColor, so the translucency applies
        // only from the next call.
        this.setColorFlechaPrincipal(this.mainArrowColor);
        this.coordinateColor = Color.RED;
        this.arrowWidth = 8;
        // Several setStrokeWidth calls below override the 90 and 70 percent scaling this applies:
        // the analysis shaft and the variant head go back to full width and the analysis and
        // opening heads to 1, until setGrosorFlechas runs again.
        this.setGrosorFlechas(this.arrowWidth);
        this.mainArrowPaint.setStrokeWidth(this.arrowWidth);
        this.mainArrowPaint.setStyle(Paint.Style.STROKE);
        this.mainArrowPaint.setAntiAlias(true);
        this.mainArrowPaint.setColor(this.mainArrowColor);
        this.mainArrowHeadPaint.setStrokeWidth(1.0f);
        this.mainArrowHeadPaint.setStyle(Paint.Style.FILL);
        this.mainArrowHeadPaint.setAntiAlias(true);
        this.mainArrowHeadPaint.setColor(this.mainArrowColor);
        this.analysisArrowColor = 0xFF8040FF;
        this.analysisArrowPaint.setStrokeWidth(this.arrowWidth);
        this.analysisArrowPaint.setStyle(Paint.Style.STROKE);
        this.analysisArrowPaint.setAntiAlias(true);
        this.analysisArrowHeadPaint.setStrokeWidth(1.0f);
        this.analysisArrowHeadPaint.setStyle(Paint.Style.FILL);
        this.analysisArrowHeadPaint.setAntiAlias(true);
        this.variantArrowColor = Color.GREEN;
        this.variantArrowPaint.setStrokeWidth(this.arrowWidth);
        this.variantArrowPaint.setStyle(Paint.Style.STROKE);
        this.variantArrowPaint.setAntiAlias(true);
        // Variant heads are stroked open V shapes, not filled triangles like the other heads, so
        // their stroke width is what makes them visible.
        this.variantArrowHeadPaint.setStrokeWidth(this.arrowWidth);
        this.variantArrowHeadPaint.setStyle(Paint.Style.STROKE);
        this.variantArrowHeadPaint.setAntiAlias(true);
        this.openingArrowColor = Color.GREEN;
        this.openingArrowPaint.setStrokeWidth(this.arrowWidth);
        this.openingArrowPaint.setStyle(Paint.Style.STROKE);
        this.openingArrowPaint.setAntiAlias(true);
        this.openingArrowHeadPaint.setStrokeWidth(1.0f);
        this.openingArrowHeadPaint.setStyle(Paint.Style.FILL);
        this.openingArrowHeadPaint.setAntiAlias(true);
        this.variantCount = 0;
        this.openingCount = 0;
        this.borderPaint.setStrokeWidth(2.0f);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(0xFFCEADA7);
        this.boardMargin = 0;
        this.selectionOutlinePaint.setStrokeWidth(4.0f);
        this.selectionOutlinePaint.setStyle(Paint.Style.STROKE);
        this.selectionOutlinePaint.setColor(this.mainArrowColor);
        this.guideSquareColor = 0xFF8040FF;
        this.setColorGuiaAyudaJugadasTablero(this.guideSquareColor);
        this.guideSquarePaint.setStrokeWidth(4.0f);
        this.guideSquarePaint.setStyle(Paint.Style.STROKE);
        this.guideSquarePaint.setColor(this.guideSquareColor);
        // Both piece paints and the background paint share this asset font, so every text in
        // pieceSymbols is drawn through it.
        this.pieceTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/ChessMeridaUnicode_negras_total.ttf");
        this.symbolPaint.setTypeface(this.pieceTypeface);
        this.symbolPaint.setColor(Color.BLACK);
        this.symbolPaint.setTextAlign(Paint.Align.CENTER);
        this.symbolPaint.setAntiAlias(true);
        this.whitePiecePaint.setTypeface(this.pieceTypeface);
        this.whitePiecePaint.setTextAlign(Paint.Align.CENTER);
        this.whitePiecePaint.setAntiAlias(true);
        this.blackPiecePaint.setTypeface(this.pieceTypeface);
        this.blackPiecePaint.setTextAlign(Paint.Align.CENTER);
        this.blackPiecePaint.setAntiAlias(true);
        this.labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.pieceSymbols.put("P", "\u2659");
        this.pieceSymbols.put("N", "\u2658");
        this.pieceSymbols.put("B", "\u2657");
        this.pieceSymbols.put("R", "\u2656");
        this.pieceSymbols.put("Q", "\u2655");
        this.pieceSymbols.put("K", "\u2654");
        this.pieceSymbols.put("p", "\u265F");
        this.pieceSymbols.put("n", "\u265E");
        this.pieceSymbols.put("b", "\u265D");
        this.pieceSymbols.put("r", "\u265C");
        this.pieceSymbols.put("q", "\u265B");
        this.pieceSymbols.put("k", "\u265A");
        // Keys ending in "t" are looked up from the lowercased board letter in onDraw, so both
        // colours share the same background glyph.
        this.pieceSymbols.put("pt", "\u2665");
        this.pieceSymbols.put("nt", "\u2664");
        this.pieceSymbols.put("bt", "\u2663");
        this.pieceSymbols.put("rt", "\u2662");
        this.pieceSymbols.put("qt", "\u2661");
        this.pieceSymbols.put("kt", "\u2660");
        // "v" marks an empty square, so drawing its glyph draws nothing.
        this.pieceSymbols.put("v", "");
        // Barbs sit 30 degrees each side of the shaft and are 30 pixels long until
        // setTamPuntaFlecha changes the length.
        this.arrowAngle = Math.toRadians(30.0);
        this.arrowHeadSize = 30;
        this.mainArrowPath = new Path();
        this.mainArrowHeadPath = new Path();
        this.analysisTempPath = new Path();
        this.analysisTempHeadPath = new Path();
        this.spareArrowPath = new Path();
        this.spareArrowHeadPath = new Path();
        // -1,-1 marks that no point has been computed yet.
        this.selectedPoint.set(-1, -1);
        this.targetPoint.set(-1, -1);
        // One analysis arrow by default; onDraw needs analysisPaths to hold at least arrowCount
        // entries, which initArrowPaths provides.
        this.arrowCount = 1;
        // board holds the initial position until a position is loaded.
        this.setStartingPosition();
        this.boardImage = -1;
        this.borderStyle = -1;
        this.darkBoardResId = -1;
        this.lightBoardResId = -1;
        // Flat colours used while boardImage is -1.
        this.lightSquareColor = 0xFFFFF0F0;
        this.darkSquareColor = 0xFF408008;
        this.symbolColor = 0xFFF0F0F0;
        this.blackPieceColor = Color.BLACK;
        // Force the first onDraw to allocate tile bitmaps and lay out square bounds; createSquares
        // has to run before any draw because onDraw indexes squares without a null check.
        this.needsTileRebuild = true;
        this.needsSquareRebuild = true;
        this.createSquares();
    }

    /**
     * Only the state is reset; outline flags, guide marks and the chosen squares stay as they are,
     * unlike clearSelection.
     */
    static void resetInteractionState(ChessBoardView view) {
        view.interactionState = 0;
    }

    /**
     * Fills squares in [file][rank] order, passing the file and rank to each square.
     */
    private void createSquares() {
        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                this.squares[i][j] = new BoardSquare(i, j);
            }
        }
    }

    /**
     * Paints one frame in layers, each over the last: texture or flat background, border, square
     * fills with guide marks, outlines, pieces and labels, then the main, opening, variant and
     * analysis arrows. It also lays out square bounds when asked, and those bounds drive touch
     * hit-testing.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        this.viewWidth = this.getWidth();
        this.viewHeight = this.getHeight();

        // The margin is forced even and the field itself changes, so 7 becomes 6 and stays 6.
        if(this.boardMargin % 2 != 0) {
            this.boardMargin--;
        }

        // Largest whole square that fits both ways inside the margin: width 800, height 900 and
        // margin 20 give min(760/8, 860/8) = min(95, 107) = 95.
        this.squareSize = Math.min((this.viewWidth - this.boardMargin * 2) / 8, (this.viewHeight - this.boardMargin * 2) / 8);
        // Offsets are zeroed every frame; positions add boardMargin instead.
        this.boardOffsetX = 0;
        this.boardOffsetY = 0;

        // Texture path; it needs darkTileDrawable and lightTileDrawable, which setBoardTexture
        // creates whenever boardImage is 0 or more.
        if(this.boardImage >= 0) {
            // borderStyle below 4 tiles the texture over the whole canvas, otherwise only inside
            // the margin.
            if(this.borderStyle < 4) {
                this.darkTileBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                this.darkTileBounds.set(this.boardMargin, this.boardMargin, canvas.getWidth() - this.boardMargin, canvas.getHeight() - this.boardMargin);
            }

            this.darkTileDrawable.setBounds(this.darkTileBounds);

            // The dark bitmap is full canvas size when the margin is under 4 pixels, and one
            // margin smaller in each direction otherwise.
            if(this.needsTileRebuild) {
                if(this.boardMargin < 4) {
                    this.darkTileBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                } else {
                    this.darkTileBitmap = Bitmap.createBitmap(canvas.getWidth() - this.boardMargin, canvas.getHeight() - this.boardMargin, Bitmap.Config.ARGB_8888);
                }

                this.darkTileCanvas.setBitmap(this.darkTileBitmap);
            }

            // The dark texture goes both into the off-screen bitmap and straight onto the canvas.
            this.darkTileDrawable.draw(this.darkTileCanvas);
            this.darkTileDrawable.draw(canvas);

            if(this.borderStyle < 4) {
                this.lightTileBounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
            } else {
                this.lightTileBounds.set(this.boardMargin, this.boardMargin, canvas.getWidth() - this.boardMargin, canvas.getHeight() - this.boardMargin);
            }

            this.lightTileDrawable.setBounds(this.lightTileBounds);

            if(this.needsTileRebuild) {
                if(this.borderStyle < 4) {
                    // The light bitmap's size follows borderStyle, not the margin, and it takes
                    // the decoded texture's pixel config.
                    this.lightTileBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), this.lightTileDrawable.getBitmap().getConfig());
                } else {
                    this.lightTileBitmap = Bitmap.createBitmap(canvas.getWidth() - this.boardMargin, canvas.getHeight() - this.boardMargin, this.lightTileDrawable.getBitmap().getConfig());
                }

                this.lightTileCanvas.setBitmap(this.lightTileBitmap);
            }

            this.lightTileDrawable.draw(this.lightTileCanvas);
            // Drawn over the same area, the light texture covers the dark one on screen; it stays
            // visible only outside boardShadowRect, because the board area is repainted from the
            // bitmaps just below.
            this.lightTileDrawable.draw(canvas);

            // Cleared only after both bitmaps exist, so later frames redraw the textures into the
            // same bitmaps.
            if(this.needsTileRebuild) {
                this.needsTileRebuild = false;
            }

            // With a wide margin, more than a third of one eighth of the width (over 33 px at
            // width 800), the dark patch reaches 2 px past the board as a frame; with a narrow one
            // it stops 2 px inside the board.
            if(this.boardMargin > this.viewWidth / 8 / 3) {
                this.boardShadowRect.set(this.boardMargin - 2, this.boardMargin - 2, this.boardMargin + this.squareSize * 8 + 2, this.boardMargin + this.squareSize * 8 + 2);
            } else {
                this.boardShadowRect.set(this.boardMargin + 2, this.boardMargin + 2, this.boardMargin + this.squareSize * 8 - 2, this.boardMargin + this.squareSize * 8 - 2);
            }

            // Source and destination are the same rectangle, so the dark texture is copied onto
            // the board area in place.
            canvas.drawBitmap(this.darkTileBitmap, this.boardShadowRect, this.boardShadowRect, null);

            // squareRect reaches one pixel past the square on the right and bottom, so
            // neighbouring light cells overlap by a pixel.
            for(int i=0; i<8; i++) {
                for(int j=0; j<8; j++) {
                    this.cellX = this.getSquareLeft(i) + this.boardMargin;
                    this.cellY = this.getSquareTop(j) + this.boardMargin;
                    this.squareRect.set(this.cellX, this.cellY, this.cellX + this.squareSize + 1, this.cellY + this.squareSize + 1);
                    // Which squares get the light-tile bitmap depends on borderStyle. For 3 and
                    // above it goes where file and rank parity differ; for 2 and below it goes
                    // where they match. setBoardTexture swaps the two resources under the same
                    // test, so both branches put the same resource on the same squares.
                    if (this.borderStyle != 2 && this.borderStyle > 1) {
                        if (((i % 2 == 0) != (j % 2 == 0))) {
                            canvas.drawBitmap(this.lightTileBitmap, this.squareRect, this.squareRect, null);
                        }
                    } else if (((i % 2 == 0) == (j % 2 == 0))) {
                        canvas.drawBitmap(this.lightTileBitmap, this.squareRect, this.squareRect, null);
                    }
                }
            }

            // Flat fills become transparent so the per-square drawRect below leaves the texture
            // visible; setBoardColors sets real colours again.
            this.lightSquareColor = Color.TRANSPARENT;
            this.darkSquareColor = Color.TRANSPARENT;
        }

        // Flat mode with a wide margin gets a 2 px outline one pixel outside the board;
        // borderStyle 2 uses the light colour, every other value the dark one.
        if(this.boardImage == -1 && this.boardMargin > this.viewWidth / 8 / 3) {
            if(this.borderStyle == 2) {
                this.borderPaint.setColor(this.lightSquareColor);
            } else {
                this.borderPaint.setColor(this.darkSquareColor);
            }

            this.borderPaint.setStrokeWidth(2.0f);
            this.borderRect.set(this.boardMargin - 1, this.boardMargin - 1, this.boardMargin + this.squareSize * 8 + 1, this.boardMargin + this.squareSize * 8 + 1);

            canvas.drawRect(this.borderRect, this.borderPaint);
        }

        // Narrow margin: labels start at a square's lower-left corner inside the board; wide
        // margin: labels are centred in the margin.
        if(this.boardMargin <= this.viewWidth / 8 / 3) {
            this.labelPaint.setTextAlign(Paint.Align.LEFT);
        } else {
            this.labelPaint.setTextAlign(Paint.Align.CENTER);
        }

        // Bounds are recomputed only when asked; otherwise squares keep the layout of the last
        // rebuild, which is also what presses are matched against.
        if(this.needsSquareRebuild) {
            for(int i=0; i<8; i++) {
                for(int j=0; j<8; j++) {
                    this.cellX = this.getSquareLeft(i) + this.boardMargin;
                    this.cellY = this.getSquareTop(j) + this.boardMargin;
                    // A new Rect for each square, since each square keeps the reference; reusing
                    // one Rect would leave all 64 squares sharing the last bounds.
                    this.squareBounds = new Rect(this.cellX, this.cellY, this.cellX + this.squareSize, this.cellY + this.squareSize);
                    this.squares[i][j].bounds = this.squareBounds;
                }
            }

            this.needsSquareRebuild = false;
        }

        // Glyphs take 90% and labels 40% of a square, floored: a 95 px square gives 85 px pieces
        // and 38 px labels.
        int pieceFontSize = this.squareSize * 90 / 100;
        int labelFontSize = this.squareSize * 40 / 100;

        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                BoardSquare square = this.squares[i][j];
                // The square's own paint gets the dark or light colour on every frame, so a colour
                // change shows on the next draw; with a texture both colours are transparent.
                square.paint.setColor(square.isDark() ? this.darkSquareColor : this.lightSquareColor);
                canvas.drawRect(square.bounds, square.paint);

                // Guide marks are drawn only where highlightLegalMoves set guideMarked.
                if(this.board[i][j] != null && !this.board[i][j].equals("") && this.squares[i][j].guideMarked) {
                    // Stroke is 6% of a square plus one, inset by half the stroke so it stays
                    // inside the square: 95 px gives round(5.7) = 6, stroke 7, inset 3.
                    int guideWidth = Math.round(this.squareSize * 6.0f / 100.0f);
                    int squareX = this.getSquareLeft(i) + this.boardMargin;
                    int squareY = this.getSquareTop(j) + this.boardMargin;
                    this.guideSquarePaint.setStrokeWidth(guideWidth+1);
                    this.guideRect.set(squareX + (guideWidth+1)/2, squareY + (guideWidth+1)/2, squareX + this.squareSize - (guideWidth+1)/2, squareY + this.squareSize - (guideWidth+1)/2);
                    canvas.drawRect(this.guideRect, this.guideSquarePaint);
                }

                // Empty squares hold "v" and still enter this block, which matters because the
                // coordinate labels are drawn inside it; an empty string stays out, since
                // "PNBRQK".indexOf("") is 0 and pieceSymbols has no "" key.
                if(this.board[i][j] != null && !this.board[i][j].equals("")) {
                    // After a move attempt (state 2) the from square stays outlined only for guide
                    // types 3 and 7 and loses its outline for 2, 5 and 6; other types leave the
                    // flag as it was.
                    if(this.interactionState == 2 && i == this.selectedFile && j == this.selectedRank) {
                        if(this.guideType == 2 || this.guideType == 5 || this.guideType == 6) {
                            this.squares[i][j].selected = false;
                        } else if(this.guideType == 3 || this.guideType == 7) {
                            this.squares[i][j].selected = true;
                        }
                    }

                    // The target square is outlined for every guide type except 1 and 5.
                    if(this.interactionState == 2 && i == this.targetFile && j == this.targetRank) {
                        if(this.guideType == 5 || this.guideType == 1) {
                            this.squares[i][j].selected = false;
                        } else {
                            this.squares[i][j].selected = true;
                        }
                    }

                    // In state 0, types above 3 drop both outlines, type 2 drops the from outline
                    // and type 3 keeps it; lower types are left alone. These writes persist into
                    // later frames.
                    if(this.interactionState == 0 && ((i == this.selectedFile && j == this.selectedRank) || (i == this.targetFile && j == this.targetRank))) {
                        if(this.guideType > 3) {
                            this.squares[i][j].selected = false;
                        } else if(i == this.selectedFile && j == this.selectedRank) {
                            if(this.guideType == 2) {
                                this.squares[i][j].selected = false;
                            } else if(this.guideType == 3) {
                                this.squares[i][j].selected = true;
                            }
                        }
                    }

                    // Outlines show for guide types 2, 3 and 5 and above; types 0, 1 and 4 show
                    // one only while a piece is being chosen (state 1). With type 2 after a move,
                    // only the target square is outlined.
                    if(this.squares[i][j].selected && ((this.guideType > 1 && this.guideType != 4) || this.interactionState == 1)) {
                        int outlineWidth = Math.round(this.squareSize * 6.0f / 100.0f);
                        int outlineX = this.getSquareLeft(i) + this.boardMargin;
                        int outlineY = this.getSquareTop(j) + this.boardMargin;
                        this.selectionOutlinePaint.setStrokeWidth(outlineWidth);
                        // Inset by half the stroke width so the outline stays inside the square.
                        this.selectionOutlineRect.set(outlineX + outlineWidth/2, outlineY + outlineWidth/2, outlineX + this.squareSize - outlineWidth/2, outlineY + this.squareSize - outlineWidth/2);
                        canvas.drawRect(this.selectionOutlineRect, this.selectionOutlinePaint);
                    }

                    this.whitePiecePaint.setTextSize(pieceFontSize);
                    this.blackPiecePaint.setTextSize(pieceFontSize);
                    this.symbolPaint.setTextSize(pieceFontSize);

                    boolean isWhitePiece = false;
                    int textCenterX = this.squareSize / 2;
                    int textBaselineOffset;

                    // Piece lookups switch to board[j][i], board's [rank][file] order. The
                    // baseline centres the glyph vertically: half the square minus the midpoint of
                    // ascent (negative) and descent, so 47 - (-70 + 20) / 2 = 72.
                    if("PNBRQK".indexOf(this.board[j][i]) >= 0) {
                        isWhitePiece = true;
                        textBaselineOffset = (int)((float)(this.squareSize / 2) - (this.symbolPaint.descent() + this.symbolPaint.ascent()) / 2.0f);
                    } else {
                        textBaselineOffset = (int)((float)(this.squareSize / 2) - (this.blackPiecePaint.descent() + this.blackPiecePaint.ascent()) / 2.0f);
                    }

                    // The background glyph fills the piece shape before the piece itself is drawn
                    this.symbolPaint.setColor(this.symbolColor);
                    String symbolText = "";

                    // The background glyph is chosen by the lowercased letter; "v" and any other
                    // letter keep the empty string.
                    if(this.board[j][i].toLowerCase(Locale.US).equals("p")) {
                        symbolText = (String)this.pieceSymbols.get("pt");
                    } else if(this.board[j][i].toLowerCase(Locale.US).equals("n")) {
                        symbolText = (String)this.pieceSymbols.get("nt");
                    } else if(this.board[j][i].toLowerCase(Locale.US).equals("b")) {
                        symbolText = (String)this.pieceSymbols.get("bt");
                    } else if(this.board[j][i].toLowerCase(Locale.US).equals("r")) {
                        symbolText = (String)this.pieceSymbols.get("rt");
                    } else if(this.board[j][i].toLowerCase(Locale.US).equals("q")) {
                        symbolText = (String)this.pieceSymbols.get("qt");
                    } else if(this.board[j][i].toLowerCase(Locale.US).equals("k")) {
                        symbolText = (String)this.pieceSymbols.get("kt");
                    }

                    Rect symbolBounds = this.squares[i][j].bounds;
                    canvas.drawText(symbolText, (float)(symbolBounds.left + textCenterX), (float)(symbolBounds.top + textBaselineOffset), this.symbolPaint);

                    // White pieces are drawn in fixed black over the symbolColor fill; black
                    // pieces use blackPieceColor.
                    if(isWhitePiece) {
                        this.whitePiecePaint.setColor(Color.BLACK);
                        canvas.drawText((String)this.pieceSymbols.get(this.board[j][i]), (float)(symbolBounds.left + textCenterX), (float)(symbolBounds.top + textBaselineOffset), this.whitePiecePaint);
                    } else {
                        this.blackPiecePaint.setColor(this.blackPieceColor);
                        canvas.drawText((String)this.pieceSymbols.get(this.board[j][i]), (float)(symbolBounds.left + textCenterX), (float)(symbolBounds.top + textBaselineOffset), this.blackPiecePaint);
                    }

                    // Labels go on the column and row shown at the left and bottom: file a and
                    // rank 1 normally, file h and rank 8 when flipped.
                    int borderFile = 0;
                    int borderRank = 0;

                    if(this.flipped) {
                        borderRank = 7;
                        borderFile = 7;
                    }

                    this.labelPaint.setTextSize(labelFontSize);
                    this.labelPaint.setColor(this.coordinateColor);

                    // Rank numbers run along the left column except its corner square, so j = 3
                    // draws "4"; with a wide margin x is a quarter square from the view's left
                    // edge, inside the margin.
                    if((!this.flipped && i == borderFile && j > 0) || (this.flipped && i == borderFile && j < 7)) {
                        if(this.boardMargin <= this.viewWidth / 8 / 3) {
                            canvas.drawText(String.valueOf(j + 1), (float)symbolBounds.left, (float)symbolBounds.bottom, this.labelPaint);
                        } else {
                            canvas.drawText(String.valueOf(j + 1), (float)((symbolBounds.right - symbolBounds.left) / 4), (float)(symbolBounds.top + (symbolBounds.bottom - symbolBounds.top) / 2 + labelFontSize / 2), this.labelPaint);
                        }
                    } else if((!this.flipped && j == borderRank && i > 0) || (this.flipped && j == borderRank && i < 7)) {
                        // File letters are 'a' plus the file index, so i = 2 draws "c"; they run
                        // along the bottom row except the corner, and with a wide margin they sit
                        // a quarter square below the board.
                        if(this.boardMargin <= this.viewWidth / 8 / 3) {
                            canvas.drawText(new StringBuilder(String.valueOf((char)(i + 97))).toString(), (float)symbolBounds.left, (float)symbolBounds.bottom, this.labelPaint);
                        } else {
                            canvas.drawText(new StringBuilder(String.valueOf((char)(i + 97))).toString(), (float)(symbolBounds.left + (symbolBounds.right - symbolBounds.left) / 2), (float)(symbolBounds.bottom + (symbolBounds.bottom - symbolBounds.top) / 4 + labelFontSize / 2), this.labelPaint);
                        }
                    } else if(j == borderRank && i == borderRank) {
                        // The corner square gets both labels: as one string, "a1" or "h8", with a
                        // narrow margin, or separately in the margin otherwise.
                        if(this.boardMargin <= this.viewWidth / 8 / 3) {
                            if(flipped) {
                                canvas.drawText("h8", (float)symbolBounds.left, (float)symbolBounds.bottom, this.labelPaint);
                            } else {
                                canvas.drawText("a1", (float)symbolBounds.left, (float)symbolBounds.bottom, this.labelPaint);
                            }
                        } else {
                            canvas.drawText(String.valueOf(j + 1), (float)((symbolBounds.right - symbolBounds.left) / 4), (float)(symbolBounds.top + (symbolBounds.bottom - symbolBounds.top) / 2 + labelFontSize / 2), this.labelPaint);
                            canvas.drawText(new StringBuilder(String.valueOf((char)(i + 97))).toString(), (float)(symbolBounds.left + (symbolBounds.right - symbolBounds.left) / 2), (float)(symbolBounds.bottom + (symbolBounds.bottom - symbolBounds.top) / 4 + labelFontSize / 2), this.labelPaint);
                        }
                    }
                }
            }
        }

        // The main arrow needs both the from and the target square.
        if(this.selectedFile != -1 && this.selectedRank != -1 && this.targetFile != -1 && this.targetRank != -1) {
            // Shown for guide type 4 unless a piece is being chosen, and for types above 4 only in
            // state 0; types up to 3 never draw it.
            if(this.guideType > 1 && ((this.guideType == 4 && this.interactionState != 1) || (this.guideType > 4 && this.interactionState == 0))) {
                // y uses 7 minus the rank so rank index 0 sits at the bottom: with 95 px squares
                // rank 0 gives 7 * 95 + 47 = 712 plus the margin. getSquareCenterX and
                // getSquareCenterY compute the same value while both offsets are 0.
                this.selectedPoint.x = this.getSquareCenterX(this.selectedFile) + this.boardMargin;
                this.selectedPoint.y = this.getSquareCenterX(7 - this.selectedRank) + this.boardMargin;
                this.targetPoint.x = this.getSquareCenterX(this.targetFile) + this.boardMargin;
                this.targetPoint.y = this.getSquareCenterY(7 - this.targetRank) + this.boardMargin;
                // Both paths are reused objects; without the reset each frame would add another
                // arrow to them.
                this.mainArrowPath.reset();
                this.mainArrowHeadPath.reset();
                this.mainArrowPath.moveTo((float)this.selectedPoint.x, (float)this.selectedPoint.y);
                // The shaft stops where the barb ends meet, so the thick stroke does not stick out
                // past the narrow tip.
                this.tempPoint = this.arrowHeadMidpoint(this.targetPoint, this.selectedPoint);
                this.mainArrowPath.lineTo((float)this.tempPoint.x, (float)this.tempPoint.y);
                canvas.drawPath(this.mainArrowPath, this.mainArrowPaint);
                this.drawMainArrowHead(canvas, this.targetPoint, this.selectedPoint);
            }
        }

        // Opening arrow paths are discarded and rebuilt on every frame.
        int openingIdx;
        for(openingIdx = 0; openingIdx < this.openingPaths.size(); ++openingIdx) {
            ((Path)this.openingPaths.get(openingIdx)).reset();
        }

        for(openingIdx = 0; openingIdx < this.openingHeadPaths.size(); ++openingIdx) {
            ((Path)this.openingHeadPaths.get(openingIdx)).reset();
        }

        this.openingPaths.clear();
        this.openingHeadPaths.clear();

        // Moves are encoded as "fromRank,fromFile,toRank,toFile"
        if(this.openingMoves.size() > 0) {
            for(openingIdx = 0; openingIdx < this.openingMoves.size(); openingIdx++) {
                String moveStr = (String)this.openingMoves.get(openingIdx);
                this.secondaryFromRow = Integer.parseInt(moveStr.split(",")[0]);
                this.secondaryFromCol = Integer.parseInt(moveStr.split(",")[1]);
                this.secondaryToRow = Integer.parseInt(moveStr.split(",")[2]);
                this.secondaryToCol = Integer.parseInt(moveStr.split(",")[3]);

                // The first arrow is drawn at alpha 178 of 255 and the second at 102; later ones
                // keep the second's colour because the paint is not changed again.
                if(openingIdx == 0) {
                    int arrowColor = Color.argb(178, Color.red(this.openingArrowColor), Color.green(this.openingArrowColor), Color.blue(this.openingArrowColor));
                    this.openingArrowPaint.setColor(arrowColor);
                    this.openingArrowHeadPaint.setColor(arrowColor);
                } else if(openingIdx == 1) {
                    int arrowColor = Color.argb(102, Color.red(this.openingArrowColor), Color.green(this.openingArrowColor), Color.blue(this.openingArrowColor));
                    this.openingArrowPaint.setColor(arrowColor);
                    this.openingArrowHeadPaint.setColor(arrowColor);
                }

                this.openingFrom.x = this.getSquareCenterX(this.secondaryFromCol) + this.boardMargin;
                this.openingFrom.y = this.getSquareCenterX(7 - this.secondaryFromRow) + this.boardMargin;
                this.openingTo.x = this.getSquareCenterX(this.secondaryToCol) + this.boardMargin;
                this.openingTo.y = this.getSquareCenterY(7 - this.secondaryToRow) + this.boardMargin;
                // A new Path for each arrow, with an empty head path appended at the same index so
                // drawOpeningArrowHead finds it.
                this.currentArrowPath = new Path();
                this.currentArrowPath.moveTo((float)this.openingFrom.x, (float)this.openingFrom.y);
                this.tempPoint = this.arrowHeadMidpoint(this.openingTo, this.openingFrom);
                this.currentArrowPath.lineTo((float)this.tempPoint.x, (float)this.tempPoint.y);
                this.openingPaths.add(this.currentArrowPath);
                canvas.drawPath(this.currentArrowPath, this.openingArrowPaint);
                this.openingHeadPaths.add(new Path());
                this.drawOpeningArrowHead(canvas, this.openingTo, this.openingFrom, openingIdx);
            }
        }

        // Head and shaft lists are filled in pairs, so variantPaths.size() bounds both reset
        // loops.
        int variantIdx;
        for(variantIdx = 0; variantIdx < this.variantPaths.size(); ++variantIdx) {
            ((Path)this.variantHeadPaths.get(variantIdx)).reset();
        }

        for(variantIdx = 0; variantIdx < this.variantPaths.size(); ++variantIdx) {
            ((Path)this.variantPaths.get(variantIdx)).reset();
        }

        this.variantPaths.clear();
        this.variantHeadPaths.clear();
        int moveIdx;
        Path variantPath;

        if(this.variantMoves.size() > 0) {
            for(moveIdx = 0; moveIdx < this.variantMoves.size(); moveIdx++) {
                String moveStr = (String)this.variantMoves.get(moveIdx);
                this.secondaryFromRow = Integer.parseInt(moveStr.split(",")[0]);
                this.secondaryFromCol = Integer.parseInt(moveStr.split(",")[1]);
                this.secondaryToRow = Integer.parseInt(moveStr.split(",")[2]);
                this.secondaryToCol = Integer.parseInt(moveStr.split(",")[3]);

                if(moveIdx == 0) {
                    int arrowColor = Color.argb(178, Color.red(this.variantArrowColor), Color.green(this.variantArrowColor), Color.blue(this.variantArrowColor));
                    this.variantArrowPaint.setColor(arrowColor);
                    this.variantArrowHeadPaint.setColor(arrowColor);
                } else if(moveIdx == 1) {
                    int arrowColor = Color.argb(102, Color.red(this.variantArrowColor), Color.green(this.variantArrowColor), Color.blue(this.variantArrowColor));
                    this.variantArrowPaint.setColor(arrowColor);
                    this.variantArrowHeadPaint.setColor(arrowColor);
                }

                this.variantFrom.x = this.getSquareCenterX(this.secondaryFromCol) + this.boardMargin;
                this.variantFrom.y = this.getSquareCenterX(7 - this.secondaryFromRow) + this.boardMargin;
                this.variantTo.x = this.getSquareCenterX(this.secondaryToCol) + this.boardMargin;
                this.variantTo.y = this.getSquareCenterY(7 - this.secondaryToRow) + this.boardMargin;
                variantPath = new Path();
                variantPath.moveTo((float)this.variantFrom.x, (float)this.variantFrom.y);
                // Variant shafts run all the way to the tip, because their heads are open strokes
                // rather than filled triangles the shaft could poke through.
                variantPath.lineTo((float)this.variantTo.x, (float)this.variantTo.y);
                this.variantPaths.add(variantPath);
                canvas.drawPath(variantPath, this.variantArrowPaint);
                this.variantHeadPaths.add(new Path());
                this.drawVariantArrowHead(canvas, this.variantTo, this.variantFrom, moveIdx);
            }
        }

        // Analysis arrows reuse slot paths: the first totalArrows slots are reset, then up to
        // arrowCount moves are drawn, so analysisPaths must hold at least the larger of
        // totalArrows and arrowCount.
        if(this.analysisMoves.size() > 0) {
            for(moveIdx = 0; moveIdx < this.totalArrows; ++moveIdx) {
                ((Path)this.analysisPaths.get(moveIdx)).reset();
                ((Path)this.analysisHeadPaths.get(moveIdx)).reset();
            }

            // With fewer moves than arrowCount only the existing moves are drawn; an empty string
            // entry leaves its slot blank.
            int moveCount = this.analysisMoves.size();

            for(moveIdx = 0; moveIdx < this.arrowCount; ++moveIdx) {
                if(moveCount > moveIdx) {
                    String moveStr = (String)this.analysisMoves.get(moveIdx);

                    if(!moveStr.equals("")) {
                        this.primaryFromRow = Integer.parseInt(moveStr.split(",")[0]);
                        this.primaryFromCol = Integer.parseInt(moveStr.split(",")[1]);
                        this.primaryToRow = Integer.parseInt(moveStr.split(",")[2]);
                        this.primaryToCol = Integer.parseInt(moveStr.split(",")[3]);

                        // The best line is drawn at alpha 178, every other one at 102.
                        if(moveIdx == 0) {
                            int arrowColor = Color.argb(178, Color.red(this.analysisArrowColor), Color.green(this.analysisArrowColor), Color.blue(this.analysisArrowColor));
                            this.analysisArrowPaint.setColor(arrowColor);
                            this.analysisArrowHeadPaint.setColor(arrowColor);
                        } else if(moveIdx > 0) {
                            int arrowColor = Color.argb(102, Color.red(this.analysisArrowColor), Color.green(this.analysisArrowColor), Color.blue(this.analysisArrowColor));
                            this.analysisArrowPaint.setColor(arrowColor);
                            this.analysisArrowHeadPaint.setColor(arrowColor);
                        }

                        this.analysisFrom.x = this.getSquareCenterX(this.primaryFromCol) + this.boardMargin;
                        this.analysisFrom.y = this.getSquareCenterX(7 - this.primaryFromRow) + this.boardMargin;
                        this.analysisTo.x = this.getSquareCenterX(this.primaryToCol) + this.boardMargin;
                        this.analysisTo.y = this.getSquareCenterY(7 - this.primaryToRow) + this.boardMargin;
                        ((Path)this.analysisPaths.get(moveIdx)).moveTo((float)this.analysisFrom.x, (float)this.analysisFrom.y);
                        this.tempPoint = this.arrowHeadMidpoint(this.analysisTo, this.analysisFrom);
                        ((Path)this.analysisPaths.get(moveIdx)).lineTo((float)this.tempPoint.x, (float)this.tempPoint.y);
                        canvas.drawPath((Path)this.analysisPaths.get(moveIdx), this.analysisArrowPaint);
                        this.drawAnalysisArrowHead(canvas, this.analysisTo, this.analysisFrom, moveIdx);
                    }
                }
            }
        }

        // The change flags set by the move-list setters are cleared once a frame has been drawn.
        this.drawingInProgress = false;
        this.analysisChanged = false;
        this.variantsChanged = false;
        this.openingChanged = false;
    }

    /**
     * Takes effect on the next draw, which rounds an odd size down to even; square bounds follow
     * it only after a rebuild.
     */
    final void setTamMarco(int size) {
        this.boardMargin = size;
    }

    /**
     * Math.round rounds halves upward, so -2.5 gives -2; rounding the magnitude and restoring the
     * sign gives -3, matching 2.5 giving 3.
     */
    private static int roundHalfAwayFromZero(float value) {
        boolean isNegative;
        if (value < 0.0f) {
            isNegative = true;
            value = -value;
        } else {
            isNegative = false;
        }
        int result = Math.round(value);
        return isNegative ? -result : result;
    }

    // Midpoint between the two barb ends of an arrow head, where the shaft stops
    private Point arrowHeadMidpoint(Point tip, Point tail) {
        // The barb ends sit arrowHeadSize back from the tip, at baseAngle plus and minus
        // arrowAngle. Their midpoint lies on the shaft line, arrowHeadSize * cos(arrowAngle) from
        // the tip.
        float baseAngle = (float)Math.atan2(tip.y - tail.y, (float)(tip.x - tail.x));
        float currentAngle = (float)(baseAngle + this.arrowAngle);
        float leftX = 0.0f;
        float leftY = 0.0f;
        float rightX = 0.0f;
        float rightY = 0.0f;

        // Two passes: the first uses baseAngle plus arrowAngle, then the angle switches to minus
        // for the second barb.
        for (int i = 0; i < 2; i++) {
            float computedX = (float)(tip.x - this.arrowHeadSize * Math.cos(currentAngle));
            float computedY = (float)(tip.y - this.arrowHeadSize * Math.sin(currentAngle));
            if (i == 0) {
                leftX = computedX;
                leftY = computedY;
            } else {
                rightX = computedX;
                rightY = computedY;
            }
            currentAngle = (float)(baseAngle - this.arrowAngle);
        }

        // With tip (100,50), tail (0,50), size 30 and 30 degrees, the barbs end at (74.02,35) and
        // (74.02,65), so the shaft ends at (74,50).
        int midX = roundHalfAwayFromZero((leftX + rightX) / 2.0f);
        int midY = roundHalfAwayFromZero((leftY + rightY) / 2.0f);
        return new Point(midX, midY);
    }

    /**
     * Builds a filled triangle into the reused head path at index: a line from the tip to each
     * barb end, then a line back to the first barb turns the second contour into tip, second barb,
     * first barb. The final moveTo and close add no area. The path is not reset here; onDraw does
     * that first.
     */
    private void drawAnalysisArrowHead(Canvas canvas, Point tip, Point tail, int index) {
        float baseAngle = (float)Math.atan2(tip.y - tail.y, (float)(tip.x - tail.x));
        float headAngle = (float)(baseAngle + this.arrowAngle);
        float prevY = 0.0f, endX = 0.0f, tipX = 0.0f, tipY = 0.0f;
        for(int i=0; i<2; i++) {
            endX = (float)(tip.x - this.arrowHeadSize * Math.cos(headAngle));
            float endY = (float)(tip.y - this.arrowHeadSize * Math.sin(headAngle));
            if(i == 0) { tipX = endX; tipY = endY; }
            else { prevY = endY; }
            ((Path)this.analysisHeadPaths.get(index)).moveTo((float)tip.x, (float)tip.y);
            ((Path)this.analysisHeadPaths.get(index)).lineTo(endX, endY);
            headAngle = (float)(baseAngle - this.arrowAngle);
        }
        ((Path)this.analysisHeadPaths.get(index)).lineTo(tipX, tipY);
        ((Path)this.analysisHeadPaths.get(index)).moveTo(endX, prevY);
        ((Path)this.analysisHeadPaths.get(index)).close();
        canvas.drawPath((Path)this.analysisHeadPaths.get(index), this.analysisArrowHeadPaint);
    }

    /**
     * Two barb lines only, with no closing edge, stroked by variantArrowHeadPaint into an open V.
     * The head path at index must exist, which onDraw ensures by appending one just before the
     * call.
     */
    private void drawVariantArrowHead(Canvas canvas, Point tip, Point tail, int index) {
        float baseAngle = (float)Math.atan2(tip.y - tail.y, (float)(tip.x - tail.x));
        float headAngle = (float)(baseAngle + this.arrowAngle);
        float endX = 0.0f, endY = 0.0f;
        for(int i=0; i<2; i++) {
            endX = (float)(tip.x - this.arrowHeadSize * Math.cos(headAngle));
            endY = (float)(tip.y - this.arrowHeadSize * Math.sin(headAngle));
            ((Path)this.variantHeadPaths.get(index)).moveTo((float)tip.x, (float)tip.y);
            ((Path)this.variantHeadPaths.get(index)).lineTo(endX, endY);
            headAngle = (float)(baseAngle - this.arrowAngle);
        }
        canvas.drawPath((Path)this.variantHeadPaths.get(index), this.variantArrowHeadPaint);
    }

    /**
     * Same filled-triangle build as the analysis head, into the opening head path at index.
     */
    private void drawOpeningArrowHead(Canvas canvas, Point tip, Point tail, int index) {
        float baseAngle = (float)Math.atan2(tip.y - tail.y, (float)(tip.x - tail.x));
        float headAngle = (float)(baseAngle + this.arrowAngle);
        float tipX = 0.0f, tipY = 0.0f, endX = 0.0f, endY = 0.0f;
        for(int i=0; i<2; i++) {
            float curEndX = (float)(tip.x - this.arrowHeadSize * Math.cos(headAngle));
            float curEndY = (float)(tip.y - this.arrowHeadSize * Math.sin(headAngle));
            if(i == 0) { tipX = curEndX; tipY = curEndY; }
            else { endX = curEndX; endY = curEndY; }
            ((Path)this.openingHeadPaths.get(index)).moveTo((float)tip.x, (float)tip.y);
            ((Path)this.openingHeadPaths.get(index)).lineTo(curEndX, curEndY);
            headAngle = (float)(baseAngle - this.arrowAngle);
        }
        ((Path)this.openingHeadPaths.get(index)).lineTo(tipX, tipY);
        ((Path)this.openingHeadPaths.get(index)).moveTo(endX, endY);
        ((Path)this.openingHeadPaths.get(index)).close();
        canvas.drawPath((Path)this.openingHeadPaths.get(index), this.openingArrowHeadPaint);
    }

    /**
     * Same triangle as the analysis head but on the single shared mainArrowHeadPath, which onDraw
     * resets before the call.
     */
    private void drawMainArrowHead(Canvas canvas, Point tip, Point tail) {
        float baseAngle = (float)Math.atan2(tip.y - tail.y, (float)(tip.x - tail.x));
        float headAngle = (float)(baseAngle + this.arrowAngle);
        float tipX = 0.0f, tipY = 0.0f, midX = 0.0f, midY = 0.0f;
        for(int i=0; i<2; i++) {
            float curEndX = (float)(tip.x - this.arrowHeadSize * Math.cos(headAngle));
            float curEndY = (float)(tip.y - this.arrowHeadSize * Math.sin(headAngle));
            if(i == 0) { tipX = curEndX; tipY = curEndY; }
            else { midX = curEndX; midY = curEndY; }
            this.mainArrowHeadPath.moveTo((float)tip.x, (float)tip.y);
            this.mainArrowHeadPath.lineTo(curEndX, curEndY);
            headAngle = (float)(baseAngle - this.arrowAngle);
        }
        this.mainArrowHeadPath.lineTo(tipX, tipY);
        this.mainArrowHeadPath.moveTo(midX, midY);
        this.mainArrowHeadPath.close();
        canvas.drawPath(this.mainArrowHeadPath, this.mainArrowHeadPaint);
    }

    /**
     * Handles presses only: it finds the square whose bounds contain the press, then branches on
     * edit mode, variant arrows and interactionState. A press returns true and keeps the gesture;
     * every other action returns false.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        int touchX;
        float rawY;
        try {
            touchX = (int)event.getX();
            rawY = event.getY();
        } catch(Exception ex) {
            // Coordinates that cannot be read end the handling as consumed.
            return true;
        }
        int touchY = (int)rawY;
        if(event.getAction() != MotionEvent.ACTION_DOWN) return false;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            for(int i=0; i<8; i++) {
                for(int j=0; j<8; j++) {
                    if(this.squares[i][j] == null) continue;
                    BoardSquare square = this.squares[i][j];
                    // Hit-testing uses the bounds onDraw stored, so presses match squares as last
                    // laid out; a press outside every square falls through to return true with no
                    // change.
                    if(!square.contains(touchX, touchY)) continue;
                    if(square.contains(touchX, touchY)) {
                        if(this.boardEditMode) {
                            // Board editor: pick up the piece on the square or drop the chosen one
                            PrincipalActivity owner = this.activity;
                            // Board editing works on the activity's editFen: it is swapped into
                            // currentFen for fenToBoard and boardToFen, and currentFen is restored
                            // afterwards.
                            if(j <= 7 && i <= 7 && j >= 0 && i >= 0) {
                                String savedFen = owner.currentFen;
                                owner.currentFen = owner.editFen;
                                owner.fenToBoard();
                                // editBoard is stored rank 8 first, so rank index j maps to row 7
                                // - j.
                                int editRow = 7 - j;
                                String placedPiece = owner.editPiece;
                                // With no piece chosen the press does nothing. On an occupied
                                // square the piece there becomes the chosen piece and the square
                                // is emptied; on an empty square the chosen piece is placed.
                                if(!placedPiece.equals("")) {
                                    if(!owner.editBoard[editRow][i].equals("v")) {
                                        if(owner.editPiece != owner.editBoard[editRow][i]) {
                                            owner.editPiece = owner.editBoard[editRow][i];
                                            owner.updatePieceSelection(-1, -1);
                                        }
                                        placedPiece = "v";
                                    }
                                    owner.editBoard[editRow][i] = placedPiece;
                                    // Side to move (field 1) and move number (field 5) are kept
                                    // from the FEN before the edit, since boardToFen rebuilds the
                                    // whole string; currentFen needs at least six space-separated
                                    // fields.
                                    String[] oldFields = owner.currentFen.split(" ");
                                    String sideToMove = oldFields[1];
                                    String moveNumber = oldFields[5];
                                    owner.boardToFen();
                                    String[] newFields = owner.currentFen.split(" ");
                                    newFields[1] = sideToMove;
                                    newFields[5] = moveNumber;
                                    // Arrays.toString gives "[f0, f1, ...]"; dropping the commas
                                    // and then the brackets yields the space-joined FEN, so
                                    // [8/8/8/8/8/8/8/8, w, -, -, 0, 1] becomes "8/8/8/8/8/8/8/8 w
                                    // - - 0 1".
                                    String joined = Arrays.toString(newFields).toString().replace(",", "");
                                    owner.currentFen = joined.substring(1, joined.length() - 1);
                                    // The activity's board view shows the edited board at once,
                                    // and editFen keeps the result for the next edit.
                                    loadBoard(owner.boardView, owner.editBoard);
                                    owner.boardView.invalidate();
                                    owner.editFen = owner.currentFen;
                                    owner.currentFen = savedFen;
                                }
                            }
                            return true;
                        }
                        // A press on the start or end square of a variant arrow selects that
                        // variant instead of a piece; the first match in list order wins.
                        if(this.variantMoves.size() > 0) {
                            int k = 0;
                            boolean found = false;
                            while(k < this.variantMoves.size() && !found) {
                                String[] moveParts = ((String)this.variantMoves.get(k)).split(",");
                                if(Integer.valueOf(moveParts[0]).intValue() == j && Integer.valueOf(moveParts[1]).intValue() == i
                                        || Integer.valueOf(moveParts[2]).intValue() == j && Integer.valueOf(moveParts[3]).intValue() == i) {
                                    found = true;
                                    // continue skips k++, so k stays at the matching index when
                                    // the loop ends.
                                    continue;
                                }
                                k++;
                            }
                            if(found) {
                                PrincipalActivity.selectVariant(this.activity, k);
                                return true;
                            }
                        }
                        // States 0 and 2 start a fresh selection; empty squares and pieces of the
                        // side not to move are ignored.
                        if(this.interactionState == 0 || this.interactionState == 2) {
                            String selectedPiece = this.board[j][i];
                            if(selectedPiece.equals("v")) return true;
                            if(PrincipalActivity.isPieceOfSideToMove(this.activity, selectedPiece)) {
                                // The previous from and target outlines are dropped before the new
                                // from square is outlined.
                                if(this.selectedFile != -1 && this.selectedRank != -1) {
                                    this.squares[this.selectedFile][this.selectedRank].selected = false;
                                }
                                if(this.targetFile != -1 && this.targetRank != -1) {
                                    this.squares[this.targetFile][this.targetRank].selected = false;
                                }
                                this.selectedFile = i;
                                this.selectedRank = j;
                                this.interactionState = 1;
                                this.squares[this.selectedFile][this.selectedRank].selected = true;
                                // Old guide marks are cleared before new ones, since
                                // clearLegalMoveMarks only knows the current legalMoves list.
                                this.clearLegalMoveMarks();
                                if(this.showGuideHelp) {
                                    this.highlightLegalMoves(j, i);
                                }
                                this.invalidate();
                            } else {
                                return true;
                            }
                        } else if(this.interactionState == 1) {
                            // Pressing the chosen piece again cancels the selection.
                            if(i == this.selectedFile && j == this.selectedRank) {
                                this.interactionState = 0;
                                this.clearLegalMoveMarks();
                                this.squares[this.selectedFile][this.selectedRank].selected = false;
                                this.selectedFile = -1;
                                this.selectedRank = -1;
                                this.invalidate();
                            } else {
                                if(j < 0 || (j > 7 && i < 0) || (i > 7 && this.selectedRank < 0) || (this.selectedRank > 7 && this.selectedFile < 0) || this.selectedFile > 7) {
                                    return true;
                                }
                                // A press on another piece of the same colour as the chosen one
                                // moves the selection there instead of attempting a capture; "v"
                                // matches neither letter set.
                                if(("KQRBNP".indexOf(this.board[j][i]) >= 0 && "KQRBNP".indexOf(this.board[this.selectedRank][this.selectedFile]) >= 0) || ("kqrbnp".indexOf(this.board[j][i]) >= 0 && "kqrbnp".indexOf(this.board[this.selectedRank][this.selectedFile]) >= 0)) {
                                    this.clearLegalMoveMarks();
                                    this.squares[this.selectedFile][this.selectedRank].selected = false;
                                    this.selectedFile = i;
                                    this.selectedRank = j;
                                    this.interactionState = 1;
                                    this.squares[this.selectedFile][this.selectedRank].selected = true;
                                    if(this.showGuideHelp) {
                                        this.highlightLegalMoves(j, i);
                                    }
                                    this.invalidate();
                                } else {
                                    // Any other square becomes the move target: state 2 is set
                                    // before the check and falls back to 1 below if the move
                                    // fails.
                                    this.targetFile = i;
                                    this.targetRank = j;
                                    this.interactionState = 2;
                                    // These copies put the selected and target squares in rank,
                                    // file order for indexing board.
                                    int srcRow = this.selectedRank;
                                    int srcCol = this.selectedFile;
                                    int dstRow = this.targetRank;
                                    int dstCol = this.targetFile;
                                    // History entries are "|"-separated and field 1 is compared
                                    // with currentFen; when the last entry has no "|", the one
                                    // before it is used, so at least two entries are needed then.
                                    String lastEntry = (String)this.activity.positionHistory.get(this.activity.positionHistory.size() - 1);
                                    String[] historyParts = lastEntry.split("\\|").length == 1
                                            ? ((String)this.activity.positionHistory.get(this.activity.positionHistory.size() - 2)).split("\\|")
                                            : lastEntry.split("\\|");
                                    // If the current position is not the last recorded one, engine
                                    // results are dropped while analysing, the variation tree is
                                    // backed up when a game is loaded and no analysis runs, and
                                    // the tree is then cleared.
                                    if(!historyParts[1].equals(this.activity.currentFen)) {
                                        if(this.activity.analyzing) {
                                            this.activity.analysisLines.clear();
                                            this.activity.analysisEvals.clear();
                                            this.activity.engineDepths.clear();
                                        }
                                        if(!this.activity.analyzing && !this.activity.loadedGame.equals("")) {
                                            this.activity.savedVariationTree = (TreeMap)this.activity.variationTree.clone();
                                        }
                                        this.activity.variationTree.clear();
                                    }
                                    String piece = this.board[srcRow][srcCol];

                                    // The activity's move helpers take rows counted from rank 8,
                                    // hence 7 - row.
                                    boolean moveHandled = this.activity.isLegalMove(piece, 7 - srcRow, srcCol, 7 - dstRow, dstCol);

                                    if(moveHandled) {
                                        // The move's tag is the selected tag, else the default;
                                        // when both are empty moveTag keeps its old value.
                                        if(!this.activity.selectedTag.equals("")) {
                                            this.activity.moveTag = this.activity.selectedTag;
                                        } else if(!this.activity.defaultTag.equals("")) {
                                            this.activity.moveTag = this.activity.defaultTag;
                                        }
                                        // makeMove's result replaces the legality result, so a
                                        // legal move that makeMove rejects counts as a failure
                                        // without onIllegalMove.
                                        moveHandled = PrincipalActivity.makeMove(this.activity, piece, 7 - dstRow, dstCol);
                                        if(moveHandled) {
                                            String moveText = new StringBuilder(String.valueOf(this.activity.fileLetters.charAt(srcCol))).toString();
                                            moveText = new StringBuilder(String.valueOf(moveText)).append(String.valueOf(srcRow + 1)).toString();
                                            moveText = new StringBuilder(String.valueOf(moveText)).append(this.activity.fileLetters.charAt(dstCol)).toString();
                                            new StringBuilder(String.valueOf(moveText)).append(String.valueOf(dstRow + 1));
                                            // Half-moves played, from the FEN after the move:
                                            // fullmove 1 with black to move gives 1, fullmove 2
                                            // with white to move gives 2.
                                            int fullMoveNum = Integer.valueOf(this.activity.currentFen.split(" ")[5]);
                                            int halfMoveNum;
                                            if(this.activity.currentFen.split(" ")[1].equals("w")) {
                                                halfMoveNum = fullMoveNum * 2 - 2;
                                            } else {
                                                halfMoveNum = fullMoveNum * 2 - 1;
                                            }
                                            // Drop the moves that followed the position the new move was played from
                                            if(halfMoveNum <= this.activity.moveList.size() - 1 && !this.activity.insertingVariation) {
                                                // Walks back from the end, removing entries at index
                                                // halfMoveNum or higher, and stops at the first
                                                // lower index: size 5 with halfMoveNum 2 removes
                                                // indexes 4, 3 and 2.
                                                boolean reachedKeptMove = false;
                                                for(int k=this.activity.moveList.size()-1; k >= 0; k--) {
                                                    if(reachedKeptMove) {
                                                        break;
                                                    }
                                                    if(k >= halfMoveNum) {
                                                        this.activity.moveList.remove(k);
                                                    } else {
                                                        reachedKeptMove = true;
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        PrincipalActivity.onIllegalMove(this.activity);
                                    }
                                    // A failed move returns to state 1 with the from square still
                                    // chosen, so another target can be pressed.
                                    if(!moveHandled) {
                                        this.interactionState = 1;
                                    }
                                    if(moveHandled) {
                                        this.clearLegalMoveMarks();
                                        // The target square gets the outline, and guide marks are
                                        // cleared before the activity is told a move was made.
                                        this.squares[this.targetFile][this.targetRank].selected = true;
                                        PrincipalActivity.onMoveMade(this.activity);
                                    } else {
                                        this.targetFile = -1;
                                        this.targetRank = -1;
                                        this.interactionState = 1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Left edge of a file: file 0 is at the left unless flipped, then at the right; with 95 px
     * squares file 2 starts at 190, or 475 when flipped.
     */
    private int getSquareLeft(int index) {
        return this.boardOffsetX + this.squareSize * (flipped ? 7 - index : index);
    }

    /**
     * Centre x of a file, half a square right of getSquareLeft.
     */
    private int getSquareCenterX(int index) {
        return this.boardOffsetX + this.squareSize * (flipped ? 7 - index : index) + this.squareSize / 2;
    }

    /**
     * Top of a rank: rank 0 is at the bottom unless flipped, so with 95 px squares rank 0 starts
     * at 665, or at 0 when flipped.
     */
    private int getSquareTop(int index) {
        return this.boardOffsetY + this.squareSize * (flipped ? index : 7 - index);
    }

    /**
     * Mirrors the index only when flipped, unlike getSquareTop; callers pass 7 - rank, so rank 0
     * lands at the bottom when not flipped and at the top when flipped.
     */
    private int getSquareCenterY(int index) {
        return this.boardOffsetY + this.squareSize * (flipped ? 7 - index : index) + this.squareSize / 2;
    }

    /**
     * Writes the initial position in board's [rank][file] order: rank index 0 white pieces, 1
     * white pawns, 6 black pawns, 7 black pieces, every other square "v".
     */
    final void setStartingPosition() {
        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                if(i == 1) {
                    this.board[i][j] = "P";
                } else if(i == 6) {
                    this.board[i][j] = "p";
                } else if(i == 0) {
                    switch(j) {
                        case 0: this.board[i][j] = "R"; break;
                        case 1: this.board[i][j] = "N"; break;
                        case 2: this.board[i][j] = "B"; break;
                        case 3: this.board[i][j] = "Q"; break;
                        case 4: this.board[i][j] = "K"; break;
                        case 5: this.board[i][j] = "B"; break;
                        case 6: this.board[i][j] = "N"; break;
                        case 7: this.board[i][j] = "R"; break;
                        default: break;
                    }
                } else if(i == 7) {
                    switch(j) {
                        case 0: this.board[i][j] = "r"; break;
                        case 1: this.board[i][j] = "n"; break;
                        case 2: this.board[i][j] = "b"; break;
                        case 3: this.board[i][j] = "q"; break;
                        case 4: this.board[i][j] = "k"; break;
                        case 5: this.board[i][j] = "b"; break;
                        case 6: this.board[i][j] = "n"; break;
                        case 7: this.board[i][j] = "r"; break;
                        default: break;
                    }
                } else {
                    this.board[i][j] = "v";
                }
            }
        }
    }

    /**
     * Ranks arrive counted from rank 8 and become the view's rank-1-first indices. Only the
     * squares are set; outline flags and interactionState are untouched, so onDraw's guide rules
     * decide what shows.
     */
    static void setMoveSquares(ChessBoardView view, int fromRank, int fromFile, int toRank, int toFile) {
        view.selectedRank = 7 - fromRank;
        view.selectedFile = fromFile;
        view.targetRank = 7 - toRank;
        view.targetFile = toFile;
        view.invalidate();
    }

    /**
     * Replaces any selection with an outlined from and target pair and returns to state 0; with
     * guide types above 3, onDraw then swaps those outlines for the main arrow.
     */
    static void markLastMove(ChessBoardView view, int fromRank, int fromFile, int toRank, int toFile) {
        view.clearSelection();
        view.selectedRank = 7 - fromRank;
        view.selectedFile = fromFile;
        view.targetRank = 7 - toRank;
        view.targetFile = toFile;
        // The -1 checks skip a square only when a rank argument is 8 or a file argument is -1.
        if(view.selectedRank != -1 && view.selectedFile != -1) {
            view.squares[view.selectedFile][view.selectedRank].selected = true;
        }
        if(view.targetRank != -1 && view.targetFile != -1) {
            view.squares[view.targetFile][view.targetRank].selected = true;
        }
        view.interactionState = 0;
        view.invalidate();
    }

    /**
     * An empty list is ignored and the previous arrows stay; clearAnalysisArrows removes them.
     * Entries are copied one by one into both lists.
     */
    static void setAnalysisMoves(ChessBoardView view, ArrayList moves) {
        if(moves.size() > 0) {
            view.analysisMoves.clear();
            view.analysisMovesCopy.clear();
            for(int i=0; i<moves.size(); i++) {
                view.analysisMoves.add((String)moves.get(i));
                view.analysisMovesCopy.add((String)moves.get(i));
            }
            view.analysisChanged = true;
            view.invalidate();
        }
    }

    /**
     * Unlike setAnalysisMoves, an empty list clears the variant arrows.
     */
    static void setVariantMoves(ChessBoardView view, ArrayList moves) {
        view.variantMoves.clear();
        view.variantMovesCopy.clear();
        for(int i=0; i<moves.size(); i++) {
            view.variantMoves.add((String)moves.get(i));
            view.variantMovesCopy.add((String)moves.get(i));
        }
        view.variantCount = view.variantMoves.size();
        view.variantsChanged = true;
        view.invalidate();
    }

    /**
     * Resets the old paths here too, although onDraw rebuilds them on the next frame.
     */
    static void setOpeningMoves(ChessBoardView view, ArrayList moves) {
        for(int i=0; i<view.openingPaths.size(); i++) {
            ((Path)view.openingPaths.get(i)).reset();
        }
        for(int i=0; i<view.openingHeadPaths.size(); i++) {
            ((Path)view.openingHeadPaths.get(i)).reset();
        }
        view.openingPaths.clear();
        view.openingHeadPaths.clear();
        view.openingMoves.clear();
        view.openingMovesCopy.clear();
        for(int i=0; i<moves.size(); i++) {
            view.openingMoves.add((String)moves.get(i));
            view.openingMovesCopy.add((String)moves.get(i));
        }
        view.openingCount = view.openingMoves.size();
        view.openingChanged = true;
        view.invalidate();
    }

    // The source array is stored with rank 8 first, the view keeps rank 1 first
    static void loadBoard(ChessBoardView view, String[][] source) {
        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                // Copies references row by row, so source row 7 becomes rank index 0.
                view.board[i][j] = source[7 - i][j];
            }
        }
    }

    /**
     * The new colours also undo the transparent fills that a textured frame leaves behind;
     * borderStyle still picks the border colour.
     */
    static void setBoardColors(ChessBoardView view, int lightColor, int darkColor, int borderStyle) {
        view.lightSquareColor = lightColor;
        view.darkSquareColor = darkColor;
        view.borderStyle = borderStyle;
        // Returning to flat colours only sets boardImage to -1; the texture fields are left as
        // they are.
        view.boardImage = -1;
    }

    /**
     * Does not request a redraw; the next frame draws the new textures into the bitmaps that
     * already exist.
     */
    static void setBoardTexture(ChessBoardView view, int boardImage, int borderStyle) {
        view.boardImage = boardImage;
        view.borderStyle = borderStyle;
        // Only boardImage values 7 to 10 name resources. Every other value sets both ids to -1.
        switch(boardImage) {
            case -1:
                view.darkBoardResId = -1;
                view.lightBoardResId = -1;
                break;
            case 7:
                view.darkBoardResId = app.packs.adminpgn.R.raw.melamine_wood_001_96_oscura2;
                view.lightBoardResId = app.packs.adminpgn.R.raw.melamine_wood_001_96_clara2;
                break;
            case 8:
                view.darkBoardResId = app.packs.adminpgn.R.drawable.tileable_marble_floor16_96;
                view.lightBoardResId = app.packs.adminpgn.R.drawable.tileable_marble_floor16_96_clara;
                break;
            case 9:
                view.darkBoardResId = app.packs.adminpgn.R.drawable.green_grass_ground_land_dirt_aerial_top_96_oscura;
                view.lightBoardResId = app.packs.adminpgn.R.drawable.green_grass_ground_land_dirt_aerial_top_96_clara;
                break;
            case 10:
                view.darkBoardResId = app.packs.adminpgn.R.drawable.wall_27_azuloscuro_96;
                view.lightBoardResId = app.packs.adminpgn.R.drawable.wall_27_azulclaro_96;
                break;
            default:
                view.darkBoardResId = -1;
                view.lightBoardResId = -1;
                break;
        }
        if(boardImage >= 0) {
            // For borderStyle <= 2, the dark and light resources trade places. onDraw uses the
            // same test to pick the squares for the light-tile bitmap, so in both cases squares
            // with matching file and rank parity show the dark resource.
            if(view.borderStyle != 2 && view.borderStyle > 1) {
                view.darkTileImage = BitmapFactory.decodeResource(view.getResources(), view.darkBoardResId);
            } else {
                view.darkTileImage = BitmapFactory.decodeResource(view.getResources(), view.lightBoardResId);
            }
            // Both drawables repeat their bitmap in x and y, so a small tile fills the whole area.
            view.darkTileDrawable = new BitmapDrawable(view.getResources(), view.darkTileImage);
            view.darkTileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            if(view.borderStyle != 2 && view.borderStyle > 1) {
                view.lightTileImage = BitmapFactory.decodeResource(view.getResources(), view.lightBoardResId);
            } else {
                view.lightTileImage = BitmapFactory.decodeResource(view.getResources(), view.darkBoardResId);
            }
            view.lightTileDrawable = new BitmapDrawable(view.getResources(), view.lightTileImage);
            view.lightTileDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
    }

    /**
     * Fetches the legal moves of the piece on this square (row counted from rank 8), keeps the
     * list in legalMoves and marks each destination. Characters 2 and 3 of an entry are the target
     * file letter and rank digit: for "e2e4", 'e' is looked up in fileLetters and '4' gives rank
     * index 3.
     */
    private void highlightLegalMoves(int rank, int file) {
        int fileIndex;
        int rankIndex;
        this.legalMoves.clear();
        this.legalMoves = PrincipalActivity.getLegalMoves(this.activity, 7 - rank, file);
        for(int i=0; i<this.legalMoves.size(); i++) {
            fileIndex = this.activity.fileLetters.indexOf(new StringBuilder(String.valueOf(((String)this.legalMoves.get(i)).charAt(2))).toString());
            rankIndex = Integer.valueOf(new StringBuilder(String.valueOf(((String)this.legalMoves.get(i)).charAt(3))).toString()).intValue() - 1;
            this.squares[fileIndex][rankIndex].guideMarked = true;
        }
    }

    /**
     * Unmarks the destinations of the current legalMoves list and keeps the list; callers clear
     * before highlightLegalMoves replaces it, or old marks stay.
     */
    final void clearLegalMoveMarks() {
        int fileIndex;
        int rankIndex;
        for(int i=0; i<this.legalMoves.size(); i++) {
            fileIndex = this.activity.fileLetters.indexOf(new StringBuilder(String.valueOf(((String)this.legalMoves.get(i)).charAt(2))).toString());
            rankIndex = Integer.valueOf(new StringBuilder(String.valueOf(((String)this.legalMoves.get(i)).charAt(3))).toString()).intValue() - 1;
            this.squares[fileIndex][rankIndex].guideMarked = false;
        }
    }

    /**
     * Takes effect on the next frame; no redraw is requested here.
     */
    static void setPieceColors(ChessBoardView view, int symbolColor, int blackPieceColor) {
        view.symbolColor = symbolColor;
        view.blackPieceColor = blackPieceColor;
    }

    /**
     * Mirrors the board and forces square bounds to be recomputed on the next draw, so presses
     * follow the new layout.
     */
    static void flipBoard(ChessBoardView view) {
        view.flipPending = true;
        view.flipped = !view.flipped;
        view.needsSquareRebuild = true;
        // arrowCount 0 resets both analysis paths, and 1 resets only the second.
        // analysisPaths must already hold two entries.
        if(view.activity.arrowCount == 0 || view.activity.arrowCount == 1) {
            ((Path)view.activity.boardView.analysisPaths.get(1)).reset();
            ((Path)view.activity.boardView.analysisHeadPaths.get(1)).reset();
            if(view.activity.arrowCount == 0) {
                ((Path)view.activity.boardView.analysisPaths.get(0)).reset();
                ((Path)view.activity.boardView.analysisHeadPaths.get(0)).reset();
            }
        }
        // Opening paths are reset too; onDraw rebuilds them anyway.
        for(int i=0; i<view.openingPaths.size(); i++) {
            ((Path)view.openingPaths.get(i)).reset();
        }
        for(int i=0; i<view.openingHeadPaths.size(); i++) {
            ((Path)view.openingHeadPaths.get(i)).reset();
        }
        view.invalidate();
    }

    /**
     * Edit mode changes only how presses are handled.
     */
    final void setEditarTableroView(boolean editMode) {
        this.boardEditMode = editMode;
    }

    /**
     * Number of analysis arrows drawn; it must not exceed the slots created by
     * setCantTotalFlechas.
     */
    final void setCantFlechas(int count) {
        this.arrowCount = count;
    }

    /**
     * Creates the two analysis path slots that onDraw and flipBoard index; calling it again
     * appends two more.
     */
    static void initArrowPaths(ChessBoardView view) {
        view.setCantTotalFlechas(2);
    }

    /**
     * totalArrows is set to count while the lists grow by count, so after repeated calls they hold
     * more slots than totalArrows.
     */
    final void setCantTotalFlechas(int count) {
        this.totalArrows = count;
        for(int i=0; i<this.totalArrows; i++) {
            this.analysisTempPath = new Path();
            this.analysisPaths.add(this.analysisTempPath);
            this.analysisTempHeadPath = new Path();
            this.analysisHeadPaths.add(this.analysisTempHeadPath);
        }
    }

    final void setColorCoordenadas(int color) {
        this.coordinateColor = color;
    }

    /**
     * Shafts keep the full width; the analysis shaft gets 90% and the heads 70%, floored, so width
     * 8 gives 7 and 5.
     */
    final void setGrosorFlechas(int width) {
        this.arrowWidth = width;
        this.mainArrowPaint.setStrokeWidth((float)width);
        this.analysisArrowPaint.setStrokeWidth((float)(width * 90 / 100));
        this.analysisArrowHeadPaint.setStrokeWidth((float)(width * 70 / 100));
        this.variantArrowPaint.setStrokeWidth((float)width);
        this.variantArrowHeadPaint.setStrokeWidth((float)(width * 70 / 100));
        this.openingArrowPaint.setStrokeWidth((float)width);
        this.openingArrowHeadPaint.setStrokeWidth((float)(width * 70 / 100));
    }

    final void setTamPuntaFlecha(int size) {
        this.arrowHeadSize = size;
    }

    /**
     * Read on every frame to choose outlines and whether the main arrow shows.
     */
    final void setTipoGuiaJugadasTablero(int type) {
        this.guideType = type;
    }

    /**
     * The selection outline takes the opaque colour, the shaft alpha 153 and the head alpha 102 of
     * 255.
     */
    final void setColorFlechaPrincipal(int color) {
        this.mainArrowColor = color;
        this.selectionOutlinePaint.setColor(color);
        this.mainArrowPaint.setColor(Color.argb(153, Color.red(color), Color.green(color), Color.blue(color)));
        this.mainArrowHeadPaint.setColor(Color.argb(102, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * When on, choosing a piece marks its legal destinations.
     */
    final void setMostrarGuiaAyudaJugadasTablero(boolean show) {
        this.showGuideHelp = show;
    }

    final void setColorGuiaAyudaJugadasTablero(int color) {
        this.guideSquareColor = color;
        this.guideSquarePaint.setColor(color);
    }

    /**
     * Arrow colours are applied with fixed alphas on the next frame.
     */
    final void setColorFlechasAnalisis(int color) {
        this.analysisArrowColor = color;
    }

    final void setColorFlechasVariantes(int color) {
        this.variantArrowColor = color;
    }

    final void setColorFlechasLibroAperturas(int color) {
        this.openingArrowColor = color;
    }

    /**
     * Drops the outline only on the from and target squares, unlike clearAllSelections, which
     * clears the flag on every square.
     */
    final void clearSelection() {
        if(this.selectedFile != -1 && this.selectedRank != -1) {
            this.squares[this.selectedFile][this.selectedRank].selected = false;
        }
        if(this.targetFile != -1 && this.targetRank != -1) {
            this.squares[this.targetFile][this.targetRank].selected = false;
        }
        this.selectedFile = -1;
        this.selectedRank = -1;
        this.targetFile = -1;
        this.targetRank = -1;
        // with no square selected nothing is chosen: a later tap starts a new selection
        this.clearLegalMoveMarks();
        this.interactionState = 0;
    }

    /**
     * Clears the flag on all 64 squares, so outlines left on any other square go too.
     */
    final void clearAllSelections() {
        for(int i=0; i<8; i++) {
            for(int j=0; j<8; j++) {
                this.squares[i][j].selected = false;
            }
        }
        this.selectedFile = -1;
        this.selectedRank = -1;
        this.targetFile = -1;
        this.targetRank = -1;
        // with no square selected nothing is chosen: a later tap starts a new selection
        this.clearLegalMoveMarks();
        this.interactionState = 0;
    }

    /**
     * Also empties the main arrow paths, which onDraw rebuilds only when the arrow conditions
     * hold.
     */
    static void resetBoardHighlights(ChessBoardView view) {
        view.clearAllSelections();
        view.mainArrowPath.reset();
        view.mainArrowHeadPath.reset();
    }

    /**
     * Empties the move lists and resets the paths without requesting a redraw; the slot paths stay
     * in their lists for reuse.
     */
    static void clearAnalysisArrows(ChessBoardView view) {
        view.analysisMoves.clear();
        view.analysisMovesCopy.clear();
        for(int i=0; i<view.analysisPaths.size(); i++) {
            ((Path)view.analysisPaths.get(i)).reset();
        }
        for(int i=0; i<view.analysisHeadPaths.size(); i++) {
            ((Path)view.analysisHeadPaths.get(i)).reset();
        }
    }

    /**
     * Same for variants; onDraw discards the emptied path objects on the next frame.
     */
    static void clearVariantArrows(ChessBoardView view) {
        view.variantMoves.clear();
        view.variantMovesCopy.clear();
        for(int i=0; i<view.variantPaths.size(); i++) {
            ((Path)view.variantPaths.get(i)).reset();
        }
        for(int i=0; i<view.variantHeadPaths.size(); i++) {
            ((Path)view.variantHeadPaths.get(i)).reset();
        }
    }

    /**
     * Same for opening arrows; onDraw discards the emptied path objects on the next frame.
     */
    static void clearOpeningArrows(ChessBoardView view) {
        view.openingMoves.clear();
        view.openingMovesCopy.clear();
        for(int i=0; i<view.openingPaths.size(); i++) {
            ((Path)view.openingPaths.get(i)).reset();
        }
        for(int i=0; i<view.openingHeadPaths.size(); i++) {
            ((Path)view.openingHeadPaths.get(i)).reset();
        }
    }
}
