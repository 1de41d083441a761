/*
 * Holds the parsed file listing as nested objects that mirror the JSON path LIST, ALLFile, File,
 * so a caller walks getLIST().getALLFile() and then each entry's getFile().
 */
package com.example.administrator.dazhi_dvr.module.dvr_files.bean;

import java.util.List;

/**
 * Gson bean of the DVR file listing (3015 / 3030) when it holds two or more files:
 * {"LIST":{"ALLFile":[{"File":{"NAME":..,"FPATH":..,"SIZE":..,"ATTR":..}}, ...]}}.
 * Field names must match the XML element names.
 */
public class VideoListInfo {
    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {
        /**
         * Declared as a list, so Gson can only fill it when ALLFile arrives as a JSON array; a
         * listing with a single file comes as an object and is read with OneVideoListInfo instead.
         */
        private List<ALLFileBean> ALLFile;

        public List<ALLFileBean> getALLFile() {
            return ALLFile;
        }

        public static class ALLFileBean {
            private FileBean File;

            public FileBean getFile() {
                return File;
            }

            public static class FileBean {
                private String NAME;
                private String FPATH;
                /**
                 * SIZE and ATTR stay 0 when their element is missing from the reply.
                 */
                private int SIZE;
                private int ATTR;

                public String getNAME() {
                    return NAME;
                }

                public String getFPATH() {
                    return FPATH;
                }

                public int getSIZE() {
                    return SIZE;
                }

                public int getATTR() {
                    return ATTR;
                }
            }
        }
    }
}
