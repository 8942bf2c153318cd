import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step: turns the readable data sources (src/main/data/NAME.txt) into the binary assets the
 * program reads (NAME), in mojo.DataReader's encoding, and paints the placeholder images they name.
 * Run as: java tools/AssetEncoder.java SOURCE_DIR ASSET_DIR
 *
 * A source is a list of tokens; '#' starts a comment. A type word sets how the numbers after it
 * are written, until the next type word:
 *   b byte, s short, i int, x fixed 16.16 (decimals allowed), v var-int (LEB128), z boolean
 *   (one byte 0/1), rgb three bytes R G B.
 * "text" writes a string (u16 length + modified UTF-8). S[ .. ], I[ .. ], B[ .. ], T[ .. ] write
 * a u16 count and then shorts, ints, bytes or strings. bits N V writes the N-bit field V in
 * ceil(N/8) bytes, lowest bit first. align pads to a multiple of 4. repeat N .. end repeats.
 * Objects of the "game" container: object TYPE [LABEL] starts the next object (the header of
 * types is written first); at N checks that the next object gets index N; fillto N repeats the
 * last object until the next index is N; ref LABEL|N writes an object index as a short.
 * Images (written as PNG files beside the assets):
 *   png NAME W H starts a page; rect PAGE X Y W H ARGB ["word"] writes an atlas entry (page, x, y, w,
 *   h as shorts) and fills it on the current page; glyphs PAGE X Y CW CH PERROW "chars" writes one
 *   entry per character, in cells of CW x CH, each with the character drawn from the machine's
 *   monospaced font; image NAME W H ARGB ["word"] writes a whole PNG of one colour.
 *   charmap N FIRST writes N glyph pairs (0, FIRST + k) as shorts.
 * Sounds: wav NAME HZ MS writes a WAV file of a plain tone.
 */
public class AssetEncoder {
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DataOutputStream out = new DataOutputStream(bytes);
    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> objects = new ArrayList<>();
    private final Map<String, Integer> labels = new HashMap<>();
    private final Map<String, BufferedImage> images = new LinkedHashMap<>();
    private final Map<String, byte[]> sounds = new LinkedHashMap<>();
    private BufferedImage page;
    private final File assetDir;

    AssetEncoder(File assetDir) {
        this.assetDir = assetDir;
    }

