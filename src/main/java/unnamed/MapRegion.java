package unnamed;

public final class MapRegion implements GameConstants {

    static int renderMode;
    private static int[] pixelBuffer = Client.frameBounds;
    private static GraphicsPainter renderer;
    /**
     * Maps this class's rotation codes 0 to 7 to the rotation index that renderer.drawRegion
     * expects.
     */
    private static int[] rotationMap = { 0, 2, 1, 3, 5, 7, 4, 6 };
    private int format;
    int tileCount;
    private short[] primaryColours;
    private short[] secondaryColours;
    private byte[] shadeX;
    private byte[] shadeY;
    private int vertexCount;
    private short[] vertexStart;
    private int faceCount;
    private short[] faceX;
    private short[] faceY;
    private short[] faceVertex;
    private byte[] faceFlags;
    private int edgeCount;
    private short[] edgeStart;
    private int cornerCount;
    private byte[] cornerX;
    private byte[] cornerY;
    private short[] cornerColour;
    private byte[] cornerType;
    private byte[] cornerFlags;
    private ImageHolder[] sprites;
    private ImageHolder[][] spriteGrid;
    private int overlayDepth;
    private int[] overlayStart;
    private byte[] overlayData;
    private int overlayCount;
    private int[][] overlayPalettes;
    private int regionId;
    private static int[] scratch = new int[1024];
    static int currentPlane = -1;
    private static int clipX;
    private static int clipY;

    static void setRenderer(GraphicsPainter painter) {
        renderer = painter;
    }


    MapRegion() {
    }

    MapRegion(int regionId) {
        this.regionId = regionId;
        // Each region takes two adjacent resource entries: the even one holds the tile layout and
        // the odd one holds the overlay image data, for example region 3 uses entries 14 and 15.
        loadTiles(8 + (regionId << 1));
        loadOverlays(8 + (regionId << 1) + 1);
        // Height maps are prebuilt only for indexed formats, and only when the region has no
        // tileFlags entry or the entry has bit 1 set.
        if (regionId >= Client.tileFlags.length
                || (Client.tileFlags[regionId] & 1) != 0) {
            if (format != 0) {
                buildHeightMaps(0, -1, -1, false, true);
            }
        }
    }

    final void releaseData() {
        primaryColours = null;
        secondaryColours = null;
        shadeX = null;
        shadeY = null;
        vertexStart = null;
        faceX = null;
        faceY = null;
        faceVertex = null;
        faceFlags = null;
        edgeStart = null;
        cornerX = null;
        cornerY = null;
        cornerColour = null;
        cornerType = null;
        cornerFlags = null;
        sprites = null;
        spriteGrid = null;
        overlayStart = null;
        overlayData = null;
        overlayPalettes = null;
    }

