/*
 * Stand-in for IncaQ's online score server, which can't be had. It is not the game's real server:
 * a small HTTP server on this machine (localhost only) that answers the six requests the game's
 * client (unnamed.ServerTask, unnamed.HighScoreApi, unnamed.ServerConnection) writes, in the same
 * wire format, from its own stored data (kept in memory while it runs).
 *
 * Start:  java -cp target/classes scoreserver.ScoreServer <port> [nickname:password ...]
 * (port 0 = any free port; each nickname:password is another player registered beforehand).
 * The JAD property SCORESERVER-URL points the game at it, e.g. http://localhost:<port>/scores
 *
 * A GET of any path answers a text page with the stored data.
 * Every request is one HTTP POST whose body is: byte protocol version (1), UTF command, the
 * command's parameters (DataOutputStream format). The answer body starts with an int result.
 * The game sends no identity (on the phone network the operator's gateway told the server who
 * the subscriber was), so this stand-in takes every request as coming from one phone: the
 * player that phone registered.
 */
package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler {

    public static final int PROTOCOL_VERSION = 1;

    // result codes the client turns into its messages
    public static final int OK = 0;
    public static final int BAD_REQUEST = -1;
    public static final int NOT_REGISTERED = -40;      // LookupUserProp: no nickname yet -> registration
    public static final int NICKNAME_TAKEN = -1000;    // M7Register
    public static final int BAD_NICKNAME = -1001;      // M7Register: 3..15 of A-Z a-z 0-9 _
    public static final int BAD_PASSWORD = -1002;      // M7Register: 4..10 digits
    public static final int ALREADY_REGISTERED = -1003; // M7Register: this phone has a nickname

    public static class Player {
        public final String nickname;
        public final String password;
        public int bestScore = -1;
        public String bestExtra = "";

        Player(String nickname, String password) {
            this.nickname = nickname;
            this.password = password;
        }
    }

    public static class Submission {
        public final String nickname;
        public final int score;

        Submission(String nickname, int score) {
            this.nickname = nickname;
            this.score = score;
        }
    }

    // stored data
    public final List<Player> players = new ArrayList<Player>();        // in order of registration
    public Player phone = null;                                        // the player the phone registered
    public final List<Submission> submissions = new ArrayList<Submission>(); // in order received
    public final List<Integer> ratings = new ArrayList<Integer>();     // in order received
    public final List<String> recommendations = new ArrayList<String>(); // games the server recommends

    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        recommendations.add("Big Kahuna Reef");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int status = 200;

        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                // a page with the stored data (also answers the lobby link)
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
                byte[] page = describe().getBytes("UTF-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IOException("not a POST");
            }
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (in.readUnsignedByte() != PROTOCOL_VERSION) {
                throw new IOException("unknown protocol version");
            }
            String command = in.readUTF();
            answer(command, in, new DataOutputStream(bytes));
        } catch (IOException e) {
            status = 400;
            bytes.reset();
            log("bad request: " + e);
        }

        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(status, bytes.size() == 0 ? -1 : bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }

    private synchronized void answer(String command, DataInputStream in, DataOutputStream out)
            throws IOException {
        if (command.equals("LookupUserProp")) {
            String key = in.readUTF();
            if (!key.equals("nickname")) {
                reply(out, BAD_REQUEST, "");
            } else if (phone == null) {
                reply(out, NOT_REGISTERED, "");
            } else {
                reply(out, 1, phone.nickname);
            }
            log(command + " " + key + " -> " + (phone == null ? "none" : phone.nickname));

        } else if (command.equals("M7Register")) {
            String nickname = in.readUTF();
            String password = null;
            try {
                password = in.readUTF(); // operator IPC sends no password
            } catch (EOFException e) {
            }
            int result = register(nickname, password);
            if (result == OK) {
                phone = findPlayer(nickname);
            }
            out.writeInt(result);
            log(command + " " + nickname + " -> " + result);

        } else if (command.equals("addHighScore")) {
            int score = in.readInt();
            in.readUTF(); // email
            String extra = in.readUTF();
            if (phone == null) {
                reply(out, NOT_REGISTERED, "");
            } else if (score < 0) {
                reply(out, BAD_REQUEST, "");
            } else {
                submit(phone, score, extra);
                List<Player> list = rankedPlayers();
                int rank = list.indexOf(phone) + 1;
                reply(out, rank, phone.nickname + ": " + phone.bestScore + " (" + rank + "/" + list.size() + ")");
            }
            log(command + " " + score + " from " + (phone == null ? "unregistered" : phone.nickname));

        } else if (command.equals("getHighScore")) {
            int offset = in.readInt();
            int len = in.readInt();
            String country = in.readUTF();
            List<Player> list = rankedPlayers();
            if (offset < 0 || len < 0) {
                out.writeInt(BAD_REQUEST);
            } else {
                int count = Math.max(0, Math.min(len, list.size() - offset));
                out.writeInt(OK);
                out.writeUTF(country);          // score type
                out.writeInt(offset);           // offset start
                out.writeInt(list.size());      // total scores
                out.writeInt(count);            // result len
                out.writeInt(count);            // entries that follow
                for (int i = 0; i < count; i++) {
                    Player p = list.get(offset + i);
                    out.writeInt(offset + i + 1); // id: the rank
                    out.writeUTF(p.nickname);
                    out.writeInt(p.bestScore);
                    out.writeUTF(p.bestExtra);
                }
            }
            log(command + " " + offset + "+" + len + " -> " + list.size() + " on the list");

        } else if (command.equals("M7RateGame")) {
            int rating = in.readInt();
            if (rating < 1 || rating > 10) {
                out.writeInt(BAD_REQUEST);
            } else {
                ratings.add(Integer.valueOf(rating));
                out.writeInt(ratings.size());
            }
            log(command + " " + rating);

        } else if (command.equals("M7RecommendGame")) {
            out.writeInt(1);
            out.writeInt(recommendations.size());
            for (String game : recommendations) {
                out.writeUTF(game);
            }
            log(command + " -> " + recommendations);

        } else {
            throw new IOException("unknown command " + command);
        }
    }

    private static void reply(DataOutputStream out, int result, String text) throws IOException {
        out.writeInt(result);
        out.writeUTF(text);
    }

    /** Registers a player; password null = none asked (operator IPC). */
    public synchronized int register(String nickname, String password) {
        if (nickname.length() < 3 || nickname.length() > 15 || !onlyOf(nickname, true)) {
            return BAD_NICKNAME;
        }
        if (password != null && (password.length() < 4 || password.length() > 10 || !onlyOf(password, false))) {
            return BAD_PASSWORD;
        }
        if (phone != null) {
            return ALREADY_REGISTERED;
        }
        if (findPlayer(nickname) != null) {
            return NICKNAME_TAKEN;
        }
        players.add(new Player(nickname, password));
        return OK;
    }

    /** Stores a score of a registered player. */
    public synchronized void submit(Player p, int score, String extra) {
        submissions.add(new Submission(p.nickname, score));
        if (score > p.bestScore) {
            p.bestScore = score;
            p.bestExtra = extra;
        }
    }

    private static boolean onlyOf(String s, boolean letters) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= '0' && c <= '9')
                    || (letters && ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    public synchronized Player findPlayer(String nickname) {
        for (Player p : players) {
            if (p.nickname.equalsIgnoreCase(nickname)) {
                return p;
            }
        }
        return null;
    }

    /** Players with a score, best first (earlier registration first on equal scores). */
    public synchronized List<Player> rankedPlayers() {
        List<Player> list = new ArrayList<Player>();
        for (Player p : players) {
            if (p.bestScore >= 0) {
                list.add(p);
            }
        }
        Collections.sort(list, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                return b.bestScore - a.bestScore;
            }
        });
        return list;
    }

    /** The stored data as text. */
    public synchronized String describe() {
        StringBuilder b = new StringBuilder("IncaQ score server (stand-in)\n\nplayers:\n");
        for (Player p : players) {
            b.append("  ").append(p.nickname).append(p == phone ? " (this phone)" : "")
                    .append(p.bestScore >= 0 ? "  best " + p.bestScore : "").append('\n');
        }
        b.append("scores, in order received:\n");
        for (Submission s : submissions) {
            b.append("  ").append(s.nickname).append(' ').append(s.score).append('\n');
        }
        b.append("ratings: ").append(ratings).append('\n');
        b.append("recommendations: ").append(recommendations).append('\n');
        return b.toString();
    }

    private static void log(String line) {
        System.out.println("[score server] " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -cp target/classes scoreserver.ScoreServer <port> [nickname:password ...]");
            System.exit(1);
        }
        ScoreServer s = new ScoreServer(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            String nickname = colon < 0 ? args[i] : args[i].substring(0, colon);
            String password = colon < 0 ? null : args[i].substring(colon + 1);
            log("player " + nickname + " -> " + s.register(nickname, password));
        }
        s.start();
        log("stand-in listening on http://localhost:" + s.getPort() + "/scores");
    }
}
