/*
 * calccore.c - plain stand-in for the native calculator engine libcalccore.
 *
 * No package serves the real engine, so this file gives the app and its tests a library
 * "calccore" that implements every native of com.zenvavo.laurene.calccore.CalcCore. It is
 * written from the Java callers only and computes everything from the keys it is sent.
 *
 * What it computes:
 *  - entry of numbers: digits, decimal point, fraction bar (38), backspace (39), with the
 *    units feet (36), inches (37), yards (35), metres (30), centimetres (Conv 7),
 *    millimetres (Conv 9) and the densities MT/m3, kg/m3, T/yd3, lb/yd3, lb/ft3 (keys
 *    100-104, setStackUnit 0-4); "5 Ft 6 In 1 / 2 In" is 5 ft 6 1/2 in, and a bare number
 *    after feet counts as inches. A unit key with no entry tags a plain value with the unit
 *    or shows a value of that dimension in the unit (73 In, then Ft, shows 6 ft 1 in);
 *  - + - x / and = left to right on values with a dimension (number, length, area, volume,
 *    density, angle): + - need like dimensions, length x length is an area, area x length
 *    a volume, division goes the other way, density and angle scale by plain numbers;
 *  - the display: feet-inch-fraction or inches rounded to DenominatorAccuracy, decimals for
 *    yards, metric, areas, volumes (in the AreaUnit preference), densities and numbers
 *    (DecimalPlaces, ExponentEnabled);
 *  - memory: Stor (17), Rcl (18), M+ (19); clear the display (41); clear all (46, which keeps
 *    memory, tape and preferences); Conv (16) with 14 (tape) and 17 (preferences);
 *  - the tape: operands (titled by the key that took them: + - x / =), results ("Total")
 *    and Stor / M+ steps, up to 100 rows; the expanded tape is the same rows with action
 *    codes (227 Total, 231-237 input steps) and symbols (1 warning, 2 STORED);
 *  - the preferences DenominatorAccuracy, DecimalPlaces, AreaUnit, ExponentEnabled,
 *    Headroom, StudSpacing, SpringAngle and WeightVolume, checked by dimension on write;
 *  - contexts: snapshots of the whole state (model, registers, entry, memory, tape,
 *    preferences), exported as 3 fixed-size little-endian blocks.
 *
 * What it does not compute: every other key (the construction functions such as pitch,
 * rise, run, diagonal, stairs, rafters, circles, arcs, board feet, weight, cost and trig),
 * Conv with any key but 7, 9, 14, 16 and 17, DrywallOrder and ConvertFromDMS. These set
 * the warning annunciator and leave the value. PitchFormatReset does nothing, setNumRepeats
 * and SetFlags only store their argument, DisplayCopy only refreshes the display strings,
 * isBalanced is always true (there are no parentheses). The model given to Init is kept
 * and saved but does not change what is computed. The engine is single-threaded, like its
 * callers on the UI thread.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

/* ---- constants ---------------------------------------------------------------------- */

enum { DIM_NONE, DIM_LEN, DIM_AREA, DIM_VOL, DIM_DENS, DIM_ANGLE, NDIM };
enum { U_FTIN, U_IN, U_YD, U_M, U_CM, U_MM, NLEN };       /* length display units */
enum { FAM_IMPERIAL, FAM_METRIC };                          /* area and volume units */
enum { D_MTM3, D_KGM3, D_TYD3, D_LBYD3, D_LBFT3, NDENS };   /* density units */

enum {
    K_SUB = 10, K_ADD = 11, K_MUL = 12, K_DIV = 13, K_EQ = 14, K_POINT = 15, K_CONV = 16,
    K_STOR = 17, K_RCL = 18, K_MPLUS = 19, K_M = 30, K_YD = 35, K_FT = 36, K_IN = 37,
    K_BAR = 38, K_BACK = 39, K_CLEAR = 41, K_CLEARALL = 46, K_DENS = 100,
    K_CM = 207, K_MM = 209                                  /* Conv 7, Conv 9 (internal) */
};

enum {
    AN_STOR, AN_YIELD, AN_MEMORY, AN_KG, AN_L, AN_LB, AN_TON, AN_PER, AN_CU, AN_SQ, AN_FEET,
    AN_YD, AN_K2, AN_C, AN_M1, AN_M2, AN_EMPTY, AN_INCH, NANN
};

enum { PT_UNKNOWN = -1, PT_LENGTH = 0, PT_MULTI = 3, PT_ONOFF = 4, PT_ANGLE = 5, PT_WEIGHTVOL = 6 };
enum { P_DENOM, P_DECIMALS, P_AREA, P_EXPONENT, NPINT };    /* int preference slots */
enum { P_HEADROOM, P_STUD, P_SPRING, P_WEIGHT, NPVAL };     /* valued preference slots */

enum {
    ACT_TOTAL = 227, ACT_ADD = 231, ACT_SUB = 232, ACT_MUL = 233, ACT_DIV = 234, ACT_EQ = 235,
    ACT_STOR = 236, ACT_MPLUS = 237
};
enum { SYM_NONE, SYM_WARN, SYM_STORED };

#define TAPE_MAX   100
#define NPART      6
#define NTEXT      16
#define MAXDIGITS  12
#define NCTX       64
#define NBLOCKS    3
#define BLOCK_MAX  4096           /* larger than any block */
#define MAGIC      0x43434330u    /* "CCC0"; block b carries MAGIC + b */

#define IN_PER_M   (1.0 / 0.0254)
#define LB_KG      0.45359237
#define YD3_M3     (0.9144 * 0.9144 * 0.9144)
#define FT3_M3     (0.3048 * 0.3048 * 0.3048)

/* ---- types -------------------------------------------------------------------------- */

/* A value in base units: inches, square inches, cubic inches, kg/m3, degrees or plain. */
typedef struct { double v; int32_t dim, unit; } Val;

/* One finished part of an entry: a number (or txt/den fraction) and its unit key. */
typedef struct { char txt[NTEXT], den[NTEXT]; int32_t key; } Part;

/* The entry being typed: finished parts, then the number in progress (cur), which is the
 * denominator when the fraction bar was pressed (bar) after the numerator (numer). */
typedef struct { Part part[NPART]; int32_t np, bar; char cur[NTEXT], numer[NTEXT]; } Entry;

typedef struct { Val v; int32_t action, symbol; } Row;

/* The whole saved state; contexts hold copies of it. */
typedef struct {
    int32_t model, flags;
    Val x, acc, mem;               /* display register, left operand, memory */
    int32_t op, newop, xtaped;     /* pending operator, awaiting its operand, x is on tape */
    Entry e;
    int32_t ntape;
    Row tape[TAPE_MAX];
    int32_t pint[NPINT];
    Val pval[NPVAL];
} State;