    /**
     * Reads every table from one stream in a fixed order, so the read order must match the
     * resource layout. Any read failure is swallowed, leaving the fields that had not been reached
     * yet at their defaults.
     */
    private void loadTiles(int entry) {
        try {
            PackedResourceStream stream = new PackedResourceStream(entry);
            format = stream.read() & 0xff;
            tileCount = stream.readLEShort() & 0xffff;

            if (format == 0) {
                primaryColours = Client.readShorts(stream, tileCount, null, 0);
                secondaryColours = Client.readShorts(stream, tileCount, null,
                        0);
            }

            shadeX = new byte[tileCount];
            shadeY = new byte[tileCount];
            stream.read(shadeX, 0, tileCount);
            stream.read(shadeY, 0, tileCount);

            this.vertexCount = stream.readLEShort() & 0xffff;
            // Holds prefix sums of the one-byte face counts per tile, so tile t owns faces
            // vertexStart[t] up to vertexStart[t + 1]. Counts 3, 2 and 4 give 0, 3, 5, 9.
            vertexStart = new short[this.vertexCount + 1];
            vertexStart[0] = 0;
            int vSum = 0;
            for (int v = 1; v <= this.vertexCount; v++) {
                vSum += stream.read() & 0xff;
                vertexStart[v] = (short) vSum;
            }

            faceCount = stream.readLEShort() & 0xffff;
            faceX = Client.readShorts(stream, faceCount, null, 0);
            faceY = Client.readShorts(stream, faceCount, null, 0);
            faceVertex = new short[faceCount];
            faceFlags = new byte[faceCount];
            for (int f = 0; f < faceCount; f++) {
                faceVertex[f] = (short) (stream.read() & 0xff);
            }
            stream.read(faceFlags, 0, faceCount);
            for (int f = 0; f < faceCount; f++) {
                // Bits 0x40, 0x80 and 0x10 of the flags give bits 8, 9 and 10 of the face's vertex
                // index, while the low three bits stay the face's rotation.
                faceVertex[f] += (faceFlags[f] & 0xc0) << 2 | (faceFlags[f] & 0x10) << 6;
            }

            edgeCount = stream.readLEShort() & 0xffff;
            // Prefix offsets into the corner arrays, built the same way as vertexStart, so edge e
            // owns corners edgeStart[e] up to edgeStart[e + 1].
            edgeStart = new short[edgeCount + 1];
            edgeStart[0] = 0;
            int eSum = 0;
            for (int ed = 1; ed <= edgeCount; ed++) {
                eSum += stream.read() & 0xff;
                edgeStart[ed] = (short) eSum;
            }

            cornerCount = stream.readLEShort() & 0xffff;
            cornerX = new byte[cornerCount];
            cornerY = new byte[cornerCount];
            cornerColour = new short[cornerCount];
            cornerType = new byte[cornerCount];
            cornerFlags = new byte[cornerCount];
            stream.read(cornerX, 0, cornerCount);
            stream.read(cornerY, 0, cornerCount);
            for (int cIdx = 0; cIdx < cornerCount; cIdx++) {
                cornerColour[cIdx] = (short) (stream.read() & 0xff);
            }
            stream.read(cornerType, 0, cornerCount);
            stream.read(cornerFlags, 0, cornerCount);
            for (int cIdx = 0; cIdx < cornerCount; cIdx++) {
                // The corner colour gets the same high bits from its flags as faceVertex does,
                // which turns it into a tile index that drawPiece passes to drawTile.
                cornerColour[cIdx] += (cornerFlags[cIdx] & 0xc0) << 2 | (cornerFlags[cIdx] & 0x10) << 6;
            }
            stream.close();
        } catch (Exception readException) {
        }
    }

    /**
     * Format 1 regions carry palettes and packed pixel data for decodeTile. Other formats load one
     * ready image from the entry instead.
     */
    private void loadOverlays(int entry) {
        try {
            if (format == 1) {
                PackedResourceStream stream = new PackedResourceStream(entry);
                overlayDepth = stream.read() & 0xff;
                int kind = stream.read() & 0xff;
                int paletteCount = stream.read() & 0xff;
                overlayCount = paletteCount;
                int paletteSize = stream.read() & 0xff;
                overlayPalettes = new int[paletteCount][];
                for (int p = 0; p < paletteCount; p++) {
                    overlayPalettes[p] = new int[paletteSize];
                    switch (kind) {
                        case 5:
                            int k;
                            short[] ss = Client.readShorts(stream, paletteSize,
                                    null, 0);
                            for (k = 0; k < paletteSize; k++) {
                                short s;
                                int colour;
                                // 63519 is treated as a transparent key and maps to a fixed colour
                                // in place of the RGB565 expansion.
                                if (((s = ss[k]) & 0xffff) == 63519) {
                                    colour = 16711935;
                                } else {
                                    // Expands RGB565 to opaque ARGB by shifting each channel into
                                    // its 8-bit slot, without replicating the low bits; 0xffff
                                    // gives 0xfff8fcf8.
                                    colour = (0xff000000
                                            | (s & 0xf800) << 8
                                            | (s & 0x7e0) << 5
                                            | (s & 0x1f) << 3
                                    );
                                }
                                overlayPalettes[p][k] = colour;
                            }
                            break;
                        case 129:
                            for (k = 0; k < paletteSize; k++) {
                                overlayPalettes[p][k] = stream.readLEInt();
                            }

                            break;
                        default:
                            break;
                    }
                }
                // Per-tile offsets into overlayData, with an extra final entry holding the total
                // so tile t spans overlayStart[t] up to overlayStart[t + 1].
                overlayStart = new int[tileCount + 1];
                int total = 0;
                for (int t = 0; t < tileCount; t++) {
                    overlayStart[t] = total;
                    total += stream.readLEShort() & 0xffff;
                }
                overlayStart[tileCount] = total;
                overlayData = new byte[total];
                stream.read(overlayData, 0, total);
                stream.close();

            } else {
                sprites = new ImageHolder[1];
                sprites[0] = PackedResourceStream.readEntryObject(entry);
            }
        } catch (Exception ex) {
        }
    }

