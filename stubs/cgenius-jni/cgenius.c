/*
 * Stand-in for the native core cgenius-jni (the chess engine of the app), built into
 * libcgenius-jni.so for the tests and the start. It is not the engine: it keeps one game in memory
 * and answers CgView's iface calls from it (board, moves, clocks, set-up, layout, display list,
 * state blob, the game as PGN text, the PGN game file). It never thinks, never moves for the computer, checks no move beyond what the board
 * view needs and never accepts a registration key. One mutex guards the state, since the render
 * thread and the UI thread both call in.
 */
#include <ctype.h>
#include <errno.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXPLY 1024
#define NOLIMIT 13

typedef struct { unsigned char from, to, piece, captured, promo; } Move;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* 0 = a8 ... 63 = h1; 1 K, 2 Q, 3 R, 4 B, 5 N, 6 P, Black + 8 */
static const unsigned char initial[64] = {
	11, 13, 12, 10, 9, 12, 13, 11, 14, 14, 14, 14, 14, 14, 14, 14,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
	6, 6, 6, 6, 6, 6, 6, 6, 3, 5, 4, 2, 1, 4, 5, 3 };
/* index into ".KPNBRQ." for piece codes 1..6 */
static const int letter[7] = { 0, 1, 6, 5, 4, 3, 2 };
/* the time choices of dialog 4, in minutes */
static const int limitMinutes[NOLIMIT] = { 1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180 };

static struct {
	int settings, level, limit, mode, computer, edition, editionRead;
	unsigned char start[64]; int startSide, startCastle, startNumber;
	Move moves[MAXPLY]; int count, ply;
	int events, clock[2], lastTick;
	int selected, cursor, cursorShown, dragCode, dragX, dragY;
	int setup, pick, side, castle, number; unsigned char board[64];
	int rects[24], square, lineHeight;
	char device[64];
	char head[6][256]; int result, fromFile, loaded;
	char path[1024]; int fileOpen, games; long *offsets, length;
} g;

static const char *tagNames[7] = { "Event", "Site", "Date", "Round", "White", "Black", "Result" };
static const char *results[4] = { "*", "1-0", "1/2-1/2", "0-1" };

static int isBlack(int piece) { return (piece & 8) != 0; }

static void newGame(void)
{
	memcpy(g.start, initial, 64);
	g.startSide = 0; g.startCastle = 0xF0; g.startNumber = 1;
	g.count = g.ply = 0; g.clock[0] = g.clock[1] = 0;
	g.computer = 0; g.selected = -1; g.dragCode = 0;
	memset(g.head, 0, sizeof g.head); g.result = 0; g.fromFile = g.loaded = 0;
	g.events |= 8;
}

static void reset(void)
{
	free(g.offsets);
	memset(&g, 0, sizeof g);
	g.settings = 0x21000 | 3; g.level = 19; g.limit = NOLIMIT; g.lineHeight = 1;
	newGame();
}

/* Plays a move on b, the rook following a king that moves two files; keeps the castling flags. */
static void apply(unsigned char *b, const Move *m, int *castle)
{
	int piece = b[m->from], row = m->from & ~7;
	b[m->to] = m->promo ? m->promo : piece;
	b[m->from] = 0;
	if ((piece & 7) == 1 && abs((m->to & 7) - (m->from & 7)) == 2) {
		int rookFrom = row + ((m->to & 7) == 6 ? 7 : 0), rookTo = row + ((m->to & 7) == 6 ? 5 : 3);
		b[rookTo] = b[rookFrom]; b[rookFrom] = 0;
	}
	if (m->from == 60 || m->to == 60) *castle &= ~48;
	if (m->from == 63 || m->to == 63) *castle &= ~16;
	if (m->from == 56 || m->to == 56) *castle &= ~32;
	if (m->from == 4 || m->to == 4) *castle &= ~192;
	if (m->from == 7 || m->to == 7) *castle &= ~64;
	if (m->from == 0 || m->to == 0) *castle &= ~128;
}

/* The position at the current ply; returns the side to move (1 Black). */
static int position(unsigned char *b, int *castle)
{
	int c = g.startCastle, i;
	memcpy(b, g.start, 64);
	for (i = 0; i < g.ply; i++) apply(b, &g.moves[i], &c);
	if (castle) *castle = c;
	return (g.startSide + g.ply) & 1;
}

static int over(void) { return g.ply > 0 && (g.moves[g.ply - 1].captured & 7) == 1; }
static int promotionWanted(void) { return g.ply > 0 && g.ply == g.count && (g.moves[g.ply - 1].piece & 7) == 6
	&& !g.moves[g.ply - 1].promo && ((g.moves[g.ply - 1].to >> 3) == 0 || (g.moves[g.ply - 1].to >> 3) == 7); }
