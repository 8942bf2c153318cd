/*
 * Lays out and measures text with a bitmap font decoded by readFrom, which must run first.
 * readFrom builds charSet, whose index order is the glyph index: base characters up to
 * baseCharCount, then accented uppercase, then accented lowercase from accentedCharStart.
 * glyphIndex turns a character into such an index or a packed base-plus-accent pair, and kerning
 * adjusts the spacing of glyph pairs. getGlyphs resolves the texture page and hands out a
 * TextBlock whose text goes to layoutText, which writes glyph quads into one static scratch buffer
 * shared by every instance and uploads them into the block, while measureWidth and measureRun add
 * up the same advances without emitting anything.
 */
package mojo;

/**
 * Bitmap font with kerning and composed accented glyphs.
 */
public final class TextLayout extends Font {
    /**
     * Scratch size in the same units as neededBytes; it grows in steps of 128 and never shrinks.
     */
    private static int scratchCapacity;
    private static GeometryData scratchData;

    /**
     * Four shorts per atlas rectangle (source x, y, width, height), reached through charMap.
     */
    private short[] glyphData;
    // Character index
    private String charSet, lowerChars, upperChars;
    /**
     * Glyph indices below baseCharCount have their own glyph; accented lowercase characters start
     * at accentedCharStart.
     */
    private int baseCharCount, accentedCharStart;
    private boolean digitsEnabled, accented, upperEnabled, lowerEnabled;
    // Kerning (sparse)
    private int kernFirst, kernLast;
    /**
     * The pairs for one left glyph sit together in kernPairs, each with the right glyph in the low
     * byte and the amount in the high byte.
     */
    private short[] kernIndex, kernPairs;
    // Metrics
    private int ascent, letterSpacing, spaceWidth, leading, lineSpacing;
    /**
     * Read only when their flag bits are set; otherwise they keep their previous value.
     */
    private int accentOffsetX, accentOffsetY, topOffset;
    private String extraChars;
    // Rendering
    private short[] charMap;
    /**
     * Resolved lazily by getGlyphs, together with the page size used for texture coordinates.
     */
    private Bone page;
    private int pageWidth, pageHeight;

