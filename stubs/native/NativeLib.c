/*
 * Stand-in for the app's native OCR / business-card engine (libNativeLib).
 * The original engine can't be had; this library keeps its JNI interface
 * (the app's util.NativeLib class) and hands the recognition work
 * to Debian's libtesseract (C API, tesseract/capi.h).
 *
 * Implemented: OcrInit, OcrTerm, OcrSetImage, OcrRecogCenter, CardRecogRegion.
 * The other natives declared in NativeLib.java are never called by the app.
 *
 * Image format: one byte per pixel grey, row by row (w*h bytes).
 * Tesseract handles are created per language string and kept until OcrTerm;
 * English is created by OcrInit, the others lazily on first use.
 * All entry points are serialised by one mutex (the camera preview thread and
 * the UI thread may call in).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

/* NativeLib.TH_LANGUAGE_* */
#define TH_LANGUAGE_SCHINESE 1
#define TH_LANGUAGE_ENGLISH 256
#define TH_LANGUAGE_FRENCH (256 * 16)
#define TH_LANGUAGE_GERMAN (256 * 128)

#define NATIVELIB_CLASS "com/tencent/qqvision/util/NativeLib"
#define OCRRESCHAR_CLASS "com/tencent/qqvision/util/OcrResChar"
#define CARDRESCHAR_CLASS "com/tencent/qqvision/util/CardResChar"

#define CARD_TEXT_LEN 80 /* CardResChar.String is char[80], zero-ended */

/* Card classes: bit k = entry k of R.array.recog_result_type. */
enum {
    CLS_NAME = 0,
    CLS_NAME2 = 1,
    CLS_TITLE = 2,
    CLS_COMPANY = 3,
    CLS_DEPARTMENT = 4,
    CLS_MOBILE = 5,
    CLS_PHONE = 6,
    CLS_FAX = 7,
    CLS_EMAIL = 8,
    CLS_QQ = 9,
    CLS_MSN = 10,
    CLS_ADDRESS = 11,
    CLS_WEBSITE = 12,
    CLS_ZIP = 13,
    CLS_NOTE = 14
};

/* ------------------------------------------------------------------------ */
/* Engine state                                                              */

#define MAX_ENGINES 8

typedef struct {
    char lang[32];
    TessBaseAPI *api;
} Engine;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static Engine g_engines[MAX_ENGINES];
static int g_engine_count;

static unsigned char *g_img;
static int g_img_w, g_img_h;

/* Returns the handle for lang, creating and initialising it if needed; NULL on failure. */
static TessBaseAPI *get_engine(const char *lang)
{
    int i;
    TessBaseAPI *api;

    for (i = 0; i < g_engine_count; i++)
        if (strcmp(g_engines[i].lang, lang) == 0)
            return g_engines[i].api;
    if (g_engine_count >= MAX_ENGINES)
        return NULL;

    api = TessBaseAPICreate();
    if (api == NULL)
        return NULL;
    /* NULL datapath: Debian's default tessdata directory is used. */
    if (TessBaseAPIInit3(api, NULL, lang) != 0) {
        TessBaseAPIDelete(api);
        return NULL;
    }
    /* Keep tesseract's diagnostics ("Estimating resolution ...") off stderr. */
    TessBaseAPISetVariable(api, "debug_file", "/dev/null");

    strncpy(g_engines[g_engine_count].lang, lang, sizeof(g_engines[0].lang) - 1);
    g_engines[g_engine_count].lang[sizeof(g_engines[0].lang) - 1] = '\0';
    g_engines[g_engine_count].api = api;
    g_engine_count++;
    return api;
}

static void free_engines(void)
{
    int i;
    for (i = 0; i < g_engine_count; i++) {
        TessBaseAPIEnd(g_engines[i].api);
        TessBaseAPIDelete(g_engines[i].api);
        g_engines[i].api = NULL;
    }
    g_engine_count = 0;
}

/* Recognises the last image set with the given language and page segmentation.
 * Returns a result iterator (caller deletes) or NULL (no image, engine failure
 * or nothing found). */
static TessResultIterator *recognise(const char *lang, TessPageSegMode psm, TessBaseAPI **api_out)
{
    TessBaseAPI *api;

    if (g_img == NULL)
        return NULL;
    api = get_engine(lang);
    if (api == NULL)
        return NULL;
    TessBaseAPISetPageSegMode(api, psm);
    TessBaseAPISetImage(api, g_img, g_img_w, g_img_h, 1, g_img_w);
    /* A fixed resolution: tesseract's own estimate split or garbled lines on test cards. */
    TessBaseAPISetSourceResolution(api, 300);
    if (TessBaseAPIRecognize(api, NULL) != 0) {
        TessBaseAPIClear(api);
        return NULL;
    }
    if (api_out)
        *api_out = api;
    return TessBaseAPIGetIterator(api);
}

/* ------------------------------------------------------------------------ */
/* UTF-8 / UTF-16 helpers                                                    */