static int running(void) { return !g.setup && g.count > 0 && !over(); }
static int flipped(void) { return (g.settings & 0x10) != 0; }

static int inRect(int i, int x, int y)
{
	return x >= (g.rects[2 * i] >> 16) && y >= (g.rects[2 * i] & 0xFFFF)
		&& x < (g.rects[2 * i + 1] >> 16) && y < (g.rects[2 * i + 1] & 0xFFFF);
}

/* The square of rect 9 (board, seen from White) or 10 (palette) under a point, else -1. */
static int squareAt(int rect, int x, int y)
{
	int s;
	if (g.square <= 0 || !inRect(rect, x, y)) return -1;
	s = ((y - (g.rects[2 * rect] & 0xFFFF)) / g.square) * 8 + (x - (g.rects[2 * rect] >> 16)) / g.square;
	return rect == 9 && flipped() ? 63 - s : s;
}

static int makeMove(int from, int to)
{
	unsigned char b[64];
	int side = position(b, NULL);
	Move m;
	if (!b[from] || isBlack(b[from]) != side) return 0;
	if (b[to] && isBlack(b[to]) == side) {
		if (g.limit == NOLIMIT) g.events |= 2;
		return 0;
	}
	m.from = from; m.to = to; m.piece = b[from]; m.captured = b[to]; m.promo = 0;
	g.count = g.ply;
	if (g.count >= MAXPLY) return 0;
	g.moves[g.count++] = m; g.ply = g.count;
	g.events |= 8;
	if (promotionWanted()) g.events |= 4;
	if ((m.captured & 7) == 1) { g.events |= 1; return 4 | (3 << 8); }
	return 3;
}

/* a: 1 down, 2 move, 0 up on the board square bs (-1 off the board). */
static int touchSquare(int a, int bs, int x, int y)
{
	unsigned char b[64];
	int side = position(b, NULL), was = g.dragCode, r = 0;
	if (a == 1) {
		if (bs >= 0 && b[bs] && isBlack(b[bs]) == side && !over() && !promotionWanted()) {
			g.selected = bs; g.events |= 8;
		}
	} else if (a == 2) {
		if (g.selected >= 0) {
			g.dragCode = b[g.selected]; g.dragX = x - g.square / 2; g.dragY = y - g.square / 2;
			g.events |= 8;
		}
	} else {
		g.dragCode = 0;
		if (g.selected >= 0 && bs >= 0 && bs != g.selected) {
			r = makeMove(g.selected, bs);
			g.selected = -1; g.events |= 8;
		} else if (was) g.events |= 8;
	}
	return r;
}

static int touch(int a, int x, int y)
{
	int s;
	if (g.setup) {
		if (a != 1) return 0;
		if ((s = squareAt(10, x, y)) >= 0) g.pick = (s >> 3) * 8 + (s & 7) + 1;
		else if ((s = squareAt(9, x, y)) >= 0 && g.pick) g.board[s] = g.board[s] == g.pick ? 0 : g.pick;
		g.events |= 8;
		return 0;
	}
	if (a == 0 && inRect(8, x, y)) return 16;
	return touchSquare(a, squareAt(9, x, y), x, y);
}

static int key(int d)
{
	int row = g.cursor >> 3, col = g.cursor & 7, r = 0, bs;
	if (d == 0 && col > 0) col--;
	if (d == 1 && row > 0) row--;
	if (d == 2 && col < 7) col++;
	if (d == 3 && row < 7) row++;
	g.cursor = row * 8 + col; g.cursorShown = 1; g.events |= 8;
	if (d == 4) {
		bs = flipped() ? 63 - g.cursor : g.cursor;
		if (g.setup) {
			if (g.pick) g.board[bs] = g.board[bs] == g.pick ? 0 : g.pick;
		} else {
			touchSquare(1, bs, 0, 0);
			r = touchSquare(0, bs, 0, 0);
		}
	}
	return r;
}

static int step(int k)
{
	int p = g.ply + k;
	if (p < 0) p = 0;
	if (p > g.count) p = g.count;
	if (p == g.ply) return 1;
	g.ply = p; g.selected = -1; g.events |= 8;
	return 0;
}

static int kingsWrong(void)
{
	int i, w = 0, k = 0;
	for (i = 0; i < 64; i++) { w += g.board[i] == 1; k += g.board[i] == 9; }
	return w != 1 || k != 1;
}

