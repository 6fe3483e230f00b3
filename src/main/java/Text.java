/*
 * Loads text.properties from the classpath on the first get and caches it. Each index is looked up
 * as a decimal key, and an index with no entry gives null.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's texts, read once from text.properties: one entry a line with its index.
 */
public final class Text {
    public static Properties entries;

    public static final String get(int index) {
        if (entries == null) {
            Properties loaded = new Properties();
            try {
                InputStream in = Text.class.getResourceAsStream("/text.properties");
                loaded.load(in);
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("text.properties cannot be read: " + e);
            }
            // entries is assigned only after a complete load, so a failed read leaves it null and
            // the next call tries again.
            entries = loaded;
        }
        return entries.getProperty(String.valueOf(index));
    }
}
