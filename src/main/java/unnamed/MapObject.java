/*
 * Holds one map object read from a level resource: a type code, an id, an armed flag, and per-type
 * arrays of byte params and short values. Types 60 to 69 form one group and 80 to 102 another;
 * allocateArrays sizes the arrays from Client's per-group tables and must run before readFrom,
 * which fills just the slots its type uses. Positions read for some types are shifted by
 * GameWorld's offsets as they are stored. containsPoint hit-tests the rectangle of types 60 and
 * 63, and trigger arms the object that values[0] names.
 */
package unnamed;

import java.io.IOException;

public final class MapObject implements GameConstants {
    /**
     * Read from the stream for types 60 to 69 and false for the rest; trigger sets it on a target
     * and may clear it on this object.
     */
    public boolean armed;
    /**
     * Must be set before allocateArrays or readFrom, since both pick tables and layouts by it.
     */
    public byte type;
    public short eventId;
    /**
     * Left null when the type's table count is 0, so a type must not read into an array sized 0.
     */
    public byte[] params;
    public short[] values;

    /**
     * Types outside both ranges also return true and would index the overlay tables out of range.
     */
    private boolean isOverlay() {
        if (this.type >= 60 && this.type <= 69) {
            return true;
        }
        if (this.type >= 80 && this.type <= 102) {
            return false;
        }
        return true;
    }

    final void allocateArrays() {
        int paramCount;
        int valueCount;
        if (isOverlay()) {
            // Tables are indexed from the range start, so type 63 uses slot 3 and type 85 uses
            // event slot 5.
            paramCount = Client.overlayParamCounts[this.type - 60];
            valueCount = Client.overlayValueCounts[this.type - 60];
        } else {
            paramCount = Client.eventParamCounts[this.type - 80];
            valueCount = Client.eventValueCounts[this.type - 80];
        }
        // A zero count leaves the array null instead of making an empty one.
        if (paramCount != 0) {
            this.params = new byte[paramCount];
        }
        if (valueCount != 0) {
            this.values = new short[valueCount];
        }
    }

