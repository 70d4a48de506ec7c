/*
 * Connects the script side of a Cocos game to a native Stratego AI through named bridge events.
 * The script sends an event with a string argument; a listener registered in subscribe parses that
 * argument into shorts or booleans and calls a thin static wrapper, which calls the matching
 * native method. Where there is a result, it is sent back to the script under the same event name.
 * Move search and move application run on a one-thread pool, one at a time in the order sent,
 * while every other listener runs on the thread that delivers the event. start must be called
 * before any event is handled.
 */
package com.cocos.game;

import com.cocos.lib.JsbBridgeWrapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StrategoAI {

    /**
     * Shared by the getAIMove, implementAIMove and implementPlayerMove listeners. Its one thread
     * runs these tasks in the order sent, so none of them acts on the native game state while
     * another is still at work on it.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(1);

    /**
     * Array parameters act as out-parameters filled by the native side: movesNext reads one
     * boolean and the getAIMove listener reads six shorts. The wrappers below drop the short
     * returned by the save and resume calls.
     */
    public static native void AICreateAISetup();
    public static native void AICreatePlayerSetup();
    public static native void AIGetAIMove(short[] ai_move);
    public static native short AIGetPieceRank(short col, short row);
    public static native void AIImplementAIMove(short from_col, short from_row, short to_col, short to_row, short promoted);
    public static native void AIImplementPlayerMove(short from_col, short from_row, short to_col, short to_row, short promoted);
    public static native short AIInitializeDLL();
    public static native void AIInitializeNewGame();
    public static native void AIMovesNext(boolean[] next_to_move);
    public static native short AIResumeGameFromArray(short[] save_array);
    public static native short AISaveGameToArray(short[] save_array);
    public static native void AISetAIMovesFirst(boolean ai_moves_first);
    public static native void AISetAIPieceRank(short col, short row, short rank);
    public static native void AISetAISetupType(short value);
    public static native void AISetAssumeBluffs(short value);
    public static native void AISetBombsPersist(boolean bombs_persist);
    public static native void AISetEqualRankAttacksWin(boolean equal_rank_attacks_win);
    public static native void AISetGeneratedSetupOdds(short ai_bombs, short player_bombs);
    public static native void AISetMoreSquaresRule(boolean more_squares_rule);
    public static native void AISetPlayerPieceRank(short col, short row, short rank);
    public static native void AISetPlayerSetupType(short value);
    public static native void AISetPositionRepetitionRule(boolean position_repetition_rule);
    public static native void AISetScoutRangeAttacks(boolean scout_range_attacks);
    public static native void AISetSkillLevelHard(short skill_level_hard);
    public static native void AISetTwoSquaresRule(boolean two_squares_rule);

    public static void createAISetup() { AICreateAISetup(); }

    public static void createPlayerSetup() { AICreatePlayerSetup(); }

    public static void getAIMove(short[] ai_move) { AIGetAIMove(ai_move); }

    /**
     * Builds a text layout from board rows 6 to 9 as four "/"-separated rows of ten ","-separated
     * ranks. Columns are read from 9 down to 0, so the first value in each row comes from column
     * 9. For example, a rank of 2 at column 9, row 6 becomes the leading "8".
     */
    public static String getAISetup() {
        String setupStr = "";
        for (int r = 6; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                short rank = getPieceRank((short)(9 - c), (short)r);
                // Only ranks 0 to 10 are mirrored here. Any other value, such as a negative
                // number, 11 or 99, is written out unchanged, which keeps those values in step
                // with convertRank.
                if (rank >= 0 && rank < 11) rank = (short)(10 - rank);
                setupStr += String.valueOf(rank);
                if (c != 9) setupStr += ",";
            }
            if (r != 9) setupStr += "/";
        }
        return setupStr;
    }

    public static short getPieceRank(final short col, final short row) { return AIGetPieceRank(col, row); }

    public static void implementAIMove(final short from_col, final short from_row, final short to_col, final short to_row, final short promoted) { AIImplementAIMove(from_col, from_row, to_col, to_row, promoted); }

    public static void implementPlayerMove(final short from_col, final short from_row, final short to_col, final short to_row, final short promoted) { AIImplementPlayerMove(from_col, from_row, to_col, to_row, promoted); }

    public static short initializeDLL() { return AIInitializeDLL(); }

    public static void initializeNewGame() { AIInitializeNewGame(); }

    /**
     * A one-element array carries the native boolean back, because a Java primitive cannot be
     * passed by reference.
     */
    public static boolean movesNext() {
        boolean[] next_to_move = new boolean[1];
        AIMovesNext(next_to_move);
        return next_to_move[0];
    }

    public static void resumeGameFromArray(short[] save_array) { AIResumeGameFromArray(save_array); }

    public static void saveGameToArray(short[] save_array) { AISaveGameToArray(save_array); }

    public static void setAIMovesFirst(final boolean ai_moves_first) { AISetAIMovesFirst(ai_moves_first); }

    public static void setAIPieceRank(final short col, final short row, final short rank) { AISetAIPieceRank(col, row, rank); }

    public static void setAISetupType(final short value) { AISetAISetupType(value); }

    public static void setAssumeBluffs(final short value) { AISetAssumeBluffs(value); }

    public static void setBombsPersist(final boolean bombs_persist) { AISetBombsPersist(bombs_persist); }

    public static void setEqualRankAttacksWin(final boolean equal_rank_attacks_win) { AISetEqualRankAttacksWin(equal_rank_attacks_win); }

    public static void setGeneratedSetupOdds(final short ai_bombs, final short player_bombs) { AISetGeneratedSetupOdds(ai_bombs, player_bombs); }

    public static void setMoreSquaresRule(final boolean more_squares_rule) { AISetMoreSquaresRule(more_squares_rule); }

    public static void setPlayerPieceRank(final short col, final short row, final short rank) { AISetPlayerPieceRank(col, row, rank); }

    public static void setPlayerSetupType(final short value) { AISetPlayerSetupType(value); }

    public static void setPositionRepetitionRule(final boolean position_repetition_rule) { AISetPositionRepetitionRule(position_repetition_rule); }

    public static void setScoutRangeAttacks(final boolean scout_range_attacks) { AISetScoutRangeAttacks(scout_range_attacks); }

    public static void setSkillLevelHard(final short skill_level_hard) { AISetSkillLevelHard(skill_level_hard); }

    public static void setTwoSquaresRule(final boolean two_squares_rule) { AISetTwoSquaresRule(two_squares_rule); }

    /**
     * Removing the listeners first means that calling start again does not register a second copy
     * of each listener.
     */
    public static void start() {
        unsubscribe();
        subscribe();
    }

    public static void subscribe() {
        JsbBridgeWrapper jsbBridgeWrapper = JsbBridgeWrapper.getInstance();

        // Expects the same "/" and "," layout that getAISetup produces. The tokens are flattened
        // into one list and then reversed, and token i is placed at column i % 10, row i / 10.
        // With 40 tokens, the first token lands at column 9, row 3 and the last at column 0, row
        // 0, which rotates the layout by 180 degrees onto rows 0 to 3. The reverse works in place
        // because Arrays.asList returns a list that supports set.
        jsbBridgeWrapper.addScriptEventListener("setAISetup", arg -> {
            List<String> ranks = Arrays.asList(arg.replace("/", ",").split(","));
            Collections.reverse(ranks);
            for(var i = 0; i < ranks.size(); i++) {
                var rank = ranks.get(i);

                rank = rank.trim();
                // Blank and non-numeric tokens are skipped, but they still use up an index. This
                // keeps every later token on its own square.
                if(rank.isEmpty()) continue;

                int col = i % 10, row = i / 10, parsedRank;
                try {
                    parsedRank = Integer.parseInt(rank);
                } catch (NumberFormatException e) {
                    continue;
                }

                setAIPieceRank((short) col, (short) row, (short) convertRank(parsedRank));
            }
        });

        jsbBridgeWrapper.addScriptEventListener("initializeDLL", arg -> {
            // Replies at once with the short returned by the native initialisation, written as a
            // decimal string.
            jsbBridgeWrapper.dispatchEventToScript("initializeDLL", String.valueOf(initializeDLL()));
        });

        // Only the exact string "true" becomes true. Any other argument, including null, a
        // different case or added spaces, sets the rule off. The other boolean listeners below
        // follow the same rule.
        jsbBridgeWrapper.addScriptEventListener("setAIMovesFirst", arg -> setAIMovesFirst("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("movesNext", arg -> {
            jsbBridgeWrapper.dispatchEventToScript("movesNext", movesNext() ? "true" : "false");
        });

        // Short.parseShort accepts only a plain decimal from -32768 to 32767. Anything else throws
        // NumberFormatException inside this listener, and the setting is not applied.
        jsbBridgeWrapper.addScriptEventListener("setSkillLevelHard", arg -> setSkillLevelHard(Short.parseShort(arg)));

        jsbBridgeWrapper.addScriptEventListener("setTwoSquaresRule", arg -> setTwoSquaresRule("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setMoreSquaresRule", arg -> setMoreSquaresRule("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setPositionRepetitionRule", arg -> setPositionRepetitionRule("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setEqualRankAttacksWin", arg -> setEqualRankAttacksWin("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setBombsPersist", arg -> setBombsPersist("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setScoutRangeAttacks", arg -> setScoutRangeAttacks("true".equals(arg)));

        jsbBridgeWrapper.addScriptEventListener("setAssumeBluffs", arg -> setAssumeBluffs(Short.parseShort(arg)));

        jsbBridgeWrapper.addScriptEventListener("initializeNewGame", arg -> initializeNewGame());

        jsbBridgeWrapper.addScriptEventListener("setAISetupType", arg -> setAISetupType(Short.parseShort(arg)));

        jsbBridgeWrapper.addScriptEventListener("setPlayerSetupType", arg -> setPlayerSetupType(Short.parseShort(arg)));

        // The argument must be exactly two comma-separated numbers, the AI bomb odds first and
        // then the player bomb odds. Any other field count is ignored without a reply.
        jsbBridgeWrapper.addScriptEventListener("setGeneratedSetupOdds", arg -> {
            String[] args = arg.split(",");
            if(args.length != 2) return;

            setGeneratedSetupOdds(Short.parseShort(args[0]), Short.parseShort(args[1]));
        });

        jsbBridgeWrapper.addScriptEventListener("createAISetup", arg -> createAISetup());

        jsbBridgeWrapper.addScriptEventListener("createPlayerSetup", arg -> createPlayerSetup());

        // The search runs on the pool, and its reply is sent from a pool thread rather than the
        // thread that delivered the event. The reply is the six shorts the native call wrote,
        // joined with commas in array order.
        jsbBridgeWrapper.addScriptEventListener("getAIMove", arg -> {
            pool.execute(() -> {
                var move = new short[6];
                getAIMove(move);
                jsbBridgeWrapper.dispatchEventToScript("getAIMove", move[0] + "," + move[1] + "," + move[2] + "," + move[3] + "," + move[4] + "," + move[5]);
            });
        });

        // The argument is five fields: from column, from row, to column, to row and promoted. The
        // field count is checked inside the pool task, so a malformed argument is dropped on a
        // pool thread with no reply.
        jsbBridgeWrapper.addScriptEventListener("implementAIMove", arg -> {
            pool.execute(() -> {
                String[] args = arg.split(",");
                if(args.length != 5) return;
                implementAIMove(Short.parseShort(args[0]), Short.parseShort(args[1]), Short.parseShort(args[2]), Short.parseShort(args[3]), Short.parseShort(args[4]));
            });
        });

        jsbBridgeWrapper.addScriptEventListener("implementPlayerMove", arg -> {
            pool.execute(() -> {
                String[] args = arg.split(",");
                if(args.length != 5) return;
                implementPlayerMove(Short.parseShort(args[0]), Short.parseShort(args[1]), Short.parseShort(args[2]), Short.parseShort(args[3]), Short.parseShort(args[4]));
            });
        });

        // The argument is column, row and rank, passed straight through without convertRank. Any
        // field count other than three is ignored.
        jsbBridgeWrapper.addScriptEventListener("setPlayerPieceRank", arg -> {
            String[] args = arg.split(",");
            if(args.length != 3) return;

            setPlayerPieceRank(Short.parseShort(args[0]), Short.parseShort(args[1]), Short.parseShort(args[2]));
        });

        jsbBridgeWrapper.addScriptEventListener("setAIPieceRank", arg -> {
            String[] args = arg.split(",");
            if(args.length != 3) return;

            setAIPieceRank(Short.parseShort(args[0]), Short.parseShort(args[1]), Short.parseShort(args[2]));
        });

        // Replies with the raw native rank for that column and row, without the mirroring that
        // getAISetup applies.
        jsbBridgeWrapper.addScriptEventListener("getPieceRank", arg -> {
            String[] args = arg.split(",");
            if(args.length != 2) return;

            jsbBridgeWrapper.dispatchEventToScript("getPieceRank", String.valueOf(getPieceRank(Short.parseShort(args[0]), Short.parseShort(args[1]))));
        });

        jsbBridgeWrapper.addScriptEventListener("getAISetup", arg -> {
            jsbBridgeWrapper.dispatchEventToScript("getAISetup", getAISetup());
        });

        // Always sends 8000 values, which is 32000 / 4, no matter how much of the buffer the
        // native save filled. The values are comma-joined with no trailing comma, and the short
        // returned by the save is not checked.
        jsbBridgeWrapper.addScriptEventListener("saveGame", arg -> {
            var buffer = new short[32000 / 4];
            saveGameToArray(buffer);
            var stringBuilder = new StringBuilder();
            for(var i = 0; i < buffer.length; i++) {
                stringBuilder.append(buffer[i]);
                if(i < buffer.length - 1) {
                    stringBuilder.append(",");
                }
            }
            jsbBridgeWrapper.dispatchEventToScript("saveGame", stringBuilder.toString());
        });

        // The buffer length comes from the number of fields in the message, so a saveGame reply
        // sent back unchanged resumes from 8000 shorts. Every field must parse as a short, or the
        // listener throws before resumeGameFromArray is called.
        jsbBridgeWrapper.addScriptEventListener("resumeGame", arg -> {
            var args = arg.split(",");
            var buffer = new short[args.length];
            for(var i = 0; i < args.length; i++) {
                buffer[i] = Short.parseShort(args[i]);
            }
            resumeGameFromArray(buffer);
        });
    }

    /**
     * Lists the same event names that subscribe registers, and each call removes every listener
     * for that name. This includes listeners for the same name that were added anywhere else.
     */
    public static void unsubscribe() {
        JsbBridgeWrapper jsbBridgeWrapper = JsbBridgeWrapper.getInstance();

        jsbBridgeWrapper.removeAllListenersForEvent("setAISetup");
        jsbBridgeWrapper.removeAllListenersForEvent("initializeDLL");
        jsbBridgeWrapper.removeAllListenersForEvent("setAIMovesFirst");
        jsbBridgeWrapper.removeAllListenersForEvent("movesNext");
        jsbBridgeWrapper.removeAllListenersForEvent("setSkillLevelHard");
        jsbBridgeWrapper.removeAllListenersForEvent("setTwoSquaresRule");
        jsbBridgeWrapper.removeAllListenersForEvent("setMoreSquaresRule");
        jsbBridgeWrapper.removeAllListenersForEvent("setPositionRepetitionRule");
        jsbBridgeWrapper.removeAllListenersForEvent("setEqualRankAttacksWin");
        jsbBridgeWrapper.removeAllListenersForEvent("setBombsPersist");
        jsbBridgeWrapper.removeAllListenersForEvent("setScoutRangeAttacks");
        jsbBridgeWrapper.removeAllListenersForEvent("setAssumeBluffs");
        jsbBridgeWrapper.removeAllListenersForEvent("initializeNewGame");
        jsbBridgeWrapper.removeAllListenersForEvent("setAISetupType");
        jsbBridgeWrapper.removeAllListenersForEvent("setPlayerSetupType");
        jsbBridgeWrapper.removeAllListenersForEvent("setGeneratedSetupOdds");
        jsbBridgeWrapper.removeAllListenersForEvent("createAISetup");
        jsbBridgeWrapper.removeAllListenersForEvent("createPlayerSetup");
        jsbBridgeWrapper.removeAllListenersForEvent("getAIMove");
        jsbBridgeWrapper.removeAllListenersForEvent("implementAIMove");
        jsbBridgeWrapper.removeAllListenersForEvent("implementPlayerMove");
        jsbBridgeWrapper.removeAllListenersForEvent("setPlayerPieceRank");
        jsbBridgeWrapper.removeAllListenersForEvent("setAIPieceRank");
        jsbBridgeWrapper.removeAllListenersForEvent("getPieceRank");
        jsbBridgeWrapper.removeAllListenersForEvent("getAISetup");
        jsbBridgeWrapper.removeAllListenersForEvent("saveGame");
        jsbBridgeWrapper.removeAllListenersForEvent("resumeGame");
    }

    // Mirrors a rank onto the AI's scale; 11 and 99 pass through unchanged.
    public static int convertRank(int rank) {
        // Mirrors ranks around 10, so 3 becomes 7 and 10 becomes 0. Applying it twice gives back
        // the original rank. setAISetup applies it to each parsed token before storing it, so
        // getAISetup's own mirror turns the stored ranks back into the values the script sent.
        return rank != 99 && rank != 11 ? 10 - rank : rank;
    }
}
