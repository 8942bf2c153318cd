package app.game;

public final class ScriptBuilder {
    static final byte[] SCRATCH = new byte[32];

    mojo.util.DataBuffer buffer;
    byte[] data;
    mojo.crypto.Mac mac;

    /**
     * The MAC is keyed with the bytes of key.
     */
    public ScriptBuilder(String key) {
        buffer = new mojo.util.DataBuffer(1024);
        data = buffer.data;
        mac = new mojo.crypto.Mac(new mojo.crypto.Digest(), mojo.util.StringUtils.toBytes(key));
    }

    public final mojo.util.DataBuffer open() {
        buffer.wrap(data, data.length);
        // room for the header written by seal()
        buffer.skip(4);
        return buffer;
    }

    public final mojo.util.DataBuffer seal() {
        // position is the payload end, and it includes the 4 header bytes reserved by open.
        int position = buffer.position;
        buffer.clear();
        // The header goes in before the MAC is computed, so the MAC covers it too.
        buffer.writeShort(64206);
        buffer.writeShort(position);

        mac.update(data, position);
        mac.doFinal(data, position);

        // 32 bytes of MAC follow the payload
        int end = position + 32;
        // The mask covers the header, the payload and the MAC, that is, bytes below end.
        mojo.screen.RequestSigner.xorMask(data, 0, end);

        // Position is left past the MAC, so callers see the full sealed length.
        buffer.position = end;
        return buffer;
    }

    /**
     * A sealed payload read back (GameApp's cloud snapshot): the buffer over its content, or null
     * when it is not one that seal() made with this key.
     */
    public final mojo.util.DataBuffer check(byte[] payload) {
        mojo.util.DataBuffer packet = null;
        int size = payload.length;
        if (size >= 4 && size <= data.length) {
            mojo.ArrayUtils.copy(payload, 0, data, 0, size);
            mojo.screen.RequestSigner.xorMask(data, 0, size);
            buffer.wrap(data, size);
            if ((buffer.readShort() & 65535) == 64206) {
                int length = buffer.readShort() & 65535;
                if (size >= length + 32) {
                    mac.update(data, length);
                    mac.doFinal(ScriptBuilder.SCRATCH, 0);
                    // compare the 32-byte digest with the one stored after the content
                    byte[] digest = ScriptBuilder.SCRATCH;
                    boolean equals = false;
                    if (digest != null && data != null) {
                        equals = true;
                        for (int i = 0; i < 32; i++) {
                            if (digest[i + 0] != data[length + i]) {
                                equals = false;
                                break;
                            }
                        }
                    }
                    if (equals) {
                        buffer.limit = length;
                        packet = buffer;
                    }
                }
            }
        }
        return packet;
    }
}
