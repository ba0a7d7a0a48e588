/*
 * libIOFitp2.so: stand-in for the maker's native I/O library behind galrarel.io
 * (SerialDevice, UsbDevice), which cannot be had. Written from the callers in
 * CommDeviceSerialUnix and CommDeviceUSB; it talks to the printer stand-in
 * (fp510sim) through its pseudo-terminal and its PATH.dsr line file.
 *
 * USB: the device path is the environment variable IOFITP2_USB (a printer
 * stand-in's PATH); ports are indexed by the int the callers pass.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define MAX_PORTS 256

static int usb_fd[MAX_PORTS];

/* Reads PATH.dsr: returns 1 while it starts with "1"; its serial goes to serial_out. */
static int read_line_state(const char *path, char *serial_out, size_t size) {
    char name[4200];
    snprintf(name, sizeof name, "%s.dsr", path);
    FILE *f = fopen(name, "r");
    if (!f) return 0;
    int on = 0;
    char serial[64] = "";
    if (fscanf(f, "%d %63s", &on, serial) < 1) on = 0;
    fclose(f);
    if (serial_out) snprintf(serial_out, size, "%s", serial);
    return on == 1;
}

static const char *usb_path(void) {
    const char *path = getenv("IOFITP2_USB");
    return path && *path ? path : NULL;
}

static int valid_port(jint port) {
    return port >= 0 && port < MAX_PORTS;
}

JNIEXPORT jboolean JNICALL Java_galrarel_io_SerialDevice_getDsrByName(JNIEnv *env, jclass cls, jstring port) {
    const char *name = (*env)->GetStringUTFChars(env, port, NULL);
    int on = read_line_state(name, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, port, name);
    return on ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_galrarel_io_UsbDevice_usbDeviceList(JNIEnv *env, jclass cls, jintArray devices,
        jintArray serials, jint port, jstring vid, jstring pid) {
    char serial[64];
    const char *path = usb_path();
    if (!path || !read_line_state(path, serial, sizeof serial)) return 0;
    jint number = (jint)atol(serial);
    (*env)->SetIntArrayRegion(env, devices, 0, 1, &number);
    (*env)->SetIntArrayRegion(env, serials, 0, 1, &number);
    return 1;
}

JNIEXPORT jboolean JNICALL Java_galrarel_io_UsbDevice_openUsbPort(JNIEnv *env, jclass cls, jstring serialNumber,
        jint port, jstring vid, jstring pid) {
    char serial[64];
    const char *path = usb_path();
    if (!valid_port(port) || !path || !read_line_state(path, serial, sizeof serial)) return JNI_FALSE;
    const char *wanted = (*env)->GetStringUTFChars(env, serialNumber, NULL);
    int match = atol(wanted) == atol(serial);
    (*env)->ReleaseStringUTFChars(env, serialNumber, wanted);
    if (!match) return JNI_FALSE;
    int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) return JNI_FALSE;
    struct termios tio;
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        tcsetattr(fd, TCSANOW, &tio);
    }
    if (usb_fd[port] > 0) close(usb_fd[port]);
    usb_fd[port] = fd;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galrarel_io_UsbDevice_closeUsbPort(JNIEnv *env, jclass cls, jint port) {
    if (!valid_port(port) || usb_fd[port] <= 0) return JNI_FALSE;
    close(usb_fd[port]);
    usb_fd[port] = 0;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_galrarel_io_UsbDevice_writeData(JNIEnv *env, jclass cls, jbyteArray data,
        jint offset, jint length, jint timeout, jint port) {
    if (!valid_port(port) || usb_fd[port] <= 0) return JNI_FALSE;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = 1;
    jint sent = 0;
    while (sent < length) {
        ssize_t n = write(usb_fd[port], bytes + offset + sent, (size_t)(length - sent));
        if (n > 0) {
            sent += (jint)n;
        } else if (n < 0 && (errno == EAGAIN || errno == EINTR)) {
            usleep(1000);
        } else {
            ok = 0;
            break;
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_galrarel_io_UsbDevice_readData(JNIEnv *env, jclass cls, jbyteArray data,
        jint count, jint port) {
    if (!valid_port(port) || usb_fd[port] <= 0 || count <= 0) return 0;
    jbyte buf[4096];
    if (count > (jint)sizeof buf) count = sizeof buf;
    ssize_t n = read(usb_fd[port], buf, (size_t)count);
    if (n <= 0) return 0;
    (*env)->SetByteArrayRegion(env, data, 0, (jsize)n, buf);
    return (jint)n;
}

JNIEXPORT jboolean JNICALL Java_galrarel_io_UsbDevice_detectUsbDevice(JNIEnv *env, jclass cls, jint port) {
    const char *path = usb_path();
    return path && read_line_state(path, NULL, 0) ? JNI_TRUE : JNI_FALSE;
}
