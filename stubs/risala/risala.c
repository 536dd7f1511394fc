/* Stand-in for the native risala core (librisala.so) behind the UniFFI/JNA binding; talks HTTP/1.0
   to stubs/relay/Relay.java. No real encryption: a keyed reversible scrambling only. */
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

typedef uint8_t u8; typedef uint32_t u32; typedef uint64_t u64;
typedef struct { u64 capacity, len; u8 *data; } RustBuffer;
typedef struct { int32_t len; const u8 *data; } ForeignBytes;
typedef struct { int8_t code; RustBuffer error_buf; } St;
typedef struct { u8 *p; size_t n, c; } B;
typedef struct { int rc; u8 k[64]; } Id;
typedef struct { int rc; int8_t prof; char *srv, *path; B pk;
  char host[256], port[16], user[256], dev[64], tok[128], key[64]; } C;

static void put(B *b, const void *s, size_t n) {
  if (!b->p || b->n + n >= b->c) b->p = realloc(b->p, b->c = (b->n + n + 1) * 2);
  if (n) memcpy(b->p + b->n, s, n);
  b->p[b->n += n] = 0;
}
static void putz(B *b, const char *s) { put(b, s, strlen(s)); }
static void put32(B *b, u32 v) { u8 x[4] = {v >> 24, v >> 16, v >> 8, v}; put(b, x, 4); }
static void putS(B *b, const char *s) { put32(b, strlen(s)); putz(b, s); }
static void putB(B *b, B s) { put32(b, s.n); put(b, s.p, s.n); free(s.p); }
static void pf(B *b, const char *f, ...) {
  va_list a, c; va_start(a, f); va_copy(c, a); int n = vsnprintf(0, 0, f, c); char t[n + 1];
  vsnprintf(t, n + 1, f, a); va_end(a); va_end(c); put(b, t, n);
}
static u32 be32(const u8 *p) { return (u32)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static RustBuffer rb(B b) { put(&b, "", 0); return (RustBuffer){b.c, b.n, b.p}; }
static RustBuffer ret(St *st, B b) { if (st->code) { free(b.p); return (RustBuffer){0}; } return rb(b); }
static char *S(RustBuffer r) { char *p = realloc(r.data, r.len + 1); p[r.len] = 0; return p; }
static B lp(RustBuffer r, u64 o) {
  B k = {0}; put(&k, "", 0);
  if (r.len >= o + 4 && be32(r.data + o) <= r.len - o - 4) put(&k, r.data + o + 4, be32(r.data + o));
  free(r.data); return k;
}
static void fail(St *st, const char *f, ...) {
  char m[600]; va_list a; va_start(a, f); vsnprintf(m, sizeof m, f, a); va_end(a);
  if (!st->code) { B b = {0}; putS(&b, m); st->code = 1; st->error_buf = rb(b); }
}

static u64 mix(u64 z) {
  z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL; z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL; return z ^ (z >> 31);
}
static u64 H(u64 h, const void *p, size_t n) { const u8 *s = p; while (n--) h = (h ^ *s++) * 0x100000001B3ULL; return mix(h); }
static void xr(u64 s, u8 *d, size_t n) {
  u64 w = 0;
  for (size_t i = 0; i < n; i++) { if (!(i & 7)) w = mix(s += 0x9E3779B97F4A7C15ULL); d[i] ^= w >> (8 * (i & 7)); }
}
static void rnd(u8 *d, size_t n) {
  FILE *f = fopen("/dev/urandom", "rb");
  if (!f || fread(d, 1, n, f) != n) { struct timeval t; gettimeofday(&t, 0); xr(H(t.tv_usec, &t, sizeof t), d, n); }
  if (f) fclose(f);
}
/* sealed form: nonce(8) | scrambled(data | check(8)) */
static B seal(const void *k, size_t kn, const void *d, size_t n) {
  B o = {0}; u8 nc[8]; rnd(nc, 8); u64 s = H(H(1, k, kn), nc, 8), t = H(s, d, n);
  put(&o, nc, 8); put(&o, d, n); put(&o, &t, 8); xr(s, o.p + 8, n + 8); return o;
}
static int unseal(const void *k, size_t kn, const u8 *c, size_t n, B *out) {
  if (n < 16) return 0;
  B o = {0}; u64 s = H(H(1, k, kn), c, 8), t;
  put(&o, c + 8, n - 8); xr(s, o.p, o.n); memcpy(&t, o.p + (o.n -= 8), 8); o.p[o.n] = 0;
  if (t != H(s, o.p, o.n)) return free(o.p), 0;
  *out = o; return 1;
}

static const char A64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static void b64e(B *o, const u8 *d, size_t n, int pad) {
  put(o, "", 0);
  for (size_t i = 0; i < n; i += 3) {
    u32 v = d[i] << 16 | (i + 1 < n ? d[i + 1] << 8 : 0) | (i + 2 < n ? d[i + 2] : 0);
    char q[4] = {A64[v >> 18], A64[v >> 12 & 63], i + 1 < n ? A64[v >> 6 & 63] : '=', i + 2 < n ? A64[v & 63] : '='};
    put(o, q, i + 2 < n || pad ? 4 : i + 1 < n ? 3 : 2);
  }
}
static int b64d(const char *s, B *o) {
  u32 v = 0, bits = 0; put(o, "", 0);
  for (; *s && *s != '='; s++) {
    const char *p = strchr(A64, *s);
    if (!p) return 0;
    v = v << 6 | (u32)(p - A64);
    if ((bits += 6) >= 8) { u8 c = v >> (bits -= 8); put(o, &c, 1); }
  }
  return 1;
}
static void tif(B *o, const u8 *d, size_t n) {
  put(o, "", 0);
  for (size_t i = 0; i < n; i++) { u32 u = 0x2D30 + (d[i] & 63); u8 x[3] = {0xE2, 0x80 | (u >> 6 & 63), 0x80 | (u & 63)}; put(o, x, 3); }
}
static void pct(B *o, const char *s) {
  for (; *s; s++) if (isalnum((u8)*s) || strchr("-_.~", *s)) put(o, s, 1);
    else pf(o, "%%%02X", (u8)*s);
}
static void js(B *o, const char *s) {
  putz(o, "\"");
  for (; *s; s++) if (*s == '"' || *s == '\\') pf(o, "\\%c", *s); else if ((u8)*s < 32) pf(o, "\\u%04x", *s); else put(o, s, 1);
  putz(o, "\"");
}
static char *jget(const char *j, const char *k) {
  char pat[16]; B o = {0}; const char *q = j + strlen(j);
  snprintf(pat, sizeof pat, "\"%s\"", k);
  if ((j = strstr(j, pat))) q = j + strlen(pat), q += strspn(q, " \t\r\n:");
  if (*q != '"') return 0;
  for (put(&o, "", 0), q++; *q && *q != '"'; q++) put(&o, q += *q == '\\' && q[1], 1);
  return (char *)o.p;
}
static int rf(const char *path, B *o) {
  FILE *f = fopen(path, "rb"); char b[8192]; size_t k;
  put(o, "", 0);
  if (!f) return 0;
  while ((k = fread(b, 1, sizeof b, f)) > 0) put(o, b, k);
  int ok = !ferror(f); fclose(f); return ok;
}
static const char *mime(const char *n) {
  static const char *t[] = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "webp", "image/webp",
    "pdf", "application/pdf", "mp4", "video/mp4", "txt", "text/plain", "bmp", "image/bmp", 0};
  const char *e = strrchr(n, '.');
  for (int i = 0; e && t[i]; i += 2) if (!strcasecmp(e + 1, t[i])) return t[i + 1];
  return "application/octet-stream";
}

