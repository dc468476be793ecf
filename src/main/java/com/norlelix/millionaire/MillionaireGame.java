/*
 * Runs the quiz screen on static state. nextQuestion reads the current level's '|'-separated
 * record from a language resource. onTick counts down timers and animations, turns taps into
 * answers or lifeline requests and acts on each settled Hud mode. onDraw paints the buttons,
 * lifeline panels, question box, answers and sliding prize ladder. Level -1 is an ordering round
 * whose four rows are tapped in turn and then revealed one by one, levels 0 to 14 are priced by
 * PRIZES, and level -2 marks no stored game. saveGameState and initGame copy the same fields, in
 * the same order, to and from saveData starting at byte 40.
 */
package com.norlelix.millionaire;

import app.graphics.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Quiz screen: question flow, lifelines, money ladder and the saved game state.
 */
public final class MillionaireGame extends GameScreen {
    /**
     * Answer texts indexed 0 to 3 for letters A to D; an entry set to null is one the fifty-fifty
     * step has removed.
     */
    private static String[] answers;
    /**
     * One flag per lifeline button 0 to 3, which request Hud modes 2 to 5 when tapped.
     */
    private static boolean[] lifelineUsed;
    /**
     * Index 0 to 3 taken from the record's letter minus 'A'; the alternate answer is the one kept
     * beside it by the fifty-fifty step and favoured by the poll and friend lifelines.
     */
    private static int correctAnswer;
    private static int alternateAnswer;
    /**
     * Milliseconds before the next input or mode step. Several mode steps treat exactly 0 as
     * "first pass" and set it to -1 so that the following pass takes their second branch.
     */
    private static int delay;
    public static int score;
    /**
     * While above zero it holds the whole tick; see onTick.
     */
    private static int revealDelay;
    private static int friendAnswer;
    private static int friendConfidence;
    /**
     * Rows of the ordering round already revealed. 0 means the player is still picking.
     */
    private static int revealedCount;
    /**
     * In the ordering round, the correct row for each slot. On normal levels it lists the panels
     * of used lifelines in order, 1 for the friend and 2 for the poll, and is null until one is
     * used.
     */
    private static int[] sequence;
    /**
     * Row tapped for each slot of the ordering round, -1 while that slot is empty.
     */
    private static int[] picks;
    private static boolean timedMode;
    /**
     * Slide animation in milliseconds: counts up to 533 while animForward is set, then back down
     * to 0.
     */
    private static int animTime;
    private static boolean animForward;
    /**
     * Ladder display countdown that starts at 3351 ms; zero or below means the ladder is hidden.
     */
    private static int ladderTime;
    /**
     * Marker position shown on the ladder, moved towards ladderTargetY while the ladder is open.
     */
    private static int ladderY;
    private static int ladderTargetY;
    /**
     * Time from which the correct answer blinks; -1 turns blinking off.
     */
    private static long blinkStart;
    public static int winnings;
    public static int currency;
    public static int[] pollPercents;
    public static int timeLeft;
    /**
     * Score stored at the last checkpoint level (4, 9 or 14), restored on a wrong answer from
     * level 5 on.
     */
    private static int checkpointScore;
    private static String question;
    /**
     * -2 means no game, -1 the ordering round, 0 to 14 an index into PRIZES.
     */
    public static int level = -2;
    private static final int[] PRIZES = {100, 200, 300, 500, 1000, 2000, 4000, 8000, 16000, 32000, 64000, 125000, 250000,
            500000, 1000000};

    MillionaireGame() {}

    /**
     * Decodes bytes start up to end (exclusive) as UTF-8, and falls back to the platform charset
     * only if UTF-8 is reported unsupported.
     */
    private static String decodeText(byte[] data, int start, int end) {
        String text;
        try {
            text = new String(data, start, end - start, "utf-8");
        } catch (UnsupportedEncodingException ex) {
            text = new String(data, start, end - start);
        }
        return text;
    }

    /**
     * Draws one ordering-round row: its frame, a highlight while picking if any slot holds this
     * row, and a mark once the row is revealed with the right pick. Before the reveal the row
     * shows answers[row]; after it, the answer at the correct position sequence[row].
     */
    private static void drawAnswerRow(Graphics graphics, int row, int y) {
        drawSprite(graphics, 78, 0, y, 20);
        for (int slot = 0; slot < 4; slot++) {
            if (revealedCount <= 0 && picks[slot] == row) {
                drawSprite(graphics, 79, 0, y, 20);
            }
        }
        // The newest revealed row only gets its mark once its slide has finished (animTime back at
        // 0); earlier revealed rows keep it.
        if (picks[row] == sequence[row] && (row < revealedCount - 1 || row == revealedCount - 1 && animTime == 0)) {
            drawSprite(graphics, 80, 0, y, 20);
        }
        int labelX = screenWidth * 46 / 480;
        graphics.setColor(colorMid);
        // Row 0 gives 'A', row 3 gives 'D'.
        String label = (char) (row + 65) + ":";
        drawText(graphics, label, labelX, y + getBitmapHeight(78) / 2, 6, 1);
        int textX = labelX + (measureText(label, 1) + 5);
        graphics.setColor(colorLight);
        drawText(graphics, answers[revealedCount > 0 ? sequence[row] : row], textX, y + getBitmapHeight(78) / 2, 6, 1);
    }

    /**
     * Draws a lifeline panel: type 1 uses image 39 with the friend's single answer, any other type
     * uses image 41 with all four poll percentages. The icon is rendered into the back buffer and
     * scaled to three quarters of image 39's width.
     */
    public static void drawPoll(Graphics graphics, int type, int x, int y) {
        int image = 39;
        int iconWidth = getBitmapWidth(39) * 3 / 4;
        if (type != 1) {
            image = 41;
        }
        ensureBackBuffer(getBitmapWidth(image), getBitmapHeight(image));
        drawSprite(canvas, image, 0, 0, 20);
        drawScaledRect(graphics, x, y, iconWidth, bufferHeight * iconWidth / bufferWidth, 6);
        int textX = x + (screenWidth / 100 + iconWidth);
        if (type == 1) {
            drawPercentRow(graphics, friendAnswer, friendConfidence, textX, y);
        } else {
            // Lays the four results out as a 2 by 2 grid: odd answers shift right by the width of
            // "A:100%" plus 4. Answers 0 and 1 move up and 2 and 3 move down by half a font height
            // plus 1.
            for (int answer = 0; answer < 4; answer++) {
                drawPercentRow(graphics, answer, pollPercents[answer],
                        (answer % 2 == 0 ? 0 : measureText("A:100%", 0) + 4) + textX,
                        (answer / 2 * 2 - 1) * (getFontHeight(0) / 2 + 1) + y);
            }
        }
    }