    private static int transformRotation(int rotation, int mode) {
        // Rotation values 0 to 3 are two independent flip bits, so any mode just XORs in. Values 4
        // to 7 have swapped axes, so the mode's x and y flips act on the other bit, and a mode
        // with bit 4 toggles all three bits.
        if ((rotation & 0x4) == 0) {
            return rotation ^ mode;
        }
        if ((mode & 0x1) != 0) {
            rotation ^= 0x2;
        }
        if ((mode & 0x2) != 0) {
            rotation ^= 0x1;
        }
        if ((mode & 0x4) != 0) {
            rotation ^= 0x7;
        }
        return rotation;
    }

    /**
     * Draws one corner piece of an edge: the corner's stored tile is placed at its offset, with
     * the corner rotation composed with the caller's rotation.
     */
    final void drawPiece(int edge, int offset, int x, int y, int rotation) {
        int index = edgeStart[edge] + offset;
        drawTile((cornerColour[index] & 0xffff), (x + cornerX[index]),
                (y + cornerY[index]), (transformRotation(
                        cornerFlags[index] & 0x7, rotation)));
    }

    /**
     * Each face of the tile is placed at its offset. When flags hold a flip or swap, the offset is
     * mirrored using the face's own size so the piece stays inside the tile.
     */
    final void drawTile(int tile, int x, int y, int flags) {
        int count = vertexStart[tile + 1] - vertexStart[tile];
        for (int v = 0; v < count; v++) {
            int vi = v;
            MapRegion self = this;
            int idx = self.vertexStart[tile] + vi;
            int fx = self.faceX[idx];
            int fy = self.faceY[idx];
            int vertex = self.faceVertex[idx] & 0xffff;
            int ff = self.faceFlags[idx] & 0x7;
            if ((flags & 0x7) != 0) {
                int sxv;
                int syv;
                if ((ff & 0x4) == 0) {
                    sxv = self.shadeX[vertex] & 0xff;
                    syv = self.shadeY[vertex] & 0xff;
                } else {
                    // A face whose rotation has bit 4 set is drawn transposed, so its width and
                    // height swap before mirroring.
                    sxv = self.shadeY[vertex] & 0xff;
                    syv = self.shadeX[vertex] & 0xff;
                }
                if ((flags & 0x1) != 0) {
                    fx = -fx - sxv;
                }
                if ((flags & 0x2) != 0) {
                    fy = -fy - syv;
                }

                // The axis swap runs after both flips, so the order of these three steps decides
                // the final placement.
                if ((flags & 0x4) != 0) {
                    int tmp = fx;
                    fx = -fy - syv;
                    fy = tmp;
                }
                ff = transformRotation(ff, flags);
            }
            int rot = ff;
            int py = y + fy;
            int px = x + fx;
            MapRegion region = self;
            if (renderMode == 0) {
                ImageHolder image = null;
                int primary = 0;
                int secondary = 0;
                int shadeXv = region.shadeX[vertex] & 0xff;
                int shadeYv = region.shadeY[vertex] & 0xff;
                if (region.format == 0) {
                    if (region.sprites == null) {
                        continue;
                    }
                    image = region.sprites[0];
                    primary = region.primaryColours[vertex] & 0xffff;
                    secondary = region.secondaryColours[vertex] & 0xffff;
                } else {
                    if (region.spriteGrid != null && region.spriteGrid[0] != null) {
                        image = region.spriteGrid[0][vertex];
                    }
                    if (image == null) {
                        int[] pal = region.decodeTile(vertex, rot, 0);
                        if ((rot & 0x4) == 0) {
                            renderer.drawRGB(pal, shadeXv, px, py, shadeXv,
                                    shadeYv);
                        } else {
                            renderer.drawRGB(pal, shadeYv, px, py, shadeYv,
                                    shadeXv);
                        }
                        continue;
                    }
                }
                if (region.regionId == 0) {

                    if (Actor.isValidSlot(vertex)) {
                        int actor;
                        if ((actor = Actor.getSpriteIndex(vertex, currentPlane)) >= 0) {
                            int dx = 0;
                            int dy = 0;
                            if (actor >= 41 && actor < 44) {
                                dx = -10;
                                if ((rot & 0x1) != 0) {
                                    dx = 10;
                                }
                                dy = 8;
                            }
                            Client.animations[1].drawTile(actor, px + dx,
                                    py + dy, rot);
                        }
                        continue;
                    }
                    if (vertex >= 131 && vertex <= 132) {
                        Client.animations[3].drawPiece(vertex - 131,
                                Client.frameCounter
                        % Client.animations[3].getFaceCount(vertex - 131), px, py, (rot == 1 ? 0 : 1));
                        continue;
                    }
                    if (vertex == 133) {
                        Client.animations[3].drawPiece(1, Client.frameCounter % Client.animations[3].getFaceCount(1), px, py, 0);
                        continue;
                    }
                }
                if (image != null) {
                    renderer.drawRegion(image, primary, secondary, shadeXv,
                            shadeYv, rotationMap[rot], px, py, 20);
                }
            } else if (renderMode != 2 && renderMode == 1) {
                int shadeXv = region.shadeX[vertex] & 0xff;
                int shadeYv = region.shadeY[vertex] & 0xff;
                if ((rot & 0x4) != 0) {
                    int tmp = shadeXv;
                    shadeXv = shadeYv;
                    shadeYv = tmp;
                }
                // Out of mode 1 only the bounds are collected: the shared pixelBuffer is grown to
                // cover this face, which renderTile then returns as the tile's extent.
                if (region.regionId != 0 || Client.mapSource == null
                        || Actor.getSpriteIndex(vertex, currentPlane) < 0) {
                    Client.blendPixels(pixelBuffer, pixelBuffer, Client.sampleShade
                            (Client.shadeTable, px, py, shadeXv, shadeYv));
                }
            }
        }
    }