int32_t ffi_risala_ffi_uniffi_contract_version(void) { return 26; }
#define CK(n, v) uint16_t uniffi_risala_ffi_checksum_##n(void) { return v; }
#define CD(n, v) CK(constructor_deviceidentity_##n, v)
#define MD(n, v) CK(method_deviceidentity_##n, v)
#define MR(n, v) CK(method_relayclient_##n, v)
CD(from_pickle, 40213) CD(new, 5770)
CK(constructor_relayclient_new, 31044)
MD(curve25519_b64, 12087) MD(ed25519_b64, 49150) MD(make_otk_upload_json, 21911) MD(to_pickle, 60402)
MR(create_sms_invite, 3359) MR(device_id, 17421) MR(download_attachment, 28605) MR(enroll, 45210) MR(list_users, 9876)
MR(poll, 63011) MR(register_and_enroll, 14444) MR(resume, 38219) MR(safety_number, 51003) MR(send_file, 26620)
MR(send_text, 7331)

#define RBF(n) ffi_risala_ffi_rustbuffer_##n
RustBuffer RBF(alloc)(u64 n, St *st) { return (RustBuffer){n, n, calloc(n ? n : 1, 1)}; }
void RBF(free)(RustBuffer b, St *st) { free(b.data); }
RustBuffer RBF(from_bytes)(ForeignBytes f, St *st) { B b = {0}; put(&b, f.data, f.len > 0 ? f.len : 0); return rb(b); }
RustBuffer RBF(reserve)(RustBuffer b, u64 add, St *st) {
  if (b.capacity < b.len + add) b.data = realloc(b.data, (b.capacity = b.len + add) ? b.capacity : 1);
  return b;
}

