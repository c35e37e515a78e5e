/*
 * Stand-in for the online services the app calls and cannot reach: the map and traffic tile
 * servers. Each tile is drawn for its request and written as a 256x256 PNG with java.util.zip.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Parses z/x/y from a tile path and returns a 256x256 RGBA PNG drawn from those numbers alone.
 * Where a real tile server's map tiles show the land's features, each map tile here is one plain
 * colour with a one-pixel border. Each traffic or incidents tile shows one diagonal band whose
 * place and colour follow only x, y and z, not any real traffic.
 */
final class Tiles {
    private static final Pattern TILE = Pattern.compile(".*/([^/]*)/([^/]*)/([^/]*)\\.png");
    private static final int SIZE = 256;
    private static final int MAX_ZOOM = 22;
    private static final int LAND = 0xFFF2EFE9;
    private static final int BORDER = 0xFFC9C2B6;
    private static final int[] TRAFFIC = {0xE0F5A623, 0xE0E8412C, 0xE09B1B1B};
    private static final int BAND_WIDTH = 10;

    private Tiles() {
    }

    /** Map tiles: land with the tile's border. Traffic tiles: transparent with one coloured diagonal band. */
    static byte[] tile(String path) {
        Matcher matcher = TILE.matcher(path);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Expected .../{z}/{x}/{y}.png: " + path);
        }
        int z = Integer.parseInt(matcher.group(1));
        int x = Integer.parseInt(matcher.group(2));
        int y = Integer.parseInt(matcher.group(3));
        if (z < 0 || z > MAX_ZOOM || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) {
            throw new IllegalArgumentException("No tile " + z + "/" + x + "/" + y);
        }
        boolean traffic = path.contains("traffic") || path.contains("incidents");
        int offset = (x * 37 + y * 61) % SIZE;
        int[] pixels = new int[SIZE * SIZE];
        for (int row = 0; row < SIZE; row++) {
            for (int column = 0; column < SIZE; column++) {
                boolean edge = row == 0 || column == 0 || row == SIZE - 1 || column == SIZE - 1;
                boolean band = Math.floorMod(column - row - offset, SIZE) < BAND_WIDTH;
                pixels[row * SIZE + column] = !traffic ? (edge ? BORDER : LAND)
                        : band ? TRAFFIC[(x + y + z) % TRAFFIC.length] : 0;
            }
        }
        return png(pixels);
    }

    private static byte[] png(int[] argb) {
        try {
            byte[] raw = new byte[SIZE * (1 + SIZE * 4)];
            int at = 0;
            for (int i = 0; i < argb.length; i++) {
                if (i % SIZE == 0) {
                    raw[at++] = 0; // filter type of the row: none
                }
                int pixel = argb[i];
                raw[at++] = (byte) (pixel >> 16);
                raw[at++] = (byte) (pixel >> 8);
                raw[at++] = (byte) pixel;
                raw[at++] = (byte) (pixel >>> 24);
            }
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(rows)) {
                deflater.write(raw);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerOut = new DataOutputStream(header);
            headerOut.writeInt(SIZE);
            headerOut.writeInt(SIZE);
            headerOut.write(new byte[] {8, 6, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", rows.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
