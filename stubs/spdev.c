/*
 * Stand-in for the payment terminal: the SP driver library behind the natives of SpDev, SysCmd,
 * Printer and PiccReader, and the secure processor, printer and card reader behind it. It is not
 * the terminal's driver. It keeps plain state here: a port that opens on the terminal's two
 * device names, a printer that appends to the file named by the Java property spdev.paper
 * (standard output when unset; out of paper when the file can't be opened), and one Mifare
 * Classic 1K card in the reader's field.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(cls, name) JNICALL Java_com_bw_spdev_##cls##_##name

#define E_PAPER    -601
#define E_PORT     -700
#define E_PARAM    -701
#define E_BITMAP   -702
#define E_NOCARD   -703
#define E_AUTH     -704

static const struct { int no; const char *msg; } errs[] = {
	{ E_PAPER, "out of paper" },
	{ E_PORT, "port not open" },
	{ E_PARAM, "bad parameter" },
	{ E_BITMAP, "not a bitmap" },
	{ E_NOCARD, "no card selected" },
	{ E_AUTH, "sector not authenticated" },
};

static int err;
static int port = -1, rate, spRate = 115200, sendWt, recvWt;
static unsigned char spTime[6];
static int timeSet, leds;

static int fail(int no)
{
	err = no;
	return -1;
}

/* Writes len bytes of data to buf and returns len, or fails when buf is short. */
static int put(JNIEnv *env, jbyteArray buf, const void *data, int len)
{
	if (buf == NULL || (*env)->GetArrayLength(env, buf) < len)
		return fail(E_PARAM);
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)data);
	return len;
}

/* Every SP command starts here: it fails while the port is closed. */
#define SP_CMD() do { err = 0; if (port < 0) return fail(E_PORT); } while (0)

/* ---------------------------------------------------------------- port */

JNIEXPORT jint FN(SpDev, SpDevOpen)(JNIEnv *env, jclass c, jstring dev, jint baund)
{
	const char *name = (*env)->GetStringUTFChars(env, dev, NULL);
	int p = !strcmp(name, "/dev/ttyHS1") ? 0 : !strcmp(name, "/dev/ttyMUX1") ? 1 : -1;
	(*env)->ReleaseStringUTFChars(env, dev, name);
	if (p < 0)
		return fail(E_PORT);
	port = p;
	rate = baund;
	return 0;
}

JNIEXPORT jint FN(SpDev, SpDevClose)(JNIEnv *env, jclass c)
{
	port = -1;
	return 0;
}

/* ---------------------------------------------------------------- system commands */

JNIEXPORT jint FN(SysCmd, SysSelfCheck)(JNIEnv *env, jclass c, jbyte check)
{
	SP_CMD();
	return 0;
}

JNIEXPORT jint FN(SysCmd, SysSetPara)(JNIEnv *env, jclass c, jbyteArray tlv, jint len)
{
	SP_CMD();
	if (len < 0 || len > (*env)->GetArrayLength(env, tlv))
		return fail(E_PARAM);
	jbyte *p = (*env)->GetByteArrayElements(env, tlv, NULL);
	int i = 0;
	while (i + 2 <= len && i + 2 + (unsigned char)p[i + 1] <= len)
		i += 2 + (unsigned char)p[i + 1];
	(*env)->ReleaseByteArrayElements(env, tlv, p, JNI_ABORT);
	return i == len ? 0 : fail(E_PARAM);
}

JNIEXPORT jint FN(SysCmd, SysUnLock)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return 0;
}

static int status(JNIEnv *env, jbyteArray buf, jbyte value)
{
	SP_CMD();
	return put(env, buf, &value, 1);
}

/* Status bytes: 1 is 'active' for the security activation, 0 'no tamper' for the sensors. */
JNIEXPORT jint FN(SysCmd, SysActSecurityFun)(JNIEnv *env, jclass c, jbyteArray buf)
{
	return status(env, buf, 1);
}

JNIEXPORT jint FN(SysCmd, SysActSecurityFunEXT)(JNIEnv *env, jclass c, jstring path, jbyteArray buf)
{
	return status(env, buf, 1);
}

JNIEXPORT jint FN(SysCmd, SysSensorCheckFun)(JNIEnv *env, jclass c, jbyteArray buf)
{
	return status(env, buf, 0);
}

JNIEXPORT jint FN(SysCmd, SysSensorCheckFunEXT)(JNIEnv *env, jclass c, jbyteArray buf)
{
	return status(env, buf, 0);
}