#define del_deviceidentity free
static void del_relayclient(C *c) { free(c->srv); free(c->path); free(c->pk.p); free(c); }
#define REF(T) \
  void *uniffi_risala_ffi_fn_clone_##T(void *p, St *st) { __sync_add_and_fetch((int *)p, 1); return p; } \
  void uniffi_risala_ffi_fn_free_##T(void *p, St *st) { if (p && !__sync_sub_and_fetch((int *)p, 1)) del_##T(p); }
REF(deviceidentity) REF(relayclient)

#define DI(k, n) uniffi_risala_ffi_fn_##k##_deviceidentity_##n
void *DI(constructor, new)(St *st) { Id *d = calloc(1, sizeof *d); d->rc = 1; rnd(d->k, 64); return d; }
void *DI(constructor, from_pickle)(RustBuffer pk, RustBuffer key, St *st) {
  char *s = S(pk); B k = lp(key, 0), d = {0}, p = {0}; Id *r = 0;
  if (b64d(s, &d) && unseal(k.p, k.n, d.p, d.n, &p) && p.n == 64) { r = calloc(1, sizeof *r); r->rc = 1; memcpy(r->k, p.p, 64); }
  else fail(st, "wrong pickle key or damaged pickle");
  free(s); free(k.p); free(d.p); free(p.p); return r;
}
static RustBuffer key64(Id *d, int i) { B o = {0}; b64e(&o, d->k + 32 * i, 32, 1); return rb(o); }
RustBuffer DI(method, curve25519_b64)(Id *d, St *st) { return key64(d, 0); }
RustBuffer DI(method, ed25519_b64)(Id *d, St *st) { return key64(d, 1); }
RustBuffer DI(method, make_otk_upload_json)(Id *d, u32 n, St *st) {
  B o = {0}; putz(&o, "{\"one_time_keys\":{");
  for (u32 i = 1; i <= n; i++) {
    u8 id[4] = {i >> 24, i >> 16, i >> 8, i}, k[32]; rnd(k, 32);
    putz(&o, i > 1 ? ",\"" : "\""); b64e(&o, id, 4, 0); putz(&o, "\":\""); b64e(&o, k, 32, 0); putz(&o, "\"");
  }
  putz(&o, "}}"); return rb(o);
}
RustBuffer DI(method, to_pickle)(Id *d, RustBuffer key, St *st) {
  B k = lp(key, 0), e = seal(k.p, k.n, d->k, 64), o = {0}; b64e(&o, e.p, e.n, 1);
  free(k.p); free(e.p); return rb(o);
}