    final void layoutText(TextBlock block, char[] chars, int start, int end, int flags) {
        // With only uppercase glyphs enabled, lowercase input is folded to uppercase.
        boolean fold = upperEnabled && !lowerEnabled;
        short[] glyphs = glyphData;

        // lineStep equals getLineHeight.
        int lineY = topOffset, lineStep = ascent + lineY + leading;
        int spaceW = spaceWidth, spacing = letterSpacing;

        // Text alignment: 0x10 = center, 0x02 = right
        int alignShift;
        int blockWidth;
        int maxWidth;
        // alignShift 1 halves the slack to center and 0 keeps all of it to right-align. For
        // example, a block 100 wide whose first line is 60 wide starts at x 20 when centered and
        // at 40 when right-aligned.
        if ((flags & (0x10 | 0x02)) != 0) {
            alignShift = (flags & 0x10) != 0 ? 1 : 0;
            Bounds size = getLayoutSize(chars, end);
            // Offsets are computed only when the layout is taller than ascent; otherwise every
            // line starts at 0.
            if (size.height > ascent) {
                blockWidth = size.width;
                // maxWidth first holds the first line's start x and later becomes the rightmost
                // pen position.
                maxWidth = (blockWidth - measureRun(chars, 0, findLineEnd(chars, 0, end))) >> alignShift;
            } else {
                maxWidth = 0;
                blockWidth = 0;
            }
        } else {
            maxWidth = 0;
            blockWidth = 0;
            alignShift = 0;
        }

        int[] tabs = block.tabStops;
        int tabCount = tabs == null ? 0 : tabs.length;
        int[] colors = block.colors;
        // Without a palette every quad uses 0xFFFFFFFF; with one, entry 0 is the starting color.
        int color = colors == null ? 0xFFFFFFFF : colors[0];

        // Allocate scratch buffer
        int neededBytes = end * (accented ? 2 : 1) * 4;
        // Reserves four units per character, doubled for accented fonts, where one character can
        // emit two quads. For example, end 10 with accents gives 80, which rounds up to 128.
        if (neededBytes > scratchCapacity) {
            if (scratchData == null) {
                scratchData = new GeometryData();
            } else {
                // The old allocation is released before the larger one replaces it.
                scratchData.release();
            }
            int capacity = (neededBytes + 127) & ~127;
            scratchData.allocate(capacity, 578);
            scratchCapacity = capacity;
        }
        GeometryData data = scratchData;

        // minX tracks the leftmost line start so the block width covers every aligned line; for
        // example, lines starting at 20 and 0 with a right edge of 100 give width 100.
        int x = maxWidth;
        int tabIndex = 0;
        // Stays false on the first line, so a newline ending that line advances by lineStep. After
        // a newline it stays true until a later character reaches glyph lookup.
        boolean lineStart = false;
        int bufOff = 0;
        // Letter spacing is added only before the next glyph, so no spacing trails a line or
        // precedes a space.
        int pendingSpacing = 0;
        int minX = x;
        // -1 lies outside any kerning range, so the first glyph after the start, a space or a
        // newline gets no kerning.
        int prevGlyph = -1;

        for (int i = start; i < end; i++) {
            char ch = chars[i];
            if (ch == '\n') {
                // An empty line advances by the empty line height
                lineY += lineStart ? lineSpacing : lineStep;
                // Each following line is realigned using its own measured width. The count passed
                // is the line end minus next; for example, a newline at 5 with the line ending at
                // 12 measures 6 characters.
                if (blockWidth != 0) {
                    int next = i + 1;
                    x = (blockWidth - measureRun(chars, next,
                        findLineEnd(chars, next, end) - i - 1)) >> alignShift;
                } else {
                    x = 0;
                }
                minX = Math.min(minX, x);
                // Kerning, pending spacing and tab stops restart on every line.
                prevGlyph = -1;
                lineStart = true;
                pendingSpacing = 0;
                tabIndex = 0;
            } else if (ch == '\t' && tabIndex < tabCount) {
                x = tabs[tabIndex];
                tabIndex++;
            } else if (ch == '\f') {
                // The next character selects a color from the block's palette
                i++;
                // For example, '\f' followed by '3' selects colors[3]; that color holds for all
                // later quads, across lines, until the next '\f'.
                color = colors[chars[i] - '0'];
            } else {
                int glyph = glyphIndex(ch, fold);
                if (glyph != -1) {
                    // A space only advances the pen and resets kerning and spacing; continue skips
                    // the lineStart update below, so lineStart is cleared here.
                    if (glyph == -2) {
                        x += spaceW;
                        prevGlyph = -1;
                        lineStart = false;
                        pendingSpacing = 0;
                        continue;
                    }
                    int penX = x + pendingSpacing;
                    if (glyph < baseCharCount) {
                        // Kerning moves the glyph itself, and the pen advance follows from the
                        // kerned position.
                        int glyphX = penX + kerning(prevGlyph, glyph);
                        short[] map = charMap;
                        // charMap holds two shorts per glyph: a vertical offset from the line and
                        // an index into glyphData's rectangles.
                        int entry = glyph * 2;
                        short offsetY = map[entry + 0];
                        int src = map[entry + 1] * 4;
                        short srcX = glyphs[src + 0];
                        short srcY = glyphs[src + 1];
                        short gw = glyphs[src + 2];
                        addGlyphQuad(data, bufOff, glyphX, lineY + offsetY, srcX, srcY, gw, glyphs[src + 3], color);
                        // The pen stops at the glyph's right edge; the letter spacing waits in
                        // pendingSpacing.
                        x = glyphX + gw;
                        maxWidth = Math.max(maxWidth, x);
                        bufOff += 4;
                        prevGlyph = glyph;
                        pendingSpacing = spacing;
                    } else {
                        // The packed pair keeps the base glyph in the low 16 bits and the accent
                        // glyph above them.
                        int baseGlyph = glyph & 0xFFFF;
                        int glyphX = penX + kerning(prevGlyph, baseGlyph);
                        short[] map = charMap;
                        int entry = baseGlyph * 2;
                        short offsetY = map[entry + 0];
                        int src = map[entry + 1] * 4;
                        short srcX = glyphs[src + 0];
                        short srcY = glyphs[src + 1];
                        short gw = glyphs[src + 2];
                        short gh = glyphs[src + 3];
                        int glyphY = lineY + offsetY;
                        addGlyphQuad(data, bufOff, glyphX, glyphY, srcX, srcY, gw, gh, color);
                        // Accent glyph centered above the base glyph
                        int accentSrc = charMap[(glyph >> 16) * 2 + 1] * 4;
                        short accentSrcX = glyphs[accentSrc + 0];
                        short accentSrcY = glyphs[accentSrc + 1];
                        short accentW = glyphs[accentSrc + 2];
                        short accentH = glyphs[accentSrc + 3];
                        // For example, a base glyph 10 wide and an accent 4 wide place the accent
                        // at glyphX + 3 plus accentOffsetX. Before accentOffsetY is added, the
                        // accent's bottom edge sits one pixel above the top of the base glyph.
                        addGlyphQuad(data, bufOff + 4,
                            accentOffsetX + glyphX + (gw - accentW) / 2.0F,
                            accentOffsetY + glyphY - accentH - 1,
                            accentSrcX, accentSrcY, accentW, accentH, color);
                        x = glyphX + gw;
                        maxWidth = Math.max(maxWidth, x);
                        // Two quads were written, so the offset advances by eight.
                        bufOff += 8;
                        pendingSpacing = spacing;
                        prevGlyph = baseGlyph;
                    }
                }
                // Unknown characters emit nothing and leave the pen in place, but they still end
                // the empty-line state.
                lineStart = false;
            }
        }

        int width = maxWidth - minX;
        // The last line adds ascent only if its pen ended right of 0. For example, ascent 10,
        // leading 2, topOffset 0 and two non-empty lines give 12 + 10 = 22.
        int height = lineY + (x > 0 ? ascent : 0);
        // Text with no horizontal extent reports zero height.
        int blockHeight = width == 0 ? 0 : height;
        int quads = bufOff / 4;
        block.width = width;
        block.height = blockHeight;
        block.page = page;
        // This equals bufOff: four units per quad.
        block.vertexBytes = quads * 4;
        // Block storage only grows, in multiples of 128. The old range is released before the
        // larger one is taken, and buffer and offset are read again from the new allocation.
        if (block.vertexBytes > block.capacity) {
            block.cursor.release();
            block.capacity = (block.vertexBytes + 127) & ~127;
            block.cursor.allocate(block.capacity);
            block.buffer = block.cursor.getBuffer();
            block.vertexOffset = block.cursor.getOffset();
        }
        // Six indices per quad. With none, nothing is uploaded and TextBlock.refresh skips
        // drawing.
        block.indexCount = quads * 6;
        if (block.indexCount > 0) {
            block.indexBuffer = Level.getQuadIndices(quads);
            block.buffer.upload(data, 0, block.vertexOffset, block.vertexBytes);
        }
    }

