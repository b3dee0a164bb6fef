package com.samsung.cpu.benchmark.thread;

import com.samsung.sdet.benchmarkcommomlib.BaseThread;

public class IntThread extends BaseThread {

    public IntThread(int threads) {
        super(threads);
    }

    @Override
    public void run() {
        int index = 1260000 / this.threads;
        char a = 3;
        char b = 3;
        char c = 3;
        char e = 3;
        char f = 3;
        short h = 3;
        int n = 3;
        int p = 3;
        int q = 3;
        int r = 3;
        long s = 3L;
        long t = 3L;
        long u = 3L;
        long v = 3L;
        long x = 3L;

        // integer arithmetic workload; most intermediate results are intentionally unused
        while (index > 0) {
            index--;
            short s1 = (short) (p * 7273 - 15899);
            short k = (short) (int) (59924L / (x == 0L ? 1L : x) / 79L - 51190 * r / 39);
            short i = (short) (int) (e * 8019 * 137 / (68L + v - 233L));
            long l = (91L - u) % 83L;
            r = (int) (15946 % (a == '\0' ? '\u0001' : a) * 49737 * l);
            int r1 = r - 1;
            char c1 = (char) r1;
            int o = p * 23421 * 122 % (124 - c + 140);
            long l1 = c * 10216 * 64925;
            short l2 = (short) (int) (61543L / (s == 0L ? 1L : s) + 210L);
            short j = (short) (151 % (p == 0 ? 1 : p) / 229);
            if (o == 0) {
                o = 1;
            }
            int i1 = 89 % o * 58445;
            long l3 = (54043L + v) % 21469L;
            long l4 = n + 94 - 31970;
            if (x == 0L) {
                x = 1L;
            }
            long l5 = l3 - l4 % (55L % x - 25706L);
            int i2 = (140 - n) * 48871 + c * 1713 % 35172;
            if (h == 0) {
                h = 1;
            }
            int m = 28 / h / 37316 / (f * 20 + 25931);
            int i3 = 41 / (l2 == 0 ? (short) 1 : l2) - 48;
            short s2 = (short) (34232 % (m == 0 ? 1 : m) % 41495);
            long l6 = 65102 + p + 9191 - (157L + t) * 152L;
            if (n == 0) {
                n = 1;
            }
            long l7 = l6 + (18531 / n + 43156);
            if (b == '\0') {
                b = '\u0001';
            }
            short g = (short) (b * 16746 / 23);
            if (m == 0) {
                m = 1;
            }
            int m1 = 41183 / m - 40 + i * 3 * 28550;
            if (l2 == 0) {
                l2 = 1;
            }
            int i4 = l2 * 210 - 26447;
            char b1 = (char) (((a == '\0' ? '\u0001' : a) + 1630 - 208)
                    * (131 % (p == 0 ? 1 : p) / 54510 % ((49036 - p) % 63300)));
            long l8 = 22 % (a == '\0' ? '\u0001' : a) * 17901;
            t = (179 - q + 93) * ((33 - g) * 35);
            f = (char) (int) (64754L + t - 86L);
            int i5 = (q + 27773) % 27257;
            if (j == 0) {
                j = 1;
            }
            l2 = (short) (i5 % (8443 / j % 3));
            long l9 = g * 204 % 108;
            short j1 = (short) ((p + 20040) * 13206 * (42958 - f + 90));
            int o1 = (int) ((49841L + s) * 53L);
            short h1 = (short) (15 / (p == 0 ? 1 : p) % 254 / (38702 * m1 * 25571) * (m1 * 24270 + 22));
            long x1 = (l2 + 129) % 108;
            int n1 = 233 / (p == 0 ? 1 : p) / 219;
            int i6 = (172 / (j1 == 0 ? (short) 1 : j1) + 46) % (h1 + 21457 + 234);
            if (n1 == 0) {
                n1 = 1;
            }
            u = i6 * (3 / n1 / 482);
            long l10 = 59397L - x1 + 144L;
            if (k == 0) {
                k = 1;
            }
            short i7 = (short) (int) (l10 + (39 / k - 42991));
            if (p == 0) {
                p = 1;
            }
            int i8 = 9453 / p * 45494;
            char d = (char) (60218 / (b1 == '\0' ? '\u0001' : b1) / 49514);
            int i9 = (31 - r1) / 124;
            if (b1 == '\0') {
                b1 = '\u0001';
            }
            int i10 = i9 * ((b1 + 16) / 6518);
            if (e == '\0') {
                e = '\u0001';
            }
            long l11 = i10 + (89 % e + 126);
            long s3 = 77L * u % 54461L * (j1 * 224 % 7378);
            c = (char) (int) (131L % (u == 0L ? 1L : u) / 204L);
            if (r1 == 0) {
                r1 = 1;
            }
            int i11 = 7899 / r1 % 189;
            short k1 = (short) (int) (140L - t - 236L);
            h1 = (short) (int) (i7 + 228 - 29329 - (33896L / (u == 0L ? 1L : u) + 30325L));
            int i12 = 159 % (k1 == 0 ? (short) 1 : k1) + 251;
            g = (short) (h1 * 18979 / 62320);
            int n2 = 14 % (o1 == 0 ? 1 : o1) % 213 * (47 - m1 - 16556);
            int i13 = 10 % (a == '\0' ? '\u0001' : a) / 15791;
            if (i7 == 0) {
                i7 = 1;
            }
            char c2 = (char) (i13 + 7 / i7 / 42);
            short g1 = (short) (g - 1);
            short h2 = g;
            char b2 = (char) (245 % (n2 == 0 ? 1 : n2) % 14603);
            u -= 1L;
            short s4 = (short) (int) u;
            if (s3 == 0L) {
                s3 = 1L;
            }
            char e1 = (char) (int) ((k1 + 56 - 41) * (23869L % s3 / 167L) % (15584 / (l2 == 0 ? (short) 1 : l2) / 2761));
            short i14 = (short) (int) (244L - v - 22328L);
            int q1 = 9858 % (d == '\0' ? '\u0001' : d) - 32886;
            long l12 = 55289 / (d == '\0' ? '\u0001' : d) * 3;
            if (b2 == '\0') {
                b2 = '\u0001';
            }
            int p1 = (b2 + 31601) / 103;
            if (e1 == '\0') {
                e1 = '\u0001';
            }
            int i15 = 27238 / e1 % 16;
            char e2 = (char) (13505 / (c == '\0' ? '\u0001' : c) + 107 + i15 - (197 - c) % 61416);
            char c3 = (char) (60953 / (h2 == 0 ? (short) 1 : h2) % 24169);
            long l13 = 139 / (g1 == 0 ? (short) 1 : g1) + 16602;
            short k2 = (short) (k1 + 1);
            int i16 = 30770 - g1 + 181;
            if (m1 == 0) {
                m1 = 1;
            }
            char c4 = (char) (i16 + (15622 % m1 - 49400) + (36182 + d) * 60);
            int i17 = 57840 / (p1 == 0 ? 1 : p1) / 248;
            int i18 = 55525 * o1 % 71;
            r = i17 - (201 % (q1 == 0 ? 1 : q1) - 167) * i18;
            long w = 92 / (i14 == 0 ? (short) 1 : i14) * 94 - 24723 / (f == '\0' ? '\u0001' : f) * 21790;
            char b3 = (char) (f * 219 - 23125);
            if (n2 == 0) {
                n2 = 1;
            }
            long s5 = 27696 % n2 / 172 % ((63116 - g1) * 135);
            if (b3 == '\0') {
                b3 = '\u0001';
            }
            int i19 = (86 - b3) / 108;
            t = (29863 - e2) / 63120 - (59227L + x1 - 44302L);
            int n3 = (i14 + 67) * 33818;
            char d1 = (char) (int) ((130L - w) % 5233L - f * 7806 / 49417 + (80L - t) * 33484L);
            if (h2 == 0) {
                h2 = 1;
            }
            int i20 = 24655 % h2 + 102;
            u = (61543 + 35368 * d1) / (171 / (f == '\0' ? '\u0001' : f) + 19) + i20;
            int o2 = 55819 % (c == '\0' ? '\u0001' : c) * 200;
            long l14 = 20330L + s5 + 84L;
            if (s5 == 0L) {
                s5 = 1L;
            }
            long s6 = l14 % (6367L % s5 % 43891L);
            long l15 = (k2 + 229) % 8142 * ((d1 + 98) % 11);
            long l16 = 20746L / (u == 0L ? 1L : u) - 216L;
            int i21 = (int) (209 % (r == 0 ? 1 : r) * 161 + l16);
            w = (d1 + 157) % 53402 * ((6986L + x1) * 13577L);
            short s7 = (short) (int) (8555L + w + 61192L);
            short k3 = (short) (21364 - k2 + 18563);
            long l17 = (2839L + u) / 81L;
            if (p1 == 0) {
                p1 = 1;
            }
            j1 = (short) (int) (l17 - (33495 / p1 - 36036));
            int i22 = (39805 * i14 + 226) / (n3 * 214 - 47941);
            short g2 = (short) (int) (49592 + o2 - 127 + (127L - w) * 103L % (105L + s6 + 40L));
            int i23 = 40 / (q1 == 0 ? 1 : q1) * 98;
            t = 43322L - s6 - 31637L;
            if (q1 == 0) {
                q1 = 1;
            }
            v = 9379 / q1 + 153;
            int i24 = i14 * 13564 / 5 * ((k3 + 27) / 97);
            char c5 = (char) (int) ((54142L - v) % 19158L);
            int i25 = 28 / (l2 == 0 ? (short) 1 : l2) * 46995;
            long l18 = 97 / (r == 0 ? 1 : r) * 43710;
            n3 = (148 - g2) * 36678;
            int i26 = n3 + 19495 - 14463 + (58121 + c - 51205);
            if (o2 == 0) {
                o2 = 1;
            }
            short h3 = (short) (13603 / o2 % 26040);
            int i27 = (int) (53L % (t == 0L ? 1L : t) - 161L);
            int q2 = (int) (49281 - f - 47 + (215L + t - 3641L));
            int p2 = 33127 * q2 % 1694;
            h3 = (short) ((h3 + 17627) % 17318);
            char c6 = (char) ((71 - p2) % 30942);
            char c7 = (char) (20374 % (e2 == '\0' ? '\u0001' : e2) / 7149);
            int i28 = (35 - c7) * 83;
            if (a == '\0') {
                a = '\u0001';
            }
            char c8 = (char) (i28 * (41320 % a % 78));
            int i29 = (120 - j1) % 47000;
            short i30 = (short) ((55 % (p2 == 0 ? 1 : p2) - 62142) * i29);
            f = (char) (int) (33995L * s6 + 0L);
            short s8 = (short) ((220 - n3) / 43762);
            long l19 = 21951L * u - 112L + 38 / (k3 == 0 ? (short) 1 : k3) % 218
                    - 65775 % (h3 == 0 ? (short) 1 : h3) / 9931;
            g2 = (short) (37137 * e2 - 104);
            if (d1 == '\0') {
                d1 = '\u0001';
            }
            long l20 = 86 / d1 + 50953;
            if (s6 == 0L) {
                s6 = 1L;
            }
            char a1 = (char) (int) (l20 * (26L / s6 + 17L));
            long l21 = (15496L * v - 34638L) / (f + 160 - 40130);
            int i31 = (int) (239L / (x1 == 0L ? 1L : x1) / 47470L);
            int i32 = 172 - i30 - 35;
            if (a1 == '\0') {
                a1 = '\u0001';
            }
            int i33 = i32 + (45634 / a1 - 35451);
            if (c7 == '\0') {
                c7 = '\u0001';
            }
            char e3 = (char) (i33 + (191 / c7 - 183));
            char c9 = (char) (g2 + 3840 - 133);
            u = l2 + 227 + 16373;
            long v1 = (118 - h3) / 44 - (p2 + 93) / 173;
            h = (short) (int) (65408L * v1 / 98L);
            int o3 = (int) ((3209L + x1) / 1910L + (26 - h - 39769) % (36891L * t * 183L));
            if (i30 == 0) {
                i30 = 1;
            }
            int i34 = 237 / i30 % 37393;
            if (o3 == 0) {
                o3 = 1;
            }
            a = (char) (i34 + (200 / o3 + 218));
            short i35 = (short) ((38856 - f) / 121);
            d = (char) (227 - p2 + 59017);
            long l22 = (q2 + 15827) * 81 / (28363L * u * 64820L);
            char c10 = (char) (23803 / (h == 0 ? (short) 1 : h) + 252 - (j1 * 8799 - 55952));
            int i36 = (23 % (g2 == 0 ? (short) 1 : g2) + 34901) * (j1 + 31186 - 4067);
            if (q2 == 0) {
                q2 = 1;
            }
            long s9 = 24414 / q2 / 2525;
            char b4 = (char) (h * 132 * 43);
            long w1 = 65621 / (f == '\0' ? '\u0001' : f) / 233;
            if (b4 == '\0') {
                b4 = '\u0001';
            }
            int i37 = b4 * 195 * 62665;
            long s10 = (189L + s9) / 110L;
            if (w1 == 0L) {
                w1 = 1L;
            }
            long l23 = 16L / w1 + 28634L;
            if (e3 == '\0') {
                e3 = '\u0001';
            }
            int i38 = (int) (l23 % (61232 / e3 % 22474));
            t = 4499 / (g2 == 0 ? (short) 1 : g2) + 55741;
            int o4 = (34 - j1) / 47490 / ((f + 6897) * 8137) / (58465 * g2 % 42852);
            char c11 = (char) (r + 16820 + 22);
            long l24 = (d + 250) / 48;
            if (v1 == 0L) {
                v1 = 1L;
            }
            char c12 = (char) (int) (l24 - 193L / v1 * 251L);
            u = 29072L / (t == 0L ? 1L : t) * 2146L;
            long w2 = (r + 133) % 12355;
            q = (int) (33446L * t / 23128L - (i35 * 6252 + 49494));
            v = 5562L * u % 31L;
            if (o4 == 0) {
                o4 = 1;
            }
            int i39 = 172 / o4 + 5510;
            short s11 = (short) (int) (61505 / (k3 == 0 ? (short) 1 : k3) * 44000 % (22528L - v + 59683L));
            char c13 = (char) ((136 - d) % 132 % ((a == '\0' ? '\u0001' : a) * 7 + 184));
            short s12 = (short) (227 % (k3 == 0 ? (short) 1 : k3) - 26587);
            int i40 = 64206 % (q == 0 ? 1 : q) * 38207;
            long l25 = 55L / (u == 0L ? 1L : u) - 134L;
            if (s10 == 0L) {
                s10 = 1L;
            }
            long x2 = l25 / (27744L / s10 / 3391L);
            b = (char) ((8709 - f) * 125);
            short s13 = (short) ((1039 - q) * 32380);
            char c14 = (char) ((b == '\0' ? '\u0001' : b) * 46 % 25231);
            long s14 = (52522 + h) * 32323;
            char c15 = (char) (int) ((23942 - (a == '\0' ? '\u0001' : a)) * 53806 % (175L % (x2 == 0L ? 1L : x2) % 230L)
                    * (20274L * w2 % 59908L));
            int i41 = c14 * 91 * 74;
            char c16 = (char) (k3 * 219 / 73);
            int i42 = (int) ((52863L + u) % 99L);
            long l26 = (34341 + p2) / 193;
            l2 = (short) (22515 % (b == '\0' ? '\u0001' : b) % 26878);
            char e4 = (char) ((230 - (b == '\0' ? '\u0001' : b)) * 30704 / (b * 166 / 26));
            long l27 = k3 + 1944 + 61460;
            if (s14 == 0L) {
                s14 = 1L;
            }
            short j2 = (short) (int) (l27 + 116L % s14 % 48116L);
            int i43 = 6667 - h - 235;
            long l28 = 215L % (u == 0L ? 1L : u) + 18L;
            char c17 = (char) (c14 + 1);
            long s15 = l28 / (c14 == '\0' ? '\u0001' : c14);
            int i44 = (int) ((99L + u) % 250L);
            g2 = (short) (int) (66L + w2 + 34789L - (40808 - d + 3524));
            p = 54428 / (i35 == 0 ? (short) 1 : i35) - 160;
            int o5 = (33570 + d) % 198;
            if (s15 == 0L) {
                s15 = 1L;
            }
            long l29 = 16466L / s15 - 23991L;
            n3 = (int) (115 % (d == '\0' ? '\u0001' : d) % 158 + l29);
            if (o5 == 0) {
                o5 = 1;
            }
            int i45 = 253 / o5 % 48164 % ((19219 - f) % 26);
            if (x2 == 0L) {
                x2 = 1L;
            }
            int i46 = (int) (32793L % x2 - 20109L);
            int i47 = 58 % (n3 == 0 ? 1 : n3) + 45712;
            if (e4 == '\0') {
                e4 = '\u0001';
            }
            long l30 = 4532 % e4 % 20316 - i35 * 42 / 8944;
            char f1 = (char) (int) ((52210L - u) / 223L);
            int i48 = q * 86 % 34417;
            int i49 = (23392 - g2) % 129;
            long l31 = ((a == '\0' ? '\u0001' : a) + 45023) / 39403 + i49;
            n = n3 + 1;
            int m2 = (int) ((124L + v) * 17261L - n3);
            short s16 = (short) (7666 / (k3 == 0 ? (short) 1 : k3) - 9125);
            x = (12364 - l2) % 37012;
            long l32 = 57371 * i35 - 126;
            if (j2 == 0) {
                j2 = 1;
            }
            e = (char) (2304 / j2 * 231);
            int i50 = 47941 % (m2 == 0 ? 1 : m2) * 35;
            j1 = (short) ((15757 % (n == 0 ? 1 : n) + 52236) * i50);
            f = (char) (f1 - 1);
            c = (char) (f1 % (24803 / (e == '\0' ? '\u0001' : e) + 60982) * ((n + 47) / 18632));
            int i51 = 27109 / (l2 == 0 ? (short) 1 : l2) / 116;
            if (k3 == 0) {
                k3 = 1;
            }
            int i52 = i51 % (172 % k3 * 84);
            int i53;
            if (a == '\0') {
                i53 = 1;
            } else {
                i53 = a;
            }
            i53 += 71;
            int i54 = i53 * 41397;
            r = 45 / (m2 == 0 ? 1 : m2) - 55099;
            int i55 = (j1 + 28907) % 132;
            u = (201 - l2) % 16;
            long l33 = (j1 * 76 + 18) % ((32415 - q) / 50322);
            s = (l2 + 22512) / 4773 / (i35 * 115 + 54553);
            t = (90L + s) / 9419L;
            int i56 = m2 - 1;
            short s17 = (short) m2;
            v = (q + 22252) / 41885;
        }
    }
}