JNIEXPORT jint FN(SysCmd, SetSpBaund)(JNIEnv *env, jclass c, jint baund)
{
	static const int rates[] = { 9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600 };
	SP_CMD();
	for (int i = 0; i < (int)(sizeof(rates) / sizeof(rates[0])); i++)
		if (rates[i] == baund)
		{
			spRate = baund;
			return 0;
		}
	return fail(E_PARAM);
}

JNIEXPORT jint FN(SysCmd, GetCurrentDev)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return port;
}

JNIEXPORT jint FN(SysCmd, toGetLastErrNo)(JNIEnv *env, jclass c)
{
	return err;
}

JNIEXPORT jint FN(SysCmd, toGetLastErrString)(JNIEnv *env, jclass c, jint no, jbyteArray buf)
{
	for (int i = 0; i < (int)(sizeof(errs) / sizeof(errs[0])); i++)
		if (errs[i].no == no)
			return put(env, buf, errs[i].msg, strlen(errs[i].msg));
	return 0;
}

JNIEXPORT jint FN(SysCmd, toSetCmdSendMaxWt)(JNIEnv *env, jclass c, jint maxwt)
{
	sendWt = maxwt;
	return 0;
}

JNIEXPORT jint FN(SysCmd, toSetRspRecvMaxWt)(JNIEnv *env, jclass c, jint maxwt)
{
	recvWt = maxwt;
	return 0;
}

/* No stand-in command waits, so there is nothing to interrupt. */
JNIEXPORT void FN(SysCmd, toInterruptCmd)(JNIEnv *env, jclass c)
{
}

JNIEXPORT jint FN(SysCmd, GetSpVersion)(JNIEnv *env, jclass c, jbyteArray info)
{
	static const char version[] = "SP stand-in 1.0";
	SP_CMD();
	return put(env, info, version, strlen(version));
}

JNIEXPORT jint FN(SysCmd, SpTimer_1SetSpTime)(JNIEnv *env, jclass c, jbyteArray t)
{
	SP_CMD();
	if ((*env)->GetArrayLength(env, t) < 6)
		return fail(E_PARAM);
	(*env)->GetByteArrayRegion(env, t, 0, 6, (jbyte *)spTime);
	timeSet = 1;
	return 0;
}

JNIEXPORT jint FN(SysCmd, SpTimer_1GetSpTime)(JNIEnv *env, jclass c, jbyteArray t)
{
	SP_CMD();
	if (!timeSet)
	{
		/* The machine's clock, as YYMMDDhhmmss in BCD, until the app sets one. */
		time_t now = time(NULL);
		struct tm *tm = localtime(&now);
		int v[6] = { tm->tm_year % 100, tm->tm_mon + 1, tm->tm_mday, tm->tm_hour, tm->tm_min, tm->tm_sec };
		for (int i = 0; i < 6; i++)
			spTime[i] = (v[i] / 10) << 4 | v[i] % 10;
	}
	return put(env, t, spTime, 6);
}

static int led(int mask, int on)
{
	SP_CMD();
	if (mask & ~0xF0)
		return fail(E_PARAM);
	leds = on ? leds | mask : leds & ~mask;
	return 0;
}

JNIEXPORT jint FN(SysCmd, LedOnFun)(JNIEnv *env, jclass c, jint mask)
{
	return led(mask, 1);
}

JNIEXPORT jint FN(SysCmd, LenOffFun)(JNIEnv *env, jclass c, jint mask)
{
	return led(mask, 0);
}

JNIEXPORT jint FN(SysCmd, LedFlash)(JNIEnv *env, jclass c, jint mask, jint onT, jint offT)
{
	return led(mask, 1);
}

JNIEXPORT jint FN(SysCmd, BeepOnFun)(JNIEnv *env, jclass c, jint freq, jint ms)
{
	SP_CMD();
	return freq > 0 && ms > 0 ? 0 : fail(E_PARAM);
}

JNIEXPORT jint FN(SysCmd, BeepOffFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return 0;
}

/* ---------------------------------------------------------------- printer */

#define PIX_X 384
#define PIX_Y 8000

static int gray, heatPoint, step, fontSize = 24, lineSpace, charSpace, property;
static int curX, curY, lastX, lastY;
static char fontPath[256];
static char page[16384];
static size_t pageLen;

/* Printer settings that are only kept, and facts that are only read; some are SP commands. */
#define SETTER(name, var, type, check) \
	JNIEXPORT jint FN(Printer, name)(JNIEnv *env, jclass c, type v) { check; var = v; return 0; }
#define GETTER(name, var) JNIEXPORT jint FN(Printer, name)(JNIEnv *env, jclass c) { return var; }