/* Transient state that is not saved in contexts. */
typedef struct {
    int conv, tape, pref, stored, rcl, warn, is1s, unitkey;
    int view, repeats;
    char msg[NTEXT];
} Ui;

/* The display strings handed to Java. */
typedef struct {
    char main[40], inch[24], num[24], den[24], screen[40];
    const char *ann[NANN];
} Display;

/* The preference record laid out in the Java direct ByteBuffer (native order; only this
 * library reads it). */
typedef struct { int32_t type, choice, dim, unit; double value; } PrefRec;

typedef struct { int32_t key, dim, unit; double f; } UnitKey;

typedef struct { const char *name; int32_t type, slot, nchoice; } Pref;

/* ---- tables ------------------------------------------------------------------------- */

/* Unit keys: dimension, display unit and the factor from the typed number to base units. */
static const UnitKey UNITKEYS[] = {
    { K_FT, DIM_LEN, U_FTIN, 12.0 },             { K_IN, DIM_LEN, U_IN, 1.0 },
    { K_YD, DIM_LEN, U_YD, 36.0 },               { K_M, DIM_LEN, U_M, IN_PER_M },
    { K_CM, DIM_LEN, U_CM, IN_PER_M / 100 },     { K_MM, DIM_LEN, U_MM, IN_PER_M / 1000 },
    { K_DENS + D_MTM3, DIM_DENS, D_MTM3, 1000.0 },
    { K_DENS + D_KGM3, DIM_DENS, D_KGM3, 1.0 },
    { K_DENS + D_TYD3, DIM_DENS, D_TYD3, 2000 * LB_KG / YD3_M3 },
    { K_DENS + D_LBYD3, DIM_DENS, D_LBYD3, LB_KG / YD3_M3 },
    { K_DENS + D_LBFT3, DIM_DENS, D_LBFT3, LB_KG / FT3_M3 },
};
#define NUNITKEYS ((int)(sizeof UNITKEYS / sizeof UNITKEYS[0]))

static const Pref PREFS[] = {
    { "DenominatorAccuracy", PT_MULTI, P_DENOM, 6 },
    { "DecimalPlaces", PT_MULTI, P_DECIMALS, 6 },
    { "AreaUnit", PT_MULTI, P_AREA, 4 },
    { "ExponentEnabled", PT_ONOFF, P_EXPONENT, 2 },
    { "Headroom", PT_LENGTH, P_HEADROOM, 0 },
    { "StudSpacing", PT_LENGTH, P_STUD, 0 },
    { "SpringAngle", PT_ANGLE, P_SPRING, 0 },
    { "WeightVolume", PT_WEIGHTVOL, P_WEIGHT, 0 },
};
#define NPREFS ((int)(sizeof PREFS / sizeof PREFS[0]))

static const int32_t PINT_DEFAULT[NPINT] = { 3, 0, 0, 0 };
static const Val PVAL_DEFAULT[NPVAL] = {
    { 80.0, DIM_LEN, U_FTIN },                           /* 6 ft 8 in */
    { 16.0, DIM_LEN, U_IN },                             /* 16 in */
    { 38.0, DIM_ANGLE, 0 },                              /* 38 degrees */
    { 1.5 * 2000 * LB_KG / YD3_M3, DIM_DENS, D_TYD3 },   /* 1.5 T/yd3 */
};

/* Tape titles (tapeUAnnunc; a row being read leaves the upper line empty) and expanded-tape
 * labels (GetUpper). */
static const struct { int32_t action; const char *title, *upper; } ACTIONS[] = {
    { ACT_TOTAL, "Total", "TOTAL" }, { ACT_ADD, "+", "+" }, { ACT_SUB, "-", "-" },
    { ACT_MUL, "x", "X" },           { ACT_DIV, "/", "/" }, { ACT_EQ, "=", "=" },
    { ACT_STOR, "Stor", "STOR" },    { ACT_MPLUS, "M+", "M+" },
};
#define NACTIONS ((int)(sizeof ACTIONS / sizeof ACTIONS[0]))

/* ---- globals ------------------------------------------------------------------------ */

static State S;            /* the live engine state */
static Ui U;               /* transient flags */
static Display D;          /* current display strings */
static State *CTX[NCTX];   /* context snapshots, NULL when the slot is free */
static const Val ZERO;     /* the plain number 0 */

/* ---- small helpers ------------------------------------------------------------------ */

static double dabs(double v) { return v < 0 ? -v : v; }

static void copy(char *dst, size_t n, const char *src) { snprintf(dst, n, "%s", src ? src : ""); }

static const UnitKey *unitkey(int key)
{
    for (int i = 0; i < NUNITKEYS; i++)
        if (UNITKEYS[i].key == key) return &UNITKEYS[i];
    return NULL;
}

/* Factor from base units to the displayed decimal unit of a length or density. */
static double unit_factor(int dim, int unit)
{
    for (int i = 0; i < NUNITKEYS; i++)
        if (UNITKEYS[i].dim == dim && UNITKEYS[i].unit == unit) return UNITKEYS[i].f;
    return 1.0;
}

static const char *action_text(int action, int upper)
{
    for (int i = 0; i < NACTIONS; i++)
        if (ACTIONS[i].action == action) return upper ? ACTIONS[i].upper : ACTIONS[i].title;
    return "";
}

static const Pref *find_pref(const char *name)
{
    for (int i = 0; name && i < NPREFS; i++)
        if (strcmp(PREFS[i].name, name) == 0) return &PREFS[i];
    return NULL;
}

static int is_int_pref(int type) { return type == PT_MULTI || type == PT_ONOFF; }

static int warn(void) { U.warn = 1; return 0; }

/* Parses a typed number ("12", "0.5", "3."); the text only holds digits and one point,
 * so no locale-dependent library call is needed. */
static double parse_num(const char *s)
{
    double v = 0, scale = 0;
    for (; *s; s++) {
        if (*s == '.') {
            if (scale == 0) scale = 1;
        } else if (*s >= '0' && *s <= '9') {
            v = v * 10 + (*s - '0');
            if (scale != 0) scale *= 10;
        }
    }
    return scale > 1 ? v / scale : v;
}

/* ---- number formatting -------------------------------------------------------------- */

/* Makes printf output locale-proof and drops the sign of a value that shows as zero. */
static void tidy_number(char *s)
{
    int nonzero = 0;
    for (char *p = s; *p; p++) {
        if (*p == ',') *p = '.';
        if (*p >= '1' && *p <= '9') nonzero = 1;
    }
    if (s[0] == '-' && !nonzero) memmove(s, s + 1, strlen(s));
}

/* Formats a decimal value with the DecimalPlaces and ExponentEnabled preferences. With the
 * exponent form, the mantissa goes to out and the exponent to expo (the numerator field). */