static void save(C *c, St *st) {
  B p = {0}, o = {0}, e; FILE *f = fopen(c->path, "wb");
  pf(&p, "%s\n%s\n%s\n%s", c->user, c->dev, c->tok, c->key);
  e = seal(c->pk.p, c->pk.n, p.p, p.n); b64e(&o, e.p, e.n, 1);
  int ok = f && fwrite(o.p, 1, o.n, f) == o.n;
  if ((f && fclose(f)) || !ok) fail(st, "cannot write state %s", c->path);
  free(p.p); free(e.p); free(o.p);
}
void *uniffi_risala_ffi_fn_constructor_relayclient_new(RustBuffer srv, int8_t prof, RustBuffer path, RustBuffer key, St *st) {
  C *c = calloc(1, sizeof *c); B f = {0}, d = {0}, p = {0}; u8 k[32];
  c->rc = 1; c->prof = prof; c->srv = S(srv); c->path = S(path); c->pk = lp(key, 0);
  strcpy(c->port, "80"); sscanf(c->srv, "%*[a-z]://%255[^:/]:%15[0-9]", c->host, c->port);
  if (!rf(c->path, &f)) {
    if (errno != ENOENT) fail(st, "cannot read state %s", c->path);
    rnd(k, 32); b64e(&d, k, 32, 1); strcpy(c->key, (char *)d.p);
  } else if (!b64d((char *)f.p, &d) || !unseal(c->pk.p, c->pk.n, d.p, d.n, &p) ||
             sscanf((char *)p.p, "%255s %63s %127s %63s", c->user, c->dev, c->tok, c->key) != 4)
    fail(st, "cannot open state %s: wrong pickle key or damaged file", c->path);
  free(f.p); free(d.p); free(p.p);
  if (st->code) del_relayclient(c), c = 0;
  return c;
}

static B http(C *c, St *st, const char *m, const char *path, const char *id, const void *body, size_t n) {
  B r = {0}, q = {0}; struct addrinfo h = {.ai_socktype = SOCK_STREAM}, *ai, *a; struct timeval tv = {60, 0};
  int fd = -1, code = 0; char b[8192], *e; ssize_t w = 1;
  put(&r, "", 0);
  if (st->code) return r;
  if (!getaddrinfo(c->host, c->port, &h, &ai)) {
    for (a = ai; a && fd < 0; a = a->ai_next)
      if ((fd = socket(a->ai_family, SOCK_STREAM, 0)) >= 0 &&
          (setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv), connect(fd, a->ai_addr, a->ai_addrlen))) close(fd), fd = -1;
    freeaddrinfo(ai);
  }
  if (fd < 0) return fail(st, "cannot reach relay %s", c->srv), r;
  pf(&q, "%s %s%.16s HTTP/1.0\r\nConnection: close\r\nContent-Length: %zu\r\n%s%s%s\r\n", m, path, id, n,
     *c->tok ? "Authorization: " : "", c->tok, *c->tok ? "\r\n" : "");
  put(&q, body, n);
  for (size_t o = 0; o < q.n && (w = send(fd, q.p + o, q.n - o, MSG_NOSIGNAL)) > 0; o += w);
  while ((w = recv(fd, b, sizeof b, 0)) > 0) put(&r, b, w);
  close(fd); free(q.p);
  if (!(e = strstr((char *)r.p, "\r\n\r\n")) || sscanf((char *)r.p, "HTTP/%*s %d", &code) != 1)
    return fail(st, "no valid reply from relay %s", c->srv), r.n = 0, r;
  r.n -= (e += 4) - (char *)r.p; memmove(r.p, e, r.n + 1);
  if (code >= 300) fail(st, "%s", r.n ? (char *)r.p : "relay error");
  return r;
}
static void join(C *c, St *st, const char *ep, const char *u, B q, int nl) {
  for (size_t i = 0; i < q.n; i++) nl -= q.p[i] == '\n';
  if (nl) fail(st, "line break in a field");
  B r = http(c, st, "POST", ep, "", q.p, q.n);
  if (!st->code && sscanf((char *)r.p, "%63s %127s", c->dev, c->tok) == 2) snprintf(c->user, sizeof c->user, "%s", u), save(c, st);
  else fail(st, "bad reply from relay");
  free(r.p); free(q.p);
}
#define M(name) uniffi_risala_ffi_fn_method_relayclient_##name