    /**
     * Writes one quad with screen corners (x, y) and (x + width, y + height), and texture
     * coordinates that are atlas pixels divided by the page size. For example, srcX 64 and width
     * 16 on a 256-wide page give u from 0.25 to 0.3125. Needs the pageWidth and pageHeight that
     * getGlyphs sets.
     */
    private void addGlyphQuad(GeometryData data, int index, float x, float y,
                              int srcX, int srcY, int width, int height, int color) {
        int pw = pageWidth;
        int ph = pageHeight;
        data.setQuad(index, x, y, x + width, y + height, srcX / (float) pw, srcY / (float) ph, (srcX + width) / (float) pw, (srcY + height) / (float) ph, color);
    }

    /**
     * Returns the negated amount for a left-right glyph pair. It returns 0 when left lies outside
     * kernFirst..kernLast, which is the case for every glyph without a kerning table because
     * kernFirst is then Integer.MAX_VALUE, and also when no pair matches.
     */
    private int kerning(int left, int right) {
        int first = kernFirst;
        if (left >= first && left <= kernLast) {
            // Each index entry holds the pair count in the high byte and the start offset in the low byte
            short entry = kernIndex[left - first];
            int count = entry >> 8, start = entry & 0xFF;
            int n = 0;
            // Scans the left glyph's pairs in order; an unset index entry has count 0 and matches
            // nothing.
            while (n < count) {
                short pair = kernPairs[start + n];
                // Only the low byte is compared, so only right glyph indices 0 to 255 can match.
                if ((pair & 0xFF) == right) {
                    // A positive stored amount shifts the right glyph left; for example, pair
                    // 0x0305 matches glyph 5 and returns -3.
                    return -(pair >> 8);
                }
                n++;
            }
        }
        return 0;
    }