/* Decodes one code point from s (advancing *s); invalid bytes give U+FFFD. */
static unsigned int utf8_next(const unsigned char **s)
{
    const unsigned char *p = *s;
    unsigned int c = *p, cp;
    int n, i;

    if (c < 0x80) {
        *s = p + 1;
        return c;
    }
    if ((c & 0xE0) == 0xC0) { n = 1; cp = c & 0x1F; }
    else if ((c & 0xF0) == 0xE0) { n = 2; cp = c & 0x0F; }
    else if ((c & 0xF8) == 0xF0) { n = 3; cp = c & 0x07; }
    else { *s = p + 1; return 0xFFFD; }
    for (i = 1; i <= n; i++) {
        if ((p[i] & 0xC0) != 0x80) {
            *s = p + i;
            return 0xFFFD;
        }
        cp = (cp << 6) | (p[i] & 0x3F);
    }
    *s = p + n + 1;
    return cp > 0x10FFFF ? 0xFFFD : cp;
}

/* Writes cp as UTF-16 into out (room for 2); returns the number of units. */
static int utf16_put(unsigned int cp, jchar *out)
{
    if (cp < 0x10000) {
        out[0] = (jchar)cp;
        return 1;
    }
    cp -= 0x10000;
    out[0] = (jchar)(0xD800 + (cp >> 10));
    out[1] = (jchar)(0xDC00 + (cp & 0x3FF));
    return 2;
}

static int is_space_cp(unsigned int c)
{
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\v' ||
           c == 0xA0 || c == 0x3000 || (c >= 0x2000 && c <= 0x200B) || c == 0xFEFF;
}

static int is_cjk_cp(unsigned int c)
{
    return (c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) ||
           (c >= 0xF900 && c <= 0xFAFF) || (c >= 0x20000 && c <= 0x2FA1F);
}

static jchar clamp_char(int v)
{
    if (v < 0)
        return 0;
    if (v > 0xFFFF)
        return 0xFFFF;
    return (jchar)v;
}

static const char *lang_for(int font)
{
    switch (font) {
    case TH_LANGUAGE_SCHINESE:
        return "chi_sim";
    case TH_LANGUAGE_ENGLISH:
        return "eng";
    case TH_LANGUAGE_FRENCH:
        return "fra";
    case TH_LANGUAGE_GERMAN:
        return "deu";
    default:
        return "eng";
    }
}

static int set_res_size(JNIEnv *env, int n)
{
    jclass cls = (*env)->FindClass(env, NATIVELIB_CLASS);
    jfieldID fid;

    if (cls == NULL)
        return -1;
    fid = (*env)->GetStaticFieldID(env, cls, "resSize", "I");
    if (fid == NULL) {
        (*env)->DeleteLocalRef(env, cls);
        return -1;
    }
    (*env)->SetStaticIntField(env, cls, fid, n);
    (*env)->DeleteLocalRef(env, cls);
    return 0;
}

/* ------------------------------------------------------------------------ */
/* OcrInit / OcrTerm / OcrSetImage                                           */