static void fmt_num(char *out, size_t n, char *expo, size_t en, double v)
{
    int places = S.pint[P_DECIMALS];       /* 0 floating, 1..5 = 0..4 fixed places */
    double a = dabs(v);

    expo[0] = 0;
    if (S.pint[P_EXPONENT] && a != 0 && (a >= 1e10 || a < 1e-5)) {
        int e = 0;
        while (a >= 10) { a /= 10; e++; }
        while (a < 1) { a *= 10; e--; }
        if (a >= 9.999995) { a = 1; e++; }
        snprintf(out, n, "%s%.5f", v < 0 ? "-" : "", a);
        snprintf(expo, en, "%d", e);
    } else if (a >= 1e12) {
        snprintf(out, n, "%.6g", v);
    } else if (places > 0) {
        snprintf(out, n, "%.*f", places - 1, v);
    } else {
        snprintf(out, n, "%.6f", v);
        char *end = out + strlen(out) - 1;
        while (end > out && *end == '0')
            *end-- = 0;
        if (*end == '.' || *end == ',') *end = 0;
    }
    tidy_number(out);
}

/* Shows inches as feet-inch-fraction (feet != 0) or inch-fraction, rounded to the
 * DenominatorAccuracy preference and reduced. The sign goes on the first shown field. */
static void fmt_inches(Display *d, double in, int feet)
{
    long long den = 2LL << S.pint[P_DENOM];
    if (dabs(in) * den > 1e15) {            /* too large for fractions: decimal inches */
        fmt_num(d->main, sizeof d->main, d->num, sizeof d->num, in);
        d->ann[AN_INCH] = "in";
        return;
    }
    long long units = (long long)(dabs(in) * den + 0.5);
    long long whole = units / den, frac = units % den;
    long long ft = feet ? whole / 12 : 0, inch = feet ? whole % 12 : whole;
    const char *sign = (in < 0 && units > 0) ? "-" : "";

    while (frac && !(frac & 1)) {
        frac >>= 1;
        den >>= 1;
    }
    if (ft) {
        snprintf(d->main, sizeof d->main, "%s%lld", sign, ft);
        snprintf(d->inch, sizeof d->inch, "%lld", inch);
        d->ann[AN_FEET] = "ft";
        sign = "";
    } else if (inch || !frac) {
        snprintf(d->inch, sizeof d->inch, "%s%lld", sign, inch);
        sign = "";
    }
    if (frac) {
        snprintf(d->num, sizeof d->num, "%s%lld", sign, frac);
        snprintf(d->den, sizeof d->den, "/%lld", den);
    }
    d->ann[AN_INCH] = "in";
}

/* Area and volume display unit: 0 ft, 1 yd, 2 m (the AreaUnit preference; Standard follows
 * the value's family). */
static int area_unit(const Val *v)
{
    switch (S.pint[P_AREA]) {
    case 1: return 0;
    case 2: return 1;
    case 3: return 2;
    default: return v->unit == FAM_METRIC ? 2 : 0;
    }
}

/* Sets the unit annunciators of a dimension and display unit. */
static void set_units(Display *d, int dim, int unit)
{
    static const int len_ann[NLEN] = { AN_INCH, AN_INCH, AN_YD, AN_M1, AN_C, AN_M2 };
    static const char *const len_txt[NLEN] = { "in", "in", "yd", "m", "cm", "mm" };
    static const struct { int an; const char *txt; } dens_ann[NDENS][2] = {
        { { AN_TON, "MT" }, { AN_M1, "m" } },  { { AN_KG, "kg" }, { AN_M1, "m" } },
        { { AN_TON, "T" }, { AN_YD, "yd" } },  { { AN_LB, "lb" }, { AN_YD, "yd" } },
        { { AN_LB, "lb" }, { AN_FEET, "ft" } },
    };

    switch (dim) {
    case DIM_LEN:
        d->ann[len_ann[unit]] = len_txt[unit];
        if (unit == U_FTIN) d->ann[AN_FEET] = "ft";
        break;
    case DIM_AREA:
    case DIM_VOL:
        d->ann[dim == DIM_AREA ? AN_SQ : AN_CU] = dim == DIM_AREA ? "sq" : "cu";
        if (unit == 0)
            d->ann[AN_FEET] = "ft";
        else if (unit == 1)
            d->ann[AN_YD] = "yd";
        else
            d->ann[AN_M1] = "m";
        break;
    case DIM_DENS:                         /* weight "/" volume, e.g. T / cu yd */
        d->ann[AN_PER] = "/";
        d->ann[AN_CU] = "cu";
        for (int i = 0; i < 2; i++)
            d->ann[dens_ann[unit][i].an] = dens_ann[unit][i].txt;
        break;
    }
}

/* Fills the number fields and unit annunciators for a value. */
static void format_val(Display *d, const Val *v)
{
    static const double area_f[3] = { 144.0, 1296.0, IN_PER_M * IN_PER_M };
    static const double vol_f[3] = { 1728.0, 46656.0, IN_PER_M * IN_PER_M * IN_PER_M };
    double shown = v->v;
    int unit = v->unit;

    switch (v->dim) {
    case DIM_LEN:
        if (unit == U_FTIN || unit == U_IN) {
            fmt_inches(d, v->v, unit == U_FTIN);
            return;
        }
        shown = v->v / unit_factor(DIM_LEN, unit);
        break;
    case DIM_AREA:
    case DIM_VOL:
        unit = area_unit(v);
        shown = v->v / (v->dim == DIM_AREA ? area_f[unit] : vol_f[unit]);
        break;
    case DIM_DENS:
        shown = v->v / unit_factor(DIM_DENS, unit);
        break;
    }
    fmt_num(d->main, sizeof d->main, d->num, sizeof d->num, shown);
    set_units(d, v->dim, unit);
}

/* ---- the entry ---------------------------------------------------------------------- */

static int entry_active(const Entry *e) { return e->np || e->bar || e->cur[0]; }

static void entry_clear(Entry *e) { memset(e, 0, sizeof *e); }

/* Value of a number or fraction text; fails on an empty or zero denominator. */
static int part_num(const char *txt, const char *den, int is_frac, double *out)
{
    double d = is_frac ? parse_num(den) : 1;
    if (is_frac && (!den[0] || d == 0)) return -1;
    *out = parse_num(txt) / d;
    return 0;
}

/* Unit key taken by a bare number typed after the parts: inches after feet, else the unit
 * of the last part. */
static int trailing_key(const Entry *e)
{
    int last = e->part[e->np - 1].key;
    return last == K_FT ? K_IN : last;
}