    /**
     * Returns -2 for a space, -1 for an unknown character, the glyph index for a plain
     * character, or for an accented one the base glyph index in the low 16 bits and the
     * accent glyph index above them.
     */
    private int glyphIndex(char ch, boolean fold) {
        // A non-breaking space (0xA0) counts as a space.
        if (ch == ' ' || ch == 0xA0) {
            return -2;
        }
        // lowerChars and upperChars are aligned index for index, so the match position gives the
        // folded character.
        if (fold) {
            int lower = lowerChars.indexOf(ch);
            if (lower != -1) {
                ch = upperChars.charAt(lower);
            }
        }
        // The position in charSet is the glyph index.
        int index = charSet.indexOf(ch);
        if (index == -1) {
            return -1;
        }
        int baseCount = baseCharCount;
        if (index < baseCount) {
            return index;
        }
        int accentedStart = accentedCharStart;
        int offset;
        String bases;
        // Uppercase accented characters sit between baseCharCount and accentedStart and lowercase
        // ones after it. The same offset indexes both base strings and the digit string, so both
        // cases share one table.
        if (index < accentedStart) {
            offset = index - baseCount;
            bases = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU";
        } else {
            offset = index - accentedStart;
            bases = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou";
        }
        char base = bases.charAt(offset);
        // A digit d at the offset gives the accent's glyph index as baseCharCount + d.
        int accent = baseCharCount + "477444200000111116666522220203272210000084776".charAt(offset) - 48;
        // Puts the base index in the low bits and the accent index shifted above it, the packing
        // layoutText unpacks.
        return charSet.indexOf(base) | accent << 16;
    }

    /**
     * For each glyph, adds its width, letterSpacing and kerning, and adds spaceWidth for each
     * space. Accented characters count only their base glyph, and unknown ones add nothing and
     * keep the previous glyph for kerning. Unlike layoutText, this also counts spacing after the
     * last glyph and sends newlines and tabs through glyph lookup. For example, widths 5 and 7
     * with spacing 1 and no kerning give 14.
     */
    @Override
    public final int measureWidth(String text) {
        int count = text.length();
        if (count == 0) {
            return 0;
        }
        int spaceW = spaceWidth, spacing = letterSpacing;
        short[] glyphs = glyphData;
        boolean fold = upperEnabled && !lowerEnabled;
        int width = 0, prevGlyph = -1, i = 0;
        while (i < count) {
            boolean cont = true;
            char ch = text.charAt(i + 0);
            i++;
            // '\f' and the palette digit after it add no width.
            if (ch != 0x0C) {
                int glyph = glyphIndex(ch, fold);
                if (glyph == -1) {
                    continue;
                }
                if (glyph == -2) {
                    cont = false;
                    width += spaceW;
                } else {
                    glyph &= 0xFFFF;
                    width = width +
                        (glyphs[charMap[glyph * 2 + 1] * 4 + 2] + spacing) +
                        kerning(prevGlyph, glyph);
                }
                // A space breaks kerning with the next glyph.
                prevGlyph = !cont ? -1 : glyph;
            } else {
                // Skip the color index that follows
                i++;
            }
        }
        return width;
    }

