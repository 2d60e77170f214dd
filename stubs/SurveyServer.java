// Stand-in for the survey server, which can't be had here. It serves the encuestas20 actions the app
// posts to, on 127.0.0.1 only, with the catalogs of stubs/catalogos.txt, and keeps what the app sends
// in a folder of its own. Run from the project's root:
//     java stubs/SurveyServer.java [port, 18089] [folder for what it receives, target/stub-data]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SurveyServer {

    /** Table name: its header of columns, then its rows. */
    static final Map<String, List<String[]>> CATALOGS = new LinkedHashMap<>();
    static Path store;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        store = Files.createDirectories(Paths.get(args.length > 1 ? args[1] : "target/stub-data"));
        List<String[]> rows = null;
        for (String line : Files.readAllLines(Paths.get("stubs", "catalogos.txt"))) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) CATALOGS.put(line.substring(1, line.length() - 1), rows = new ArrayList<>());
            else rows.add(line.split("\\|", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobile.php/encuestas20/", SurveyServer::handle);
        server.start();
        System.out.println("survey server stand-in on http://127.0.0.1:" + port + "/mobile.php/, storing in " + store);
    }

    static void handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> form = new LinkedHashMap<>();
            Map<String, byte[]> files = new LinkedHashMap<>();
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form, files);
            else parseForm(new String(body, StandardCharsets.UTF_8), form);
            String path = ex.getRequestURI().getPath();
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "update_table":
                case "update_table_ubicaciones": answer = updateTable(form); break;
                case "guarda_detalle": answer = guardaDetalle(form); break;
                case "upload_file": answer = uploadFile(form, files); break;
                case "associate_user": answer = associateUser(form); break;
                default: answer = error("acción desconocida: " + path);
            }
        } catch (Exception e) {
            answer = error(e.toString());
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The table's rows as INSERT statements of the requested columns, each URL-encoded, joined by "||". */
    static String updateTable(Map<String, String> form) throws IOException {
        String tabla = form.getOrDefault("tabla", "");
        List<String[]> rows = CATALOGS.get(tabla);
        if (rows == null) return error("tabla desconocida: " + tabla);
        List<String> header = List.of(rows.get(0));
        List<Integer> cols = new ArrayList<>();
        for (String c : form.getOrDefault("columns", "").split(","))
            if (header.contains(c.trim())) cols.add(header.indexOf(c.trim()));
        if (cols.isEmpty()) return error("sin columnas conocidas para " + tabla);
        StringBuilder names = new StringBuilder();
        for (int c : cols) names.append(names.length() > 0 ? "," : "").append(header.get(c));
        StringBuilder qry = new StringBuilder();
        for (String[] row : rows.subList(1, rows.size())) {
            StringBuilder vals = new StringBuilder();
            for (int c : cols) vals.append(vals.length() > 0 ? "," : "").append('\'').append(row[c].replace("'", "''")).append('\'');
            String insert = "INSERT INTO " + tabla + " (" + names + ") VALUES (" + vals + ")";
            qry.append(qry.length() > 0 ? "||" : "").append(URLEncoder.encode(insert, StandardCharsets.UTF_8));
        }
        return "{\"success\":1,\"msg\":\"OK\",\"qry\":" + quote(qry.toString()) + "}";
    }

    /** Stores every row of each table sent (a JSON object of rows keyed by local id) and lists the ids stored. */
    static String guardaDetalle(Map<String, String> form) throws IOException {
        String imei = form.getOrDefault("IMEI", "");
        if (imei.isEmpty() || imei.equals("null")) return error("falta el IMEI");
        StringBuilder answer = new StringBuilder("{\"success\":1");
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (List.of("IMEI", "APP", "STARTED", "BIT_ID").contains(field.getKey())) continue;
            Object rows;
            try {
                rows = new Json(field.getValue()).value();
            } catch (RuntimeException e) {
                rows = null;
            }
            if (!(rows instanceof Map)) return error("JSON inválido en " + field.getKey());
            StringBuilder ids = new StringBuilder(), lines = new StringBuilder();
            for (Map.Entry<?, ?> row : ((Map<?, ?>) rows).entrySet()) {
                ids.append(ids.length() > 0 ? "," : "").append("{\"local_id\":").append(Long.parseLong(row.getKey().toString())).append('}');
                lines.append(imei).append('\t').append(form.get("BIT_ID")).append('\t').append(row.getValue()).append('\n');
            }
            Files.writeString(store.resolve(field.getKey() + ".txt"), lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer.append(',').append(quote(field.getKey())).append(":[").append(ids).append(']');
        }
        return answer.append('}').toString();
    }

    static String uploadFile(Map<String, String> form, Map<String, byte[]> files) throws IOException {
        if (files.isEmpty()) return error("no llegó ningún archivo");
        StringBuilder names = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            String name = form.get("APP") + "_" + form.get("IMEI") + "_" + Paths.get(file.getKey()).getFileName();
            Files.write(store.resolve(name), file.getValue());
            names.append(names.length() > 0 ? ", " : "").append(name).append(" (").append(file.getValue().length).append(" bytes)");
        }
        return "{\"success\":1,\"msg\":" + quote("archivo guardado: " + names) + "}";
    }

    static String associateUser(Map<String, String> form) throws IOException {
        String qr = form.getOrDefault("qr_text", ""), imei = form.getOrDefault("IMEI", "");
        if (qr.isEmpty() || imei.isEmpty()) return error("faltan qr_text o IMEI");
        Files.writeString(store.resolve("usuarios.txt"), imei + "\t" + qr + "\t" + form.get("STARTED") + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"success\":1,\"msg\":" + quote("teléfono " + imei + " asociado al usuario " + qr)
                + ",\"IMEI\":" + quote(imei) + ",\"qr_text\":" + quote(qr) + "}";
    }

    static String error(String msg) {
        return "{\"success\":0,\"msg\":" + quote(msg) + "}";
    }

    /** A JSON string, ASCII only: the app reads answers as ISO-8859-1. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void parseForm(String body, Map<String, String> form) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Fields go to form, files to files under their file names. */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = between(headers, "name=\"");
            String fileName = between(headers, "filename=\"");
            if (fileName != null) files.put(fileName, content);
            else if (name != null) form.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    static String between(String s, String start) {
        int i = s.indexOf(start);
        return i < 0 ? null : s.substring(i + start.length(), s.indexOf('"', i + start.length()));
    }

    /** A small JSON reader: objects as maps, arrays as lists, strings, numbers as text, true, false and null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (next() != '}') {
                    String key = (String) value();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') { ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (ch == 'n') ch = '\n';
                        else if (ch == 't') ch = '\t';
                        else if (ch == 'r') ch = '\r';
                        else if (ch == 'b') ch = '\b';
                        else if (ch == 'f') ch = '\f';
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            if (word.equals("null")) return null;
            if (word.equals("true") || word.equals("false")) return Boolean.valueOf(word);
            Double.parseDouble(word);
            return word;
        }

        char next() {
            skip();
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("se esperaba '" + c + "' en " + i);
            i++;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
