/*
 * Checks single rules by calling the game's static methods directly, after a launch has reached
 * the menu or a game. Most tests first call hold, so the loop cannot change the statics they set.
 * The rules covered are money formatting, the five-rank records table in the save, the audience
 * poll, text wrapping, RecordStore's file and copies, saving and restoring a game, a packed sprite
 * and the order of the question reader. hold leaves the loop paused for the rest of the test, and
 * the base's close still ends the Activity.
 */
package com.norlelix.millionaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.storage.RecordNotFoundException;
import app.storage.RecordStore;

import java.io.RandomAccessFile;

import org.junit.Test;

/** The rules the jobs rest on, each run inside a started game with its loop held. */
public class RulesTest extends GameTestBase {

	static void hold() throws InterruptedException {
		// Pauses the loop for good. The 50 ms sleep lets a frame already under way finish before
		// the test writes statics.
		GameThread.paused = true;
		Thread.sleep(50);
	}

	@Test
	public void moneyIsGroupedByThousandsInTheChosenCurrency() throws Exception {
		toMenu();
		// Currency 0 gives pounds and 3 gives yen. Digits are grouped by threes with a space, so
		// 1000000 becomes £1 000 000.
		MillionaireGame.currency = 0;
		assertEquals("£100", GameGraphics.formatMoney(100));
		assertEquals("£1 000", GameGraphics.formatMoney(1000));
		assertEquals("£1 000 000", GameGraphics.formatMoney(1000000));
		MillionaireGame.currency = 3;
		assertEquals("¥32 000", GameGraphics.formatMoney(32000));
	}

	@Test
	public void recordsRankHighestFirstAndEqualScoresBelow() throws Exception {
		toMenu();
		hold();
		// Ranks 0 to 4 live at save offsets 4, 8, 12, 16 and 20, one int each, highest first.
		int[] table = {500, 400, 300, 200, 100};
		for (int rank = 0; rank < 5; rank++) {
			GameGraphics.writeIntToSave(table[rank], rank * 4 + 4);
		}
		MillionaireGame.score = 350;
		// 350 falls between 400 and 300 and takes rank 2; 100 drops off, leaving 500, 400, 350,
		// 300, 200.
		assertEquals(2, MillionaireGame.recordScore());
		MillionaireGame.score = 400;
		// An equal score goes below the one already there: 400 takes rank 2 under the existing
		// 400, and 200 drops off.
		assertEquals(2, MillionaireGame.recordScore());
		MillionaireGame.score = 50;
		// 50 is below every entry, so recordScore returns -1 and changes no rank.
		assertEquals(-1, MillionaireGame.recordScore());
		int[] now = new int[5];
		for (int rank = 0; rank < 5; rank++) {
			now[rank] = GameGraphics.readIntFromSave(rank * 4 + 4);
		}
		assertArrayEquals(new int[] {500, 400, 400, 350, 300}, now);
	}

	@Test
	public void pollSumsToAHundredAndGivesRemovedAnswersNothing() throws Exception {
		newGame();
		hold();
		for (int round = 0; round < 20; round++) {
			// Cycles through levels 0 to 14 and then 0 to 4 again; every poll must sum to 100.
			MillionaireGame.level = round % 15;
			MillionaireGame.computePercents();
			assertEquals(100, sum(MillionaireGame.pollPercents));
		}
		String[] answers = (String[]) field(MillionaireGame.class, "answers");
		int alternate = (Integer) field(MillionaireGame.class, "alternateAnswer");
		for (int i = 0; i < 4; i++) {
			// Builds the fifty-fifty state by hand: only the correct and the alternate answers
			// keep their text.
			answers[i] = i == correct() || i == alternate ? answers[i] : null;
		}
		MillionaireGame.computePercents();
		assertEquals(100, sum(MillionaireGame.pollPercents));
		for (int i = 0; i < 4; i++) {
			// An answer whose text is null must get 0 percent.
			assertTrue(answers[i] != null || MillionaireGame.pollPercents[i] == 0);
		}
	}

	static int sum(int[] values) {
		int sum = 0;
		for (int value : values) {
			sum += value;
		}
		return sum;
	}

