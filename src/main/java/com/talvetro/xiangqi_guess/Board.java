/*
 * Runs a xiangqi move-guessing game inside a custom View: it draws a 9×10 board and keeps the
 * position in boardMatrix, and the user guesses each move of a recorded game loaded into xqf. A
 * touch ends in touchXY, which selects a piece or calls userPlayStep. userPlayStep checks the move
 * with canMove, compares it with xqf.currentStep() and scores it through onGuessResult. Then
 * playToNextStep plays the recorded move and, after a one-second timer, the reply. startStage
 * resets state, loads the stage's record from a raw resource and starts HTTP requests whose
 * Handlers later merge comments and other players' moves into xqf. When the record runs out,
 * onEndOfStage compares the score with passStageScore, reports it and asks the activity to show a
 * dialog. The activity and text view fields are never assigned here and must be set from outside
 * before they are used, commentText before startStage in particular.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Board extends View{
	private Paint linePaint;
	MediaPlayer rightSound;
	MediaPlayer wrongSound;
	MediaPlayer passSound;
	MediaPlayer selectSound;
	private Bitmap[] chessBitmap;//棋子图象数组；
	

	/**
	 * Piece kinds. A square holds one of these, positive for red and negative for black, or 0 when
	 * it is empty.
	 */
	static final int CHE = 1;
	static final int MA = 2;
	static final int XIANG = 3;
	static final int SHI = 4;
	static final int PAO = 5;
	static final int BING = 6;
	static final int JIANG = 7;

	Bitmap selectedCellBitmap;
	Activity activity;
	
	TextView commentText;
	EditText editComment;
	XqfFile xqf;//棋谱
	int stage;//当前关

	/**
	 * In pixels; used to offset the shadow, highlight and fill rectangles so the frame looks
	 * bevelled.
	 */
	final int borderWidth = 2;//棋盘边框宽度
	Paint boardPaint;//棋盘画笔；
	Paint shadowPaint;
	Paint brightPaint;
	Paint touchRectPaint;//棋盘选择行列画笔
	Paint selectedCellPaint;//已选格子画笔；
	Paint stepPaint;
	Paint stepLinePaint;
	/**
	 * Outlined on the board along with lastStep2; playStep copies this into lastStep2 before
	 * overwriting it, so the two most recent moves are shown.
	 */
	Step lastStep = new Step();//上一步着法
	Step lastStep2 = null;//上上步着法
	/**
	 * Cleared after each correct guess, so it only holds the wrong guesses made since the last
	 * right one.
	 */
	Vector<Step> wrongSteps = new Vector<Step>();//错着记录
	Random rnd = new Random(Calendar.getInstance().getTimeInMillis());
	/**
	 * Indexed [x][y], with x the column 0..8 and y the row 0..9; black starts on rows 0–4 and red
	 * on rows 5–9.
	 */
	private int[][] boardMatrix;
	
	/**
	 * Both values are recomputed in onMeasure; the drawing and touch mapping below depend on them.
	 */
	float gridWidth = 10;//格子宽
	float gridHeight = 10;//格子高
	/**
	 * Cell under the finger. It can fall outside 0..8 / 0..9, which getChessAt and setChessAt
	 * tolerate.
	 */
	int clickedX = -1;//点击位置
	int clickedY = -1;//点击位置
	int selectedX = -1;//选定位置
	int selectedY = -1;//选定位置
	boolean isSelectedChess = false;//是否选定了棋子
	boolean isTouching = false;//是否正在被触摸
	
	/**
	 * The side signs match the piece signs, so isSameSide(piece, playSide) tests ownership by
	 * multiplying the two.
	 */
	private final int RED = 1;//红方；
	private final int BLACK = -1;//黑方；
	int playSide = RED;//走棋方；
	int wrongStepCount = 0;
	int rightStepCount = 0;
	int score = 0;
	
	int[] rightImageIds = new int[]{R.drawable.right1, R.drawable.right2};
	int[] wrongImageIds = new int[]{R.drawable.wrong1, R.drawable.wrong2, R.drawable.wrong3};
	
	/**
	 * Round-robin indexes into rightImageIds and wrongImageIds.
	 */
	int rightP=0;
	int wrongP=0;
	
	int combo=0;
	int maxCombo=0;
	
	Animation rightAnimation;
	Animation wrongAnimation;
	ImageView resultImage;
	
	
	TextView scoreText;
	TextView rightPercentageText;
	TextView comboText;
	
	/**
	 * The stage number determines the minimum size of the step log needed before hints can appear:
	 * stages 0–9 give 2, 10–19 give 3, 25 gives 4.
	 */
	static int getMinHintCount(int stage){
		return stage/10+2;
	}
	static int getMaxHintCount(int stage){
		return stage/10+2;
	}
	

	public Board(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBoard();
	}
	
	@Override
	protected void onMeasure(int pwidthMeasureSpec, int pheightMeasureSpec){
		
		// Cells are kept square: each side is the smaller of width/9 and height/10. For example,
		// 720×1000 gives 80 and 100, both become 80, and the view measures 720×800.
		float width = MeasureSpec.getSize(pwidthMeasureSpec);//获得测量宽度
		float height = MeasureSpec.getSize(pheightMeasureSpec);//获得测量高度
		
		gridWidth = width/9;
		gridHeight = height/10;
		if(gridWidth>gridHeight){
			gridWidth = gridHeight;
		}else if(gridHeight>gridWidth){
			gridHeight = gridWidth;
		}
		int widthSize = (int)(gridWidth*9);
		int heightSize = (int)(gridHeight*10);
		
		Log.d("measure", "first:"+width+","+height);
		Log.d("measure", "grid:"+gridWidth+","+gridHeight);
		Log.d("measure", "last:"+widthSize+","+heightSize);
		setMeasuredDimension(widthSize, heightSize);
    }
	
	//重写OnDraw绘制
	protected void onDraw(Canvas canvas)
	{
	    Log.d("board", "onDraw start");
		super.onDraw(canvas);
		
		//绘制棋盘
		//绘制棋盘边框
	    canvas.drawRect(new Rect((int)transX(0)+borderWidth, (int)transY(0)+borderWidth,
	    		(int)transX(9), (int)transY(10)), shadowPaint);
		// The shadow rect is shifted down-right and this white rect up-left, so the board fill
		// drawn next leaves a light edge on the top-left and a grey edge on the bottom-right.
		Rect rect1 = new Rect((int)transX(0), (int)transY(0), (int)transX(9)-borderWidth, (int)transY(10)-borderWidth);
		canvas.drawRect(rect1, brightPaint);
		//绘制棋盘背景
		Rect rect2 = new Rect((int)transX(0)+borderWidth, (int)transY(0)+borderWidth, (int)transX(9)-borderWidth, (int)transY(10)-borderWidth);
		canvas.drawRect(rect2, boardPaint);

		int blackColor = Color.BLACK;
		linePaint.setColor(blackColor);
		//绘制棋盘内的线
		for(int x=0;x<9;x++){
			drawLine(canvas, x, 0, x, 4);
			drawLine(canvas, x, 5, x, 9);
		}
		for(int y=0;y<10;y++){
			drawLine(canvas, 0, y, 8, y);
		}
		drawLine(canvas, 0, 4, 0 ,5);
		drawLine(canvas, 8, 4, 8 ,5);

		// The diagonals of the two palaces, columns 3–5.
		drawLine(canvas, 3, 0, 5, 2);
		drawLine(canvas, 5, 0, 3, 2);
		drawLine(canvas, 3, 9, 5, 7);
		drawLine(canvas, 5, 9, 3, 7);
		//绘制花脚
		drawFlower(canvas, 1.0f, 2.0f);
		drawFlower(canvas, 7.0f, 2.0f);
		drawFlower(canvas, 1.0f, 8.0f);
		drawFlower(canvas, 7.0f, 8.0f);
		Log.d("board", "onDraw, line 106");
		// Point marks on every other column of rows 3 and 7, where the soldiers start.
		for(int x=0;x<9;x+=2){
			drawFlower(canvas, x, 3.0f);
			drawFlower(canvas, x, 7.0f);
		}
		// Move markers are drawn before the pieces so the pieces cover them; the selection overlay
		// comes last so it stays on top.
		drawStep(canvas, lastStep, stepPaint);
		drawStep(canvas, lastStep2, stepPaint);
		drawStepHint(canvas, xqf.currentStep());
		//绘制棋子
		drawChesses(canvas);
		drawSelect(canvas);	
		Log.d("board", "onDraw end");
	}
	
	/**
	 * ifDrawHint works as a cached three-way flag: 1 means show, -1 means hide, and any other
	 * value means undecided. The first undecided call needs the current step's log to hold at
	 * least getMinHintCount(stage) entries, then draws once and stores the result.
	 * rnd.nextInt(20)>1 is true for 18 of the 20 values, so a hint appears 90% of the time and
	 * stays fixed for that step.
	 */
	boolean canDrawStepHint(Step s){
		if(s==null){
			return false;
		}else if(s.ifDrawHint==1){
			return true;
		}else if(s.ifDrawHint==-1){
			return false;
		}else{
			Vector<Step> stepLog = xqf.currentStep().stepLog;
			if(stepLog==null){
				return false;
			}else if(stepLog.size()<getMinHintCount(stage)){
				return false;
			}else{
				boolean ifdraw;
				if(rnd.nextInt(20)>1){
					ifdraw = true;
				}else{
					ifdraw = false;
				}
				if(ifdraw){
					s.ifDrawHint = 1;
				}else{
					s.ifDrawHint = -1;
				}
				return ifdraw;
			}
		}
		
	}
	/**
	 * When hints are allowed, every move other players made at this step is drawn as a dashed
	 * arrow.
	 */
	private void drawStepHint(Canvas canvas, Step s){
		if(canDrawStepHint(s)){
			Vector<Step> stepLog = xqf.currentStep().stepLog;
			this.drawStepLines(canvas, stepLog, this.stepLinePaint);
		}
	}
	
	/**
	 * Only the destination cell (x1,y1) is outlined, and only when the step is enabled.
	 */
	private void drawStep(Canvas canvas, Step s, Paint paint){
		if(s!=null && s.enable){
			canvas.drawRect(transX(s.x1), transY(s.y1), transX(s.x1+1), transY(s.y1+1), paint);
		}
	}
	/**
	 * Runs from the center of the source cell to the center of the destination and ends in a
	 * circle of radius gridWidth/4.
	 */
	private void drawStepLine(Canvas canvas, Step s, Paint paint){
		if(s!=null){
			canvas.drawLine(transX(s.x0)+gridWidth/2, transY(s.y0)+gridHeight/2, transX(s.x1)+gridWidth/2, transY(s.y1)+gridHeight/2, paint);
			canvas.drawCircle(transX(s.x1)+gridWidth/2, transY(s.y1)+gridHeight/2, gridWidth/4, paint);
		}
	}
	private void drawSteps(Canvas canvas, Vector<Step> steps, Paint paint){
		for(Step step: steps){
			drawStep(canvas, step, paint);
		}
	}
	
	private void drawStepLines(Canvas canvas, Vector<Step>steps, Paint paint){
		if(steps!=null){
			Log.d("stepLog", "step:"+steps.size());
			for(int i=0;i<steps.size();i++){
				drawStepLine(canvas, steps.get(i), paint);
			}
		}
	}
	
	
	
	private void drawSelect(Canvas canvas){
		if(isTouching){
			//绘制选择行列
			canvas.drawRect(transX(0), transY(clickedY), transX(9), transY(clickedY+1), touchRectPaint);
			canvas.drawRect(transX(clickedX), transY(0), transX(clickedX+1), transY(10), touchRectPaint);
		}
		if(isSelectedChess){
			//绘制已选格子
			canvas.drawRect(transX(selectedX), transY(selectedY), transX(selectedX+1), transY(selectedY+1), selectedCellPaint);
		}
	}
	private void drawChesses(Canvas canvas){
		//绘制棋子
		for(int x=0;x<9;x++){
			for(int y=0;y<10;y++){
				int chessId = boardMatrix[x][y];
				if(chessId!=0){
					drawChess(canvas, x, y, chessId);
				}
			}
		}
	}
	
	/**
	 * Sprite slots 0–6 hold red pieces in CHE..JIANG order and slots 7–13 black ones. For example,
	 * -5 maps to 5-1+7 = 11. The bitmap is drawn at the cell's top-left corner.
	 */
	private void drawChess(Canvas canvas, int x, int y, int chessId){
		if(chessId!=0){
			Bitmap bmp;
			if(chessId>0){
				bmp = chessBitmap[chessId-1];
			}else{
				bmp = chessBitmap[(-chessId)-1+7];
			}
			canvas.drawBitmap(bmp, transX(x), transY(y), linePaint);
		}
	}
	
	float transX(int x){
		return x*gridWidth;
	}
	float transY(int y){
		return y*gridHeight;
	}
	/**
	 * Inverse of transX. The cast truncates toward zero, so a point just left of the view, such as
	 * -0.5 cells, still maps to column 0.
	 */
	int f2ix(float fx){
		return (int)(fx/gridWidth);
	}
	int f2iy(float fy){
		return (int)(fy/gridHeight);
	}
	
	private void drawLine(Canvas canvas, int x1, int y1, int x2, int y2){
		drawLine(canvas, x1, y1, x2, y2, linePaint);
	}
	
	/**
	 * Grid lines join cell centers, which is why half a cell is added; each intersection is the
	 * center of the cell where a piece is drawn.
	 */
	private void drawLine(Canvas canvas, int x1, int y1, int x2, int y2, Paint paint){
		canvas.drawLine(transX(x1)+gridWidth/2, transY(y1)+gridHeight/2, transX(x2)+gridWidth/2, transY(y2)+gridHeight/2, paint);
	}
	/**
	 * Takes fractional grid coordinates for the point marks; each scaled point is truncated to
	 * whole pixels before the half-cell offset is added.
	 */
	private void drawLineF(Canvas canvas, float x1, float y1, float x2, float y2){
		canvas.drawLine((int)(x1*gridWidth)+gridWidth/2, (int)(y1*gridHeight)+gridHeight/2,
				(int)(x2*gridWidth)+gridWidth/2, (int)(y2*gridHeight)+gridHeight/2, this.linePaint);
	}
	
	/**
	 * Draws an L-shaped tick in each quadrant around the intersection, set 0.1 cell away and 0.3
	 * cell long. The left pair is left out on column 0 and the right pair on column 8, so edge
	 * points get half a mark.
	 */
	private void drawFlower(Canvas canvas, float x, float y){
		float len = 0.30f;
		float pad = 0.10f;
		
		if(x>0){
			drawLineF(canvas, x-len, y-pad, x-pad, y-pad);
			drawLineF(canvas, x-pad, y-len, x-pad, y-pad);
			
			drawLineF(canvas, x-len, y+pad, x-pad, y+pad);
			drawLineF(canvas, x-pad, y+len, x-pad, y+pad);
		}
		if(x<8){
			drawLineF(canvas, x+len, y-pad, x+pad, y-pad);
			drawLineF(canvas, x+pad, y-len, x+pad, y-pad);
			
			drawLineF(canvas, x+len, y+pad, x+pad, y+pad);
			drawLineF(canvas, x+pad, y+len, x+pad, y+pad);
		}
	}
	
	public void setVolume(int i)
	{
		// Scales i against the ring stream's maximum, so with a maximum of 7, i=3 gives about
		// 0.43. Players that failed to be created are null and are skipped.
		float volume = (float)i/((AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING);
		for(MediaPlayer mp : new MediaPlayer[]{rightSound, wrongSound, passSound, selectSound})
			if(mp!=null) mp.setVolume(volume, volume);
	}
	
	/**
	 * Any error, including a null player, is swallowed, so a missing sound never stops the game.
	 */
	void playSound(MediaPlayer mp){
		try {			
			mp.start();
		} catch (Throwable t) {
		}
	}

	
	/**
	 * Resets the record, the position, the side to move and the scoring counters for a new stage.
	 * The last-move markers and the selection are not touched here.
	 */
	private void clearAll(){
		Log.d("board","clearAll start");
		xqf = new XqfFile();
		initBoardMatrix(boardMatrix);
		playSide = RED;
		
		combo = 0;
		maxCombo = 0;
		score = 0;
		rightStepCount = 0;
		wrongStepCount = 0;
		
		Log.d("board","clearAll end");
	}
	
	/**
	 * Reallocates each column, then sets the standard opening: black back rank on row 0, cannons
	 * on row 2, soldiers on row 3, and red mirrored on rows 9, 7 and 6.
	 */
	private void initBoardMatrix(int[][] boardMatrix){
		for(int x=0;x<9;x++){
			boardMatrix[x] = new int[10];
			for(int y=0;y<10;y++){
				boardMatrix[x][y] = 0;
			}
		}
		boardMatrix[0][0]=-1;
		boardMatrix[1][0]=-2;
		boardMatrix[2][0]=-3;
		boardMatrix[3][0]=-4;
		boardMatrix[4][0]=-7;
		boardMatrix[5][0]=-4;
		boardMatrix[6][0]=-3;
		boardMatrix[7][0]=-2;
		boardMatrix[8][0]=-1;
		boardMatrix[1][2]=-5;
		boardMatrix[7][2]=-5;
		boardMatrix[0][3]=-6;
		boardMatrix[2][3]=-6;
		boardMatrix[4][3]=-6;
		boardMatrix[6][3]=-6;
		boardMatrix[8][3]=-6;

		boardMatrix[0][9]=1;
		boardMatrix[1][9]=2;
		boardMatrix[2][9]=3;
		boardMatrix[3][9]=4;
		boardMatrix[4][9]=7;
		boardMatrix[5][9]=4;
		boardMatrix[6][9]=3;
		boardMatrix[7][9]=2;
		boardMatrix[8][9]=1;
		boardMatrix[1][7]=5;
		boardMatrix[7][7]=5;
		boardMatrix[0][6]=6;
		boardMatrix[2][6]=6;
		boardMatrix[4][6]=6;
		boardMatrix[6][6]=6;
		boardMatrix[8][6]=6;
	}
	
	private void initBoard(){
		Log.d("board","initBoard start");
		// MediaPlayer.create can fail; the players are then left null, and setVolume and playSound
		// both cope with that.
		try{
			rightSound = MediaPlayer.create(getContext(),R.raw.s_right);
			wrongSound = MediaPlayer.create(getContext(), R.raw.s_wrong);
			selectSound = MediaPlayer.create(getContext(), R.raw.s_touch);
			passSound = MediaPlayer.create(getContext(), R.raw.s_pass);
		}catch(Throwable t){
		}
		xqf = new XqfFile();
		rightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.right_anim);
		wrongAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wrong_anim);
		
		
		Resources resources = getContext().getResources();
		
		//加载图片组
		chessBitmap = new Bitmap[14];//棋子图片组，加载棋子图片
		// The sprite sheet is cut into 35×35 tiles: the top row fills slots 0–6 and the second row
		// slots 7–13, matching the index used by drawChess.
		Bitmap chessesBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.qizi)).getBitmap();
		float chessWidth = 35;//棋子大小，即小图片尺寸
		float chessHeight = 35;
		for(int i=0;i<7;i++){
			chessBitmap[i] = Bitmap.createBitmap(chessesBitmap, (int)(i*chessWidth), 0, (int)chessWidth, (int)chessHeight);
			chessBitmap[i+7] = Bitmap.createBitmap(chessesBitmap, (int)(i*chessWidth), (int)chessHeight, (int)chessWidth, (int)chessHeight);
		}
		
		//加载画笔
		boardPaint = new Paint();
		boardPaint.setColor(Color.rgb(0xf8,0xdf,0xaf));
		boardPaint.setStyle(Paint.Style.FILL);
		
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.rgb(0x80,0x80,0x80));
		shadowPaint.setStyle(Paint.Style.FILL);
		brightPaint = new Paint();
		brightPaint.setColor(Color.WHITE);
		brightPaint.setStyle(Paint.Style.FILL);
		
		touchRectPaint = new Paint();
		touchRectPaint.setColor(Color.argb(120,120,180,180));//棋子选择行列画
		touchRectPaint.setStyle(Paint.Style.FILL);
		
		linePaint = new Paint();
		linePaint.setColor(Color.BLACK);
		
		selectedCellPaint = new Paint();
		selectedCellPaint.setColor(Color.argb(50, 0xff, 0x00, 0x00));
		
		stepPaint = new Paint();
		stepPaint.setStyle(Paint.Style.STROKE);
		stepPaint.setColor(Color.argb(0xdd, 0xff, 0x80, 0x80));
		stepPaint.setStrokeWidth(1);
		
		stepLinePaint = new Paint();
		stepLinePaint.setStyle(Paint.Style.STROKE);
		stepLinePaint.setColor(Color.argb(128, 0xff, 0x00, 0x00));
		// Dashes and gaps of 5 pixels give the hint arrows a dotted look.
		PathEffect mEffects = new DashPathEffect(new float[]{5,5,5,5},1);
		stepLinePaint.setPathEffect(mEffects);
	    
		stepLinePaint.setStrokeWidth(3);
		
		boardMatrix = new int[9][];
		initBoardMatrix(boardMatrix);
	    
		// 设置触摸监听
		OnTouchListener onTouchListener = new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				boolean consumed = false;
				// A press or drag only moves the row and column highlight. Lifting the finger
				// turns the highlight off and commits the tap through touchXY. Other actions are
				// not consumed.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					isTouching = true;
					setClickXYFromEvent(event);
					invalidate();
					consumed = true;
					break;
				case MotionEvent.ACTION_UP:
					isTouching = false;
					setClickXYFromEvent(event);
					touchXY();
					invalidate();//重绘view
					consumed = true;
					break;
				case MotionEvent.ACTION_MOVE:
					setClickXYFromEvent(event);
					invalidate();//重绘view
					consumed = true;
					break;
				}
				return consumed;
			}
		};
		this.setOnTouchListener(onTouchListener);
		Log.d("board","initBoard end");
	}
	
	void setClickXYFromEvent(MotionEvent e){
		float fx = e.getX();
		float fy = e.getY();
		
		int x = f2ix(fx);
		int y = f2iy(fy);
		clickedX = x;
		clickedY = y;
	}
	
	/**
	 * Off-board coordinates read as empty, so the initial -1 selection and out-of-range touches
	 * need no checks from callers.
	 */
	int getChessAt(int x, int y){
		if(x<0 || x>=9 || y<0 || y>=10){
			return 0;
		}else{
			return boardMatrix[x][y];
		}
	}
	
	void setChessAt(int x,int y, int chess){
		if(x>=0 && x<9 && y>=0 && y<10){
			boardMatrix[x][y] = chess;
		}
	}
	
	String getChessNameAt(int x,int y){
		return getChessName(this.getChessAt(x, y));
	}
	
	/**
	 * The side word comes from the sign, followed by the character at |chess|-1 of the name table,
	 * which is in CHE..JIANG order.
	 */
	String getChessName(int chess){
		String s = "";
		if(chess==0){
			s = "";
		}else{
			if(chess>0){
				s = "红";
			}else if(chess<0){
				s = "黑";
			}
			s += "车马象士炮兵将".charAt(Math.abs(chess)-1);
		}
		return s;
	}

	void touchXY(){
		playSound(selectSound);
		int chess0 = getChessAt(selectedX, selectedY);
		int chess1 = getChessAt(clickedX, clickedY);
		
		// A tap on an empty or enemy square while a piece is selected tries the move and always
		// clears the selection, even when the move is rejected. Tapping one of your own pieces
		// fails this test and instead reselects through the next check.
		if(isSelectedChess && !isSameSide(chess1,playSide)){
			userPlayStep(selectedX, selectedY, clickedX, clickedY);
			isSelectedChess = false;
		}
		if(chess1!=0 && isSameSide(chess1,playSide)){
			isSelectedChess = true;
			selectedX = clickedX;
			selectedY = clickedY;
		}
	}
	
	void userPlayStep(int x0,int y0,int x1,int y1){
		// The step being guessed is read before any move is played, so logging and the comparison
		// both refer to the same recorded move.
		Step playedStep = xqf.currentStep();
		if(canMove(x0,y0,x1,y1)){

			boolean guessResult;
			if(playedStep.x0==x0 && playedStep.y0==y0
					&& playedStep.x1==x1 && playedStep.y1==y1){
				//正确着法
				guessResult = true;
			}else{
				guessResult = false;			
			}
			
			logToServer_userPlayStep(x0, y0, x1, y1);
			
			onGuessResult(guessResult);
			
			// In both branches the recorded move is played at once and the reply one second later;
			// they differ only in scoring, sound, the wrong-step record and the immediate redraw.
			if(guessResult){
				clearWrongSteps();
				playToNextStep();
				new CountDownTimer(1000, 1000){
					 @Override  
					 public void onTick(long millisUntilFinished) {  
					 }  
					  
					 @Override  
					 public void onFinish() {
						 playSound(rightSound);
						 playToNextStep();
						 invalidate();
					 } 
				 }.start();
			}else{
				addWrongStep(x0, y0, x1, y1);
				playToNextStep();
				invalidate();
				new CountDownTimer(1000,1000){
					@Override
					public void onTick(long millisUntilFinished) {
						Log.d("tick", ""+millisUntilFinished);
					}
					
					@Override  
					public void onFinish() {
						playSound(rightSound);
						playToNextStep();
						invalidate();
					}
				}.start();
			}
		}
	}
	/**
	 * Guesses made while the hint is shown for this step are not reported. Calling canDrawStepHint
	 * here can also settle that step's random hint decision. Because stepPoint has not advanced
	 * yet, the reported index is that of the step being guessed.
	 */
	private void logToServer_userPlayStep(int x0, int y0, int x1, int y1){
		boolean canDrawStepHint = canDrawStepHint(xqf.currentStep());
		if(canDrawStepHint){
			return;
		}
		String url;
		url = "http://chess-comments.example/qipucomment/userplayStep.php?"
				+"x0="+x0+"&y0="+y0
				+"&x1="+x1+"&y1="+y1
				+"&qipuid="+this.stage
				+"&stepindex="+this.xqf.stepPoint
				+Utils.getImsiPair(activity);
		Utils.startReadHttpRequest(url, new Handler());
	}
	
	void clearWrongSteps(){
		wrongSteps.clear();
	}
	
	void addWrongStep(int x0, int y0, int x1, int y1){
		Step newWrongStep = new Step();
		newWrongStep.x0 = x0;
		newWrongStep.y0 = y0;
		newWrongStep.x1 = x1;
		newWrongStep.y1 = y1;
		newWrongStep.enable = true;
		wrongSteps.add(newWrongStep);
	}
	
	void updateInfo(){
		if(scoreText!=null && rightPercentageText!=null && comboText!=null){
			scoreText.setText(""+score);
			// The total is clamped to 1 so the first update avoids division by zero. Integer
			// division truncates, so 2 right out of 3 shows 66%.
			int total = rightStepCount+wrongStepCount;
			if(total==0){
				total = 1;
			}
			int percentage = rightStepCount*100/total;
			rightPercentageText.setText(""+percentage+"%");
			comboText.setText(""+combo);
		}
	}
	
	/**
	 * Cycles through the images: right ones as 0,1,0,… and wrong ones as 0,1,2,0,…. resultImage
	 * must already be set.
	 */
	void playGuessEffect(boolean guessResult){
		int imageId;
		if(guessResult){
			playSound(rightSound);
			
			imageId = rightImageIds[rightP];
			rightP = (rightP+1)%rightImageIds.length;
		}else{
			playSound(wrongSound);
			
			imageId = wrongImageIds[wrongP];
			wrongP = (wrongP+1)%wrongImageIds.length;
		}
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), imageId);
		resultImage.setImageBitmap(bmp);
	}
	
	void onGuessResult(boolean result){
		if(result){
			this.rightStepCount++;
			combo++;
			if(maxCombo<combo){
				maxCombo=combo;
			}
		}else{
			this.wrongStepCount++;
			combo = 0;
		}
		// Score grows with the streak: three right guesses in a row add 10+20+30 = 60, and a wrong
		// guess resets combo, so it adds 0.
		score+=combo*10;
		updateInfo();
		playGuessEffect(result);
	}
	
	/**
	 * True only when both values are nonzero with the same sign, so an empty square is never on
	 * either side.
	 */
	boolean isSameSide(int chess0,int chess1){
		return chess0*chess1>0;
	}
	
	int otherSide(int side){
		return -side;
	}
	
	/**
	 * The piece moves, and the turn passes, only when canMove accepts the step; otherwise the
	 * board, markers and side are left as they are. A capture simply overwrites the destination.
	 */
	void playStep(int x0,int y0,int x1,int y1){
		
		int chess0 = getChessAt(x0, y0);
		if(canMove(chess0, x0,y0,x1,y1)){
			setChessAt(x1, y1, chess0);
			setChessAt(x0, y0, 0);
			
			lastStep2 = lastStep.clone();
			lastStep.enable = true;
			lastStep.x0 = x0;
			lastStep.y0 = y0;
			lastStep.x1 = x1;
			lastStep.y1 = y1;
			
			playSide = otherSide(playSide);
		}
	}
	
	boolean canMove(int x0,int y0,int x1,int y1){
		return canMove(this.boardMatrix[x0][y0], x0, y0, x1, y1);
	}
	/**
	 * Checks shape and blocking for the piece kind only. It ignores whose turn it is and what
	 * stands on the target; touchXY already filters targets held by the mover's own side.
	 */
	boolean canMove(int chessId, int x0,int y0,int x1,int y1){
		boolean canMove = true;
		if(x0==x1 && y0==y1){
			//原位置不能走棋
			canMove = false;
		}else{
			switch(Math.abs(chessId)){
			case CHE:
				canMove = cheCanMove(x0,y0,x1,y1);
				break;
			case MA:
				canMove = maCanMove(x0,y0,x1,y1);
				break;
			case XIANG:
				canMove = xiangCanMove(x0, y0, x1, y1);
				break;
			case SHI:
				canMove = shiCanMove(x0, y0, x1, y1);
				break;
			case PAO:
				canMove = paoCanMove(x0, y0, x1, y1);
				break;
			case BING:
				canMove = bingCanMove(x0,y0,x1,y1);
				break;
			case JIANG:
				canMove = jiangCanMove(x0,y0,x1,y1);
				break;
			}
		}
		return canMove;
	}

	/**
	 * The blocking point is the square next to the horse along its long leg: for a move from (1,9)
	 * to (3,8), (2,9) must be empty.
	 */
	boolean maCanMove(int x0,int y0,int x1,int y1){
		boolean result = false;
		if(Math.abs(x1-x0)==2 && Math.abs(y1-y0)==1){
			if(getChessAt((x1+x0)/2,y0)==0){
				result = true;
			}
		}else if(Math.abs(y1-y0)==2 && Math.abs(x1-x0)==1){
			if(getChessAt(x0,(y0+y1)/2)==0){
				result = true;
			}
		}
		return result;
	}
	boolean xiangCanMove(int x0,int y0,int x1,int y1){
		boolean result = false;
		
		// y*2-9 is negative on rows 0–4 and positive on rows 5–9, so a negative product means the
		// move crosses the river. For example, 5→3 gives 1×(-3), which is rejected.
		if((y0*2-9)*(y1*2-9)<0){
			return result;
		}//相不能过河
		if(Math.abs(x1-x0)==2 && Math.abs(y1-y0)==2){
			if(getChessAt((x1+x0)/2,(y1+y0)/2)==0){
				result = true;
			}
		}
		return result;		
	}
	
	boolean shiCanMove(int x0,int y0,int x1,int y1){
		return (Math.abs(x1-x0)==1 && Math.abs(y1-y0)==1
				&& inPalace(x0,y0) && inPalace(x1,y1));
	}
	
	/**
	 * Either one orthogonal step inside a palace, or a capture along a column onto the other
	 * general when getChessCount finds only the two generals, counted inclusive.
	 */
	boolean jiangCanMove(int x0, int y0, int x1, int y1){
		return (Math.abs(x1-x0)+Math.abs(y1-y0)==1//基本移动
				&& inPalace(x0,y0) && inPalace(x1,y1))
				|| (x0==x1//与对方将帅同列且中间无子时，可直接吃将
				&& Math.abs(getChessAt(x1, y1))==JIANG
				&& getChessCount(x0,y0,x1,y1) ==2);
	}
	
	/**
	 * 返回兵卒前进的y方向
	 */
	int yDirect(int chessId){
		// Red, which is positive, gives -1 and moves toward row 0; black gives +1. A chessId of 0
		// would divide by zero, but this is only reached for soldiers.
		return -chessId/Math.abs(chessId);
	}
	
	/**
	 * The forward test works like this: red moving from row 6 to 5 gives (-1)×(-1)>0. Sideways
	 * moves need the river crossed: red on row 4 gives (-1)×(8-9)>0, while on row 6 it gives
	 * (-1)×3<0.
	 */
	boolean bingCanMove(int x0,int y0,int x1,int y1){
		int chess0 = getChessAt(x0,y0);
		if(Math.abs(x1-x0)+Math.abs(y1-y0)!=1){
			return false;
		}else if(x1==x0){//只能前行不能后退
			return yDirect(chess0)*(y1-y0)>0;
		}
		
		//过河后才能横走
		return yDirect(chess0)*(y0*2-9)>0;
	}

	boolean inPalace(int x, int y){
		return x>=3 && x<=5 && ((y>=0 && y<=2)||(y>=7 && y<=9));
	}
	
	/**
	 * The count includes both ends, so an empty target needs exactly 1, the rook itself, and an
	 * occupied target exactly 2, with nothing between them.
	 */
	boolean cheCanMove(int x0, int y0, int x1, int y1){
		return (x0==x1 || y0==y1) && getChessCount(x0,y0,x1,y1)==(getChessAt(x1,y1)!=0 ? 2 : 1);
	}
	
	/**
	 * Counts occupied squares on the straight segment, endpoints included. It throws for unaligned
	 * points, so every caller checks x0==x1 || y0==y1 first, with short-circuit evaluation.
	 */
	int getChessCount(int x0, int y0, int x1, int y1){
		int chessCount = 0;
		if(x0==x1){
			int x=x0;
			for(int y=Math.min(y0, y1);y<=Math.max(y0, y1);y++){
				int chess = getChessAt(x,y);
				if(chess!=0){
					chessCount++;
				}
			}
		}else if(y0==y1){
			int y=y0;
			for(int x=Math.min(x0, x1);x<=Math.max(x0, x1);x++){
				int chess = getChessAt(x,y);
				if(chess!=0){
					chessCount++;
				}
			}
		}else{
			throw new Error();
		}
		return chessCount;
	}
	
	boolean paoCanMove(int x0, int y0, int x1, int y1){
		boolean result = false;
		if(x0==x1 || y0==y1){
			int chessCount = getChessCount(x0,y0,x1,y1);
			if(getChessAt(x1,y1)!=0){
				// A capture needs the cannon, exactly one screen and the target, for a count of 3.
				// A quiet move needs the path clear, so only the cannon itself is counted.
				result = (chessCount==3);//除出发点和终点外有一颗子
			}else{
				result = (chessCount<2);//除出发点外没有子
			}
		}
		return result;
	}
	
	/**
	 * clearAll must come first because it replaces xqf; the record is then loaded into the new
	 * object. The two requests are asynchronous, and their Handlers later add comments and step
	 * logs to that same xqf.
	 */
	void startStage(int pStage){
		Utils.tellServerUsing(activity, "stage:"+pStage);
		Log.d("board", "startStage start");
		Log.d("board", "s:"+pStage);
		stage = pStage;
		clearAll();
		//棋谱资源按关号顺序排列
		readXqfFile(R.raw.x1+stage);
		updateInfo();
		invalidate();
		
		readXqfComments(pStage);
		readUserPlayedSteps(pStage);
	}
	void readXqfComments(int qipuId){
		String url = "http://chess-comments.example/qipucomment/readQipuComments.php?qipuid="+qipuId;
		Utils.startReadHttpRequest(url, new Handler(){
			public void handleMessage(Message m){
				String xmlstr = m.obj.toString();
				onReadXqfComments(xmlstr);
			}
		});
	}
	void readUserPlayedSteps(int qipuId){
		String url = "http://chess-comments.example/qipucomment/getothersplayedstep.php?qipuid="+qipuId;
		Log.d("HttpRequest", url);
		Utils.startReadHttpRequest(url, new Handler(){
			public void handleMessage(Message m){
				onReadUserPlayedSteps(m.obj.toString());
			}
		});
	}
	/**
	 * Whitespace text nodes are skipped. Any malformed entry throws, and the outer catch ends the
	 * loop, keeping whatever comments were already added.
	 */
	protected void onReadXqfComments(String xmlstr){
		try{
			Document doc = Utils.parseXml(xmlstr);
			Element root = doc.getDocumentElement();
			for(int i=0;i<root.getChildNodes().getLength();i++){
				Node commentNode = root.getChildNodes().item(i);
				if(!(commentNode instanceof Text)){
					Node indexNode = commentNode.getAttributes().getNamedItem("index");
					int index = Integer.parseInt(indexNode.getNodeValue());
					String comment = commentNode.getFirstChild().getNodeValue();
					xqf.addComment(index, comment);
				}
			}
		}catch(Exception e){}
	}
	
	/**
	 * Each entry becomes a step-log record on xqf for its step index. The redraw afterwards lets
	 * hints appear for the current step once its log is big enough.
	 */
	protected void onReadUserPlayedSteps(String xmlstr){
		try{
			Document doc = Utils.parseXml(xmlstr);
			Element root = doc.getDocumentElement();
			for(int i=0;i<root.getChildNodes().getLength();i++){
				Node stepLogNode = root.getChildNodes().item(i);
				if(!(stepLogNode instanceof Text)){
					int stepIndex = Utils.getIntFromNode(stepLogNode, "index");
					int count = Utils.getIntFromNode(stepLogNode, "who");
					int x0 = Utils.getIntFromNode(stepLogNode, "x0");
					int y0 = Utils.getIntFromNode(stepLogNode, "y0");
					int x1 = Utils.getIntFromNode(stepLogNode, "x1");
					int y1 = Utils.getIntFromNode(stepLogNode, "y1");
					xqf.addStepLog(stepIndex, count, x0, y0, x1, y1, stage);
				}
			}
			invalidate();
		}catch(Exception e){}
	}
	
	void readXqfFile(int xqfFileId){
		//读入棋谱
		Resources r = getContext().getResources();
		try {
			// A fixed 1024-byte header comes first, then the move records. The record is advanced
			// once before play starts, and the header's title, date and players are shown in
			// commentText.
			DataInputStream dis = new DataInputStream(r.openRawResource(xqfFileId));
			byte[] header = new byte[1024];
			dis.read(header);

			xqf.readFromByteArray(header);
			xqf.readSteps(dis);
			dis.close();
			xqf.nextStep();

			String s = xqf.title+"\n"+xqf.matchDate+"\n";
			s+="红:"+xqf.redPlayer+"\n";
			s+="黑:"+xqf.blackPlayer+"\n";
			Log.d("xqf", "xqf info:"+s);
			Log.d("xqf", "commentText:"+commentText);
			commentText.setText(s);
		} catch (IOException e) {
		}
	}
	
	void readQQResource(int QQFileId){
		//读入QQ棋谱
		Resources r = getContext().getResources();
		DataInputStream dis = new DataInputStream(r.openRawResource(QQFileId));			
		xqf.readQQSteps(dis);
	}
	
	public void clickNext(){
		playToNextStep();
	}
	
	/**
	 * Stages below 10 need stage*10+300, so stage 5 needs 350. From stage 10 it is
	 * (stage-10)*100+400, so stage 12 needs 600. The cap of 2000 is reached at stage 26.
	 */
	int passStageScore(){
		int score;
		if(stage<10){
			score = stage*10+300;
		}else{
			score = (stage-10)*100+400;
		}
		return Math.min(score, 2000);
	}
	
	void onEndOfStage(){
		// The score must be strictly greater than the threshold to pass; in both cases the score
		// is submitted.
		if(this.score>passStageScore()){
			passStage();
			submitScore(score, true);
		}else{
			restartStage();
			submitScore(score, false);
		}
	}
	/**
	 * The server's reply is parsed as XML and its message element is shown as a long toast; parse
	 * errors are ignored.
	 */
	private void submitScore(int score, boolean passed){
		String url = "http://chess-comments.example/qipucomment/submitScore.php"
				+"?score="+score+"&passed="+passed+"&stage="+stage
				+ "&username="+Uri.encode(Userinfo.userinfo.getUsername())
				+ "&password="+Uri.encode(Userinfo.userinfo.getPassword())
				+ "";
		Utils.startReadHttpRequest(url, new Handler(){
			public void handleMessage(Message m){
				String xmlStr = m.obj.toString();
				try{
					Document xmlDoc = Utils.parseXml(xmlStr);
					
					String message = Utils.getXmlValue(xmlDoc, "message");
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}catch(Exception e){
				}
			}
		});		
	}
	/**
	 * Shows a titled dialog containing only the image, with the listener attached to the image.
	 */
	void showImageBox(String title, int imageId, View.OnClickListener li){
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);  
        adb.setTitle(title);
        ImageView iv = new ImageView(getContext());
        iv.setImageResource(imageId);
        iv.setOnClickListener(li);
        adb.setView(iv).show();
	}
	void passStage(){
		playSound(passSound);
		//保存已解锁的最大关号
		SharedPreferences sharedata = getContext().getSharedPreferences("passedStage", Context.MODE_PRIVATE);
		int maxUnlockedStage = sharedata.getInt("passedStage", 0);
		// The highest unlocked stage is stored only when it rises, so replaying an earlier stage
		// never lowers it. Dialog ids 2 here and 1 in restartStage are for the activity to handle.
		if(stage+1>maxUnlockedStage){
			SharedPreferences.Editor sharedataEditor = sharedata.edit();
			sharedataEditor.putInt("passedStage", stage+1);
			sharedataEditor.commit();
		}
		activity.showDialog(2);
	}
	void restartStage(){
		playSound(passSound);
		activity.showDialog(1);
	}
	void playToNextStep(){
		// The stage ends when stepPoint reaches the last index: with 41 steps, indexed 0–40,
		// reaching stepPoint 40 triggers onEndOfStage. A step without a comment leaves the
		// previous comment showing.
		if(xqf.stepPoint >= xqf.steps.length-1){
			onEndOfStage();
		}else{
			Step step = xqf.nextStep();
			if(step.comment!=null){
				this.commentText.setText(step.comment);				
			}
			playStep(step.x0, step.y0, step.x1, step.y1);
		}
		Utils.setText(activity, R.id.text_result, "");
	}

	public void nextCommentStep(){
		// The first step from stepPoint onward with a non-empty comment is the target. The play
		// loop's start value is read once, so it runs target-start+1 times: from stepPoint 3 with
		// a comment at 6, that is 4 calls.
		int targetStepPoint = -1;
		for(int i=xqf.stepPoint;i<xqf.steps.length;i++){
			String comment = xqf.steps[i].comment;
			if(comment!=null && !comment.equals("")){
				targetStepPoint = i;
				break;
			}
		}
		if(targetStepPoint!=-1){
			for(int i=xqf.stepPoint;i<=targetStepPoint;i++){
				playToNextStep();
			}
			Utils.setText(activity, R.id.text_result, "已到达下一条留言。");
		}else{
			Utils.setText(activity, R.id.text_result, "后面没有留言了。");
		}
		invalidate();
	}
}
