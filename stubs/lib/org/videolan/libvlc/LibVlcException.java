// Stand-in for LibVLC's LibVlcException (the LibVLC Java classes and their native library are not
// served here): LibVLC could not be started.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