    /**
     * Writes a length byte then each int; -1 stands for null. readIntArray reads the length back
     * as a signed byte, so only arrays of up to 127 entries round-trip.
     */
    private static void writeIntArray(DataOutputStream stream, int[] values) throws IOException {
        if (values == null) {
            stream.writeByte(-1);
        } else {
            stream.writeByte(values.length);
            for (int index = 0; index < values.length; index++) {
                stream.writeInt(values[index]);
            }
        }
    }

    /**
     * Action 201 is the pendingState the ordering round sets when it ends. It moves level from -1
     * to 0 and loads the first real question. Returns false for any other action.
     */
    public static boolean handleCommand(int action) {
        boolean handled = false;
        switch (action) {
            case 201:
                level++;
                nextQuestion();
                pendingState = 0;
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Mirror of writeIntArray: a negative length byte yields null, 0 yields an empty array.
     */
    private static int[] readIntArray(DataInputStream stream) throws IOException {
        byte length = stream.readByte();
        int[] values;
        if (length < 0) {
            values = null;
        } else {
            values = new int[length];
            for (int index = 0; index < values.length; index++) {
                values[index] = stream.readInt();
            }
        }
        return values;
    }

    /**
     * A new game starts with nothing won, the marker below the screen and the Hud idle, as after
     * the splash. saveData[0] equal to 0 turns on timed mode.
     */
    public static void resetGame() {
        Hud.reset(false);
        level = 0;
        winnings = 0;
        score = 0;
        checkpointScore = 0;
        ladderTargetY = ladderY = getLadderY(-1);
        // The currency setting from saveData[3] picks the frame pair of ladder button 5 in onDraw.
        currency = saveData[3];
        timedMode = saveData[0] == 0;
        lifelineUsed = new boolean[4];
        nextQuestion();
    }

    /**
     * Draws number centred on (centerX, centerY) from digit sprites 111 to 120 with 2-pixel gaps.
     * For 15 the width is width(5) + width(1) + 2, and drawing starts at the right edge with the
     * 5.
     */
    private static void drawNumber(Graphics graphics, int number, int centerX, int centerY) {
        int height = getBitmapHeight(111);
        int width = getBitmapWidth(number % 10 + 111);
        for (int rest = number / 10; rest != 0; rest /= 10) {
            width += getBitmapWidth(rest % 10 + 111) + 2;
        }
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        int x = width + left;
        int digits = 0;
        // Digits are drawn from right to left
        for (; number != 0 || digits == 0; number /= 10) {
            drawSprite(graphics, number % 10 + 111, x, top, 24);
            digits++;
            x -= getBitmapWidth(number % 10 + 111) + 2;
        }
    }

    /**
     * Confidence is 100 on levels 0 to 2 and drops by 20 every three levels, to 20 on levels 12 to
     * 14. The friend names correctAnswer if randomInt(100) is below it, otherwise alternateAnswer.
     * Adds panel type 1 to sequence.
     */
    public static void computeFriendAnswer() {
        friendConfidence = 100 - level / 3 * 20;
        if (randomInt(100) < friendConfidence) {
            friendAnswer = correctAnswer;
        } else {
            friendAnswer = alternateAnswer;
        }
        sequence = appendInt(sequence, 1);
        lifelineUsed[1] = true;
    }

    /**
     * Nothing is drawn unless ladderTime is positive.
     */
    private static void drawLadder(Graphics graphics) {
        if (ladderTime > 0) {
            // ladderTime runs down from 3351. The ladder slides in over the first 527 ms, stays,
            // and slides out over the last 527 ms.
            int slide = Math.min(Math.min(ladderTime, 3351 - ladderTime), 527);
            int x = screenWidth - slide * getBitmapWidth(109) / 527;
            drawSprite(graphics, 109, x, 0, 20);
            int markerY = ladderY;
            // The marker holds at ladderY for the first 527 ms and moves linearly to ladderTargetY
            // between 2824 and 1675. Below 1675, ladderY is set to the target. At 2824 the formula
            // gives ladderY and at 1675 it gives ladderTargetY.
            if (ladderTime < 2824) {
                if (ladderTime < 1675) {
                    ladderY = ladderTargetY;
                    markerY = ladderTargetY;
                } else {
                    markerY = (markerY * (1675 - ladderTime) + (ladderTime - 2824) * ladderTargetY) / -1149;
                }
            }
            drawSprite(graphics, 110, getBitmapWidth(109) + x, markerY, 10);
            int rowX = x + getBitmapWidth(109) / 3;
            for (int step = 0; step < PRIZES.length; step++) {
                int rowY = getLadderY(step);
                // Steps 4, 9 and 14 (the checkpoints) are drawn white. The current step is dark
                // only once the marker has settled on it.
                if (step % 5 == 4) {
                    graphics.setColor(16777215);
                } else if (rowY == ladderY && ladderY == ladderTargetY) {
                    graphics.setColor(colorDark);
                } else {
                    graphics.setColor(colorMid);
                }
                drawSprite(graphics, 61, rowX, rowY, 3);
                drawText(graphics, "" + (step + 1), rowX - getBitmapWidth(61) * 2, rowY + 1, 10, 0);
                drawText(graphics, formatMoney(PRIZES[step]), rowX + getBitmapWidth(61) * 2, rowY + 1, 6, 0);
            }
        }
    }

    /**
     * Builds poll results from three percentages per level in odds. The first goes to shares[0]
     * and the rest of 100 to shares[3], then the second and third go to shares[1] and shares[2];
     * each pair is shifted by a random amount, so the four still total 100. Example at level 0
     * with shifts 1 and 2: 79, 8, 7 and 6.
     */
    public static void computePercents() {
        int answer = 0;
        int[] odds = {80, 10, 5, 80, 10, 5, 80, 10, 5, 80, 10, 5, 80, 10, 5, 70, 15, 10, 70, 15, 10, 50, 20, 20, 40, 30,
                20, 40, 30, 20, 32, 28, 24, 32, 28, 24, 32, 28, 24, 32, 28, 24, 34, 24, 28};
        int[] shares = new int[4];
        int shift = randomInt(3);
        shares[0] = odds[level * 3] - shift;
        shares[3] = shift + (100 - odds[level * 3] - odds[level * 3 + 1] - odds[level * 3 + 2]);
        int shift2 = randomInt(3);
        shares[1] = odds[level * 3 + 1] - shift2;
        shares[2] = odds[level * 3 + 2] + shift2;
        int remaining;
        // After a fifty-fifty only two answers are left to vote for
        for (remaining = 0; remaining < 4 && answers != null && answers[remaining] != null; remaining++) {}
        // With a removed answer, shares 2 and 3 fold into 0 and 1. The two answers the fifty-fifty
        // step keeps (correct and alternate) then hold the whole 100.
        if (remaining < 4 && answers != null) {
            shares[0] += shares[2];
            shares[1] += shares[3];
            shares[2] = 0;
            shares[3] = 0;
        }
        // Trust is 100 below level 3, then min(90, (15 - level) * 10): 90 at level 3, 50 at level
        // 10, 10 at level 14. If randomInt(100) is above it, the alternate gets the top share.
        int trust = level >= 3 ? Math.min(90, (15 - level) * 10) : 100;
        if (randomInt(100) > trust) {
            int swap = shares[1];
            shares[1] = shares[0];
            shares[0] = swap;
        }
        (pollPercents = new int[4])[correctAnswer] = shares[0];
        pollPercents[alternateAnswer] = shares[1];
        int next = 2;
        for (; answer < 4; answer++) {
            if (answer != correctAnswer && answer != alternateAnswer) {
                pollPercents[answer] = shares[next];
                next++;
            }
        }
        sequence = appendInt(sequence, 2);
        lifelineUsed[2] = true;
    }

    /**
     * Prints "X:" in the mid colour followed by the percentage in the light colour, 4 pixels
     * apart.
     */
    private static void drawPercentRow(Graphics graphics, int answer, int percent, int x, int y) {
        graphics.setColor(colorMid);
        String label = (char) (answer + 65) + ":";
        drawText(graphics, label, x, y, 6, 0);
        int textX = x + (measureText(label, 0) + 4);
        graphics.setColor(colorLight);
        drawText(graphics, percent + "%", textX, y, 6, 0);
    }

    /**
     * 30 seconds in the ordering round and on levels 5 to 9, 15 seconds below level 5, 60 seconds
     * from level 10.
     */
    public static int getTimeLimit() {
        int seconds = 30;
        if (level != -1) {
            if (level >= 10) {
                seconds = 60;
            } else if (level < 5) {
                seconds = 15;
            }
        }
        return seconds;
    }

    /**
     * The high-score table holds five ints at saveData offsets 4, 8, 12, 16 and 20, highest first.
     * The loop walks up from 5 while the score beats the entry above. A score equal to an entry
     * stays below it. Returns the new rank 0 to 4, or -1 when it does not beat the fifth entry.
     */
    public static int recordScore() {
        int rank;
        for (rank = 5; rank > 0 && score > readIntFromSave((rank - 1) * 4 + 4); rank--) {}
        if (rank < 5) {
            // Shifts entries rank to 3 down by one, which drops the old fifth entry.
            for (int entry = 3; entry >= rank; entry--) {
                writeIntToSave(readIntFromSave(entry * 4 + 4), (entry + 1) * 4 + 4);
            }
            writeIntToSave(score, rank * 4 + 4);
            saveGame();
        } else {
            rank = -1;
        }
        return rank;
    }

    /**
     * Runs only when currentState is above 1. When level is -2 only that byte is written.
     * Otherwise every field follows in the exact order initGame reads them, so a field added or
     * reordered here must change there too. Errors are printed and leave saveData as far as it was
     * written.
     */
    public static void saveGameState() {
        int index = 0;
        if (currentState > 1) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                out.writeByte(level);
                if (level != -2) {
                    out.writeByte(currentState);
                    out.writeByte(nextState);
                    out.writeInt(pendingState);
                    out.writeInt(transitionTime);
                    out.writeLong(currentTime);
                    out.writeLong(stateTime);
                    out.writeInt(selectedIndex);
                    out.writeInt(frameTime);
                    out.writeInt(score);
                    out.writeInt(checkpointScore);
                    out.writeInt(winnings);
                    // These values are written as single bytes, so they must stay within -128 to
                    // 127.
                    out.writeByte(currency);
                    out.writeByte(correctAnswer);
                    out.writeByte(alternateAnswer);
                    out.writeInt(delay);
                    out.writeInt(revealDelay);
                    out.writeByte(friendAnswer);
                    out.writeByte(friendConfidence);
                    out.writeByte(revealedCount);
                    out.writeBoolean(timedMode);
                    out.writeInt(timeLeft);
                    out.writeInt(animTime);
                    out.writeBoolean(animForward);
                    out.writeInt(ladderTime);
                    out.writeInt(ladderY);
                    out.writeInt(ladderTargetY);
                    out.writeLong(blinkStart);
                    out.writeUTF(question);
                    for (int answer = 0; answer < 4; answer++) {
                        // A removed answer is stored as an empty string, which initGame turns back
                        // into null.
                        out.writeUTF(answers[answer] != null ? answers[answer] : "");
                    }
                    for (; index < 4; index++) {
                        out.writeBoolean(lifelineUsed[index]);
                    }
                    writeIntArray(out, pollPercents);
                    writeIntArray(out, sequence);
                    writeIntArray(out, picks);
                    out.writeInt(Hud.curY);
                    out.writeInt(Hud.targetY);
                    out.writeInt(Hud.curHeight);
                    out.writeInt(Hud.curWidth);
                    out.writeInt(Hud.pulse);
                    out.writeInt(Hud.targetWidth);
                    out.writeInt(Hud.targetHeight);
                    out.writeInt(Hud.nextMode);
                    out.writeInt(Hud.timer);
                    out.writeInt(Hud.mode);
                }
                byte[] bytes = buffer.toByteArray();
                // Places the state after the first 40 bytes of saveData, which hold the settings,
                // high scores and per-level question counters.
                System.arraycopy(bytes, 0, saveData, 40, bytes.length);
                System.out.println("Saved " + saveData.length + " bytes");
            } catch (Exception ex) {
                System.out.println("Error saving " + ex);
                ex.printStackTrace();
            }
        }
    }