static int command(int c)
{
	int e;
	switch (c) {
	case 0: return g.level;
	case 2: return g.limit;
	case 3: return g.mode;
	case 5: case 24: e = g.events; g.events &= ~3; return e;
	case 6:
		if (!g.fromFile || g.ply >= g.count) return 2;
		g.ply++; g.events |= 8;
		break;
	case 7: newGame(); break;
	case 8: g.computer = 0; g.events |= 8; break;
	case 9: g.computer = 1; g.events |= 8; break;
	case 11: g.count = g.ply; g.events |= 8; break;
	case 13:
		g.side = position(g.board, &g.castle);
		g.number = g.startNumber + (g.startSide + g.ply) / 2;
		g.setup = 1; g.pick = 0; g.selected = -1; g.events |= 8;
		break;
	case 14: memset(g.board, 0, 64); g.events |= 8; break;
	case 15: memcpy(g.board, initial, 64); g.side = 0; g.castle = 0xF0; g.number = 1; g.events |= 8; break;
	case 16: g.side ^= 1; g.events |= 8; break;
	case 17:
		memcpy(g.start, g.board, 64);
		g.startSide = g.side; g.startCastle = g.castle; g.startNumber = g.number > 0 ? g.number : 1;
		g.count = g.ply = 0; g.clock[0] = g.clock[1] = 0; g.computer = 0; g.fromFile = g.loaded = 0;
		/* fall through */
	case 18: g.setup = 0; g.events |= 8; break;
	case 19: return g.number << 16 | g.side | g.castle;
	case 20: case 21: break;
	case 25: g.events |= 8; break;
	case 26: return g.fileOpen ? (int)g.length : -1;
	case 30: for (e = 0; e < 6; e++) if (g.head[e][0]) return 0;
		return 1;
	default: break;
	}
	return 0;
}

/* The current game as PGN: the seven tag pairs, then the moves in coordinate form. */
static char *pgn(void)
{
	size_t size = 2048 + sizeof g.head + 16 * g.count;
	char *p = malloc(size);
	int n = 0, i;
	for (i = 0; i < 6; i++) n += snprintf(p + n, size - n, "[%s \"%s\"]\n", tagNames[i], g.head[i]);
	n += snprintf(p + n, size - n, "[Result \"%s\"]\n\n", results[g.result]);
	if (g.startSide && g.count) n += snprintf(p + n, size - n, "%d... ", g.startNumber);
	for (i = 0; i < g.count; i++) {
		const Move *m = &g.moves[i];
		if ((g.startSide + i) % 2 == 0) n += snprintf(p + n, size - n, "%d. ", g.startNumber + (g.startSide + i) / 2);
		n += snprintf(p + n, size - n, "%c%c%c%c", 'a' + (m->from & 7), '8' - (m->from >> 3), 'a' + (m->to & 7),
			'8' - (m->to >> 3));
		if (m->promo) p[n++] = ".kqrbnp"[m->promo & 7];
		p[n++] = ' ';
	}
	snprintf(p + n, size - n, "%s\n", results[g.result]);
	return p;
}

/* A move token such as "e2e4" or "e7e8q"; promo is the piece code without colour. */
static int coordinate(const char *t, int *from, int *to, int *promo)
{
	const char *q;
	if (t[0] < 'a' || t[0] > 'h' || t[1] < '1' || t[1] > '8' || t[2] < 'a' || t[2] > 'h' || t[3] < '1' || t[3] > '8')
		return 0;
	*from = ('8' - t[1]) * 8 + t[0] - 'a';
	*to = ('8' - t[3]) * 8 + t[2] - 'a';
	*promo = t[4] && (q = strchr("qrbn", tolower((unsigned char)t[4]))) ? (int)(q - "qrbn") + 2 : 0;
	return t[4 + (*promo != 0)] == 0;
}

/* Reads the tags of a PGN text into tags (index 6 the result) and counts its coordinate moves;
 * with load, the text becomes the current game, standing at its start. */