/* Evaluates the entry: the sum of its parts, or a plain number when it has no parts. */
static int entry_value(const Entry *e, Val *out)
{
    Val v = { 0, DIM_NONE, 0 };
    int has_ft = 0;
    double n;

    for (int i = 0; i < e->np; i++) {
        const Part *p = &e->part[i];
        const UnitKey *u = unitkey(p->key);
        if (!u || part_num(p->txt, p->den, p->den[0] != 0, &n) < 0) return -1;
        if (i > 0 && u->dim != v.dim) return -1;    /* all parts share one dimension */
        if (i == 0) v.unit = u->unit;
        v.dim = u->dim;
        has_ft |= p->key == K_FT;
        v.v += n * u->f;
    }
    if (e->cur[0] || e->bar) {
        if (part_num(e->bar ? e->numer : e->cur, e->cur, e->bar, &n) < 0) return -1;
        v.v += e->np ? n * unitkey(trailing_key(e))->f : n;
    }
    if (has_ft) v.unit = U_FTIN;
    *out = v;
    return 0;
}

/* Shows a typed fraction numerator / denominator in the fraction fields. */
static void show_fraction(Display *d, const char *num, const char *den)
{
    copy(d->num, sizeof d->num, num);
    snprintf(d->den, sizeof d->den, "/%s", den);
}

/* Shows the entry as typed: feet, inch and fraction parts in their fields for imperial
 * entries, the number in progress raw, or the value so far for other units. */
static void entry_display(Display *d, const Entry *e)
{
    int imperial = 1;
    for (int i = 0; i < e->np; i++)
        imperial &= e->part[i].key == K_FT || e->part[i].key == K_IN;

    if (imperial) {
        for (int i = 0; i < e->np; i++) {
            const Part *p = &e->part[i];
            if (p->key == K_FT)
                copy(d->main, sizeof d->main, p->txt);
            else if (p->den[0])
                show_fraction(d, p->txt, p->den);
            else
                copy(d->inch, sizeof d->inch, p->txt);
        }
        if (e->bar) {
            show_fraction(d, e->numer, e->cur);
        } else if (e->cur[0]) {
            copy(!e->np ? d->main : !d->inch[0] ? d->inch : d->num, sizeof d->num, e->cur);
        }
        if (e->np) {
            if (d->main[0]) d->ann[AN_FEET] = "ft";
            if (d->inch[0] || d->num[0]) d->ann[AN_INCH] = "in";
        }
    } else if (e->cur[0] || e->bar) {
        const UnitKey *u = unitkey(trailing_key(e));
        if (e->bar)
            show_fraction(d, e->numer, e->cur);
        else
            copy(d->main, sizeof d->main, e->cur);
        set_units(d, u->dim, u->unit);
    } else {
        Val v;
        if (entry_value(e, &v) == 0)
            format_val(d, &v);
    }
}

static int digit_key(int k)
{
    Entry *e = &S.e;
    size_t n = strlen(e->cur);
    if (n >= MAXDIGITS)
        return 1;                          /* entry full: the digit is ignored */
    if (strcmp(e->cur, "0") == 0)
        n = 0;                             /* no leading zeros */
    e->cur[n] = (char)('0' + k);
    e->cur[n + 1] = 0;
    return 1;
}

static int point_key(void)
{
    Entry *e = &S.e;
    if (strchr(e->cur, '.') || strlen(e->cur) >= MAXDIGITS) return 1;
    strcat(e->cur, e->cur[0] ? "." : "0.");
    return 1;
}

static int bar_key(void)
{
    Entry *e = &S.e;
    if (e->bar || !e->cur[0]) return warn();
    copy(e->numer, sizeof e->numer, e->cur);
    e->cur[0] = 0;
    e->bar = 1;
    return 1;
}

static int backspace_key(void)
{
    Entry *e = &S.e;
    size_t n = strlen(e->cur);
    if (n) {
        e->cur[n - 1] = 0;
    } else if (e->bar) {
        copy(e->cur, sizeof e->cur, e->numer);
        e->numer[0] = 0;
        e->bar = 0;
    } else if (e->np) {
        Part *p = &e->part[--e->np];
        if (p->den[0]) {
            copy(e->numer, sizeof e->numer, p->txt);
            copy(e->cur, sizeof e->cur, p->den);
            e->bar = 1;
        } else {
            copy(e->cur, sizeof e->cur, p->txt);
        }
        memset(p, 0, sizeof *p);
    }
    return 1;
}

/* A unit key with no entry: tags a plain value with the unit, or shows a value of the
 * same dimension in that unit. */
static int convert_x(const UnitKey *u)
{
    if (S.op && S.newop) return warn();
    if (S.x.dim == DIM_NONE) {
        S.x.v *= u->f;
        S.x.dim = u->dim;
        S.xtaped = 0;
    } else if (S.x.dim != u->dim) {
        return warn();
    }
    S.x.unit = u->unit;
    return 1;
}

static int unit_key(int key)
{
    const UnitKey *u = unitkey(key);
    Entry *e = &S.e;

    U.unitkey = 1;
    if (!entry_active(e)) return convert_x(u);
    if ((!e->cur[0] && !e->bar) || (e->bar && !e->cur[0]) || e->np >= NPART) return warn();
    if (e->np && unitkey(e->part[0].key)->dim != u->dim) return warn();
    Part *p = &e->part[e->np++];
    copy(p->txt, sizeof p->txt, e->bar ? e->numer : e->cur);
    copy(p->den, sizeof p->den, e->bar ? e->cur : "");
    p->key = key;
    e->cur[0] = e->numer[0] = 0;
    e->bar = 0;
    return 1;
}

/* Moves a typed entry into the display register; a bad entry stays for correction. */
static int commit_entry(void)
{
    Val v;
    if (!entry_active(&S.e)) return 0;
    if (entry_value(&S.e, &v) < 0) {
        warn();
        return -1;
    }
    S.x = v;
    entry_clear(&S.e);
    S.xtaped = 0;
    S.newop = 0;
    return 0;
}

/* ---- arithmetic --------------------------------------------------------------------- */

/* Power of length for the length family (number 0 .. volume 3), -1 for other dimensions. */
static int len_power(int dim) { return dim <= DIM_VOL ? dim : -1; }

static int is_metric(const Val *v)
{
    return v->dim == DIM_LEN ? v->unit >= U_M : v->unit == FAM_METRIC;
}

static int join_len_units(int a, int b)
{
    if (a != b && (a == U_FTIN || a == U_IN) && (b == U_FTIN || b == U_IN)) return U_FTIN;
    return a;
}

/* Result dimension and unit of a product or quotient in the length family. */
static int len_result(const Val *a, const Val *b, int p, Val *r)
{
    const Val *m = len_power(b->dim) > len_power(a->dim) ? b : a;
    if (p < 0 || p > 3) return -1;
    r->dim = p;
    if (p == DIM_NONE)
        r->unit = 0;
    else if (p == m->dim)
        r->unit = m->unit;                 /* scaled by a plain number */
    else if (p == DIM_LEN)
        r->unit = is_metric(m) ? U_M : U_FTIN;
    else
        r->unit = is_metric(m) ? FAM_METRIC : FAM_IMPERIAL;
    return 0;
}

