/*
 * Stand-in for the printer maker's native command parser (libStarXpandCommandParser, not served).
 * It implements StarXpandCommandParser.parseFromJni(command, emulation, model) for a small plain
 * command text, one command a line (empty lines and '\r' are ignored):
 *
 *   text:<chars>   the characters as they are, then a line feed (0A)
 *   feed:<n>       feed n lines (0..255)
 *   cut            feed to the cutter and cut
 *   drawer         open cash drawer 1
 *
 * The bytes start with initialise (1B 40) and follow the emulation's command set:
 *   Star family (StarLine, StarDot, StarGraphic, StarPRNT): feed 1B 61 n, cut 1B 64 02,
 *     drawer 07.
 *   ESC/POS family (EscPos, EscPosMobile): feed 1B 64 n, cut 1D 56 41 00, drawer 1B 70 00 19 FA.
 * The model is not used. An unknown emulation or command line throws
 * com.starmicronics.stario10.StarIO10ArgumentException.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    unsigned char *data;
    size_t length;
    size_t capacity;
} Buffer;

static int append(Buffer *buffer, const unsigned char *bytes, size_t count) {
    if (buffer->length + count > buffer->capacity) {
        size_t capacity = (buffer->capacity + count) * 2;
        unsigned char *data = realloc(buffer->data, capacity);
        if (data == NULL) {
            return 0;
        }
        buffer->data = data;
        buffer->capacity = capacity;
    }
    memcpy(buffer->data + buffer->length, bytes, count);
    buffer->length += count;
    return 1;
}

static void throwArgument(JNIEnv *env, const char *message) {
    jclass type = (*env)->FindClass(env, "com/starmicronics/stario10/StarIO10ArgumentException");
    if (type != NULL) {
        (*env)->ThrowNew(env, type, message);
    }
}

/* Appends the bytes for one command line; returns 0 when the line is not a command. */
static int parseLine(Buffer *out, const char *line, size_t length, int star) {
    static const unsigned char lf[] = {0x0A};
    static const unsigned char starCut[] = {0x1B, 0x64, 0x02};
    static const unsigned char escPosCut[] = {0x1D, 0x56, 0x41, 0x00};
    static const unsigned char starDrawer[] = {0x07};
    static const unsigned char escPosDrawer[] = {0x1B, 0x70, 0x00, 0x19, 0xFA};

    if (length >= 5 && strncmp(line, "text:", 5) == 0) {
        return append(out, (const unsigned char *) line + 5, length - 5) && append(out, lf, 1);
    }
    if (length > 5 && strncmp(line, "feed:", 5) == 0) {
        char number[16];
        char *end;
        long lines;
        if (length - 5 >= sizeof(number)) {
            return 0;
        }
        memcpy(number, line + 5, length - 5);
        number[length - 5] = '\0';
        lines = strtol(number, &end, 10);
        if (*end != '\0' || lines < 0 || lines > 255) {
            return 0;
        }
        unsigned char feed[] = {0x1B, (unsigned char) (star ? 0x61 : 0x64), (unsigned char) lines};
        return append(out, feed, sizeof(feed));
    }
    if (length == 3 && strncmp(line, "cut", 3) == 0) {
        return star ? append(out, starCut, sizeof(starCut)) : append(out, escPosCut, sizeof(escPosCut));
    }
    if (length == 6 && strncmp(line, "drawer", 6) == 0) {
        return star ? append(out, starDrawer, sizeof(starDrawer))
                    : append(out, escPosDrawer, sizeof(escPosDrawer));
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_starmicronics_stario10_starxpandcommand_StarXpandCommandParser_parseFromJni(
        JNIEnv *env, jobject self, jstring command, jstring emulation, jstring model) {
    static const unsigned char initialize[] = {0x1B, 0x40};
    const char *emulationText;
    const char *commandText;
    const char *line;
    Buffer out = {NULL, 0, 0};
    jbyteArray result = NULL;
    int star;
    (void) self;
    (void) model;

    emulationText = (*env)->GetStringUTFChars(env, emulation, NULL);
    if (emulationText == NULL) {
        return NULL;
    }
    if (strcmp(emulationText, "StarLine") == 0 || strcmp(emulationText, "StarDot") == 0
            || strcmp(emulationText, "StarGraphic") == 0 || strcmp(emulationText, "StarPRNT") == 0) {
        star = 1;
    } else if (strcmp(emulationText, "EscPos") == 0 || strcmp(emulationText, "EscPosMobile") == 0) {
        star = 0;
    } else {
        (*env)->ReleaseStringUTFChars(env, emulation, emulationText);
        throwArgument(env, "Unknown emulation.");
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, emulation, emulationText);

    commandText = (*env)->GetStringUTFChars(env, command, NULL);
    if (commandText == NULL) {
        return NULL;
    }
    if (!append(&out, initialize, sizeof(initialize))) {
        goto done;
    }
    line = commandText;
    while (*line != '\0') {
        const char *next = strchr(line, '\n');
        size_t length = next != NULL ? (size_t) (next - line) : strlen(line);
        size_t trimmed = length;
        while (trimmed > 0 && line[trimmed - 1] == '\r') {
            trimmed--;
        }
        if (trimmed > 0 && !parseLine(&out, line, trimmed, star)) {
            throwArgument(env, "Invalid command.");
            goto done;
        }
        if (next == NULL) {
            break;
        }
        line = next + 1;
    }

    result = (*env)->NewByteArray(env, (jsize) out.length);
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) out.length, (const jbyte *) out.data);
    }

done:
    (*env)->ReleaseStringUTFChars(env, command, commandText);
    free(out.data);
    return result;
}