    final int[] renderTile(int tile, int ignored, int rotation) {
        // The extreme start values let the first blend set real bounds; they are assumed to act as
        // an empty box before any face is added.
        Client.fillPixels(pixelBuffer, 1073741824, 1073741824, -1073741824,
                -1073741824);
        int savedMode = renderMode;
        // renderMode is swapped to the bounds mode for this call and restored afterwards, because
        // drawTile reads the static field.
        renderMode = 1;
        drawTile(tile, 0, 0, rotation);
        renderMode = savedMode;
        return pixelBuffer;
    }

    final int getFaceCount(int i) {
        return edgeStart[i + 1] - edgeStart[i];
    }

    final int getFaceType(int i, int j) {
        return cornerType[edgeStart[i] + j] & 0xff;
    }

    final int getFaceColour(int i, int j) {
        return cornerColour[edgeStart[i] + j] & 0xff;
    }

    private void buildHeightMaps(int plane, int fromIndex, int toIndex, boolean reset, boolean all) {
        // Builds one prerendered image per palette and tile, so drawTile can reuse spriteGrid[0]
        // and not decode each time.
        if (spriteGrid == null) {
            spriteGrid = new ImageHolder[overlayCount][];
        }
        int maxTile = tileCount - 1;
        int overlayTotal = overlayCount;
        for (int overlay = 0; overlay < overlayTotal; overlay++) {
            if (spriteGrid[overlay] == null) {
                spriteGrid[overlay] = new ImageHolder[tileCount];
            }
            for (int t = 0; t <= maxTile; t++) {
                ImageHolder[] row = spriteGrid[overlay];
                int overlayIdx = overlay;
                int tileIdx = t;
                MapRegion self = this;
                row[tileIdx] = (CharMap.createTile(self.decodeTile(tileIdx, 0, overlayIdx),
                        (self.shadeX[tileIdx] & 0xff),
                        (self.shadeY[tileIdx] & 0xff), 256));
            }
        }
    }