/* Opens the paper for appending, or gives NULL when it is out. */
static FILE *paper(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring path = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "spdev.paper"));
	if (path == NULL)
		return stdout;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "a");
	(*env)->ReleaseStringUTFChars(env, path, p);
	return f;
}

static void done(FILE *f)
{
	if (f == stdout)
		fflush(f);
	else
		fclose(f);
}

/* Appends the text to the paper; fails with E_PAPER when there is none. */
static int printOut(JNIEnv *env, const char *text)
{
	FILE *f = paper(env);
	if (f == NULL)
		return fail(E_PAPER);
	fputs(text, f);
	done(f);
	return 0;
}

/* Reads a BMP header's width and height; 0 when the file is no BMP. */
static int bmpSize(JNIEnv *env, jstring path, int *w, int *h)
{
	unsigned char hd[26];
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, path, p);
	int n = f ? (int)fread(hd, 1, sizeof(hd), f) : 0;
	if (f)
		fclose(f);
	if (n < 26 || hd[0] != 'B' || hd[1] != 'M')
		return 0;
	*w = hd[18] | hd[19] << 8 | hd[20] << 16 | hd[21] << 24;
	*h = hd[22] | hd[23] << 8 | hd[24] << 16 | hd[25] << 24;
	*h = abs(*h);
	return 1;
}

/* Puts an item on the page at (x, y) and moves the cursor to the start of the next line. */
static int addItem(const char *text, int x, int y)
{
	int n = snprintf(page + pageLen, sizeof(page) - pageLen, "%s\n", text);
	if (n < 0 || (size_t)n >= sizeof(page) - pageLen)
	{
		page[pageLen] = 0;
		return fail(E_PARAM);
	}
	pageLen += n;
	lastX = x;
	lastY = y;
	curX = 0;
	curY = y + fontSize + lineSpace;
	return 0;
}

static int addString(JNIEnv *env, jstring data, int x, int y)
{
	err = 0;
	if (data == NULL)
		return fail(E_PARAM);
	const char *s = (*env)->GetStringUTFChars(env, data, NULL);
	int ret = addItem(s, x, y);
	(*env)->ReleaseStringUTFChars(env, data, s);
	return ret;
}

static int addBmp(JNIEnv *env, jstring path, int x, int y)
{
	int w, h;
	char item[48];
	err = 0;
	if (!bmpSize(env, path, &w, &h))
		return fail(E_BITMAP);
	snprintf(item, sizeof(item), "[bitmap %dx%d]", w, h);
	return addItem(item, x, y);
}

JNIEXPORT jint FN(Printer, GetPrinterTypeFun)(JNIEnv *env, jclass c)
{
	return 1;
}

JNIEXPORT jint FN(Printer, GetPrinterNameFun)(JNIEnv *env, jclass c, jbyteArray name)
{
	static const char n[] = "Thermal 58mm stand-in";
	return put(env, name, n, strlen(n));
}

JNIEXPORT jint FN(Printer, GetPrinterPix_1XFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return PIX_X;
}

JNIEXPORT jint FN(Printer, GetPrinterPix_1YFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return PIX_Y;
}

JNIEXPORT jint FN(Printer, GetPrinterTempFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	return 35;
}

JNIEXPORT jint FN(Printer, GetPrinterPaperStatusFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	FILE *f = paper(env);
	if (f == NULL)
		return 0;
	done(f);
	return 1;
}

JNIEXPORT jint FN(Printer, PrinterCheckFun)(JNIEnv *env, jclass c, jint speed, jint autocut)
{
	SP_CMD();
	return printOut(env, "");
}

SETTER(SetPrinterParaFun, gray, jshort, SP_CMD())
SETTER(SetHeatPointFun, heatPoint, jint, SP_CMD())
SETTER(SetStepFun, step, jint, SP_CMD())

