package com.example.administrator.dazhi_dvr.module.recording.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads JPEG frames from a multipart MJPEG HTTP body (boundary line, part headers, blank line,
 * JPEG data, ...). A part's Content-Length is used when present; otherwise the JPEG end marker
 * FFD9 ends the frame. The end of the stream shows as an EOFException.
 */
public class MjpegInputStream extends DataInputStream {
    private static final int HEADER_MAX_LENGTH = 4096;
    private static final String CONTENT_LENGTH = "content-length:";

    /**
     * 每次读取解码一帧前先丢弃的帧数 + 1（1 = 每帧都解码）
     */
    private int skip = 1;

    public MjpegInputStream(InputStream in) {
        // The buffer keeps the byte-by-byte marker scans from reading the network one byte at a
        // time.
        super(new BufferedInputStream(in, 64 * 1024));
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    /**
     * Reads the next frame (after dropping skip - 1 frames) and decodes it; null when the data
     * is not a decodable image.
     */
    public Bitmap readMjpegFrame() throws IOException {
        byte[] frame = readFrameBytes();
        // For example, skip 3 reads three frames and decodes only the third.
        for (int i = 1; i < skip; i++) {
            frame = readFrameBytes();
        }
        // BitmapFactory returns null for data it cannot decode.
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }

    /**
     * One JPEG, from its start marker FFD8 up to and including its end marker FFD9.
     */
    private byte[] readFrameBytes() throws IOException {
        // 部分头：JPEG 起始标记 FFD8 之前的所有字节
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int prev = -1;
        while (true) {
            // readByte throws EOFException at the end of the stream, which ends the search.
            int b = readByte() & 0xFF;
            if (prev == 0xFF && b == 0xD8) {
                break;
            }
            // Only the first 4096 bytes are kept for the Content-Length search; later bytes are
            // still consumed.
            if (header.size() < HEADER_MAX_LENGTH) {
                header.write(b);
            }
            prev = b;
        }

        // ISO-8859-1 maps each byte to one char, so any byte sequence converts.
        int length = contentLength(header.toString("ISO-8859-1"));
        // length counts the whole JPEG, including the FFD8 already consumed. For example,
        // Content-Length 5000 presets 2 bytes and reads 4998 more. Values of 2 or less fall back
        // to the marker scan.
        if (length > 2) {
            byte[] frame = new byte[length];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xD8;
            readFully(frame, 2, length - 2);
            return frame;
        }

        // 没有 Content-Length：读到结束标记 FFD9
        ByteArrayOutputStream frame = new ByteArrayOutputStream(64 * 1024);
        frame.write(0xFF);
        frame.write(0xD8);
        prev = -1;
        while (true) {
            // read() gives -1 at the end, which is turned into EOFException to match readByte.
            int b = read();
            if (b < 0) {
                throw new EOFException();
            }
            frame.write(b);
            if (prev == 0xFF && b == 0xD9) {
                return frame.toByteArray();
            }
            prev = b;
        }
    }

    /**
     * Content-Length of the part headers, or -1.
     */
    private static int contentLength(String header) {
        // Locale.US keeps locale-specific lowercasing from changing the key.
        String lower = header.toLowerCase(Locale.US);
        // If several Content-Length lines were collected, the last one, closest to the image,
        // applies.
        int start = lower.lastIndexOf(CONTENT_LENGTH);
        if (start < 0) {
            return -1;
        }
        start += CONTENT_LENGTH.length();
        int end = start;
        while (end < lower.length() && lower.charAt(end) != '\r' && lower.charAt(end) != '\n') {
            end++;
        }
        try {
            return Integer.parseInt(lower.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
