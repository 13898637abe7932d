/*
 * Growable float, int and double arrays that append values without boxing and double their
 * capacity when full. Callers may read the backing array `a` up to count `n` directly, or take a
 * trimmed copy with toArray.
 */
package worldmap;

import java.util.Arrays;

/** Tiny growable primitive buffers (no per-value boxing). */
final class Buf {
    private Buf() { }

    static final class F {
        float[] a = new float[256];
        int n;
        void add(double v) {
            // Capacity doubles from 256, so the starting length is never zero and doubling always
            // grows it.
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = (float) v;
        }
        void add(double x, double y, double z) {
            add(x);
            add(y);
            add(z);
        }
        void add(double x, double y) {
            add(x);
            add(y);
        }
        void add(double x, double y, double z, double w) {
            add(x);
            add(y);
            add(z);
            add(w);
        }
        void addAll(F o) {
            // Grows at most once, to the exact need or to double the capacity, whichever is
            // larger.
            ensure(n + o.n);
            System.arraycopy(o.a, 0, a, n, o.n);
            n += o.n;
        }
        void ensure(int c) {
            if (c > a.length) a = Arrays.copyOf(a, Math.max(c, a.length * 2));
        }
        /**
         * The copy is trimmed to `n`, so later adds do not change it.
         */
        float[] toArray() { return Arrays.copyOf(a, n); }
    }

    static final class I {
        int[] a = new int[256];
        int n;
        void add(int v) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }
        void add(int x, int y) {
            add(x);
            add(y);
        }
        void add(int x, int y, int z) {
            add(x);
            add(y);
            add(z);
        }
        void addAllOffset(I o, int off) {
            if (n + o.n > a.length) a = Arrays.copyOf(a, Math.max(n + o.n, a.length * 2));
            // Each copied value is shifted by `off`; for example, values 0,1,2 with off 4 become
            // 4,5,6.
            for (int i = 0; i < o.n; i++) a[n + i] = o.a[i] + off;
            n += o.n;
        }
        int[] toArray() { return Arrays.copyOf(a, n); }
    }

    static final class D {
        double[] a = new double[64];
        int n;
        void add(double v) {
            if (n == a.length) a = Arrays.copyOf(a, n * 2);
            a[n++] = v;
        }
        double get(int i) { return a[i]; }
        /**
         * Needs n > 0, or the index -1 throws.
         */
        double last() { return a[n - 1]; }
        double[] toArray() { return Arrays.copyOf(a, n); }
    }
}