    /**
     * Level -2 is the mark that saveGameState writes when there is no game to resume.
     */
    public static void clearSavedGame() {
        level = -2;
    }

    /**
     * Reads back what saveGameState wrote from offset 40. On any failure it falls back to
     * currentState 1 heading for state 2 with the Hud reset, so a damaged save starts fresh
     * instead of stopping the game.
     */
    public static void initGame() {
        try {
            ByteArrayInputStream buffer = new ByteArrayInputStream(saveData, 40, saveData.length - 40);
            DataInputStream in = new DataInputStream(buffer);
            if ((level = in.readByte()) != -2) {
                // Both states take the saved current state at first so the Clock check sees it;
                // nextState is then overwritten with its own saved value. The clock is reset for
                // every state except 12.
                nextState = currentState = in.readByte();
                if (currentState != 12) {
                    Clock.reset();
                }
                nextState = in.readByte();
                pendingState = in.readInt();
                transitionTime = in.readInt();
                currentTime = in.readLong();
                stateTime = in.readLong();
                selectedIndex = in.readInt();
                frameTime = in.readInt();
                score = in.readInt();
                checkpointScore = in.readInt();
                winnings = in.readInt();
                currency = in.readByte();
                correctAnswer = in.readByte();
                alternateAnswer = in.readByte();
                delay = in.readInt();
                revealDelay = in.readInt();
                friendAnswer = in.readByte();
                friendConfidence = in.readByte();
                revealedCount = in.readByte();
                timedMode = in.readBoolean();
                timeLeft = in.readInt();
                animTime = in.readInt();
                animForward = in.readBoolean();
                ladderTime = in.readInt();
                ladderY = in.readInt();
                ladderTargetY = in.readInt();
                blinkStart = in.readLong();
                question = in.readUTF();
                answers = new String[4];
                for (int answer = 0; answer < 4; answer++) {
                    answers[answer] = in.readUTF();
                    if (answers[answer].length() == 0) {
                        answers[answer] = null;
                    }
                }
                lifelineUsed = new boolean[4];
                for (int lifeline = 0; lifeline < 4; lifeline++) {
                    lifelineUsed[lifeline] = in.readBoolean();
                }
                pollPercents = readIntArray(in);
                sequence = readIntArray(in);
                picks = readIntArray(in);
                Hud.curY = in.readInt();
                Hud.targetY = in.readInt();
                Hud.curHeight = in.readInt();
                Hud.curWidth = in.readInt();
                Hud.pulse = in.readInt();
                Hud.targetWidth = in.readInt();
                Hud.targetHeight = in.readInt();
                Hud.nextMode = in.readInt();
                Hud.timer = in.readInt();
                Hud.mode = in.readInt();
            }
        } catch (Exception ex) {
            System.out.println("Error loading " + ex);
            ex.printStackTrace();
            currentState = 1;
            nextState = 2;
            Hud.reset(false);
            pendingState = -1;
            transitionTime = 0;
        }
    }