static int readPgn(const char *t, char tags[7][256], int load)
{
	unsigned char b[64];
	char name[16], token[32];
	int castle = 0xF0, found = 0, i, n, from, to, promo;
	memset(tags, 0, 7 * 256);
	if (load) { newGame(); memcpy(b, initial, 64); }
	while (*t) {
		if (isspace((unsigned char)*t)) { t++; continue; }
		if (*t == '[' || *t == '{' || *t == ';') {
			if (*t == '[' && sscanf(t, "[%15s \"%255[^\"\n]", name, token) >= 1)
				for (i = 0; i < 7; i++)
					if (!strcmp(name, tagNames[i])) snprintf(tags[i], 256, "%s", t[strlen(name) + 3] == '"' ? "" : token);
			n = *t == '{' ? '}' : '\n';
			while (*t && *t != n) t++;
			continue;
		}
		if (sscanf(t, "%31s%n", token, &n) != 1) break;
		t += n;
		if (!coordinate(token, &from, &to, &promo)) continue;
		found++;
		if (load && b[from] && g.count < MAXPLY) {
			Move m;
			m.from = from; m.to = to; m.piece = b[from]; m.captured = b[to];
			m.promo = promo ? (b[from] & 8) | promo : 0;
			apply(b, &m, &castle);
			g.moves[g.count++] = m;
		}
	}
	if (load) {
		for (i = 0; i < 6; i++) memcpy(g.head[i], tags[i], 256);
		for (i = 0; i < 4; i++) if (!strcmp(tags[6], results[i])) g.result = i;
		g.fromFile = 1;
	}
	return found;
}

static char *readFile(long *size)
{
	FILE *f = fopen(g.path, "rb");
	char *t = NULL;
	if (!f) return NULL;
	if (!fseek(f, 0, SEEK_END) && (*size = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET)) {
		t = malloc(*size + 1);
		if (fread(t, 1, *size, f) == (size_t)*size) t[*size] = 0;
		else { free(t); t = NULL; }
	}
	fclose(f);
	return t;
}

static int endsWithResult(const char *line, const char *end)
{
	int i, n;
	for (i = 0; i < 4; i++) {
		n = strlen(results[i]);
		if (end - line >= n && !memcmp(end - n, results[i], n) && (end - n == line || isspace((unsigned char)end[-n - 1])))
			return 1;
	}
	return 0;
}

/* Finds the games of the open file's text: each starts at an [Event tag; the last one ends after the
 * line that ends with its result, and the blank line after that. */
static int scanFile(const char *t, long size)
{
	const char *line, *next, *end;
	g.games = 0;
	g.offsets = realloc(g.offsets, 2 * sizeof *g.offsets);
	for (line = t; line < t + size; line = next) {
		next = memchr(line, '\n', t + size - line);
		next = next ? next + 1 : t + size;
		if (!strncmp(line, "[Event ", 7)) {
			g.offsets = realloc(g.offsets, (g.games + 2) * sizeof *g.offsets);
			g.offsets[g.games++] = line - t;
		}
	}
	g.length = 0;
	if (!g.games) return size > 0 ? -2 : 0;
	g.length = size;
	for (line = t + g.offsets[g.games - 1]; line < t + size; line = next) {
		next = memchr(line, '\n', t + size - line);
		next = next ? next + 1 : t + size;
		for (end = next; end > line && isspace((unsigned char)end[-1]); end--) ;
		if (*line != '[' && endsWithResult(line, end)) {
			if (*next == '\n') next++;
			else if (*next == '\r' && next[1] == '\n') next += 2;
			g.length = next - t;
			break;
		}
	}
	g.offsets[g.games] = g.length;
	return g.games;
}

/* mode 0 to write (the file is made when missing), 1 to read (a missing file holds no game) */
static int openFile(const char *path, int mode)
{
	long size = 0;
	char *t;
	int n;
	FILE *f;
	if (strcmp(path, g.path)) g.loaded = 0;
	snprintf(g.path, sizeof g.path, "%s", path);
	g.fileOpen = 0;
	if (mode == 0 && (f = fopen(path, "ab"))) fclose(f);
	if (!(t = readFile(&size))) {
		if (mode != 1 || errno != ENOENT) return -1;
		g.games = 0; g.length = 0; g.fileOpen = 1;
		return 0;
	}
	n = scanFile(t, size);
	free(t);
	g.fileOpen = n >= 0;
	return n;
}

/* The text of game n of the open file, or NULL. */
static char *gameText(int n)
{
	long size;
	char *t, *s = NULL;
	if (!g.fileOpen || n < 0 || n >= g.games || !(t = readFile(&size))) return NULL;
	if (g.offsets[n + 1] <= size) {
		s = malloc(g.offsets[n + 1] - g.offsets[n] + 1);
		memcpy(s, t + g.offsets[n], g.offsets[n + 1] - g.offsets[n]);
		s[g.offsets[n + 1] - g.offsets[n]] = 0;
	}
	free(t);
	return s;
}

/* Writes the open file as its text before game `from`, then insert, then the games from `to` on;
 * returns the new number of games, -1 on an error. */
