// Stand-in for Google's transport log response: a is nextRequestWaitMillis (0 when absent).
package v0;

import java.io.BufferedReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class m_2 {
    public final long a;

    private m_2(long nextRequestWaitMillis) {
        this.a = nextRequestWaitMillis;
    }

    public static m_2 a(BufferedReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line; (line = reader.readLine()) != null; ) {
            text.append(line);
        }
        try {
            // A missing field gives 0 here, whereas Google's transport LogResponse throws
            // IOException.
            return new m_2(new JSONObject(text.toString()).optLong("nextRequestWaitMillis", 0L));
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }
}
