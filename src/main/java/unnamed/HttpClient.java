package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient {
  /**
   * Sends the id and key bytes, then one checksum byte, as a POST body. Returns true only
   * on a 200 reply.
   */
  public final static boolean postRequest(final String id, final String key, final int checksum) {
        HttpConnection http = null;
        OutputStream os = null;
        // Stays -1 if anything throws before a reply is read, so the method returns false.
        int rc = -1;
        try {
            http = (HttpConnection)Connector.open("http://wap.racegame.example/");
            http.setRequestMethod("POST");
            os = http.openOutputStream();
            os.write(id.getBytes());
            os.write(key.getBytes());
            // OutputStream.write(int) sends only the low 8 bits, so a checksum of 300 goes out as
            // 44.
            os.write(checksum);
            os.flush();
            rc = http.getResponseCode();
            Log.write("HTTP: response code" + rc);
        } catch ( Exception ex ) { Log.write("HTTP: exception " + ex); }
        finally {
            try {
                // Closes the stream before the connection. Each close is skipped if the open step
                // never got that far.
                if ( os   != null ) os.close();
                if ( http != null ) http.close();
            } catch ( Exception ex ) { Log.write("HTTP: exception " + ex); }
        }

        if ( rc != HttpConnection.HTTP_OK ) return false;
        return true;
    }

    /**
     * The body is id, key, then track, ~time, replay and checksum. The three ints are each
     * cut to their low byte.
     */
    public final static boolean postWithData(final String id, final String key, final int track, final int time, final byte[] replay, final int checksum) {
        HttpConnection http = null;
        OutputStream os = null;
        try {
            http = (HttpConnection)Connector.open("http://wap.racegame.example/");
            http.setRequestMethod("POST");
            os = http.openOutputStream();
            os.write(id.getBytes());
            os.write(key.getBytes());
            os.write(track);
            // Sends the bitwise complement; time 5 gives ~5 = -6, which goes out as the byte 0xFA.
            os.write(~time);
            os.write(replay);
            os.write(checksum);
            os.flush();

            int rc;
            // A non-200 reply is logged and yields false. The finally block still closes both
            // handles first.
            if ( (rc = http.getResponseCode()) != HttpConnection.HTTP_OK ) {
                Log.write("HTTP: response code" + rc);
                return false;
            }

        } catch ( Exception ex ) {
            Log.write("HTTP: exception " + ex);
            return false;
        }
        finally {
            try {
                if ( os   != null ) os.close();
                if ( http != null ) http.close();
            } catch ( Exception ex ) { Log.write("HTTP: exception " + ex); }
        }

        return true;
    }

    /**
     * Sends a GET with the query "?name=track". Returns null unless the reply is 200 with a
     * positive Content-Length and a body of that length.
     */
    public final static byte[] fetchData(final String name, final int track) {
        HttpConnection http = null;
        InputStream is = null;
        byte[] response = null;
        int rc = -1;
        try {
            http = (HttpConnection)Connector.open("http://wap.racegame.example/" + "?" + name + "=" + track);

            if ( (rc = http.getResponseCode()) == HttpConnection.HTTP_OK ) {
                is = http.openInputStream();
                http.getType();
                int length = (int)http.getLength();

                if ( length > 0 ) {
                    response = new byte[length];
                    int readLen = 0;
                    int length2 = 0;
                    // read may return fewer bytes than asked, so it repeats from the offset
                    // already filled until length bytes arrive.
                    while(length2 != length && readLen != -1) {
                        readLen = is.read(response, length2, length - length2);
                        length2 += readLen;
                    }
                    // A body that ends before length bytes is no reply.
                    if ( readLen == -1 ) response = null;
                } else Log.write("HTTP: unknow length");
            } else Log.write("HTTP: response code " + rc);
        }
        catch ( Exception ex ) { response = null; Log.write("HTTP: exception" + ex); }
        finally {
            try {
                if ( is   != null ) is.close();
                if ( http != null ) http.close();
            } catch ( Exception ex ) { Log.write("HTTP: exception" + ex); }
        }
        return response;
    }
}