static int rewrite(int from, const char *insert, int to)
{
	long size;
	char *t, *s;
	size_t a, b, n;
	FILE *f;
	int r = -1;
	if (!g.fileOpen || !(t = readFile(&size))) return -1;
	if (g.length <= size) {
		a = from < g.games ? g.offsets[from] : g.length;
		b = to < g.games ? g.offsets[to] : g.length;
		s = malloc(a + strlen(insert) + g.length - b + 1);
		memcpy(s, t, a);
		memcpy(s + a, insert, strlen(insert));
		memcpy(s + a + strlen(insert), t + b, g.length - b);
		n = a + strlen(insert) + g.length - b;
		s[n] = 0;
		if ((f = fopen(g.path, "wb"))) {
			if (fwrite(s, 1, n, f) == n && !fclose(f)) r = scanFile(s, n);
			else fclose(f);
		}
		free(s);
	}
	free(t);
	return r;
}

static int writeGame(int k)
{
	char *text = pgn(), *game = malloc(strlen(text) + 2);
	int r;
	sprintf(game, "%s\n", text);
	r = rewrite(k < g.games ? k : g.games, game, k < g.games ? k + 1 : g.games);
	if (r > 0) g.loaded = 1;
	free(game); free(text);
	return r;
}

static int commandData(int c, int v)
{
	unsigned char b[64];
	int side, d;
	switch (c) {
	case 0: g.level = v; break;
	case 2: g.limit = v >= 0 && v < NOLIMIT ? v : NOLIMIT; g.events |= 8; break;
	case 3: g.mode = v & 3; g.events |= 8; break;
	case 4: g.settings = v; g.events |= 8; return v & ~0x20000;
	case 5: return step(v);
	case 7: g.lastTick = v; break;
	case 8:
		if (!promotionWanted()) return 0;
		if (v == 127) return 4;
		g.moves[g.ply - 1].promo = (g.moves[g.ply - 1].piece & 8) | ((v == 1) ? 3 : (v == 2) ? 4 : (v == 3) ? 5 : 2);
		g.events = (g.events & ~4) | 8;
		break;
	case 9:
		d = v - g.lastTick; g.lastTick = v;
		if (d > 0 && running()) {
			side = position(b, NULL);
			if ((g.clock[side] + d) / 1000 != g.clock[side] / 1000) g.events |= 8;
			g.clock[side] += d;
			if (g.limit < NOLIMIT && g.clock[side] > limitMinutes[g.limit] * 60000) g.events |= 2;
		}
		break;
	case 10: return key(v);
	case 11: return 0; /* no key is ever accepted */
	case 12: {
		char tags[7][256], *text = gameText(v);
		if (!text) return -1;
		readPgn(text, tags, 1);
		g.loaded = 1; g.events |= 8;
		free(text);
		return v;
	}
	case 13: return v >= 0 && v < g.games ? rewrite(v, "", v + 1) : -1;
	case 14: return writeGame(v);
	default: break;
	}
	return 0;
}

/* The settings word and the game, one value a line. */
static int saveState(char *p, int size)
{
	int n, i;
	n = snprintf(p, size, "cg1\n%d %d %d %d %d %d %d\n", g.settings, g.level, g.limit, g.mode, g.computer,
		g.clock[0], g.clock[1]);
	for (i = 0; i < 64; i++) n += snprintf(p + n, size - n, "%x", g.start[i]);
	n += snprintf(p + n, size - n, " %d %d %d\n%d %d\n", g.startSide, g.startCastle, g.startNumber, g.count, g.ply);
	for (i = 0; i < g.count && n < size; i++)
		n += snprintf(p + n, size - n, "%d %d %d %d %d\n", g.moves[i].from, g.moves[i].to, g.moves[i].piece,
			g.moves[i].captured, g.moves[i].promo);
	n += snprintf(p + n, size - n, "%d %d\n", g.result, g.fromFile);
	for (i = 0; i < 6; i++) n += snprintf(p + n, size - n, "h:%s\n", g.head[i]);
	return n < size ? n : size;
}

static int loadState(const char *p)
{
	char board[65];
	int i, n, f, t, pc, cp, pr;
	reset();
	if (!p || sscanf(p, "cg1 %d %d %d %d %d %d %d %64s %d %d %d %d %d%n", &g.settings, &g.level, &g.limit,
			&g.mode, &g.computer, &g.clock[0], &g.clock[1], board, &g.startSide, &g.startCastle,
			&g.startNumber, &g.count, &g.ply, &n) != 13) {
		reset();
		return g.settings;
	}
	for (i = 0; i < 64; i++) g.start[i] = (unsigned char)strtol((char[]){ board[i], 0 }, NULL, 16);
	if (g.count > MAXPLY) g.count = MAXPLY;
	for (p += n, i = 0; i < g.count; i++, p += n) {
		if (sscanf(p, "%d %d %d %d %d%n", &f, &t, &pc, &cp, &pr, &n) != 5) break;
		g.moves[i].from = f; g.moves[i].to = t; g.moves[i].piece = pc; g.moves[i].captured = cp; g.moves[i].promo = pr;
	}
	g.count = i;
	if (g.ply > g.count) g.ply = g.count;
	if (sscanf(p, "%d %d", &g.result, &g.fromFile) == 2) g.result &= 3;
	for (i = 0; i < 6 && (p = strstr(p, "h:")); i++) {
		p += 2;
		snprintf(g.head[i], sizeof g.head[i], "%.*s", (int)strcspn(p, "\n"), p);
	}
	return g.settings;
}

