/*
 * Builds a DVR card tree under a given root. Videos are zero-filled and of fixed sizes: two sit
 * under CARDV/MOVIE and one under its RO folder. Two single-color JPEG photos sit under
 * CARDV/PHOTO. Tests use the name constants to match list rows and request paths against these
 * files.
 */
package com.example.administrator.dazhi_dvr;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** A DVR's SD card as the DVR names its files: two videos, one locked video, two photos. */
public final class Fixture {
    public static final String VIDEO_OLD = "2026_1201_101500_001.MOV";
    public static final String VIDEO_NEW = "2026_1201_103000_002.MOV";
    public static final String LOCKED = "2026_1201_100000_003.MOV";
    public static final String PHOTO_OLD = "2026_1201_102000_004.JPG";
    public static final String PHOTO_NEW = "2026_1201_104000_005.JPG";

    private Fixture() {
    }

    /**
     * The videos are 3 MiB, 2 MiB and 1 MiB, which the list tests read back as 3.0MB and 2.0MB.
     */
    public static File card(File root) throws IOException {
        file(root, "CARDV/MOVIE/" + VIDEO_OLD, 3 * 1024 * 1024);
        file(root, "CARDV/MOVIE/" + VIDEO_NEW, 2 * 1024 * 1024);
        file(root, "CARDV/MOVIE/RO/" + LOCKED, 1024 * 1024);
        photo(new File(root, "CARDV/PHOTO/" + PHOTO_OLD), Color.RED);
        photo(new File(root, "CARDV/PHOTO/" + PHOTO_NEW), Color.BLUE);
        return root;
    }

    public static File file(File root, String path, int size) throws IOException {
        File file = new File(root, path);
        // Parent folders are made first, so any depth of path can be written into an empty root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    public static void photo(File file, Color color) throws IOException {
        file.getParentFile().mkdirs();
        // A 64 by 48 image filled with one color is a real JPEG that an image loader can decode.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 48);
        ImageIO.write(image, "jpg", file);
    }
}