    public static void main(String[] args) throws IOException {
        File assetDir = new File(args[1]);
        assetDir.mkdirs();
        File[] sources = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        for (File source : sources) {
            String name = source.getName().replaceFirst("\\.txt$", "");
            AssetEncoder encoder = new AssetEncoder(assetDir);
            try {
                encoder.encode(Files.readString(source.toPath(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException(source + ": " + e.getMessage() + " near token " + encoder.pos, e);
            }
            encoder.write(name);
        }
    }

    private void encode(String text) throws IOException {
        tokenize(text);
        // Labels may be referenced before their object: collect them first.
        int index = 0;
        for (int i = 0; i < tokens.size(); i++) {
            if (tokens.get(i).equals("object")) {
                if (i + 2 < tokens.size() && isLabel(tokens.get(i + 2))) {
                    labels.put(tokens.get(i + 2), index);
                }
                index++;
            } else if (tokens.get(i).equals("fillto")) {
                index = Integer.parseInt(tokens.get(i + 1));
            }
        }
        run(tokens.size());
        endObject();
    }

    private static boolean isLabel(String token) {
        return Character.isLetter(token.charAt(0)) && !KEYWORDS.contains(token);
    }

    private static final List<String> KEYWORDS = List.of("b", "s", "i", "x", "v", "z", "rgb", "bits",
            "align", "repeat", "end", "object", "at", "fillto", "ref", "png", "rect", "glyphs", "image",
            "charmap", "wav", "S[", "I[", "B[", "T[", "]");

    private void run(int stop) throws IOException {
        String type = "i";
        while (pos < stop) {
            String t = tokens.get(pos++);
            switch (t) {
                case "b": case "s": case "i": case "x": case "v": case "z": case "rgb":
                    type = t;
                    break;
                case "bits": {
                    int n = integer(next());
                    int v = integer(next());
                    for (int k = 0; k < (n + 7) / 8; k++) {
                        out.writeByte((int) (v >> (8 * k)));
                    }
                    break;
                }
                case "align":
                    while (out.size() % 4 != 0) {
                        out.writeByte(0);
                    }
                    break;
                case "repeat": {
                    int n = integer(next());
                    int start = pos, end = matchingEnd(start);
                    for (int k = 0; k < n; k++) {
                        pos = start;
                        run(end);
                    }
                    pos = end + 1;
                    break;
                }
                case "object":
                    endObject();
                    types.add(integer(next()));
                    if (pos < stop && isLabel(tokens.get(pos))) {
                        pos++;
                    }
                    break;
                case "at": {
                    int n = integer(next());
                    if (types.size() - 1 != n) {
                        throw new IllegalStateException("object index is " + (types.size() - 1) + ", not " + n);
                    }
                    break;
                }
                case "fillto": {
                    int n = integer(next());
                    endObject();
                    byte[] last = objects.get(objects.size() - 1);
                    int lastType = types.get(types.size() - 1);
                    while (objects.size() < n) {
                        objects.add(last);
                        types.add(lastType);
                    }
                    break;
                }
                case "ref": {
                    String r = next();
                    out.writeShort(labels.containsKey(r) ? labels.get(r) : integer(r));
                    break;
                }
                case "S[": case "I[": case "B[": case "T[": {
                    int end = pos;
                    while (!tokens.get(end).equals("]")) {
                        end++;
                    }
                    out.writeShort(end - pos);
                    String elementType = t.equals("S[") ? "s" : t.equals("I[") ? "i" : "b";
                    while (pos < end) {
                        String e = next();
                        if (t.equals("T[")) {
                            out.writeUTF(string(e));
                        } else {
                            value(elementType, e);
                        }
                    }
                    pos++;
                    break;
                }
                case "png": {
                    String name = string(next());
                    int w = integer(next()), h = integer(next());
                    page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    images.put(name, page);
                    break;
                }
                case "rect": {
                    int[] r = shorts(5);
                    int argb = integer(next());
                    fill(page, r[1], r[2], r[3], r[4], argb, optionalWord(stop));
                    break;
                }
                case "glyphs": {
                    int pg = integer(next()), x0 = integer(next()), y0 = integer(next());
                    int cw = integer(next()), ch = integer(next()), perRow = integer(next());
                    String chars = string(next());
                    for (int k = 0; k < chars.length(); k++) {
                        int x = x0 + (k % perRow) * cw, y = y0 + (k / perRow) * ch;
                        for (int v : new int[] {pg, x, y, cw, ch}) {
                            out.writeShort(v);
                        }
                        fill(page, x, y, cw, ch, 0, chars.substring(k, k + 1));
                    }
                    break;
                }
                case "image": {
                    String name = string(next());
                    int w = integer(next()), h = integer(next()), argb = integer(next());
                    String word = optionalWord(stop);
                    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                    fill(image, 0, 0, w, h, argb, word);
                    images.put(name, image);
                    break;
                }
                case "wav": {
                    String name = string(next());
                    int hz = integer(next()), ms = integer(next());
                    sounds.put(name, tone(hz, ms));
                    break;
                }
                case "charmap": {
                    int n = integer(next()), first = integer(next());
                    for (int k = 0; k < n; k++) {
                        out.writeShort(0);
                        out.writeShort(first + k);
                    }
                    break;
                }
                default:
                    if (t.startsWith("\"")) {
                        out.writeUTF(string(t));
                    } else {
                        value(type, t);
                    }
            }
        }
    }

    private int matchingEnd(int from) {
        int depth = 0;
        for (int k = from; k < tokens.size(); k++) {
            String t = tokens.get(k);
            if (t.equals("repeat")) {
                depth++;
            } else if (t.equals("end") && depth-- == 0) {
                return k;
            }
        }
        throw new IllegalStateException("repeat without end");
    }

    private int[] shorts(int n) throws IOException {
        int[] r = new int[n];
        for (int k = 0; k < n; k++) {
            r[k] = integer(next());
            out.writeShort(r[k]);
        }
        return r;
    }

    private void value(String type, String t) throws IOException {
        switch (type) {
            case "b": out.writeByte(integer(t)); break;
            case "s": out.writeShort(integer(t)); break;
            case "i": out.writeInt(integer(t)); break;
            case "x": out.writeInt((int) Math.round(Double.parseDouble(t) * 65536)); break;
            case "z": out.writeByte(integer(t) != 0 ? 1 : 0); break;
            case "rgb": {
                int c = integer(t);
                out.writeByte(c >> 16);
                out.writeByte(c >> 8);
                out.writeByte(c);
                break;
            }
            default: {
                long v = integer(t) & 0xffffffffL;
                do {
                    int low = (int) (v & 0x7f);
                    v >>>= 7;
                    out.writeByte(v != 0 ? low | 0x80 : low);
                } while (v != 0);
            }
        }
    }

    /** Paints a solid rectangle, or (colour 0) a character in white on a clear cell. */
    private static void fill(BufferedImage image, int x, int y, int w, int h, int argb, String word) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        if (argb != 0) {
            g.setColor(new Color(argb, true));
            g.fillRect(x, y, w, h);
        }
        if (word != null) {
            g.setFont(new Font(Font.MONOSPACED, Font.BOLD, argb == 0 ? h * 4 / 5 : Math.max(8, Math.min(h / 3, w / Math.max(1, word.length())))));
            FontMetrics m = g.getFontMetrics();
            Color c = new Color(argb, true);
            boolean dark = argb == 0 || c.getRed() + c.getGreen() + c.getBlue() < 384;
            g.setColor(dark ? Color.WHITE : Color.BLACK);
            g.drawString(word, x + (w - m.stringWidth(word)) / 2, y + (h - m.getHeight()) / 2 + m.getAscent());
        }
        g.dispose();
    }

    /** A WAV file (16-bit mono PCM, 22050 Hz) of a sine tone. */
    private static byte[] tone(int hz, int ms) {
        int samples = 22050 * ms / 1000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(22050).putInt(44100).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int k = 0; k < samples; k++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * k / 22050) * 8000));
        }
        return b.array();
    }

    private void endObject() {
        if (types.size() > objects.size()) {
            objects.add(bytes.toByteArray());
            bytes.reset();
        }
    }

    private void write(String name) throws IOException {
        byte[] data = bytes.toByteArray();
        if (!types.isEmpty()) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream header = new DataOutputStream(all);
            header.writeInt(types.size());
            for (int type : types) {
                header.writeShort(type);
            }
            for (byte[] object : objects) {
                all.write(object);
            }
            data = all.toByteArray();
        }
        if (data.length > 0) {
            Files.write(new File(assetDir, name).toPath(), data);
        }
        for (Map.Entry<String, byte[]> e : sounds.entrySet()) {
            File file = new File(assetDir, e.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), e.getValue());
        }
        for (Map.Entry<String, BufferedImage> e : images.entrySet()) {
            File file = new File(assetDir, e.getKey());
            file.getParentFile().mkdirs();
            ImageIO.write(e.getValue(), "png", file);
        }
    }

    private String next() {
        return tokens.get(pos++);
    }

    /** The quoted word that may end a shape before stop, or null. */
    private String optionalWord(int stop) {
        return pos < stop && tokens.get(pos).startsWith("\"") ? string(next()) : null;
    }

    private static int integer(String t) {
        if (t.startsWith("0x") || t.startsWith("-0x")) {
            return (int) Long.parseLong(t.replace("0x", ""), 16);
        }
        if (t.startsWith("0b")) {
            return (int) Long.parseLong(t.substring(2), 2);
        }
        return (int) Long.parseLong(t);
    }

    private static String string(String t) {
        return t.substring(1, t.length() - 1).replace("\\n", "\n").replace("\\q", "\"").replace("\\\\", "\\");
    }

    private void tokenize(String text) {
        int k = 0, n = text.length();
        while (k < n) {
            char c = text.charAt(k);
            if (Character.isWhitespace(c)) {
                k++;
            } else if (c == '#') {
                while (k < n && text.charAt(k) != '\n') {
                    k++;
                }
            } else if (c == '"') {
                int end = text.indexOf('"', k + 1);
                tokens.add(text.substring(k, end + 1));
                k = end + 1;
            } else {
                int start = k;
                while (k < n && !Character.isWhitespace(text.charAt(k))) {
                    k++;
                }
                tokens.add(text.substring(start, k));
            }
        }
    }
}