static void rect(int i, int l, int t, int r, int b)
{
	g.rects[2 * i] = l << 16 | t;
	g.rects[2 * i + 1] = r << 16 | b;
}

/* Portrait: the board on top, under the row of the menu button, and the lines under it.
 * Landscape: the board at the left, the lines at its right. The set-up palette stands in the
 * move list's place (no move list is drawn in set-up mode), centred under the board in portrait. */
static void layout(int w, int h, int lh, int labelW, int clockW, int numberW, int moveW)
{
	int sq, bx = 0, by = 0, x0, y0, half, px;
	memset(g.rects, 0, sizeof g.rects);
	if (w > h) {
		sq = h / 8 < (w - lh) / 14 ? h / 8 : (w - lh) / 14;
		x0 = 8 * sq + lh / 2; y0 = 2 * lh;
	} else {
		sq = w / 8 < (h - 6 * lh) / 10 ? w / 8 : (h - 6 * lh) / 10;
		bx = (w - 8 * sq) / 2; by = 2 * lh; x0 = 0; y0 = by + 8 * sq + lh / 4;
	}
	if (sq < 1) sq = 1;
	half = (w - x0) / 2; px = w > h ? x0 : (w - 6 * sq) / 2;
	rect(9, bx, by, bx + 8 * sq, by + 8 * sq);
	rect(2, x0, y0, x0 + labelW, y0 + lh);
	rect(0, x0 + labelW, y0, x0 + labelW + clockW, y0 + lh);
	rect(3, x0 + half, y0, x0 + half + labelW, y0 + lh);
	rect(1, x0 + half + labelW, y0, x0 + half + labelW + clockW, y0 + lh);
	rect(4, x0, y0 + lh, w, y0 + 2 * lh);
	rect(7, x0, y0 + 2 * lh, w, y0 + 3 * lh);
	rect(8, x0, y0 + 3 * lh, w, h);
	rect(10, px, y0 + 3 * lh, px + 6 * sq, y0 + 3 * lh + 2 * sq);
	g.rects[22] = (x0 + numberW) << 16 | (x0 + numberW + moveW);
	g.rects[23] = sq << 16;
	g.square = sq; g.lineHeight = lh > 0 ? lh : 1;
}

static int moveWord(const Move *m, int type)
{
	int c;
	if ((m->piece & 7) == 1 && abs((m->to & 7) - (m->from & 7)) == 2) c = (m->to & 7) == 6 ? 9 : 8;
	else {
		c = m->promo ? 8 + letter[m->promo & 7] : letter[m->piece & 7];
		c |= 0x30 | (m->captured ? 0x40 : 0);
	}
	return m->from << 24 | m->to << 16 | c << 8 | type;
}

static int openingCode(void)
{
	static const char *first[] = { "e2e4", "d2d4", "c2c4", "g1f3" };
	static const int code[] = { 100, 40, 10, 4 };
	char s[5];
	int i;
	if (g.count == 0 || g.startCastle != 0xF0 || memcmp(g.start, initial, 64)) return 0;
	s[0] = 'a' + (g.moves[0].from & 7); s[1] = '8' - (g.moves[0].from >> 3);
	s[2] = 'a' + (g.moves[0].to & 7); s[3] = '8' - (g.moves[0].to >> 3); s[4] = 0;
	for (i = 0; i < 4; i++) if (!strcmp(s, first[i])) return code[i];
	return 0;
}

static int edition(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "cgenius.edition"));
	int e = 0;
	if (v) {
		const char *s = (*env)->GetStringUTFChars(env, v, NULL);
		e = atoi(s);
		(*env)->ReleaseStringUTFChars(env, v, s);
	}
	return e == 1 || e == 2 ? e : 0;
}

#define OUTSIZE 2048
#define PUT(v) do { if (n < OUTSIZE - 8) out[n++] = (int)(v); } while (0)