    /**
     * Sets up the Hud and music for the level, then finds and parses this level's record. In the
     * ordering round it also clears picks and the reveal count. Non-ordering levels play sound 12
     * on level 0, on checkpoint levels, and on every level in timed mode.
     */
    private static void nextQuestion() {
        if (level == -1) {
            int top = getQuestionY() - screenWidth / 48 * 2;
            Hud.setTarget(top, top);
            int margin = screenWidth / 48;
            Hud.targetY = top / 2 + margin;
            playMusic(4);
            picks = new int[4];
            sequence = new int[4];
            revealedCount = 0;
        } else {
            playMusic(3);
            if (level == 0 || level % 5 == 4 || timedMode) {
                queueSound(12);
            }
            Hud.reset(true);
        }
        byte[] data = loadResource(langIndex + 5);
        // Records start with a newline, the level number plus 1 and '|'. Level 0 looks for "\n1|",
        // the ordering round for "\n0|".
        byte[] marker = ("\n" + (level + 1) + "|").getBytes();
        // Skip the records already used on this level, wrapping back to the first one
        int skip = saveData[level + 24 + 1] & 0xff;
        saveData[level + 24 + 1]++;
        // Starting at 1 treats the newline as already matched, so a record at the very start of
        // the data is found without one.
        int matched = 1;
        int pos = 0;
        int firstMatch = -1;
        for (; pos < data.length && matched < marker.length; pos++) {
            if (data[pos] == marker[matched]) {
                matched++;
                if (matched < marker.length) {
                    continue;
                }
                if (firstMatch < 0) {
                    firstMatch = pos;
                }
                // With no records left to skip, the loop advances pos once more and exits because
                // matched equals the marker length. pos is then the first byte of the question
                // text.
                if (skip <= 0) {
                    continue;
                }
                skip--;
            } else if (matched > 0 && firstMatch >= 0 || pos >= data.length - 10) {
                matched = marker.length;
                saveData[level + 24 + 1] = 1;
                pos = firstMatch;
                continue;
            }
            matched = 0;
        }
        answers = new String[4];
        // Fields separated by '|': question, four answers, then the order or the correct and alternate answer
        for (int field = 0; field < (level == -1 ? 6 : 7); field++) {
            int end;
            // Each field, including the last, must end with '|' (byte 124).
            for (end = pos; data[end] != 124; end++) {}
            String text = decodeText(data, pos, end);
            if (field == 0) {
                question = text;
            } else if (field <= 4) {
                answers[field - 1] = text;
            } else if (level == -1) {
                for (int slot = 0; slot < 4; slot++) {
                    // The ordering field holds four letters: slot i must receive row letter i
                    // minus 'A'.
                    sequence[slot] = text.charAt(slot) - 65;
                    picks[slot] = -1;
                }
            } else if (field == 5) {
                correctAnswer = text.charAt(0) - 65;
            } else {
                alternateAnswer = text.charAt(0) - 65;
            }
            pos = end + 1;
        }
        selectedIndex = -1;
        blinkStart = -1L;
        ladderTime = -1;
        if (timedMode) {
            timeLeft = getTimeLimit() * 1000;
        }
        // Clears lifeline panels for the new question, while the ordering round keeps the order
        // just parsed.
        if (level != -1) {
            sequence = null;
        }
        pollPercents = null;
        revealDelay = 0;
    }

