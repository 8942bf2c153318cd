package app.game;

public final class ScriptBuilder {
    static final byte[] SCRATCH = new byte[32];

    mojo.util.DataBuffer buffer;
    byte[] data;
    mojo.crypto.Mac codec;

    /**
     * The MAC is keyed with the bytes of type.
     */
    public ScriptBuilder(String type) {
        buffer = new mojo.util.DataBuffer(1024);
        data = buffer.data;
        mojo.crypto.Digest mixer = new mojo.crypto.Digest();
        byte[] scriptData = mojo.util.StringUtils.toBytes(type);
        codec = new mojo.crypto.Mac(mixer, scriptData);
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

        mojo.crypto.Mac mac = codec;
        mac.update(data, position);
        mac.doFinal(data, position);

        // 32 bytes of MAC follow the payload
        byte[] arr = data;
        int end = position + 32;
        // The mask covers the header, the payload and the MAC, that is, bytes below end.
        mojo.screen.RequestSigner.xorMask(arr, 0, end);

        mojo.util.DataBuffer buf = buffer;
        // Position is left past the MAC, so callers see the full sealed length.
        buf.position = end;
        return buf;
    }

    /**
     * A sealed payload read back (GameApp's cloud snapshot): the buffer over its content, or null
     * when it is not one that seal() made with this key.
     */
    public final mojo.util.DataBuffer check(byte[] payload) {
        ScriptBuilder factory = this;
        mojo.util.DataBuffer packet = null;
        int size = payload.length;
        if (size >= 4 && size <= factory.data.length) {
            mojo.ArrayUtils.copy(payload, 0, factory.data, 0, size);
            mojo.screen.RequestSigner.xorMask(factory.data, 0, size);
            factory.buffer.wrap(factory.data, size);
            if ((factory.buffer.readShort() & 65535) == 64206) {
                int header2 = factory.buffer.readShort() & 65535;
                if (size >= header2 + 32) {
                    factory.codec.update(factory.data, header2);
                    factory.codec.doFinal(ScriptBuilder.SCRATCH, 0);
                    // compare the 32-byte digest with the one stored after the content
                    byte[] template = ScriptBuilder.SCRATCH;
                    byte[] data2 = factory.data;
                    boolean equals = false;
                    if (template != null && data2 != null) {
                        equals = true;
                        for (int i = 0; i < 32; i++) {
                            if (template[i + 0] != data2[header2 + i]) {
                                equals = false;
                                break;
                            }
                        }
                    }
                    if (equals) {
                        factory.buffer.limit = header2;
                        packet = factory.buffer;
                    }
                }
            }
        }
        return packet;
    }
}
