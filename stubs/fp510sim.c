/*
 * fp510sim: stand-in for the FP510 receipt printer (a device we do not have).
 * Written from what the service's code sends and expects back; see README.
 *
 *   fp510sim PATH SERIAL
 *
 * Opens a pseudo-terminal and links its slave at PATH (the jpos.xml portName,
 * or IOFITP2_USB for the USB stand-in). PATH.dsr holds "1 SERIAL" while the
 * printer is powered / attached and "0 SERIAL" while not: that file is its DSR
 * line (serial) and its attach state (USB). Control lines are read on standard
 * input; a transcript of everything received goes to standard output.
 */
#define _XOPEN_SOURCE 600
#define _DEFAULT_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define NV_CAPACITY 393216L

static int master = -1;
static char link_path[4096];
static char dsr_path[4096];
static char serial[64];
static char version[64] = "100050";
static int powered = 1, cover_open = 0, paper = 0, drawer_open = 0, muted = 0;
static long nv_used = 0;
static long long restart_at = 0;   /* ms: when the line comes back after a reset */
static int asb_after_restart = 0;
static long long reset_at = 0;     /* ms: when a new firmware's own reset drops the line */

static unsigned char win[64];      /* the last bytes received, for matching commands */
static int win_len = 0;
static int line_open = 0;          /* a transcript line has text not yet ended */

/* A firmware image in progress: header line, then the body's length in bytes. */
static char fw_header[64];
static int fw_header_len = -1;
static long fw_remaining = 0;
static char fw_version[16];

/* A GS ( L / GS 8 L command (NV graphics) being read: its first bytes and how many are left. */
static unsigned char nv_cmd[8];
static long nv_len = 0, nv_remaining = 0;
/* NV graphics stored, by key. */
static struct { unsigned char kc1, kc2; long size; } nv_store[64];
static int nv_count = 0;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void set_line(int on) {
    char tmp[4200];
    snprintf(tmp, sizeof tmp, "%s.tmp", dsr_path);
    FILE *f = fopen(tmp, "w");
    if (f) {
        fprintf(f, "%d %s\n", on, serial);
        fclose(f);
        rename(tmp, dsr_path);
    }
}

static void event(const char *fmt, const char *arg) {
    if (line_open) {
        putchar('\n');
        line_open = 0;
    }
    printf("== ");
    printf(fmt, arg);
    putchar('\n');
    fflush(stdout);
}

static void send_bytes(const void *data, size_t len) {
    const unsigned char *p = data;
    while (len > 0) {
        ssize_t n = write(master, p, len);
        if (n <= 0) return;
        p += n;
        len -= (size_t)n;
    }
}

static void send_asb(void) {
    unsigned char asb[4];
    asb[0] = 0x10 | (cover_open ? 0x20 : 0) | (drawer_open ? 0 : 0x04);
    asb[1] = 0x00;
    asb[2] = paper == 1 ? 0x03 : paper == 2 ? 0x0C : 0x00;
    asb[3] = 0x0F;
    send_bytes(asb, 4);
}

static void restart(int with_asb) {
    powered = 0;
    set_line(0);
    restart_at = now_ms() + 300;
    asb_after_restart = with_asb;
}

static int ends_with(const void *pattern, int len) {
    return win_len >= len && memcmp(win + win_len - len, pattern, len) == 0;
}

static void transcript(unsigned char c) {
    if (c == '\n') {
        putchar('\n');
        line_open = 0;
        fflush(stdout);
        return;
    }
    if (c >= 0x20 && c < 0x7f) putchar(c);
    else printf("<%02X>", c);
    line_open = 1;
}

static void firmware_byte(unsigned char c) {
    if (fw_header_len >= 0) {
        if (c != '\n') {
            if (fw_header_len < (int)sizeof fw_header - 1) fw_header[fw_header_len++] = (char)c;
            return;
        }
        fw_header[fw_header_len] = 0;
        fw_header_len = -1;
        if (sscanf(fw_header, "FWIMAGE %15s %ld", fw_version, &fw_remaining) != 2 || fw_remaining <= 0) {
            fw_remaining = 0;
            event("firmware header rejected: %s", fw_header);
        }
        return;
    }
    if (--fw_remaining == 0) {
        /* It reboots into the new firmware, then resets itself once more. */
        strcpy(version, fw_version);
        event("firmware %s", version);
        restart(1);
        reset_at = restart_at + 300;
    }
}

