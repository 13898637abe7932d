/*
 * Checks that each registered asset path resolves from the classpath root to a resource that
 * ImageIO can decode into an image.
 */
package block;

import static org.junit.Assert.*;

import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class AssetRegistryTest {

    /** Every preset, as the pickers and Import from IDE read it, is a PNG on the classpath. */
    @Test
    public void everyPresetIsABundledImage() throws Exception {
        for (AssetRegistry.AssetEntry a : AssetRegistry.getAll()) {
            // The leading slash makes the lookup start at the classpath root, not the block
            // package. A missing resource gives null and fails with the path as its message.
            try (InputStream in = AssetRegistry.class.getResourceAsStream("/" + a.path())) {
                assertNotNull(a.path(), in);
                // ImageIO.read returns null when no reader recognises the bytes, so a file that is
                // present but is not an image also fails.
                assertNotNull(a.path(), ImageIO.read(in));
            }
        }
    }
}