JNIEXPORT jint FN(Printer, SetFontPathFun)(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(fontPath, sizeof(fontPath), "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return 0;
}

JNIEXPORT jint FN(Printer, SetFontFun__I)(JNIEnv *env, jclass c, jint size)
{
	if (size <= 0)
		return fail(E_PARAM);
	fontSize = size;
	return 0;
}

JNIEXPORT jint FN(Printer, SetFontFun__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring path, jint size)
{
	if (Java_com_bw_spdev_Printer_SetFontFun__I(env, c, size))
		return -1;
	return Java_com_bw_spdev_Printer_SetFontPathFun(env, c, path);
}

GETTER(GetFontFun, fontSize)
SETTER(SetLineSpaceFun, lineSpace, jint, )
GETTER(GetLineSpaceFun, lineSpace)
SETTER(SetCharSpaceFun, charSpace, jint, )
GETTER(GetCharSpaceFun, charSpace)
SETTER(SetPropertyFun, property, jint, )

JNIEXPORT jint FN(Printer, SetCursorFun)(JNIEnv *env, jclass c, jint x, jint y)
{
	curX = x;
	curY = y;
	return 0;
}

GETTER(GetCursorXFun, curX)
GETTER(GetCursorYFun, curY)
GETTER(GetLastPosX, lastX)
GETTER(GetLastPosY, lastY)

JNIEXPORT void FN(Printer, ClearPrintDataFun)(JNIEnv *env, jclass c)
{
	pageLen = 0;
	page[0] = 0;
	curX = curY = 0;
}

JNIEXPORT jint FN(Printer, AddStringFun__Ljava_lang_String_2II)(JNIEnv *env, jclass c, jstring data, jint x, jint y)
{
	return addString(env, data, x, y);
}

JNIEXPORT jint FN(Printer, AddStringFun__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring data)
{
	return addString(env, data, curX, curY);
}

JNIEXPORT jint FN(Printer, AddBmp__Ljava_lang_String_2II)(JNIEnv *env, jclass c, jstring path, jint x, jint y)
{
	return addBmp(env, path, x, y);
}

JNIEXPORT jint FN(Printer, AddBmp__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring path)
{
	return addBmp(env, path, curX, curY);
}

JNIEXPORT jint FN(Printer, PrintFun)(JNIEnv *env, jclass c)
{
	SP_CMD();
	if (printOut(env, page))
		return -1;
	Java_com_bw_spdev_Printer_ClearPrintDataFun(env, c);
	return 0;
}

static int printString(JNIEnv *env, jstring data)
{
	SP_CMD();
	if (data == NULL)
		return fail(E_PARAM);
	const char *s = (*env)->GetStringUTFChars(env, data, NULL);
	int ret = printOut(env, s);
	(*env)->ReleaseStringUTFChars(env, data, s);
	return ret;
}

JNIEXPORT jint FN(Printer, PrintStringFun)(JNIEnv *env, jclass c, jstring data)
{
	return printString(env, data);
}

JNIEXPORT jint FN(Printer, PrintDataFun)(JNIEnv *env, jclass c, jstring data)
{
	return printString(env, data);
}

JNIEXPORT jint FN(Printer, PrintBmpFun)(JNIEnv *env, jclass c, jstring path, jint x, jint y)
{
	int w, h;
	char line[96];
	SP_CMD();
	if (!bmpSize(env, path, &w, &h))
		return fail(E_BITMAP);
	snprintf(line, sizeof(line), "[bitmap %dx%d at %d,%d]\n", w, h, x, y);
	return printOut(env, line);
}

/* ---------------------------------------------------------------- contactless reader */

static const unsigned char serial[4] = { 0x3A, 0x7C, 0x15, 0xE2 };
static unsigned char blocks[64][16];
static int cardMade, fieldOn, selected, authSector = -1;

/* The card as it comes: manufacturer block 0, and every sector trailer with keys FF..FF. */
static void initCard(void)
{
	static const unsigned char trailer[16] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x07, 0x80, 0x69,
		0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };
	if (cardMade++)
		return;
	memcpy(blocks[0], serial, 4);
	blocks[0][4] = serial[0] ^ serial[1] ^ serial[2] ^ serial[3];
	blocks[0][5] = 0x08;
	blocks[0][7] = 0x04;
	for (int s = 0; s < 16; s++)
		memcpy(blocks[s * 4 + 3], trailer, 16);
}

#define CARD_CMD() do { SP_CMD(); if (!selected) return fail(E_NOCARD); } while (0)

JNIEXPORT jint FN(PiccReader, OpenPicc)(JNIEnv *env, jclass c)
{
	SP_CMD();
	initCard();
	fieldOn = 1;
	return 0;
}

JNIEXPORT jint FN(PiccReader, ClosePicc)(JNIEnv *env, jclass c)
{
	SP_CMD();
	fieldOn = selected = 0;
	authSector = -1;
	return 0;
}

JNIEXPORT jint FN(PiccReader, DetectPicc)(JNIEnv *env, jclass c, jbyte type)
{
	SP_CMD();
	if (!fieldOn)
		return fail(E_NOCARD);
	selected = 1;
	return 0;
}

JNIEXPORT jint FN(PiccReader, RemovePicc)(JNIEnv *env, jclass c, jbyte type, jbyte chan)
{
	SP_CMD();
	selected = 0;
	authSector = -1;
	return 0;
}