    /**
     * Ends a decided question. In timed mode with the Hud in mode 1 it first asks for mode 8 and
     * waits 4104 ms; mode 8 then calls back here. A wrong pick, a timeout (index 4) or no pick
     * sends the game to state 2, and a right pick on level 14 sends it to state 13. Both record
     * the score in timed mode. Any other right pick starts the forward slide that loads the next
     * level.
     */
    private static void resolveAnswer() {
        if (timedMode && Hud.mode == 1) {
            Hud.requestMode(8);
            delay = 4104;
        } else if (selectedIndex >= 0) {
            if (correctAnswer != selectedIndex) {
                transitionTime = 1;
                pendingState = 2;
                Hud.requestMode(0);
                if (timedMode) {
                    recordScore();
                }
            } else if (level == 14) {
                transitionTime = 1;
                pendingState = 13;
                Hud.requestMode(0);
                if (timedMode) {
                    recordScore();
                }
            } else {
                animTime = 1;
                animForward = true;
            }
        } else {
            transitionTime = 1;
            pendingState = 2;
            Hud.requestMode(0);
            if (timedMode) {
                recordScore();
            }
        }
    }

    /**
     * In the ordering round the question box sits above four stacked rows at the bottom. Otherwise
     * it is placed three eighths of the way down the space under the Hud.
     */
    private static int getQuestionY() {
        return level == -1 ? screenHeight - screenWidth / 48 / 2 - (screenWidth / 48 + getBitmapHeight(78)) * 4 - getBitmapHeight(141)
                : (screenHeight - getBitmapHeight(141) - getBitmapHeight(19) * 2 - Hud.curY - Hud.getHeight() / 2) / 4 * 3 / 2 + Hud.curY + Hud.getHeight() / 2;
    }

    /**
     * Choice 4 is the timeout case. A tap on a removed answer is ignored. Otherwise the Hud enters
     * mode 1, and winnings, score and the ladder target are settled now while the verdict is held
     * by revealDelay.
     */
    private static void selectAnswer(int choice) {
        selectedIndex = choice;
        if (choice < 4 && answers[selectedIndex] == null) {
            selectedIndex = -1;
        } else {
            Hud.requestMode(1);
            if (selectedIndex < 4) {
                queueSound(18);
            }
            if (selectedIndex == correctAnswer) {
                winnings = PRIZES[level];
                ladderTargetY = ladderY = getLadderY(level);
                // Scores 20 points per whole second left: 12,500 ms left adds 240.
                score += timeLeft / 1000 * 20;
                if (level % 5 == 4) {
                    checkpointScore = score;
                }
            } else if (level < 5) {
                winnings = 0;
                score = 0;
                ladderTargetY = getLadderY(-1);
            } else {
                // Fall back to the last safe level
                score = checkpointScore;
                // The last checkpoint below the level: at level 7 this is 7 - 2 - 1 = 4, worth
                // 1000; at level 12 it is index 9, worth 32000.
                winnings = PRIZES[level - level % 5 - 1];
                ladderTargetY = getLadderY(level - level % 5 - 1);
            }
            delay = 2736;
            revealDelay = 2100;
            // The correct answer starts to blink 1101 ms after the 2100 ms reveal.
            blinkStart = currentTime + 1101L + revealDelay;
        }
    }

    /**
     * At transitionTime 0 the buttons sit one margin below the top. At 533 they sit fully above
     * the screen, at minus the button height minus 2.
     */
    private static int getButtonY() {
        int margin = screenHeight / 40;
        return margin - transitionTime * (getBitmapHeight(36) + margin + 2) / 533;
    }

    /**
     * Step -1 places the marker below the screen. With a screen height of 320 each row is 20
     * pixels high, so step 0 sits at y 300 and step 14 at y 20.
     */
    private static int getLadderY(int step) {
        int y;
        if (step < 0) {
            y = screenHeight + getBitmapHeight(110);
        } else {
            int rowHeight = screenHeight / PRIZES.length - 1;
            int top = (screenHeight - PRIZES.length * rowHeight) / 2 + rowHeight / 2;
            y = rowHeight * (PRIZES.length - 1 - step) + top;
        }
        return y;
    }

    /**
     * Ordering-round rows stack upward from the bottom of the screen. Quiz rows come in pairs:
     * rows 0 and 1 share one y, rows 2 and 3 the next.
     */
    private static int getRowY(int row) {
        int y;
        if (level == -1) {
            y = screenHeight + screenWidth / 48 / 2 - (4 - row) * (screenWidth / 48 + getBitmapHeight(78));
        } else {
            int rowHeight = (screenHeight - getBitmapHeight(141) - getBitmapHeight(19) * 2 - Hud.curY - Hud.getHeight() / 2) / 4;
            int top = Hud.curY + Hud.getHeight() / 2 + rowHeight * 5 / 2 + getBitmapHeight(141);
            int pair = row / 2;
            y = (rowHeight + getBitmapHeight(19)) * pair + top;
        }
        return y;
    }

    /**
     * Buttons 5 and 4 sit at the left and lifelines 0 to 3 at the right. Below level 6 button 3
     * lies just past the right edge. On level 6, while the slide runs back and lifeline 3 is
     * unused, the lifeline buttons shift left by one slot as animTime falls from 533 to 0, sliding
     * button 3 in.
     */
    private static int getButtonX(int button) {
        int width = getBitmapWidth(36);
        int gap = (screenWidth / 2 - width * 4) / 4;
        return button == 5 ? gap / 2
                : button == 4 ? gap / 2 + gap + width
                : level == 6 && !animForward && animTime != 0 && !lifelineUsed[3] ? screenWidth + gap / 2 - (3 - button) * (gap + width) - (gap + width) * (533 - animTime) / 533
                : screenWidth + gap / 2 - ((level >= 6 ? 4 : 3) - button) * (gap + width);
    }

