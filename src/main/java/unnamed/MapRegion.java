/*
 * Loads a sprite bank from packed resources and draws it. The bank has modules, which are
 * rectangular pixel pieces; frames, which are modules placed with offsets and rotations; and
 * animations, which are timed lists of frames. The constructor reads the tables and the pixel
 * source. drawAnimFrame turns an animation step into a frame, and drawFrame passes each module of
 * that frame to the shared GraphicsPainter. A module is drawn as a region of one sheet image, as a
 * prebuilt module image, or as pixels that decodeModule writes into a static scratch buffer.
 * getFrameBounds reuses drawFrame with the static renderMode set to 1, so it grows the shared
 * frameBounds instead of drawing. setRenderer has to be called before any drawing in mode 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MapRegion implements GameConstants {

    /**
     * Shared by every instance. With 0, drawFrame paints modules. With 1, it only merges module
     * rectangles into frameBounds. decodeModule's format 51 branch also decodes only while this is
     * 0.
     */
    static int renderMode;
    /**
     * Holds whatever array Client.frameBounds referred to when this class was initialised, so
     * bounds written here can be seen through Client.
     */
    private static int[] frameBounds = Client.frameBounds;
    private static GraphicsPainter renderer;
    /**
     * Index is the rotation code 0 to 7. Bit 0x1 mirrors horizontally and bit 0x2 flips
     * vertically, which matches how drawFrame mirrors offsets. Codes 4 to 7 are the quarter-turn
     * variants with the axes swapped.
     */
    private static int[] rotationMap = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270,
            Sprite.TRANS_ROT270 };
    /**
     * 0 means one sheet image with per-module source coordinates. 1 means palettes plus packed
     * pixel data for each module.
     */
    private int format;
    int moduleCount;
    /**
     * Source x of each module inside the sheet image. Filled only when format is 0, together with
     * moduleY.
     */
    private short[] moduleX;
    private short[] moduleY;
    /**
     * Read as unsigned bytes, so a module is at most 255 pixels wide. The same holds for
     * moduleHeights.
     */
    private byte[] moduleWidths;
    private byte[] moduleHeights;
    private int frameCount;
    private short[] frameStart;
    private int frameModuleCount;
    private short[] frameModuleX;
    private short[] frameModuleY;
    /**
     * Full module index of each frame module. It is built from a stored byte plus three flag bits,
     * so it can reach 2047.
     */
    private short[] frameModuleIds;
    private byte[] frameModuleFlags;
    private int animCount;
    private short[] animStart;
    private int animFrameCount;
    private byte[] animFrameX;
    private byte[] animFrameY;
    private short[] animFrameIds;
    /**
     * Per-step values read as unsigned bytes. They are exposed through getAnimFrameDuration and
     * are not used while drawing here.
     */
    private byte[] animFrameDurations;
    private byte[] animFrameFlags;
    /**
     * Set only for formats other than 1. It holds the single image for the whole bank.
     */
    private ImageHolder[] sheetImages;
    /**
     * Indexed as [palette][module]. drawFrame only ever reads palette 0.
     */
    private ImageHolder[][] moduleImages;
    /**
     * Chooses the decoder in decodeModule: 17 to 24 for bit-packed indices, 50 and 51 for the
     * run-length variants. Other values leave the scratch buffer untouched.
     */
    private int pixelDepth;
    private int[] moduleDataStart;
    private byte[] moduleData;
    private int paletteCount;
    private int[][] palettes;
    private int bankId;
    /**
     * One buffer shared by every instance. A decoded module's width times height must fit in its
     * 1024 entries, for example 32 by 32.
     */
    private static int[] scratch = new int[1024];
    /**
     * Weapon id passed to Actor.getWeaponFrame when bank 0 draws weapon modules. It starts at -1.
     */
    static int heldWeapon = -1;
    /**
     * Set by decodeModule to the output width, and clipY to the output height. They cap the
     * decoded span.
     */
    private static int clipX;
    private static int clipY;

    /**
     * Stores one painter for all regions. drawFrame sends every region and RGB draw through it.
     */
    static void setRenderer(GraphicsPainter painter) {
        renderer = painter;
    }


    /**
     * Leaves every table null and every count at zero, so nothing can be drawn from such an
     * instance.
     */
    MapRegion() {
    }

    MapRegion(int bankId) {
        // Bank 0 turns on the weapon and animated-module substitutions in drawFrame.
        this.bankId = bankId;
        // Each region takes two adjacent resource entries: the even one holds the module, frame and animation tables (loadSpriteData),
        // the odd one the image data (loadImageData); bank 3 uses entries 14 and 15.
        loadSpriteData(8 + (bankId << 1));
        // loadImageData checks format, so it has to run after loadSpriteData has set format.
        loadImageData(8 + (bankId << 1) + 1);
        // Module images are prebuilt only for indexed formats, and only when the region has no
        // bankPrerenderFlags entry or the entry has bit 0 set.
        if (bankId >= Client.bankPrerenderFlags.length
                || (Client.bankPrerenderFlags[bankId] & 1) != 0) {
            // Format 0 draws straight from the sheet image, so it has nothing to prebuild.
            if (format != 0) {
                buildModuleImages(0, -1, -1, false, true);
            }
        }
    }

    /**
     * Drops the table and image arrays so their memory can be reclaimed. The count fields keep
     * their values, so this region must not be drawn or queried afterwards.
     */
    final void releaseData() {
        moduleX = null;
        moduleY = null;
        moduleWidths = null;
        moduleHeights = null;
        frameStart = null;
        frameModuleX = null;
        frameModuleY = null;
        frameModuleIds = null;
        frameModuleFlags = null;
        animStart = null;
        animFrameX = null;
        animFrameY = null;
        animFrameIds = null;
        animFrameDurations = null;
        animFrameFlags = null;
        sheetImages = null;
        moduleImages = null;
        moduleDataStart = null;
        moduleData = null;
        palettes = null;
    }

    /**
     * Reads the table entry in a fixed order: format, modules, frames, frame modules, animations,
     * animation steps. Any exception ends reading silently, which leaves the later arrays null.
     */
    private void loadSpriteData(int entry) {
        try {
            PackedResourceStream stream = new PackedResourceStream(entry);
            // Only the low byte is kept, so format ranges from 0 to 255.
            format = stream.read() & 0xff;
            // Counts are read as unsigned 16-bit little-endian values, from 0 to 65535.
            moduleCount = stream.readLEShort() & 0xffff;

            if (format == 0) {
                moduleX = Client.readShorts(stream, moduleCount, null, 0);
                moduleY = Client.readShorts(stream, moduleCount, null,
                        0);
            }

            moduleWidths = new byte[moduleCount];
            moduleHeights = new byte[moduleCount];
            // Widths for all modules come first, followed by all heights, not width and height
            // pairs.
            stream.read(moduleWidths, 0, moduleCount);
            stream.read(moduleHeights, 0, moduleCount);

            this.frameCount = stream.readLEShort() & 0xffff;
            // Holds prefix sums of the one-byte module counts per frame, so frame t owns frame modules
            // frameStart[t] up to frameStart[t + 1]. Counts 3, 2 and 4 give 0, 3, 5, 9.
            frameStart = new short[this.frameCount + 1];
            frameStart[0] = 0;
            int moduleTotal = 0;
            // The loop starts at 1, so each entry is the running total that includes the previous
            // frame's count.
            for (int frame = 1; frame <= this.frameCount; frame++) {
                moduleTotal += stream.read() & 0xff;
                frameStart[frame] = (short) moduleTotal;
            }

            // Each frame module then has an x array, a y array, one index byte and one flag byte,
            // stored as separate blocks.
            frameModuleCount = stream.readLEShort() & 0xffff;
            frameModuleX = Client.readShorts(stream, frameModuleCount, null, 0);
            frameModuleY = Client.readShorts(stream, frameModuleCount, null, 0);
            frameModuleIds = new short[frameModuleCount];
            frameModuleFlags = new byte[frameModuleCount];
            for (int f = 0; f < frameModuleCount; f++) {
                frameModuleIds[f] = (short) (stream.read() & 0xff);
            }
            stream.read(frameModuleFlags, 0, frameModuleCount);
            // For example, a stored index of 5 with flags 0x41 becomes module 261, drawn with
            // rotation 1. Flag 0x10 on its own adds 1024.
            for (int f = 0; f < frameModuleCount; f++) {
                // Bits 0x40, 0x80 and 0x10 of the flags give bits 8, 9 and 10 of the module
                // index, while the low three bits stay the module's rotation.
                frameModuleIds[f] += (frameModuleFlags[f] & 0xc0) << 2 | (frameModuleFlags[f] & 0x10) << 6;
            }

            animCount = stream.readLEShort() & 0xffff;
            // Prefix offsets into the animation frame arrays, built the same way as frameStart, so
            // animation e owns frames animStart[e] up to animStart[e + 1].
            animStart = new short[animCount + 1];
            animStart[0] = 0;
            int frameTotal = 0;
            for (int anim = 1; anim <= animCount; anim++) {
                frameTotal += stream.read() & 0xff;
                animStart[anim] = (short) frameTotal;
            }

            // Animation steps use signed byte offsets, so a step can shift its frame by -128 to
            // 127 pixels.
            animFrameCount = stream.readLEShort() & 0xffff;
            animFrameX = new byte[animFrameCount];
            animFrameY = new byte[animFrameCount];
            animFrameIds = new short[animFrameCount];
            animFrameDurations = new byte[animFrameCount];
            animFrameFlags = new byte[animFrameCount];
            stream.read(animFrameX, 0, animFrameCount);
            stream.read(animFrameY, 0, animFrameCount);
            for (int cIdx = 0; cIdx < animFrameCount; cIdx++) {
                animFrameIds[cIdx] = (short) (stream.read() & 0xff);
            }
            stream.read(animFrameDurations, 0, animFrameCount);
            stream.read(animFrameFlags, 0, animFrameCount);
            for (int cIdx = 0; cIdx < animFrameCount; cIdx++) {
                // The frame id gets the same high bits from its flags as frameModuleIds does,
                // which turns it into a frame index that drawAnimFrame passes to drawFrame.
                animFrameIds[cIdx] += (animFrameFlags[cIdx] & 0xc0) << 2 | (animFrameFlags[cIdx] & 0x10) << 6;
            }
            // Only reached when every read succeeded. If an exception is thrown earlier, the
            // stream is not closed here.
            stream.close();
        } catch (Exception readException) {
        }
    }

    /**
     * Format 1 regions carry palettes and packed pixel data for decodeModule. Other formats load one
     * ready image from the entry instead.
     */
    private void loadImageData(int entry) {
        try {
            if (format == 1) {
                PackedResourceStream stream = new PackedResourceStream(entry);
                // Kept for decodeModule, where it selects the pixel encoding.
                pixelDepth = stream.read() & 0xff;
                // Palette kind 5 holds RGB565 shorts and kind 129 holds 32-bit little-endian ints.
                // Any other kind leaves the palettes zero-filled.
                int kind = stream.read() & 0xff;
                int paletteCount = stream.read() & 0xff;
                this.paletteCount = paletteCount;
                // Every palette has the same number of entries, up to 255.
                int paletteSize = stream.read() & 0xff;
                palettes = new int[paletteCount][];
                for (int p = 0; p < paletteCount; p++) {
                    palettes[p] = new int[paletteSize];
                    switch (kind) {
                        case 5:
                            int k;
                            short[] ss = Client.readShorts(stream, paletteSize,
                                    null, 0);
                            for (k = 0; k < paletteSize; k++) {
                                short s;
                                int colour;
                                // This one RGB565 value becomes 0x00FF00FF, whose alpha byte is
                                // zero. The bit-packed decoder writes only values with the top bit
                                // set, so it skips this pixel.
                                if (((s = ss[k]) & 0xffff) == 63519) {
                                    colour = 16711935;
                                } else {
                                    // Spreads red to bits 19 to 23, green to bits 10 to 15 and
                                    // blue to bits 3 to 7, with full alpha. Pure green 0x07E0
                                    // becomes 0xFF00FC00.
                                    colour = (0xff000000
                                            | (s & 0xf800) << 8
                                            | (s & 0x7e0) << 5
                                            | (s & 0x1f) << 3
                                    );
                                }
                                palettes[p][k] = colour;
                            }
                            break;
                        case 129:
                            for (k = 0; k < paletteSize; k++) {
                                // Taken as ARGB values exactly as stored, so these entries can
                                // carry any alpha.
                                palettes[p][k] = stream.readLEInt();
                            }

                            break;
                        default:
                            break;
                    }
                }
                // Per-module offsets into moduleData, with an extra final entry holding the total
                // so module t spans moduleDataStart[t] up to moduleDataStart[t + 1].
                moduleDataStart = new int[moduleCount + 1];
                int total = 0;
                for (int t = 0; t < moduleCount; t++) {
                    moduleDataStart[t] = total;
                    // Each module's data length is an unsigned 16-bit value. Lengths 10 and 4 give
                    // offsets 0, 10 and a total of 14.
                    total += stream.readLEShort() & 0xffff;
                }
                moduleDataStart[moduleCount] = total;
                moduleData = new byte[total];
                stream.read(moduleData, 0, total);
                stream.close();

            } else {
                // Non-1 formats keep a single sheet image. A failed read leaves sheetImages null,
                // and drawFrame then skips every module.
                sheetImages = new ImageHolder[1];
                sheetImages[0] = PackedResourceStream.readEntryImage(entry);
            }
        } catch (Exception ex) {
        }
    }

    private static int transformRotation(int rotation, int mode) {
        // Rotation values 0 to 3 are two independent flip bits, so any mode just XORs in. Values 4
        // to 7 have swapped axes, so the mode's x and y flips act on the other bit, and a mode
        // with bit 0x4 toggles all three bits.
        if ((rotation & 0x4) == 0) {
            return rotation ^ mode;
        }
        // Rotation 4 with mode 1 flips bit 0x2 and returns 6. Rotation 5 with mode 4 is XORed with
        // 7 and returns 2.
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
     * Draws one frame of an animation: the frame it names is placed at its offset, with its
     * rotation composed with the caller's rotation.
     */
    final void drawAnimFrame(int anim, int frame, int x, int y, int rotation) {
        // The step index is not checked against getAnimFrameCount(anim), so a step past the end
        // reads the next animation's entries.
        int index = animStart[anim] + frame;
        // The step's own rotation is applied first and the caller's rotation second, through
        // transformRotation.
        drawFrame((animFrameIds[index] & 0xffff), (x + animFrameX[index]),
                (y + animFrameY[index]), (transformRotation(
                        animFrameFlags[index] & 0x7, rotation)));
    }

    /**
     * Each module of the frame is placed at its offset. When flags hold a flip or swap, the offset is
     * mirrored using the module's own size so the piece stays inside the frame.
     */
    final void drawFrame(int frame, int x, int y, int flags) {
        // Adjacent prefix entries give the module count. With frameStart 0, 3, 5, frame 1 has 2
        // modules.
        int count = frameStart[frame + 1] - frameStart[frame];
        for (int v = 0; v < count; v++) {
            int idx = frameStart[frame] + v;
            int fx = frameModuleX[idx];
            int fy = frameModuleY[idx];
            int module = frameModuleIds[idx] & 0xffff;
            int moduleRot = frameModuleFlags[idx] & 0x7;
            // With no flip or swap requested, offsets and the module's rotation are used exactly
            // as stored.
            if ((flags & 0x7) != 0) {
                int width;
                int height;
                if ((moduleRot & 0x4) == 0) {
                    width = moduleWidths[module] & 0xff;
                    height = moduleHeights[module] & 0xff;
                } else {
                    // A module whose rotation has bit 0x4 set is drawn transposed, so its width and
                    // height swap before mirroring.
                    width = moduleHeights[module] & 0xff;
                    height = moduleWidths[module] & 0xff;
                }
                if ((flags & 0x1) != 0) {
                    // Mirrors the box about x = 0. A module at fx 4 with width 8 covers 4 to 12,
                    // and after mirroring it sits at -12, covering -12 to -4.
                    fx = -fx - width;
                }
                if ((flags & 0x2) != 0) {
                    fy = -fy - height;
                }

                // Swaps the axes so the vertical extent becomes horizontal. fx 4, fy 2 and height
                // 6 become fx -8 and fy 4.
                if ((flags & 0x4) != 0) {
                    int tmp = fx;
                    fx = -fy - height;
                    fy = tmp;
                }
                // Composes the module's rotation with the frame's flags, so the piece itself turns
                // the same way its offset did.
                moduleRot = transformRotation(moduleRot, flags);
            }
            int rot = moduleRot;
            int py = y + fy;
            int px = x + fx;
            // In mode 0 each module is painted either from an image or from freshly decoded
            // pixels.
            if (renderMode == 0) {
                ImageHolder image = null;
                int srcX = 0;
                int srcY = 0;
                int width = moduleWidths[module] & 0xff;
                int height = moduleHeights[module] & 0xff;
                // Format 0 cuts the module out of the sheet image at its stored source
                // coordinates.
                if (format == 0) {
                    if (sheetImages == null) {
                        continue;
                    }
                    image = sheetImages[0];
                    srcX = moduleX[module] & 0xffff;
                    srcY = moduleY[module] & 0xffff;
                } else {
                    // The guard on moduleImages[0] covers regions whose images were never
                    // prebuilt.
                    if (moduleImages != null && moduleImages[0] != null) {
                        image = moduleImages[0][module];
                    }
                    // Without a prebuilt image, the module is decoded every time with its rotation
                    // already applied. For a transposed module, width and height swap for both the
                    // stride and the size.
                    if (image == null) {
                        int[] pixels = decodeModule(module, rot, 0);
                        if ((rot & 0x4) == 0) {
                            renderer.drawRGB(pixels, width, px, py, width,
                                    height);
                        } else {
                            renderer.drawRGB(pixels, height, px, py, height,
                                    width);
                        }
                        // Skips both the bank 0 substitutions and drawRegion, because the pixels
                        // are already drawn.
                        continue;
                    }
                }
                // Bank 0 swaps some modules for content from other banks. Weapon modules draw a
                // frame from Client.animations[1], and modules 131 to 133 play animations from
                // Client.animations[3].
                if (bankId == 0) {

                    if (Actor.isWeaponModule(module)) {
                        int actorFrame;
                        // A negative weapon frame draws nothing, yet the module is still skipped,
                        // because the continue below runs either way.
                        if ((actorFrame = Actor.getWeaponFrame(module, heldWeapon)) >= 0) {
                            int dx = 0;
                            int dy = 0;
                            // Weapon frames 41 to 43 move 8 pixels down and 10 pixels left. When
                            // the mirror bit is set, they move 10 pixels right instead.
                            if (actorFrame >= 41 && actorFrame < 44) {
                                dx = -10;
                                if ((rot & 0x1) != 0) {
                                    dx = 10;
                                }
                                dy = 8;
                            }
                            Client.animations[1].drawFrame(actorFrame, px + dx,
                                    py + dy, rot);
                        }
                        continue;
                    }
                    // Modules 131 and 132 play animations 0 and 1, looping through frameCounter
                    // modulo the step count. For example, counter 17 with 4 steps shows step 1. A
                    // module rotation of 1 passes rotation 0, and any other rotation passes 1.
                    if (module >= 131 && module <= 132) {
                        Client.animations[3].drawAnimFrame(module - 131,
                                Client.frameCounter
                        % Client.animations[3].getAnimFrameCount(module - 131), px, py, (rot == 1 ? 0 : 1));
                        continue;
                    }
                    // Module 133 always plays animation 1 without rotation, whatever the module's
                    // own rotation is.
                    if (module == 133) {
                        Client.animations[3].drawAnimFrame(1, Client.frameCounter % Client.animations[3].getAnimFrameCount(1), px, py, 0);
                        continue;
                    }
                }
                // Draws the source rectangle with the Sprite transform for rot, anchored at its
                // top-left corner.
                if (image != null) {
                    renderer.drawRegion(image, srcX, srcY, width,
                            height, rotationMap[rot], px, py, Graphics.TOP | Graphics.LEFT);
                }
            } else if (renderMode != 2 && renderMode == 1) {
                // Bounds use the drawn size, so a transposed module swaps width and height below.
                int width = moduleWidths[module] & 0xff;
                int height = moduleHeights[module] & 0xff;
                if ((rot & 0x4) != 0) {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                // Out of mode 1 only the bounds are collected: the shared frameBounds is grown to
                // cover this module, which getFrameBounds then returns as the frame's extent.
                if (bankId != 0 || Client.mapSource == null
                        || Actor.getWeaponFrame(module, heldWeapon) < 0) {
                    // For bank 0, weapon modules that resolve to a weapon frame are left out only
                    // while Client.mapSource is non-null. Every other module is merged.
                    Client.unionRect(frameBounds, frameBounds, Client.rectFromSize
                            (Client.scratchRect, px, py, width, height));
                }
            }
        }
    }

    /**
     * Returns the shared frameBounds array itself, so the next call overwrites the result. The
     * middle argument is not read.
     */
    final int[] getFrameBounds(int frame, int ignored, int rotation) {
        // The extreme start values let the first blend set real bounds; they are assumed to act as
        // an empty box before any module is added.
        Client.setRect(frameBounds, 1073741824, 1073741824, -1073741824,
                -1073741824);
        // The previous mode is saved so a caller that is drawing in mode 0 keeps drawing
        // afterwards.
        int savedMode = renderMode;
        // renderMode is swapped to the bounds mode for this call and restored afterwards, because
        // drawFrame reads the static field.
        renderMode = 1;
        // Drawing at origin 0, 0 makes the bounds relative to the frame's anchor point.
        drawFrame(frame, 0, 0, rotation);
        renderMode = savedMode;
        return frameBounds;
    }

    final int getAnimFrameCount(int anim) {
        // Steps are the gap between adjacent prefix entries. With animStart 0, 4, 7, animation 1
        // has 3 steps.
        return animStart[anim + 1] - animStart[anim];
    }

    final int getAnimFrameDuration(int anim, int frame) {
        // Read as unsigned, so durations range from 0 to 255.
        return animFrameDurations[animStart[anim] + frame] & 0xff;
    }

    final int getAnimFrameId(int anim, int frame) {
        // Only the low 8 bits of the stored id are returned, so an id of 261 reads as 5.
        return animFrameIds[animStart[anim] + frame] & 0xff;
    }

    /**
     * The work is bounded only by paletteCount and moduleCount. None of the five parameters is
     * read, so each call replaces the image for every module of every palette.
     */
    private void buildModuleImages(int plane, int fromIndex, int toIndex, boolean reset, boolean all) {
        // Builds one prerendered image per palette and module, so drawFrame can reuse moduleImages[0]
        // and not decode each time.
        if (moduleImages == null) {
            // The outer array has one slot per palette and is created on the first call only.
            moduleImages = new ImageHolder[paletteCount][];
        }
        int lastModule = moduleCount - 1;
        for (int palette = 0; palette < paletteCount; palette++) {
            if (moduleImages[palette] == null) {
                moduleImages[palette] = new ImageHolder[moduleCount];
            }
            for (int t = 0; t <= lastModule; t++) {
                // The tile is made from the scratch buffer right away, before the next
                // decodeModule call overwrites it. Rotation 0 is used, so drawRegion applies any
                // rotation later.
                moduleImages[palette][t] = (CharMap.createTile(decodeModule(t, 0, palette),
                        (moduleWidths[t] & 0xff),
                        (moduleHeights[t] & 0xff), 256));
            }
        }
    }

    // Decodes one module's pixels into the shared scratch buffer, rotated/flipped by the given mode.
    private int[] decodeModule(int module, int rotation, int paletteIdx) {
        // decodeModule returns the shared static scratch buffer, so each call overwrites the last
        // result and the caller must use it before decoding again.
        int sx = moduleWidths[module] & 0xff;
        int sy = moduleHeights[module] & 0xff;
        int[] palette = palettes[paletteIdx];
        int[] buffer = scratch;
        int outWidth = sx;
        int outHeight = sy;
        // Quarter-turn codes swap the output size. A 16 by 8 module decoded with rotation 4 comes
        // out 8 wide and 16 tall.
        if ((rotation & 0x4) != 0) {
            outWidth = sy;
            outHeight = sx;
        }
        // The clip equals the output size, so endX and endY cover the whole module and the spans
        // equal the output width and height.
        clipX = outWidth;
        clipY = outHeight;
        int depth = pixelDepth;
        byte[] data = moduleData;
        int dataStart = moduleDataStart[module];
        int rot = rotation;
        int wrapSrc = outWidth;
        // Both minimums are 0, so decoding always starts at the module's first pixel.
        int minX = Math.max(0, 0);
        int minY = Math.max(0, 0);
        int w;
        int h;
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
        // A module with zero width or height decodes nothing and returns the scratch buffer
        // unchanged.
        if (spanX > 0 && spanY > 0) {
            int srcStart = 0;
            int skipStep = 0;
            int rowCount = 0;
            int dstStart = 0;
            int dstRowJump = 0;
            int dstStep = 0;
            // Source pixels are always read in row order, so each case fixes only how the
            // destination is walked. The cases set the first written index, the step between
            // pixels, the jump after each source row, and the source start and per-row skip.
            switch (rot) {
                // Plain copy. A 4 by 2 module writes indexes 0 to 3 and then 4 to 7.
                case 0:
                    dstStart = minY * wrapSrc + minX;
                    dstRowJump = wrapSrc - spanX;
                    dstStep = 1;
                    srcStart = minY * sx + minX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                // Horizontal mirror: each row is written right to left. For width 4, it writes 3,
                // 2, 1, 0, and the jump of 8 moves from -1 to 7, the end of the next row.
                case 1:
                    dstStart = minY * wrapSrc + minX + spanX - 1;
                    dstRowJump = wrapSrc + spanX;
                    dstStep = -1;
                    srcStart = minY * sx + sx - minX - spanX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                // Vertical flip: the last output row is filled first, and each jump moves back two
                // rows to the row above.
                case 2:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX;
                    dstRowJump = -wrapSrc - spanX;
                    dstStep = 1;
                    srcStart = (sy - minY - spanY) * sx + minX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                // Both flips: writing starts at the final pixel and runs backwards through the
                // whole buffer.
                case 3:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX + spanX - 1;
                    dstRowJump = -wrapSrc + spanX;
                    dstStep = -1;
                    srcStart = (sy - minY - spanY) * sx + sx - minX - spanX;
                    skipStep = sx - spanX;
                    rowCount = spanY;
                    break;
                // Source row 0 fills the rightmost output column from top to bottom, and each
                // later source row fills the next column to the left. For a 3 by 2 module, it
                // writes 1, 3, 5 and then 0, 2, 4.
                case 4:
                    dstStart = minY * wrapSrc + minX + spanX - 1;
                    dstRowJump = -spanY * wrapSrc - 1;
                    dstStep = wrapSrc;
                    srcStart = (sy - minX - spanX) * sx + minY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                // Source row 0 fills the rightmost column from bottom to top, and the following
                // rows move one column left.
                case 5:
                    dstStart = (minY + spanY - 1) * wrapSrc + minX + spanX - 1;
                    dstRowJump = spanY * wrapSrc - 1;
                    dstStep = -wrapSrc;
                    srcStart = (sy - minX - spanX) * sx + sx - minY - spanY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                // Source row 0 fills the leftmost column from top to bottom, and the following
                // rows move one column right.
                case 6:
                    dstStart = minY * wrapSrc + minX;
                    dstRowJump = -spanY * wrapSrc + 1;
                    dstStep = wrapSrc;
                    srcStart = minX * sx + minY;
                    skipStep = sx - spanY;
                    rowCount = spanX;
                    break;
                // Source row 0 fills the leftmost column from bottom to top, and the following
                // rows move one column right.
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
            // Number of source pixels decoded per source row. With full spans this equals sx.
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
                    // Depth 17 gives 1 bit per index and depth 24 gives 8. Depth 20 uses 4 bits
                    // with mask 15.
                    int bitWidth = depth - 17 + 1;
                    int mask = (1 << bitWidth) - 1;
                    // Converts the first decoded pixel into a bit offset, then into a byte
                    // position and a count of bits still unread in that byte.
                    int bitPos = srcStart * bitWidth;
                    int bytePos = dataStart + (bitPos >> 3);
                    int bitsLeft = 8 - (bitPos & 0x7);
                    int bitBuf = data[bytePos++] << bitsLeft - bitWidth;
                    int dst = dstStart;
                    int rowIdx = 0;
                    while (true) {
                        int col = 0;
                        while (col < runLen) {
                            // Each index takes bitWidth bits. A new byte is shifted into bitBuf
                            // whenever bitsLeft drops below zero.
                            bitsLeft -= bitWidth;
                            if (bitsLeft < 0) {
                                bitsLeft += 8;
                                bitBuf = bitBuf << 8 | (data[bytePos++] & 0xff);
                            }
                            int val;
                            // A negative colour has the top alpha bit set. Entries with lower
                            // alpha, such as the 0x00FF00FF key, leave the buffer untouched.
                            if ((val = palette[bitBuf >> bitsLeft & mask]) < 0) {
                                buffer[dst] = val;
                            }
                            col++;
                            dst += dstStep;
                        }
                        if (++rowIdx >= rowCount) {
                            break;
                        }
                        dst += dstRowJump;
                        // Moves past the skipStep source pixels that lie outside the decoded span,
                        // reloading bitBuf if that crosses bytes.
                        bitsLeft -= bitWidth * skipStep;
                        if (bitsLeft < 0) {
                            bytePos += Math.abs(bitsLeft) >> 3;
                            bitsLeft = -(Math.abs(bitsLeft) & 0x7) + 8;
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
                    // Skips srcStart source pixels before decoding. pending holds one less than
                    // the run pixels still owed, and -1 means none. A 4-pixel run met with 1 pixel
                    // left to skip sets pending to 2.
                    while (remaining > 0) {
                        int tok;
                        // A byte with the high bit set is a run of (byte & 0x7f) + 1 pixels of the
                        // next byte's index. A byte without it is a single pixel whose index is
                        // the byte itself.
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
                        } else {
                            pending = -1;
                            --remaining;
                        }
                    }
                    int rowIdx = 0;
                    while (true) {
                        ec = rowLen;
                        // A run left over from the previous row is written first. If it is longer
                        // than the row, it fills the row and the rest carries on in pending.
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
                            // Unlike the bit-packed branch, every pixel here is written whatever
                            // its alpha.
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
                                // A run that crosses the row end is cut at the row boundary. The
                                // unused length goes into pending for the next row.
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
                        // Pixels to skip between rows, less any owed run pixels. If the owed run
                        // covers the whole skip, pending only shrinks by it.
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
                            pending -= skip;
                        }
                    }
                    break;
                }
                // Run-length encoded with literal runs: a token without the high bit is followed by that many indices.
                case 51:
                    // Decodes only in mode 0. In any other mode, the scratch buffer is returned as
                    // it was.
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
                        // Tells whether the owed pending pixels belong to a literal run, read from
                        // the data, or to a repeat run, which uses colour.
                        boolean plain = false;
                        int tok;
                        int ec;
                        while (remaining > 0) {
                            // A token with the high bit set repeats the next byte's index (tok &
                            // 0x7f) + 1 times. Otherwise tok + 1 literal index bytes follow, so
                            // 0x02 a b c gives three pixels.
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
                                // Moves src past only the literal bytes being skipped. The rest of
                                // that literal run is read by the row loop through pending.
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
                            // An owed literal run reads its remaining index bytes from src. An
                            // owed repeat run reuses colour.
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
                                    // A literal run that crosses the row end is cut there, and its
                                    // remaining bytes stay in the data for the next row.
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
        // Returns the shared scratch buffer, laid out with the output width as its row stride.
        return buffer;
    }
}