static int calc(int op, const Val *a, const Val *b, Val *r)
{
    int pa = len_power(a->dim), pb = len_power(b->dim);

    *r = *a;
    switch (op) {
    case K_ADD:
    case K_SUB:
        if (a->dim != b->dim) return -1;
        r->v = op == K_ADD ? a->v + b->v : a->v - b->v;
        if (a->dim == DIM_LEN) r->unit = join_len_units(a->unit, b->unit);
        return 0;
    case K_MUL:
        r->v = a->v * b->v;
        if (pa >= 0 && pb >= 0) return len_result(a, b, pa + pb, r);
        if (b->dim == DIM_NONE) return 0;
        if (a->dim != DIM_NONE) return -1;
        r->dim = b->dim;
        r->unit = b->unit;
        return 0;
    case K_DIV:
        if (b->v == 0) return -1;
        r->v = a->v / b->v;
        if (pa >= 0 && pb >= 0) return len_result(a, b, pa - pb, r);
        if (b->dim == DIM_NONE) return 0;
        if (a->dim != b->dim) return -1;
        r->dim = DIM_NONE;
        r->unit = 0;
        return 0;
    }
    return -1;
}

/* ---- the tape ----------------------------------------------------------------------- */

static void tape_row(const Val *v, int action, int symbol)
{
    if (S.ntape == TAPE_MAX) {
        memmove(S.tape, S.tape + 1, (TAPE_MAX - 1) * sizeof S.tape[0]);
        S.ntape--;
    }
    S.tape[S.ntape++] = (Row){ *v, action, symbol };
}

/* Puts the display register on the tape as an operand, once. */
static void tape_x(int action)
{
    if (!S.xtaped) tape_row(&S.x, action, SYM_NONE);
    S.xtaped = 1;
}

/* A failed operation: warning, the operand stays shown, the pending operation is dropped. */
static int op_failed(void)
{
    if (S.ntape) S.tape[S.ntape - 1].symbol = SYM_WARN;
    S.op = 0;
    S.newop = 0;
    return warn();
}

static int op_action(int op)
{
    return op == K_ADD ? ACT_ADD : op == K_SUB ? ACT_SUB : op == K_MUL ? ACT_MUL : ACT_DIV;
}

/* ---- keys --------------------------------------------------------------------------- */

static int operator_key(int k)
{
    Val r;
    if (commit_entry() < 0) return 0;
    if (S.op && S.newop) {                 /* a second operator replaces the first */
        S.op = k;
        return 1;
    }
    tape_x(op_action(k));
    if (S.op) {
        if (calc(S.op, &S.acc, &S.x, &r) < 0) return op_failed();
        S.x = r;
    }
    S.acc = S.x;
    S.op = k;
    S.newop = 1;
    return 1;
}

static int equals_key(void)
{
    int typed = entry_active(&S.e);
    Val r;

    if (commit_entry() < 0) return 0;
    if (typed || S.op) tape_x(ACT_EQ);
    if (S.op) {
        if (calc(S.op, &S.acc, &S.x, &r) < 0) return op_failed();
        S.x = r;
        S.op = 0;
        tape_row(&S.x, ACT_TOTAL, SYM_NONE);
        S.xtaped = 1;
    }
    S.newop = 0;
    return 1;
}

static int memory_key(int k)
{
    if (k == K_RCL) {
        entry_clear(&S.e);
        S.x = S.mem;
        S.xtaped = 0;
        S.newop = 0;
        U.rcl = 1;
        return 1;
    }
    if (commit_entry() < 0) return 0;
    if (k == K_STOR) {
        S.mem = S.x;
        U.stored = 1;
        copy(U.msg, sizeof U.msg, "Stored");
        tape_row(&S.x, ACT_STOR, SYM_STORED);
    } else {
        if (S.mem.v == 0)
            S.mem = S.x;
        else if (S.mem.dim == S.x.dim)
            S.mem.v += S.x.v;
        else
            return warn();
        copy(U.msg, sizeof U.msg, "Added");
        tape_row(&S.x, ACT_MPLUS, SYM_NONE);
    }
    if (S.mem.v == 0) S.mem.dim = S.mem.unit = 0;
    U.is1s = 1;
    return 1;
}

static void clear_all(void)
{
    entry_clear(&S.e);
    S.x = S.acc = ZERO;
    S.op = S.newop = 0;
    S.xtaped = 1;
    U.stored = 0;
}

static int conv_key(int k)
{
    switch (k) {
    case 7: return unit_key(K_CM);
    case 9: return unit_key(K_MM);
    case K_EQ: U.tape = 1; return 1;
    case K_STOR: U.pref = 1; return 1;
    case K_CONV: return 1;                 /* a second Conv cancels the shift */
    default: return warn();
    }
}

static int dispatch(int k)
{
    if (k >= 0 && k <= 9) return digit_key(k);
    if (k >= K_SUB && k <= K_DIV) return operator_key(k);
    if (unitkey(k) && k != K_CM && k != K_MM) return unit_key(k);
    switch (k) {
    case K_EQ: return equals_key();
    case K_POINT: return point_key();
    case K_CONV: U.conv = 1; return 1;
    case K_STOR: case K_RCL: case K_MPLUS: return memory_key(k);
    case K_BAR: U.unitkey = 1; return bar_key();
    case K_BACK: return backspace_key();
    case K_CLEAR: entry_clear(&S.e); S.x = ZERO; S.xtaped = 1; return 1;
    case K_CLEARALL:
        clear_all();
        copy(U.msg, sizeof U.msg, "Cleared");
        U.is1s = 1;
        return 1;
    default: return warn();            /* an operation this stand-in does not compute */
    }
}

static void refresh(void);

static int key_press(int k)
{
    int shifted = U.conv, ok;

    U.view = -1;
    U.warn = U.is1s = U.unitkey = U.conv = U.rcl = 0;
    U.msg[0] = 0;
    if (k != K_CONV || shifted) U.stored = 0;
    ok = shifted ? conv_key(k) : dispatch(k);
    refresh();
    return ok && !U.warn;
}

/* ---- display ------------------------------------------------------------------------ */

/* Rebuilds the display strings from the tape row being read or from the live state. */
static void refresh(void)
{
    memset(&D, 0, sizeof D);
    if (U.view >= 0 && U.view < S.ntape) {
        const Row *r = &S.tape[U.view];
        format_val(&D, &r->v);
        D.ann[AN_STOR] = r->symbol == SYM_STORED ? "STORED" : NULL;
        D.ann[AN_YIELD] = r->symbol == SYM_WARN ? "!" : NULL;
    } else {
        U.view = -1;
        if (entry_active(&S.e))
            entry_display(&D, &S.e);
        else
            format_val(&D, &S.x);
        copy(D.screen, sizeof D.screen, U.msg);
        D.ann[AN_STOR] = U.stored ? "STORED" : NULL;
        D.ann[AN_YIELD] = U.warn ? "!" : NULL;
    }
    D.ann[AN_MEMORY] = S.mem.v != 0 ? "MEM" : NULL;
}

