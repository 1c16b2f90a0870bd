/*
 * Plays the stage screens of the guessing game through Robolectric. openMenu stores the unlocked
 * stage and opens the stage list from the cover, openStage clicks a stage and builds the
 * ChessBoard activity that the list starts, and touch, guess and guessRight tap squares as a
 * player does. idleSeconds moves the main looper's clock forward so that delayed replies run,
 * while until waits for answers from the game server started by ensureServer.
 */
package com.talvetro.xiangqi_guess;

import static com.talvetro.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StageTest {
	Cover cover;
	ActivityController<MainMenu> menu;
	ChessBoard chess;
	Board board;

	@Before
	public void startCover() throws Exception {
		ensureServer();
		cover = Robolectric.buildActivity(Cover.class).setup().get();
		Userinfo.userinfo = new Userinfo();
	}

	ListView openMenu(int passedStage) {
		// This is written before the click so the list reads it on creation; stages up to this
		// number open, so with 0 stage 0 starts and stage 1 does not.
		cover.getSharedPreferences("passedStage", 0).edit().putInt("passedStage", passedStage).commit();
		click(cover, "开始");
		menu = Robolectric.buildActivity(MainMenu.class, shadowOf(cover).getNextStartedActivity()).setup();
		return (ListView) menu.get().findViewById(R.id.grid);
	}

	/** Opens stage as the player does: the cover's start button, then the stage in the list. */
	Board openStage(int stage) {
		// The position and the id are both the stage number; idling afterwards lets the work the
		// board posts at start run, leaving the first guess at step 1.
		openMenu(stage).performItemClick(null, stage, stage);
		chess = Robolectric.buildActivity(ChessBoard.class, shadowOf(menu.get()).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return board = chess.board;
	}

	void touch(int x, int y) {
		// Taps the middle of square (x, y): for x 2 and a gridWidth of 60 the event lands at 150
		// px, and a down followed by an up makes one tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			board.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (x + 0.5f) * board.gridWidth, (y + 0.5f) * board.gridHeight, 0));
	}

	void guess(int x0, int y0, int x1, int y1) {
		touch(x0, y0);
		touch(x1, y1);
	}

	void guessRight() {
		// currentStep is the recorded move expected next, so tapping its from and to squares
		// counts as the right guess.
		Step s = board.xqf.currentStep();
		guess(s.x0, s.y0, s.x1, s.y1);
	}

	void idleSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	int shownImage() {
		Bitmap shown = ((BitmapDrawable) ((ImageView) chess.findViewById(R.id.resultImage)).getDrawable()).getBitmap();
		// The shadow remembers which drawable resource made the bitmap, so the right and wrong
		// pictures can be compared by id.
		return shadowOf(shown).getCreatedFromResId();
	}

	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void stageListShowsStagesWithCommentsAndScoresAndOpensUnlockedOnes() throws Exception {
		String user = newUser("pw");
		get("submitQipuComment.php?username=" + user + "&password=pw&qipuid=0&stepindex=0&comment=first" + user);
		get("submitScore.php?score=400&passed=true&stage=0&username=" + user + "&password=pw");
		ListView grid = openMenu(0);
		// There are 100 stage rows; each row shows the comments and scores that the server returns
		// for its stage.
		assertEquals(100, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid), second = grid.getAdapter().getView(1, null, grid);
		TextView comments = first.findViewById(R.id.stage_comments), scores = first.findViewById(R.id.stage_scores);
		assertTrue(until(() -> comments.getText().toString().contains("first" + user)
				&& scores.getText().toString().contains(user + " 第0关 400分 过关")));
		String unlocked = shadowOf(((BitmapDrawable) ((ImageView) first.findViewById(R.id.stage_image)).getDrawable()).getBitmap()).getDescription();
		String locked = shadowOf(((BitmapDrawable) ((ImageView) second.findViewById(R.id.stage_image)).getDrawable()).getBitmap()).getDescription();
		assertTrue(unlocked, unlocked.contains("drawable/unlocked"));
		assertTrue(locked, locked.contains("drawable/locked"));

		grid.performItemClick(null, 1, 1);
		assertNull(shadowOf(menu.get()).getNextStartedActivity());
		grid.performItemClick(null, 0, 0);
		assertEquals(0, shadowOf(menu.get()).getNextStartedActivity().getIntExtra("stage", -1));
	}

	@Test
	public void stageUnlockedWhileListWasAwayOpensOnResume() {
		ListView grid = openMenu(0);
		menu.pause();
		cover.getSharedPreferences("passedStage", 0).edit().putInt("passedStage", 1).commit();
		menu.resume();
		grid.performItemClick(null, 1, 1);
		assertEquals(1, shadowOf(menu.get()).getNextStartedActivity().getIntExtra("stage", -1));
	}

	@Test
	public void stageShowsItsRecord() {
		openStage(1);
		// stage 1 is the second raw resource in aapt's order: x10
		assertEquals("练习对局 10\n2026-12-17\n红:红方10\n黑:黑方10\n", text(chess, R.id.text_comments));
		assertEquals(1, board.xqf.stepPoint);
		assertEquals(32, board.xqf.startBoard.length); // a square for each of the 32 pieces
		assertTrue(board.getWidth() > 0 && board.gridWidth > 0);
		board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void rightGuessScoresComboAndPlaysMoveAndReply() throws Exception {
		openStage(3);
		Step move = board.xqf.steps[1], reply = board.xqf.steps[2];
		int piece = board.getChessAt(move.x0, move.y0), replyPiece = board.getChessAt(reply.x0, reply.y0);
		guessRight();
		// Each right guess adds 10 times the combo: the first adds 10, and the second, at combo 2,
		// adds 20, giving 30.
		assertEquals(10, board.score);
		assertEquals(R.drawable.right1, shownImage());
		assertEquals(piece, board.getChessAt(move.x1, move.y1));
		// The recorded reply comes a second after the right guess, leaving stepPoint at 3 (the
		// move is step 1 and the reply step 2).
		idleSeconds(1);
		assertEquals(replyPiece, board.getChessAt(reply.x1, reply.y1));
		assertEquals(3, board.xqf.stepPoint);
		guessRight();
		assertEquals(30, board.score);
		assertEquals("30", text(chess, R.id.score));
		assertEquals("2", text(chess, R.id.combo));
		assertEquals("100%", text(chess, R.id.rightPercentage));
		// The guess also goes to the server, which then lists it for qipuid 3 at step index 1.
		assertTrue(until(() -> {
			try {
				return get("getothersplayedstep.php?qipuid=3").contains("index=\"1\" who=");
			} catch (Exception e) {
				return false;
			}
		}));
	}

	@Test
	public void wrongGuessPlaysRecordedMoveAndReplyOnly() {
		openStage(4);
		Step move = board.xqf.currentStep();
		// a legal red move other than the recorded one
		int[] other = null;
		for (int i = 0; other == null && i < 9 * 10 * 9 * 10; i++) {
			// i runs over every pair of from and to squares as i = x0 + 9*y0 + 90*x1 + 810*y1; for
			// example, i 1234 gives x0 1, y0 7, x1 4, y1 1. Red pieces are positive and black ones
			// negative, so the target must be empty or black.
			int x0 = i % 9, y0 = i / 9 % 10, x1 = i / 90 % 9, y1 = i / 810;
			if (board.getChessAt(x0, y0) > 0 && board.getChessAt(x1, y1) <= 0 && board.canMove(x0, y0, x1, y1)
					&& !(x0 == move.x0 && y0 == move.y0 && x1 == move.x1 && y1 == move.y1))
				other = new int[] { x0, y0, x1, y1 };
		}
		guess(other[0], other[1], other[2], other[3]);
		assertEquals(0, board.score);
		assertEquals("0", text(chess, R.id.combo));
		assertEquals(R.drawable.wrong1, shownImage());
		// After a wrong guess the recorded move and its reply are played within three seconds, so
		// stepPoint becomes 3, red (playSide 1) is to move, and a red piece stands on the recorded
		// target.
		idleSeconds(3);
		assertEquals(3, board.xqf.stepPoint);
		assertEquals(1, board.playSide);
		assertTrue(board.getChessAt(move.x1, move.y1) > 0);
	}

	@Test
	public void chariotMovesAlongAClearLineOnly() {
		openStage(10);
		assertTrue(board.canMove(0, 9, 0, 7));
		assertFalse(board.canMove(0, 9, 0, 5)); // over its own pawn onto an empty square
		assertFalse(board.canMove(0, 9, 0, 3)); // over its own pawn onto a black pawn
		assertFalse(board.canMove(0, 9, 1, 8)); // not in its line or row
		guess(0, 9, 1, 8);
		// An illegal move is not taken as a guess, so the stage stays at step 1.
		assertEquals(1, board.xqf.stepPoint);
	}

	@Test
	public void everyStageRecordIsLegalAndLongEnoughToPass() {
		openStage(0);
		for (int stage = 0; stage < 102; stage++) {
			board.startStage(stage);
			XqfFile xqf = board.xqf;
			int plies = xqf.steps.length - 1, guesses = plies / 2;
			// Every red move needs a black reply, so the number of plies must be even. With k
			// right guesses in a row the top score is 10+20+…+10k = 5k(k+1), and this must beat
			// the stage's pass score: against stage 7's 370, nine guesses give 450 and pass, while
			// eight give 360 and fail.
			assertTrue(plies % 2 == 0 && 5 * guesses * (guesses + 1) > board.passStageScore());
			for (int i = 1; i < xqf.steps.length; i++) {
				Step s = xqf.steps[i];
				int piece = board.getChessAt(s.x0, s.y0), taken = board.getChessAt(s.x1, s.y1);
				// A step must move a piece of the side to play, must not land on its own side's
				// piece, must never take a king (Board.JIANG) and must obey canMove; playStep then
				// applies the step, so the next one is checked on the board it leaves.
				assertTrue("stage " + stage + " step " + i, piece * board.playSide > 0 && taken * piece <= 0
						&& Math.abs(taken) != Board.JIANG && board.canMove(s.x0, s.y0, s.x1, s.y1));
				board.playStep(s.x0, s.y0, s.x1, s.y1);
			}
		}
	}

	@Test
	public void hintsAndCommentsFromServerShowAtTheirSteps() throws Exception {
		// Seeds another player's guess and a comment for qipuid 5, step 1; the stage fetches both
		// after it opens, filling steps[1].stepLog and comment.
		String user = newUser("pw");
		get("userplayStep.php?x0=0&y0=9&x1=0&y1=8&qipuid=5&stepindex=1&imsi=other");
		get("submitQipuComment.php?username=" + user + "&password=pw&qipuid=5&stepindex=1&comment=look" + user);
		openStage(5);
		assertTrue(until(() -> board.xqf.steps[1].stepLog != null && board.xqf.steps[1].comment.contains("look" + user)));
		assertTrue(board.xqf.steps[1].stepLog.stream().anyMatch(s -> s.x0 == 0 && s.y0 == 9 && s.x1 == 0 && s.y1 == 8 && s.count >= 1));
		click(chess, "下一步");
		assertTrue(text(chess, R.id.text_comments).contains("look" + user));
	}

	@Test
	public void passingStageUnlocksNextSendsScoreAndStartsIt() throws Exception {
		String user = newUser("pass 1");
		Userinfo.userinfo.setUsernameAndPassword(user, "pass 1");
		openStage(40);
		// Waiting a second after each right guess lets every reply play; the loop stops at the
		// first dialog or after 100 rounds.
		for (int i = 0; i < 100 && dialog() == null; i++) {
			guessRight();
			idleSeconds(1);
		}
		assertTrue(board.score > board.passStageScore());
		assertEquals(41, cover.getSharedPreferences("passedStage", 0).getInt("passedStage", 0));
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// throwing.
		assertTrue(until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("成绩已记录: " + user + " 第40关")));
		assertEquals("恭喜过关!", shadowOf(dialog()).getMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleSeconds(0);
		assertEquals(41, board.stage);
		assertEquals(0, board.score);
	}

	@Test
	public void nextToTheEndWithoutScoreFailsAndRestarts() {
		openStage(7);
		Step first = board.xqf.currentStep();
		click(chess, "下一步");
		// 下一步 plays only the recorded move, so stepPoint goes from 1 to 2 and the first piece's
		// square is left empty.
		assertEquals(2, board.xqf.stepPoint);
		assertEquals(0, board.getChessAt(first.x0, first.y0));
		for (int i = 0; i < 100 && dialog() == null; i++)
			click(chess, "下一步");
		assertEquals("没有过关，再来一次!超过370分可以进入下一关。", shadowOf(dialog()).getMessage());
		// Failing keeps passedStage at the 7 that openStage wrote, and confirming restarts the
		// same stage at step 1.
		assertEquals(7, cover.getSharedPreferences("passedStage", 0).getInt("passedStage", 0));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleSeconds(0);
		assertEquals(7, board.stage);
		assertEquals(1, board.xqf.stepPoint);
	}

	@Test
	public void saySomethingOnStepAndJumpToNextComment() throws Exception {
		String user = newUser("pass 1");
		Userinfo.userinfo.setUsernameAndPassword(user, "pass 1");
		openStage(8);
		// The first jump lands on step 1 and shows its comment; the loop below checks that each
		// later jump shows a non-empty comment until the end message, within 10 jumps.
		click(chess, "下一条留言");
		assertEquals("已到达下一条留言。", text(chess, R.id.text_result));
		assertEquals(board.xqf.steps[1].comment, text(chess, R.id.text_comments));
		click(chess, "留言");
		say("step one, " + user);
		assertTrue(until(() -> "留言成功".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(get("readQipuComments.php?qipuid=8").contains("<comment index=\"1\">step one, " + user));
		for (int i = 0; i < 10; i++) {
			click(chess, "下一条留言");
			if (!text(chess, R.id.text_result).startsWith("已到达"))
				break;
			assertFalse(text(chess, R.id.text_comments).isEmpty());
		}
		assertEquals("后面没有留言了。", text(chess, R.id.text_result));
	}

	@Test
	public void soundsFollowRingVolume() {
		// Gives every sound source a default MediaInfo, which the shadow players need before they
		// accept a source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		AudioManager audio = (AudioManager) cover.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
		openStage(9);
		// The volume is the ring level divided by its maximum; with a maximum of 7, a level of 2
		// gives about 0.286 on each sound's left channel.
		float expected = 2f / audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		for (MediaPlayer sound : new MediaPlayer[] { board.rightSound, board.wrongSound, board.passSound, board.selectSound })
			assertEquals(expected, shadowOf(sound).getLeftVolume(), 0.001);
	}
}