JNIEXPORT jbyte FN(PiccReader, GetCardType)(JNIEnv *env, jclass c)
{
	CARD_CMD();
	return 'M';
}

JNIEXPORT jbyte FN(PiccReader, GetCardChanle)(JNIEnv *env, jclass c)
{
	CARD_CMD();
	return 0;
}

JNIEXPORT jint FN(PiccReader, GetCardSN)(JNIEnv *env, jclass c, jbyteArray sn)
{
	CARD_CMD();
	return put(env, sn, serial, 4);
}

JNIEXPORT jint FN(PiccReader, GetCardInfo)(JNIEnv *env, jclass c, jbyteArray info)
{
	unsigned char i[7];
	CARD_CMD();
	memcpy(i, serial, 4);
	i[4] = 0x00;
	i[5] = 0x04;
	i[6] = 0x08;
	return put(env, info, i, 7);
}

JNIEXPORT jint FN(PiccReader, ApduTransmitPicc)(JNIEnv *env, jclass c, jbyteArray cmd, jint len, jbyteArray rsp,
	jbyteArray errCode)
{
	jbyte code = 0;
	int ret = -1;
	err = 0;
	if (port < 0)
		fail(E_PORT);
	else if (!selected)
		fail(E_NOCARD);
	else if (len < 4 || len > (*env)->GetArrayLength(env, cmd))
		fail(E_PARAM);
	else
	{
		int n = len > 5 ? len - 5 : 0;
		unsigned char r[n + 2];
		if (n)
			(*env)->GetByteArrayRegion(env, cmd, 5, n, (jbyte *)r);
		r[n] = 0x90;
		r[n + 1] = 0x00;
		ret = put(env, rsp, r, n + 2);
	}
	if (ret < 0)
		code = 1;
	(*env)->SetByteArrayRegion(env, errCode, 0, 1, &code);
	return ret;
}

/* An SP command on a block of the sector opened by M1_KeyAuth. */
#define M1_CMD(blk) do { CARD_CMD(); if ((blk) < 0 || (blk) > 63 || (blk) / 4 != authSector) return fail(E_AUTH); } while (0)

JNIEXPORT jint FN(PiccReader, M1_1KeyAuth)(JNIEnv *env, jclass c, jint mode, jint blk, jint lenKey, jbyteArray key,
	jint lenSerial, jbyteArray sn)
{
	unsigned char k[6], s[4];
	CARD_CMD();
	authSector = -1;
	if (blk < 0 || blk > 63 || lenKey != 6 || lenSerial != 4 || (*env)->GetArrayLength(env, key) < 6
		|| (*env)->GetArrayLength(env, sn) < 4)
		return fail(E_PARAM);
	(*env)->GetByteArrayRegion(env, key, 0, 6, (jbyte *)k);
	(*env)->GetByteArrayRegion(env, sn, 0, 4, (jbyte *)s);
	unsigned char *trailer = blocks[blk / 4 * 4 + 3];
	if (memcmp(s, serial, 4) || (memcmp(k, trailer, 6) && memcmp(k, trailer + 10, 6)))
		return fail(E_AUTH);
	authSector = blk / 4;
	return 0;
}

JNIEXPORT jint FN(PiccReader, M1_1ReadBlk)(JNIEnv *env, jclass c, jint blk, jbyteArray buf)
{
	M1_CMD(blk);
	return put(env, buf, blocks[blk], 16);
}

JNIEXPORT jint FN(PiccReader, M1_1WriteBlk)(JNIEnv *env, jclass c, jint blk, jint len, jbyteArray buf)
{
	M1_CMD(blk);
	if (len != 16 || (*env)->GetArrayLength(env, buf) < 16)
		return fail(E_PARAM);
	(*env)->GetByteArrayRegion(env, buf, 0, 16, (jbyte *)blocks[blk]);
	return 0;
}

JNIEXPORT jint FN(PiccReader, M1_1OperateBlk)(JNIEnv *env, jclass c, jint type, jint src, jint money, jint dst)
{
	M1_CMD(src);
	M1_CMD(dst);
	unsigned char *b = blocks[src];
	unsigned int v = b[0] | b[1] << 8 | b[2] << 16 | (unsigned int)b[3] << 24;
	if (type == '+')
		v += money;
	else if (type == '-')
		v -= money;
	else if (type != '>')
		return fail(E_PARAM);
	for (int i = 0; i < 4; i++)
		blocks[dst][i] = v >> (8 * i);
	return 0;
}