/* The value on the display: the entry being typed if it is valid, else the register. */
static Val shown_value(void)
{
    Val v = S.x;
    if (entry_active(&S.e) && entry_value(&S.e, &v) < 0) v = S.x;
    return v;
}

/* Shows the live state again, without a tape row or a 1-second message. */
static void show_live(void)
{
    U.view = -1;
    U.msg[0] = 0;
    U.is1s = 0;
    refresh();
}

/* Puts a value on the display as a fresh operand, dropping entry and pending operation. */
static void load_x(const Val *v)
{
    entry_clear(&S.e);
    S.x = *v;
    S.op = S.newop = 0;
    S.xtaped = 0;
    show_live();
}

/* Clears the transient flags (numRepeats is kept). */
static void ui_reset(void)
{
    int repeats = U.repeats;
    memset(&U, 0, sizeof U);
    U.view = -1;
    U.repeats = repeats;
}

static int row_ok(int i) { return i >= 0 && i < S.ntape; }

static int read_row(int i)
{
    if (!row_ok(i)) return 0;
    U.view = i;
    refresh();
    return 1;
}

static void total_reset(void)
{
    int32_t model = S.model, flags = S.flags;
    memset(&S, 0, sizeof S);
    S.model = model;
    S.flags = flags;
    S.xtaped = 1;
    memcpy(S.pint, PINT_DEFAULT, sizeof S.pint);
    memcpy(S.pval, PVAL_DEFAULT, sizeof S.pval);
    ui_reset();
    refresh();
}

/* ---- preferences -------------------------------------------------------------------- */

static int valid_unit(int dim, int unit)
{
    static const int nunits[NDIM] = { 1, NLEN, 2, 2, NDENS, 1 };
    return dim >= 0 && dim < NDIM && unit >= 0 && unit < nunits[dim];
}

/* Whether a record fits a preference: right type, a valid index for int preferences, a
 * length, density, or plain number/angle for the valued ones. */
static int pref_fits(const Pref *p, const PrefRec *r)
{
    if (r->type != p->type) return 0;
    if (is_int_pref(p->type)) return r->choice >= 0 && r->choice < p->nchoice;
    if (r->value != r->value || !valid_unit(r->dim, r->unit)) return 0;
    switch (p->type) {
    case PT_LENGTH: return r->dim == DIM_LEN;
    case PT_ANGLE: return r->dim == DIM_NONE || r->dim == DIM_ANGLE;
    case PT_WEIGHTVOL: return r->dim == DIM_DENS;
    }
    return 0;
}

/* The record of a preference's stored value. */
static PrefRec pref_rec(const State *s, const Pref *p)
{
    PrefRec r = { p->type, 0, 0, 0, 0 };
    if (is_int_pref(p->type)) {
        r.choice = s->pint[p->slot];
    } else {
        r.value = s->pval[p->slot].v;
        r.dim = s->pval[p->slot].dim;
        r.unit = s->pval[p->slot].unit;
    }
    return r;
}

static void pref_store(State *s, const Pref *p, const PrefRec *r)
{
    if (is_int_pref(p->type)) {
        s->pint[p->slot] = r->choice;
    } else {
        Val v = { r->value, r->dim, r->unit };
        if (p->type == PT_ANGLE) {
            v.dim = DIM_ANGLE;
            v.unit = 0;
        }
        s->pval[p->slot] = v;
    }
}

static PrefRec *pref_buffer(JNIEnv *env, jobject buf)
{
    if (!buf || (*env)->GetDirectBufferCapacity(env, buf) < (jlong)sizeof(PrefRec))
        return NULL;
    return (PrefRec *)(*env)->GetDirectBufferAddress(env, buf);
}

static int get_rec(JNIEnv *env, jobject buf, PrefRec *r)
{
    PrefRec *p = pref_buffer(env, buf);
    if (!p) return 0;
    memcpy(r, p, sizeof *r);
    return 1;
}

static void put_rec(JNIEnv *env, jobject buf, const PrefRec *r)
{
    PrefRec *p = pref_buffer(env, buf);
    if (p) memcpy(p, r, sizeof *r);
}