void M(register_and_enroll)(C *c, RustBuffer a, RustBuffer b, RustBuffer d, RustBuffer e, St *st) {
  char *inv = S(a), *u = S(b), *pw = S(d), *dv = S(e); B q = {0};
  pf(&q, "%s\n%s\n%s\n%s\n%s", inv, u, pw, dv, c->key); join(c, st, "/register", u, q, 4);
  free(inv); free(u); free(pw); free(dv);
}
void M(enroll)(C *c, RustBuffer b, RustBuffer d, RustBuffer e, St *st) {
  char *u = S(b), *pw = S(d), *dv = S(e); B q = {0};
  pf(&q, "%s\n%s\n%s\n%s", u, pw, dv, c->key); join(c, st, "/enroll", u, q, 3);
  free(u); free(pw); free(dv);
}
RustBuffer M(device_id)(C *c, St *st) { B o = {0}; putz(&o, c->dev); return rb(o); }
RustBuffer M(resume)(C *c, St *st) { B o = {0}; if (*c->user) putz(&o, c->user); else fail(st, "no saved session"); return ret(st, o); }
RustBuffer M(list_users)(C *c, St *st) {
  B o = {0}, t = {0}; u32 n = 0; B r = http(c, st, "GET", "/users", "", 0, 0);
  for (char *s = (char *)r.p, *ln; (ln = strsep(&s, "\n"));) if (*ln) putS(&t, ln), n++;
  put32(&o, n); put(&o, t.p, t.n); free(t.p); free(r.p); return ret(st, o);
}
RustBuffer M(create_sms_invite)(C *c, RustBuffer ph, St *st) {
  B b = lp(ph, ph.len && ph.data[0] == 1 ? 1 : ph.len), o = {0};
  B r = http(c, st, "POST", "/invite", "", b.p, b.n);
  r.p[strcspn((char *)r.p, "\r\n")] = 0;
  putz(&o, "Join me on Aether: aether://join?server="); pct(&o, c->srv); putz(&o, "&invite="); pct(&o, (char *)r.p);
  free(b.p); free(r.p); return ret(st, o);
}

