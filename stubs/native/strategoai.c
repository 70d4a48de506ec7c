/*
 * Stand-in for the native Stratego AI behind StrategoAI's native methods; the real engine can't be had.
 * It is no AI: it keeps the state of one game (board, owners, side to move, settings) so that the
 * bridge's calls act on it. getAIMove picks the first AI piece, in a fixed scan, that can step one square.
 * Board frame: col and row 0-9, the player's home rows 0-3, the AI's 6-9; an empty square reads 99.
 * Ranks: 0 marshal ... 8 scout, 9 spy, 10 flag, 11 bomb.
 */
#include <jni.h>

#define EMPTY 99
#define NONE 0
#define PLAYER 1
#define AI 2
#define SETTINGS 13
#define SAVE_SIZE (100 + 100 + 1 + SETTINGS)

static jshort rank_at[10][10];
static jshort owner_at[10][10];
static jshort ai_to_move;

static jshort settings[SETTINGS];
enum { AI_MOVES_FIRST, SKILL_LEVEL_HARD, TWO_SQUARES_RULE, MORE_SQUARES_RULE, POSITION_REPETITION_RULE,
       EQUAL_RANK_ATTACKS_WIN, BOMBS_PERSIST, SCOUT_RANGE_ATTACKS, ASSUME_BLUFFS, AI_SETUP_TYPE,
       PLAYER_SETUP_TYPE, AI_BOMB_ODDS, PLAYER_BOMB_ODDS };

/* A standard army of 40, a row of ten each, from the back row to the front row. */
static const jshort army[40] = {
    11, 10, 11, 7, 7, 7, 6, 6, 8, 8,
    11, 11, 6, 6, 5, 5, 5, 5, 8, 8,
    11, 11, 4, 4, 4, 4, 3, 3, 3, 7,
    0, 1, 2, 2, 9, 7, 8, 8, 8, 8
};

static int on_board(int col, int row) {
    return col >= 0 && col <= 9 && row >= 0 && row <= 9;
}

static void put(int col, int row, jshort rank, jshort owner) {
    if (!on_board(col, row)) return;
    rank_at[col][row] = rank;
    owner_at[col][row] = owner;
}

static void empty_board(void) {
    for (int col = 0; col < 10; col++)
        for (int row = 0; row < 10; row++) put(col, row, EMPTY, NONE);
}

static int is_lake(int col, int row) {
    return (row == 4 || row == 5) && (col == 2 || col == 3 || col == 6 || col == 7);
}

static void move(jshort side, int from_col, int from_row, int to_col, int to_row) {
    if (!on_board(from_col, from_row) || !on_board(to_col, to_row)) return;
    if (owner_at[from_col][from_row] != side) return;
    put(to_col, to_row, rank_at[from_col][from_row], side);
    put(from_col, from_row, EMPTY, NONE);
    ai_to_move = side == PLAYER;
}