/* Looks up a preference by Java name and reads the buffer's record; NULL if either fails. */
static const Pref *pref_args(JNIEnv *env, jstring name, jobject buf, PrefRec *r)
{
    const char *s;
    const Pref *p;
    if (!name || !(s = (*env)->GetStringUTFChars(env, name, NULL))) return NULL;
    p = find_pref(s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    if (r && !get_rec(env, buf, r)) return NULL;
    return p;
}

/* ---- serialization ------------------------------------------------------------------ */

/* One walk over a block writes it, reads it, or (with p == NULL) measures it. Numbers are
 * little-endian (doubles as their IEEE-754 bits); texts are NTEXT raw bytes. */
typedef struct { uint8_t *p; size_t n, pos; int reading, bad; } Io;

/* Moves a 4-byte int32 or an 8-byte double through the block. */
static void io_num(Io *io, void *v, int n)
{
    uint64_t u = 0;
    uint32_t w = 0;

    if (io->p && io->pos + n > io->n) {
        io->bad = 1;
    } else if (io->p && io->reading) {
        for (int i = 0; i < n; i++)
            u |= (uint64_t)io->p[io->pos + i] << (8 * i);
        w = (uint32_t)u;
        memcpy(v, n == 4 ? (void *)&w : (void *)&u, n);
    } else if (io->p) {
        memcpy(n == 4 ? (void *)&w : (void *)&u, v, n);
        if (n == 4) u = w;
        for (int i = 0; i < n; i++)
            io->p[io->pos + i] = (uint8_t)(u >> (8 * i));
    }
    io->pos += n;
}

static void io_text(Io *io, char *s)
{
    if (io->p && io->pos + NTEXT > io->n)
        io->bad = 1;
    else if (io->p && io->reading)
        memcpy(s, io->p + io->pos, NTEXT);
    else if (io->p)
        memcpy(io->p + io->pos, s, NTEXT);
    io->pos += NTEXT;
}

static void io_val(Io *io, Val *v)
{
    io_num(io, &v->v, 8);
    io_num(io, &v->dim, 4);
    io_num(io, &v->unit, 4);
}

/* Block 0: model and registers, block 1: tape, block 2: preferences. */
static void io_block(Io *io, State *s, int b)
{
    uint32_t magic = MAGIC + b;
    io_num(io, &magic, 4);
    if (io->reading && magic != MAGIC + b) io->bad = 1;
    if (b == 0) {
        io_num(io, &s->model, 4);
        io_num(io, &s->flags, 4);
        io_val(io, &s->x);
        io_val(io, &s->acc);
        io_val(io, &s->mem);
        io_num(io, &s->op, 4);
        io_num(io, &s->newop, 4);
        io_num(io, &s->xtaped, 4);
        for (int i = 0; i < NPART; i++) {
            io_text(io, s->e.part[i].txt);
            io_text(io, s->e.part[i].den);
            io_num(io, &s->e.part[i].key, 4);
        }
        io_num(io, &s->e.np, 4);
        io_num(io, &s->e.bar, 4);
        io_text(io, s->e.cur);
        io_text(io, s->e.numer);
    } else if (b == 1) {
        io_num(io, &s->ntape, 4);
        for (int i = 0; i < TAPE_MAX; i++) {
            io_val(io, &s->tape[i].v);
            io_num(io, &s->tape[i].action, 4);
            io_num(io, &s->tape[i].symbol, 4);
        }
    } else {
        for (int i = 0; i < NPINT; i++)
            io_num(io, &s->pint[i], 4);
        for (int i = 0; i < NPVAL; i++)
            io_val(io, &s->pval[i]);
    }
}

static size_t block_size(int b)
{
    static State dummy;
    Io io = { NULL, 0, 0, 0, 0 };
    io_block(&io, &dummy, b);
    return io.pos;
}

static void fix_val(Val *v)
{
    if (v->v != v->v || !valid_unit(v->dim, v->unit)) *v = ZERO;
}

static void fix_text(char *s) { s[NTEXT - 1] = 0; }

/* Makes imported data safe to use: counts in range, strings terminated, values valid. */
static void sanitize(State *s)
{
    fix_val(&s->x);
    fix_val(&s->acc);
    fix_val(&s->mem);
    if (s->op < K_SUB || s->op > K_DIV) s->op = 0;
    if (s->e.np < 0 || s->e.np > NPART) entry_clear(&s->e);
    for (int i = 0; i < NPART; i++) {
        fix_text(s->e.part[i].txt);
        fix_text(s->e.part[i].den);
        if (i < s->e.np && !unitkey(s->e.part[i].key)) entry_clear(&s->e);
    }
    fix_text(s->e.cur);
    fix_text(s->e.numer);
    if (s->ntape < 0 || s->ntape > TAPE_MAX) s->ntape = 0;
    for (int i = 0; i < TAPE_MAX; i++)
        fix_val(&s->tape[i].v);
    for (int i = 0; i < NPREFS; i++) {
        const Pref *p = &PREFS[i];
        PrefRec r = pref_rec(s, p);
        if (pref_fits(p, &r))
            continue;
        if (is_int_pref(p->type))
            s->pint[p->slot] = PINT_DEFAULT[p->slot];
        else
            s->pval[p->slot] = PVAL_DEFAULT[p->slot];
    }
}

/* Copies Java blocks into a context: 0 ok, 1 bad handle, 2 bad block count, 3 bad block
 * size, 4 bad content. The context is unchanged on error. */
static int import_blocks(JNIEnv *env, int h, jobjectArray data)
{
    static uint8_t bytes[BLOCK_MAX];
    State tmp;
    int err = 0;

    if (h < 0 || h >= NCTX || !CTX[h]) return 1;
    if (!data || (*env)->GetArrayLength(env, data) != NBLOCKS) return 2;
    tmp = *CTX[h];
    for (int b = 0; b < NBLOCKS && !err; b++) {
        jbyteArray a = (jbyteArray)(*env)->GetObjectArrayElement(env, data, b);
        size_t n = block_size(b);
        if (!a || (size_t)(*env)->GetArrayLength(env, a) != n) {
            err = 3;
        } else {
            Io io = { bytes, n, 0, 1, 0 };
            (*env)->GetByteArrayRegion(env, a, 0, (jsize)n, (jbyte *)bytes);
            io_block(&io, &tmp, b);
            if (io.bad) err = 4;
        }
        if (a) (*env)->DeleteLocalRef(env, a);
    }
    if (!err) {
        sanitize(&tmp);
        *CTX[h] = tmp;
    }
    return err;
}

static jobjectArray export_blocks(JNIEnv *env, const State *s)
{
    static uint8_t bytes[BLOCK_MAX];
    jclass bytes_class = (*env)->FindClass(env, "[B");
    jobjectArray out;

    if (!bytes_class || !(out = (*env)->NewObjectArray(env, NBLOCKS, bytes_class, NULL)))
        return NULL;
    for (int b = 0; b < NBLOCKS; b++) {
        size_t n = block_size(b);
        jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
        Io io = { bytes, n, 0, 0, 0 };
        if (!a) return NULL;
        io_block(&io, (State *)s, b);      /* writing leaves the state unchanged */
        (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)bytes);
        (*env)->SetObjectArrayElement(env, out, b, a);
        (*env)->DeleteLocalRef(env, a);
    }
    return out;
}

static State *context(int h) { return h >= 0 && h < NCTX ? CTX[h] : NULL; }

static int create_context(void)
{
    for (int h = 0; h < NCTX; h++) {
        if (!CTX[h]) {
            if (!(CTX[h] = malloc(sizeof(State)))) return -1;
            *CTX[h] = S;                   /* a new context starts from the live state */
            return h;
        }
    }
    return -1;
}