static void nv_delete(int all, unsigned char kc1, unsigned char kc2) {
    for (int i = nv_count - 1; i >= 0; i--) {
        if (all || (nv_store[i].kc1 == kc1 && nv_store[i].kc2 == kc2)) {
            nv_used -= nv_store[i].size;
            nv_store[i] = nv_store[--nv_count];
        }
    }
}

/* Acts on a whole NV graphics command: m fn ... (fn 3 free size, A delete all, B delete, C define). */
static void nv_command(long total) {
    char reply[64];
    unsigned char fn = nv_cmd[1];
    if (fn == 0x03) {
        int n = snprintf(reply, sizeof reply, "\x37\x31%ld", NV_CAPACITY - nv_used);
        send_bytes(reply, (size_t)n + 1);
    } else if (fn == 'A') {
        nv_delete(1, 0, 0);
    } else if (fn == 'B') {
        nv_delete(0, nv_cmd[2], nv_cmd[3]);
    } else if (fn == 'C' && nv_count < 64) {
        nv_delete(0, nv_cmd[3], nv_cmd[4]);
        nv_store[nv_count].kc1 = nv_cmd[3];
        nv_store[nv_count].kc2 = nv_cmd[4];
        nv_store[nv_count++].size = total;
        nv_used += total;
        event("nv graphics stored%s", "");
    }
}

static void received(unsigned char c) {
    static const unsigned char reset[] = {0x1B, 0x3D, 0x02, 'R', 'E', 'S', 'E', 'T', 0x1B, 0x3D, 0x03};
    static const unsigned char reset3[] = {0x1B, 0x3D, 0x02, 'R', 'E', 'S', 'E', 'T', '3', 0x1B, 0x3D, 0x03};
    static const unsigned char readvari[] = {0x1D, 0x65, 'R', 'E', 'A', 'D', 'V', 'A', 'R', 'I'};
    static const unsigned char readfix[] = {0x1D, 0x65, 'R', 'E', 'A', 'D', 'F', 'I', 'X'};
    static const unsigned char dle_eot1[] = {0x10, 0x04, 0x01};
    static const unsigned char settings_out[] = {0x1D, 0x28, 0x45, 0x04, 0x00, 0x02, 'O', 'U', 'T'};
    static const unsigned char process_id[] = {0x1D, 0x28, 0x48, 0x06, 0x00, 0x30, 0x30};
    static const unsigned char fwimage[] = {'F', 'W', 'I', 'M', 'A', 'G', 'E', ' '};
    char reply[128];

    transcript(c);
    if (fw_header_len >= 0 || fw_remaining > 0) {
        firmware_byte(c);
        return;
    }
    if (win_len == (int)sizeof win) {
        memmove(win, win + 1, sizeof win - 1);
        win_len--;
    }
    win[win_len++] = c;

    if (nv_remaining > 0) {
        if (nv_len < (long)sizeof nv_cmd) nv_cmd[nv_len] = c;
        nv_len++;
        if (--nv_remaining == 0) nv_command(nv_len);
        return;
    }
    if (ends_with(reset, sizeof reset)) {
        event("reset%s", "");
        restart(1);
    } else if (ends_with(reset3, sizeof reset3)) {
        event("reset3%s", "");
        send_bytes("\x3B\x33\x00", 3);
    } else if (ends_with(readvari, sizeof readvari)) {
        int n = snprintf(reply, sizeof reply, "\x37\x61%s\r", serial);
        send_bytes(reply, (size_t)n);
    } else if (ends_with(readfix, sizeof readfix)) {
        int n = snprintf(reply, sizeof reply, "\x37\x60" "Firmware Version (%s)", version);
        send_bytes(reply, (size_t)n + 1);
    } else if (ends_with(dle_eot1, sizeof dle_eot1)) {
        send_bytes("\x12", 1);
    } else if (ends_with(settings_out, sizeof settings_out)) {
        event("settings%s", "");
        restart(0);
    } else if (win_len >= 5 && win[win_len - 5] == 0x1D && win[win_len - 4] == 0x28 && win[win_len - 3] == 0x4C) {
        nv_len = 0;
        nv_remaining = win[win_len - 2] | (long)win[win_len - 1] << 8;
    } else if (win_len >= 7 && win[win_len - 7] == 0x1D && win[win_len - 6] == 0x38 && win[win_len - 5] == 0x4C) {
        nv_len = 0;
        nv_remaining = win[win_len - 4] | (long)win[win_len - 3] << 8 | (long)win[win_len - 2] << 16
                | (long)win[win_len - 1] << 24;
    } else if (win_len >= 11 && memcmp(win + win_len - 11, process_id, sizeof process_id) == 0) {
        if (!muted) {
            reply[0] = 0x37;
            reply[1] = 0x22;
            memcpy(reply + 2, win + win_len - 4, 4);
            reply[6] = 0;
            send_bytes(reply, 7);
        }
    } else if (win_len >= 5 && win[win_len - 5] == 0x1B && win[win_len - 4] == 'p') {
        drawer_open = 1;
        event("drawer %s open", (win[win_len - 3] & 1) ? "2" : "1");
        send_asb();
    } else if (ends_with(fwimage, sizeof fwimage)) {
        memcpy(fw_header, fwimage, sizeof fwimage);
        fw_header_len = sizeof fwimage;
    }
}