    @Override
    public final void onUpdate() {
        // Repeats the Hud placement used for the ordering round so it matches the current screen
        // size.
        if (level == -1) {
            int top = getQuestionY() - screenWidth / 48 * 2;
            Hud.setTarget(top, top);
            int margin = screenWidth / 48;
            Hud.targetY = top / 2 + margin;
        } else {
            Hud.refreshTargets();
        }
        playMusic(3);
        setTouch(-1);
        // 533 starts the slide-in of buttons and panels. Clearing selectedIndex means a pick that
        // was still pending is not carried over.
        transitionTime = 533;
        pendingState = -1;
        selectedIndex = -1;
    }

    @Override
    public final void onTick(long elapsed) {
        // While revealDelay is positive the whole update is held, tickTimer and Hud.update
        // included. The verdict sound plays on the tick that brings it to zero or below.
        if (revealDelay > 0) {
            if ((revealDelay = (int) (revealDelay - elapsed)) <= 0) {
                if (selectedIndex == correctAnswer) {
                    queueSound(10);
                } else {
                    stopSounds();
                    queueSound(13);
                    if (selectedIndex < 4) {
                        queueSound(19);
                    }
                }
            }
        } else {
            // Timed mode asks the Hud for mode 7 (the countdown) whenever nothing is animating and
            // no mode is pending; in the ordering round it does so only before rows are revealed.
            tickTimer(elapsed);
            if (timedMode && transitionTime <= 0 && animTime <= 0 && Hud.nextMode == 0 && (level != -1 || revealedCount <= 0)) {
                Hud.requestMode(7);
            }
            Hud.update(elapsed);
            if (ladderTime > 0) {
                ladderTime = (int) (ladderTime - elapsed);
            }
            if (animTime != 0) {
                if (animForward) {
                    // Once the forward slide passes 533 ms, the ordering round starts its reveal.
                    // A normal level loads the next question, and moves up a level only if the
                    // pick was right, so a question swap stays on the same level.
                    if ((animTime = (int) (animTime + elapsed)) > 533) {
                        if (level == -1) {
                            playMusic(5);
                            animForward = false;
                            revealedCount++;
                        } else {
                            if (selectedIndex == correctAnswer) {
                                level++;
                            }
                            nextQuestion();
                            animForward = false;
                        }
                    }
                } else if ((animTime = Math.max(0, (int) (animTime - elapsed))) == 0) {
                    if (level == -1) {
                        queueSound(revealedCount + 6 - 1);
                        delay = 728;
                    } else {
                        Hud.requestMode(timedMode ? 7 : 0);
                    }
                }
            }
        }
        // Input and mode steps run only when the ladder, slide, screen transition and reveal have
        // all finished.
        if (ladderTime <= 0 && animTime <= 0 && transitionTime <= 0 && revealDelay <= 0) {
            if (delay <= 0 && (Hud.mode == 0 || Hud.mode == 7) && pointerReleased) {
                if (level == -1) {
                    if (blinkStart <= 0L) {
                        for (int row = 0; row < 4; row++) {
                            if (pointerY >= getRowY(row) && pointerY < getRowY(row) + getBitmapHeight(19)) {
                                int slot;
                                // Finds the first empty slot, or the slot that already holds this
                                // row, so a row can only be picked once. Filling slot 3 starts the
                                // forward slide that leads to the reveal.
                                for (slot = 0; picks[slot] >= 0 && picks[slot] != row; slot++) {}
                                if (picks[slot] != row) {
                                    picks[slot] = row;
                                    if (slot == 3) {
                                        queueSound(1);
                                        animTime = 1;
                                        animForward = true;
                                        Hud.requestMode(0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (int row = 0; row < 4; row += 2) {
                        if (pointerY >= getRowY(row) && pointerY < getRowY(row) + getBitmapHeight(19)) {
                            // Rows 0 and 2 start the two pairs; the half of the screen tapped
                            // picks the column.
                            selectAnswer((pointerX >= screenWidth / 2 ? 1 : 0) + row);
                        }
                    }
                    int button;
                    // Ends at 6 if no button is hit.
                    for (button = 0; button < 6 && (pointerX < getButtonX(button) || pointerX > getButtonX(button) + getBitmapWidth(36) || pointerY < getButtonY() || pointerY > getButtonY() + getBitmapHeight(36)); button++) {}
                    if (button == 5) {
                        queueSound(20);
                        ladderTime = 3351;
                    }
                    // Button 4 and each unused lifeline request Hud mode button + 2: lifeline 0
                    // gives mode 2 and button 4 gives mode 6.
                    if (button == 4 || button <= 3 && !lifelineUsed[button]) {
                        queueSound(20);
                        button += 2;
                        Hud.requestMode(button);
                        delay = 1769;
                    }
                }
            }
            // Delay, countdown and mode steps pause while Hud.timer is positive; the lifeline
            // steps set it to 2000 in timed mode.
            if (Hud.timer <= 0) {
                if (delay > 0) {
                    // Never lets delay go below 0, so the 0 first-pass tests can fire.
                    delay = (int) (delay - Math.min(delay, elapsed));
                }
                if (timedMode && Hud.mode == 7 && Hud.curWidth == Hud.targetWidth) {
                    // Counts down only once the Hud countdown panel has reached full width.
                    // Running out ends the ordering round or counts as a wrong answer through
                    // choice 4.
                    if ((timeLeft = Math.max(0, timeLeft - (int) elapsed)) <= 0) {
                        stopSounds();
                        queueSound(14);
                        if (level == -1) {
                            animTime = 1;
                            animForward = true;
                            Hud.requestMode(0);
                        } else {
                            selectAnswer(4);
                        }
                    } else if (timeLeft % 1000 + elapsed >= 1000L) {
                        // Tick sound once per second
                        queueSound(timeLeft / 1000 % 2 == 0 ? 22 : 21);
                    }
                }
                // Steps run only after the Hud has finished switching to the requested mode.
                if (delay <= 0 && Hud.mode == Hud.nextMode) {
                    switch (Hud.mode) {
                        case 0:
                        case 7:
                            // Each pass reveals one more ordering-round row through a backward
                            // slide. After the fourth it moves to pending state 201.
                            if (level == -1 && (animForward && animTime >= 533 || revealedCount > 0)) {
                                if (revealedCount < 4) {
                                    revealedCount++;
                                    animForward = false;
                                    animTime = 533;
                                    break;
                                }
                                transitionTime = 1;
                                pendingState = 201;
                            }
                            break;
                        // Mode 1 waits for the verdict. A wrong pick first opens the ladder and
                        // sets delay to -1, and the next pass resolves only after the ladder has
                        // closed. A right pick opens the ladder only on checkpoint levels, with
                        // sound 0 on level 14 and 11 otherwise.
                        case 1:
                            if (selectedIndex >= 0) {
                                if (correctAnswer != selectedIndex) {
                                    if (delay == 0) {
                                        ladderTime = 3351;
                                        delay--;
                                        break;
                                    }
                                    resolveAnswer();
                                    break;
                                }
                                playMusic(3);
                                if (level % 5 == 4 && delay == 0) {
                                    if (level == 14) {
                                        stopSounds();
                                        queueSound(0);
                                    } else {
                                        queueSound(11);
                                    }
                                    ladderTime = 3351;
                                    delay--;
                                    break;
                                }
                                resolveAnswer();
                                break;
                            }
                            // No pick (reached from mode 6): show the ladder, then end the game
                            // through resolveAnswer.
                            if (delay == 0) {
                                ladderTime = 3351;
                                delay--;
                                break;
                            }
                            resolveAnswer();
                            break;
                        case 2:
                            // Remove the answers that are neither correct nor the alternate
                            for (int answer = 0; answer < 4; answer++) {
                                if (answer != correctAnswer && answer != alternateAnswer) {
                                    answers[answer] = null;
                                }
                            }
                            lifelineUsed[0] = true;
                            playMusic(3);
                            queueSound(15);
                            if (timedMode) {
                                Hud.timer = 2000;
                            }
                            Hud.requestMode(0);
                            delay = 2202;
                            break;
                        // First pass moves to state 11 and sets delay to -1. A later pass in this
                        // mode returns the Hud to idle.
                        case 3:
                            if (delay == 0) {
                                transitionTime = 1;
                                pendingState = 11;
                                delay--;
                                break;
                            }
                            playMusic(3);
                            queueSound(20);
                            Hud.requestMode(0);
                            if (timedMode) {
                                Hud.timer = 2000;
                            }
                            break;
                        // Same two-pass shape as mode 3, for state 12. The Hud target is zeroed
                        // before leaving, and initGame keeps the clock for this state.
                        case 4:
                            if (delay == 0) {
                                Hud.setTarget(0, 0);
                                transitionTime = 1;
                                pendingState = 12;
                                delay--;
                                break;
                            }
                            playMusic(3);
                            queueSound(20);
                            Hud.requestMode(0);
                            if (timedMode) {
                                Hud.timer = 2000;
                            }
                            break;
                        // First pass starts the correct answer blinking for 2000 ms and uses
                        // lifeline 3. The second starts the forward slide, which loads another
                        // question on the same level unless selectedIndex matches correctAnswer.
                        case 5:
                            if (blinkStart < 0L) {
                                blinkStart = currentTime;
                                delay = 2000;
                                lifelineUsed[3] = true;
                                break;
                            }
                            queueSound(2);
                            Hud.requestMode(0);
                            animTime = 1;
                            animForward = true;
                            if (timedMode) {
                                Hud.timer = 2000;
                            }
                            break;
                        // Mode 6 (button 4) blinks the correct answer after 1101 ms and goes to
                        // mode 1 with no pick, which ends the game with the winnings already held.
                        case 6:
                            blinkStart = currentTime + 1101L;
                            Hud.requestMode(1);
                            stopSounds();
                            queueSound(13);
                            delay = 2736;
                            break;
                        case 8:
                            resolveAnswer();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public final void onDraw(Graphics graphics) {
        drawSpinningLogo(graphics);
        if (level != -1) {
            for (int button = 0; button < 6; button++) {
                int buttonX = getButtonX(button);
                int buttonY = getButtonY();
                // hovered is 1 while the pointer is down inside this button.
                int hovered = pointerDown && pointerX >= buttonX && pointerX < getBitmapWidth(36) + buttonX && pointerY >= buttonY && pointerY < getBitmapHeight(36) + buttonY ? 1 : 0;
                int image;
                if (button == 5) {
                    int base = currency * 2 + 68;
                    // Button 5 has two frames starting at 68 + currency * 2. The second shows
                    // while ladderTime is 0 or more, no answer is selected and Hud is not in mode
                    // 1.
                    image = (ladderTime >= 0 && selectedIndex < 0 && Hud.mode != 1 ? 1 : 0) + base;
                } else {
                    int active;
                    // A button lights only while nothing is animating or selected and the Hud is
                    // idle. Lifeline buttons must also be unused.
                    if (hovered != 0 && transitionTime == 0 && animTime == 0 && ladderTime <= 0 && selectedIndex < 0 && (Hud.mode == 0 || Hud.mode == 7)) {
                        active = 1;
                    } else {
                        active = 0;
                    }
                    if (button < 4) {
                        if (active != 0 && !lifelineUsed[button]) {
                            active = 1;
                        } else {
                            active = 0;
                        }
                    }
                    // Buttons 0 to 4 use images 36 + button * 2, plus 1 when lit.
                    image = (active != 0 ? 1 : 0) + (button * 2 + 36);
                }
                if (button == 5 && selectedIndex == correctAnswer && delay <= 500 && Hud.mode == 1) {
                    // Pulse the ladder button after a correct answer
                    ensureBackBuffer(getBitmapWidth(image), getBitmapHeight(image));
                    drawSprite(canvas, image, 0, 0, 20);
                    // Over the last 500 ms of delay the button shrinks and regrows. At delay 250
                    // it is 100 - 250 * 30 / 250 = 70 percent, and at 0 and 500 it is full size.
                    int percent = 100 - Math.min(delay, 500 - delay) * 30 / 250;
                    drawScaledRect(graphics, bufferWidth / 2 + buttonX, bufferHeight / 2 + buttonY, bufferWidth * percent / 100, percent * bufferHeight / 100, 3);
                } else {
                    drawSprite(graphics, image, buttonX, buttonY, 20);
                }
                // Used lifelines get sprite 90 centred over the button.
                if (button <= 3 && lifelineUsed[button]) {
                    drawSprite(graphics, 90, getBitmapWidth(image) / 2 + buttonX, getBitmapHeight(image) / 2 + buttonY, 3);
                }
            }
            if (sequence != null) {
                for (int entry = 0; entry < sequence.length; entry++) {
                    int half = screenWidth / 2;
                    int restX = (screenWidth / 2 + Hud.getWidth() / 2 - getBitmapWidth(39) * 3 / 4 - (pollPercents == null ? 1 : 2) * (measureText("A:100%", 0) + 4)) / 2 + half;
                    int max = Math.max(transitionTime, animTime);
                    // Panels slide from the right edge (when transitionTime or animTime is 533) to
                    // restX (when both are 0).
                    int panelX = (restX * (533 - max) + max * screenWidth) / 533;
                    int panelY = (entry + 2) * getBitmapHeight(39);
                    if (timedMode) {
                        // In timed mode the first panel goes above Hud.curY and the second below
                        // it.
                        panelY = Hud.curY + (Hud.curY - getBitmapHeight(39) - 4) / 2 * (entry * 2 - 1);
                    }
                    drawPoll(graphics, sequence[entry], panelX, panelY);
                }
            }
        }
        int top = screenHeight;
        int height;
        // In the ordering round only the rows that are sliding are buffered: from row 0 down
        // during the forward slide, or just the newest revealed row during the backward slide.
        // Otherwise the buffer covers everything from the question box down.
        if (level == -1 && transitionTime == 0) {
            if (animTime > 0) {
                if (animForward) {
                    top = getRowY(0);
                    height = screenHeight - top;
                } else {
                    top = getRowY(revealedCount - 1);
                    height = getBitmapHeight(78);
                }
            } else {
                height = 0;
            }
        } else {
            top = getQuestionY();
            height = screenHeight - top;
        }
        if (height > 0) {
            ensureBackBuffer(screenWidth, height);
        }
        Graphics target;
        // Drawing that starts at or below top goes into the back buffer with y shifted by top;
        // anything above goes straight to the screen.
        if (top <= getQuestionY()) {
            target = canvas;
        } else {
            target = graphics;
        }
        int questionY = getQuestionY() - (top <= getQuestionY() ? top : 0);
        drawSprite(target, 141, 0, questionY, 20);
        String[] lines = wrapText(question, screenWidth * 80 / 100);
        target.setColor(colorLight);
        int lineHeight = getFontHeight(1);
        for (int line = 0; line < lines.length; line++) {
            // Lines are wrapped to 80 percent of the width and centred as a block inside the
            // question box.
            drawText(target, lines[line], screenWidth / 2, (getBitmapHeight(141) - lines.length * lineHeight) / 2 + questionY + line * lineHeight, 17, 1);
        }
        if (level != -1) {
            for (int pair = 0; pair < 2; pair++) {
                int rowY = getRowY(pair * 2) + questionY - getQuestionY();
                drawSprite(target, 19, 0, rowY, 20);
                for (int column = 0; column < 2; column++) {
                    if (pair * 2 + column == selectedIndex) {
                        drawSprite(target, 121, bufferWidth / 2, rowY, (column == 0 ? 8 : 4) | 0x10);
                    }
                    // The correct answer shows during even 700 ms periods after blinkStart: from 0
                    // to 699 ms it is drawn, and from 700 to 1399 ms it is not.
                    if (pair * 2 + column == correctAnswer && blinkStart > 0L && currentTime > blinkStart && (currentTime - blinkStart) / 700L % 2L == 0L) {
                        drawSprite(target, 88, bufferWidth / 2, rowY, (column == 0 ? 8 : 4) | 0x10);
                    }
                    int labelX;
                    if (column == 0) {
                        labelX = bufferWidth * 46 / 480;
                    } else {
                        labelX = bufferWidth * 270 / 480;
                    }
                    target.setColor(colorMid);
                    String label = (char) (pair * 2 + 65 + column) + ":";
                    drawText(target, label, labelX, getBitmapHeight(19) / 2 + rowY, 6, 1);
                    int textX = labelX + (measureText(label, 1) + 5);
                    target.setColor(colorLight);
                    if (answers[pair * 2 + column] != null) {
                        drawText(target, answers[pair * 2 + column], textX, getBitmapHeight(19) / 2 + rowY, 6, 1);
                    }
                    int iconX = textX + bufferWidth * 140 / 480;
                    if (sequence != null) {
                        // Mark the answer suggested by each used lifeline
                        for (int entry = sequence.length - 1; entry >= 0; entry--) {
                            int suggested;
                            if (sequence[entry] == 1) {
                                suggested = friendAnswer;
                            } else {
                                suggested = 0;
                                for (int answer = 0; answer < 4; answer++) {
                                    if (pollPercents[answer] > pollPercents[suggested]) {
                                        suggested = answer;
                                    }
                                }
                            }
                            if (suggested == pair * 2 + column) {
                                drawBitmapCentered(target, getBitmap(sequence[entry] == 1 ? 39 : 41), iconX, rowY, getBitmapWidth(39) * 60 / 100, getBitmapHeight(39) * 60 / 100);
                                iconX -= getBitmapWidth(39) * 60 / 100 + 5;
                            }
                        }
                    }
                }
            }
            // The level number is centred between the two answer pairs.
            int numberY = (getRowY(0) + getBitmapHeight(19) + getRowY(2)) / 2 + questionY - getQuestionY();
            drawNumber(target, level + 1, screenWidth / 2, numberY);
        }
        if (level == -1) {
            // Before the reveal all four rows show; afterwards only the rows revealed so far.
            for (int row = 0; row < (revealedCount <= 0 ? 4 : revealedCount); row++) {
                int inBuffer;
                // A row goes into the buffer only if its top lies inside the buffered band.
                if (top <= getRowY(row) && top + height > getRowY(row)) {
                    inBuffer = 1;
                } else {
                    inBuffer = 0;
                }
                drawAnswerRow(inBuffer != 0 ? canvas : graphics, row, getRowY(row) - (inBuffer != 0 ? top : 0));
            }
        }
        if (height > 0) {
            // The buffered band is composited at screenHeight - height, animated by whichever of
            // transitionTime and animTime is larger.
            drawShine(Math.max(transitionTime, animTime));
            drawWheelPart(graphics, screenWidth / 2, screenHeight - height, bufferWidth, Math.max(transitionTime, animTime));
        }
        // The ladder is drawn last so it covers everything else.
        drawLadder(graphics);
    }
}