	@Test
	public void wrapTextBreaksAtNewlinesSpacesBreakCharactersOrTheWidth() throws Exception {
		toMenu();
		assertArrayEquals(new String[] {"one", "two"}, GameScreen.wrapText("one\ntwo", 400));
		String text = "the quick brown fox jumps over the lazy dog";
		// The width fits "the quick brown" exactly, so the sentence needs at least three lines,
		// none wider. Joining them with spaces gives back the text, so the space at each break is
		// dropped.
		int width = GameGraphics.measureText("the quick brown", 1);
		String[] lines = GameScreen.wrapText(text, width);
		assertTrue(lines.length > 2);
		for (String line : lines) {
			assertTrue(GameGraphics.measureText(line, 1) <= width);
		}
		assertEquals(text, String.join(" ", lines));
		width = GameGraphics.measureText("abc-def", 1);
		// With room for "abc-def" the first line ends after the hyphen, at "abc-", and not at the
		// width.
		assertEquals("abc-", GameScreen.wrapText("abc-defghijkl", width)[0]);
		width = GameGraphics.measureText("abcdef", 1);
		// With no space or break character, the line is cut at the width: six letters.
		assertEquals("abcdef", GameScreen.wrapText("abcdefghijkl", width)[0]);
	}

	@Test
	public void recordStoreKeepsWhatItSaves() throws Exception {
		try {
			// Opening a store that does not exist, without create, must throw
			// RecordNotFoundException.
			RecordStore.open("absent", false);
			throw new AssertionError("opened a store that does not exist");
		} catch (RecordNotFoundException expected) {
		}
		RecordStore store = RecordStore.open("kept", true);
		// addRecord returns ids from 1, in the order records are added.
		assertEquals(1, store.addRecord(new byte[] {1, 2, 3}, 2));
		assertEquals(2, store.addRecord(new byte[] {4}, 1));
		store.setRecord(1, new byte[] {5, 6}, 2);
		store.save();
		// Reopening reads back what save wrote: two records, with record 1 replaced.
		RecordStore again = RecordStore.open("kept", false);
		assertEquals(2, again.getRecordCount());
		assertArrayEquals(new byte[] {5, 6}, again.getRecord(1));
		assertArrayEquals(new byte[] {4}, again.getRecord(2));
		// getRecord hands out a copy, so changing it leaves the stored record as it was.
		again.getRecord(2)[0] = 9;
		assertArrayEquals(new byte[] {4}, again.getRecord(2));
		// Cut inside the second record's length: the store opens empty and saves again.
		try (RandomAccessFile file = new RandomAccessFile(MainActivity.instance.getFileStreamPath("kept"), "rw")) {
			file.setLength(12);
		}
		// The truncated file opens without an error and, with no records, numbers the next one 1.
		RecordStore cut = RecordStore.open("kept", false);
		assertEquals(1, cut.addRecord(new byte[] {7}, 1));
		cut.save();
	}

	@Test
	public void savedGameRestoresWhatWasSavedAndNothingAfterClearing() throws Exception {
		newGame();
		hold();
		MillionaireGame.winnings = 4000;
		Object question = field(MillionaireGame.class, "question");
		// As in LifecycleTest, level -2 before initGame makes it restore the saved game: level 0,
		// winnings of 4000 and the same question.
		MillionaireGame.saveGameState();
		MillionaireGame.winnings = 0;
		MillionaireGame.level = -2;
		MillionaireGame.initGame();
		assertEquals(0, MillionaireGame.level);
		assertEquals(4000, MillionaireGame.winnings);
		assertEquals(question, field(MillionaireGame.class, "question"));
		// After clearSavedGame, a save followed by initGame leaves level at -2, even from a start
		// of 3.
		MillionaireGame.clearSavedGame();
		MillionaireGame.saveGameState();
		MillionaireGame.level = 3;
		MillionaireGame.initGame();
		assertEquals(-2, MillionaireGame.level);
	}

	@Test
	public void packedSpriteDecodesToASolidDotOfItsSize() throws Exception {
		toMenu();
		// Sprite 146 decodes to 32x32: an opaque centre in the palette colour at colorIndex, and a
		// fully transparent corner.
		Bitmap spark = GameGraphics.getBitmap(146).bitmap;
		assertEquals(32, spark.getWidth());
		assertEquals(32, spark.getHeight());
		assertEquals(0xFF000000 | GameGraphics.paletteColors[GameGraphics.colorIndex], spark.getPixel(16, 16));
		assertEquals(0, spark.getPixel(0, 0) >>> 24);
	}

	@Test
	public void questionReaderCyclesThroughALevelsRecords() throws Exception {
		newGame();
		hold();
		Object first = field(MillionaireGame.class, "question");
		// The first resetGame gives a set second question. The next gives back the first, so at
		// this level the reader cycles between two questions.
		MillionaireGame.resetGame();
		Object second = field(MillionaireGame.class, "question");
		MillionaireGame.resetGame();
		assertEquals("How many days are there in a week?", second);
		assertEquals(first, field(MillionaireGame.class, "question"));
	}
}
