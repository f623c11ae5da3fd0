/*
 * Holds one world's map as a concurrent map from packed chunk coordinates to 1024-pixel arrays,
 * one pixel per block. Writers call put or retainOnly, which bump the revision counter and set the
 * dirty flag; readers query single pixels, rectangles or overall bounds. save snapshots the map
 * into a gzip file through a temp file and clears dirty before writing, so a racing put sets it
 * again. load parses a whole file into a side map and merges it only after every entry has been
 * read.
 */
package dev.evvelix.hytale.map;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Per-chunk top-down raster — the in-memory form of one world's map. 32×32 blocks per
 * chunk, exactly one pixel per block.
 *
 * Thread-safe. The {@link #revision()} counter is a monotonic change signal, bumped
 * whenever the stored chunks change.
 *
 * Optionally persistable: {@link #save} / {@link #load} write the raster to a
 * gzip-compressed file. The file is stamped with a format version and a world id; a
 * mismatch loads nothing rather than wrong data.
 */
public final class ChunkRaster {

    /** One analyzed chunk: 1024 pixels + when it was rendered. */
    public record Entry(int[] pixels, long renderedAt) {}

    /** File magic ("TKMP"). */
    private static final int MAGIC = 0x544B_4D50;
    /** Bump on any on-disk format change — old files then fail the check. */
    private static final int FORMAT_VERSION = 2;

    /**
     * 1024 cells for the 32-block chunk edge; put rejects any other array length, and pixelAt
     * indexes the array row-major, by local z then local x.
     */
    public static final int CELLS = MapGeometry.CHUNK_SIZE * MapGeometry.CHUNK_SIZE;

    /**
     * Keyed by key(chunkX, chunkZ); put stores the passed array itself inside the Entry.
     */
    private final Map<Long, Entry> chunks = new ConcurrentHashMap<>();
    private final AtomicLong revision = new AtomicLong();
    /**
     * Set by every change and cleared at the start of save; volatile so that a save on another
     * thread sees the mark left by a put.
     */
    private volatile boolean dirty;

    /**
     * Packs X into the high 32 bits and Z into the low 32; masking Z stops its sign extension from
     * overwriting X. Example: (1, -1) gives 0x00000001FFFFFFFF.
     */
    public static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * The arithmetic shift restores a negative X, and keyZ's int cast keeps only the low 32 bits,
     * so the key for (1, -1) decodes back to 1 and -1.
     */
    public static int keyX(long key) {
        return (int) (key >> 32);
    }

    public static int keyZ(long key) {
        return (int) key;
    }

    public void put(int chunkX, int chunkZ, int[] pixels, long renderedAt) {
        if (pixels.length != CELLS) {
            throw new IllegalArgumentException("chunk raster needs " + CELLS + " pixels, got " + pixels.length);
        }
        // Replacing an existing chunk still counts as a change and bumps the revision.
        chunks.put(key(chunkX, chunkZ), new Entry(pixels, renderedAt));
        revision.incrementAndGet();
        dirty = true;
    }

    /**
     * Drop every chunk that is not in {@code keep} and return how many were dropped.
     * A no-op (no revision bump) when nothing is dropped.
     */
    public int retainOnly(Set<Long> keep) {
        int before = chunks.size();
        chunks.keySet().removeIf(k -> !keep.contains(k));
        int dropped = before - chunks.size();
        // Only an actual drop bumps the revision and sets dirty, so repeating the call with the
        // same keep set does not trigger another save.
        if (dropped > 0) {
            revision.incrementAndGet();
            dirty = true;
        }
        return dropped;
    }

    public Entry get(int chunkX, int chunkZ) {
        return chunks.get(key(chunkX, chunkZ));
    }

    public Entry get(long key) {
        return chunks.get(key);
    }

    public int size() {
        return chunks.size();
    }

    public long revision() {
        return revision.get();
    }

    /**
     * The raw pixel at a world block position, or {@code 0} (transparent) where nothing
     * has been scanned.
     */
    public int pixelAt(long blockX, long blockZ) {
        // Floor division puts negative blocks in the right chunk: block -1 belongs to chunk -1 at
        // local offset 31.
        int cx = MapGeometry.chunkOf(blockX);
        int cz = MapGeometry.chunkOf(blockZ);
        Entry entry = chunks.get(key(cx, cz));
        if (entry == null) {
            return 0;
        }
        // The long multiply keeps cx * 32 from overflowing, and the offset always lands in 0..31.
        // Example: blockX -1 with cx -1 gives -1 - (-32) = 31.
        int lx = (int) (blockX - cx * (long) MapGeometry.CHUNK_SIZE);
        int lz = (int) (blockZ - cz * (long) MapGeometry.CHUNK_SIZE);
        return entry.pixels[lz * MapGeometry.CHUNK_SIZE + lx];
    }

    /** True when any chunk inside the inclusive chunk-coordinate rectangle has a raster. */
    public boolean anyIn(int minCx, int maxCx, int minCz, int maxCz) {
        // Computed in long so a huge rectangle cannot overflow. The check picks the shorter loop:
        // a 100×100 rectangle over 50 stored chunks scans those 50 keys instead of making 10,000
        // lookups.
        long area = (long) (maxCx - minCx + 1) * (maxCz - minCz + 1);
        if (area > chunks.size()) {
            // Fewer chunks than cells in the rect: iterate chunks instead of the rect.
            for (Long k : chunks.keySet()) {
                int x = keyX(k);
                int z = keyZ(k);
                if (x >= minCx && x <= maxCx && z >= minCz && z <= maxCz) {
                    return true;
                }
            }
            return false;
        }
        for (int x = minCx; x <= maxCx; x++) {
            for (int z = minCz; z <= maxCz; z++) {
                if (chunks.containsKey(key(x, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Largest absolute block coordinate any rastered chunk touches. */
    public int maxAbsBlock() {
        int max = 0;
        for (Long k : chunks.keySet()) {
            int x = keyX(k);
            int z = keyZ(k);
            // A chunk spans blocks x*32 to (x+1)*32, and both edges are checked because for a
            // negative x the low edge is farther from zero. Example: x = -2 gives max(64, 32) =
            // 64.
            int bx = Math.max(Math.abs(x * MapGeometry.CHUNK_SIZE), Math.abs((x + 1) * MapGeometry.CHUNK_SIZE));
            int bz = Math.max(Math.abs(z * MapGeometry.CHUNK_SIZE), Math.abs((z + 1) * MapGeometry.CHUNK_SIZE));
            max = Math.max(max, Math.max(bx, bz));
        }
        return max;
    }

    /** Chunk-coordinate bounds {minX, maxX, minZ, maxZ}, or null when empty. */
    public int[] bounds() {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (Long k : chunks.keySet()) {
            int x = keyX(k);
            int z = keyZ(k);
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        // minX keeps its starting value only when no key was seen, which is how the empty case is
        // detected.
        return minX == Integer.MAX_VALUE ? null : new int[] { minX, maxX, minZ, maxZ };
    }

    /** Has anything been rastered that {@link #save} hasn't persisted yet? */
    public boolean isDirty() {
        return dirty;
    }

    /** Persist the raster to {@code file}. Overwrites atomically via a sibling temp file. */
    public void save(Path file, String worldId) throws IOException {
        // The temp file sits next to the target so the final move can stay within one directory.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        dirty = false; // a put() racing the write re-marks it and the next save catches it up
        try (OutputStream raw = Files.newOutputStream(tmp);
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            // Snapshot: a concurrent put() must not tear the iteration below.
            Map<Long, Entry> snapshot = Map.copyOf(chunks);
            // The header is magic, format version, world id and count, in the order load reads
            // them; each entry follows as key, renderedAt, then 1024 ints.
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeUTF(worldId);
            out.writeInt(snapshot.size());
            for (var e : snapshot.entrySet()) {
                out.writeLong(e.getKey());
                out.writeLong(e.getValue().renderedAt());
                for (int p : e.getValue().pixels()) {
                    out.writeInt(p);
                }
            }
        } catch (IOException e) {
            dirty = true; // nothing was persisted — keep the next save trigger alive
            throw e;
        }
        // Reached only after the streams have closed, so the gzip trailer is complete before the
        // rename exposes the file.
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            dirty = true; // the rename failed, so nothing was persisted either
            throw e;
        }
    }

    /**
     * Merge a persisted raster into this one; returns the number of chunks loaded, or
     * {@code -1} when nothing usable was there: no file, unreadable, wrong format
     * version, or written for a different world id. Corrupt files are rejected before
     * any entry is inserted, so a bad file never leaves partial data behind. Merged
     * chunks carry {@code renderedAt = 0}.
     */
    public int load(Path file, String worldId) {
        if (!Files.isRegularFile(file)) {
            return -1;
        }
        try (InputStream raw = Files.newInputStream(file);
                DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw)))) {
            // Short-circuit evaluation stops reading at the first mismatch and returns -1 without
            // touching the map.
            if (in.readInt() != MAGIC || in.readInt() != FORMAT_VERSION || !in.readUTF().equals(worldId)) {
                return -1;
            }
            int count = in.readInt();
            // Rejecting a negative count also keeps the HashMap capacity valid, and the upper
            // limit bounds memory before anything is allocated.
            if (count < 0 || count > 4_000_000) {
                return -1; // an absurd count can only be file corruption
            }
            Map<Long, Entry> loaded = new HashMap<>(count * 2);
            for (int i = 0; i < count; i++) {
                long key = in.readLong();
                // The value is read only to advance the stream; the stored entry gets 0 instead.
                in.readLong(); // stored renderedAt; not carried over
                int[] pixels = new int[CELLS];
                for (int p = 0; p < CELLS; p++) {
                    pixels[p] = in.readInt();
                }
                loaded.put(key, new Entry(pixels, 0L));
            }
            // Loaded entries overwrite existing chunks that share a key, and chunks missing from
            // the file are kept. dirty stays as it was, so a load by itself does not trigger a
            // save.
            chunks.putAll(loaded);
            revision.incrementAndGet();
            return count;
        } catch (IOException | RuntimeException e) {
            // Truncated or corrupt — fail whole.
            return -1;
        }
    }
}
