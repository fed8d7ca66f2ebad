/*
 * Native port library (libioport.so) for ru.torteza.io: BasePort, serial.SerialPort,
 * usb.UsbPort, parallel.ParallelPort. Linux: termios, poll, ioctl.
 *
 * The descriptor lives in the Java field BasePort.fd (-1 when closed).
 * The file is opened non-blocking and every wait goes through poll() in slices of
 * SLICE_MS, so a waiting read or write notices Thread.interrupt() (BasePort.isInterrupt(),
 * gives InterruptedIOException) and a close() from another thread (gives IOException).
 *
 * Timeouts: BasePort.timeout in milliseconds, 0 or less = wait without limit. It bounds each
 * wait for the next bytes: a read or write that makes progress waits again for timeout ms.
 *   read(needs)   - exactly needs bytes, IOException on timeout;
 *   read()        - waits for the first byte (IOException on timeout), then takes bytes until
 *                   the line stays quiet for GAP_MS;
 *   tryRead([max])- waits for the first byte, then takes what is already there (up to max);
 *                   an empty array on timeout;
 *   avaliable()   - bytes waiting, -1 on error (e.g. port not open);
 *   write         - all bytes, IOException on timeout.
 * Codes from the Java enums: data bits 5..8, stop bits 1|2, parity 0 none, 1 odd, 2 even,
 * 3 mark, 4 space; flow 0 none, 1 RTS/CTS, 2 XON/XOFF; flush 0 rx, 1 tx, 2 rx+tx.
 * Open: PortNotExistException when there is no such device, PortBusyException when the device
 * is busy or locked (flock) by someone else, WrongTypePortException when a serial port is not
 * a tty, IOException otherwise.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>
#include <linux/lp.h>

#define VERSION "3.5.0"
#define SLICE_MS 100
#define GAP_MS 50
#define MAX_READ 65536

#define IO_EXCEPTION "java/io/IOException"
#define INTERRUPTED_EXCEPTION "java/io/InterruptedIOException"
#define NOT_EXIST_EXCEPTION "ru/torteza/io/PortNotExistException"
#define BUSY_EXCEPTION "ru/torteza/io/PortBusyException"
#define WRONG_TYPE_EXCEPTION "ru/torteza/io/WrongTypePortException"

static void throwf(JNIEnv *env, const char *cls, const char *fmt, ...) {
    char msg[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof(msg), fmt, ap);
    va_end(ap);
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL) {
        (*env)->ThrowNew(env, c, msg);
    }
}

static jint get_int(JNIEnv *env, jobject self, const char *name) {
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, c, name, "I"));
}

static void set_fd(JNIEnv *env, jobject self, jint fd) {
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, c, "fd", "I"), fd);
}

/* fd of an open port, or -1 with IOException thrown */
static int open_fd(JNIEnv *env, jobject self) {
    int fd = get_int(env, self, "fd");
    if (fd < 0) {
        throwf(env, IO_EXCEPTION, "Port is not open");
    }
    return fd;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/*
 * Waits until fd is ready for events (POLLIN or POLLOUT), at most wait_ms (<= 0: no limit).
 * Returns 1 when ready, 0 on timeout, -1 with an exception thrown.
 */
static int wait_fd(JNIEnv *env, jobject self, int fd, short events, int wait_ms) {
    jclass c = (*env)->GetObjectClass(env, self);
    jmethodID isInterrupt = (*env)->GetMethodID(env, c, "isInterrupt", "()Z");
    long long end = now_ms() + wait_ms;
    for (;;) {
        int slice = SLICE_MS;
        if (wait_ms > 0) {
            long long left = end - now_ms();
            if (left <= 0) {
                return 0;
            }
            if (left < slice) {
                slice = (int) left;
            }
        }
        struct pollfd p = { fd, events, 0 };
        int r = poll(&p, 1, slice);
        if (r < 0 && errno != EINTR) {
            throwf(env, IO_EXCEPTION, "poll: %s", strerror(errno));
            return -1;
        }
        if (r > 0) {
            if (p.revents & events) {
                return 1;
            }
            throwf(env, IO_EXCEPTION, "Port error (%s)", (p.revents & POLLHUP) ? "hang up" : "poll error");
            return -1;
        }
        jboolean interrupted = (*env)->CallBooleanMethod(env, self, isInterrupt);
        if ((*env)->ExceptionCheck(env)) {
            return -1;
        }
        if (interrupted) {
            throwf(env, INTERRUPTED_EXCEPTION, "Interrupted");
            return -1;
        }
        if (get_int(env, self, "fd") != fd) {
            throwf(env, IO_EXCEPTION, "Port is closed");
            return -1;
        }
    }
}

/* non-blocking read: >= 0 bytes read, -1 with an exception thrown */
static int read_now(JNIEnv *env, int fd, jbyte *buf, int len) {
    int r = read(fd, buf, len);
    if (r > 0) {
        return r;
    }
    if (r < 0 && (errno == EAGAIN || errno == EINTR)) {
        return 0;
    }
    if (r == 0) {
        /* a raw tty gives 0 when it has nothing; after a hang-up it stays so */
        struct pollfd p = { fd, POLLIN, 0 };
        if (poll(&p, 1, 0) <= 0 || !(p.revents & POLLHUP)) {
            return 0;
        }
        throwf(env, IO_EXCEPTION, "Port is closed by the other side");
    } else {
        throwf(env, IO_EXCEPTION, "read: %s", strerror(errno));
    }
    return -1;
}

static jbyteArray to_array(JNIEnv *env, const jbyte *buf, int len) {
    jbyteArray res = (*env)->NewByteArray(env, len);
    if (res != NULL && len > 0) {
        (*env)->SetByteArrayRegion(env, res, 0, len, buf);
    }
    return res;
}

static int bytes_waiting(int fd) {
    int n = 0;
    if (ioctl(fd, FIONREAD, &n) < 0) {
        return -1;
    }
    return n;
}

/* -------------------------------- BasePort -------------------------------- */

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_BasePort_isOpenNative(JNIEnv *env, jobject self) {
    int fd = get_int(env, self, "fd");
    return fd >= 0 && fcntl(fd, F_GETFD) != -1;
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_closeNative(JNIEnv *env, jobject self) {
    int fd = get_int(env, self, "fd");
    if (fd >= 0) {
        set_fd(env, self, -1);
        close(fd);
    }
}

JNIEXPORT jint JNICALL Java_ru_torteza_io_BasePort_avaliableNative(JNIEnv *env, jobject self) {
    int fd = get_int(env, self, "fd");
    return fd < 0 ? -1 : bytes_waiting(fd);
}

static jbyteArray try_read(JNIEnv *env, jobject self, int max) {
    int fd = open_fd(env, self);
    if (fd < 0) {
        return NULL;
    }
    int r = wait_fd(env, self, fd, POLLIN, get_int(env, self, "timeout"));
    if (r < 0) {
        return NULL;
    }
    if (r == 0) {
        return to_array(env, NULL, 0);
    }
    int n = bytes_waiting(fd);
    if (n < 0) {
        n = max; /* the device can't tell: read what it gives */
    } else if (n == 0) {
        n = 1;
    }
    if (n > max) {
        n = max;
    }
    jbyte *buf = malloc(n);
    int got = read_now(env, fd, buf, n);
    jbyteArray res = got < 0 ? NULL : to_array(env, buf, got);
    free(buf);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__(JNIEnv *env, jobject self) {
    return try_read(env, self, MAX_READ);
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_tryReadNative__I(JNIEnv *env, jobject self, jint maxSize) {
    return try_read(env, self, maxSize);
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__(JNIEnv *env, jobject self) {
    int fd = open_fd(env, self);
    if (fd < 0) {
        return NULL;
    }
    int timeout = get_int(env, self, "timeout");
    jbyte *buf = malloc(MAX_READ);
    int got = 0;
    jbyteArray res = NULL;
    for (;;) {
        int r = wait_fd(env, self, fd, POLLIN, got == 0 ? timeout : GAP_MS);
        if (r < 0) {
            goto done;
        }
        if (r == 0) {
            break;
        }
        int n = read_now(env, fd, buf + got, MAX_READ - got);
        if (n < 0) {
            goto done;
        }
        got += n;
        if (got == MAX_READ) {
            break;
        }
    }
    if (got == 0) {
        throwf(env, IO_EXCEPTION, "Timeout: no answer in %d ms", timeout);
    } else {
        res = to_array(env, buf, got);
    }
done:
    free(buf);
    return res;
}

JNIEXPORT jbyteArray JNICALL Java_ru_torteza_io_BasePort_readNative__I(JNIEnv *env, jobject self, jint needs) {
    int fd = open_fd(env, self);
    if (fd < 0) {
        return NULL;
    }
    int timeout = get_int(env, self, "timeout");
    jbyte *buf = malloc(needs);
    int got = 0;
    jbyteArray res = NULL;
    while (got < needs) {
        int r = wait_fd(env, self, fd, POLLIN, timeout);
        if (r < 0) {
            goto done;
        }
        if (r == 0) {
            throwf(env, IO_EXCEPTION, "Timeout: read %d of %d bytes in %d ms", got, needs, timeout);
            goto done;
        }
        int n = read_now(env, fd, buf + got, needs - got);
        if (n < 0) {
            goto done;
        }
        got += n;
    }
    res = to_array(env, buf, got);
done:
    free(buf);
    return res;
}

static void write_all(JNIEnv *env, jobject self, const jbyte *data, int len) {
    int fd = open_fd(env, self);
    if (fd < 0) {
        return;
    }
    int timeout = get_int(env, self, "timeout");
    int done = 0;
    while (done < len) {
        int n = write(fd, data + done, len - done);
        if (n > 0) {
            done += n;
            continue;
        }
        if (n < 0 && errno != EAGAIN && errno != EINTR) {
            throwf(env, IO_EXCEPTION, "write: %s", strerror(errno));
            return;
        }
        int r = wait_fd(env, self, fd, POLLOUT, timeout);
        if (r < 0) {
            return;
        }
        if (r == 0) {
            throwf(env, IO_EXCEPTION, "Timeout: wrote %d of %d bytes in %d ms", done, len, timeout);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative___3B(JNIEnv *env, jobject self, jbyteArray data) {
    int len = (*env)->GetArrayLength(env, data);
    jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
    write_all(env, self, buf, len);
    (*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_BasePort_writeNative__B(JNIEnv *env, jobject self, jbyte data) {
    write_all(env, self, &data, 1);
}

JNIEXPORT jstring JNICALL Java_ru_torteza_io_BasePort_getVersionNative(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, VERSION);
}

/* ---------------------------------- open ---------------------------------- */

/* Opens name, locks it and stores the descriptor in fd; tty: the port must be a terminal. */
static void open_port(JNIEnv *env, jobject self, jstring jname, int tty) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    int fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK | O_CLOEXEC);
    if (fd < 0) {
        int e = errno;
        if (e == ENOENT || e == ENXIO || e == ENODEV || e == ENOTDIR) {
            throwf(env, NOT_EXIST_EXCEPTION, "Port %s does not exist", name);
        } else if (e == EBUSY) {
            throwf(env, BUSY_EXCEPTION, "Port %s is busy", name);
        } else {
            throwf(env, IO_EXCEPTION, "Can't open port %s: %s", name, strerror(e));
        }
        goto out;
    }
    if (flock(fd, LOCK_EX | LOCK_NB) < 0) {
        close(fd);
        throwf(env, BUSY_EXCEPTION, "Port %s is busy", name);
        goto out;
    }
    if (tty) {
        struct termios t;
        if (tcgetattr(fd, &t) < 0) {
            close(fd);
            throwf(env, WRONG_TYPE_EXCEPTION, "%s is not a serial port", name);
            goto out;
        }
        cfmakeraw(&t);
        t.c_cflag |= CLOCAL | CREAD;
        t.c_cc[VMIN] = 0;
        t.c_cc[VTIME] = 0;
        if (tcsetattr(fd, TCSANOW, &t) < 0) {
            int e = errno;
            close(fd);
            throwf(env, IO_EXCEPTION, "Can't set up port %s: %s", name, strerror(e));
            goto out;
        }
    }
    set_fd(env, self, fd);
out:
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_openNative(JNIEnv *env, jobject self, jstring name) {
    open_port(env, self, name, 1);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_usb_UsbPort_openNative(JNIEnv *env, jobject self, jstring name) {
    open_port(env, self, name, 0);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_parallel_ParallelPort_openNative(JNIEnv *env, jobject self, jstring name) {
    open_port(env, self, name, 0);
}

JNIEXPORT jint JNICALL Java_ru_torteza_io_parallel_ParallelPort_getStatusNative(JNIEnv *env, jobject self) {
    int fd = open_fd(env, self);
    int status = 0;
    if (fd >= 0 && ioctl(fd, LPGETSTATUS, &status) < 0) {
        throwf(env, IO_EXCEPTION, "Can't read port status: %s", strerror(errno));
    }
    return status;
}

/* ------------------------------- SerialPort ------------------------------- */

static speed_t to_speed(int speed) {
    switch (speed) {
        case 50: return B50;
        case 75: return B75;
        case 110: return B110;
        case 134: return B134;
        case 150: return B150;
        case 200: return B200;
        case 300: return B300;
        case 600: return B600;
        case 1200: return B1200;
        case 1800: return B1800;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 500000: return B500000;
        case 576000: return B576000;
        case 921600: return B921600;
        case 1000000: return B1000000;
        case 1152000: return B1152000;
        case 1500000: return B1500000;
        case 2000000: return B2000000;
        default: return (speed_t) -1;
    }
}

/* reads the port settings into t; -1 with an exception thrown */
static int get_attr(JNIEnv *env, jobject self, struct termios *t) {
    int fd = open_fd(env, self);
    if (fd < 0) {
        return -1;
    }
    if (tcgetattr(fd, t) < 0) {
        throwf(env, IO_EXCEPTION, "tcgetattr: %s", strerror(errno));
        return -1;
    }
    return fd;
}

static void set_attr(JNIEnv *env, int fd, struct termios *t) {
    if (tcsetattr(fd, TCSANOW, t) < 0) {
        throwf(env, IO_EXCEPTION, "tcsetattr: %s", strerror(errno));
    }
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setParamsNative(JNIEnv *env, jobject self,
        jint speed, jint dataBits, jint stopBits, jint parity) {
    static const tcflag_t sizes[] = { CS5, CS6, CS7, CS8 };
    static const tcflag_t parities[] = { 0, PARENB | PARODD, PARENB, PARENB | PARODD | CMSPAR, PARENB | CMSPAR };
    speed_t s = to_speed(speed);
    if (s == (speed_t) -1 || dataBits < 5 || dataBits > 8 || (stopBits != 1 && stopBits != 2)
            || parity < 0 || parity > 4) {
        throwf(env, IO_EXCEPTION, "Wrong serial params: speed=%d, data=%d, stop=%d, parity=%d",
                speed, dataBits, stopBits, parity);
        return;
    }
    struct termios t;
    int fd = get_attr(env, self, &t);
    if (fd < 0) {
        return;
    }
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | PARODD | CMSPAR);
    t.c_cflag |= sizes[dataBits - 5] | (stopBits == 2 ? CSTOPB : 0) | parities[parity] | CLOCAL | CREAD;
    cfsetispeed(&t, s);
    cfsetospeed(&t, s);
    set_attr(env, fd, &t);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setFlowNative(JNIEnv *env, jobject self, jint flow) {
    if (flow < 0 || flow > 2) {
        throwf(env, IO_EXCEPTION, "Wrong flow code: %d", flow);
        return;
    }
    struct termios t;
    int fd = get_attr(env, self, &t);
    if (fd < 0) {
        return;
    }
    t.c_cflag &= ~CRTSCTS;
    t.c_iflag &= ~(IXON | IXOFF | IXANY);
    if (flow == 1) {
        t.c_cflag |= CRTSCTS;
    } else if (flow == 2) {
        t.c_iflag |= IXON | IXOFF;
    }
    set_attr(env, fd, &t);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_flushNative(JNIEnv *env, jobject self, jint code) {
    static const int queues[] = { TCIFLUSH, TCOFLUSH, TCIOFLUSH };
    if (code < 0 || code > 2) {
        throwf(env, IO_EXCEPTION, "Wrong flush code: %d", code);
        return;
    }
    int fd = open_fd(env, self);
    if (fd >= 0 && tcflush(fd, queues[code]) < 0) {
        throwf(env, IO_EXCEPTION, "tcflush: %s", strerror(errno));
    }
}

static void set_line(JNIEnv *env, jobject self, int line, jboolean state) {
    int fd = open_fd(env, self);
    if (fd >= 0 && ioctl(fd, state ? TIOCMBIS : TIOCMBIC, &line) < 0) {
        throwf(env, IO_EXCEPTION, "Can't set modem line: %s", strerror(errno));
    }
}

static jboolean get_line(JNIEnv *env, jobject self, int line) {
    int fd = open_fd(env, self);
    int lines = 0;
    if (fd >= 0 && ioctl(fd, TIOCMGET, &lines) < 0) {
        throwf(env, IO_EXCEPTION, "Can't read modem lines: %s", strerror(errno));
    }
    return (lines & line) != 0;
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setRtsNative(JNIEnv *env, jobject self, jboolean state) {
    set_line(env, self, TIOCM_RTS, state);
}

JNIEXPORT void JNICALL Java_ru_torteza_io_serial_SerialPort_setDtrNative(JNIEnv *env, jobject self, jboolean state) {
    set_line(env, self, TIOCM_DTR, state);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isCtsNative(JNIEnv *env, jobject self) {
    return get_line(env, self, TIOCM_CTS);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isRngNative(JNIEnv *env, jobject self) {
    return get_line(env, self, TIOCM_RNG);
}

JNIEXPORT jboolean JNICALL Java_ru_torteza_io_serial_SerialPort_isDsrNative(JNIEnv *env, jobject self) {
    return get_line(env, self, TIOCM_DSR);
}