    /**
     * Same measure as measureWidth over count characters starting at chars[start]; a count of 0
     * returns before any lookup.
     */
    @Override
    public final int measureRun(char[] chars, int start, int count) {
        if (count == 0) {
            return 0;
        }
        int spaceW = spaceWidth, spacing = letterSpacing;
        short[] glyphs = glyphData;
        boolean fold = upperEnabled && !lowerEnabled;
        int i, glyph, width = i = 0, prevGlyph = -1;
        char ch;
        while (i < count) {
            boolean cont = true;
            ch = chars[start + i];
            if (ch != 0x0C) {
                glyph = glyphIndex(ch, fold);
                if (glyph == -1) {
                    i++;
                    continue;
                }
                if (glyph == -2) {
                    cont = false;
                    width += spaceW;
                } else {
                    glyph &= 0xFFFF;
                    width = width +
                        (glyphs[charMap[glyph * 2 + 1] * 4 + 2] + spacing) +
                        kerning(prevGlyph, glyph);
                }
                prevGlyph = !cont ? -1 : glyph;
            } else {
                // Skip the color index that follows
                i++;
            }
            // Shared step; the '\f' branch has already stepped over the color index.
            i++;
        }
        return width;
    }

    /**
     * Decodes a font description field by field. Each optional field is present only when its flag
     * bit is set, so the order of reads must match the stream exactly.
     */
    @Override
    public final void readFrom(DataReader reader) {
        // i starts as the six flag bits and shifts right as each one is consumed: bit 0 is
        // charType, bit 1 lowerUpper, bits 2 to 4 accentOffsetX, accentOffsetY and topOffset, and
        // bit 5 kerning.
        int flags = reader.readBits(6), i = (flags << 1) >> 1;
        // charType 1 switches the alphabets to Cyrillic below.
        int charType = (i & 1) != 0 ? reader.readByte() : 0;
        i >>= 1;
        digitsEnabled = reader.readBoolean();
        accented = reader.readBoolean();
        upperEnabled = reader.readBoolean();
        lowerEnabled = reader.readBoolean();
        boolean lowerUpper = (i & 1) != 0 ? reader.readBoolean() : false;
        i >>= 1;
        extraChars = reader.readString();
        // Metrics
        ascent = reader.readUnsignedByte();
        letterSpacing = reader.readByte();
        spaceWidth = reader.readByte();
        leading = reader.readByte();
        lineSpacing = reader.readByte();
        if ((i & 1) != 0) {
            accentOffsetX = reader.readByte();
        }
        i >>= 1;
        if ((i & 1) != 0) {
            accentOffsetY = reader.readByte();
        }
        i >>= 1;
        if ((i & 1) != 0) {
            topOffset = reader.readByte();
        }
        // Kerning
        kernFirst = Integer.MAX_VALUE;
        if (((i >> 1) & 1) != 0) {
            // kernSize counts every short after it: the entry count, the packed range, the index
            // entries and the pairs.
            int kernSize = reader.readShort();
            int kernTable = reader.readShort();
            i = reader.readShort();
            // The range packs the first and last left glyph as the high and low byte.
            int first = (i >> 8) & 0xFF;
            int last = i & 0xFF;
            short[] index = new short[last - first + 1];
            int offset = 0;
            // Each entry gives a pair count in its high byte and a left glyph in its low byte.
            // Offsets accumulate, so pairs are stored in entry order: glyph 3 with 2 pairs then
            // glyph 7 with 1 give index entries 0x0200 and 0x0102. Offsets must stay below 256 to
            // fit the low byte.
            for (int n = 0; n < kernTable; n++) {
                int entry = reader.readShort();
                int pairCount = entry >> 8;
                index[(entry & 0xFF) - first] = (short) ((pairCount << 8) | offset);
                offset += pairCount;
            }
            // The rest of the block is pairs.
            kernPairs = new short[kernSize - 2 - kernTable];
            reader.readShorts(kernPairs, 0, kernPairs.length);
            kernFirst = first;
            kernLast = last;
            kernIndex = index;
        }
        // Two shorts per glyph.
        charMap = new short[reader.readShort() * 2];
        reader.readShorts(charMap, 0, charMap.length);
        // Build character set
        lowerChars = "abcdefghijklmnopqrstuvwxyz\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb\u00e7\u0105\u0119\u0142\u015f\u0131\u0153";
        upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db\u00c7\u0104\u0118\u0141\u015eI\u0152";
        // Default Latin
        String upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
            lowerChars = "abcdefghijklmnopqrstuvwxyz";
        // Replace with Cyrillic if needed
        if (charType == 1) {
            // For Cyrillic, folding uses only the Cyrillic alphabets, and the local alphabets,
            // which shadow the fields, feed charSet below.
            lowerChars = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f";
            upperChars = "\u0410\u0411\u0412\u0413\u0414\u0415\u0401\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f";
            this.lowerChars = lowerChars;
            this.upperChars = upperChars;
        }
        // Base characters in order: uppercase, lowercase, then Latin letters when a non-Latin set
        // asks for them, digits, and extraChars. This order defines glyph indices, so it must
        // match charMap.
        TextBuilder buffer = new TextBuilder();
        if (upperEnabled) {
            buffer.append(upperChars);
        }
        if (lowerEnabled) {
            buffer.append(lowerChars);
        }
        if (charType != 0 && lowerUpper) {
            if (upperEnabled) {
                buffer.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
            if (lowerEnabled) {
                buffer.append("abcdefghijklmnopqrstuvwxyz");
            }
        }
        if (digitsEnabled) {
            buffer.append("0123456789");
        }
        buffer.append(extraChars);
        baseCharCount = buffer.length;
        // Accented characters follow, in the same order as the base-letter strings in glyphIndex.
        // accentedCharStart is set even without uppercase, and then equals baseCharCount.
        if (accented) {
            if (upperEnabled) {
                buffer.append("\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db");
            }
            accentedCharStart = buffer.length;
            if (lowerEnabled) {
                buffer.append("\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb");
            }
        }
        charSet = buffer.toString();
        // Glyph rectangles come from the inherited atlas.
        glyphData = atlas.rects;
        if (charType == 1) {
            wideCharLimit = Integer.MAX_VALUE;
        }
    }

    /**
     * True when every character is a space or has a glyph after folding. '\f' and the character
     * after it are skipped, and an empty array gives true.
     */
    @Override
    public final boolean canDisplay(char[] chars, int count) {
        boolean fold = upperEnabled && !lowerEnabled;
        for (int i = 0; i < count; i++) {
            char ch = chars[i + 0];
            if (ch == 0x0C) {
                i++;
            } else if (glyphIndex(ch, fold) == -1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int getLeading() {
        return leading;
    }

    /**
     * Height added by a newline that follows another newline.
     */
    @Override
    public final int getEmptyLineHeight() {
        return lineSpacing;
    }

    /**
     * Same value as lineStep in layoutText.
     */
    @Override
    public final int getLineHeight() {
        return topOffset + ascent + leading;
    }

    /**
     * Resolves the texture page once, looked up with charMap[1] (the first glyph's rectangle
     * index), and caches its size for texture coordinates; every block laid out by this font binds
     * that one page. Each call returns a new TextBlock bound to this layout.
     */
    @Override
    public final Unit getGlyphs() {
        if (page == null) {
            page = atlas.getPage(charMap[1]).texture;
            pageWidth = page.width;
            pageHeight = page.height;
        }
        TextBlock block = new TextBlock();
        block.bindLayout(this);
        return block;
    }
}
