// MainActivity's arithmetic on MPFR. Numbers travel as text in base 2, 10 or 16; precision is a
// count of significant decimal digits.
#include <jni.h>
#include <mpfr.h>
#include <cmath>
#include <string>

#define JNI(name) extern "C" JNIEXPORT jstring JNICALL Java_com_syrovo_akami_infiniteprecisioncalculator_MainActivity_##name

// Results of the steps of an evaluation carry GUARD decimal digits more than the precision asked;
// changeNumberFormat, the last step of every evaluation, rounds to the precision itself.
static const int GUARD = 10;

// An MPFR number with enough bits for the requested digits and the guard digits.
struct Number {
    mpfr_t v;
    explicit Number(int precision) { mpfr_init2(v, (mpfr_prec_t) std::ceil((precision + GUARD) * std::log2(10.0))); }
    ~Number() { mpfr_clear(v); }
};

// Reads text in the given base, with its 0b or 0x prefix if any; text that is no number is NaN.
static void read(JNIEnv *env, jstring s, int base, Number &n) {
    const char *c = env->GetStringUTFChars(s, nullptr);
    if (mpfr_set_str(n.v, c, base, MPFR_RNDN) != 0) mpfr_set_nan(n.v);
    env->ReleaseStringUTFChars(s, c);
}

// Writes [-][0b|0x]<digits>.<digits> (hex digits in upper case, as the keypad types them) with as
// many significant digits in base as precision holds in decimal, or MPFR's @Inf@, -@Inf@ and @NaN@.
static jstring write(JNIEnv *env, Number &n, int precision, int base) {
    std::string out = mpfr_sgn(n.v) < 0 ? "-" : "";
    if (mpfr_nan_p(n.v)) return env->NewStringUTF("@NaN@");
    if (mpfr_inf_p(n.v)) return env->NewStringUTF((out + "@Inf@").c_str());
    mpfr_exp_t e;
    char *d = mpfr_get_str(nullptr, &e, base == 16 ? -16 : base, (size_t) std::ceil(precision / std::log10((double) base)), n.v, MPFR_RNDN);
    std::string s = d + (d[0] == '-');
    mpfr_free_str(d);
    if (e <= 0) s = "0." + std::string(-e, '0') + s;
    else if (e >= (mpfr_exp_t) s.size()) s += std::string(e - s.size(), '0') + ".0";
    else s.insert(e, ".");
    while (s.back() == '0' && s[s.size() - 2] != '.') s.pop_back();
    out += base == 2 ? "0b" : base == 16 ? "0x" : "";
    return env->NewStringUTF((out + s).c_str());
}

typedef int (*Binary)(mpfr_ptr, mpfr_srcptr, mpfr_srcptr, mpfr_rnd_t);
typedef int (*Unary)(mpfr_ptr, mpfr_srcptr, mpfr_rnd_t);

static jstring binary(JNIEnv *env, Binary f, jstring a, jstring b, int precision, int type1, int type2, int out) {
    Number x(precision), y(precision);
    read(env, a, type1, x);
    read(env, b, type2, y);
    f(x.v, x.v, y.v, MPFR_RNDN);
    return write(env, x, precision + GUARD, out);
}

static jstring unary(JNIEnv *env, Unary f, jstring a, int precision, int type, int out) {
    Number x(precision);
    read(env, a, type, x);
    f(x.v, x.v, MPFR_RNDN);
    return write(env, x, precision + GUARD, out);
}

JNI(add2numbers)(JNIEnv *env, jobject, jint a, jint b) {
    return env->NewStringUTF(std::to_string((long long) a + b).c_str());
}

JNI(add)(JNIEnv *env, jobject, jstring a, jstring b, jint p, jint t1, jint t2, jint out) {
    return binary(env, mpfr_add, a, b, p, t1, t2, out);
}

JNI(sub)(JNIEnv *env, jobject, jstring a, jstring b, jint p, jint t1, jint t2, jint out) {
    return binary(env, mpfr_sub, a, b, p, t1, t2, out);
}

JNI(mul)(JNIEnv *env, jobject, jstring a, jstring b, jint p, jint t1, jint t2, jint out) {
    return binary(env, mpfr_mul, a, b, p, t1, t2, out);
}

JNI(div)(JNIEnv *env, jobject, jstring a, jstring b, jint p, jint t1, jint t2, jint out) {
    return binary(env, mpfr_div, a, b, p, t1, t2, out);
}

JNI(pow)(JNIEnv *env, jobject, jstring base, jstring exponent, jint p, jint t1, jint t2, jint out) {
    Number x(p), y(p);
    read(env, base, t1, x);
    read(env, exponent, t2, y);
    if (mpfr_sgn(x.v) < 0 && !mpfr_integer_p(y.v)) return env->NewStringUTF("Negative number to fractional number");
    mpfr_pow(x.v, x.v, y.v, MPFR_RNDN);
    return write(env, x, p + GUARD, out);
}

JNI(mpfactorial)(JNIEnv *env, jobject, jlong number, jint p, jint out) {
    Number x(p);
    mpfr_fac_ui(x.v, (unsigned long) number, MPFR_RNDN);
    return write(env, x, p + GUARD, out);
}

JNI(mptg)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_tan, a, p, type, out);
}

JNI(mpctg)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_cot, a, p, type, out);
}

JNI(mpsin)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_sin, a, p, type, out);
}

JNI(mpcos)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_cos, a, p, type, out);
}

JNI(mpacos)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_acos, a, p, type, out);
}

JNI(mpasin)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_asin, a, p, type, out);
}

JNI(mpatg)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, mpfr_atan, a, p, type, out);
}

JNI(mpabs)(JNIEnv *env, jobject, jstring a, jint p, jint type, jint out) {
    return unary(env, [](mpfr_ptr r, mpfr_srcptr x, mpfr_rnd_t rnd) { return mpfr_abs(r, x, rnd); }, a, p, type, out);
}

// The arc cotangent is the angle of the point (argument, argument2), in (0, pi).
JNI(mpactg)(JNIEnv *env, jobject, jstring a, jstring a2, jint p, jint type, jint out) {
    Number x(p), y(p);
    read(env, a, type, x);
    read(env, a2, type, y);
    mpfr_atan2(x.v, y.v, x.v, MPFR_RNDN);
    return write(env, x, p + GUARD, out);
}

// log of argument to base; it has no output format, so the result is in argumentType.
JNI(mplog)(JNIEnv *env, jobject, jstring base, jstring argument, jint p, jint baseType, jint argumentType) {
    Number x(p), y(p);
    read(env, base, baseType, x);
    read(env, argument, argumentType, y);
    mpfr_log(x.v, x.v, MPFR_RNDN);
    mpfr_log(y.v, y.v, MPFR_RNDN);
    mpfr_div(y.v, y.v, x.v, MPFR_RNDN);
    return write(env, y, p + GUARD, argumentType);
}

JNI(piconstant)(JNIEnv *env, jobject, jint p, jint out) {
    Number x(p);
    mpfr_const_pi(x.v, MPFR_RNDN);
    return write(env, x, p + GUARD, out);
}

JNI(econstant)(JNIEnv *env, jobject, jint p, jint out) {
    Number x(p);
    mpfr_set_ui(x.v, 1, MPFR_RNDN);
    mpfr_exp(x.v, x.v, MPFR_RNDN);
    return write(env, x, p + GUARD, out);
}

JNI(changeNumberFormat)(JNIEnv *env, jobject, jstring number, jint p, jint in, jint out) {
    Number x(p);
    read(env, number, in, x);
    return write(env, x, p, out);
}
