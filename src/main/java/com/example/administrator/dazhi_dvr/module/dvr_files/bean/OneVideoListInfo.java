package com.example.administrator.dazhi_dvr.module.dvr_files.bean;

/**
 * Gson bean of the DVR file listing (3015 / 3030) when it holds exactly one file, so ALLFile is
 * an object, not an array: {"LIST":{"ALLFile":{"File":{"NAME":..,"FPATH":..,"SIZE":..}}}}.
 */
public class OneVideoListInfo {
    /**
     * Gson fills these fields by name, so each name must match its JSON key exactly.
     */
    private LISTBean LIST;

    public LISTBean getLIST() {
        return LIST;
    }

    public static class LISTBean {
        /**
         * This is an object, not a list, so it covers one file only; two or more files need
         * VideoListInfo.
         */
        private ALLFileBean ALLFile;

        public ALLFileBean getALLFile() {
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
                 * XmlToJson yields SIZE as a string, and Gson parses it into the int.
                 */
                private int SIZE;

                public String getNAME() {
                    return NAME;
                }

                public String getFPATH() {
                    return FPATH;
                }

                public int getSIZE() {
                    return SIZE;
                }
            }
        }
    }
}
