// Stand-in for Minecraft 1.20.1's Resource (SRG member names), written from the mod's callers:
// one resource of a pack, opened as a stream or a UTF-8 reader over its real bytes.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Resource {
    /** Opens the resource's bytes (IoSupplier<InputStream> in vanilla). */
    @FunctionalInterface
    public interface Opener {
        InputStream open() throws IOException;
    }

    private final Opener opener;

    public Resource(String sourcePackId, Opener opener) {
        this.opener = opener;
    }

    /** open */
    public InputStream m_215507_() throws IOException { return opener.open(); }

    /** openAsReader */
    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