    /**
     * Fields arrive little-endian in a per-type order that differs from slot order; for example
     * type 60 reads width and height before the position.
     */
    final void readFrom(PackedResourceStream stream) throws IOException {
        this.eventId = stream.readLEShort();
        if (isOverlay()) {
            // Overlay types (60..69) share a leading flag, link value and param; event types
            // begin with values[1].
            this.armed = stream.read() > 0;
            this.values[0] = stream.readLEShort();
            this.params[0] = (byte) stream.read();
        } else {
            this.armed = false;
            this.values[1] = stream.readLEShort();
        }
        switch (this.type) {
            case 60:
                // Width and height go to values[3] and values[4], the pair containsPoint reads as
                // size.
                this.values[3] = stream.readLEShort();
                this.values[4] = stream.readLEShort();
                this.params[1] = (byte) stream.read();
                this.values[5] = stream.readLEShort();
                this.values[1] = stream.readLEShort();
                this.values[2] = stream.readLEShort();
                // params[2] has no stream byte and starts at 0.
                this.params[2] = 0;
                // Offsets are added after reading: an x of 10 with offsetLeft 40 is stored as 50.
                this.values[1] += GameWorld.offsetLeft;
                this.values[2] += GameWorld.offsetTop;
                return;
            case 61:
                this.values[1] = stream.readLEShort();
                return;
            case 62:
                this.values[1] = stream.readLEShort();
                return;
            case 63:
                this.values[3] = stream.readLEShort();
                this.values[4] = stream.readLEShort();
                this.values[5] = stream.readLEShort();
                // Same layout as type 60 without the params, so containsPoint treats both alike.
                this.values[1] = stream.readLEShort();
                this.values[2] = stream.readLEShort();
                this.values[1] += GameWorld.offsetLeft;
                this.values[2] += GameWorld.offsetTop;
                return;
            case 64:
                this.params[1] = (byte) stream.read();
                return;
            case 65:
                return;
            case 66:
                this.params[1] = (byte) stream.read();
                return;
            case 67:
                this.params[1] = (byte) stream.read();
                return;
            case 68:
                this.params[1] = (byte) stream.read();
                return;
            case 69:
                this.values[1] = stream.readLEShort();
                return;
            case 80:
                // For types 80 to 102, values[0] is never read from the stream and values[1] was
                // read above, so per-type fields start at values[2].
                this.values[2] = stream.readLEShort();
                return;
            case 81:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                this.params[1] = (byte) stream.read();
                this.params[2] = (byte) stream.read();
                return;
            case 82:
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[4] = stream.readLEShort();
                this.values[5] = stream.readLEShort();
                this.values[6] = stream.readLEShort();
                this.values[7] = stream.readLEShort();
                this.values[8] = stream.readLEShort();
                return;
            case 83:
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[4] = stream.readLEShort();
                this.values[5] = stream.readLEShort();
                this.values[6] = stream.readLEShort();
                this.values[7] = stream.readLEShort();
                return;
            case 84:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                this.params[1] = (byte) stream.read();
                return;
            case 85:
                this.values[2] = stream.readLEShort();
                return;
            case 86:
                this.params[0] = (byte) stream.read();
                this.params[1] = (byte) stream.read();
                this.params[2] = (byte) stream.read();
                this.params[3] = (byte) stream.read();
                this.params[4] = (byte) stream.read();
                this.params[5] = (byte) stream.read();
                return;
            case 87:
                // values[4] precedes the position pair, which lands in values[2] and values[3] and
                // is then offset.
                this.values[4] = stream.readLEShort();
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[2] += GameWorld.offsetLeft;
                this.values[3] += GameWorld.offsetTop;
                return;
            case 88:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                return;
            case 89:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                return;
            case 90:
                this.values[4] = stream.readLEShort();
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[2] += GameWorld.offsetLeft;
                this.values[3] += GameWorld.offsetTop;
                return;
            case 91:
                this.values[2] = stream.readLEShort();
                return;
            case 92:
                return;
            case 93:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                this.params[1] = (byte) stream.read();
                return;
            case 94:
                // Like type 90 but with a param byte between values[4] and the position.
                this.values[4] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[2] += GameWorld.offsetLeft;
                this.values[3] += GameWorld.offsetTop;
                return;
            case 95:
                this.params[0] = (byte) stream.read();
                this.params[1] = (byte) stream.read();
                this.params[2] = (byte) stream.read();
                return;
            case 96:
                this.values[2] = stream.readLEShort();
                return;
            case 97:
                return;
            case 98:
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                return;
            case 99:
                this.values[2] = stream.readLEShort();
                this.params[0] = (byte) stream.read();
                return;
            case 100:
                this.values[2] = stream.readLEShort();
                // break and return end the method the same way here.
                break;
            case 101:
                this.values[2] = stream.readLEShort();
                this.values[3] = stream.readLEShort();
                this.values[4] = stream.readLEShort();
                return;
            case 102:
                this.params[0] = (byte) stream.read();
                return;
            default:
                break;
        }
    }

    /**
     * Bounds are inclusive: x 50 with w 20 accepts px 50 to 70. Other types leave all four at 0,
     * so only the point (0, 0) matches.
     */
    final boolean containsPoint(int px, int py) {
        short x = 0;
        short y = 0;
        short w = 0;
        short h = 0;
        switch (this.type) {
            case 60:
                x = this.values[1];
                y = this.values[2];
                w = this.values[3];
                h = this.values[4];
                break;
            case 63:
                x = this.values[1];
                y = this.values[2];
                w = this.values[3];
                h = this.values[4];
                break;
            default:
                break;
        }
        // The short sums are computed in int, so w + x does not wrap at the short range.
        if (px >= x && py >= y && px <= w + x && py <= h + y) {
            return true;
        }
        return false;
    }

    final void trigger() {
        MapObject target;
        // Marks the linked event, found by values[0], as armed and zeroes its link, once only.
        if (!(target = GameWorld.findEventById(this.values[0])).armed) {
            target.armed = true;
            target.values[0] = 0;
        }
        // A positive params[0] makes this object fire only once, by clearing its own armed flag.
        if (this.params[0] > 0) {
            this.armed = false;
        }
    }
}
