/*
 * Rebuilds a PNG byte stream with a substituted palette. readImageWithPalette copies the signature
 * and each chunk into a buffer, but when it meets the PLTE chunk it drops it and writes instead a
 * chunk that loadPaletteChunk picks from the resource named paletteId plus ".plt". Copying stops
 * after IEND and the buffer is decoded into an Image. Any exception is printed and yields null.
 */
package app.gfx;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import hud.GameMidlet;

public final class PaletteImageLoader {
    /**
     * Compared against the 4-byte type field of each chunk.
     */
    public static final byte[] paletteTag = new byte[] { 'P', 'L', 'T', 'E' };
    public static final byte[] endTag = new byte[] { 'I', 'E', 'N', 'D' };

    public static Image readImageWithPalette(DataInputStream input, String paletteId, int paletteIndex) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // The 8-byte PNG signature is copied unchanged.
            byte[] header = new byte[8];
            input.readFully(header);
            output.write(header);
            boolean reachedEnd = false;
            while (!reachedEnd) {
                // Each chunk is a length, a 4-byte type, that many data bytes and a 4-byte CRC, so
                // the reads below must follow this order to stay aligned.
                int chunkLength = input.readInt();
                byte[] chunkType = new byte[4];
                input.readFully(chunkType);
                if (matchesTag(chunkType, paletteTag)) {
                    // replace the image's own palette with the selected one from the .plt resource
                    input.readFully(new byte[chunkLength]);
                    input.readFully(new byte[4]);
                    output.write(loadPaletteChunk(paletteId, paletteIndex));
                } else {
                    if (matchesTag(chunkType, endTag)) {
                        // IEND is still copied below before the loop stops.
                        reachedEnd = true;
                    }
                    output.writeInt(chunkLength);
                    output.write(chunkType);
                    byte[] chunkData = new byte[chunkLength];
                    input.readFully(chunkData);
                    output.write(chunkData);
                    // The CRC is copied as read, matching since the chunk's bytes are unchanged.
                    output.writeInt(input.readInt());
                }
            }
            output.close();
            return Image.createImage(buffer.toByteArray(), 0, buffer.size());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static boolean matchesTag(byte[] array1, byte[] array2) {
        if (array1.length != array2.length) {
            return false;
        }
        for (int i = 0; i < array1.length; i++) {
            if (array1[i] != array2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The .plt resource is read as a run of chunks in the same layout; paletteIndex counts from 1
     * and earlier chunks are skipped whole. Running out of chunks first throws, which is printed
     * and gives null.
     */
    private static byte[] loadPaletteChunk(String paletteId, int paletteIndex) {
        try {
            DataInputStream input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/" + paletteId + ".plt"));
            int index = 1;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            while (true) {
                int chunkLength = input.readInt();
                if (index != paletteIndex) {
                    input.readFully(new byte[4]);
                    input.readFully(new byte[chunkLength]);
                    input.readFully(new byte[4]);
                } else {
                    output.writeInt(chunkLength);
                    byte[] chunkType = new byte[4];
                    input.readFully(chunkType);
                    output.write(chunkType);
                    byte[] chunkData = new byte[chunkLength];
                    input.readFully(chunkData);
                    output.write(chunkData);
                    // Type, data and CRC come out exactly as stored; nothing is recomputed.
                    output.writeInt(input.readInt());
                    break;
                }
                index++;
            }
            input.close();
            output.close();
            return buffer.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