static int display(int *out)
{
	unsigned char b[64];
	int n = 0, side, mode, flags = 0, i, s, bs, piece, spec[76], k = 0, computer, first, last, lines, line;
	side = position(b, NULL);
	mode = 0x4000 | (g.edition == 1 ? 0x1000 : g.edition == 2 ? 0x2000 : 0);
	if (g.setup) {
		mode |= 4 | g.side;
		if (kingsWrong()) { mode |= 2; flags = 10; }
	} else {
		mode |= side;
		if (over()) { mode |= 2; flags = isBlack(g.moves[g.ply - 1].piece) ? 16 : 15; }
		if (g.computer) mode |= 0x10;
		if (g.ply < g.count) mode |= 0x500;
		if (g.ply > 0) mode |= 0x200;
	}
	if (g.limit != NOLIMIT) mode |= 0x80;
	if (g.loaded) mode |= 0x20;
	if (g.fileOpen) mode |= 0x800;
	PUT((unsigned)flags << 24 | mode);
	/* 5: the squares, then the palette in set-up mode */
	for (s = 0; s < 64; s++) {
		bs = flipped() ? 63 - s : s;
		piece = g.setup ? g.board[bs] : b[bs];
		spec[k++] = piece | (s & 7) << 8 | (s >> 3) << 11 | ((s + (s >> 3)) & 1) << 15
			| (!g.setup && bs == g.selected ? 0x10 : 0);
	}
	if (g.setup)
		for (i = 0; i < 12; i++)
			spec[k++] = (i / 6 * 8 + i % 6 + 1) | (i % 6) << 8 | (i / 6) << 11 | 0x4000 | ((i + i / 6) & 1) << 15
				| (g.pick == i / 6 * 8 + i % 6 + 1 ? 0x10 : 0);
	spec[k++] = 0xFFFF;
	PUT(5);
	for (i = 0; i < k; i += 2) PUT((unsigned)spec[i] << 16 | (i + 1 < k ? spec[i + 1] : 0xFFFF));
	/* 1: the clocks, minutes in the high byte, bit 7 on the running one */
	for (i = 0; i < 2; i++) {
		int t = g.clock[i] / 1000, m = t / 60 > 255 ? 255 : t / 60;
		PUT((unsigned)(m << 8 | (running() && side == i ? 0x80 : 0) | t % 60) << 16 | i << 8 | 1);
	}
	/* 2: the side labels (19 computer, 18 player) and the status text */
	computer = ((mode & 0x11) == 0 || (mode & 0x11) == 0x11) ? 1 : 0;
	for (i = 0; i < 2; i++) PUT((g.mode == 2 || (g.mode == 0 && i == computer) ? 19 : 18) << 24 | (2 + i) << 8 | 2);
	PUT((flags ? flags : g.setup ? 3 : g.computer ? 4 : 1 + side) << 24 | 4 << 8 | 2);
	/* 3: the info line with the opening of the first move */
	PUT((over() ? 0xFDu : 0xFCu) << 24 | 3);
	PUT(0);
	if (g.count > 0) PUT((openingCode() + 1) << 16 | 17);
	/* 4: the move list, as many lines as fit, ending at the current ply; none over the palette */
	lines = ((g.rects[17] & 0xFFFF) - (g.rects[16] & 0xFFFF)) / g.lineHeight;
	if (lines < 1) lines = 1;
	line = (g.startSide + (g.ply > 0 ? g.ply - 1 : 0)) / 2;
	last = (g.startSide + g.count - 1) / 2;
	if (line > last) line = last;
	first = line - lines + 1 > 0 ? line - lines + 1 : 0;
	if (g.setup) ;
	else if (g.count == 0) PUT(4);
	else
		for (i = first; i <= line; i++) {
			int ply = i * 2 - g.startSide, icon = g.ply > 0 && (g.startSide + g.ply - 1) / 2 == i ? 0x80 : 0;
			PUT((unsigned)((g.startNumber + i) | (ply < 0 ? 0x8000 : 0)) << 16 | icon << 8 | 4);
			if (ply >= 0) PUT(moveWord(&g.moves[ply], 19));
			if (ply + 1 < g.count) PUT(moveWord(&g.moves[ply + 1], 20));
		}
	/* 6: the dragged piece; 7: the key cursor and the selection (screen squares) */
	PUT(g.dragCode << 16 | 6);
	PUT((unsigned)g.dragX << 16 | (g.dragY & 0xFFFF));
	PUT((g.cursorShown ? (0x80u | g.cursor) << 24 : 0)
		| (!g.setup && g.selected >= 0 ? (0x80u | (flipped() ? 63 - g.selected : g.selected)) << 16 : 0) | 7);
	PUT(0);
	g.events &= ~8;
	return n;
}