static void control(char *line) {
    line[strcspn(line, "\r\n")] = 0;
    if (!strcmp(line, "cover open")) cover_open = 1;
    else if (!strcmp(line, "cover close")) cover_open = 0;
    else if (!strcmp(line, "paper near")) paper = 1;
    else if (!strcmp(line, "paper end")) paper = 2;
    else if (!strcmp(line, "paper ok")) paper = 0;
    else if (!strcmp(line, "drawer close")) drawer_open = 0;
    else if (!strcmp(line, "mute")) { muted = 1; return; }
    else if (!strcmp(line, "unmute")) { muted = 0; return; }
    else if (!strcmp(line, "power off")) { powered = 0; restart_at = 0; set_line(0); event("power off%s", ""); return; }
    else if (!strcmp(line, "power on")) { powered = 1; set_line(1); event("power on%s", ""); send_asb(); return; }
    else return;
    if (powered) send_asb();
}

/* On SIGTERM / SIGINT the printer is gone: its link and line file go with it. */
static void quit(int sig) {
    unlink(dsr_path);
    unlink(link_path);
    _exit(0);
}

int main(int argc, char **argv) {
    if (argc != 3) {
        fprintf(stderr, "usage: fp510sim PATH SERIAL\n");
        return 2;
    }
    setvbuf(stdout, NULL, _IOFBF, 1 << 16);
    snprintf(serial, sizeof serial, "%s", argv[2]);
    snprintf(link_path, sizeof link_path, "%s", argv[1]);
    snprintf(dsr_path, sizeof dsr_path, "%s.dsr", argv[1]);
    signal(SIGTERM, quit);
    signal(SIGINT, quit);

    master = posix_openpt(O_RDWR | O_NOCTTY);
    if (master < 0 || grantpt(master) || unlockpt(master)) {
        perror("posix_openpt");
        return 1;
    }
    const char *slave_name = ptsname(master);
    /* The stand-in keeps the slave open itself, so the port outlives the service's close. */
    int slave = open(slave_name, O_RDWR | O_NOCTTY);
    struct termios tio;
    tcgetattr(slave, &tio);
    cfmakeraw(&tio);
    tcsetattr(slave, TCSANOW, &tio);
    unlink(argv[1]);
    if (symlink(slave_name, argv[1])) {
        perror("symlink");
        return 1;
    }
    set_line(1);
    event("ready %s", argv[1]);

    int stdin_open = 1;
    char line[256];
    size_t line_len = 0;
    for (;;) {
        struct pollfd fds[2] = {{master, POLLIN, 0}, {stdin_open ? 0 : -1, POLLIN, 0}};
        long long next = restart_at ? restart_at : reset_at;
        int timeout = next ? (int)(next - now_ms()) : 1000;
        poll(fds, 2, timeout < 0 ? 0 : timeout);
        if (restart_at && now_ms() >= restart_at) {
            restart_at = 0;
            powered = 1;
            set_line(1);
            if (asb_after_restart) send_asb();
        } else if (reset_at && now_ms() >= reset_at) {
            reset_at = 0;
            event("reset%s", "");
            restart(1);
        }
        if (fds[0].revents & POLLIN) {
            unsigned char buf[4096];
            ssize_t n = read(master, buf, sizeof buf);
            for (ssize_t i = 0; i < n; i++) {
                if (powered) received(buf[i]);
            }
            fflush(stdout);
        }
        if (fds[1].revents & (POLLIN | POLLHUP)) {
            char c;
            if (read(0, &c, 1) <= 0) {
                stdin_open = 0;
            } else if (c == '\n' || line_len == sizeof line - 1) {
                line[line_len] = 0;
                control(line);
                line_len = 0;
            } else {
                line[line_len++] = c;
            }
        }
    }
}
