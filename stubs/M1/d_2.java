// Stand-in for Firebase Installations: c is the persisted installation, kept in one file (F()).
package M1;

import java.io.File;

public final class d_2 {
    public static final class Persisted {
        private final File file;

        public Persisted(File file) {
            this.file = file;
        }

        public File F() {
            return file;
        }
    }

    public final Persisted c;

    public d_2(File file) {
        this.c = new Persisted(file);
    }
}