JNIEXPORT jint JNICALL Java_com_tencent_qqvision_util_NativeLib_OcrInit(JNIEnv *env, jclass clazz)
{
    int ret;
    (void)env;
    (void)clazz;
    pthread_mutex_lock(&g_lock);
    /* Called on every home screen start: cheap once English is loaded. */
    ret = get_engine("eng") != NULL ? 0 : -1;
    pthread_mutex_unlock(&g_lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_tencent_qqvision_util_NativeLib_OcrTerm(JNIEnv *env, jclass clazz)
{
    (void)env;
    (void)clazz;
    pthread_mutex_lock(&g_lock);
    free_engines();
    free(g_img);
    g_img = NULL;
    g_img_w = g_img_h = 0;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL Java_com_tencent_qqvision_util_NativeLib_OcrSetImage(JNIEnv *env, jclass clazz,
                                                                            jbyteArray img, jint w, jint h)
{
    unsigned char *copy;
    size_t n;
    (void)clazz;

    if (img == NULL || w <= 0 || h <= 0 || (size_t)w * (size_t)h > 0x7FFFFFFF)
        return -1;
    n = (size_t)w * (size_t)h;
    if ((size_t)(*env)->GetArrayLength(env, img) < n)
        return -1;
    copy = malloc(n);
    if (copy == NULL)
        return -1;
    (*env)->GetByteArrayRegion(env, img, 0, (jsize)n, (jbyte *)copy);

    pthread_mutex_lock(&g_lock);
    free(g_img);
    g_img = copy;
    g_img_w = w;
    g_img_h = h;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* ------------------------------------------------------------------------ */
/* OcrRecogCenter                                                            */

typedef struct {
    jchar code;
    jchar space;
    int l, t, r, b;
    int line;
} Sym;

typedef struct {
    int l, t, r, b;
} Box;

static long box_dist2(const Box *bx, int x, int y)
{
    long dx = 0, dy = 0;
    if (x < bx->l) dx = bx->l - x;
    else if (x > bx->r) dx = x - bx->r;
    if (y < bx->t) dy = bx->t - y;
    else if (y > bx->b) dy = y - bx->b;
    return dx * dx + dy * dy;
}

static int push_sym(Sym **syms, int *n, int *cap, const Sym *s)
{
    if (*n >= *cap) {
        int ncap = *cap ? *cap * 2 : 128;
        Sym *p = realloc(*syms, (size_t)ncap * sizeof(Sym));
        if (p == NULL)
            return -1;
        *syms = p;
        *cap = ncap;
    }
    (*syms)[(*n)++] = *s;
    return 0;
}

static int push_box(Box **boxes, int *n, int *cap, const Box *b)
{
    if (*n >= *cap) {
        int ncap = *cap ? *cap * 2 : 16;
        Box *p = realloc(*boxes, (size_t)ncap * sizeof(Box));
        if (p == NULL)
            return -1;
        *boxes = p;
        *cap = ncap;
    }
    (*boxes)[(*n)++] = *b;
    return 0;
}

/* Collects every non-space symbol of the page with its line index. */
static int collect_symbols(TessResultIterator *it, Sym **syms, int *nsyms, Box **lines, int *nlines)
{
    const TessPageIterator *pit = TessResultIteratorGetPageIteratorConst(it);
    int scap = 0, lcap = 0;
    int line = -1;
    unsigned int prev_cp = 0;
    int have_prev = 0;

    do {
        char *txt;
        const unsigned char *p;
        unsigned int cps[8];
        int ncp = 0, i, left, top, right, bottom, new_word;

        if (TessPageIteratorIsAtBeginningOf(pit, RIL_TEXTLINE) || line < 0) {
            Box lb;
            if (!TessPageIteratorBoundingBox(pit, RIL_TEXTLINE, &lb.l, &lb.t, &lb.r, &lb.b))
                continue;
            if (push_box(lines, nlines, &lcap, &lb) != 0)
                return -1;
            line = *nlines - 1;
            have_prev = 0;
        }
        txt = TessResultIteratorGetUTF8Text(it, RIL_SYMBOL);
        if (txt == NULL)
            continue;
        if (!TessPageIteratorBoundingBox(pit, RIL_SYMBOL, &left, &top, &right, &bottom)) {
            TessDeleteText(txt);
            continue;
        }
        new_word = TessPageIteratorIsAtBeginningOf(pit, RIL_WORD) ? 1 : 0;
        for (p = (const unsigned char *)txt; *p && ncp < 8;) {
            unsigned int cp = utf8_next(&p);
            if (!is_space_cp(cp))
                cps[ncp++] = cp;
        }
        TessDeleteText(txt);

        /* A symbol normally holds one character; if it holds several, share its box out. */
        for (i = 0; i < ncp; i++) {
            jchar u[2];
            int nu = utf16_put(cps[i], u), k;
            Sym s;
            int w = right - left;
            s.l = left + w * i / ncp;
            s.r = left + w * (i + 1) / ncp;
            s.t = top;
            s.b = bottom;
            s.line = line;
            /* Chinese has no spaces between words: tesseract's word breaks between two
             * CJK characters are not word boundaries for the caller's dictionary look-up. */
            s.space = (jchar)((i == 0 && new_word && !(have_prev && is_cjk_cp(prev_cp) && is_cjk_cp(cps[i]))) ? 1 : 0);
            for (k = 0; k < nu; k++) {
                s.code = u[k];
                if (push_sym(syms, nsyms, &scap, &s) != 0)
                    return -1;
                s.space = 0;
            }
            prev_cp = cps[i];
            have_prev = 1;
        }
    } while (TessResultIteratorNext(it, RIL_SYMBOL));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_tencent_qqvision_util_NativeLib_OcrRecogCenter(JNIEnv *env, jclass clazz,
                                                                               jclass regionCls, jobjectArray out)
{
    jfieldID fl, ft, fr, fb, ff, oc, os, ot, ob, ol, orr;
    jclass rc;
    int rl, rt, rr, rb, font, cx, cy, outLen, i;
    TessResultIterator *it;
    TessBaseAPI *api = NULL;
    Sym *syms = NULL;
    Box *lines = NULL;
    int nsyms = 0, nlines = 0, best = -1, first = -1, count = 0, start, ret = 0;
    long bestd = -1;
    (void)clazz;

    if (regionCls == NULL || out == NULL)
        return -1;
    fl = (*env)->GetStaticFieldID(env, regionCls, "left", "C");
    ft = fl ? (*env)->GetStaticFieldID(env, regionCls, "top", "C") : NULL;
    fr = ft ? (*env)->GetStaticFieldID(env, regionCls, "right", "C") : NULL;
    fb = fr ? (*env)->GetStaticFieldID(env, regionCls, "bottom", "C") : NULL;
    ff = fb ? (*env)->GetStaticFieldID(env, regionCls, "recogFont", "I") : NULL;
    if (ff == NULL)
        return -1;
    rl = (*env)->GetStaticCharField(env, regionCls, fl);
    rt = (*env)->GetStaticCharField(env, regionCls, ft);
    rr = (*env)->GetStaticCharField(env, regionCls, fr);
    rb = (*env)->GetStaticCharField(env, regionCls, fb);
    font = (*env)->GetStaticIntField(env, regionCls, ff);

    rc = (*env)->FindClass(env, OCRRESCHAR_CLASS);
    if (rc == NULL)
        return -1;
    oc = (*env)->GetFieldID(env, rc, "code", "C");
    os = oc ? (*env)->GetFieldID(env, rc, "spaceBefore", "C") : NULL;
    ot = os ? (*env)->GetFieldID(env, rc, "top", "C") : NULL;
    ob = ot ? (*env)->GetFieldID(env, rc, "bottom", "C") : NULL;
    ol = ob ? (*env)->GetFieldID(env, rc, "left", "C") : NULL;
    orr = ol ? (*env)->GetFieldID(env, rc, "right", "C") : NULL;
    if (orr == NULL)
        return -1;
    outLen = (*env)->GetArrayLength(env, out);

    pthread_mutex_lock(&g_lock);
    if (g_img == NULL) {
        pthread_mutex_unlock(&g_lock);
        set_res_size(env, 0);
        return -1;
    }
    /* Centre of the region; fall back to the image centre if the region is unusable. */
    if (rr > rl && rb > rt && rl < g_img_w && rt < g_img_h) {
        cx = (rl + (rr < g_img_w ? rr : g_img_w)) / 2;
        cy = (rt + (rb < g_img_h ? rb : g_img_h)) / 2;
    } else {
        cx = g_img_w / 2;
        cy = g_img_h / 2;
    }

    it = recognise(lang_for(font), PSM_SINGLE_BLOCK, &api);
    if (it == NULL) {
        if (get_engine(lang_for(font)) == NULL)
            ret = -1; /* the language could not be loaded */
        if (api)
            TessBaseAPIClear(api);
        pthread_mutex_unlock(&g_lock);
        set_res_size(env, 0);
        return ret;
    }
    if (collect_symbols(it, &syms, &nsyms, &lines, &nlines) != 0)
        ret = -1;
    TessResultIteratorDelete(it);
    TessBaseAPIClear(api);
    pthread_mutex_unlock(&g_lock);

    if (ret == 0) {
        /* The line whose box contains, or is nearest to, the centre. Only lines that
         * kept at least one symbol count. */
        for (i = 0; i < nlines; i++) {
            int k, has = 0;
            long d;
            for (k = 0; k < nsyms; k++)
                if (syms[k].line == i) { has = 1; break; }
            if (!has)
                continue;
            d = box_dist2(&lines[i], cx, cy);
            if (best < 0 || d < bestd) {
                best = i;
                bestd = d;
            }
        }
        if (best >= 0) {
            int nearest = -1;
            long nd = -1;
            for (i = 0; i < nsyms; i++) {
                if (syms[i].line != best)
                    continue;
                if (first < 0)
                    first = i;
                count++;
                {
                    long dx = (syms[i].l + syms[i].r) / 2 - cx, dy = (syms[i].t + syms[i].b) / 2 - cy;
                    long d = dx * dx + dy * dy;
                    if (nearest < 0 || d < nd) { nearest = i; nd = d; }
                }
            }
            /* Symbols of one line are contiguous. If the line is longer than the output
             * array, keep a window around the character nearest the centre. */
            start = first;
            if (count > outLen) {
                start = nearest - outLen / 2;
                if (start < first)
                    start = first;
                if (start + outLen > first + count)
                    start = first + count - outLen;
                count = outLen;
            }
            for (i = 0; i < count; i++) {
                const Sym *s = &syms[start + i];
                jobject o = (*env)->GetObjectArrayElement(env, out, i);
                if (o == NULL) {
                    o = (*env)->AllocObject(env, rc);
                    if (o == NULL) { count = i; break; }
                    (*env)->SetObjectArrayElement(env, out, i, o);
                }
                (*env)->SetCharField(env, o, oc, s->code);
                (*env)->SetCharField(env, o, os, s->space);
                (*env)->SetCharField(env, o, ol, clamp_char(s->l));
                (*env)->SetCharField(env, o, ot, clamp_char(s->t));
                (*env)->SetCharField(env, o, orr, clamp_char(s->r));
                (*env)->SetCharField(env, o, ob, clamp_char(s->b));
                (*env)->DeleteLocalRef(env, o);
            }
        }
    }
    free(syms);
    free(lines);
    if ((*env)->ExceptionCheck(env))
        return -1;
    if (set_res_size(env, ret == 0 ? count : 0) != 0)
        return -1;
    return ret;
}

/* ------------------------------------------------------------------------ */
/* Card line classification                                                  */

#define LINE_MAX_CP 512

typedef struct {
    unsigned int cp[LINE_MAX_CP];
    int n;
} Text;

static unsigned int lower_ascii(unsigned int c)
{
    return (c >= 'A' && c <= 'Z') ? c + 32 : c;
}

static int is_alpha_ascii(unsigned int c)
{
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
}

static int is_digit_cp(unsigned int c)
{
    return c >= '0' && c <= '9';
}

/* Full-width ASCII forms (０-９, Ａ-Ｚ, ＠, ：...) to ASCII. */
static unsigned int fold_width(unsigned int c)
{
    if (c >= 0xFF01 && c <= 0xFF5E)
        return c - 0xFEE0;
    return c;
}

/* UTF-8 line text -> code points: trimmed, runs of spaces collapsed, spaces between two
 * CJK characters dropped (tesseract puts them between Chinese "words"). */
static void text_from_utf8(const char *s, Text *t)
{
    const unsigned char *p = (const unsigned char *)s;
    int pending_space = 0;

    t->n = 0;
    while (*p && t->n < LINE_MAX_CP - 1) {
        unsigned int c = fold_width(utf8_next(&p));
        if (is_space_cp(c)) {
            if (t->n > 0)
                pending_space = 1;
            continue;
        }
        if (pending_space) {
            if (!(is_cjk_cp(c) && is_cjk_cp(t->cp[t->n - 1])))
                t->cp[t->n++] = ' ';
            pending_space = 0;
        }
        t->cp[t->n++] = c;
    }
}

/* Does the ASCII/UTF-8 word w occur in t at position pos (ASCII case-insensitive)? */
static int match_at(const Text *t, int pos, const char *w, int *len_out)
{
    const unsigned char *p = (const unsigned char *)w;
    int i = pos;
    while (*p) {
        unsigned int c = utf8_next(&p);
        if (i >= t->n || lower_ascii(t->cp[i]) != lower_ascii(c))
            return 0;
        i++;
    }
    if (len_out)
        *len_out = i - pos;
    return 1;
}

static int is_word_char(unsigned int c)
{
    return is_alpha_ascii(c) || is_digit_cp(c);
}

static int is_upper_ascii(unsigned int c)
{
    return c >= 'A' && c <= 'Z';
}

static int is_lower_ascii(unsigned int c)
{
    return c >= 'a' && c <= 'z';
}

/* A capital after a small letter ("SalesManager", "LiSi"): tesseract's Chinese model
 * often drops the space between latin words, so such a hump counts as a word break. */
static int is_camel_hump(const Text *t, int i)
{
    return i > 0 && i < t->n && is_upper_ascii(t->cp[i]) && is_lower_ascii(t->cp[i - 1]);
}

/* Does w occur in t? Latin words (starting with an ASCII letter) must stand as
 * whole words (no letter/digit either side); CJK words match anywhere. */
static int contains_word(const Text *t, const char *w)
{
    int latin = is_alpha_ascii((unsigned char)w[0]);
    int i, len;
    for (i = 0; i < t->n; i++) {
        if (!match_at(t, i, w, &len))
            continue;
        if (!latin)
            return 1;
        if (i > 0 && is_word_char(t->cp[i - 1]) && !is_camel_hump(t, i))
            continue;
        /* a word ending in '.' (e.g. "Co.", "St.") is already delimited */
        if (w[strlen(w) - 1] != '.' && i + len < t->n && is_word_char(t->cp[i + len]) &&
            !is_camel_hump(t, i + len))
            continue;
        return 1;
    }
    return 0;
}

static int contains_any(const Text *t, const char *const *words)
{
    for (; *words; words++)
        if (contains_word(t, *words))
            return 1;
    return 0;
}

typedef struct {
    const char *label;
    int cls;
    int need_colon; /* only counts when followed by ':' (short labels like "T", "M") */
} Label;

/* Longer labels before their prefixes. */
static const Label k_labels[] = {
    {"移动电话", CLS_MOBILE, 0}, {"手机号码", CLS_MOBILE, 0}, {"手机", CLS_MOBILE, 0}, {"Mobile", CLS_MOBILE, 0},
    {"Mob", CLS_MOBILE, 0}, {"Cell", CLS_MOBILE, 0}, {"M", CLS_MOBILE, 1},
    {"公司地址", CLS_ADDRESS, 0}, {"公司电话", CLS_PHONE, 0}, {"办公电话", CLS_PHONE, 0},
    {"电话号码", CLS_PHONE, 0}, {"电话", CLS_PHONE, 0}, {"座机", CLS_PHONE, 0}, {"Telephone", CLS_PHONE, 0},
    {"Tel", CLS_PHONE, 0}, {"Phone", CLS_PHONE, 0}, {"T", CLS_PHONE, 1},
    {"传真", CLS_FAX, 0}, {"Fax", CLS_FAX, 0}, {"F", CLS_FAX, 1},
    {"电子邮件", CLS_EMAIL, 0}, {"电子邮箱", CLS_EMAIL, 0}, {"邮箱", CLS_EMAIL, 0},
    {"电邮", CLS_EMAIL, 0}, {"E-mail", CLS_EMAIL, 0}, {"Email", CLS_EMAIL, 0},
    {"Mail", CLS_EMAIL, 0}, {"E", CLS_EMAIL, 1},
    {"QQ", CLS_QQ, 0}, {"MSN", CLS_MSN, 0},
    {"地址", CLS_ADDRESS, 0}, {"Address", CLS_ADDRESS, 0}, {"Addr", CLS_ADDRESS, 0},
    {"Add", CLS_ADDRESS, 1},
    {"网址", CLS_WEBSITE, 0}, {"网站", CLS_WEBSITE, 0}, {"主页", CLS_WEBSITE, 0},
    {"Website", CLS_WEBSITE, 0}, {"Web", CLS_WEBSITE, 0}, {"URL", CLS_WEBSITE, 0},
    {"邮政编码", CLS_ZIP, 0}, {"邮编", CLS_ZIP, 0}, {"Postcode", CLS_ZIP, 0},
    {"Zip", CLS_ZIP, 0},
    {"姓名", CLS_NAME, 1}, {"职务", CLS_TITLE, 1}, {"职位", CLS_TITLE, 1},
    {"公司", CLS_COMPANY, 1}, {"部门", CLS_DEPARTMENT, 1}, {"备注", CLS_NOTE, 1},
    {NULL, 0, 0}};

static int is_label_sep(unsigned int c)
{
    return c == ':' || c == 0xFF1A /* ： */ || c == ';' /* a colon as tesseract often reads it */ || c == '.' || c == ' ' || c == '-' || c == '/' ||
           c == '|' || c == 0x2014 || c == 0x2013 || c == ',' || c == 0x3001 || c == 0x3002;
}

/* Label at the start of the line: returns the class (or -1) and the index of the value. */
static int find_label(const Text *t, int *value_start)
{
    const Label *lb;
    int start = 0;

    while (start < t->n && (t->cp[start] == ' ' || t->cp[start] == '*' || t->cp[start] == '|'))
        start++;
    for (lb = k_labels; lb->label; lb++) {
        int len, i, colon = 0;
        if (!match_at(t, start, lb->label, &len))
            continue;
        i = start + len;
        /* a latin label must end at a word boundary ("Tel" is no label in "Telstra") */
        if (is_alpha_ascii((unsigned char)lb->label[0]) && i < t->n && is_alpha_ascii(t->cp[i]))
            continue;
        while (i < t->n && is_label_sep(t->cp[i])) {
            if (t->cp[i] == ':' || t->cp[i] == 0xFF1A)
                colon = 1;
            i++;
        }
        if (lb->need_colon && !colon)
            continue;
        *value_start = i;
        return lb->cls;
    }
    return -1;
}

static const char *const k_company[] = {
    "公司", "有限", "集团", "事务所", "工作室", "银行",
    "Co.", "Co", "Ltd", "Ltd.", "Limited", "Inc", "Inc.", "Corp", "Corp.", "Corporation",
    "Company", "Group", "LLC", "GmbH", NULL};
static const char *const k_department[] = {
    "Dept", "Dept.", "Department", "Division", NULL}; /* plus 部 (not 部长), see below */
static const char *const k_title[] = {
    "经理", "总监", "主任", "工程师", "总裁", "董事", "主管", "助理", "秘书", "顾问",
    "部长", "处长", "科长", "局长", "院长", "校长", "厂长", "行长", "教授", "律师",
    "会计师", "设计师", "专员", "总编", "主编", "合伙人", "创始人",
    "Manager", "Director", "Engineer", "CEO", "CTO", "CFO", "COO", "President",
    "VP", "Chairman", "Officer", "Consultant", "Assistant", "Secretary", "Supervisor",
    "Specialist", "Representative", "Executive", "Founder", "Partner", "Professor",
    "Architect", "Designer", "Developer", "Analyst", NULL};
static const char *const k_address_cjk[] = {
    "省", "市", "区", "县", "镇", "乡", "村", "路", "街", "道", "巷", "弄", "号", "大厦",
    "楼", "室", NULL};
static const char *const k_address_latin[] = {
    "Road", "Rd", "Rd.", "Street", "St.", "Avenue", "Ave", "Ave.", "Boulevard", "Blvd",
    "Lane", "Floor", "Building", "Bldg", "Suite", "Room", "District", NULL};

static int count_cjk(const Text *t)
{
    int i, n = 0;
    for (i = 0; i < t->n; i++)
        if (is_cjk_cp(t->cp[i]))
            n++;
    return n;
}

static int has_cp(const Text *t, unsigned int c)
{
    int i;
    for (i = 0; i < t->n; i++)
        if (t->cp[i] == c)
            return 1;
    return 0;
}

/* Digit-based rules: returns CLS_MOBILE / CLS_PHONE / CLS_ZIP or -1. */
static int classify_digits(const Text *t)
{
    char d[64];
    int nd = 0, other = 0, nonspace = 0, i;
    const char *p;

    for (i = 0; i < t->n; i++) {
        unsigned int c = t->cp[i];
        if (c == ' ')
            continue;
        nonspace++;
        if (is_digit_cp(c)) {
            if (nd < (int)sizeof(d) - 1)
                d[nd++] = (char)c;
        } else if (!(c == '-' || c == '(' || c == ')' || c == '+' || c == '.' || c == '/' ||
                     c == 0x2014 || c == 0x2013 || c == 0xFF08 || c == 0xFF09)) {
            other++;
        }
    }
    d[nd] = '\0';
    if (nd == 0)
        return -1;
    if (other == 0 && nd == 6 && nonspace == 6)
        return CLS_ZIP;
    /* mostly digits: at least 70% of the non-space characters */
    if (nd * 10 < nonspace * 7 || nd < 7)
        return -1;
    p = d;
    if (nd == 13 && strncmp(d, "86", 2) == 0)
        p = d + 2;
    if (strlen(p) == 11 && p[0] == '1')
        return CLS_MOBILE;
    return CLS_PHONE;
}

/* Short latin line of 2-3 capitalised words (letters, '.', '-', '\''). */
static int is_latin_name(const Text *t)
{
    int i, words = 0, at_start = 1;
    if (t->n == 0 || t->n > 40)
        return 0;
    for (i = 0; i < t->n; i++) {
        unsigned int c = t->cp[i];
        if (c == ' ') {
            at_start = 1;
            continue;
        }
        if (at_start || is_camel_hump(t, i)) {
            if (!(c >= 'A' && c <= 'Z'))
                return 0;
            words++;
            at_start = 0;
            continue;
        }
        if (!(is_alpha_ascii(c) || c == '.' || c == '-' || c == '\''))
            return 0;
    }
    return words >= 2 && words <= 3;
}

/* Decides the class of a card line; -1 = no class (the line is skipped).
 * *value_start is where the text to show begins (after a label). */
static int classify_line(const Text *t, int *value_start, int *have_name, int *have_name2)
{
    int cls, ncjk, i, dept = 0;

    *value_start = 0;
    if (t->n == 0)
        return -1;

    /* 1. a label at the start decides */
    cls = find_label(t, value_start);
    if (cls >= 0) {
        if (cls == CLS_NAME)
            *have_name = 1;
        return cls;
    }

    /* 2. rules on the text */
    if (has_cp(t, '@'))
        return CLS_EMAIL;
    for (i = 0; i < t->n; i++)
        if (match_at(t, i, "www.", NULL) || match_at(t, i, "http", NULL))
            return CLS_WEBSITE;
    cls = classify_digits(t);
    if (cls >= 0)
        return cls;
    if (contains_any(t, k_company))
        return CLS_COMPANY;
    for (i = 0; i < t->n; i++)
        if (t->cp[i] == 0x90E8 /* 部 */ && !(i + 1 < t->n && t->cp[i + 1] == 0x957F /* 长 */))
            dept = 1;
    if (dept || contains_any(t, k_department))
        return CLS_DEPARTMENT;
    if (contains_any(t, k_title))
        return CLS_TITLE;
    ncjk = count_cjk(t);
    /* a CJK place word counts in a line of 5+ characters or one with a number, so
     * that a short name such as "路明" is not taken for an address */
    if (contains_any(t, k_address_latin))
        return CLS_ADDRESS;
    if (contains_any(t, k_address_cjk)) {
        int digits = 0;
        for (i = 0; i < t->n; i++)
            if (is_digit_cp(t->cp[i]))
                digits = 1;
        if (t->n >= 5 || digits)
            return CLS_ADDRESS;
    }
    if (ncjk >= 2 && ncjk <= 4 && ncjk == t->n) {
        if (*have_name)
            return -1;
        *have_name = 1;
        return CLS_NAME;
    }
    if (is_latin_name(t)) {
        if (*have_name2)
            return -1;
        *have_name2 = 1;
        return CLS_NAME2;
    }
    return -1;
}

/* Does at least 60% of b's area lie inside one of the boxes seen? */
static int inside_earlier(const Box *b, const Box *seen, int nseen)
{
    long area = (long)(b->r - b->l) * (b->b - b->t);
    int i;
    if (area <= 0)
        return 0;
    for (i = 0; i < nseen; i++) {
        long w = (b->r < seen[i].r ? b->r : seen[i].r) - (b->l > seen[i].l ? b->l : seen[i].l);
        long h = (b->b < seen[i].b ? b->b : seen[i].b) - (b->t > seen[i].t ? b->t : seen[i].t);
        if (w > 0 && h > 0 && w * h * 10 >= area * 6)
            return 1;
    }
    return 0;
}

/* ------------------------------------------------------------------------ */
/* CardRecogRegion                                                           */

JNIEXPORT jint JNICALL Java_com_tencent_qqvision_util_NativeLib_CardRecogRegion(JNIEnv *env, jclass clazz,
                                                                                jint language, jobjectArray out)
{
    jclass rc;
    jfieldID ft, fb, fl, fr, fc, fs;
    jmethodID ctor;
    TessResultIterator *it;
    TessBaseAPI *api = NULL;
    const TessPageIterator *pit;
    int outLen, count = 0, ret = 0, have_name = 0, have_name2 = 0;
    Box *seen = NULL;
    int nseen = 0, seencap = 0;
    Text *t;
    const char *lang = "chi_sim+eng"; /* the app reads cards in Chinese only (with latin lines) */
    (void)clazz;
    (void)language;

    if (out == NULL)
        return -1;
    rc = (*env)->FindClass(env, CARDRESCHAR_CLASS);
    if (rc == NULL)
        return -1;
    ft = (*env)->GetFieldID(env, rc, "top", "C");
    fb = ft ? (*env)->GetFieldID(env, rc, "bottom", "C") : NULL;
    fl = fb ? (*env)->GetFieldID(env, rc, "left", "C") : NULL;
    fr = fl ? (*env)->GetFieldID(env, rc, "right", "C") : NULL;
    fc = fr ? (*env)->GetFieldID(env, rc, "wClass", "C") : NULL;
    fs = fc ? (*env)->GetFieldID(env, rc, "String", "[C") : NULL;
    ctor = fs ? (*env)->GetMethodID(env, rc, "<init>", "()V") : NULL;
    if (ctor == NULL)
        return -1;
    outLen = (*env)->GetArrayLength(env, out);
    t = malloc(sizeof(Text));
    if (t == NULL)
        return -1;

    pthread_mutex_lock(&g_lock);
    if (g_img == NULL) {
        pthread_mutex_unlock(&g_lock);
        free(t);
        set_res_size(env, 0);
        return -1;
    }
    it = recognise(lang, PSM_AUTO, &api);
    if (it == NULL) {
        if (get_engine(lang) == NULL)
            ret = -1;
        if (api)
            TessBaseAPIClear(api);
        pthread_mutex_unlock(&g_lock);
        free(t);
        set_res_size(env, 0);
        return ret;
    }
    pit = TessResultIteratorGetPageIteratorConst(it);
    do {
        char *txt;
        int l, tp, r, b, cls, vs, i, nu;
        jchar buf[CARD_TEXT_LEN];
        jobject o;
        jcharArray arr;
        Box lb;

        if (count >= outLen)
            break;
        txt = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
        if (txt == NULL)
            continue;
        if (!TessPageIteratorBoundingBox(pit, RIL_TEXTLINE, &l, &tp, &r, &b)) {
            TessDeleteText(txt);
            continue;
        }
        text_from_utf8(txt, t);
        TessDeleteText(txt);

        /* tesseract sometimes reports a piece of a line a second time as a line of its
         * own; drop a line lying mostly inside one seen before */
        lb.l = l; lb.t = tp; lb.r = r; lb.b = b;
        if (inside_earlier(&lb, seen, nseen))
            continue;
        if (push_box(&seen, &nseen, &seencap, &lb) != 0)
            break;

        cls = classify_line(t, &vs, &have_name, &have_name2);
        if (cls < 0)
            continue;
        /* the text shown under the class's label: the line without its label */
        while (vs < t->n && t->cp[vs] == ' ')
            vs++;
        if (vs >= t->n)
            continue;
        memset(buf, 0, sizeof(buf));
        nu = 0;
        for (i = vs; i < t->n; i++) {
            jchar u[2];
            int k = utf16_put(t->cp[i], u);
            /* a latin name read without its spaces ("LiSi") gets them back */
            if (cls == CLS_NAME2 && is_camel_hump(t, i) && nu < CARD_TEXT_LEN - 1)
                buf[nu++] = ' ';
            if (nu + k > CARD_TEXT_LEN - 1)
                break;
            buf[nu++] = u[0];
            if (k == 2)
                buf[nu++] = u[1];
        }

        o = (*env)->GetObjectArrayElement(env, out, count);
        if (o == NULL) {
            o = (*env)->NewObject(env, rc, ctor);
            if (o == NULL)
                break;
            (*env)->SetObjectArrayElement(env, out, count, o);
        }
        arr = (jcharArray)(*env)->GetObjectField(env, o, fs);
        if (arr == NULL || (*env)->GetArrayLength(env, arr) < CARD_TEXT_LEN) {
            if (arr)
                (*env)->DeleteLocalRef(env, arr);
            arr = (*env)->NewCharArray(env, CARD_TEXT_LEN);
            if (arr == NULL) {
                (*env)->DeleteLocalRef(env, o);
                break;
            }
            (*env)->SetObjectField(env, o, fs, arr);
        }
        (*env)->SetCharArrayRegion(env, arr, 0, CARD_TEXT_LEN, buf);
        (*env)->SetCharField(env, o, ft, clamp_char(tp));
        (*env)->SetCharField(env, o, fb, clamp_char(b));
        (*env)->SetCharField(env, o, fl, clamp_char(l));
        (*env)->SetCharField(env, o, fr, clamp_char(r));
        (*env)->SetCharField(env, o, fc, (jchar)(1u << cls));
        (*env)->DeleteLocalRef(env, arr);
        (*env)->DeleteLocalRef(env, o);
        count++;
    } while (TessResultIteratorNext(it, RIL_TEXTLINE));
    TessResultIteratorDelete(it);
    TessBaseAPIClear(api);
    pthread_mutex_unlock(&g_lock);
    free(t);
    free(seen);

    if ((*env)->ExceptionCheck(env))
        return -1;
    if (set_res_size(env, count) != 0)
        return -1;
    return 0;
}