    // Decodes one tile's pixels into the shared scratch buffer, rotated/flipped by the given mode.
    private int[] decodeTile(int tile, int rotation, int paletteIdx) {
        // decodeTile returns the shared static scratch buffer, so each call overwrites the last
        // result and the caller must use it before decoding again.
        int sx = shadeX[tile] & 0xff;
        int sy = shadeY[tile] & 0xff;
        int[] palette = overlayPalettes[paletteIdx];
        int[] buffer = scratch;
        int shadeA = sx;
        int shadeB = sy;
        if ((rotation & 0x4) != 0) {
            shadeA = sy;
            shadeB = sx;
        }
        int rowShade = shadeB;
        int colShade = shadeA;
        clipX = shadeA;
        clipY = rowShade;
        int depth = overlayDepth;
        byte[] data = overlayData;
        int dataStart = overlayStart[tile];
        int rot = rotation;
        int wrapSrc = shadeA;
        int minX = Math.max(0, 0);
        int minY = Math.max(0, 0);
        int w;
        int h;
        // Rotations with bit 4 set swap axes, so the output width and height trade places.
        if ((rot & 0x4) != 0) {
            w = sy;
            h = sx;
        } else {
            w = sx;
            h = sy;
        }
        int endX = Math.min(clipX, w);
        int endY = Math.min(clipY, h);
        int spanX = endX - minX;
        int spanY = endY - minY;
        if (spanX > 0 && spanY > 0) {
            int srcStart = 0;
            int skipStep = 0;
            int rowCount = 0;
            int dstStart = 0;
            int dstRowJump = 0;
            int dstStep = 0;
            // For each rotation, the destination start, per-pixel step and row jump walk the
            // output in an order that reads the source in row order. Rotations 4 to 7 step by
            // whole rows.
            switch (rot) {
                case 0:
                    dstStart = minY * wrapSrc + minX;
                    dstRowJump = wrapSrc - spanX;
                    dstStep = 1;
                    srcStart = minY * sx + minX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                case 1:
                    dstStart = minY * wrapSrc + minX + spanX - 1;
                    dstRowJump = wrapSrc + spanX;
                    dstStep = -1;
                    srcStart = minY * sx + sx - minX - spanX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                case 2:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX;
                    dstRowJump = -wrapSrc - spanX;
                    dstStep = 1;
                    srcStart = (sy - minY - spanY) * sx + minX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                case 3:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX + spanX - 1;
                    dstRowJump = -wrapSrc + spanX;
                    dstStep = -1;
                    srcStart = (sy - minY - spanY) * sx + sx - minX - spanX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                case 4:
                    dstStart = minY * wrapSrc + minX + spanX - 1;
                    dstRowJump = -spanY * wrapSrc - 1;
                    dstStep = wrapSrc;
                    srcStart = (sy - minX - spanX) * sx + minY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                case 5:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX + spanX - 1;
                    dstRowJump = spanY * wrapSrc - 1;
                    dstStep = -wrapSrc;
                    srcStart = (sy - minX - spanX) * sx + sx - minY - spanY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                case 6:
                    dstStart = minY * wrapSrc + minX;
                    dstRowJump = -spanY * wrapSrc + 1;
                    dstStep = wrapSrc;
                    srcStart = minX * sx + minY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                case 7:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX;
                    dstRowJump = spanY * wrapSrc + 1;
                    dstStep = -wrapSrc;
                    srcStart = minX * sx + sx - minY - spanY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                default:
                    break;
            }
            // runLen is the number of pixels drawn per row, equal to spanX for rotations 0 to 3
            // and spanY for 4 to 7.
            int runLen = sx - skipStep;
            switch (depth) {
                // Bit-packed palette indices, 1 to 8 bits each; only opaque colours are written.
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24: {
                    // Depth codes 17 to 24 give index widths of 1 to 8 bits, for example depth 20
                    // gives 4-bit indices with mask 15.
                    int bitWidth = depth - 17 + 1;
                    int mask = (1 << bitWidth) - 1;
                    int bitPos = srcStart * bitWidth;
                    int bytePos = dataStart + (bitPos >> 3);
                    int bitsLeft = 8 - (bitPos & 0x7);
                    // The first byte is pre-shifted so its unread bits sit just above bitsLeft;
                    // each index is then read as (bitBuf >> bitsLeft) & mask, so bitsLeft counts
                    // the bits still unread below the window. The byte is sign-extended here, but
                    // only the low bits reach the mask.
                    int bitBuf = data[bytePos++] << bitsLeft - bitWidth;
                    int dst = dstStart;
                    int rowIdx = 0;
                    while (true) {
                        int rowCount1 = 0;
                        while (rowCount1 < runLen) {
                            bitsLeft -= bitWidth;
                            if (bitsLeft < 0) {
                                bitsLeft += 8;
                                bitBuf = bitBuf << 8 | (data[bytePos++] & 0xff);
                            }
                            int val;
                            // Only negative palette entries are written, that is colours with the
                            // top bit set, so a 0xff000000-based colour is drawn and a zero entry
                            // leaves the pixel already in the scratch buffer.
                            if ((val = palette[bitBuf >> bitsLeft & mask]) < 0) {
                                buffer[dst] = val;
                            }
                            rowCount1++;
                            dst += dstStep;
                        }
                        if (++rowIdx >= rowCount) {
                            break;
                        }
                        dst += dstRowJump;
                        // Skipped source pixels are consumed by moving the bit cursor back
                        // skipStep indices in one step instead of reading them one by one.
                        bitsLeft -= bitWidth * skipStep;
                        if (bitsLeft < 0) {
                            // A negative bitsLeft is a deficit of whole bytes plus a remainder;
                            // for example bitsLeft -11 advances bytePos by 1 and leaves bitsLeft
                            // at 8 - 3 = 5.
                            bytePos += Math.abs(bitsLeft) >> 3;
                            bitsLeft = -(Math.abs(bitsLeft) & 0x7) + 8;
                            // The window is rebuilt from the byte before the cursor and the one at
                            // it, so indices that straddle a byte boundary stay readable.
                            bitBuf = ((data[bytePos - 1] & 0xff) << 8 | (data[bytePos++] & 0xff))
                                    << bitsLeft - bitWidth;
                        }
                    }
                    break;
                }
                // Run-length encoded palette indices: a token with the high bit set repeats the next index.
                case 50: {
                    int skip = skipStep;
                    int remaining = srcStart;
                    int rowsLeft = rowCount;
                    int step = dstStep;
                    int rowJump = dstRowJump;
                    int dst = dstStart;
                    int rowLen = runLen;
                    int src = dataStart;
                    int colour = 0;
                    int pending = -1;
                    int ec;
                    // The stream is first walked past srcStart pixels without drawing; if a repeat
                    // run crosses that point, pending keeps how many of its pixels are left, minus
                    // one.
                    while (remaining > 0) {
                        int tok;
                        if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                            colour = data[src++] & 0xff;
                            int run = tok & 0x7f;
                            ec = run + 1;
                            if (ec > remaining) {
                                // pending is stored as count minus one, so -1 means no run is
                                // carried over and 0 means one pixel is left.
                                pending = run - remaining;
                                remaining = 0;
                            } else {
                                pending = -1;
                                remaining -= ec;
                            }
                        } else {
                            pending = -1;
                            --remaining;
                        }
                    }
                    int rowIdx = 0;
                    while (true) {
                        ec = rowLen;
                        // A run carried over from the skip or the previous row is drawn first,
                        // clipped to the row length, and what does not fit stays in pending for
                        // the next row.
                        if (pending >= 0) {
                            int cnt;
                            if ((cnt = pending + 1) > rowLen) {
                                pending -= rowLen;
                                cnt = rowLen;
                                ec = 0;
                            } else {
                                ec = rowLen - cnt;
                                pending = -1;
                            }
                            int c = palette[colour];
                            while (cnt > 0) {
                                buffer[dst] = c;
                                cnt--;
                                dst += step;
                            }
                        }
                        while (ec > 0) {
                            int tok;
                            if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                                colour = data[src++] & 0xff;
                                int run = tok & 0x7f;
                                int runCount = run + 1;
                                if (runCount > ec) {
                                    pending = run - ec;
                                    runCount = ec;
                                    ec = 0;
                                } else {
                                    ec -= runCount;
                                    pending = -1;
                                }
                                int c = palette[colour];
                                while (runCount > 0) {
                                    buffer[dst] = c;
                                    runCount--;
                                    dst += step;
                                }
                            } else {
                                buffer[dst] = palette[tok];
                                dst += step;
                                pending = -1;
                                ec--;
                            }
                        }
                        if (++rowIdx >= rowsLeft) {
                            break;
                        }
                        dst += rowJump;
                        int cnt;
                        // Between rows, skipStep source pixels are skipped; a carried run covers
                        // pending + 1 of them and only the rest are read from the stream. If the
                        // run is longer than the skip, its remainder goes on into the next row.
                        if ((cnt = skip - (pending + 1)) > 0) {
                            do {
                                int tok;
                                if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                                    colour = data[src++] & 0xff;
                                    int run = tok & 0x7f;
                                    int runCount = run + 1;
                                    if (runCount > cnt) {
                                        pending = run - cnt;
                                        cnt = 0;
                                    } else {
                                        pending = -1;
                                        cnt -= runCount;
                                    }
                                } else {
                                    pending = -1;
                                    cnt--;
                                }
                            } while (cnt > 0);
                        } else {
                            // The carried run alone covers the whole skip, so it is only shortened
                            // by the skip length.
                            pending -= skip;
                        }
                    }
                    break;
                }
                // Run-length encoded with literal runs: a token without the high bit is followed by that many indices.
                case 51:
                    // This format is decoded only while renderMode is 0; in other modes the
                    // scratch buffer is returned without being written.
                    if (renderMode == 0) {
                        int skip = skipStep;
                        int remaining = srcStart;
                        int rowsLeft = rowCount;
                        int step = dstStep;
                        int rowJump = dstRowJump;
                        int dst = dstStart;
                        int rowLen = runLen;
                        int src = dataStart;
                        int colour = 0;
                        int pending = -1;
                        boolean plain = false;
                        int tok;
                        int ec;
                        while (remaining > 0) {
                            if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                                colour = data[src++] & 0xff;
                                int run = tok & 0x7f;
                                ec = run + 1;
                                if (ec > remaining) {
                                    pending = run - remaining;
                                    remaining = 0;
                                } else {
                                    pending = -1;
                                    remaining -= ec;
                                }
                            } else if ((ec = tok + 1) > remaining) {
                                pending = tok - remaining;
                                // A literal run cut by the start offset has its skipped indices
                                // stepped over here, and plain records that the pending pixels are
                                // inline indices and not one repeated colour.
                                src += remaining;
                                remaining = 0;
                                plain = true;
                            } else {
                                pending = -1;
                                remaining -= ec;
                                src += ec;
                            }
                        }
                        int rowIdx = 0;
                        while (true) {
                            ec = rowLen;
                            int runCount;
                            int c;
                            if (pending >= 0) {
                                int cnt;
                                if ((cnt = pending + 1) > rowLen) {
                                    pending -= rowLen;
                                    cnt = rowLen;
                                    ec = 0;
                                } else {
                                    ec = rowLen - cnt;
                                    pending = -1;
                                }
                                // With plain set, the pending pixels are read one by one from the
                                // data, so src must stay at the next literal index and not just
                                // after a colour byte.
                                if (plain) {
                                    while (cnt > 0) {
                                        buffer[dst] = palette[data[src++] & 0xff];
                                        cnt--;
                                        dst += step;
                                    }
                                } else {
                                    c = palette[colour];
                                    while (cnt > 0) {
                                        buffer[dst] = c;
                                        cnt--;
                                        dst += step;
                                    }
                                }
                            }
                            while (ec > 0) {
                                if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                                    colour = data[src++] & 0xff;
                                    int run = tok & 0x7f;
                                    runCount = run + 1;
                                    if (runCount > ec) {
                                        pending = run - ec;
                                        runCount = ec;
                                        ec = 0;
                                    } else {
                                        ec -= runCount;
                                        pending = -1;
                                    }
                                    c = palette[colour];
                                    while (runCount > 0) {
                                        buffer[dst] = c;
                                        runCount--;
                                        dst += step;
                                    }
                                    plain = false;
                                } else {
                                    plain = true;
                                    if ((runCount = tok + 1) > ec) {
                                        pending = tok - ec;
                                        runCount = ec;
                                        ec = 0;
                                    } else {
                                        ec -= runCount;
                                        pending = -1;
                                    }
                                    while (runCount > 0) {
                                        buffer[dst] = palette[data[src++] & 0xff];
                                        runCount--;
                                        dst += step;
                                    }
                                }
                            }
                            if (++rowIdx >= rowsLeft) {
                                break;
                            }
                            dst += rowJump;
                            int cnt;
                            if ((cnt = skip - (pending + 1)) > 0) {
                                do {
                                    // While skipping, a repeat token's low seven bits and a
                                    // literal token both mean a run of tok + 1, so both share the
                                    // count below. Literal bytes are not stepped over here, so
                                    // skipped literal runs are measured only by their token.
                                    if (((tok = data[src++] & 0xff) & 0x80) != 0) {
                                        colour = data[src++] & 0xff;
                                        tok &= 0x7f;
                                    }
                                    if ((runCount = tok + 1) > cnt) {
                                        pending = tok - cnt;
                                        cnt = 0;
                                    } else {
                                        pending = -1;
                                        cnt -= runCount;
                                    }
                                } while (cnt > 0);
                            } else {
                                pending -= skip;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return buffer;
    }
}