/* ---- JNI ---------------------------------------------------------------------------- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_zenvavo_laurene_calccore_CalcCore_##name
#define ENV JNIEnv *env, jclass cls

static jstring str(JNIEnv *env, const char *s) { return (*env)->NewStringUTF(env, s ? s : ""); }

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    total_reset();
    return JNI_VERSION_1_6;
}

FN(jboolean, KeyPress)(ENV, jint key, jboolean is_unit_key) { return (jboolean)key_press(key); }
FN(jboolean, KeyPressWidget)(ENV, jint key) { return (jboolean)key_press(key); }

FN(jboolean, Init)(ENV, jint model) { S.model = model; refresh(); return JNI_TRUE; }
FN(jboolean, TotalReset)(ENV) { total_reset(); return JNI_TRUE; }
FN(jboolean, SetFlags)(ENV, jint flags) { S.flags = flags; return JNI_TRUE; }

FN(jdouble, GetVersion)(ENV) { return 1.0; }
FN(void, PitchFormatReset)(ENV) { }
FN(void, setNumRepeats)(ENV, jint repeats) { U.repeats = repeats; }
FN(void, DisplayCopy)(ENV) { refresh(); }
FN(void, DrywallOrder)(ENV) { warn(); refresh(); }
FN(void, ConvertFromDMS)(ENV) { warn(); refresh(); }

FN(void, ClearRegister)(ENV, jint reg, jboolean all)
{
    if (all || reg == 0) {
        entry_clear(&S.e);
        S.x = ZERO;
        S.xtaped = 1;
    }
    if (all || reg == 1) {
        S.acc = ZERO;
        S.op = S.newop = 0;
    }
    if (all || reg == 2) S.mem = ZERO;
    refresh();
}

FN(void, setStackUnit)(ENV, jint unit)
{
    if (unit >= 0 && unit < NDENS)
        unit_key(K_DENS + unit);
    else
        warn();
    refresh();
}

FN(jstring, GetMainDisplay)(ENV) { return str(env, D.main); }
FN(jstring, GetInchDisplay)(ENV) { return str(env, D.inch); }
FN(jstring, GetNumerator)(ENV) { return str(env, D.num); }
FN(jstring, GetDenominator)(ENV) { return str(env, D.den); }
FN(jstring, GetScreen)(ENV, jint which) { return str(env, which == 0 ? D.screen : ""); }
FN(jstring, GetUpper)(ENV, jint action) { return str(env, action_text(action, 1)); }

FN(jstring, GetAnnunciator)(ENV, jint i) { return str(env, i >= 0 && i < NANN ? D.ann[i] : NULL); }

/* True when the upper line is a word followed by a number, e.g. "Step 3". */
FN(jboolean, UAnnuncHasNum)(ENV)
{
    const char *s = D.screen;
    if (!s[0] || (s[0] >= '0' && s[0] <= '9')) return JNI_FALSE;
    return (jboolean)(strpbrk(s, "0123456789") != NULL);
}

FN(void, updateDisplay)(ENV) { show_live(); }
FN(void, updateStackDisplay)(ENV) { refresh(); }

FN(jboolean, isConvert)(ENV) { return (jboolean)U.conv; }
FN(jboolean, isUnitKey)(ENV) { return (jboolean)U.unitkey; }
FN(jboolean, isError)(ENV) { return (jboolean)U.warn; }
FN(jboolean, is1sMessage)(ENV) { return (jboolean)U.is1s; }
FN(jboolean, isPreferences)(ENV) { return (jboolean)U.pref; }
FN(jboolean, isTape)(ENV) { return (jboolean)U.tape; }
FN(jboolean, isBalanced)(ENV, jboolean strict) { return JNI_TRUE; }

FN(void, clearRecall)(ENV) { U.rcl = 0; }
FN(void, clearStore)(ENV) { U.stored = 0; refresh(); }
FN(void, clearConvert)(ENV) { U.conv = 0; }

FN(void, resetTapeorPref)(ENV) { U.tape = U.pref = 0; U.view = -1; refresh(); }

/* ---- tape natives ---- */

FN(jint, numEntriesTape)(ENV) { return S.ntape; }
FN(jint, numEntriesExpandedTape)(ENV) { return S.ntape; }
FN(jboolean, readTape)(ENV, jint i) { return (jboolean)read_row(i); }
FN(jboolean, readExpandedTape)(ENV, jint i) { return (jboolean)read_row(i); }

FN(jint, tapeAction)(ENV, jint i) { return row_ok(i) ? S.tape[i].action : -1; }
FN(jint, tapeSymbols)(ENV, jint i) { return row_ok(i) ? S.tape[i].symbol : SYM_NONE; }

/* The row's title; the tape lists it in the Step column. */
FN(jstring, tapeUAnnunc)(ENV, jint i)
{
    return str(env, row_ok(i) ? action_text(S.tape[i].action, 0) : "");
}

/* Areas and volumes are always shown in the AreaUnit preference, so re-showing the row
 * that was read applies it. */
FN(void, applyAreaVolumePreferenceAT)(ENV, jint i) { if (i == U.view) refresh(); }

/* Index of the newest tape row and the one before it, one further back with bSkip1; -1 when
 * there is no such row. */
static int newest(int back) { return row_ok(S.ntape - 1 - back) ? S.ntape - 1 - back : -1; }
FN(jint, getNewest)(ENV, jboolean skip) { return newest(skip); }
FN(jint, getNextNewest)(ENV, jboolean skip) { return newest(1 + skip); }

/* ---- preference natives ---- */

FN(jint, sizePrefData)(ENV) { return (jint)sizeof(PrefRec); }

FN(jint, readPreferenceInt)(ENV, jobject buf)
{
    PrefRec r;
    return get_rec(env, buf, &r) ? r.choice : 0;
}

FN(void, setPreference)(ENV, jobject buf, jint choice)
{
    PrefRec r;
    if (get_rec(env, buf, &r)) {
        r.choice = choice;
        put_rec(env, buf, &r);
    }
}

FN(jint, readPreferences)(ENV, jstring name, jobject buf, jboolean stored)
{
    const Pref *p = pref_args(env, name, buf, NULL);
    PrefRec r = { PT_UNKNOWN, 0, 0, 0, 0 };

    if (p) {
        r = pref_rec(&S, p);
        if (stored && !is_int_pref(p->type)) {
            load_x(&S.pval[p->slot]);
        } else if (!is_int_pref(p->type)) {
            Val v = shown_value();
            r.value = v.v;
            r.dim = v.dim;
            r.unit = v.unit;
        }
    }
    put_rec(env, buf, &r);
    return r.type;
}

FN(jboolean, writePreferences)(ENV, jstring name, jobject buf)
{
    PrefRec r;
    const Pref *p = pref_args(env, name, buf, &r);
    if (!p || !pref_fits(p, &r)) return JNI_FALSE;
    pref_store(&S, p, &r);
    refresh();
    return JNI_TRUE;
}

/* ---- context natives ---- */

FN(jint, createContext)(ENV) { return create_context(); }

FN(jint, createContextWithData)(ENV, jobjectArray data)
{
    int h = create_context();
    if (h >= 0)
        import_blocks(env, h, data);   /* bad data leaves the live-state snapshot */
    return h;
}

FN(void, destroyContext)(ENV, jint h)
{
    if (context(h)) {
        free(CTX[h]);
        CTX[h] = NULL;
    }
}

FN(jobjectArray, exportContext)(ENV, jint h)
{
    return context(h) ? export_blocks(env, CTX[h]) : NULL;
}
FN(jint, updateContextWithData)(ENV, jint h, jobjectArray d) { return import_blocks(env, h, d); }
FN(void, saveContext)(ENV, jint h) { if (context(h)) *CTX[h] = S; }

FN(void, restoreContext)(ENV, jint h)
{
    if (!context(h)) return;
    S = *CTX[h];
    ui_reset();
    refresh();
}

FN(void, writePreferencesContext)(ENV, jint h, jstring name, jobject buf)
{
    PrefRec r;
    const Pref *p = pref_args(env, name, buf, &r);
    if (context(h) && p && pref_fits(p, &r)) pref_store(CTX[h], p, &r);
}
