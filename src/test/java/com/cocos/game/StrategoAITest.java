/*
 * Plays the native Stratego AI through the script bridge as the game's script would and reads the
 * results back through replies. It covers rules and settings as they show in saveGame, setups,
 * single squares, whose turn it is, AI moves computed on StrategoAI's pool, and saved games. Each
 * test starts with initializeDLL and initializeNewGame sent, and an empty square reads 99. Squares
 * are column,row; the AI's own squares have mirrored rows, so its 4,1 reads back at board 4,8.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.JsbBridgeWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class StrategoAITest {
    /** An AI setup in the script's layout: the first token is column 9, row 6 on the board. */
    private static final String LAYOUT = "2,2,2,2,3,1,8,8,9,10/3,7,7,7,6,6,6,6,11,11/2,2,5,5,5,5,4,4,11,11/2,2,4,4,3,3,3,11,0,11";

    private GameScript script;

    @Before
    public void newGame() throws Exception {
        script = new GameScript().launch();
        script.send("initializeDLL", "");
        script.send("initializeNewGame", "");
    }

    /**
     * Requires exactly one reply and returns its argument: the text after the event name and its
     * space.
     */
    private String reply(String event, String arg) throws Exception {
        List<String> replies = script.replies(event, arg);
        assertEquals(1, replies.size());
        return replies.get(0).substring(event.length() + 1);
    }

    private String rank(int col, int row) throws Exception { return reply("getPieceRank", col + "," + row); }

    @Test
    public void initializeDLLRepliesWithTheNativeShort() throws Exception {
        assertEquals(List.of("initializeDLL 1"), script.replies("initializeDLL", ""));
    }

    @Test
    public void rulesAndSettingsReachNative() throws Exception {
        for (String rule : List.of("setAIMovesFirst", "setTwoSquaresRule", "setMoreSquaresRule", "setPositionRepetitionRule",
                "setEqualRankAttacksWin", "setBombsPersist", "setScoutRangeAttacks")) {
            script.send(rule, "true");
        }
        script.send("setSkillLevelHard", "7");
        script.send("setAssumeBluffs", "2");
        script.send("setAISetupType", "3");
        script.send("setPlayerSetupType", "4");
        script.send("setGeneratedSetupOdds", "5,6");
        // In the comma-separated save, entry 201 and entries 203 to 208 hold the seven rules as 1.
        // Entry 202 holds the skill level, 209 the bluff setting, 210 and 211 the two setup types,
        // and 212 and 213 the two odds.
        String[] saved = reply("saveGame", "").split(",");
        assertEquals(List.of("1", "7", "1", "1", "1", "1", "1", "1", "2", "3", "4", "5", "6"),
                Arrays.asList(saved).subList(201, 214));
    }

    @Test
    public void setupsAreCreatedSetAndReadBack() throws Exception {
        script.send("createAISetup", "");
        script.send("createPlayerSetup", "");
        // Once both setups are created, no AI setup token is empty and the player's square 5,0 is
        // filled; a new game empties it again.
        assertTrue(Arrays.stream(reply("getAISetup", "").split("[/,]")).noneMatch("99"::equals));
        assertNotEquals("99", rank(5, 0));

        script.send("initializeNewGame", "");
        assertEquals("99", rank(5, 0));
        script.send("setAISetup", LAYOUT);
        assertEquals(LAYOUT, reply("getAISetup", ""));
    }

    @Test
    public void singleSquaresAreSetAndRead() throws Exception {
        script.send("setPlayerPieceRank", "3,2,5");
        script.send("setAIPieceRank", "4,1,7");
        assertEquals("5", rank(3, 2));
        // The AI's 4,1 shows at board 4,8: its row is mirrored (9 - 1), its column is not.
        assertEquals("7", rank(4, 8));
    }

    @Test
    public void movesNextTellsWhoseTurnItIs() throws Exception {
        assertEquals("false", reply("movesNext", ""));
        script.send("setAIMovesFirst", "true");
        script.send("initializeNewGame", "");
        assertEquals("true", reply("movesNext", ""));
    }

    @Test
    public void getAIMoveRepliesWithSixShortsFromThePool() throws Exception {
        script.send("setAIPieceRank", "0,3,4");
        // The piece set at AI 0,3 stands at board 0,6, and the reply begins with that square and
        // the one below it, 0,5.
        assertEquals("0,6,0,5,0,4", reply("getAIMove", ""));
    }

    @Test
    public void playedMovesAreApplied() throws Exception {
        script.send("setAIPieceRank", "0,3,4");
        script.send("setPlayerPieceRank", "0,3,6");
        // Moves give the from square and the to square in board coordinates, plus a fifth number.
        // After one move each, movesNext reads true, meaning the AI moves next.
        script.send("implementAIMove", "0,6,0,5,0");
        script.send("implementPlayerMove", "0,3,0,4,0");
        assertEquals("99", rank(0, 6));
        assertEquals("4", rank(0, 5));
        assertEquals("6", rank(0, 4));
        assertEquals("true", reply("movesNext", ""));
    }

    @Test
    public void aMoveSentDuringTheSearchWaitsForIt() throws Exception {
        script.send("setAIPieceRank", "0,3,4");
        script.send("setPlayerPieceRank", "0,3,6");
        List<String> seenBySearch = new CopyOnWriteArrayList<>();
        JsbBridgeWrapper.getInstance().setScriptReceiver((event, arg) -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // This runs on the pool thread and sleeps before reading board 0,4. If the player's
            // move did not wait for the search, the 6 would already be there.
            seenBySearch.add(event + " " + arg + " " + StrategoAI.getPieceRank((short) 0, (short) 4));
        });
        script.post("getAIMove", "");
        script.send("implementPlayerMove", "0,3,0,4,0");
        // The search saw 0,4 still empty, and the player's 6 landed there only after it finished.
        assertEquals(List.of("getAIMove 0,6,0,5,0,4 99"), seenBySearch);
        assertEquals(6, StrategoAI.getPieceRank((short) 0, (short) 4));
    }

    @Test
    public void aSavedGameResumes() throws Exception {
        script.send("setAISetup", LAYOUT);
        script.send("setPlayerPieceRank", "1,1,3");
        String saved = reply("saveGame", "");
        // A saved game is 8000 comma-separated numbers, and resumeGame takes that text back whole.
        assertEquals(8000, saved.split(",").length);

        script.send("initializeNewGame", "");
        script.send("resumeGame", saved);
        assertEquals(LAYOUT, reply("getAISetup", ""));
        assertEquals("3", rank(1, 1));
    }

    @Test
    public void startingAgainLeavesOneListenerAnEvent() throws Exception {
        // Starting the AI bridge a second time still gives one reply to initializeDLL, so its
        // listeners are not doubled.
        StrategoAI.start();
        assertEquals(List.of("initializeDLL 1"), script.replies("initializeDLL", ""));
    }

    @Test
    public void setAISetupMirrorsRanksAndKeepsEachTokenOnItsSquare() throws Exception {
        // The second and third tokens become a blank and an x, and the 0 becomes 99. Row 6 then
        // reads, from column 9 down: 8 (ten minus the rank 2), 99, 99, then 8 again. On row 9, the
        // 99 in column 1 stays 99 and the 11 in column 0 stays 11.
        script.send("setAISetup", LAYOUT.replaceFirst("^2,2,2", "2, ,x").replace("0,11", "99,11"));
        assertEquals("8", rank(9, 6));
        assertEquals("99", rank(8, 6));
        assertEquals("99", rank(7, 6));
        assertEquals("8", rank(6, 6));
        assertEquals("11", rank(0, 9));
        assertEquals("99", rank(1, 9));
    }

    @Test
    public void getAISetupWritesRanksOutside0To10Unchanged() throws Exception {
        // AI 9,3 is board 9,6, the first token of getAISetup, and AI 0,0 is board 0,9, the last.
        // Both ranks lie outside 0 to 10, so they are written as given.
        script.send("setAIPieceRank", "9,3,-1");
        script.send("setAIPieceRank", "0,0,12");
        String setup = reply("getAISetup", "");
        assertTrue(setup, setup.startsWith("-1,99,"));
        assertTrue(setup, setup.endsWith(",99,12"));
    }

    @Test
    public void onlyTheExactTrueSwitchesARuleOn() throws Exception {
        // Only the exact text true turns a rule on; a capital letter, a leading space or 1 leaves
        // the AI moving second.
        for (String notTrue : List.of("True", " true", "1")) {
            script.send("setAIMovesFirst", notTrue);
            script.send("initializeNewGame", "");
            assertEquals(notTrue, "false", reply("movesNext", ""));
        }
    }

    @Test
    public void aWrongFieldCountIsIgnoredAndANonNumberIsNotApplied() throws Exception {
        // Piece rank events need exactly three fields: two or four are dropped silently, and
        // getPieceRank with one field gets no reply.
        script.send("setPlayerPieceRank", "1,1");
        script.send("setPlayerPieceRank", "1,1,5,5");
        script.send("setAIPieceRank", "1,1");
        assertEquals(List.of(), script.replies("getPieceRank", "1"));
        // A non-number reaches the caller as NumberFormatException and leaves the square empty.
        assertThrows(NumberFormatException.class, () -> script.send("setPlayerPieceRank", "1,1,x"));
        assertEquals("99", rank(1, 1));
        assertEquals("99", rank(1, 8));

        // One-field odds are ignored and the failed skill level is not applied, so entries 202,
        // 212 and 213 stay 0.
        script.send("setGeneratedSetupOdds", "5");
        assertThrows(NumberFormatException.class, () -> script.send("setSkillLevelHard", "hard"));
        String[] saved = reply("saveGame", "").split(",");
        assertEquals(List.of("0", "0", "0"), List.of(saved[202], saved[212], saved[213]));
    }
}
