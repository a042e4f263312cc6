package stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mrgservice.MRGSSettings;

/**
 * Stands in for the support site's server routes (setting support.site.url) on StandInServer:
 * - the ticket check (GET /notification/?user_id=...) answers {"unread": n}, n being the count of new
 *   answers it was given for that user (0 when none);
 * - the upload (multipart POST /upload.php) keeps each file with its form fields and answers
 *   {"file":[{"md5name": "<md5 of the file's bytes>"}]}.
 *
 *   SupportSiteStandIn site = SupportSiteStandIn.start();
 *   site.setUnread("user-1", 2);
 *   site.uploads();   // the files received, in order
 */
public final class SupportSiteStandIn {

    /** A file posted to the upload route, with the form's other fields. */
    public static final class Upload {
        public final Map<String, String> fields = new HashMap<>();
        public String fileName;
        public byte[] file;
    }

    private final Map<String, Integer> unread = new ConcurrentHashMap<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();

    private SupportSiteStandIn() {
    }

    /** Starts the stand-in server and (re)places the support routes with fresh ones. */
    public static SupportSiteStandIn start() throws IOException {
        StandInServer server = StandInServer.start();
        String path = URI.create(MRGSSettings.get("support.site.url")).getPath();
        SupportSiteStandIn site = new SupportSiteStandIn();
        server.route(path + "/notification/", site::check);
        server.route(path + "/upload.php", site::upload);
        return site;
    }

    public void setUnread(String userId, int count) {
        unread.put(userId, count);
    }

    public List<Upload> uploads() {
        return uploads;
    }

    private StandInServer.Response check(StandInServer.Request request) {
        String userId = null;
        for (String pair : (request.query == null ? "" : request.query).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("user_id")) {
                userId = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
            }
        }
        int count = userId == null ? 0 : unread.getOrDefault(userId, 0);
        return StandInServer.Response.text("application/json", "{\"unread\": " + count + "}");
    }

    private StandInServer.Response upload(StandInServer.Request request) {
        List<String> type = request.headers.get("Content-Type");
        Matcher boundary = Pattern.compile("boundary=([^;\\s]+)").matcher(type == null ? "" : type.get(0));
        if (!boundary.find()) {
            return new StandInServer.Response(400, "text/plain", "not multipart".getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        Upload upload = new Upload();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (String part : body.split(Pattern.quote(delimiter))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher disposition = name.matcher(split < 0 ? "" : part.substring(0, split));
            if (!disposition.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (disposition.group(3) != null) {
                upload.fileName = disposition.group(3);
                upload.file = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                upload.fields.put(disposition.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        uploads.add(upload);
        return StandInServer.Response.text("application/json", "{\"file\":[{\"md5name\":\"" + md5(upload.file) + "\"}]}");
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