/* JNI entry points of com.telnetec.android.chess.CgView */

#define FN(type, name) JNIEXPORT type JNICALL Java_com_telnetec_android_chess_CgView_##name

FN(jint, ifaceCommand)(JNIEnv *env, jobject self, jint c)
{
	int r;
	pthread_mutex_lock(&lock);
	r = command(c);
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, ifaceCommandData)(JNIEnv *env, jobject self, jint c, jint v)
{
	int r;
	pthread_mutex_lock(&lock);
	r = commandData(c, v);
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jint, ifaceCommandDataD)(JNIEnv *env, jobject self, jint a, jint x, jint y)
{
	int r = 0;
	pthread_mutex_lock(&lock);
	if (a == 3) { g.number = x >> 16; g.side = x & 1; g.castle = x & 0xF0; g.events |= 8; }
	else r = touch(a, x, y);
	pthread_mutex_unlock(&lock);
	return r;
}

FN(jintArray, ifaceLayoutTheDisplay)(JNIEnv *env, jobject self, jint w, jint h, jint lh, jint labelW,
	jint clockW, jint numberW, jint moveW)
{
	jintArray a = (*env)->NewIntArray(env, 24);
	pthread_mutex_lock(&lock);
	layout(w, h, lh, labelW, clockW, numberW, moveW);
	(*env)->SetIntArrayRegion(env, a, 0, 24, g.rects);
	pthread_mutex_unlock(&lock);
	return a;
}

FN(jintArray, ifaceGetDisplayInfo)(JNIEnv *env, jobject self, jint j, jint ms)
{
	static int out[OUTSIZE];
	jintArray a;
	int n;
	pthread_mutex_lock(&lock);
	if (!g.editionRead) { g.edition = edition(env); g.editionRead = 1; }
	n = display(out);
	a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, out);
	pthread_mutex_unlock(&lock);
	return a;
}

FN(jint, ifaceStringCM)(JNIEnv *env, jobject self, jbyteArray bytes, jint c, jint len)
{
	int n = bytes ? (*env)->GetArrayLength(env, bytes) : 0, r = 0;
	char *s = calloc(n + 1, 1);
	if (n) (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
	char tags[7][256], *p = s;
	pthread_mutex_lock(&lock);
	if (c == 0) r = loadState(n ? s : NULL);
	else if (c == 1) snprintf(g.device, sizeof g.device, "%s", s);
	else if (c == 2) {
		/* the six header fields, each ended by NUL, then the result as ' ' + index */
		for (r = 0; r < 6; r++, p += strlen(p) + 1)
			snprintf(g.head[r], sizeof g.head[r], "%s", p < s + n ? p : "");
		g.result = p < s + n ? (*p - ' ') & 3 : 0;
		r = 0;
	} else if (c == 3) { readPgn(s, tags, 1); g.events |= 8; }
	else if (c == 4) r = readPgn(s, tags, 0) > 0;
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

FN(jbyteArray, ifaceGetStringCDM)(JNIEnv *env, jobject self, jint c, jint v, jint len)
{
	char tags[7][256], *text = NULL, *p;
	jbyteArray a;
	int n = 0, i;
	pthread_mutex_lock(&lock);
	if (c == 0) { text = malloc(1 << 16); n = saveState(text, 1 << 16); }
	else if (c == 1 || c == 3) { text = c == 1 ? pgn() : gameText(v); n = text ? strlen(text) : 0; }
	else if (c == 2) {
		p = text = malloc(sizeof g.head + 2);
		for (i = 0; i < 6; i++) p += sprintf(p, "%s", g.head[i]) + 1;
		*p++ = ' ' + g.result;
		n = p - text;
	} else if (c == 4 && (p = gameText(v))) {
		/* the list entry: "White - Black", NUL, "Event, Date, Result", each at most len characters */
		readPgn(p, tags, 0);
		free(p);
		text = malloc(2 * 1024);
		n = snprintf(text, 1024, "%s - %s", tags[4], tags[5]);
		n = n < len ? n : len;
		text[n++] = 0;
		i = snprintf(text + n, 1024, "%s, %s, %s", tags[0], tags[2], tags[6]);
		n += i < len ? i : len;
	}
	a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)text);
	pthread_mutex_unlock(&lock);
	free(text);
	return a;
}

FN(jint, ifaceFileNameStringCM)(JNIEnv *env, jobject self, jstring path, jint five, jint mode)
{
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	int r;
	pthread_mutex_lock(&lock);
	r = openFile(s, mode);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return r;
}
