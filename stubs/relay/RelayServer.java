/*
 * Stand-in for the push relay server (see README): an HTTP server on the loopback interface that
 * takes POST {toUid, title, body, link} with "Authorization: Bearer <Firebase ID token>", checks
 * the token with the Firebase Auth stand-in, reads users/{toUid}.fcmToken from the Firestore
 * stand-in and hands the message to the FCM stand-in. Unknown senders, users or tokens are refused.
 */
package relay;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RelayServer {
    /** Starts the relay on the port of the focusbattle.relayUrl setting. */
    public static HttpServer start(String url) throws IOException {
        URI u = URI.create(url);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), u.getPort()), 0);
        server.createContext(u.getPath(), RelayServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String sender = auth != null && auth.startsWith("Bearer ") ? FirebaseAuth.verifyIdToken(auth.substring(7)) : null;
            JSONObject p = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(ex.getRequestMethod()) || sender == null) code = 401;
            else {
                DocumentSnapshot user = Tasks.await(FirebaseFirestore.getInstance()
                        .collection("users").document(p.getString("toUid")).get());
                Map<String, String> data = new HashMap<>();
                if (p.has("link")) data.put("link", p.getString("link"));
                code = user.exists() && FirebaseMessaging.deliver(user.getString("fcmToken"),
                        p.optString("title"), p.optString("body"), data) ? 200 : 404;
            }
        } catch (Exception e) {
            code = 400;
        }
        ex.sendResponseHeaders(code, -1);
        ex.close();
    }
}