/* payload: text, sync, manifest as in an IncomingMessage record */
static B deliver(C *c, St *st, const char *to, const char *text, const char *att) {
  B si = {0};
  for (int sync = 0; sync < 2 && !st->code && !(sync && !strcmp(to, c->user)); sync++) {
    const char *u = sync ? c->user : to;
    B r = http(c, st, "POST", "/devices", "", u, strlen(u)), pl = {0}; char *s = (char *)r.p, *ln;
    putS(&pl, text); put(&pl, sync ? "\1" : "", 1); putS(&pl, att);
    while (!st->code && (ln = strsep(&s, "\n"))) {
      char *id = strsep(&ln, "\t");
      if (!ln || (sync && !strcmp(id, c->dev))) continue;
      B e = seal(ln, strlen(ln), pl.p, pl.n), q = {0}, t = {0};
      pf(&q, "%s\n", id); b64e(&q, e.p, e.n, 1);
      free(http(c, st, "POST", "/send", "", q.p, q.n).p);
      if (!si.p) { tif(&t, e.p, e.n); putB(&si, t); putS(&si, (char *)q.p + strlen(id) + 1); }
      free(e.p); free(q.p);
    }
    free(r.p); free(pl.p);
  }
  if (!si.p) fail(st, "%s has no devices", to);
  return si;
}
RustBuffer M(send_text)(C *c, RustBuffer a, RustBuffer b, St *st) {
  char *to = S(a), *text = S(b); B si = deliver(c, st, to, text, "");
  free(to); free(text); return ret(st, si);
}
RustBuffer M(send_file)(C *c, RustBuffer a, RustBuffer b, St *st) {
  char *to = S(a), *path = S(b), *nm = strrchr(path, '/'); B f = {0}, si = {0}, m = {0}, id = {0}; u8 r[16];
  nm = nm ? nm + 1 : path;
  if (!rf(path, &f)) fail(st, "cannot read %s", path);
  rnd(r, 16);
  for (int i = 0; i < 16; i++) pf(&id, "%02x", r[i]);
  B e = seal(id.p, id.n, f.p, f.n); free(http(c, st, "PUT", "/blob/", (char *)id.p, e.p, e.n).p); free(e.p);
  putz(&m, "{\"name\":"); js(&m, nm); pf(&m, ",\"size\":%zu,\"mime\":\"%s\",\"blob_id\":\"%s\"}", f.n, mime(nm), id.p);
  if (!st->code) si = deliver(c, st, to, nm, (char *)m.p);
  free(to); free(path); free(f.p); free(m.p); free(id.p); return ret(st, si);
}
RustBuffer M(poll)(C *c, St *st) {
  B t = {0}, o = {0}; u32 n = 0, tl; B r = http(c, st, "POST", "/poll", "", 0, 0);
  for (char *s = (char *)r.p, *ln; !st->code && (ln = strsep(&s, "\n"));) {
    char *fd = strsep(&ln, "\t"), *fu = ln ? strsep(&ln, "\t") : 0; B e = {0}, pl = {0}, ti = {0};
    if (ln && b64d(ln, &e) && unseal(c->key, strlen(c->key), e.p, e.n, &pl) && pl.n >= 9 &&
        (tl = be32(pl.p)) <= pl.n - 9 && be32(pl.p + tl + 5) == pl.n - 9 - tl) {
      putS(&t, fd); putS(&t, fu); tif(&ti, e.p, e.n); putB(&t, ti); putS(&t, ln); put(&t, pl.p, pl.n); n++;
    }
    free(e.p); free(pl.p);
  }
  put32(&o, n); put(&o, t.p, t.n); free(t.p); free(r.p); return ret(st, o);
}
RustBuffer M(download_attachment)(C *c, RustBuffer a, St *st) {
  char *m = S(a), *id = jget(m, "blob_id"), *path = jget(m, "path"); B d = {0}, o = {0};
  if (id && strlen(id) > 16) {
    B r = http(c, st, "GET", "/blob/", id, 0, 0);
    if (!st->code && !unseal(id, strlen(id), r.p, r.n, &d)) fail(st, "attachment damaged");
    free(r.p);
  } else if (!path) fail(st, "manifest lacks blob_id and path");
  else if (!rf(path, &d)) fail(st, "cannot read %s", path);
  put32(&o, d.n); put(&o, d.p, d.n); free(d.p); free(m); free(id); free(path); return ret(st, o);
}
RustBuffer M(safety_number)(C *c, RustBuffer a, St *st) {
  char *u = S(a); B o = {0}; u64 h = 0x5AFE;
  const char *x[2] = {c->user, u};
  if (strcmp(u, c->user) < 0) x[0] = u, x[1] = c->user;
  for (int i = 0; i < 2; i++) {
    B r = http(c, st, "POST", "/devices", "", x[i], strlen(x[i])); h = H(H(h, x[i], strlen(x[i]) + 1), r.p, r.n); free(r.p);
  }
  for (int i = 0; i < 60; i++) pf(&o, i && !(i % 5) ? " %d" : "%d", (int)(mix(h + i) % 10));
  free(u); return ret(st, o);
}