JNIEXPORT jshort JNICALL Java_com_cocos_game_StrategoAI_AIInitializeDLL(JNIEnv *env, jclass cls) {
    for (int i = 0; i < SETTINGS; i++) settings[i] = 0;
    empty_board();
    ai_to_move = 0;
    return 1;
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AIInitializeNewGame(JNIEnv *env, jclass cls) {
    empty_board();
    ai_to_move = settings[AI_MOVES_FIRST];
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AICreateAISetup(JNIEnv *env, jclass cls) {
    for (int i = 0; i < 40; i++) put(i % 10, 9 - i / 10, army[i], AI);
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AICreatePlayerSetup(JNIEnv *env, jclass cls) {
    for (int i = 0; i < 40; i++) put(i % 10, i / 10, army[i], PLAYER);
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetPlayerPieceRank(JNIEnv *env, jclass cls, jshort col, jshort row, jshort rank) {
    put(col, row, rank, PLAYER);
}

/* The AI's own frame: its row 0 is its back row, board row 9. */
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetAIPieceRank(JNIEnv *env, jclass cls, jshort col, jshort row, jshort rank) {
    put(col, 9 - row, rank, AI);
}

JNIEXPORT jshort JNICALL Java_com_cocos_game_StrategoAI_AIGetPieceRank(JNIEnv *env, jclass cls, jshort col, jshort row) {
    if (!on_board(col, row)) return EMPTY;
    return rank_at[col][row];
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AIGetAIMove(JNIEnv *env, jclass cls, jshortArray ai_move) {
    static const int steps[4][2] = { {0, -1}, {-1, 0}, {1, 0}, {0, 1} };
    jshort found[6] = { -1, -1, -1, -1, -1, -1 };
    for (int row = 0; row < 10 && found[0] < 0; row++) {
        for (int col = 0; col < 10 && found[0] < 0; col++) {
            jshort rank = rank_at[col][row];
            if (owner_at[col][row] != AI || rank == 10 || rank == 11) continue;
            for (int s = 0; s < 4; s++) {
                int to_col = col + steps[s][0], to_row = row + steps[s][1];
                if (!on_board(to_col, to_row) || is_lake(to_col, to_row)) continue;
                if (owner_at[to_col][to_row] == AI) continue;
                jshort chosen[6] = { col, row, to_col, to_row, 0, rank };
                for (int i = 0; i < 6; i++) found[i] = chosen[i];
                break;
            }
        }
    }
    (*env)->SetShortArrayRegion(env, ai_move, 0, 6, found);
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AIImplementAIMove(JNIEnv *env, jclass cls, jshort from_col, jshort from_row, jshort to_col, jshort to_row, jshort promoted) {
    move(AI, from_col, from_row, to_col, to_row);
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AIImplementPlayerMove(JNIEnv *env, jclass cls, jshort from_col, jshort from_row, jshort to_col, jshort to_row, jshort promoted) {
    move(PLAYER, from_col, from_row, to_col, to_row);
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AIMovesNext(JNIEnv *env, jclass cls, jbooleanArray next_to_move) {
    jboolean next = ai_to_move ? JNI_TRUE : JNI_FALSE;
    (*env)->SetBooleanArrayRegion(env, next_to_move, 0, 1, &next);
}

/* Layout: 100 ranks, 100 owners (both column by column), the side to move, then the settings. */
JNIEXPORT jshort JNICALL Java_com_cocos_game_StrategoAI_AISaveGameToArray(JNIEnv *env, jclass cls, jshortArray save_array) {
    jshort data[SAVE_SIZE];
    if ((*env)->GetArrayLength(env, save_array) < SAVE_SIZE) return 0;
    for (int i = 0; i < 100; i++) {
        data[i] = rank_at[i / 10][i % 10];
        data[100 + i] = owner_at[i / 10][i % 10];
    }
    data[200] = ai_to_move;
    for (int i = 0; i < SETTINGS; i++) data[201 + i] = settings[i];
    (*env)->SetShortArrayRegion(env, save_array, 0, SAVE_SIZE, data);
    return SAVE_SIZE;
}

JNIEXPORT jshort JNICALL Java_com_cocos_game_StrategoAI_AIResumeGameFromArray(JNIEnv *env, jclass cls, jshortArray save_array) {
    jshort data[SAVE_SIZE];
    if ((*env)->GetArrayLength(env, save_array) < SAVE_SIZE) return 0;
    (*env)->GetShortArrayRegion(env, save_array, 0, SAVE_SIZE, data);
    for (int i = 0; i < 100; i++) {
        rank_at[i / 10][i % 10] = data[i];
        owner_at[i / 10][i % 10] = data[100 + i];
    }
    ai_to_move = data[200];
    for (int i = 0; i < SETTINGS; i++) settings[i] = data[201 + i];
    return SAVE_SIZE;
}

JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetAIMovesFirst(JNIEnv *env, jclass cls, jboolean value) { settings[AI_MOVES_FIRST] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetSkillLevelHard(JNIEnv *env, jclass cls, jshort value) { settings[SKILL_LEVEL_HARD] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetTwoSquaresRule(JNIEnv *env, jclass cls, jboolean value) { settings[TWO_SQUARES_RULE] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetMoreSquaresRule(JNIEnv *env, jclass cls, jboolean value) { settings[MORE_SQUARES_RULE] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetPositionRepetitionRule(JNIEnv *env, jclass cls, jboolean value) { settings[POSITION_REPETITION_RULE] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetEqualRankAttacksWin(JNIEnv *env, jclass cls, jboolean value) { settings[EQUAL_RANK_ATTACKS_WIN] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetBombsPersist(JNIEnv *env, jclass cls, jboolean value) { settings[BOMBS_PERSIST] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetScoutRangeAttacks(JNIEnv *env, jclass cls, jboolean value) { settings[SCOUT_RANGE_ATTACKS] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetAssumeBluffs(JNIEnv *env, jclass cls, jshort value) { settings[ASSUME_BLUFFS] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetAISetupType(JNIEnv *env, jclass cls, jshort value) { settings[AI_SETUP_TYPE] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetPlayerSetupType(JNIEnv *env, jclass cls, jshort value) { settings[PLAYER_SETUP_TYPE] = value; }
JNIEXPORT void JNICALL Java_com_cocos_game_StrategoAI_AISetGeneratedSetupOdds(JNIEnv *env, jclass cls, jshort ai_bombs, jshort player_bombs) {
    settings[AI_BOMB_ODDS] = ai_bombs;
    settings[PLAYER_BOMB_ODDS] = player_bombs;
}
