// Stand-in for the progress callback type that the library's caller hands in.
package id;

public interface p_2 {
    // Bytes read so far, and the content length (-1 when the server gives none)
    void l(long bytesSoFar, long contentLength);
}
